import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// Game state, text tables, layout data and image resources.
public class Game extends Screen implements Runnable, CommandListener {

    int subState;
    public boolean paused = false;
    public static boolean fastMode;
    Hud hud;
    public int mapIndex;
    String choices[];
    ImageGrid mainMenu;
    static String helpText =
            "*键:增加元气\n#键:增加法力\n1-8数字键:发魔法\n方向键：移动\n";
    static String hintTexts[] = {
            "1-8键:发魔法", "9键:超强道具"};
    static final String resurrectOptions[] = {
            "复活", "取消"
    };
    int cursorPos = 0;
    byte buffer[];
    int damageTable[] = {
            8, 8, 5, 4, 4, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    public static int menuType = -1;
    public static String superItemTip = "9键使用超强道具";
    int effectCount = 0;
    static String helpTitle;
    static String tipMessages[] = {
            "怎么才能不被怪打死？",
            "怎么才能拥有充足的法术？",
            "物品箱怎么才能不满？",
            "升级太慢怎么办？",
            "妖魔不容易铲除怎么办？",
            "如何学会新技能？",
            "来这里拿极品装备（传说级）",
            "物品箱空间紧张！请及时清理避免损失。",
            "好消息！每次消费可返 50 张购物券！(当前您有"
    };
    static long startTime = 0L;
    static int menuCursor = 0;
    static int bgmIndex = 0;
    static int soundIndex = 0;
    long lastTickTime = 0L;
    int exp[] = {
            9, 21, 25, 31, 34, 41, 47, 49, 51, 53
    };
    TextField nameField;
    /**
     * Command type 2 is BACK and type 4 is OK in MIDP, each with priority 0.
     */
    Command backCommand = new Command("返回", 2, 0);
    Command confirmCommand = new Command("确定", 4, 0);
    TextField answerInput;
    Command answerBackCommand = new Command("返回", 2, 0);
    Command answerOkCommand = new Command("确定", 4, 0);
    int flashTicks = 0;
    boolean actionTaken = false;
    boolean attacking = false;
    public static Image itemIcons[];
    public static Image skillIcons[];
    static boolean tutorialShown = false;
    static boolean overlayShown = false;
    static boolean deathPending = true;
    static boolean altMode = false;
    static boolean effectsOn = true;
    static int counter;
    static final String petNames[] = {
            "金翅大鹏", "彩翼凤凰"
    };
    ImageGrid confirmMenu;
    ImageGrid dialogPanel;
    ImageGrid bossSprite;
    static final String petDescriptions[] = {
            "       金翅大鹏\n属性：攻击系\n特长：增加人公当前法术攻击。等量消耗主人公法术值。\n生命力：与主人同生共死。", "\n\n是否召唤金翅大鹏?\n信息费2元/次，永久获得\n\n", "\n\n复活需1个灵兽石\n是否复活?\n\n", "       彩翼凤凰\n属性：加护系\n特长：不断为主角加红、加蓝，提供主角应急血量。", "\n\n是否召唤彩翼凤凰?\n信息费2元/次，永久获得\n\n", "\n\n\n复活需1个灵兽石\n是否复活？\n\n"
    };
    static final String petEffects[] = {
            "       金翅大鹏\n增加超强法术攻击", "\n信息费2元/次，永久获得\n\n", "\n复活需1个灵兽石\n是否复活?\n\n", "       彩翼凤凰\n不断为主角加红、加蓝，提供主角应急血量", "\n信息费2元/次，永久获得\n\n", "\n复活需1个灵兽石\n是否复活？\n\n"
    };
    static final String helpContent[] = {
            "\n\n           \u70ed\u8840\u5f81\u9014\n\n      \u9b54\u65cf\u518d\u6b21\u5174\u98ce\u4f5c\u6d6a\u5984\u56fe\u4fb5\u5360\u4eba\u7c7b\u4e16\u754c\uff0c\u5927\u4fa0\u6311\u8d77\u62ef\u6551\u4eba\u4e16\u7684\u91cd\u4efb\uff0c\u4e3a\u9664\u9b54\u536b\u9053\u8e0f\u4e0a\u4e86\u5145\u6ee1\u6311\u6218\u7684\u5f81\u9014\u4e4b\u65c5\u3002\n\n           - \u6e38\u620f\u8bf4\u660e -\n\n     \u6e38\u620f\u4e2d\u88c5\u5907\u5206\u4e3a4\u79cd\u5c5e\u6027\u9752\u94dc\u3001\u6c34\u6676\u3001\u9ec4\u91d1\u3001\u6697\u91d1\uff0c\u5206\u522b\u4ee54\u79cd\u989c\u8272\u6765\u8868\u793a\u7eff\u8272\u3001\u84dd\u8272\u3001\u9ec4\u8272\u3001\u6697\u7ea2\uff0c\u8fd94\u79cd\u6709\u8272\u88c5\u5907\u5404\u63d0\u53475%\u300110%\u300120%\u300150%\u7684\u80fd\u529b\u3002\n\n           - \u6309\u952e\u8bf4\u660e -\n\n*\u952e:\u589e\u52a0\u751f\u547d\u503c\n#\u952e:\u589e\u52a0\u9b54\u6cd5\u503c\n0\u952e:\u663e\u793a\u7f29\u5fae\u5730\u56fe\n1-8\u6570\u5b57\u952e:\u53d1\u9b54\u6cd5\n9\u6570\u5b57\u952e:\u6253\u5f00\u77ed\u4fe1\u8d2d\u4e70\u88c5\u5907\u83dc\u5355\n\u65b9\u5411\u952e:4\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e:\u6e38\u620f\u83dc\u5355\n\n\n\n\n\n", " "
    };
    static final String mainMenuItems[] = {
            "开始游戏", "帮助信息", "游戏设置", "退出游戏"
    };
    static final String cheatItems[] = {
            "超强装备", "获得双倍经验", "提高魔法上限", "习得超强技能", "攻击灵兽", "防护灵兽", "增加物品栏"
    };
    static final String onOffLabels[] = {
            "开", "关"
    };
    static final String helpMenuItems[] = {
            "人物", "装备", "技能", "灵兽", "帮助", "互动"
    };
    static final String statLabels[] = {
            "经验", "等级", "金钱"
    };
    static final String skillLabels[] = {
            "生生不息", "金刚不坏", "六阳融雪", "万剑穿心", "透骨凝髓", "扫荡群魔", "六道轮回", "万佛朝宗"
    };
    static final String attrNames[] = {
            "力量", "敏捷", "活力", "元气"
    };
    static final String statNames[] = {
            "等级", "经验", "下级", "生命", "法力", "体力", "伤害", "防御", "命中率", "剩余点数"
    };
    static final String menuItemsExtended[] = {
            "超强道具", "玩家互动", "返回游戏", "按键操纵", "游戏设置", "保存退出"
    };
    static final String menuItemsBasic[] = {
            "超强道具", "返回游戏", "按键操纵", "游戏设置", "保存退出"
    };
    static final String helpSubMenu[] = {
            "游戏帮助", "按键操作", "游戏关于"
    };
    static final String audioMenu[] = {
            "音乐音效", "光影效果", "帮助提示"
    };
    static final String roleActionNames[] = {
            "进入游戏", "删除角色"
    };
    static final String useDropActions[] = {
            "使用", "丢弃"
    };
    static final String combineDropActions[] = {
            "合成", "丢弃"
    };
    static final String confirmLabels[] = {
            "卸下", "丢弃"
    };
    static final String buyCancelActions[] = {
            "买进", "取消"
    };
    static final String sellCancelActions[] = {
            "卖出", "取消"
    };
    static final String levelUpMessages[] = {
            "可以升级", "最高级别", "等级未达到", "技能点数不足"
    };
    static final String upgradeLabels[] = {
            "等级要求", "增加生命", "增加法力", "增加攻击", "增加防御", "增加命中率", "增加耐力"
    };
    static final String skillDetailLabels[] = {
            "要求等级", "技能等级", "最高", "消耗法力", "攻击伤害", "恢复生命", "恢复魔法", "恢复体力", "恢复所有"
    };
    static final int levelRequirements[] = {
            3, 4, 5, 6, 7, 8, 9
    };
    static final int skillCosts[] = {
            7, 3, 3, 3, 6, 4, 6, 3
    };
    static final int skillRanges[] = {
            12, 14, 12, 13, 12, 16, 13, 13
    };
    static final int skillCooldowns[] = {
            12, 14, 8, 10, 16, 16, 16, 16
    };
    static final int slotOrder[] = {
            2, 0, 3, 5, 1, 4, 6, 7
    };
    static int spriteX[] = {
            32, 48, 67, 32, 47, 65, 48
    };
    static int spriteY[] = {
            48, 37, 46, 81, 61, 82, 115
    };
    static final int frameWidths[] = {
            13, 15, 14, 14, 17, 16, 15
    };
    static final int frameHeights[] = {
            13, 15, 14, 19, 19, 16, 15
    };
    static final int animFrameX[] = {
            50, 50, 99, 86, 86, 112, 112, 112
    };
    static final int animFrameY[] = {
            67, 93, 37, 66, 93, 66, 93, 120
    };
    static final byte armorFrames[] = {
            0, 1, 2, 3, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1
    };
    static final byte tileTypes[] = {
            3, 1, 2, 4, 5, 6, 7
    };
    byte itemIds[] = {
            7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32
    };
    byte npcIds[] = {
            11, 14, 18, 18, 24, 28, 33
    };
    byte dropIds[] = {
            11, 14, 18, 18, 24, 28, 33
    };
    byte questIds[] = {
            18, 28
    };
    static byte flagBytes[] = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    static final String mapNames[] = {
            "清源村", "荒凉之地", "苦寒之地", "修罗之地", "阴霾禁地", "幽深之穴", "妖气冲天", "苦难深渊", "黄沙漫天", "焦热地狱", "夺命戈壁", "万仞绝境", "雪域迷途", "冰封千里", "风雪之颠"
    };
    int currentChapter;
    public static int slotIndices[] = new int[3];
    String slotNames[] = new String[3];
    String slotDescriptions[][] = new String[3][10];
    String slotLabels[][] = new String[3][10];
    String slotValues[][] = new String[3][10];
    static byte gameState;
    byte eventKind;
    byte mode;
    ImageGrid characterMenu;
    boolean active = false;
    public static boolean isInitialized;
    public static boolean downHeld;
    public static boolean isLoadingSave;
    public static boolean isDeathScreen;
    public static boolean busy;
    public static boolean autoWalking;
    public static boolean isShop;
    private Thread gameThread;
    public static int frameDelay;
    static Tileset chapterScript;
    static Tileset bodyFont;
    static Tileset resourcesC;
    Image panelTiles[];
    Image bannerImage;
    Image bgImage;
    Image dialogImage;
    Image cursorImage;
    int iconSize;
    public Image animFrames[];
    public Image frames[];
    public Image barImages[];
    Image barImage;
    Image shadowImage;
    Image healthBarImage;
    Image banner;
    Image background2;
    Image backgroundImage;
    Image adImage;
    static Image background;
    int panelHeight;
    /**
     * Three rows of one cell each. Rows have to be replaced to grow.
     */
    static int monsterGrid[][] = new int[3][1];
    static int tileGrid[][] = new int[3][1];
    static int flagCounts[] = new int[3];
    static int stepCounts[] = new int[3];
    public static int directionTable[] = {
            2, 1, 3, 0, 1, 3, 1, 1, 0
    };
    int introTick;
    int frameCount;
    int pendingEvent;
    public static byte flags[] = new byte[4];
    public static int seedValue = -2063597568;
    byte collisionMap[];
    public static byte loadData[];
    public static byte encryptKey = 44;
    Image hudImage;
    static Unit player;
    /**
     * Static, so the player, sprite list and effect list are shared by every Game instance and
     * outlive any one of them.
     */
    static Vector sprites = new Vector();
    static Vector effects = new Vector();
    byte difficulty = 2;
    int cameraX;
    int cameraY;
    String currentLabel;
    String eventTexts[];
    int eventTags[];
    int mapWidth;
    int mapHeight;
    int tileWidth;
    int tileHeight;
    int viewCols;
    int viewRows;
    static byte saveFlag;
    static byte cacheSize = 20;
    /**
     * Sized from cacheSize (20) during static initialisation, which works only because cacheSize
     * is declared first. Reassigning cacheSize later leaves both caches at their original length.
     */
    static String itemNames2[] = new String[cacheSize];
    /**
     * Each of the 20 rows starts with a single slot. A row must be replaced with a new array to
     * hold more frames.
     */
    static Image cachedFrames[][] = new Image[cacheSize][1];
    int hitsLeft;
    int lastCell;
    boolean blocked;
    boolean isTimerActive;
    int readPos;
    int frameCount2;
    int deaths;
    int quest;
    String lastLabel = null;
    int lastCellIndex;
    String currentPath;
    String currentMap;
    /**
     * Starts as a one-space string rather than null, so comparing a map name against it before any
     * map has loaded does not hit null.
     */
    String lastMap = new String(" ");
    int elapsed2;
    boolean roleLoaded;
    int currentPoints;
    int savedX;
    int savedY;
    int hitCount;
    int missCount;
    int comboCount;
    int maxCombo;
    byte direction;
    int visibleRows = 5;
    /**
     * Both arrays are sized from visibleRows when the object is built, so visibleRows must stay
     * declared above them. Changing visibleRows later does not resize them.
     */
    int rowPositions[] = new int[visibleRows];
    int rowOffsets[] = new int[visibleRows];
    int dialogIndex;
    static byte armData[];
    static byte itemLimit = 10;
    static byte musicVolume = 2;
    static byte sfxVolume = 10;
    static byte armMode = 2;
    String itemNames[];
    String armDescs[];
    static byte dataTable[];
    String inventoryNames[];
    String inventoryValues[];
    Image animations[];
    public static int coinCount;
    String recordSuffix;
    String optionLabels[];
    boolean inBagTab;
    public static boolean debugMode;
    boolean canMove2 = true;
    boolean ready = false;
    String leftLabel = " ";
    String nameLabelBottom = " ";
    int pageX;
    int animTick;
    int fadeState = -1;
    String inputText = "";
    int elapsed;
    int menuColumns = 2;

}
