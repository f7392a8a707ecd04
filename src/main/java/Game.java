/*
 * Runs the whole game on one canvas. A thread started by the constructor loops in run(): each
 * frame it drains the script queue, handles the one pending key, advances the state chosen by the
 * static gameState, repaints and then waits out frameDelay. handleKey sends each key to the
 * handler for the current gameState, and handleMenuAction acts on a menu choice, telling menus
 * apart by comparing its source against each menu field. Scene scripts are split into lines by
 * parseScript and run one per frame by executeLine; scriptState 3 lets the queue run, 4 holds it
 * and 5 marks it finished. Role names live in the "RLS" record store, options in "ST", reached
 * chapters in "SCENE" plus the role name and the saved role in "ROLE" plus the role name, and
 * saveRecord and startGame must write and read the role's fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

// Game state, text tables, layout data and image resources.
public class Game extends Screen implements Runnable, CommandListener {

    int subState;
    public boolean paused = false;
    /**
     * Set once by the job-change screen (state 69) and saved with the role. While it is true, each
     * attribute point grows its stat by 1% instead of the level-based 2% or 3%.
     */
    public static boolean jobChanged;
    /**
     * Overlay made by openWebPage and by game menu entry 1. While it is non-null and its
     * screenState is not 4, it takes every key before any gameState handler, and paint draws it
     * last over everything.
     */
    Hud hud;
    /**
     * Event id of the latest paid action (100 to 107). Each paid path appends it and a comma to
     * GameText.eventLog, which the web page request later sends.
     */
    public int mapIndex;
    /**
     * Lines shown by state 15. showMessage fills them by wrapping its text, at 95 px for style 1
     * and at screen width otherwise.
     */
    String messageLines[];
    /**
     * Revive dialog shown in state 108 after a defeat. In handleMenuAction, choice 0 tries a paid
     * revive and choice 1 runs the end script and cuts money.
     */
    ImageGrid reviveMenu;
    /**
     * Short key guide that drawHelp wraps and draws in state 39, one line every 20 px.
     */
    static String helpText =
            "*键:增加元气\n#键:增加法力\n1-8数字键:发魔法\n方向键：移动\n";
    /**
     * Loading-screen hints picked by percent / 50 % 2. From 0 to 49% the first is shown, from 50
     * to 99% the second, and at 100% the first again, since 2 % 2 is 0.
     */
    static String hintTexts[] = {
            "1-8键:发魔法", "9键:超强道具"};
    /**
     * Labels for reviveMenu. Index 0 is the paid revive and index 1 gives up, matching the cases
     * in handleMenuAction.
     */
    static final String resurrectOptions[] = {
            "复活", "取消"
    };
    /**
     * Chooses what any key does in state 15: 1 opens the revive dialog, 2 returns to play and 5
     * runs the end script and takes a third of the money.
     */
    int messageStyle = 0;
    /**
     * Filled by startGame with 21 item ids for the paid shelf (menuType 2). Index i is sold in
     * bundles of bundleSizes[i].
     */
    byte specialShopItemIds[];
    /**
     * Units added per paid purchase, indexed by shelf position in specialShopItemIds. For example
     * shelf 0 (item 1) gives 8 and shelf 2 (item 4) gives 5.
     */
    int bundleSizes[] = {
            8, 8, 5, 4, 4, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    /**
     * Kind of grid last built by createMenu: 0 bag, 1 coin shop, 2 paid shop. It stays -1 until
     * the first bag or shop opens.
     */
    public static int menuType = -1;
    /**
     * Drawn at the top left together with placeName for the first 80 frames after startLoading.
     */
    public static String superItemTip = "9键使用超强道具";
    /**
     * Extra fly effects left to fire. removeEntity spends one per kill, using effectCode, and
     * script command 'j' sets both.
     */
    int effectCount = 0;
    /**
     * Rebuilt by drawBanner every frame from bannerPage, so the value set elsewhere does not last.
     */
    static String bannerHint;
    /**
     * Banner captions indexed by page. openTipPage sends pages 0 to 7 to their screens when 0 is
     * pressed, and page 8 gets the voucher count appended when drawn.
     */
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
    /**
     * Left edge of the banner text in pixels. The banner runs while bannerX + bannerTextWidth is
     * above 0.
     */
    static long bannerX = 0L;
    /**
     * Width of the current caption measured by showBanner. It does not include the page 8 voucher
     * suffix or the hint text.
     */
    static int bannerTextWidth = 0;
    /**
     * Kills since the last banner started. rewardAfterKill offers banner 4 on multiples of 8 and
     * banner 6 when the count after the kill plus one is a multiple of 15.
     */
    static int killsSinceBanner = 0;
    /**
     * Page shown by the running banner. Key 0 opens it through openTipPage.
     */
    static int bannerPage = 0;
    /**
     * Frames since the banner started. The text moves on even ticks, and the "！" mark jitters by
     * the tick's parity.
     */
    long bannerTicks = 0L;
    /**
     * Equipment ids that isAllMatched counts against equipIds.
     */
    int targetEquipIds[] = {
            9, 21, 25, 31, 34, 41, 47, 49, 51, 53
    };
    /**
     * Name field of the new-role form. commandAction reads it when confirmCommand fires.
     */
    TextField nameField;
    /**
     * commandAction has no branch for this command, so it only reaches setCurrent(this) and
     * returns to the canvas without making a role.
     */
    Command backCommand = new Command("返回", Command.BACK, 0);
    Command confirmCommand = new Command("确定", Command.OK, 0);
    /**
     * Numeric answer field for a question in input mode. commandAction compares its text with
     * correctAnswer.
     */
    TextField answerInput;
    Command answerBackCommand = new Command("返回", Command.BACK, 0);
    Command answerOkCommand = new Command("确定", Command.OK, 0);
    /**
     * Frames counted after a paid revive. run() keeps hp full and clears justRevived when this
     * reaches 40.
     */
    int reviveTicks = 0;
    /**
     * While set, checkDefeat ignores zero hp and run() refills hp every frame, for 40 frames.
     */
    boolean justRevived = false;
    /**
     * Set when hp falls to 0 or below while the guard pet is alive and an hp potion is in the bag.
     * run() then uses one potion per frame, and monsterAttack stops draining guardPetReserve.
     */
    boolean autoHealing = false;
    /**
     * 18 by 25 frames split from /pet1.png. paint reads indexes 0 to 5, two frames for each facing
     * group.
     */
    public static Image attackPetFrames[];
    /**
     * 24 by 25 frames from /pet2.png, or the same array as attackPetFrames on 128-wide screens and
     * when forceLargeUi is set.
     */
    public static Image guardPetFrames[];
    /**
     * True once the attack pet is bought. It is saved with the role, and page 4 of the tips does
     * nothing while it is set.
     */
    static boolean attackPetOwned = false;
    /**
     * When true, tip page 0 returns without opening the guard pet screen.
     */
    static boolean overlayShown = false;
    /**
     * True when the attack pet is not active, including before it is bought. It is cleared by
     * buying or reviving and set again on every defeat.
     */
    static boolean attackPetDead = true;
    /**
     * True once the guard pet is bought. It is saved, and tip page 0 and the revive dialog banner
     * both check it.
     */
    static boolean guardPetOwned = false;
    /**
     * While false the guard pet is active: mana costs double, regeneration is faster, damage after
     * hp reaches 0 comes out of guardPetReserve, and defeat is decided by that reserve.
     */
    static boolean guardPetDead = true;
    /**
     * Emergency hit points held by the guard pet, always reset to maxHp / 5. With maxHp 250 the
     * reserve is 50.
     */
    static int guardPetReserve;
    /**
     * Pet menu labels. Index 0 opens the attack pet screen and index 1 the guard pet screen, as
     * the petMenu branch of handleMenuAction shows.
     */
    static final String petNames[] = {
            "金翅大鹏", "彩翼凤凰"
    };
    /**
     * Two-entry pet chooser opened from icon bar entry 3. While it is non-null, leaving a pet
     * screen returns to state 98.
     */
    ImageGrid petMenu;
    ImageGrid attackPetPanel;
    ImageGrid guardPetPanel;
    /**
     * Three texts per pet: description, purchase prompt, then revive prompt. Indexes 0 to 2 are
     * the attack pet and 3 to 5 the guard pet, and the show methods join the description with one
     * prompt.
     */
    static final String petDescriptions[] = {
            "       金翅大鹏\n属性：攻击系\n特长：增加人公当前法术攻击。等量消耗主人公法术值。\n生命力：与主人同生共死。", "\n\n是否召唤金翅大鹏?\n信息费2元/次，永久获得\n\n", "\n\n复活需1个灵兽石\n是否复活?\n\n", "       彩翼凤凰\n属性：加护系\n特长：不断为主角加红、加蓝，提供主角应急血量。", "\n\n是否召唤彩翼凤凰?\n信息费2元/次，永久获得\n\n", "\n\n\n复活需1个灵兽石\n是否复活？\n\n"
    };
    /**
     * Shorter versions of petDescriptions in the same six-slot order, used when the screen is 128
     * wide.
     */
    static final String petDescriptionsShort[] = {
            "       金翅大鹏\n增加超强法术攻击", "\n信息费2元/次，永久获得\n\n", "\n复活需1个灵兽石\n是否复活?\n\n", "       彩翼凤凰\n不断为主角加红、加蓝，提供主角应急血量", "\n信息费2元/次，永久获得\n\n", "\n复活需1个灵兽石\n是否复活？\n\n"
    };
    /**
     * Index 0 is wrapped to screen width minus 18 and shown by helpView when help entry 0 is
     * chosen.
     */
    static final String helpContent[] = {
            "\n\n           \u70ed\u8840\u5f81\u9014\n\n      \u9b54\u65cf\u518d\u6b21\u5174\u98ce\u4f5c\u6d6a\u5984\u56fe\u4fb5\u5360\u4eba\u7c7b\u4e16\u754c\uff0c\u5927\u4fa0\u6311\u8d77\u62ef\u6551\u4eba\u4e16\u7684\u91cd\u4efb\uff0c\u4e3a\u9664\u9b54\u536b\u9053\u8e0f\u4e0a\u4e86\u5145\u6ee1\u6311\u6218\u7684\u5f81\u9014\u4e4b\u65c5\u3002\n\n           - \u6e38\u620f\u8bf4\u660e -\n\n     \u6e38\u620f\u4e2d\u88c5\u5907\u5206\u4e3a4\u79cd\u5c5e\u6027\u9752\u94dc\u3001\u6c34\u6676\u3001\u9ec4\u91d1\u3001\u6697\u91d1\uff0c\u5206\u522b\u4ee54\u79cd\u989c\u8272\u6765\u8868\u793a\u7eff\u8272\u3001\u84dd\u8272\u3001\u9ec4\u8272\u3001\u6697\u7ea2\uff0c\u8fd94\u79cd\u6709\u8272\u88c5\u5907\u5404\u63d0\u53475%\u300110%\u300120%\u300150%\u7684\u80fd\u529b\u3002\n\n           - \u6309\u952e\u8bf4\u660e -\n\n*\u952e:\u589e\u52a0\u751f\u547d\u503c\n#\u952e:\u589e\u52a0\u9b54\u6cd5\u503c\n0\u952e:\u663e\u793a\u7f29\u5fae\u5730\u56fe\n1-8\u6570\u5b57\u952e:\u53d1\u9b54\u6cd5\n9\u6570\u5b57\u952e:\u6253\u5f00\u77ed\u4fe1\u8d2d\u4e70\u88c5\u5907\u83dc\u5355\n\u65b9\u5411\u952e:4\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e:\u6e38\u620f\u83dc\u5355\n\n\n\n\n\n", " "
    };
    /**
     * Main menu entries. mainMenuChoice numbers them 1 to 4, with 0 kept for the optional continue
     * entry.
     */
    static final String mainMenuItems[] = {
            "开始游戏", "帮助信息", "游戏设置", "退出游戏"
    };
    /**
     * Super item menu labels. Their order matches cases 0 to 6 of the superItemMenu branch in
     * handleMenuAction.
     */
    static final String superItemLabels[] = {
            "超强装备", "获得双倍经验", "提高魔法上限", "习得超强技能", "攻击灵兽", "防护灵兽", "增加物品栏"
    };
    /**
     * Suffixes that updateOptionLabels appends: index 0 when the flag is on and index 1 when it is
     * 0.
     */
    static final String onOffLabels[] = {
            "开", "关"
    };
    /**
     * Tooltips for the six icon bar cells, in the order handleMenuAction's popupMenu branch
     * handles them, cases 0 to 5.
     */
    static final String iconBarTips[] = {
            "人物", "装备", "技能", "灵兽", "帮助", "互动"
    };
    static final String statLabels[] = {
            "经验", "等级", "金钱"
    };
    /**
     * Skill names indexed by skill number. Keys 1 to 8 pick skills 0 to 7.
     */
    static final String skillLabels[] = {
            "生生不息", "金刚不坏", "六阳融雪", "万剑穿心", "透骨凝髓", "扫荡群魔", "六道轮回", "万佛朝宗"
    };
    /**
     * Attribute names in the order the attributeList branch handles them: 0 raises attack, 1
     * defense and hit rate, 2 stamina and hp, and 3 mana.
     */
    static final String attrNames[] = {
            "力量", "敏捷", "活力", "元气"
    };
    /**
     * Ten status labels. buildStatusLines fills one line per index, so its order must match these.
     */
    static final String statNames[] = {
            "等级", "经验", "下级", "生命", "法力", "体力", "伤害", "防御", "命中率", "剩余点数"
    };
    /**
     * Full game menu. With menuItemsBasic the second entry is missing, and handleMenuAction adds 1
     * to every nonzero choice so both lists share the same cases.
     */
    static final String menuItemsExtended[] = {
            "超强道具", "玩家互动", "返回游戏", "按键操纵", "游戏设置", "保存退出"
    };
    /**
     * Game menu used on 128-wide screens, with forceLargeUi, or when GameText.extended is false.
     */
    static final String menuItemsBasic[] = {
            "超强道具", "返回游戏", "按键操纵", "游戏设置", "保存退出"
    };
    /**
     * Help menu entries: 0 shows helpContent, 1 the key guide (state 39) and 2 GameText.aboutText.
     */
    static final String helpSubMenu[] = {
            "游戏帮助", "按键操作", "游戏关于"
    };
    /**
     * Option labels. Index i toggles flags[i], and updateOptionLabels appends the on/off text to
     * each.
     */
    static final String optionItems[] = {
            "音乐音效", "光影效果", "帮助提示"
    };
    /**
     * Role action entries: 0 starts the selected role and 1 deletes it.
     */
    static final String roleActionNames[] = {
            "进入游戏", "删除角色"
    };
    /**
     * The item dialog handlers tell which dialog is open by calling equals on these label arrays.
     * For arrays that compares references, so showItemActions must pass these same array objects.
     */
    static final String useDropActions[] = {
            "使用", "丢弃"
    };
    static final String combineDropActions[] = {
            "合成", "丢弃"
    };
    static final String unequipDropActions[] = {
            "卸下", "丢弃"
    };
    static final String buyCancelActions[] = {
            "买进", "取消"
    };
    static final String sellCancelActions[] = {
            "卖出", "取消"
    };
    /**
     * Status strings returned by getUpgradeStatus. Case 28 spends a skill point only when the
     * first detail button equals entry 0.
     */
    static final String levelUpMessages[] = {
            "可以升级", "最高级别", "等级未达到", "技能点数不足"
    };
    /**
     * Labels for arm data fields 3 to 9, indexed by field minus 3.
     */
    static final String upgradeLabels[] = {
            "等级要求", "增加生命", "增加法力", "增加攻击", "增加防御", "增加命中率", "增加耐力"
    };
    /**
     * Skill detail labels. Index 1 is the skill level, 3 the mana cost, and 4 to 8 follow the
     * skill's effect type 0 to 4.
     */
    static final String skillDetailLabels[] = {
            "要求等级", "技能等级", "最高", "消耗法力", "攻击伤害", "恢复生命", "恢复魔法", "恢复体力", "恢复所有"
    };
    /**
     * Arm data fields listed in the item dialog. Field 3 is read at tier 0, the others at the
     * item's tier.
     */
    static final int itemStatFields[] = {
            3, 4, 5, 6, 7, 8, 9
    };
    /**
     * getSkillOffset adds the entries before its index. Its only call passes index 0, so the
     * result is just the offset it is given.
     */
    static final int skillCosts[] = {
            7, 3, 3, 3, 6, 4, 6, 3
    };
    static final int skillRanges[] = {
            12, 14, 12, 13, 12, 16, 13, 13
    };
    static final int skillCooldowns[] = {
            12, 14, 8, 10, 16, 16, 16, 16
    };
    /**
     * Order that left and right step through in the skill screen. For example, selection 0 sits at
     * position 1, so right moves to slot 3 and left to slot 2.
     */
    static final int slotOrder[] = {
            2, 0, 3, 5, 1, 4, 6, 7
    };
    /**
     * Seven equipment cells, one per equip slot, in 176-wide coordinates until chooseScreenLayout
     * shifts them for the screen in use.
     */
    static int equipCellX[] = {
            32, 48, 67, 32, 47, 65, 48
    };
    static int equipCellY[] = {
            48, 37, 46, 81, 61, 82, 115
    };
    static final int equipCellWidths[] = {
            13, 15, 14, 14, 17, 16, 15
    };
    static final int equipCellHeights[] = {
            13, 15, 14, 19, 19, 16, 15
    };
    /**
     * Eight skill cells, one per skill, in 176-wide coordinates. They are shifted by
     * chooseScreenLayout and also used to place the unlearned mark.
     */
    static final int skillCellX[] = {
            50, 50, 99, 86, 86, 112, 112, 112
    };
    static final int skillCellY[] = {
            67, 93, 37, 66, 93, 66, 93, 120
    };
    /**
     * Coin shop shelf. The -1 entries are empty cells that selectImages leaves without an image
     * and that the shopMenu branch ignores.
     */
    static final byte shopItemIds[] = {
            0, 1, 2, 3, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1
    };
    static final byte tileTypes[] = {
            3, 1, 2, 4, 5, 6, 7
    };
    /**
     * Equipment pool for drops from units with typeId below 10.
     */
    byte itemIds[] = {
            7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32
    };
    byte npcIds[] = {
            11, 14, 18, 18, 24, 28, 33
    };
    /**
     * Drop pool for units with typeId 10 and above. Id 18 appears twice, so it is picked 2 times
     * in 7.
     */
    byte dropIds[] = {
            11, 14, 18, 18, 24, 28, 33
    };
    byte questIds[] = {
            18, 28
    };
    /**
     * One byte per chapter, 15 in all. It is written as the first "SCENE" record, with only the
     * chapter just reached set to 1.
     */
    static byte flagBytes[] = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Chapter titles. showSceneMenu lists the first N of them, where N is the count of
     * reached-chapter flags.
     */
    static final String mapNames[] = {
            "清源村", "荒凉之地", "苦寒之地", "修罗之地", "阴霾禁地", "幽深之穴", "妖气冲天", "苦难深渊", "黄沙漫天", "焦热地狱", "夺命戈壁", "万仞绝境", "雪域迷途", "冰封千里", "风雪之颠"
    };
    /**
     * Chapter number taken from script command '8'. The chapter menu compares against it so that
     * choosing the current chapter does nothing.
     */
    int currentChapter;
    public static int slotIndices[] = new int[3];
    String slotNames[] = new String[3];
    String slotDescriptions[][] = new String[3][10];
    String slotLabels[][] = new String[3][10];
    String slotValues[][] = new String[3][10];
    /**
     * Current screen. paint and handleKey both switch on it: 11 is play, 13 loading, 14 timed
     * message, 15 full-screen message, 16 icon bar, 24 bag, 28 skills, 68 question, 100 splash,
     * 101 title and 104 main menu, while -1 stops repainting.
     */
    static byte gameState;
    /**
     * State to return to when a dialog ends. showTextDialog, showMessage and showQuestion save
     * gameState here before switching.
     */
    byte previousState;
    /**
     * State that resume() restores before restarting music.
     */
    byte resumeState;
    /**
     * While non-null, closing the bag, skill or pet screens returns to the super item menu (state
     * 55) instead of play.
     */
    ImageGrid superItemMenu;
    /**
     * Double experience flag. It is bought in state 78, saved with the role, doubles kill
     * experience and turns the experience bar green.
     */
    boolean active = false;
    /**
     * The four held flags are set by handleKey and cleared together by keyReleased. updateGameTick
     * moves the player one step per frame while one is set.
     */
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    /**
     * Set by startLoading and cleared by finishLoading. While true, handleKey drops every key that
     * the hud does not take.
     */
    public static boolean busy;
    /**
     * Cleared by keyReleased. While it is set and no direction is held, updateGameTick advances
     * spawnCounter and elapsed.
     */
    public static boolean autoWalking;
    public static boolean isShop;
    private Thread gameThread;
    /**
     * Minimum length of one run() pass in milliseconds, and the step that state 14 adds to accum.
     */
    public static int frameDelay;
    /**
     * Images for the chosen screen size, replaced by the scene pack whenever loadMap loads a new
     * label.
     */
    static Tileset localPack;
    /**
     * Shared images and scripts. parseScript falls back to it when a label is missing from the
     * pack it was given.
     */
    static Tileset commonPack;
    /**
     * Loaded in the constructor and dropped when the splash sequence ends.
     */
    static Tileset audioPack;
    /**
     * Nine 8 by 8 pieces of /r.png. drawPanel uses 0, 2, 6 and 8 as corners, 1 and 7 as top and
     * bottom edges, and 3 and 5 as sides.
     */
    Image panelTiles[];
    /**
     * Icon of the selected skill drawn in the status bar. It is taken from animFrames by skill
     * number.
     */
    Image attackModeIcon;
    /**
     * Background of the bag screen, loaded only when no shop is open and drawn only for menuType
     * 0.
     */
    Image bgImage;
    Image skillPageImage;
    Image unlearnedMark;
    /**
     * Cell size of the status bar icons: 28, or 21 on 128-wide screens.
     */
    int iconSize;
    /**
     * 16 by 16 frames from /mf.png. They are indexed by skill number for the attack mode icon and
     * used for the skill grid cells.
     */
    public Image animFrames[];
    public Image frames[];
    /**
     * Status bar pieces: 0 is the hp fill, 1 the mana fill and 2 the empty backdrop that
     * drawClippedImage draws first.
     */
    public Image barImages[];
    Image barImage;
    Image goldIcon;
    Image healthBarImage;
    Image splashImage;
    Image titleImage;
    Image dragonImage;
    Image adImage;
    /**
     * Off-screen tile buffer one tile wider and taller than the view. drawBackground writes into
     * it with wrap-around and copies it in up to four pieces.
     */
    static Image background;
    /**
     * Height of /bar.png. The skill name and loot text sit just above it.
     */
    int panelHeight;
    static int monsterGrid[][] = new int[3][1];
    static int tileGrid[][] = new int[3][1];
    static int flagCounts[] = new int[3];
    static int stepCounts[] = new int[3];
    public static int directionTable[] = {
            2, 1, 3, 0, 1, 3, 1, 1, 0
    };
    /**
     * Main menu choice numbered 0 for continue, 1 start, 2 help, 3 options and 4 quit, whether or
     * not the continue row is shown.
     */
    int mainMenuChoice;
    /**
     * State 102 updates and paints the help view only when this is 0 or 2.
     */
    int frameCount;
    /**
     * Offset of the bobbing advert image, cycling 1, 2, 3, 0 as states 17, 101 and 104 paint.
     */
    int bobOffset;
    /**
     * Option bytes kept as record 1 of "ST": [0] music, [1] light effects, [2] help tips. The
     * first run sets all four to 1.
     */
    public static byte flags[] = new byte[4];
    public static int seedValue = -2063597568;
    /**
     * Raw level file: a four-byte header, two bytes per cell (base layer, then overlay), then the
     * event table and minimap tile id. A negative cell byte marks the cell as blocked.
     */
    byte mapData[];
    public static byte unitData[];
    public static byte encryptKey = 44;
    /**
     * Tile images for the current level. Tile id n (1-based) is the cell at (n - 1) % tilesPerRow
     * across and (n - 1) / tilesPerRow down.
     */
    Image tileSheet;
    /**
     * The player unit. It is always added first to sprites, so index 0 and spawnIndex 0 both mean
     * the player.
     */
    static Unit player;
    /**
     * Every unit on the level. paint draws them sorted by depth, and run() moves those from index
     * 1 on that are in view.
     */
    static Vector sprites = new Vector();
    /**
     * Running particle effects. run() updates them and removes finished ones, and paint draws them
     * over the sprites.
     */
    static Vector effects = new Vector();
    /**
     * Number of bytes per cell that isWalkable checks for a negative (blocking) value.
     */
    byte layerCount = 2;
    /**
     * Scroll offsets of the map in pixels, 0 or negative. -cameraX / tileWidth is the first
     * visible column.
     */
    int cameraX;
    int cameraY;
    /**
     * Script that was running when the level loaded. It is saved so that loading a role can queue
     * it again.
     */
    String currentLabel;
    /**
     * Parallel to eventTags. Stepping onto a tagged cell runs "/" plus this text as a script.
     */
    String eventTexts[];
    /**
     * Cell indexes (row * mapWidth + col) that trigger the matching eventTexts entry.
     */
    int eventTags[];
    int mapWidth;
    int mapHeight;
    int tileWidth;
    int tileHeight;
    /**
     * Screen size in whole tiles. For example 176 / 16 gives 11 columns.
     */
    int viewCols;
    int viewRows;
    /**
     * Filled entries of cachedNames and cachedFrames. clearImageCache resets it to 0.
     */
    static byte cacheCount;
    /**
     * Capacity of the image cache. loadCachedImages fills one entry per distinct name until
     * clearImageCache.
     */
    static byte cacheSize = 20;
    static String cachedNames[] = new String[cacheSize];
    static Image cachedFrames[][] = new Image[cacheSize][1];
    /**
     * spawnIndex of the sprite last hit by canMove. It is -1 after the player meets the map edge
     * and after removeEntity.
     */
    int collidedId;
    /**
     * Cell that canMove last tested, or -1. performAction talks to a sprite only when this is a
     * valid cell.
     */
    int lastCell;
    /**
     * Set by canMove when a tile, not a sprite, stopped the move.
     */
    boolean blocked;
    /**
     * Set by canMove when a unit that is not kind 1 touched the player and ran its talk script.
     */
    boolean touchedPlayer;
    /**
     * Read cursor into mapData for readByte. parseTiles leaves it just after the cell data.
     */
    int readPos;
    /**
     * Frames since startLoading. Its parity picks animation frames, and multiples of 3, 15 and 30
     * time the regeneration in run().
     */
    int frameTick;
    /**
     * Frames since the last skill change or loot. Below 20 the skill name shows, from 20 to 39 the
     * loot text, and from 40 the loot text is cleared.
     */
    int labelTimer;
    int quest;
    /**
     * Label from the latest loadMap call. loadScene copies it into currentMap.
     */
    String lastLabel = null;
    /**
     * Cell the player stood on last frame, so a map event fires once per entry and not every
     * frame.
     */
    int lastCellIndex;
    String currentPath;
    String currentMap;
    /**
     * Label of the loaded pack. loadMap skips reloading when the label matches, and
     * releaseResources sets it to " " to force a reload.
     */
    String lastMap = new String(" ");
    /**
     * Source of spawn ids for addEntity. loadLevel resets it, so ids restart at 1 on every level.
     */
    int spawnCounter;
    /**
     * True when a "ROLE" store exists for the chosen role. finishLoading then puts the player at
     * the saved position once and clears it.
     */
    boolean roleLoaded;
    /**
     * Player level when the level was loaded. addEntity strengthens units by how far the player
     * has since levelled.
     */
    int mapEntryLevel;
    /**
     * The saved fields hold camera and player placement read from a save, applied by finishLoading
     * after the level has loaded.
     */
    int savedX;
    int savedY;
    int savedWorldX;
    int savedWorldY;
    int savedPosX;
    int savedPosY;
    byte savedFacing;
    int visibleRows = 5;
    int rowPositions[] = new int[visibleRows];
    int rowOffsets[] = new int[visibleRows];
    /**
     * Tile id that the minimap paints green on layer 0. loadLevel reads it from the byte after the
     * event table.
     */
    int minimapTileId;
    /**
     * Item table from /arm.g. The first two bytes hold the item count, and getScaledStat reads
     * 16-bit fields after them.
     */
    static byte armData[];
    static byte skillFieldCount = 10;
    static byte skillFieldBytes = 2;
    static byte armFieldCount = 10;
    static byte armFieldBytes = 2;
    /**
     * Names and descriptions from /arm.ini, indexed by item id.
     */
    String itemNames[];
    String armDescs[];
    /**
     * Skill table from /sk.g, laid out like armData and read by getDataValue.
     */
    static byte skillData[];
    String skillNames[];
    String skillDescs[];
    /**
     * 16 by 16 item icons from /a.png, indexed by item id.
     */
    Image itemImages[];
    /**
     * Written by saveRecord and copied to player.attackMode by startGame. A new role starts with
     * 2.
     */
    public static int savedAttackMode;
    /**
     * Role name. The role's stores are "ROLE" and "SCENE" plus this name, and its "RLS" entry
     * starts with it.
     */
    String recordSuffix;
    /**
     * Entries of "RLS" other than the deleted role, rewritten after the store is rebuilt.
     */
    String keptRoleRecords[];
    /**
     * Bag screen is in shop mode: bag items offer selling, the shop grid replaces the equipment
     * panel, and no background image loads.
     */
    boolean shopOpen;
    /**
     * Set by startLoading and cleared by script command 'f'. Outside a combat area, performAction
     * talks to a blocking sprite and refuses skills whose field 1 is nonzero.
     */
    public static boolean combatArea;
    /**
     * Whether paint draws the icon bar. Shops opened by a script clear it so the bag closes
     * straight back to play.
     */
    boolean popupShown = true;
    /**
     * Toggled by key 0 when no banner is running. paint draws the minimap only after
     * minimapUnlocked is set.
     */
    boolean minimapShown = false;
    /**
     * Return point map, scene and tile. returnPointState goes -1 (none), 0 (marker placed), 1 and
     * 2 (start script running) and 3 (return), and finishLoading acts on each value.
     */
    String returnPointMap = " ";
    String returnPointScene = " ";
    int returnPointCol;
    int returnPointRow;
    int returnPointState = -1;
    /**
     * Text shown for items or gold gained on a kill while labelTimer is between 20 and 39.
     */
    String lootMessage = "";
    int elapsed;
    int menuColumns = 2;

  /**
   * Length of the bag arrays: 21 for a new role and 48 after the one purchase of 27 more slots. It
   * is saved, and indexOfSlot searches this many entries.
   */
  static int inventorySize = 21;
  int tileSize = 21;
  /**
   * Item id per bag slot, -1 when empty. bagItemTiers is parallel and must keep the same length.
   */
  static byte[] bagItemIds;
  /**
   * Tier per bag slot. It holds the upgrade level (0 to 4) for equipment, and the bag grid uses it
   * for cell colours.
   */
  static byte[] bagItemTiers;
  /**
   * Number of equipment slots. An item goes to slot field 1 minus 1 of its arm data.
   */
  static byte slotCount = 7;
  /**
   * Equipped item id per slot, -1 when empty. equipLevels holds the tier of each.
   */
  static byte[] equipIds = new byte[slotCount];
  static byte[] equipLevels = new byte[slotCount];
  /**
   * Base of nextLevelExp. A new role starts at 100, and each levelUp sets it to the threshold just
   * reached.
   */
  int levelStartExp = 0;
  int scrollY = 0;
  /**
   * Level per skill, 0 meaning not learned. A new role starts with skills 0 and 2 at level 1.
   */
  static byte[] skillLevels;
  /**
   * Strengthening count per skill, raised by items 54 to 58 and saved.
   */
  static byte[] skillBoosts;
  public static String playerName = "player";
  /**
   * First bag slots holding an hp potion (id 0 or 1) and a mana potion (id 2 or 3), or -1.
   * refreshHud recomputes them and the * and # keys use them.
   */
  int hpPotionSlot;
  int mpPotionSlot;
  int menuWidth;
  /**
   * Timed message shown in state 14 until accum reaches messageDuration.
   */
  ImageGrid messageDialog;
  ImageGrid actionMenu;
  ImageGrid popupMenu;
  ImageGrid statusList;
  ImageGrid attributeList;
  ImageGrid gameMenu;
  ImageGrid skillDetailMenu;
  ImageGrid bagMenu;
  ImageGrid equipMenu;
  ImageGrid shopMenu;
  ImageGrid skillMenu;
  ImageGrid roleMenu;
  ImageGrid helpMenu;
  ImageGrid chapterMenu;
  ImageGrid helpView;
  ImageGrid mainMenu;
  ImageGrid optionsMenu;
  ImageGrid roleActionMenu;
  /**
   * How long the state 14 message stays, in milliseconds.
   */
  int messageDuration;
  /**
   * Milliseconds spent in state 14, increased by frameDelay each frame.
   */
  int accum;
  static String[] wrappedLines;
  boolean canInteract = true;
  /**
   * Caption passed to startLoading. paint shows it for the first 80 frames after loading starts.
   */
  String placeName;
  /**
   * Next queued line to run. It also serves as loading progress against loadingLineCount.
   */
  private static int queueIndex;
  /**
   * Index of the first queued line that starts with '4' or 'I', used as 100% on the loading bar. A
   * value of 0 or less hides the bar.
   */
  public int loadingLineCount;
  /**
   * Lines of the current script, filled by parseScript and run in order by drainQueue.
   */
  private static Vector queue;
  /**
   * Script variables as Slot name/value pairs, declared by /var.s. saveRecord writes the values by
   * position and startGame reads them back by position, so /var.s must declare the same variables
   * in the same order.
   */
  public static Vector entries;
  /**
   * 3 lets drainQueue run one line per frame, 4 holds the queue during loads and dialogs, and 5
   * means the queue is empty or ended by ';'.
   */
  public static int scriptState;
  /**
   * Label of the script last parsed. loadLevel stores it as currentLabel.
   */
  String currentScript;
  /**
   * Forces drawBackground to redraw the whole tile buffer on its next call.
   */
  public boolean needsRedraw = true;
  /**
   * Set while runScript drains the queue itself, so run() does not drain it at the same time.
   */
  boolean loadingScript;
  boolean firstLoad = true;
  /**
   * First visible column and row already drawn into the buffer. drawBackground compares them with
   * the new view to draw only new tiles.
   */
  public int lastViewX;
  public int lastViewY;
  /**
   * Frame deadline of the splash sequence. Each splash image adds 20 frames to it.
   */
  public int nextEvent = 0;
  public final byte dialogMargin;
  /**
   * Set when /co_k1.pak is the common pack. Several size choices, such as the basic game menu and
   * the shared pet frames, treat it like a 128-wide screen.
   */
  public static boolean forceLargeUi = false;
  public static boolean isWideDevice = false;
  /**
   * Keeps the layout shift in chooseScreenLayout from being applied twice to the static cell
   * arrays.
   */
  boolean stylesApplied;
  Graphics offGraphics;
  /**
   * Absolute values of the two cell bytes per tile, indexed [col][row]. parseTiles rebuilds both
   * from mapData.
   */
  byte[][] baseTiles, overlayTiles;
  /**
   * Last result of wrapText and the newline-terminated text it was built from.
   */
  static String[] wrapCache;
  static String currentTitle;
  /**
   * keyPressed stores only the latest key. Two presses before a frame runs count as one, the later
   * one.
   */
  public static boolean keyPending;
  public static int lastKeyCode;
  /**
   * Three pages for state 78 chosen by infoIndex: 0 double experience, 1 mana cap and 2 bag slots,
   * matching the cases of the state 78 handler.
   */
  String[] infoLines;
  int infoIndex;
  int tabIndex;
  /**
   * checkBagLow shows banner 7 only while this is set. Every kill sets it again.
   */
  private boolean lowBagWarned;
  /**
   * First line of the scroll dialog shown. Up and down adjust it in states 11 and 68, and
   * drawScrollDialog clamps it.
   */
  public int cursor;
  /**
   * Geometry of the last dialog drawn by drawScrollDialog. Its width and height are also set by
   * paint in state 68.
   */
  public int dialogX;
  public int dialogY;
  public int dialogWidth;
  public int dialogHeight;
  public int contentX;
  public int contentY;
  public int contentHeight;
  public int contentWidth;
  /**
   * Width of one wide glyph, used as the line height of the scroll dialog.
   */
  private int lineHeight;
  /**
   * Set by the first use of an item of type 6. The minimap draws only after this, and the flag is
   * saved.
   */
  boolean minimapUnlocked;
  /**
   * X position of the scrolling fee notice, restarting at half the screen width.
   */
  public int noticeX;
  /**
   * Whether the fee notice scrolls. drawScrollNotice clears it after one full pass.
   */
  public boolean eventShown;
  /**
   * Flags set by showSkillDetail for what confirm does on the skill detail: paid unlock, buying
   * skill points, or free first learning.
   */
  private boolean needsUnlock;
  private boolean showBuyHint;
  private boolean canLearn;
  int effectCode;
  /**
   * Set by script command G 4. The bag then offers combining for equipment below tier 4.
   */
  private boolean synthesisMode;
  /**
   * Vouchers held. Each paid action adds 50, each exchange in state 44 takes 100, and the count is
   * saved with the role.
   */
  public int voucherCount;
  public int titleImageHeight;
  ImageGrid eventDialog;
  /**
   * Question state set by showQuestion and read by state 68 and the eventDialog branch.
   */
  static String questionTitle;
  static String questionText;
  static int cancelIndex;
  static int correctChoice;
  static int questionMode;
  static String correctAnswer;
  int frame;
  int blinkTimer;
  int shakeX;
  int shakeY;

  // starts the scrolling banner for the given caption unless one is still running
  public void showBanner(int page) {
    if (bannerX + bannerTextWidth <= 0L) {
      bannerPage = page;
      bannerTextWidth = measureWidth(Screen.font, tipMessages[bannerPage]);
      // Starts just past the right edge. Example: width 176 and text 60 wide gives bannerX 176,
      // and the banner runs until bannerX reaches -60.
      bannerX = Screen.screenWidth;
      bannerTicks = 0L;
      // Resetting the kill count restarts the count that rewardAfterKill uses to offer the next
      // banner.
      killsSinceBanner = 0;
    }
  }

  /**
   * 绘制滚动提示
   */
  // 显示滚动提示
  public void drawBanner(Graphics g) {
    // Page 8 gets the voucher count and a closing bracket appended and no help hint. All other pages get
    // the hint.
    if(bannerPage==8) {
      bannerHint="";
    }else {
      bannerHint="(按0键查看)";
    }
    // The text moves 5 px every second frame. A 60 px caption on a 176 px screen runs 236 px,
    // which is 48 steps or 96 frames.
    if (bannerX + bannerTextWidth > 0) {
      bannerTicks++;
      if (bannerTicks % 2 == 0) {
        bannerX -= 5;
      }

      g.setColor(0);
      // The strip at the top is one font line plus 4 px tall, and the text sits 2 px from its top.
      g.fillRect(0, 0, screenWidth, font.getHeight() + 4);
      g.setColor(16777215);
      if(bannerPage==8) {
        g.drawString(tipMessages[bannerPage]+voucherCount+"张)", (int) bannerX, 2, 0);
      }else {
        g.drawString(tipMessages[bannerPage], (int) bannerX, 2, 0);
      }
      g.setColor(16776960);
      // The hint is placed right after the caption using bannerTextWidth, which showBanner measured from
      // the caption alone.
      g.drawString(bannerHint, (int) bannerX+bannerTextWidth, 2,
          0);
      // The "！" mark sits 10 px before the text and shifts 1 px right and down on odd ticks.
      g.drawString("！", (int) (bannerX - 10 + bannerTicks % 2), 2 + (int) bannerTicks % 2, 0);
      return;
    }
  }

  // true when exactly five of the selected ids are among the target ids
  public boolean isAllMatched() {
    // Every matching pair counts, so a repeated id in equipIds is counted once per occurrence.
    // Only a total of exactly 5 passes; 6 or 7 matches return false.
    int matches = 0;
    for (int i = 0; i < equipIds.length; i++) {
      for (int j = 0; j < targetEquipIds.length; j++) {
        if (equipIds[i] == targetEquipIds[j]) {
          matches++;
        }
      }
    }
    if (matches == 5) {
      return true;
    }
    return false;
  }

  /**
   * Adds per-character widths. showBanner uses it to know when a caption has fully left the
   * screen.
   */
  public int measureWidth(Font f, String str) {
    int total = 0;
    for (int i = 0; i < str.length(); i++) {
      total += f.charWidth(str.charAt(i));
    }
    return total;
  }

  // opens the page that the tip banner's caption points to
  void openTipPage(int page) {
    // Pages follow tipMessages: 0 guard pet, 1 mana cap page, 2 and 7 bag page, 3 double
    // experience page, 4 attack pet, 5 skills and 6 paid shop. Page 8 has no screen.
    switch (page) {
    case 0:
      // A locked page ignores the choice and leaves previousState and gameState untouched.
      if (overlayShown) {
        return;
      }
      showGuardPetInfo();
      // The pet screen's back key reads previousState only through other paths. Here it marks that
      // the screen was reached from play.
      previousState = 11;
      break;
    case 1:
      superItemMenu = null;
      tabIndex = 0;
      gameState = 78;
      setShopIndex(1);
      break;
    case 2:
    case 7:
      superItemMenu = null;
      tabIndex = 0;
      gameState = 78;
      setShopIndex(2);
      break;
    case 3:
      superItemMenu = null;
      tabIndex = 0;
      gameState = 78;
      setShopIndex(0);
      break;
    case 4:
      if (attackPetOwned) {
        return;
      }
      showAttackPetInfo();
      previousState = 11;
      break;
    case 5:
      openSkillScreen();
      break;
    case 6:
      openSuperShop();
      break;
    default:
      break;
    }
  }

  public void loadResourceSet() {
    commonPack = null;
    // Packs are tried in a fixed order and the first that loads wins. Only the third and fourth
    // set a device flag. If none loads, commonPack holds the last failed Tileset, not null.
    commonPack = new Tileset("/co_128.pak", true);
    if (!commonPack.loaded) {
      commonPack = new Tileset("/co_176.pak", true);
    }
    if (!commonPack.loaded) {
      commonPack = new Tileset("/co_k1.pak", true);
      if (commonPack.loaded) {
        forceLargeUi = true;
      }
    }
    if (!commonPack.loaded) {
      commonPack = new Tileset("/co_7610.pak", true);
      if (commonPack.loaded) {
        isWideDevice = true;
      }
    }
  }

  public void chooseScreenLayout() {
    localPack = null;
    localPack = new Tileset("/oe_128.pak", true);
    // Equipment and skill cell positions are laid out for width 176 and shifted in place for other
    // sizes. The arrays are static, so stylesApplied keeps the shift from being applied twice.
    // Example: equipCellX[0] 32 becomes 6 at 128 wide, 62 at 240 and 47 at 208.
    if (localPack.loaded && !stylesApplied) {
      screenWidth = 128;
      for (int i = 0; i < equipCellX.length; i++) {
        equipCellX[i] = equipCellX[i] - 26;
        equipCellY[i] = equipCellY[i] - 32;
      }
      // skillCellX is final but its contents are not, so the shift still applies.
      for (int i = 0; i < skillCellX.length; i++) {
        skillCellX[i] = skillCellX[i] - 24;
        skillCellY[i] = skillCellY[i] - 27;
      }
    }
    if (!localPack.loaded) {
      localPack = new Tileset("/oe_176.pak", true);
      if (localPack.loaded && !stylesApplied) {
        screenWidth = 176;
      }
    }
    if (!localPack.loaded) {
      localPack = new Tileset("/oe_240.pak", true);
      if (localPack.loaded && !stylesApplied) {
        screenWidth = 240;
        for (int i = 0; i < equipCellX.length; i++) {
          equipCellX[i] = equipCellX[i] + 30;
        }
        for (int i = 0; i < skillCellX.length; i++) {
          skillCellX[i] = skillCellX[i] + 32;
        }
      }
    }
    if (!localPack.loaded) {
      localPack = new Tileset("/oe_208.pak", true);
      // screenWidth becomes 208 even if this last pack fails to load, so 208 is the width used
      // when no pack loads.
      screenWidth = 208;
      if (localPack.loaded && !stylesApplied) {
        for (int i = 0; i < equipCellX.length; i++) {
          equipCellX[i] = equipCellX[i] + 15;
        }
        for (int i = 0; i < skillCellX.length; i++) {
          skillCellX[i] = skillCellX[i] + 16;
        }
      }
    }
    stylesApplied = true;

  }

  public Game() {
    // The constructor reads options, picks resource packs and screen layout, loads shared images
    // and then starts the game thread in state 100.
    this.dialogMargin = 80;
    this.stylesApplied = false;
    this.infoLines = new String[]{"双倍经验开启： \n经验双倍获得\n使你能迅速升级\n使你更快地变强\n\n信息费2元/次，永久获得",
        "增加法力上限： \n使用法术更随心所欲\n不再为法力不足苦恼\n攻击力明显变强\n\n信息费2元/次，永久获得",
        "物品栏增加27格：\n可以放更多的宝贝\n不再为空间不足发愁\n可在外战斗更持久\n\n信息费2元/次，永久获得"};
    this.infoIndex = 0;
    this.tabIndex = 0;
    this.lowBagWarned = true;
    this.cursor = 0;
    // Line height is taken from the width of one wide glyph, which the scroll dialog uses for
    // spacing.
    this.lineHeight = font.stringWidth("远");
    this.minimapUnlocked = false;
    this.noticeX = screenWidth/2;
    this.eventShown = true;
    this.effectCode = 0;
    this.voucherCount = 0;
    // The height is read before any layout so that later size checks see the real canvas height.
    updateDisplayHeight();
    GameText.load();
    try {
      // "ST" keeps the option bytes as record 1. The first run writes four 1s, so every option
      // starts on.
      RecordStore soundFlagRecord = RecordStore.openRecordStore("ST", true);
      if (soundFlagRecord.getNumRecords() > 0) {
        // The stored record replaces the array, so its length follows what was saved.
        flags = soundFlagRecord.getRecord(1);
      } else {
        flags[0] = flags[1] = flags[2] = flags[3] = 1;
        soundFlagRecord.addRecord(flags, 0, flags.length);
      }
      soundFlagRecord.closeRecordStore();
    } catch (Exception e) {
    }
    // The kept 光影效果 choice takes effect at once, as setLightEffectsOption does on a toggle.
    lightEffects = flags[1] == 1;
    loadResourceSet();
    audioPack = new Tileset("/au.pak", true);
    music = new MusicPlayer("/bg.mid", "audio/midi");
    // chooseScreenLayout must run before the loads below, because it sets screenWidth, which
    // decides dragonImage, iconSize and the pet frames.
    chooseScreenLayout();
    this.titleImage = localPack.loadImage("/m.png");
    // At width 128 dragonImage stays null.
    if (screenWidth != 128) {
      dragonImage = localPack.loadImage("/dragon.png");
    }
    itemImages = splitFrames(localPack.loadImage("/a.png"), 16, 16);
    this.iconSize = 28;
    if (screenWidth == 128) {
      this.iconSize = 21;
    }
    // Status bar frames are square cells of iconSize pixels.
    barImages = splitFrames(localPack.loadImage("/q.png"), this.iconSize, this.iconSize);
    barImage = localPack.loadImage("/bar.png");
    panelHeight = barImage.getHeight();
    attackPetFrames = splitFrames(commonPack.loadImage("/pet1.png"), 18, 25);
    if (screenWidth != 128 && !forceLargeUi) {
      guardPetFrames = splitFrames(commonPack.loadImage("/pet2.png"), 24, 25);
    } else {
      guardPetFrames = attackPetFrames;
    }
    // Effect sets 0, 1, 3 and 5 get four rotations per frame, set 2 keeps only its frames, and set
    // 4 is loaded by startGame.
    ParticleEffect.sharedFrames[0] = loadCachedImages(commonPack, "/m2.png",
        ParticleEffect.frameWidths[0], ParticleEffect.frameHeights[0], true,
        false);
    ParticleEffect.sharedFrames[1] = loadCachedImages(commonPack, "/m3.png",
        ParticleEffect.frameWidths[1], ParticleEffect.frameHeights[1], true,
        false);
    ParticleEffect.sharedFrames[2] = loadCachedImages(commonPack, "/m4.png",
        ParticleEffect.frameWidths[2], ParticleEffect.frameHeights[2], false,
        false);
    ParticleEffect.sharedFrames[3] = loadCachedImages(commonPack, "/m5.png",
        ParticleEffect.frameWidths[3], ParticleEffect.frameHeights[3], true,
        false);
    ParticleEffect.sharedFrames[5] = loadCachedImages(commonPack, "/m7.png",
        ParticleEffect.frameWidths[5], ParticleEffect.frameHeights[5], true,
        false);

    animFrames = splitFrames(commonPack.loadImage("/mf.png"), 16, 16);
    // State 100 is the splash sequence, which run() drives until it moves to the sound prompt
    // (state 80).
    gameState = 100;
    frameDelay = 80;

    // The thread starts last, so run() sees every image already loaded.
    if (this.gameThread==null) {
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}

  }
  /**
   * update display height
   */
  public void updateDisplayHeight() {
    screenHeight = getHeight();
  }
  /**
   * 点击音效后进行处理
   */
  public void setSoundOption(boolean b) {
    if (b) {
      // flags[0] gates music playback, flags[1] the light effects, flags[2] the help tips. Each
      // change is written back at once.
      flags[0] = 1;
      music.play(true);
    } else {
      flags[0] = 0;
      stopMusic();
    }
    saveOptions();
  }
  /**
   * 点击光影效果后进行处理
   */
  // 点击光影效果后进行处理
  public void setLightEffectsOption(boolean b) {
    if (b) {
      flags[1] = 1;
      lightEffects = true;
    } else {
      flags[1] = 0;
      lightEffects = false;
    }
    saveOptions();
  }
  /**
   * 点击帮助提示后进行处理
   */
  // 点击帮助提示后进行处理
  public void setHintOption(boolean b) {
    if (b) {
      flags[2] = 1;
    } else {
      flags[2] = 0;
    }
    saveOptions();
  }
  /**
   * 将选项的设置保存
   */
  private void saveOptions() {
    try {
      RecordStore r = RecordStore.openRecordStore("ST", true);
      // Overwrites record 1, which the constructor creates on the first run. Any failure is
      // dropped.
      r.setRecord(1, flags, 0, flags.length);
      r.closeRecordStore();
    } catch (Exception e) {
    }
  }
 protected void hideNotify() {  }
  protected void showNotify() {}

  public void resume() {
    // Returns to the state saved in resumeState and restarts music only if flags[0] allows it.
    gameState = resumeState;
    if (flags[0] == 1) {
      music.play(true);
    }
    refreshScreen();
  }

  public void commandAction(Command c, Displayable d) {
    if (c == confirmCommand) {
      //加载角色资源
      String n = nameField.getString();
      // An empty name returns without calling setCurrent, so the name form stays up.
      if (n.trim().length() <= 0) {
        return;
      }
      try {
        //检查资源是否已经存在
        RecordStore store = RecordStore.openRecordStore("RLS", true);
        // Each record holds one UTF string whose first space-separated token is the role name, as
        // written by saveRecord ("name level").
        for (int i = 1; i <= store.getNumRecords(); i++) {
          byte[] record = store.getRecord(i);
          ByteArrayInputStream bais = new ByteArrayInputStream(record);
          DataInputStream dis = new DataInputStream(bais);
          String recordString = dis.readUTF();
          dis.close();
          bais.close();
          if (getToken(recordString, 1, " ").equals(n)) {
            // A duplicate name also returns with the form still showing and no record added.
            store.closeRecordStore();
            return;
          }
        }
        store.closeRecordStore();
      } catch (Exception ex1) {
      }
      // The new role is stored as its bare name. saveRecord later appends the level.
      writeNameRecord(n, false, 0);
      loadCharacters();
      recordSuffix = n;
      // A new role has no record: a saved role picked and left before must not make this a load.
      roleLoaded = false;
      // The menus and title images are dropped before System.gc so startGame has room to load the
      // level.
      roleMenu = null;
      this.titleImage = null;
      dragonImage = null;
      mainMenu = null;
      this.roleActionMenu = null;
      System.gc();
      startGame(roleLoaded);
      // Set after startGame returns, so it replaces the loading state that startGame left.
      gameState = 99;
    }
    if (c == answerOkCommand) {
      String s = answerInput.getString();
      if (s.trim().length() <= 0) {
        return;
      }
      // The answer must equal correctAnswer exactly. The result is left in variable "op" as 1 or 0
      // before returning to the state in previousState.
      if (s.equals(correctAnswer)) {
        assignVariable("op", 1);
      } else {
        assignVariable("op", 0);
        System.out.println("000000000");
      }
      questionTitle = null;
      eventDialog = null;
      gameState = previousState;
      // scriptState 3 resumes the queue that showQuestion held with 4.
      scriptState = 3;
    }

    // Every command, including the back commands, ends by returning the display to this canvas.
    App.display.setCurrent(this);
  }

  // replaces every role record whose name token equals oldName
  public void renameRecord(String newRecord, String oldName) {
    // All records are read first and then each whose first token equals oldName is overwritten in
    // place, keeping its record id.
    try {
      RecordStore store = RecordStore.openRecordStore("RLS", true);
      if (store.getNumRecords() > 0) {
        int numRecords = store.getNumRecords();
        String[] records = new String[numRecords];
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        for (int i = 0; i < numRecords; i++) {
          byte[] record = store.getRecord(i + 1);
          bais = new ByteArrayInputStream(record);
          dis = new DataInputStream(bais);
          records[i] = dis.readUTF();
        }
        dis.close();
        bais.close();
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        for (int i = 0; i < numRecords; i++) {
          // More than one record with the same name would all receive newRecord.
          if (getToken(records[i], 1, " ").equals(oldName)) {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(newRecord);
            byte[] data = baos.toByteArray();
            store.setRecord(i + 1, data, 0, data.length);
          }
        }
        dos.close();
        baos.close();
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * With overwrite false the record is appended and recordId is ignored; with true, record
   * recordId is replaced.
   */
  public void writeNameRecord(String record, boolean overwrite, int recordId) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      RecordStore store = RecordStore.openRecordStore("RLS", true);
      dos.writeUTF(record);
      byte[] data = baos.toByteArray();
      if (!overwrite) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(recordId, data, 0, data.length);
      }
      store.closeRecordStore();
      dos.close();
      baos.close();
    } catch (Exception e) {
    }
  }

  // removes a role's name record and its saved scene and role stores
  public void deleteRole(String roleName) {
    int kept = 0;
    try {
      RecordStore store = RecordStore.openRecordStore("RLS", true);
      int numRecords = store.getNumRecords();
      if (numRecords <= 0) {
        store.closeRecordStore();
        return;
      }
      // Sized for every record but one, the record being removed.
      keptRoleRecords = new String[numRecords - 1];
      for (int i = 0; i < numRecords; i++) {
        byte[] record = store.getRecord(i + 1);
        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);
        String recordString = dis.readUTF();
        dis.close();
        bais.close();
        if (!getToken(recordString, 1, " ").equals(roleName)) {
          keptRoleRecords[kept] = recordString;
          kept++;
        }
      }
      store.closeRecordStore();
      // The whole "RLS" store is deleted and rebuilt in the fourth block from the kept entries, so
      // surviving records are renumbered from 1.
      RecordStore.deleteRecordStore("RLS");
    } catch (Exception e) {
    }
    try {
      // The role's "SCENE" store holds the reached-chapter flags. It is created if missing, so the
      // delete below always has a store to remove.
      RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("SCENE").append(roleName).toString(),
          true);
      if (store.getNumRecords() <= 0) {
        store.closeRecordStore();
      } else {
        store.deleteRecord(1);
        store.closeRecordStore();
        RecordStore.deleteRecordStore(new StringBuffer().append("SCENE").append(roleName).toString());
      }
    } catch (Exception e) {
    }
    try {
      // Opening with create=true before deleting means the delete finds a store even when the role
      // was never saved.
      RecordStore.openRecordStore(new StringBuffer().append("ROLE").append(roleName).toString(), true).closeRecordStore();
      RecordStore.deleteRecordStore(new StringBuffer().append("ROLE").append(roleName).toString());
    } catch (Exception e) {
    }
    try {
      RecordStore store = RecordStore.openRecordStore("RLS", true);
      for (int i = 0; i < keptRoleRecords.length; i++) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(keptRoleRecords[i]);
        byte[] data = baos.toByteArray();
        store.addRecord(data, 0, data.length);
        dos.close();
        baos.close();
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

	int bgWidth;
	int bgHeight;

	public void saveRecord() {
		// The role's "RLS" entry is rewritten as the name, a space, the level and a suffix, which
		// the role menu shows.
		renameRecord(recordSuffix + " " + player.level + "\u7ea7", recordSuffix);
		DataOutputStream dos;
		try {
			ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream();
			dos= new DataOutputStream(recordBuffer);
			// Variable count, then one int per variable in entries order. startGame reads them
			// back into the same positions.
			dos.writeShort(entries.size());
			for(int i = 0, length = entries.size(); i < length; i++){
				dos.writeInt(((Slot) entries.elementAt(i)).value);
			}
			dos.writeShort(cameraX);
			dos.writeShort(cameraY);
			dos.writeShort(player.level);
			dos.writeInt(player.experience);
			dos.writeInt(player.money);
			dos.writeInt(levelStartExp);
			dos.writeInt(player.hp);
			dos.writeInt(player.maxHp);
			dos.writeInt(player.mana);
			dos.writeInt(player.maxMana);
			dos.writeInt(player.attack);
			dos.writeInt(player.defense);
			dos.writeShort(player.worldX);
			dos.writeShort(player.worldY);
			dos.writeShort(player.posX);
			dos.writeShort(player.posY);
			dos.writeByte(player.facing);
			dos.writeInt(player.stamina);
			dos.writeInt(player.maxStamina);
			dos.writeShort(player.attributePoints);
			dos.writeShort(player.skillPoints);
			dos.writeShort(player.strength);
			dos.writeShort(player.agility);
			dos.writeShort(player.vitality);
			dos.writeShort(player.spirit);
			dos.writeByte(player.hitRate);
			// returnPointState is written here and again after the return point tile. The loader
			// reads both and keeps the second.
			dos.writeByte(returnPointState);
			dos.writeByte(savedAttackMode);
			for(int i = 0, length = skillLevels.length; i < length; i++){
				dos.writeByte(skillLevels[i]);
				dos.writeByte(skillBoosts[i]);
			}
			// inventorySize is written before the bag pairs, and the loader allocates that many
			// slots, so it must equal bagItemIds.length.
			dos.writeInt(inventorySize);
			for(int i = 0; i < bagItemIds.length; i++){
				dos.writeByte(bagItemIds[i]);
				dos.writeByte(bagItemTiers[i]);
			}
			for(int i = 0; i < slotCount; i++){
				dos.writeByte(equipIds[i]);
				dos.writeByte(equipLevels[i]);
			}
			// Strings go out as a one-byte length plus getBytes() in the platform encoding. The
			// loader reads the length with readByte, so each must stay under 128 bytes.
			dos.writeByte(currentMap.getBytes().length);
			dos.write(currentMap.getBytes());
			dos.writeByte(currentLabel.getBytes().length);
			dos.write(currentLabel.getBytes());
			dos.writeShort(returnPointCol);
			dos.writeShort(returnPointRow);
			dos.writeByte(returnPointState);
			dos.writeByte(returnPointMap.getBytes().length);
			dos.write(returnPointMap.getBytes());
			dos.writeByte(returnPointScene.getBytes().length);
			dos.write(returnPointScene.getBytes());
			dos.writeBoolean(active);
			dos.writeBoolean(minimapUnlocked);
			dos.writeBoolean(attackPetOwned);
			dos.writeBoolean(guardPetOwned);
			dos.writeBoolean(attackPetDead);
			dos.writeBoolean(guardPetDead);
			dos.writeInt(voucherCount);
			dos.writeUTF(player.label);
			dos.writeUTF(GameText.eventLog);
			dos.writeBoolean(jobChanged);
			// Ten zero ints end the record. startGame reads and discards the same ten.
			dos.writeInt(0);
			dos.writeInt(0);
			dos.writeInt(0);
			dos.writeInt(0);
			dos.writeInt(0);
			dos.writeInt(0);
			dos.writeInt(0);
			dos.writeInt(0);
			dos.writeInt(0);
			dos.writeInt(0);
			RecordStore store = RecordStore.openRecordStore("ROLE" + recordSuffix, true);
			try {
				// The role keeps a single record, id 1, which is overwritten after the first save.
				if (store.getNumRecords() > 0) {
					store.setRecord(1, recordBuffer.toByteArray(), 0, recordBuffer.toByteArray().length);
				} else store.addRecord(recordBuffer.toByteArray(), 0, recordBuffer.toByteArray().length);
			} finally {
				store.closeRecordStore();
			}
			dos.close();
			recordBuffer.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Frees the frames of every unit but the player and empties the name-keyed image cache.
	 */
	public void clearImageCache() {
		// the player stays at index 0 and keeps its frames
		for (int i = 1; i < sprites.size(); i++) {
			((Unit) sprites.elementAt(i)).releaseFrames();
		}

		// The player is removed here too. loadLevel adds it back right after this call.
		sprites.removeAllElements();

		// Both arrays are dropped before System.gc so the cached images can be collected, then
		// fresh empty arrays replace them.
		cachedNames = null;

		cachedFrames = null;

		System.gc();
		cachedNames = new String[this.cacheSize];

		cachedFrames = new Image[(this.cacheSize)][1];
		cacheCount = 0;
	}
	/**
	 * Returns one shared frame array per image name, so every caller of a name gets the same
	 * array.
	 */
	public Image[] loadCachedImages(Tileset file, String name,int width, int height, boolean canRotate, boolean canFlip) {
		Image[] newImage;
		int cachedIndex = -1;

		// check if already exists in cache
		for (int i=0;i< cacheCount;i++) {
			// Names must match exactly. A hit returns the stored array and ignores width, height
			// and the rotate and flip flags.
			if (name.compareTo(cachedNames[i]) == 0) {
				cachedIndex=i;
				break;
			}
		}
		if (cachedIndex == -1) {
			// add this image to the cache
			cachedNames[cacheCount] = name;

			// convert the image into frames
			cachedFrames[cacheCount] = splitFrames(file.loadImage(name), width, height);

			int frameTotal;
			int x;
			// Rotation makes four blocks of frames: originals, then 270, 180 and 90 degrees. For 3
			// frames that gives 12 images, and frame k rotated 180 sits at k + 6.
			if (canRotate) {
				frameTotal = cachedFrames[cacheCount].length;
				newImage = new Image[frameTotal * 4];
				for (x = 0; x < frameTotal; x++) {
					newImage[x] = cachedFrames[cacheCount][x];
					newImage[x + frameTotal] = Image.createImage(newImage[x], 0, 0, width, height, Sprite.TRANS_ROT270);
					// rotate
					newImage[x + frameTotal * 2] = Image.createImage(newImage[x], 0, 0, width, height, Sprite.TRANS_ROT180);
					// rotate
					newImage[x + frameTotal * 3] = Image.createImage(newImage[x], 0, 0, width, height, Sprite.TRANS_ROT90);
				}
				cachedFrames[cacheCount] = newImage;
			} else if (canFlip) {
				frameTotal = cachedFrames[cacheCount].length;
				newImage = new Image[frameTotal * 2];
				for (x = 0; x < frameTotal; x++) {
					newImage[x] = cachedFrames[cacheCount][x];
					newImage[frameTotal + x] = Image.createImage(newImage[x], 0, 0, width, height, Sprite.TRANS_MIRROR);
				}
				cachedFrames[cacheCount] = newImage;
			}

			cacheCount++;
			return cachedFrames[cacheCount - 1];

		}
		else {
				return cachedFrames[cachedIndex];
			}
	}

	private boolean recordExists(String recordName) {
		try{
			// Opening with create=true makes a missing store exist but empty, so it is reported
			// false.
			RecordStore rs = RecordStore.openRecordStore(recordName, true);
			if (rs.getNumRecords() > 0) {
				rs.closeRecordStore();
				return true;
			}
			else {
				rs.closeRecordStore();
				return false;
			}
		}
		catch (Exception ex) {
			return false;
		}
	}

	public int nextLevelExp() {
		// With level 3 and levelStartExp 100: 10*(27+10)+100 = 470.
		return 10 * (player.level * player.level * player.level + 10) + levelStartExp;
	}

	/**
	 * Raises the level by one, grows hp, mana and stamina maxima by percentages and refills them.
	 */
	public void levelUp() {
		// The threshold just reached becomes the new base. From level 1 with a base of 100 the
		// threshold is 210, and at level 2 it becomes 10 * (8 + 10) + 210 = 390.
		levelStartExp = nextLevelExp();
		int hpGrowth = 105;
		int manaGrowth = 110;
		// Growth by the level before the increase: below 10, 5% hp and 10% mana; 10 to 20, 3% and
		// 4%; 21 to 30, 2% each; above 30, 1% each.
		if (player.level >= 10) {
			hpGrowth = 103;
			manaGrowth = 104;
		}
		if (player.level > 20) {
			hpGrowth = 102;
			manaGrowth = 102;
		}
		if (player.level > 30) {
			hpGrowth = 101;
			manaGrowth = 101;
		}
		// Truncated integer growth. maxHp 200 at 105% gives 210.
		player.maxHp = player.maxHp * hpGrowth / 100;
		player.hp = player.maxHp;
		// equipment bonuses are kept out of the percentage growth
		int defenseBonus = 0;
		int manaBonus = 0;
		for (int i = 0; i < equipIds.length; i++) {
			if (equipIds[i] > 0) {
				manaBonus += getScaledStat(equipIds[i], 5, equipLevels[i]);
				// Field 9 is the stamina bonus that applyItemEffect adds to maxStamina, so only
				// the stamina from outside equipment grows.
				defenseBonus += getScaledStat(equipIds[i], 9, equipLevels[i]);
			}
		}
		// With maxMana 150, of which 50 comes from equipment, below level 10: (100 * 110 / 100) +
		// 50 = 160.
		player.maxMana = (player.maxMana - manaBonus) * manaGrowth / 100 + manaBonus;
		player.mana = player.maxMana;
		player.maxStamina = (player.maxStamina - defenseBonus) * 102 / 100 + defenseBonus;
		player.stamina = player.maxStamina;
		// Each level gives 5 attribute points and 1 skill point.
		player.attributePoints += 5;
		player.skillPoints++;
		player.level++;
		if (player.hitRate > 100) {
			player.hitRate = 100;
		}
		// The guard pet reserve follows the new maxHp, a fifth of it.
		guardPetReserve = player.maxHp / 5;
	}

	public void levelUpAndSave() {
		levelUp();
		saveRecord();
	}

	public void loadMap(String label) {
		// The loading state is set even when the label is already loaded and nothing is reloaded.
		gameState = 13;
		this.lastLabel = label;
		// we won't reload a scene with the same name
		if (lastMap.compareTo(label) == 0 ) {return;}
		clearMapCache();
		clearImageCache();
		// The old pack is dropped before System.gc so both packs are never held at once.
		localPack = null;
		System.gc();
		currentMap = label;
		lastMap = label;
		// The label itself is the pack path, such as "/1.pak" chosen by the chapter menu.
		localPack = new Tileset(label, true);
	}

	public final byte getLayerValue(int x, int y, int layer) {
		// The absolute value hides the negative sign that marks a blocked cell, so the minimap
		// compares tile ids only.
		return (byte)Math.abs(getMapByte(mapWidth * y + x, layer) );
	}
	public final byte getMapByte(int i, int layer) { //returns a tile number
		// Cell data starts after the 4 header bytes, two bytes per cell, and layer picks byte 0 or
		// 1. With mapWidth 20, x 3, y 2 and layer 1, the cell is 43 and the byte is 43*2+1+4 = 91.
		return mapData[i * 2 + layer + 4];
	}
	public byte readByte() {
		// Advances readPos by one. Values are signed bytes from -128 to 127.
		return mapData[readPos++];
	}

	/**
	 * Reads a level file from localPack into mapData and the tile arrays, sets the event table and
	 * builds the tile buffer. The named background image becomes the tile sheet.
	 */
	public boolean loadLevel(String name, String backgroundName) {
		// Holds the script queue while the level loads, then releases it with 3 at the end.
		scriptState = 4;
		cameraY = 0;
		cameraX = 0;
		needsRedraw = true;
		currentLabel = currentScript;
		if (chapterMenu != null) {
			chapterMenu = null;
		}
		eventTexts = null;
		// All sprites are released, then the player is re-added first so it stays at index 0.
		clearImageCache();
		spawnCounter = 0;
		sprites.addElement(player);
		player.reset();
		mapEntryLevel = player.level;
		readPos = 0;
		// header: width, height, tile width, tile height
		mapData = localPack.loadBytes(name);
		// Each header value is one signed byte, so width, height and tile sizes can't exceed 127.
		mapWidth = readByte();
		mapHeight = readByte();
		tileWidth = readByte();
		tileHeight = readByte();
		baseTiles = new byte[mapWidth][mapHeight];
		overlayTiles = new byte[mapWidth][mapHeight];
		// parseTiles leaves readPos just after the cell data, where the event table starts.
		parseTiles();
		// event table: 16-bit tag, length-prefixed text
		byte eventCount = readByte();
		eventTexts = new String[eventCount];
		eventTags = new int[eventCount];
		int index = 0;
		for (int i = 0; i < eventCount; i++) {
			// Tags are big-endian 16-bit cell indexes. Bytes 1 and 44 give 256 + 44 = 300.
			int tag = readByte() << 8 | readByte() & 0xff;
			byte length = readByte();
			eventTags[index] = tag;
			// The text bytes are decoded with the platform default encoding.
			String text = new String(mapData, readPos, length);
			readPos += length;
			eventTexts[index] = text;
			index++;
		}
		minimapTileId = readByte();
		loadBackground(backgroundName);
		this.currentPath = backgroundName;
		viewCols = Screen.screenWidth / tileWidth;
		viewRows = Screen.screenHeight / tileHeight;
		// The buffer is one tile larger each way so part-visible edge tiles fit. A 176 px screen
		// with 16 px tiles gives (11 + 1) * 16 = 192.
		background = Image.createImage((viewCols + 1) * tileWidth, (viewRows + 1) * tileHeight);
		bgWidth = background.getWidth();
		bgHeight = background.getHeight();
		offGraphics = background.getGraphics();
		offGraphics.setColor(0);
		scriptState = 3;
		return true;
	}

	/**
	 * Rebuilds both tile arrays from mapData with block marks removed. setTile calls it after
	 * every edit.
	 */
	public void parseTiles() {
		readPos = 4;
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				baseTiles[x][y] = (byte) Math.abs(mapData[readPos]);
				readPos++;
				overlayTiles[x][y] = (byte) Math.abs(mapData[readPos]);
				readPos++;
			}
		}
	}

	public void clearMapCache() {
		effects.removeAllElements();
		tileSheet = null;
		System.gc();
	}

	public void loadBackground(String name) {
		// Clears running effects and the tile sheet first, so only one sheet is ever held.
		clearMapCache();
		System.gc();
		tileSheet = localPack.loadImage(name);
	}

	/**
	 * Returns the first entry whose tag matches and whose text is not null, or -1.
	 */
	public int indexOfEventTag(int tag) {
		int max = eventTags.length;
		for (int i = 0; i < max; i++) {
			if (tag == eventTags[i] && eventTexts[i] != null) {
				return i;
			}
		}
		return -1;
	}

	public boolean isConfirmKey(int keyCode) {
		if (keyCode != -6 && keyCode != Canvas.KEY_NUM5 && keyCode != -5) {
			return false;
		}
		return true;
	}

	/**
	 * Fire key in play. It talks to a blocking sprite outside combat areas, otherwise starts the
	 * selected skill after paying its mana.
	 */
	private void performAction() {
		// A unit with busy nonzero is already acting, and nothing happens.
		if (player.busy == 0) {
			// canMove(player) tests one step ahead. Only a sprite, not a tile or the map edge,
			// leads to talking.
			if (!canMove(player) && !combatArea && !blocked) {
				Unit unit = findSpriteById(collidedId);
				if (unit != null && lastCell >= 0 && lastCell < mapWidth * mapHeight) {
					if (unit.talkScript != null) {
						parseScript(localPack, unit.talkScript);
					}
					scriptState = 3;
					return;
				}
			}
			// Field 1 nonzero marks a skill usable only inside combat areas.
			if (!combatArea && getDataValue(player.attackMode, 1) != 0) {
				player.showCaption("\u8fd9\u8fb9\u4e0d\u884c", 500);
				return;
			}
			if (player.attackMode >= 0) {
				// Mana is taken only when field 8 is 1 and the player has at least field 5 of it.
				if (getDataValue(player.attackMode, 8) == 1 && player.mana >= getDataValue(player.attackMode, 5)) {
					// The cost is doubled while guardPetDead is false.
					if (!guardPetDead) {
						useMana(manaCost(player.attackMode) * 2);
					} else {
						useMana(manaCost(player.attackMode));
					}
				}
				// Skill 0 at full hp shows a caption instead of acting.
				if (player.attackMode == 0 && player.hp >= player.maxHp) {
					player.showCaption("\u5143\u6c14\u5df2\u6062\u590d", 500);
				} else {
					// Action type 2 lasts for skill field 9.
					player.startAction((byte) 2, getDataValue(player.attackMode, 9));
				}
			}
		}
	}

	void useMana(int amount) {
		player.mana -= amount;
	}

	int manaCost(int skill) {
		return getDataValue(skill, 5);
	}

	/**
	 * Applies the bag item in slot and then empties the slot. The early returns keep the item.
	 */
	public void useItem(int slot) {
		byte itemId = bagItemIds[slot];
		if (itemId == 35) {
			// Needs both attackPetOwned and guardPetOwned. The early returns in this method leave
			// the slot occupied.
			if (!attackPetOwned || !guardPetOwned) {
				showTextDialog("\u5f53\u62e5\u6709\u4e24\u53ea\u7075\u517d\u65f6\u624d\u80fd\u4f7f\u7528\uff01", 2000, false);
				return;
			}
			// Three fly effects of mode 7 start from the player. startFlyEffect also sets the
			// player's attackMode to 7.
			startFlyEffect(player, 7);
			startFlyEffect(player, 7);
			startFlyEffect(player, 7);
		} else {
			if (itemId == 36) {
				// Item 36 does nothing and stays in the bag.
				return;
			}
			if (itemId == 37) {
				// Growth comes in whole hundreds. maxMana 250 grows by 2 * 20 = 40 to 290.
				player.maxMana += player.maxMana / 100 * 20;
				showTextDialog("\u6cd5\u672f\u4e0a\u9650\u5df2\u589e\u957f20%\uff01", 2000, false);
			} else if (itemId == 38) {
				player.maxHp += player.maxHp / 100 * 30;
				showTextDialog("\u751f\u547d\u4e0a\u9650\u5df2\u589e\u957f30%\uff01", 2000, false);
			} else {
				if (itemId == 39) {
					// Item 39 stays in the bag. useKey and the opendoor check count it instead.
					return;
				}
				if (itemId >= 54 && itemId <= 58) {
					// Items 54 to 58 strengthen skills 3 to 7. Item 56 strengthens skill 5.
					int skill = itemId - 54 + 3;
					if (skillLevels[skill] == 0) {
						showTextDialog("\u5fc5\u987b\u5f00\u542f\u201c" + skillLabels[skill]
								+ "\u201d\u624d\u80fd\u5f3a\u5316\uff01", 2000, false);
						return;
					}
					showTextDialog(skillLabels[skill] + "\u5df2\u5f3a\u5316\uff01", 2000, false);
					skillBoosts[skill]++;
				} else if (itemId == 59) {
					// Experience is set to the threshold, so the level-up comes with the next
					// kill, which is when rewardAfterKill checks.
					player.experience = nextLevelExp();
					showTextDialog("\u53ea\u9700\u6253\u4e00\u53ea\u5996\u9b54\u4fbf\u7acb\u523b\u5347\u7ea7\uff01", 2000, false);
				} else {
					// Every other item applies its arm data bonuses at its bag tier.
					applyItemEffect(itemId, 1, slot);
				}
			}
		}
		bagItemIds[slot] = -1;
		if (bagMenu != null) {
			bagMenu.images[slot] = null;
		}
		bagItemTiers[slot] = 0;
	}

	public void openWebPage() {
		// The hud panel size depends on the screen. On a 176 by 208 screen it is 150 by 180,
		// centred.
		int msgWidth = 150;int msgHeight = 185;
		if (Screen.screenWidth == 128) {msgWidth = 128;}
		if (Screen.screenWidth > 200) {msgWidth = 200;}
		if (Screen.screenHeight > 110) {msgHeight = 120;}
		if (Screen.screenHeight > 140) {msgHeight = 140;}
		if (Screen.screenHeight > 200) {msgHeight = 180;}
		if (Screen.screenHeight > 260) {msgHeight = 260;}
		hud=new Hud(Screen.font,(Screen.screenWidth-msgWidth)/2, (Screen.screenHeight-msgHeight)/2, msgWidth,msgHeight,"N7610",toInt(GameText.port));
		// The request sends GameText.eventLog, the list of paid event ids.
		hud.openUrl("i.asp?bs=" + GameText.eventLog,false);
	}
	public void showGameMenu() {
		int menuSize = 0;
		// The basic list drops the second entry, and handleMenuAction shifts choices to match the
		// full list.
		if (Screen.screenWidth == 128 || forceLargeUi) {menuSize = menuItemsBasic.length;}
		else {
			if (GameText.extended){menuSize = menuItemsExtended.length;}
			else {menuSize = menuItemsBasic.length;}
		}
		String[] temp = new String[menuSize];
		for (int i = 0; i < menuSize; i++) {
			if (Screen.screenWidth == 128 || forceLargeUi) {temp[i] = menuItemsBasic[i];}
			else {
				if (GameText.extended){temp[i] = menuItemsExtended[i];}
				else {temp[i] = menuItemsBasic[i];}
			}
		}
		gameMenu = new ImageGrid(null, temp, 22, 12, menuSize, 1, 73);
		gameMenu.centerVertically();
		gameMenu.focus();
		gameMenu.setVisible(true);
		// State 18 paints the scene with the game menu over it.
		gameState = 18;
	}

	public void keyPressed(int keyCode) {
		// The key is only recorded. run() handles it on the next frame through handleKey.
		lastKeyCode = keyCode;
		keyPending = true;
	}

	public void showSuperItemMenu(byte previousState) {
		int listSize = superItemLabels.length;
		String[] temp = new String[listSize];
		for (int i = 0; i < listSize; i++) {
			temp[i] = superItemLabels[i];
		}

		// 115 to 116 px tall screens place the list 5 px higher.
		if (Screen.screenHeight < 115 || Screen.screenHeight > 116) {
			superItemMenu = new ImageGrid(null, temp, 4, 0, listSize, 1, 100);
		}
		if (Screen.screenHeight >= 115 && Screen.screenHeight <= 116) {
			superItemMenu = new ImageGrid(null, temp, 4, -5, listSize, 1, 100);
		}
		if (Screen.screenWidth != 128) {
			superItemMenu.centerVertically();
		}
		superItemMenu.focus();
		superItemMenu.setVisible(true);
		eventShown = true;
		// The state the super item menu leaves from, such as 11 for key 9 or 18 for the game menu.
		this.previousState = previousState;
		gameState = 55;
		// Opening the super item menu replaces the game menu.
		gameMenu = null;
	}

	public void setShopIndex(int infoIndex) {
		this.infoIndex = infoIndex;
	}

	/**
	 * Draws the state 78 page chosen by infoIndex: black background, coloured lines and the two
	 * soft key labels.
	 */
	public void drawShopInfo(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		String[] lines = wrapText(infoLines[infoIndex], Screen.screenWidth);
		int lineCount = lines.length;
		graphics.setColor(16777215);
		int y = 5;
		for (int i = 0; i < lineCount; i++) {
			graphics.setColor(16777215);
			if (i == 1) {
				graphics.setColor(13368373);
			}
			if (i == 2) {
				graphics.setColor(16665162);
			}
			if (i == 3) {
				graphics.setColor(7234558);
			}
			graphics.drawString(lines[i], 5, y, 0);
			if (i == 1) {
				graphics.drawLine(0, y - 3, Screen.screenWidth, y - 3);
			}
			y += Screen.font.getHeight() + 2;
			if (i == 0) {
				y += 5;
			}
		}
		// soft key bar
		graphics.setColor(0);
		// A 20 px strip at the bottom holds the left and right soft key labels.
		graphics.fillRect(0, Screen.screenHeight - 20, Screen.screenWidth, 20);
		graphics.setColor(16777215);
		graphics.drawString("\u8d2d\u4e70", 5, Screen.screenHeight - 20, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("\u53d6\u6d88", Screen.screenWidth - 5, Screen.screenHeight - 20, Graphics.TOP | Graphics.RIGHT);
	}
    /**
     * The raw key is mapped to an action. -1 to -4 are up, down, left and right. -5 is fire. -6,
     * -7 and -11 are soft and back keys. 35, 42 and 48 to 57 are '#', '*' and '0' to '9'. The hud
     * takes keys first, then busy drops them, and then the current gameState chooses the
     * handler.
     */
    public void handleKey(int keyCode) {
        // Every test below uses the mapped action, not the raw key code.
        int action = mapKey(keyCode);

        // Hud key handling
        if (hud != null && hud.screenState != 4) {
            if (action == -5) {
                hud.confirm();
            }
            if (action == -7) {
                if (hud.screenState == 2) {
                    hud.screenState = 4;
                } else {
                    hud.back();
                }
            }
            if (action == -2) {
                hud.moveDown();
            }
            if (action == -1) {
                hud.moveUp();
            }
            // While the hud is open, every key goes to it and nothing else runs.
            return;
        }

        if (busy) {
            return;
        }

        switch (gameState) {
        case 11:
            switch (action) {
            // The right soft key opens the icon bar: six 16 px icons in 18 px cells near the
            // bottom.
            case -7: {
                popupShown = true;
                Image[] images;
                if (GameText.defaultIcons) {
                    images = splitFrames(commonPack.loadImage("/i.png"), 16, 16);
                } else {
                    images = splitFrames(commonPack.loadImage("/ii.png"), 16, 16);
                }
                popupMenu = new ImageGrid(images, (screenWidth - 90) / 2, screenHeight - 75, 1, images.length);
                popupMenu.resetSelection();
                popupMenu.cellWidth = 18;
                popupMenu.cellHeight = 18;
                popupMenu.tooltips = iconBarTips;
                popupMenu.focus();
                gameState = 16;
                break;
            }
            // The left soft key opens the game menu.
            case -6:
                showGameMenu();
                break;
            case -5:
                performAction();
                break;
            case -4:
                // Movement happens in updateGameTick each frame until keyReleased clears the flag.
                rightHeld = true;
                break;
            case -3:
                leftHeld = true;
                break;
            case -2:
                downHeld = true;
                break;
            case -1:
                upHeld = true;
                break;
            case Canvas.KEY_POUND:
                // '#' and '*' use their bound items only when indexOfSlot returns an index of 0 or
                // more.
                if (indexOfSlot(2, 3) > -1) {
                    useItem(mpPotionSlot);
                    refreshHud();
                }
                break;
            case Canvas.KEY_STAR:
                if (indexOfSlot(0, 1) > -1) {
                    useItem(hpPotionSlot);
                    refreshHud();
                }
                break;
            case Canvas.KEY_NUM0:
                // While a tip banner runs, 0 opens its page ("按0键查看"); otherwise it shows or
                // hides the minimap ("0键:显示缩微地图").
                if (flags[2] > 0 && bannerX + bannerTextWidth > 0) {
                    openTipPage(bannerPage);
                } else {
                    minimapShown = !minimapShown;
                }
                break;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8: {
                // Number keys 1-8 pick a skill
                int skill = action - Canvas.KEY_NUM1;
                if (skillLevels[skill] > 0) {
                    player.attackMode = skill;
                    attackModeIcon = animFrames[player.attackMode];
                    labelTimer = 0;
                    performAction();
                    break;
                }
                // A skill with no level shows a tip and banner 5 instead of being used.
                if (skillLevels[skill] <= 0) {
                    player.showCaption(skillLabels[skill] + "未习得!", 500);
                    showBanner(5);
                    break;
                }
                player.showCaption(" ", 500);
                showBanner(1);
                break;
            }
            // Key 9 starts banner 8 and opens the super item menu, which returns to play.
            case Canvas.KEY_NUM9:
                showBanner(8);
                showSuperItemMenu((byte) 11);
                break;
            default:
                break;
            }
            break;
        case 12:
            // Any key ends the wait: the script resumes and play continues.
            scriptState = 3;
            gameState = 11;
            break;
        case 14:
            // Confirm or a soft key ends the timed message early, the same way toggleMenuState
            // ends it when the time runs out.
            if (action == -5 || action == -6 || action == -7 || action == -11) {
                toggleMenuState();
            }
            break;

        case 15:
            // On this screen the choice comes from messageStyle, not from the key that was pressed.
            switch (messageStyle) {
            case 2:
                gameMenu = null;
                gameState = 11;
                break;
            case 5:
                parseScript(commonPack, "/end.s");
                popupMenu = null;
                // Money drops to two thirds, divided first: 100 becomes 100 / 3 * 2 = 66.
                player.money = player.money / 3 * 2;
                break;
            case 1:
                // The grid gets its own copy, so changes made through it cannot reach the static
                // resurrectOptions.
                String[] choices = new String[resurrectOptions.length];
                for (int i = 0; i < choices.length; i++) {
                    choices[i] = resurrectOptions[i];
                }
                reviveMenu = new ImageGrid(null, choices, 22,
                        12, choices.length, 1, 76);
                reviveMenu.centerVertically();
                reviveMenu.centerHorizontally();
                reviveMenu.focus();
                reviveMenu.setVisible(true);
                gameState = 108;
                // Without the guard pet, banner 0 offers it while the revive dialog is up.
                if (guardPetOwned == false) {
                    showBanner(0);
                }
                break;
            }
            break;

        case 16:
            popupMenu.handleKey(action);
            if (action == -7 || action == -11) {
                popupMenu = null;
                gameState = 11;
            }
            break;

        case 17:
            // Three rows means the attribute list has focus. Up and down move through it, and
            // right or confirm spends a point.
            if (statusList.rows == 3) {
                if (action == -1 || action == -2) {
                    attributeList.handleKey(action);
                }
                if (action == -4 || action == Canvas.KEY_NUM5 || action == -5) {
                    handleMenuAction(attributeList, 0, attributeList.getSelected());
                }
            }
            if (action == -6) {
                // The left soft key toggles between the 7-row status list and a 3-row view with
                // the attribute list.
                if (statusList.rows == 7) {
                    statusList.rows = 3;
                    statusList.scrollRow = 7;
                    attributeList.focus();
                } else {
                    statusList.rows = 7;
                    statusList.scrollRow = 0;
                    statusList.focus();
                }
            }
            // Back returns to the icon bar, which stays open behind.
            if (action == -7 || action == -11) {
                statusList = null;
                attributeList = null;
                gameState = 16;
                popupMenu.focus();
            }
            break;

        case 18:
            gameMenu.handleKey(action);
            if (action == -7 || action == -11) {
                gameMenu = null;
                gameState = 11;
            }
            break;

        case 24:
            if (actionMenu != null) {
                // Confirm dialog handling
                actionMenu.handleKey(action);
                if (action == -7 || action == -11) {
                    if (actionMenu.labels.equals(useDropActions)
                            || actionMenu.labels.equals(combineDropActions)) {
                        bagMenu.focus();
                    } else if (actionMenu.labels.equals(unequipDropActions)) {
                        equipMenu.focus();
                    } else if (actionMenu.labels.equals(buyCancelActions)) {
                        shopMenu.focus();
                    } else if (actionMenu.labels.equals(sellCancelActions)) {
                        bagMenu.focus();
                    }
                    actionMenu = null;
                }
            } else {
                // Outside a shop, the equipment panel handles keys, and right moves focus to the
                // bag.
                if (!shopOpen) {
                    if (equipMenu.isFocused()) {
                        if (action == -4) {
                            bagMenu.focus();
                        }
                        equipMenu.handleKey(action);
                    }
                } else if (shopMenu.isFocused()) {
                    shopMenu.handleKey(action);
                }

                if (bagMenu.isFocused()) {
                    if (action == Canvas.KEY_POUND) {
                        int type = menuType;
                        // Sort inventory, empty slots (-1) last
                        for (int i = 0; i < bagItemIds.length; i++) {
                            if (bagItemIds[i] == -1) {
                                bagItemIds[i] = Byte.MAX_VALUE;
                            }
                        }
                        // This is a selection sort on bagItemIds that swaps the matching
                        // bagItemTiers entry at the same time, so both arrays must stay the same
                        // length. Because it uses a strict less-than, slots with equal keys may
                        // swap their relative order.
                        for (int i = 0; i < bagItemIds.length - 1; i++) {
                            byte minVal = bagItemIds[i];
                            byte minCount = bagItemTiers[i];
                            int minIdx = i;
                            for (int j = i + 1; j < bagItemIds.length; j++) {
                                if (bagItemIds[j] < minVal) {
                                    minVal = bagItemIds[j];
                                    minIdx = j;
                                    minCount = bagItemTiers[j];
                                }
                            }
                            bagItemTiers[minIdx] = bagItemTiers[i];
                            bagItemTiers[i] = minCount;
                            bagItemIds[minIdx] = bagItemIds[i];
                            bagItemIds[i] = minVal;
                        }
                        for (int i = 0; i < bagItemIds.length; i++) {
                            if (bagItemIds[i] == Byte.MAX_VALUE) {
                                bagItemIds[i] = -1;
                            }
                        }

                        if (type == 2) {
                            popupMenu = new ImageGrid(null, null, 1, 1, 1, 1, 0);
                            popupMenu.selected = 1;
                            shopOpen = true;
                            handleMenuAction(popupMenu, 0, 1);
                            shopMenu = createMenu(2);
                        } else if (type == 1) {
                            popupMenu = new ImageGrid(null, null, 1, 1, 1, 1, 0);
                            popupMenu.selected = 1;
                            shopOpen = true;
                            handleMenuAction(popupMenu, 0, 1);
                            shopMenu = createMenu(1);
                            popupShown = false;
                        } else {
                            bagMenu = createMenu(0);
                        }
                        refreshHud();
                    }
                    bagMenu.handleKey(action);
                }

                // Back releases every grid and image of the bag screen before deciding where to
                // return.
                if (action == -7 || action == -11) {
                    if (gameMenu != null) gameMenu.clearImages();
                    if (shopMenu != null) shopMenu.clearImages();
                    if (actionMenu != null) actionMenu.clearImages();
                    if (bagMenu != null) bagMenu.clearImages();
                    if (equipMenu != null) equipMenu.clearImages();
                    if (popupMenu != null) popupMenu.clearImages();
                    gameMenu = null;
                    shopMenu = null;
                    actionMenu = null;
                    bagMenu = null;
                    equipMenu = null;
                    popupMenu = null;
                    shopOpen = false;
                    bgImage = null;
                    healthBarImage = null;
                    goldIcon = null;
                    synthesisMode = false;
                    System.gc();
                    if (popupMenu == null) {
                        if (superItemMenu != null) {
                            gameState = 55;
                        } else {
                            gameState = 11;
                        }
                        break;
                    }
                    if (popupMenu != null && !popupShown) {
                        gameState = 11;
                        popupMenu = null;
                    } else {
                        if (popupMenu != null && popupShown) {
                            gameState = 16;
                            popupMenu.focus();
                        }
                    }
                }
            }
            break;

        case 28:
            if (skillDetailMenu != null) {
                skillMenu.getSelected();
                if (isConfirmKey(action)) {
                    // canLearn is set when an unlearned skill's level requirement is met, so its
                    // first level is free.
                    if (canLearn) {
                        skillLevels[skillMenu.getSelected()] += 1;
                        skillDetailMenu = null;
                        int sel = skillMenu.getSelected();
                        initSkillGrid();
                        skillMenu.selected = sel;
                        skillMenu.focus();
                        canLearn = false;
                    } else if (player.skillPoints > 0
                            && skillDetailMenu.labels[0].compareTo(levelUpMessages[0]) == 0
                            && skillLevels[skillMenu.getSelected()] != 0) {
                        player.skillPoints -= 1;
                        skillLevels[skillMenu.getSelected()] += 1;
                        skillDetailMenu = null;
                        // The selection is read before initSkillGrid() rebuilds the grid and is
                        // written back afterwards, so the cursor stays on the same skill.
                        int sel = skillMenu.getSelected();
                        initSkillGrid();
                        skillMenu.selected = sel;
                        skillMenu.focus();
                    }
                    // A locked skill is unlocked for a payment when canPay passes.
                    if (needsUnlock) {
                        needsUnlock = false;
                        // Each paid path here and below appends its event id and a comma to
                        // GameText.eventLog (for example "105,"), adds 50 to voucherCount, applies the
                        // purchase, and then saves.
                        if (GameText.canPay(0)) {
                            mapIndex = 105;
                            String eventEntry = "" + mapIndex + ",";
                            GameText.eventLog = GameText.eventLog + eventEntry;
                            voucherCount += 50;
                            skillLevels[skillMenu.getSelected()] += 1;
                            skillDetailMenu = null;
                            int sel = skillMenu.getSelected();
                            initSkillGrid();
                            saveRecord();
                            skillMenu.selected = sel;
                            skillMenu.focus();
                        }
                    }
                    // A learned skill with no points left can be given 3 points for a payment.
                    if (showBuyHint) {
                        showBuyHint = false;
                        if (GameText.canPay(0)) {
                            mapIndex = 106;
                            String eventEntry = "" + mapIndex + ",";
                            GameText.eventLog = GameText.eventLog + eventEntry;
                            voucherCount += 50;
                            player.skillPoints += 3;
                            skillDetailMenu = null;
                            saveRecord();
                            int sel = skillMenu.getSelected();
                            initSkillGrid();
                            skillMenu.selected = sel;
                            skillMenu.focus();
                        }
                    }
                }
                if (action == -7 || action == -11) {
                    skillDetailMenu = null;
                    int sel = skillMenu.getSelected();
                    initSkillGrid();
                    skillMenu.selected = sel;
                    skillMenu.focus();
                }
            } else {
                // The grid moves by its own rules, then left and right are remapped through
                // slotOrder. Actions 4 and 6 count as left and right too.
                skillMenu.handleKey(action);
                int currentIndex = 0;
                // Map current selection to slot order
                for (int i = 0; i < slotOrder.length; i++) {
                    if (slotOrder[i] == skillMenu.getSelected()) {
                        currentIndex = i;
                    }
                }
                if ((action == -3 || action == 4) && currentIndex > 0) {
                    currentIndex--;
                }
                if ((action == -4 || action == 6) && currentIndex < slotOrder.length - 1) {
                    currentIndex++;
                }
                skillMenu.selected = slotOrder[currentIndex];
                // Leaving the skill screen frees its images and returns to the super item menu,
                // play, or the icon bar.
                if (action == -7 || action == -11) {
                    this.skillMenu = null;
                    skillPageImage = null;
                    unlearnedMark = null;
                    System.gc();
                    if (popupMenu == null) {
                        if (superItemMenu != null) {
                            gameState = 55;
                        } else {
                            gameState = 11;
                        }
                        break;
                    }
                    gameState = 16;
                    popupMenu.focus();
                }
            }
            break;

        case 38:
            roleMenu.handleKey(action);
            // Back from the role list returns to the main menu.
            if (action == -7 || action == -11) {
                roleMenu = null;
                gameState = 104;
            }
            break;

        case 39:
            if (gameMenu != null) {
                if (action == -7 || action == -11) {
                    gameState = 18;
                    gameMenu.focus();
                }
            } else if (popupMenu != null) {
                if (action == -7 || action == -11) {
                    gameState = 16;
                    popupMenu.focus();
                }
            } else if (helpMenu == null) {
                if (action == -7 || action == -11) {
                    // With no menu behind the help screen, back also switches help tips off and
                    // saves that choice.
                    flags[2] = 0;
                    saveOptions();
                    gameState = 11;
                }
            } else {
                if (action == -7 || action == -11) {
                    gameState = 41;
                    helpMenu.focus();
                }
            }
            break;

        case 41:
            helpMenu.handleKey(action);
            // Back from the help menu returns to the main menu.
            if (action == -7 || action == -11) {
                helpMenu = null;
                System.gc();
                gameState = 104;
            }
            break;

        case 42:
            if (action == -7 || action == -11) {
                gameState = 11;
            }
            break;

        case 43:
            chapterMenu.handleKey(action);
            if (action == -7 || action == -11) {
                chapterMenu = null;
                System.gc();
                gameState = 11;
            }
            break;

        case 44:
            // Exchange 100 shopping vouchers for a random piece of equipment
            if (action == -5 || action == -6) {
                // An exchange costs 100 of voucherCount. Each paid purchase adds 50.
                if (voucherCount >= 100) {
                    voucherCount -= 100;
                    int[] highLevelItems = {4, 12, 15, 20, 24, 29, 35, 36, 37, 38, 39, 59};
                    // The absolute remainder picks one of the 12 ids, index 0 to 11.
                    int idx = Math.abs(random.nextInt() % highLevelItems.length);
                    addItem((byte) highLevelItems[idx], false);
                    showMessage("      恭喜！\n得到" + itemNames[highLevelItems[idx]], 2);
                } else {
                    showMessage("您有" + voucherCount + "张购物券。\n100张就可以获得\n超级装备！\n\n每次消费都会得到购物券", 2);
                }
            }
            if (action == -7 || action == -11) {
                gameState = 11;
            }
            break;

        case 48:
            optionsMenu.handleKey(action);
            // Options opened from the main menu (state 48) return to it.
            if (action == -7 || action == -11) {
                if (optionsMenu != null) {
                    optionsMenu = null;
                    System.gc();
                    gameState = 104;
                    mainMenu.focus();
                }
            }
            break;

        case 49:
            optionsMenu.handleKey(action);
            // Options opened from the game menu (state 49) return to it.
            if (action == -7 || action == -11) {
                if (optionsMenu != null) {
                    optionsMenu = null;
                    System.gc();
                    gameState = 18;
                    gameMenu.focus();
                }
            }
            break;

        case 50:
            roleActionMenu.handleKey(action);
            if (action == -7 || action == -11) {
                roleActionMenu = null;
                gameState = 38;
                roleMenu.focus();
            }
            break;

        case 52:
            // Any key leaves the pause screen.
            resume();
            break;

        case 55:
            superItemMenu.handleKey(action);
            if (action == -7 || action == -11) {
                superItemMenu = null;
                System.gc();
                gameState = 11;
            }
            break;

        case 68:
            // Quiz screen
            if (eventDialog == null) {
                switch (action) {
                case -2: // DOWN
                    downHeld = true;
                    break;
                case -1: // UP
                    upHeld = true;
                    break;
                case -5: // FIRE
                case Canvas.KEY_NUM5: // button 5
                    if (questionMode == 0) {
                        // Answers are lettered from A, one per choice, then "取消" last, so
                        // cancelIndex is the index of that last entry. Three choices give A, B, C
                        // and cancel at index 3.
                        String[] options = new String[cancelIndex + 1];
                        char optLetter = 'A';
                        for (int i = 0; i < options.length - 1; i++) {
                            options[i] = new String("" + optLetter);
                            optLetter++;
                        }
                        options[options.length - 1] = "取消";
                        // At most five rows are shown at once.
                        eventDialog = new ImageGrid("请选择", options, 0, 0,
                                (options.length > 5) ? 5 : options.length, 1, 100);
                        eventDialog.centerVertically();
                        eventDialog.centerHorizontally();
                    } else {
                        // In input mode a single entry leads to a text field, which
                        // handleMenuAction opens.
                        String[] options = new String[]{"答题"};
                        eventDialog = new ImageGrid(null, options, 0, 0, options.length, 1, 100);
                        eventDialog.centerVertically();
                        eventDialog.centerHorizontally();
                    }
                    break;
                }
            } else {
                eventDialog.handleKey(action);
                // Only the right soft key closes the answer list.
                if (action == -7) {
                    eventDialog = null;
                }
            }
            break;

        case 69:
            // Job change
            if (action == -5 || action == -6) {
                // The job change applies only once, because jobChanged is static and stays true
                // afterwards.
                if (!jobChanged) {
                    jobChanged = true;
                    // The level is set to 30 directly, without running levelUp.
                    player.level = 30;
                    // Script variable "ch" becomes 7, which scripts can test.
                    assignVariable("ch", 7);
                    gameState = 11;
                    showTextDialog("转职成功!", 500, false);
                }
            }
            if (action == -7 || action == -11) {
                gameState = 11;
            }
            // The role is saved after every key in this state.
            saveRecord();
            break;

        case 78:
            // Paid extras
            if (action == -5 || action == -6) {
                switch (infoIndex) {
                case 0: // Double EXP
                    if (active) {
                        showTextDialog("已开启!", 2000, false);
                        break;
                    } else if (GameText.canPay(0)) {
                        mapIndex = 100;
                        String eventEntry = "" + mapIndex + ",";
                        GameText.eventLog = GameText.eventLog + eventEntry;
                        voucherCount += 50;
                        active = true;
                        saveRecord();
                        showTextDialog("双倍经验开启!", 500, false);
                        break;
                    }
                    break;
                case 1: // Magic cap increase
                    if (GameText.canPay(0)) {
                        mapIndex = 101;
                        String eventEntry = "" + mapIndex + ",";
                        GameText.eventLog = GameText.eventLog + eventEntry;
                        voucherCount += 50;
                        // The bonus rate is 50 - maxMana/16, floored at 2, and the floor applies
                        // once maxMana reaches 768. The cap is divided by 100 before multiplying,
                        // so it grows in whole hundreds. For example, a cap of 320 gives a rate of
                        // 30 and grows by 3*30 = 90 to 410, while the dialog reports 30%. A cap
                        // below 100 does not grow at all.
                        int rate = 50 - player.maxMana / 16;
                        int percent = 0;
                        if (rate < 2) {
                            rate = 2;
                        }
                        percent = rate;
                        player.maxMana += player.maxMana / 100 * percent;
                        saveRecord();
                        showTextDialog("法术上限增加" + percent + "% !", 2000, false);
                        break;
                    }
                    break;
                case 2: // Extra inventory
                    // A bag of 21 becomes 48 after one purchase, so only one purchase is possible.
                    if (bagItemIds.length >= 48) {
                        showTextDialog("已经是最大限度，不可购买", 1000, false);
                        break;
                    } else {
                        if (GameText.canPay(0)) {
                            mapIndex = 102;
                            String eventEntry = "" + mapIndex + ",";
                            GameText.eventLog = GameText.eventLog + eventEntry;
                            voucherCount += 50;
                            byte[] oldSlotKeys = bagItemIds;
                            byte[] oldSlotValues = bagItemTiers;
                            bagItemIds = null;
                            bagItemTiers = null;
                            // Both arrays grow by 27, new slots start empty, and the old contents
                            // keep their positions.
                            bagItemIds = new byte[oldSlotKeys.length + 27];
                            bagItemTiers = new byte[oldSlotValues.length + 27];
                            int i;
                            for (i = 0; i < bagItemIds.length; i++) {
                                bagItemIds[i] = -1;
                                bagItemTiers[i] = 0;
                            }
                            for (i = 0; i < oldSlotKeys.length; i++) {
                                bagItemIds[i] = oldSlotKeys[i];
                                bagItemTiers[i] = oldSlotValues[i];
                            }
                            // inventorySize follows the array length, and the bag menu is
                            // rebuilt so it shows the new slot count.
                            inventorySize = bagItemIds.length;
                            bagMenu = createMenu(0);
                            saveRecord();
                            showTextDialog("购买成功！", 2000, false);
                            break;
                        }
                        break;
                    }
                }
            }
            if (action == -7 || action == -11) {
                if (superItemMenu == null) {
                    gameState = 11;
                } else {
                    gameState = 55;
                    superItemMenu.focus();
                }
            }
            break;

        case 80:
            // Sound on/off prompt
            if (action == -6) {
                // First-run sound prompt. Either answer saves the choice, then loadResources loads
                // the title images and moves to state 101.
                flags[0] = 1;
                setSoundOption(true);
                loadResources();
            }
            if (action == -7) {
                flags[0] = 0;
                setSoundOption(false);
                loadResources();
            }
            break;

        case 96:
            // Phoenix: buy or revive
            if (action == -5 || action == -6) {
                // If the phoenix is owned and still available, reviving consumes one item from
                // slot 35. guardPetReserve is set to a fifth of max HP, for example 250 becomes 50.
                // Buying the phoenix also revives at once, leaving it marked unavailable.
                if (guardPetOwned) {
                    if (guardPetDead == false) {
                        showTextDialog("已获得!", 2000, false);
                    } else {
                        if (countSlot(35) >= 1) {
                            removeSlot(35, 1);
                            guardPetDead = false;
                            gameState = 98;
                            guardPetReserve = player.maxHp / 5;
                            saveRecord();
                            showTextDialog("已复活!", 2000, false);
                        } else {
                            showTextDialog("灵兽石不足!", 2000, false);
                        }
                    }
                } else if (GameText.canPay(0)) {
                    mapIndex = 104;
                    String eventEntry = "" + mapIndex + ",";
                    GameText.eventLog = GameText.eventLog + eventEntry;
                    voucherCount += 50;
                    guardPetOwned = true;
                    guardPetDead = false;
                    guardPetReserve = player.maxHp / 5;
                    gameState = 98;
                    saveRecord();
                    showTextDialog("获得彩翼凤凰!", 2000, false);
                } else {
                    // When payment fails, the screen behind is restored: the pet menu, the super
                    // item menu or play.
                    if (petMenu == null) {
                        if (superItemMenu != null) {
                            gameState = 55;
                        } else {
                            gameState = 11;
                        }
                    } else {
                        gameState = 98;
                    }
                }
            }
            if (action == -7 || action == -11) {
                guardPetPanel = null;
                if (petMenu == null) {
                    if (superItemMenu != null) {
                        gameState = 55;
                    } else {
                        gameState = 11;
                    }
                } else {
                    gameState = 98;
                }
            }
            break;

        case 97:
            // Golden roc: buy or revive
            if (action == -5 || action == -6) {
                // This follows the same flow as the phoenix, except that no reserve is set.
                if (attackPetOwned) {
                    if (attackPetDead == false) {
                        showTextDialog("已获得!", 2000, false);
                    } else if (countSlot(35) >= 1) {
                        removeSlot(35, 1);
                        attackPetDead = false;
                        gameState = 98;
                        saveRecord();
                        showTextDialog("已复活!", 2000, false);
                    } else {
                        showTextDialog("灵兽石不足!", 2000, false);
                    }
                } else if (GameText.canPay(0)) {
                    mapIndex = 103;
                    String eventEntry = "" + mapIndex + ",";
                    GameText.eventLog = GameText.eventLog + eventEntry;
                    voucherCount += 50;
                    attackPetOwned = true;
                    attackPetDead = false;
                    gameState = 98;
                    saveRecord();
                    showTextDialog("获得金翅大鹏!", 2000, false);
                } else {
                    if (petMenu == null) {
                        if (superItemMenu == null) {
                            gameState = 11;
                        } else {
                            gameState = 55;
                        }
                    } else {
                        gameState = 98;
                    }
                }
            }
            if (action == -7 || action == -11) {
                attackPetPanel = null;
                if (petMenu == null) {
                    if (superItemMenu != null) {
                        gameState = 55;
                    } else {
                        gameState = 11;
                    }
                } else {
                    gameState = 98;
                }
            }
            break;

        case 98:
            if (petMenu != null) {
                petMenu.handleKey(action);
                if (action == -7 || action == -11) {
                    if (petMenu != null) {
                        petMenu = null;
                        attackPetPanel = null;
                        guardPetPanel = null;
                        System.gc();
                        gameState = 16;
                        popupMenu.focus();
                    }
                }
            } else {
                // With no pet menu, the key is handled again as if in play.
                gameState = 11;
                handleKey(action);
            }
            break;

        case 101: {
            // Build the main menu, with an optional extra first item
            String[] menuItems;
            // When GameText.hasContinue is set, its label goes first and the fixed entries follow
            // one row lower.
            if (GameText.hasContinue) {
                menuItems = new String[mainMenuItems.length + 1];
                menuItems[0] = GameText.continueLabel;
            } else {
                menuItems = new String[mainMenuItems.length];
            }
            for (int i = 0; i < mainMenuItems.length; i++) {
                if (GameText.hasContinue) {
                    menuItems[i + 1] = mainMenuItems[i];
                } else {
                    menuItems[i] = mainMenuItems[i];
                }
            }
            mainMenu = new ImageGrid(null, menuItems, 0, 10, menuItems.length, 1, 60);
            mainMenu.centerText = 1;
            // The main menu (state 104) is painted over the title screen.
            gameState = 104;
            break;
        }

        case 102:
            if (frameCount == 2 || frameCount == 0) {
                helpView.handleKey(action);
                if (action == -7 || action == -11) {
                    helpView = null;
                    gameState = 41;
                }
            }
            // The help view is redrawn at once, not on the next frame.
            repaint();
            serviceRepaints();
            break;

        case 104:
            // Main menu
            mainMenu.handleKey(action);
            // Adding 1 when there is no continue entry keeps mainMenuChoice fixed at 0 = continue,
            // 1 = start, 2 = help, 3 = options, 4 = quit. For example, picking the second row with
            // no continue entry gives 2, help.
            if (GameText.hasContinue) {
                mainMenuChoice = mainMenu.getSelected();
            } else {
                mainMenuChoice = mainMenu.getSelected() + 1;
            }
            switch (action) {
            case -11:
            case -7:
                gameState = 101;
                break;
            case -6:
            case -5: // FIRE
            case Canvas.KEY_NUM5: // button 5
                switch (mainMenuChoice) {
                case 0:
                    // The continue entry opens GameText.continueTarget through the App.
                    App.instance.open("" + GameText.continueTarget);
                    break;
                case 1:
                    // Start lists the roles, new role first.
                    loadCharacters();
                    gameState = 38;
                    break;
                case 2:
                    // Help
                    String[] helpItems = new String[helpSubMenu.length];
                    for (int i = 0; i < helpItems.length; i++) {
                        helpItems[i] = helpSubMenu[i];
                    }
                    helpMenu = new ImageGrid(null, helpItems, 22, 100,
                            helpItems.length, 1, 73);
                    helpMenu.centerHorizontally();
                    helpMenu.centerVertically();
                    helpMenu.focus();
                    helpMenu.setVisible(true);
                    gameState = 41;
                    break;
                case 3:
                    // Options
                    String[] optItems = new String[optionItems.length];
                    for (int i = 0; i < optItems.length; i++) {
                        optItems[i] = optionItems[i];
                    }
                    optionsMenu = new ImageGrid(null, optItems, 22, 100,
                            optItems.length, 1, 83);
                    updateOptionLabels();
                    optionsMenu.centerHorizontally();
                    optionsMenu.centerVertically();
                    optionsMenu.focus();
                    optionsMenu.setVisible(true);
                    gameState = 48;
                    break;
                case 4:
                    // Quit
                    gameState = -1;
                    if (music != null) {
                        music = null;
                    }
                    App.shutdown();
                    return;
                }
                // Other choices redraw at once so the new menu shows without waiting for the next
                // frame.
                if (gameState != -1) {
                    refreshScreen();
                }
                break;
            }
            break;

        case 108:
            // Revive dialog
            reviveMenu.handleKey(action);
            break;
        }
    }



    App midlet;








































    



    int roleCount;







    /**
     * Builds the role list from "RLS": "new role" first, then stored names newest first. An empty
     * store gets a default role written to it.
     */
    private void loadCharacters() {
        boolean addDefault = false;
        String[] names = new String[]{"\u65b0\u5efa\u89d2\u8272"};
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("RLS", true);
            if (store.getNumRecords() > 0) {
                names = new String[store.getNumRecords() + 1];
                names[0] = "\u65b0\u5efa\u89d2\u8272";

                for (int i = 0; i < store.getNumRecords(); i++) {
                    byte[] data = store.getRecord(i + 1);
                    ByteArrayInputStream bais = new
                            ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bais);
                    names[i + 1] = in.readUTF();
                    in.close();
                    bais.close();
                }

            } else {
                names = new String[2];
                names[0] = "\u65b0\u5efa\u89d2\u8272";
                // With no records, a default role is listed and also written, so it stays for
                // later runs.
                names[1] = "默认角色";
                addDefault = true;
            }

            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        if (addDefault) {
            writeNameRecord("默认角色", false, 0);
        }

        roleCount = names.length;

        int len = names.length - 1;

        // Entries 1 to the end are reversed so the most recent record is listed first. [new, a, b,
        // c] becomes [new, c, b, a].
        for (int i = 1; i <= len / 2; i++) {
            // 第i个元素和倒数第i个元素交换
            String tmp = names[i];
            names[i] = names[len - i + 1];
            names[len - i + 1] = tmp;
        }


        // At most five rows show at once.
        int length = names.length;
        if (length > 5) {
            length = 5;
        }
        roleMenu = new ImageGrid("\u9009\u62e9\u89d2\u8272",
                names, 0, 0,
                length, 1,
                Screen.screenWidth - 40);
        roleMenu.centerText = 1;
        roleMenu.centerVertically();
        roleMenu.focus();
    }

    /**
     * Any key release clears every direction flag, so letting go of one of two held keys stops
     * both.
     */
    protected void keyReleased(int keyCode) {
        isShop = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        autoWalking = false;

    }

    /**
     * The remainder keeps the sign of nextInt, so for spread 30 the factor runs from percent - 29
     * to percent + 29 before the absolute value.
     */
    private int randomVariance(int base, int percent, int spread) {
        int val = Screen.random.nextInt();
        return Math.abs(
                base *
                        (percent + (val % spread)) /
                        100);
    }

    public void monsterAttack(Unit unit) {
        // A copy with doubled speed probes ahead without moving the unit.
        Unit probe = new Unit(unit);
        probe.moveSpeed *= 2;
        // A copy with doubled speed probes ahead without moving the unit. A blocked probe with
        // collidedId above 0 means contact with the sprite of that id.
        if (!canMove(probe) && collidedId > 0) {
            Unit attacker = findSpriteById(collidedId);
            // Kind 1 is the player or a fly effect, which hits the sprite it ran into. Any other
            // kind is a monster hitting the player.
            if (probe.kind == 1 && collidedId > 0) {
                if (attacker.attack > 0) {

                    attacker.showHealthBar();
                }

                int chance = Screen.random.nextInt();
                // The roll runs from 1 to 100, so hitRate acts as a hit percentage, as the
                // status screen shows it.
                if (Math.abs(chance % 100) + 1 <= player.hitRate) {
                    attacker.hp -= player.attack;
                }

                if (attacker.hp <= 0) {
                    rewardAfterKill(attacker, collidedId);
                }
            } else if (!blocked) {
                // Damage never drops below 1, so a high defense can't make the player immune.
                int damage = attacker.attack - player.defense;
                if (damage <= 0) {
                    damage = 1;
                }
                int hit = Screen.random.nextInt();
                // nextInt % 2 is -1, 0 or 1, and only 1 misses, so about three hits in four land.
                if (hit % 2 != 1) {
                    // Once hp is spent, further damage drains guardPetReserve instead, and only while
                    // guardPetDead is false and no attack is running.
                    if (player.hp <= 0) {
                        if (!guardPetDead && !autoHealing) {
                            // Skill 1 cuts damage to a fifth: 23 damage becomes 4.
                            if (player.attackMode == 1) {
                                guardPetReserve -= damage / 5;
                            } else {
                                guardPetReserve -= damage;
                            }
                        }
                    } else {
                        if (player.attackMode == 1) {
                            player.hp -= damage / 5;
                        } else {
                            player.hp -= damage;
                        }
                    }
                }
                // Every hit on the player is followed by the defeat check.
                checkDefeat();
            }
        }

    }

    /**
     * With guardPetDead false, defeat is decided by guardPetReserve and the flag is set back to true.
     * Otherwise it is decided by player hp, unless justRevived is set.
     */
    public void checkDefeat() {
        if (!guardPetDead) {
            if (guardPetReserve <= 0) {
                if (!attackPetDead) {
                    attackPetDead = true;
                }

                guardPetDead = true;
                // The defeat is saved first. Message style 1 then opens the revive dialog on the
                // next key.
                saveRecord();

                showMessage(
                        "\u6218\u6597\u5931\u8d25\uff01\u4fe1\u606f\u8d39" +
                                GameText.fee +
                                "\u5143/\u6b21\uff0c\u53ef\u539f\u5730\u6ee1\u8840\u590d\u6d3b\uff0c\u5e76\u8d60\u90015\u4e2a\u5927\u8fd8\u4e39,\u53ef\u590d\u6d3b\u7075\u517d\u3002\u8bf7\u6309\u4efb\u610f\u952e。", 1);
                if (popupMenu != null) {
                    popupMenu = null;
                }
            }

        } else if (player.hp <= 0 && !justRevived) {
            if (!attackPetDead) {
                attackPetDead = true;
            }
            saveRecord();
            showMessage(
                    "\u6218\u6597\u5931\u8d25\uff01\u4fe1\u606f\u8d39" +
                            GameText.fee +
                            "\u5143/\u6b21\uff0c\u53ef\u539f\u5730\u6ee1\u8840\u590d\u6d3b\uff0c\u5e76\u8d60\u90015\u4e2a\u5927\u8fd8\u4e39,\u53ef\u590d\u6d3b\u7075\u517d\u3002\u8bf7\u6309\u4efb\u610f\u952e。", 1);


            if (popupMenu != null) {
                popupMenu = null;
            }

        }

    }

    public void rewardAfterKill(Unit unit, int index) {


        // The count is tested before it grows, so kills 0, 8, 16 and so on offer banner 4, about
        // half the time, while the attack pet is not owned.
        if ((killsSinceBanner++) % 8 == 0 && !attackPetOwned) {
            if (random.nextInt() % 2 == 0) {
         
                showBanner(4);
            }
        }

        // This tests the count after the kill plus one. A count of 14 gives 15, and the odd
        // positive remainder happens about a quarter of the time.
        if ((killsSinceBanner +1) % 15 == 0) {
            if (random.nextInt() % 2 == 1) {

                showBanner(6);
            }
        }

        if(unit.typeId >=13){

            // The remainder runs from -99 to 99, so more than 50 comes up about a quarter of the
            // time.
            int dropChance = Screen.random.nextInt() % 100;
            if(dropChance > 50){
                byte dropItem = dropIds[Math.abs(Screen.random.nextInt() % dropIds.length)];
                byte dropQuality = 0;

                int slot = addItem(dropItem, false);
                if (slot >= 0) {
                    bagItemTiers[slot] = dropQuality;
                }
                labelTimer = 20;
                lootMessage = "\u5f97\u5230:" + itemNames[dropItem];
            }

        }
        else if(unit.typeId >= 10){

            int dropChance = Screen.random.nextInt() % 100;
            if(dropChance > 50){
                byte dropItem = dropIds[Math.abs(Screen.random.nextInt() % dropIds.length)];
                byte dropQuality = 0;
                // A roll below 80 includes every negative remainder, so about nine drops in ten
                // are tier 0. Most of the rest are tier 2 and a few tier 3.
                if (Screen.random.nextInt() % 100 < 80) {
                    dropQuality = 0;
                } else if (Screen.random.nextInt() % 100 < 95) {
                    dropQuality = 2;
                } else {
                    dropQuality = 3;
                }

                int slot = addItem(dropItem, false);
                if (slot >= 0) {
                    bagItemTiers[slot] = dropQuality;
                }
                labelTimer = 20;
                lootMessage = "\u5f97\u5230:" + itemNames[dropItem];
            }

        }
        else {
        // 0 to 99: 60 and up gives an item, below 40 gives gold, and 40 to 59 gives nothing.
        int dropChance = Math.abs(Screen.random.nextInt() % 100);
        if (dropChance >= 60) {
            int dropRng = Math.abs(Screen.random.nextInt() % 100);
            if (dropRng < 60) {
                labelTimer = 20;
                // With index 0 the offset is just the roll, so ids 0 to 5 drop, and id 4 is
                // skipped with no item and no message.
                int skillOffset = getSkillOffset(0, (Math.abs(Screen.random.nextInt() % 6)));
                if (skillOffset != 4) {
                    addItem((byte) skillOffset, false);
                  
                    lootMessage = "\u5f97\u5230:" + itemNames[skillOffset];
                }
            } else if (dropRng > 60) {
                int qualityRng = Math.abs(Screen.random.nextInt() % 100);
                byte item = 0;
                byte quality = 0;
                // Item bands by roll: below 71 tier 1, below 88 tier 2, below 96 tier 3, otherwise
                // tier 4. Within a band the remainder test passes a little over half the time,
                // else the tier is 0.
                if (qualityRng < 71) {
                    item = itemIds[Math.abs(Screen.random.nextInt() % itemIds.length)];
                    if (Screen.random.nextInt() % 300 < 30) {
                        quality = 1;
                    } else {
                        quality = 0;
                    }
                } else if (qualityRng < 88) {
                    item = itemIds[Math.abs(Screen.random.nextInt() % itemIds.length)];
                    if (Screen.random.nextInt() % 300 < 30) {
                        quality = 2;
                    } else {
                        quality = 0;
                    }
                } else if (qualityRng < 96) {
                    item = itemIds[Math.abs(Screen.random.nextInt() % itemIds.length)];
                    if (Screen.random.nextInt() % 300 < 30) {
                        quality = 3;
                    } else {
                        quality = 0;
                    }
                } else {
                    item = itemIds[Math.abs(Screen.random.nextInt() % itemIds.length)];
                    if (Screen.random.nextInt() % 300 < 10) {
                        quality = 4;
                    } else {
                        quality = 0;
                    }
                }

                int slot = addItem(item, false);
                if (slot >= 0) {
                    bagItemTiers[slot] = quality;
                }
                labelTimer = 20;
                lootMessage = "\u5f97\u5230:" + itemNames[item];
            }
        } else if (dropChance < 40) {
            // Gold is 31% to 89% of the monster's attack and is added to money.
            int goldGain = randomVariance(unit.attack, 60, 30);

            player.money += goldGain;
            labelTimer = 20;
            lootMessage = "\u5f97\u5230:" + goldGain + "\u91d1\u5e01";
        }
        
        }

        if (flags[0] == 1) {
        }

        // Double experience gives (maxHp / 2) * 2. A 51 hp monster gives 50 instead of 25.
        if (active) {
            player.experience += (unit.maxHp/2)*2;
        } else {
            player.experience += unit.maxHp /2;
        }

        if (unit != null) {
            // The unit's death script runs before the unit is removed.
            parseScript(localPack,
                    unit.deathScript);
        }
        unit.attackMode = -1;
        // A death effect starts at the unit's centre before removeEntity takes it out.
        effects.addElement(new ParticleEffect((byte) 0, unit, this, unit.worldX + unit.boxWidth/2, unit.worldY + unit.boxHeight/2));


        player.busy = 0;


        // removeEntity also fires the attack pet's effect and any bursts left in effectCount.
        removeEntity(index);

       
        // A level is gained once experience reaches the value nextLevelExp() gives, which the status
        // screen shows as the next-level figure.
        if (player.experience >= nextLevelExp()) {
            levelUpAndSave();
            showTextDialog(
                    "\u5347\u7ea7\u81f3:" + player.level,
                    500, false);

            if (!active) {
                // Without double experience, a level-up offers it through banner 3.
                showBanner(3);
            }
        }
        lowBagWarned = true;
    }


    void openSkillScreen() {
        if (screenWidth != 128 || forceLargeUi) {
            skillPageImage = commonPack.loadImage("/sk.png");
        }
        unlearnedMark = commonPack.loadImage("/mk.png");

        initSkillGrid();
        gameState = 28;
    }

    void openSuperShop() {
        popupMenu = new ImageGrid(null,
                null,
                1, 1, 1, 1,
                0);
        popupMenu.selected = 1;
        shopOpen = true;
        handleMenuAction(
                popupMenu, 0, 1);


        shopMenu = createMenu(2);
    }

    void showAttackPetInfo() {
        String[] labels = petDescriptions;
        if (screenWidth == 128) {
            labels = petDescriptionsShort;
        }
        // The description alone is shown when the pet is owned and active. Otherwise the purchase
        // or revive prompt is appended.
        String[] formatted = wrapText(labels[0], screenWidth - 8);
        attackPetPanel = new ImageGrid(null,
                formatted,
                -2, 5,
                12, 1,
                screenWidth);

        if (!attackPetOwned) {

            formatted =
                    wrapText(labels[0] +
                            labels[1], screenWidth - 8);
            attackPetPanel = new ImageGrid(null,
                    formatted,
                    -2, 5,
                    12, 1,
                    screenWidth);

        } else if (attackPetDead) {

            formatted =
                    wrapText(labels[0] +
                            labels[2], screenWidth - 8);
            attackPetPanel = new ImageGrid(null,
                    formatted,
                    -2, 5,
                    12, 1,
                    screenWidth);

        }
        attackPetPanel.enabled = false;
        attackPetPanel.textColor = 16777215;
        attackPetPanel.bordered = false;
        attackPetPanel.marquee = true;


        // State 97 handles buying or reviving the attack pet.
        gameState = 97;
    }

    void showGuardPetInfo() {
        String[] labels = petDescriptions;
        if (screenWidth == 128) {
            labels = petDescriptionsShort;
        }

        String[] formatted = wrapText(labels[3], screenWidth - 8);
        guardPetPanel = new ImageGrid(null,
                formatted,
                -2, 5, 12,
                1, screenWidth);
        if (!guardPetOwned) {

            formatted =
                    wrapText(labels[3] +
                            labels[4], screenWidth - 8);
            guardPetPanel = new ImageGrid(null,
                    formatted,
                    -2, 5, 12,
                    1, screenWidth);


        } else if (guardPetDead) {
            formatted =
                    wrapText(labels[3] +
                            labels[5], screenWidth - 8);
            guardPetPanel = new ImageGrid(null,
                    formatted,
                    -2, 5, 12,
                    1, screenWidth);

        }
        guardPetPanel.enabled = false;
        guardPetPanel.textColor = 16777215;
        guardPetPanel.bordered = false;
        guardPetPanel.marquee = true;

        // State 96 handles buying or reviving the guard pet.
        gameState = 96;
    }

    private int getSkillOffset(int index, int itemOffset) {
        int total = 0;
        for (int i = 0; i < index; i++) {
            total += skillCosts[i];
        }


        return total + itemOffset;
    }
    /**
     * Fields as used here: 0 type, 1 equip slot plus 1 (0 means a consumable), 2 price, 3 level
     * requirement, 4 hp, 5 mana, 6 attack, 7 defense, 8 hit rate, 9 stamina.
     */
    public static int getScaledStat(int itemId, int field, int tier) {
        // The table holds armFieldCount two-byte entries per item, after a two-byte lead. With
        // armFieldCount 10 and armFieldBytes 2, item 1 and field 3 read bytes 28 and 29. Changing either
        // static shifts every lookup.
        int start = itemId * armFieldCount * armFieldBytes + field * armFieldBytes + 1 * armFieldBytes;
        // The high byte is sign-extended, so values are signed 16-bit.
        int value =
                (armData[start] << 8 | (armData[start + 1] & 0xFF));
        // Tiers 1 to 4 multiply by 1.5, 1.8, 2.2 and 3.0, truncated. A value of 40 at tier 2 gives
        // 72.
        switch (tier) {
            case 1:
                return value * 150 / 100;
            case 2:
                return value * 180 / 100;
            case 3:
                return value * 220 / 100;
            case 4:
                return value * 300 / 100;
            default:
                return value;
        }
    }

    /**
     * Reads the same layout from skillData without tiers. Fields used: 1 combat-only or type, 3
     * level requirement, 4 max level, 5 mana cost, 6 base power, 7 per-level percent, 8 effect
     * type, 9 action duration.
     */
    public int getDataValue(int skillId, int field) {

        int start = skillId * skillFieldCount * skillFieldBytes +
                field * skillFieldBytes +
                1 * skillFieldBytes;

        return (skillData[start]
                << 8 | (skillData[start + 1] & 0xFF));

    }

    private void initSkillGrid() {
        Image[] images = animFrames;
        int[] sizes = new int[8];
        // Each of the eight cells is 15 pixels square, placed at skillCellX and skillCellY. Those
        // arrays need eight entries each.
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = 15;
        }


        skillMenu = new ImageGrid(images, 0, 0, 8, 1);


        skillMenu.setCellBounds(skillCellX, skillCellY,
                sizes, sizes);
        skillMenu.resetSelection();
        skillMenu.bordered = false;
        skillMenu.pulsing = true;
        skillMenu.setVisible(true);
        skillMenu.focus();
    }

    /**
     * Builds the ten status lines in statNames order. The third line shows the next level
     * threshold, not the experience still needed.
     */
    private String[] buildStatusLines() {
        String[] lines = new String[statNames.length];
        lines[0] =
                statNames[0] +
                        ":" + player.level;

        lines[1] =
                statNames[1] +
                        ":" + player.experience;

        lines[2] =
                statNames[2] +
                        ":" + nextLevelExp();

        lines[3] =
                statNames[3] +
                        ":" + player.hp +
                        "/" + player.maxHp;

        lines[4] =
                statNames[4] +
                        ":" + player.mana +
                        "/" + player.maxMana;

        lines[5] =
                statNames[5] +
                        ":" + player.stamina +
                        "/" + player.maxStamina;

        int damageBonus = 0;
        int actionType = getDataValue(
                player.attackMode, 1);


        // Only skills whose field 1 is 2 add their power to the damage range.
        if (actionType == 2) {
            damageBonus = getSkillPower(player.attackMode);
        }

        // The damage shown spans 80% to 120% of attack plus the bonus. Attack 50 shows 40-60.
        lines[6] =
                statNames[6] +
                        ":" + ((player.attack *
                        80) /
                        100 + damageBonus) +
                        "-" + ((player.attack *
                        120) /
                        100 + damageBonus);

        lines[7] =
                statNames[7] +
                        ":" + player.defense;

        lines[8] =
                statNames[8] +
                        ":" + player.hitRate +
                        "%";

        lines[9] =
                statNames[9] +
                        ":" + player.attributePoints;

        return lines;
    }

    private String[] buildAttributeLines() {
        String[] attrs = new String[attrNames.length];

        attrs[0] =
                attrNames[0] +
                        " - " + player.strength;

        attrs[1] =
                attrNames[1] +
                        " - " + player.agility;

        attrs[2] =
                attrNames[2] +
                        " - " + player.vitality;

        attrs[3] =
                attrNames[3] +
                        " - " + player.spirit;

        return attrs;
    }

    /**
     * Opens the bag screen with the equipment panel beside it, or only the bag when a shop is
     * open.
     */
    private void openBagScreen() {
        if (!shopOpen) {
            bgImage = commonPack.loadImage("/p.png");
        }

        bagMenu = createMenu(0);
        if (!shopOpen) {
            equipMenu = createItemMenu();
        }

        gameState = 24;
        eventShown = true;
    }




    
























































































    private boolean menuFlag;

    private boolean viewFlag;









    /**
     * Acts on a choice from whichever grid is given as source, compared by identity with each menu
     * field in turn. event is the grid's signal and action the chosen index.
     */
    public void handleMenuAction(Object source, int event, int action) {
        // Each choice resets the scroll dialog to its first line.
        cursor = 0;
        if( source == reviveMenu ) {
            switch ( action ) {
                case 0 : {
                    // On success, "107," (0x6B) is appended to eventLog, which is later sent in the
                    // request built from it.
                    if( GameText.canPay( 0x00 ) ) {
                        mapIndex = 0x6B;
                        String strEventId = "" + mapIndex + ",";
                        GameText.eventLog = GameText.eventLog + strEventId;
                        voucherCount += 50;
                        player.hp = player.maxHp;
                        // justRevived keeps hp full for 40 frames and stops checkDefeat from
                        // firing again meanwhile.
                        justRevived = true;
                        // Five items of id 1 are added only if all five fit.
                        if( hasBagSpace( 5 ) ) {
                            for( int i = 0; i < 5; i++ ) {
                                addItem( ( byte ) 1, false );
                            }
                        }
                        if( attackPetOwned && attackPetDead ) {
                            attackPetDead = false;
                        }
                        if( guardPetOwned && guardPetDead ) {
                            guardPetDead = false;
                            // guardPetReserve follows maxHp: 250 gives 50. The stat-training code keeps
                            // the same rule.
                            guardPetReserve = player.maxHp / 5;
                        }
                        saveRecord();
                        // Back to play, with the player free to act again.
                        gameState = 0xB;
                        player.busy = 0;
                    } else {
                        parseScript(commonPack, "/end.s");
                        popupMenu = null;
                        player.money = player.money / 3 * 2;
                    }
                    break;
                }
                case 1 : {
                    parseScript(commonPack, "/end.s");
                    popupMenu = null;
                    if( player.money > 0 ) {
                        // Giving up cuts money to two thirds and leaves the player at 20 hp.
                        player.money = player.money * 2 / 3;
                    }
                    player.hp = 20;
                    break;
                }
            }
        } else if( source == eventDialog ) {
            // In mode 0 the script variable op becomes 1 only when the chosen index equals
            // correctChoice. Choosing cancelIndex just closes the dialog. Any other choice restores
            // the state saved in previousState.
            if( questionMode == 0 ) {
                if( action == correctChoice ) {
                    assignVariable( "op", 1 );
                } else {
                    assignVariable( "op", 0 );
                }
                if( action == cancelIndex ) {
                    eventDialog = null;
                } else {
                    questionTitle = null;
                    questionText = null;
                    eventDialog = null;
                    gameState = previousState;
                    scriptState = 3;
                }
            } else {
                // Input mode shows a form, and commandAction compares the typed text with
                // correctAnswer.
                Form answerForm =
                        new Form("答题：");
                answerInput =
                        new TextField("输入数字：", "", 6, TextField.ANY);
                answerForm.append(answerInput);
                answerForm.addCommand(answerOkCommand);
                answerForm.addCommand(answerBackCommand);
                answerForm.setCommandListener(this);
                App.display.setCurrent(answerForm);
            }
        } else if( source == chapterMenu ) {
        	// Rows are 0-based and chapters 1-based.
        	int chapter = chapterMenu.getSelected() + 1;
            
        	if( currentChapter != chapter) {
            	for (int i = 0; i < entries.size(); i++) {
                    Slot slot = (Slot) entries.elementAt(i);
                    // Variable "s" is zeroed before another chapter loads.
                    if ( slot.name.toLowerCase().compareTo("s") == 0) {
                        slot.value = 0;
                    }
                }
                // Chapters 1 to 4 use /1.pak, 5 to 8 /2.pak, 9 to 12 /3.pak, and later ones
                // /4.pak. Chapter 6 loads /2.pak and then /6.s.
                if ( chapter <= 4 ) {
                    loadMap("/1.pak");
                } else if ( chapter <= 8 ) {
                    loadMap("/2.pak");
                } else if ( chapter <= 12) {
                    loadMap("/3.pak");
                } else {
                    loadMap("/4.pak");
                }

                parseScript( localPack , "/" + chapter + ".s");
            }

        } else if( source == optionsMenu ) {
            // flags[0..2] follow the order of optionItems. Each toggle then returns to state
            // 48 if a save menu exists, otherwise to 49.
            switch ( action ) {
                case 0 : {
                    if( flags[ 0 ] == 1 ) {
                        setSoundOption( false );
                    } else {
                        setSoundOption( true );
                    }
                    updateOptionLabels();
                    if ( mainMenu != null ) {
                        gameState = 48;
                    } else {
                        gameState = 49;
                    }
                    break;
                }
                case 1 : {
                    if( flags[ 1 ] == 1 ) {
                        setLightEffectsOption( false );
                    } else {
                        setLightEffectsOption( true );
                    }
                    updateOptionLabels();
                    if ( mainMenu != null ) {
                        gameState = 48;
                    } else {
                        gameState = 49;
                    }
                    break;
                }

                case 2 : {
                    if( flags[ 2 ] == 1 ) {
                        setHintOption( false );
                    } else {
                        setHintOption( true );
                    }
                    updateOptionLabels();
                    if ( mainMenu != null ) {
                        gameState = 48;
                    } else {
                        gameState = 49;
                    }
                    break;
                }
            }
        } else if( source == petMenu ) {
            switch ( action ) {
                case 1 : {
                    showGuardPetInfo();
                    break;
                }
                case 0 : {
                    showAttackPetInfo();
                    break;
                }
            }
        } else if( source == popupMenu ) {

            int width;

            // The 115-116 height test comes last, so on such screens it also overrides the width
            // chosen for 240-wide screens. On other screens, statusX defaults to 150 - 120 = 30.
            switch ( action ) {
                case 0 : {

                    width = 120;
                    int statusX = 150 - width;
                    int statusY = 35;
                    int attrX = 25;
                    int attrY = 90;

                    // 按屏幕尺寸调整位置
                    if( Screen.screenWidth == 128 ) {
                        statusX = 0;
                        statusY = 0;
                        attrX = 0;
                        attrY = 52;
                        width = 120;
                    }
                    if( Screen.screenWidth == 240 ) {
                        width = 180;
                    }

                    if( Screen.screenHeight >= 115 && Screen.screenHeight <= 116 ) {
                        statusX = 0;
                        statusY = -5;
                        attrX = 0;
                        attrY = 47;
                        width = 120;
                    }

                    // Status shows 7 rows, and the attribute list sits below it with 4 rows.
                    statusList = new ImageGrid(null, buildStatusLines(), statusX, statusY, 7, 1, width);
                    statusList.setVisible(true);
                    statusList.textColor = 0xFFFFFF;
                    statusList.enabled = false;
                    statusList.bordered = false;

                    attributeList = new ImageGrid(null, buildAttributeLines(), attrX, attrY, 4, 1, 60);
                    attributeList.setVisible(true);
                    attributeList.bordered = false;
                     // State 17 is the status screen.
                     gameState = 17;
                    break;
                }
                case 1 : {

                    openBagScreen();
                    break;
                }
                case 2 : {
                    // The skill screen opens the same way as openSkillScreen.
                    if( Screen.screenWidth != 128 || forceLargeUi ) {
                        skillPageImage = commonPack.loadImage("/sk.png");
                    }
                    unlearnedMark = commonPack.loadImage("/mk.png");

                    initSkillGrid();
                    gameState = 28;
                    break;
                }
                case 3 : {
                    petMenu =
                            new ImageGrid(null, petNames, 0, 0, petNames.length, 1, 80);
                    petMenu.centerVertically();
                    petMenu.centerHorizontally();
                    petMenu.focus();
                    petMenu.setVisible(true);
                    eventShown = false;
                    // previousState is the state restored when the dialog ends, so this dialog returns
                    // to state 16.
                    previousState = 16;
                    gameState = 98;
                    break;
                }
                case 4 : {
                    // State 39 shows the key guide over the scene.
                    gameState = 39;
                    break;
                }
                case 5 : {

                    openWebPage();
                    break;
                }
            }
        } else if( source == superItemMenu ) {
            switch ( action ) {
                // Entries follow superItemLabels: paid shelf, double experience, mana cap, skills,
                // attack pet, guard pet, bag slots.
                case 0 : {
                    openSuperShop();
                    break;
                }
                case 1 : {
                    tabIndex = 0;
                    gameState = 78;
                    setShopIndex(0);
                    break;
                }
                case 2 : {
                    tabIndex = 0;
                    gameState = 78;
                    setShopIndex(1);
                    break;
                }
                case 3 : {
                    openSkillScreen();
                    break;
                }

                case 4 : {
                    openTipPage( 4 );
                    break;
                }                

                case 5 : {
                    openTipPage( 0 );
                    break;
                }


                case 6 : {
                    gameState = 78;
                    setShopIndex(2);
                    break;
                }
            }
        } else if( source == gameMenu ) {
            int width, height;
            // 小屏幕或不允许时没有第一项
            if( ( Screen.screenWidth == 128 || forceLargeUi || ! GameText.extended ) && action != 0 ) {
                action++;
            }
            switch ( action ) {
                case 0: {
                    // The super item menu opened here returns to the game menu (state 18).
                    showBanner(8);
                    showSuperItemMenu( ( byte ) 0x12 );
                    break;
                }
                case 1 : {
                    width = 150;
                    height = 185;
                    if( Screen.screenWidth == 128 ) {
                        width = 128;
                    }
                    if( Screen.screenWidth > 200 ) {
                        width = 200;
                    }
                    if( Screen.screenHeight > 110 ) {
                        height = 120;
                    }
                    if( Screen.screenHeight > 140 ) {
                        height = 140;
                    }
                    if( Screen.screenHeight > 200 ) {
                        height = 180;
                    }
                    if( Screen.screenHeight > 260 ) {
                        height = 260;
                    }
                    // The hud size follows the same rules as openWebPage.
                    hud = new Hud(Screen.font, (Screen.screenWidth - width) / 2, (Screen.screenHeight - height) / 2, 
                    		width, height, "N7610", toInt( GameText.port));
                    String strGameData = "i.asp?bs=" + GameText.eventLog;
                    hud.openUrl(strGameData, false);
                    break;
                }
                case 2 : {
                    gameMenu = null;
                    gameState = 11;
                    break;
                }
                case 3 : {
                    gameState = 39;
                    break;
                }
                // Options opened here return to state 49, the game menu.
                case 4: {
                    int length = optionItems.length;
                    String[] menuLabels = new String[length];
                    for (int i = 0; i < length; i++) {
                        menuLabels[i] = optionItems[i];
                    }

                    optionsMenu = new ImageGrid(null, menuLabels, 22, 12, length, 1, 80);
                    updateOptionLabels();
                    optionsMenu.centerVertically();
                    optionsMenu.focus();
                    optionsMenu.setVisible(true);
                    gameState = 49;
                    break;
                }
                
                case 5 : {
                    // The message shows and is painted before the save starts. releaseResources
                    // then drops the level and loadResources returns to the title (state 101).
                    showTextDialog( "正在保存数据..." , 5000 , false );
                    if ( gameState != -1 ) {
                        refreshScreen();
                    }
                    
                    gameMenu = null;
                    saveRecord();
                    releaseResources();
                           
                    break;
                }
            }
        } else if( source == helpMenu ) {
            String[] labels;
            switch ( action ) {
                case 0: {
                    labels =
                            wrapText(helpContent[0], Screen.screenWidth - 18);
                    helpView =
                            new ImageGrid(null, labels, -2, 5, 20, 1, Screen.screenWidth);
                    helpView.enabled = false;
                    helpView.textColor = 0xFFFFFF;
                    helpView.bordered = false;
                    helpView.marquee = true;
                    gameState = 102;
                    break;
                }
                case 1 : {
                    gameState = 39;
                    break;
                }
                case 2: {
                    labels =
                            wrapText(GameText.aboutText, Screen.screenWidth - 18);
                    helpView =
                            new ImageGrid(null, labels, -2, 5, Screen.screenHeight / Screen.font.charWidth('啊'), 1, Screen.screenWidth);
                    helpView.enabled = false;
                    helpView.textColor = 0xFFFFFF;
                    helpView.bordered = false;
                    helpView.marquee = true;
                    gameState = 102;
                    break;
                }
            }
        } else if( source == attributeList && player.attributePoints > 0 ) {
                int i;
                // 装备提供的各项属性之和
                int totalAttack = 0, totalDefense = 0,
                    totalStamina = 0, totalHp = 0, totalMana = 0;
                for( i = 0; i < equipIds.length; i++ ) {
                    if( equipIds[ i ] > 0 ) {
                        totalAttack +=
                                getScaledStat(equipIds[i], 6, equipLevels[i]);
                        totalDefense +=
                                getScaledStat(equipIds[i], 7, equipLevels[i]);
                        totalStamina +=
                                getScaledStat(equipIds[i], 9, equipLevels[i]);
                        totalHp +=
                                getScaledStat(equipIds[i], 4, equipLevels[i]);
                        totalMana +=
                                getScaledStat(equipIds[i], 5, equipLevels[i]);
                    }
                }
                // 属性成长的百分比, 等级越高越低
                int attackPercent = 103;
                // With maxHp 300, of which 50 comes from equipment, at 103%: (250 * 103 / 100) +
                // 50 = 307.
                int manaPercent = 103;
                int vitalityPercent = 103;
                if( jobChanged ) {
                    attackPercent = 101;
                    manaPercent = 101;
                    vitalityPercent = 101;
                } else {
                    if( player.level >= 10 ) {
                        manaPercent = 102;
                        attackPercent = 102;
                        vitalityPercent = 102;
                    }
                    if( player.level > 20 ) {
                        manaPercent = 101;
                        attackPercent = 101;
                        vitalityPercent = 101;
                    }
                }
                switch ( attributeList.getSelected() ) {
                    case 3 : {
                        player.maxMana =
                                ( player.maxMana - totalMana ) * manaPercent / 100 +
                                        totalMana;
                        player.spirit += 1;
                        break;
                    }
                    case 2 : {
                        player.maxStamina =
                                ( player.maxStamina - totalStamina ) * vitalityPercent / 100 +
                                        totalStamina;
                        player.maxHp =
                                ( player.maxHp - totalHp ) * vitalityPercent / 100 +
                                        totalHp;
                        // The guard pet reserve follows the new maxHp, as in levelUp.
                        guardPetReserve = player.maxHp / 5;
                        player.vitality += 1;
                        break;
                    }
                    case 1 : {
                        // Agility adds 2 defense and 1 hit rate up to 100.
                        player.defense += 2;
                        if( player.hitRate < 100 ) {
                            player.hitRate += 1;
                        }
                        player.agility += 1;
                        break;
                    }
                    case 0 : {
                        player.attack =
                                ( player.attack - totalAttack ) * attackPercent / 100 +
                                        totalAttack;
                        player.strength += 1;
                        break;
                    }
                }
                player.attributePoints -= 1;
                // The lists are rebuilt so they show the new values.
                statusList.labels = buildStatusLines();
                attributeList.labels = buildAttributeLines();
        } else if( source == roleActionMenu ) {
            switch ( action ) {
                case 0 : {
                    // Start drops the title menus and images before loading the role.
                    roleMenu = null;
                    titleImage = null;
                    dragonImage = null;
                    mainMenu = null;
                    roleActionMenu = null;
                    System.gc();
                    startGame( roleLoaded );
                    gameState = 99;
                    break;
                }
                case 1 : {
                    // Delete removes the role's stores, then the list is rebuilt.
                    deleteRole( recordSuffix );                    
                    roleActionMenu = null;
                    loadCharacters();
                    gameState = 38;
                    break;
                }
            }
        } else if( source == roleMenu ) {
                if( roleMenu.getSelected() == 0 ) {
                    // Row 0 is always "new role" and opens the name form.
                    Form nameForm = new Form( "新建角色" );
                    nameField = new TextField( "输入玩家名字:" , "" , 6 , TextField.ANY );
                    nameForm.append( nameField );
                    nameForm.addCommand( confirmCommand );
                    nameForm.addCommand( backCommand );
                    nameForm.setCommandListener( this );
                    App.display.setCurrent( nameForm );
                } else {
                    if ( roleMenu.labels[ roleMenu.getSelected() ].equals( "默认角色" ) ) {
                	    recordSuffix = "默认角色";
                    } else {
                	    playerName =
                			    roleMenu.labels[roleMenu.getSelected()];
                	    // A stored label is "name level", and the first token is the name used for
                	    // store names.
                	    recordSuffix =
                			    getToken(playerName, 1, " ");
                    }
                    // A role with a save loads it, and a role without one starts fresh.
                    roleLoaded =
                            recordExists( "ROLE" + recordSuffix );
                    String[] labels =
                            new String[roleActionNames.length];
                    for (int i = 0; i < roleActionNames.length; i++) {
                        labels[i] = roleActionNames[i];
                    }
                    roleActionMenu =
                            new ImageGrid(null, labels, 22, 12, roleActionNames.length, 1, 72);
                    roleActionMenu.centerVertically();
                    roleActionMenu.focus();
                    roleActionMenu.setVisible(true);
                    gameState = 50;
                }
        } else if( source == shopMenu ) {
           if( menuType == 2 ) {
                // Event -2 moves focus from the shop grid to the bag, and other negative events
                // are ignored.
                if( event == -2 ) {
                    bagMenu.focus();
                } else {
                    if( event < 0 ) {
                        return;
                    }
                    if( shopMenu.getSelected() < 0 ) {
                        return;
                    }
                    // The selection must have an image cell, so the empty shelf slots past the
                    // filled ids do nothing.
                    if( shopMenu.getSelected() >= shopMenu.images.length ) {
                        return;
                    }
                    showItemActions( specialShopItemIds[ shopMenu.getSelected() ] );
                }
            } else {
                if( event == -2 ) {
                    bagMenu.focus();
                } else {
                    if( event < 0 ) {
                        return;
                    }
                    // A -1 entry in shopItemIds is an empty shelf slot and does nothing.
                    if( shopItemIds[ shopMenu.getSelected() ] < 0 ) {
                        return;
                    }
                    showItemActions(shopItemIds[shopMenu.getSelected()]);
                }
            }
        } else if( source == bagMenu ) {
            // Index -1 moves focus back to the equipment list, or to the shop panel while
            // shopOpen is set.
            if( event == -1 ) {
                if( !shopOpen ) {
                    equipMenu.focus();
                } else {
                    shopMenu.focus();
                }
            } else {
                if( event < 0 ) {
                    return;
                }
                if( bagItemIds[ bagMenu.getSelected() ] < 0 ) {
                    return;
                }
                showItemActions( bagItemIds[ bagMenu.getSelected() ] );
            }
        } else if( source == equipMenu ) {
            if( equipIds[ equipMenu.getSelected() ] < 0 ) {
                return;
            }
            showItemActions( equipIds[ equipMenu.getSelected() ] );
        } else if( source == skillMenu ) {
            showSkillDetail();
        } else if( source == actionMenu ) {
            switch ( actionMenu.getSelected() ) {
                // 使用、合成、卸下、买进或卖出
                case 0 : {
                    // 使用、丢弃
                    int itemSlot;
                    if( actionMenu.labels.equals( useDropActions ) ) {
                        itemSlot = bagMenu.getSelected();
                        // Field 1 minus 1 is the equip slot, so a field of 0 gives -1 for items
                        // that are used instead.
                        int equipSlot =
                                getScaledStat(bagItemIds[ itemSlot ], 1, 0) - 1;
                        byte itemId =
                                bagItemIds[itemSlot];
                        // 不能装备的道具
                        if( equipSlot < 0 ) {
                            if( itemId == 4 ) {
                                showTextDialog("此物需要去合成商那合成", 2000, false);
                            } else {
                                useItem(itemSlot);
                                refreshHud();
                            }
                        // 可以装备的道具
                        } else {
                            // 如果道具的装备等级大于玩家的等级
                            if( player.level <
                                    getScaledStat(bagItemIds[itemSlot], 3, 0) ) {
                                showTextDialog( "等级未达到" , 1000 , false );
                            } else {
                                byte prevEquipId = -1;
                                Image prevEquipImg
                                = null;
                                byte prevEquipLevel = 0;
                                // 穿上新的装备 如果之前有装备, 那么替换之
                                if( equipIds[ equipSlot ] > 0 ) {
                                    prevEquipId = equipIds[ equipSlot ];
                                    prevEquipImg
                                    = equipMenu.images[ equipSlot ];
                                    prevEquipLevel = equipLevels[ equipSlot ];
                                    // hitRate is read before the old item's effect is removed.
                                    // If it was at 100 or more, it is put back to exactly 100.
                                    int savedSightRange = player.hitRate;
                                    // The old item's bonuses come off using its tier in
                                    // equipLevels.
                                    applyItemEffect( prevEquipId , -1 , equipSlot );
                                    if( savedSightRange >= 100 ) {
                                        player.hitRate = 100;
                                    }
                                }
                                equipIds[ equipSlot ] =
                                        bagItemIds[ itemSlot ];
                                equipMenu.images[ equipSlot ] =
                                        bagMenu.images[ itemSlot ];
                                // For equipment, bagItemTiers holds the upgrade level, so that level
                                // moves with the item between bag and equipment slots.
                                equipLevels[ equipSlot ] = 
                                		bagItemTiers[ itemSlot ];
                                // This must run before the bag slot is overwritten below, since it
                                // reads the new item's tier from bagItemTiers[itemSlot].
                                applyItemEffect(bagItemIds[itemSlot], 1, itemSlot);
                                
                                // 替换下来的装备放回原来的位置
                                if( prevEquipId >= 0 ) {
                                    bagItemIds[ itemSlot ] =
                                            prevEquipId;
                                    bagItemTiers[ itemSlot ] = prevEquipLevel;
                                    bagMenu.images[ itemSlot ] =
                                    		prevEquipImg;
                                } else {
                                    bagItemIds[ itemSlot ] =
                                            -1;
                                    bagMenu.images[ itemSlot ] =
                                            null;
                                    bagItemTiers[ itemSlot ] = 0;
                                }
                            }
                        }

                        actionMenu = null;
                      
                        bagMenu.focus();

                        // 类型5的道具: 记下当前位置并重新载入起始脚本
                        if( getScaledStat(itemId, 0, 0) == 5 ) {

                            returnPointState = -1;
                            returnPointRow = -1;
                            returnPointCol = -1;

                            returnPointMap = currentMap;
                            returnPointScene = currentLabel;

                            if ( returnPointCol == -1) {
                                returnPointCol = player.worldX / tileWidth;
                            }
                            if ( returnPointRow == -1) {
                                returnPointRow = player.worldY / tileHeight;
                            }
                            if ( popupMenu != null) {
                                popupMenu = null;
                            }
                            // keyPressed keeps only the latest key, so these two calls leave one
                            // back press for the next frame.
                            keyPressed(-7);
                            keyPressed(-7);
                            parseScript(commonPack, "/start.s");
                            // State 1 makes finishLoading move to 2 once the start script loads.
                            returnPointState = 1;

                            if ( popupMenu != null) {
                                popupMenu = null;
                            }
                        }
                        // 类型6的道具: 开启缩略地图
                        if( getScaledStat(itemId, 0, 0) == 6 ) {
                            minimapShown = true;
                            if( !minimapUnlocked) {
                                minimapUnlocked = true;
                                showTextDialog( "缩略地图开启！" , 1000 , true );
                                saveRecord();
                            }
                        }
                        return;
                    }
                    if( actionMenu.labels.equals( combineDropActions ) ) {
                        // Roll 0 to 99. Failure chance by tier is 10, 20, 30 and 40%. Failure
                        // resets the tier to 0, and success raises it by one.
                        int roll = Math.abs(Screen.random.nextInt() % 100);
                        int chance = 0;

                        // 等级越高越难合成
                        if( bagItemTiers[ bagMenu.getSelected() ] == 0 ) {
                            chance = 10;
                        } else if( bagItemTiers[ bagMenu.getSelected() ] == 1 ) {
                            chance = 20;
                        } else if( bagItemTiers[ bagMenu.getSelected() ] == 2 ) {
                            chance = 30;
                        } else if( bagItemTiers[ bagMenu.getSelected() ] == 3 ) {
                            chance = 40;
                        }
                        if( roll < chance ) {
                            gameState = 11;
                            // One gem (id 4) is used whether the attempt fails or succeeds.
                            removeSlot( 4, 1 );
                            bagItemTiers[ bagMenu.getSelected() ] = 0;
                            showTextDialog( "运气真背，什么都没得到！" , 2000 , false );
                        } else {
                            bagItemTiers[ bagMenu.getSelected() ] += 1;
                            removeSlot( 4, 1 );
                            gameState = 11;
                            showTextDialog( "运气真不错，装备狂升一级！" , 2000 , false );
                        }
                        // Combining closes the bag and returns to play.
                        bagMenu = null;
                        actionMenu = null;
                        synthesisMode = false;
                        saveRecord();
                        return;
                    }
                    if( actionMenu.labels.equals( unequipDropActions ) ) {
                        int equipSlot = equipMenu.getSelected();
                        // The item goes to the first free bag slot. With a full bag nothing
                        // changes.
                        int bagSlot = addItem( equipIds[ equipSlot ] , false );
                        int savedSightRange = player.hitRate;
                        if( bagSlot >= 0 ) {
                            applyItemEffect( equipIds[equipSlot], -1, equipSlot);
                            if( savedSightRange >= 100 ) {
                                player.hitRate = 100;
                            }
                            equipIds[ equipSlot ] = -1;
                            byte equipLevel = equipLevels[ equipSlot ];
                            equipLevels[ equipSlot ] = 0;
                            bagMenu.images[ bagSlot ] = equipMenu.images[ equipSlot ];
                            equipMenu.images[ equipSlot ] = null;
                            bagItemTiers[ bagSlot ] = equipLevel;
                        }
                    	actionMenu = null;
                        equipMenu.focus();
                    break;    
                    }
                    if( actionMenu.labels.equals( buyCancelActions ) ) {
                        if( menuType == 2 ) {
                            itemSlot = shopMenu.getSelected();
                            byte itemId =
                                    specialShopItemIds[itemSlot];
                            // The special shop sells bundleSizes[i] units of specialShopItemIds[i] per
                            // purchase, e.g. 8 units for index 0. Nothing is added unless the bag
                            // has room for all of them and canPay passes.
                            if( ensureBagSpace(bundleSizes[itemSlot]) &&
                                    GameText.canPay( 0x0 ) ) {
                                String strEventId = "" + itemId + ",";
                                GameText.eventLog = GameText.eventLog + strEventId;
                                voucherCount += 50;
                                for( int i = 0; i < bundleSizes[ itemSlot ]; i++ ) {
                                    addItem( itemId , false );
                                }

                                bagMenu.images = selectImages( bagItemIds );
                                 saveRecord();
                            }
                            repaint();
                            if ( gameMenu != null ) {
                                gameMenu = null;
                            }
                            actionMenu = null;
                            shopMenu.focus();
                            break;
                        }                        
                        byte itemId = shopItemIds[ shopMenu.getSelected() ];
                        // 银钱是否足够
                        if( player.money >= getScaledStat(itemId, 2, 0) ) {
                            itemSlot = addItem( itemId , false );
                            // 背包未满
                            if( itemSlot >= 0 ) {
                                player.money -=
                                        getScaledStat(itemId, 2, 0);
                                bagItemTiers[itemSlot] = 0;
                            }
                            bagMenu.images =
                                    selectImages(bagItemIds);
                        } else {
                            showTextDialog("金钱不足！", 500, false);
                        }
                        refreshHud();
                        actionMenu = null;
                        shopMenu.focus();
                        break;    
                    }
                    if( actionMenu.labels.equals( sellCancelActions ) ) {
                        // The paid shelf buys nothing back.
                        if( menuType == 2 ) {
                            showTextDialog( "本店不收，请回村看看！" , 2000 , false );
                            break;
                        }
                        itemSlot = bagMenu.getSelected();
                        // Selling gives half the tier price. A price of 100 at tier 1 is 150, so
                        // 75.
                        player.money +=
                                getScaledStat(bagItemIds[itemSlot], 2, bagItemTiers[itemSlot]) / 2;
                        bagItemIds[ itemSlot ] = -1;
                        bagItemTiers[ itemSlot ] = 0;
                        bagMenu.images[ itemSlot ] = null;
                        refreshHud();

                        actionMenu = null;
                        bagMenu.focus();
                    }
                    break;
                }
                // 丢弃或取消
                case 1 : {
                    // 使用、丢弃
                    if( actionMenu.labels.equals( useDropActions ) ) {
                        int itemSlot = bagMenu.getSelected();
                        // The tier scales the requirement too. A requirement of 4 at tier 1
                        // becomes 6, which counts as bound.
                        if( getScaledStat(bagItemIds[itemSlot], 3, bagItemTiers[itemSlot]) > 5 ||
									bagItemIds[itemSlot] >= 54 ) {
                            // 不可放弃
                            showTextDialog( "此装备与灵魂绑定，不可丢弃！" , 2000 , false );
                            bagMenu.focus();
                            
                        } else {
                            bagItemIds[ bagMenu.getSelected() ] = -1;
                            bagItemTiers[ bagMenu.getSelected() ] = 0;
                            bagMenu.images[ bagMenu.getSelected() ] = null;
                            bagMenu.focus();
                            refreshHud();
                        }
                    } else if( actionMenu.labels.equals( unequipDropActions ) ) {
                        int itemSlot = equipMenu.getSelected();
                        if( getScaledStat(equipIds[itemSlot], 3, equipLevels[itemSlot]) > 5 ||
									equipIds[itemSlot] >= 54 ) {
                            // 不可放弃
                            showTextDialog( "此装备与灵魂绑定，不可丢弃！" , 2000 , false );
                            equipMenu.focus();
                        } else {
                            equipLevels[ equipMenu.getSelected() ] = 0;
                            equipIds[ equipMenu.getSelected() ] = -1;
                            equipMenu.images[ equipMenu.getSelected() ] = null;
                            equipMenu.focus();
                        }
                    } else if( actionMenu.labels.equals( buyCancelActions ) ) {
                        shopMenu.focus();
                    } else if( actionMenu.labels.equals( sellCancelActions ) ) {
                        bagMenu.focus();
                    }
                    actionMenu = null;
                    break;
                }
            }
        }
    }

  static String statusText;

  // Checks for enough free bag slots and tells the player when the bag is full.
  public boolean ensureBagSpace(int requiredSlots) {
    int free = 0;
    for (int i = 0; i < bagItemIds.length; i++) {
      if (bagItemIds[i] == -1) {
        free++;
      }
    }
    if (free >= requiredSlots) {
      return true;
    }
    showTextDialog("物品箱已满", 1000, false);
    if (bagItemIds.length < 48) {
      showBanner(2);
    }
    return false;
  }

  /**
   * Counts slots holding -1 and reports whether at least requiredSlots are free, with no message.
   */
  public boolean hasBagSpace(int requiredSlots) {
    int free = 0;
    for (int i = 0; i < bagItemIds.length; i++) {
      if (bagItemIds[i] == -1) {
        free++;
      }
    }
    if (free >= requiredSlots) {
      return true;
    }
    return false;
  }

  /**
   * True when 1 to 3 slots are free. It shows banner 7 only while lowBagWarned is set.
   */
  public boolean checkBagLow() {
    int free = 0;
    for (int i = 0; i < bagItemIds.length; i++) {
      if (bagItemIds[i] == -1) {
        free++;
      }
    }
    if (free <= 3 && free > 0) {
      if (lowBagWarned) {
        showBanner(7);
      }
      return true;
    }
    return false;
  }

  /**
   * A negative sign reverses an equipped item's bonus using its equipLevels tier; a positive sign
   * applies a bag item's bonus using its bagItemTiers tier. Stat field 1 at 0 makes the item change
   * current hp, mana and stamina, which are capped at their maxima; otherwise it changes the maxima.
   */
  private void applyItemEffect(int itemId, int sign, int slot) {
    byte tier;
    if (sign < 0) {
      tier = equipLevels[slot];
    } else {
      tier = bagItemTiers[slot];
    }
    // Field 1 at 0 marks a consumable.
    if (getScaledStat(itemId, 1, 0) == 0) {
      restoreHp(sign * getScaledStat(itemId, 4, tier));
      restoreMp(sign * getScaledStat(itemId, 5, tier));
      restoreStamina(sign * getScaledStat(itemId, 9, tier));
    } else {
      player.maxHp += sign * getScaledStat(itemId, 4, tier);
      player.maxMana += sign * getScaledStat(itemId, 5, tier);
      player.maxStamina += sign * getScaledStat(itemId, 9, tier);
    }
    player.attack += sign * getScaledStat(itemId, 6, tier);
    player.defense += sign * getScaledStat(itemId, 7, tier);
    player.hitRate += sign * getScaledStat(itemId, 8, tier);
    if (player.hitRate > 100) {
      player.hitRate = 100;
    }
    return;
  }

  /**
   * Parameters come in the order y, x, height, width. Edges are inclusive, so boxes that only
   * touch count as overlapping.
   */
  public static boolean rectsOverlap(int y1, int x1, int h1, int w1, int y2, int x2, int h2, int w2) {
    if (x2 + w2 >= x1 && x2 <= x1 + w1 && y2 + h2 >= y1 && y2 <= y1 + h1) {
      return true;
    }
    return false;
  }

  /**
   * Checks in order: at max level, no points for a learned selected skill, level too low for an
   * unlearned skill, otherwise upgradable.
   */
  private String getUpgradeStatus(int skillId) {
    if (skillLevels[skillId] >= getDataValue(skillId, 4)) {
      return levelUpMessages[1];
    }
    if (player.skillPoints < 1 && skillLevels[skillMenu.getSelected()] > 0
        && skillLevels[skillId] < getDataValue(skillId, 4)) {
      return levelUpMessages[3];
    }
    if (skillLevels[skillId] <= 0 && player.level < getDataValue(skillId, 3)) {
      return levelUpMessages[2];
    }
    return levelUpMessages[0];
  }

  /**
   * The power compounds by field 7 percent for every level above 1, and it is truncated at each
   * step. Example: base 100, field 7 = 10, level 3 gives 100, then 110, then 121. Levels 0 and 1
   * give the base.
   */
  public int getSkillPower(int skillId) {
    int power = getDataValue(skillId, 6);
    for (int l = 1; l < skillLevels[skillId]; l++) {
      power = power * (100 + getDataValue(skillId, 7)) / 100;
    }
    return power;
  }

  /**
   * Builds the detail dialog for the selected skill and sets the flags that decide what confirm
   * does.
   */
  private void showSkillDetail() {
    int slot = skillMenu.getSelected();
    String text = "";
    String[] buttons = new String[3];
    boolean wideBoldLabel = false;
    // A description longer than one character replaces the stats, and no buy option is offered.
    if (skillDescs[slot].length() > 1) {
      text += skillDescs[slot];
      buttons[0] = getUpgradeStatus(slot);
      buttons[1] = "";
      buttons[2] = "";
      showBuyHint = false;
      needsUnlock = false;
      this.canLearn = false;
    } else {
      if (skillLevels[slot] > 0) {
        text += (skillDetailLabels[1] + ":" + skillLevels[slot] + "\n");
        if (skillLevels[slot] == getDataValue(slot, 4)) {
          buttons[0] = getUpgradeStatus(slot);
          buttons[1] = "";
          buttons[2] = "";
          showBuyHint = false;
          needsUnlock = false;
          this.canLearn = false;
        } else if (player.skillPoints >= 1) {
          buttons[0] = getUpgradeStatus(slot);
          buttons[1] = "";
          buttons[2] = "";
          showBuyHint = false;
          needsUnlock = false;
          this.canLearn = false;
        } else {
          // A learned skill with no points left offers buying 3 points.
          buttons[0] = getUpgradeStatus(slot);
          buttons[1] = "信息费2元/次获得3个";
          buttons[2] = "按确认键购买";
          showBuyHint = true;
          needsUnlock = false;
          this.canLearn = false;
        }
      } else {
        // An unlearned skill whose level requirement is met can be learned for free.
        if (player.level >= getDataValue(slot, 3)) {
          buttons[0] = getUpgradeStatus(slot);
          buttons[1] = "";
          buttons[2] = "";
          showBuyHint = false;
          needsUnlock = false;
          this.canLearn = true;
        } else {
          // Below the required level, the skill can be unlocked for a payment. wideFont turns on
          // the fee notice.
          wideBoldLabel = true;
          buttons[0] = getUpgradeStatus(slot);
          buttons[1] = "信息费2元/次永久开启";
          buttons[2] = "按确认键开启";
          this.canLearn = false;
          showBuyHint = false;
          needsUnlock = true;
        }
      }
      if (getDataValue(slot, 5) > 0) {
        text += (skillDetailLabels[3] + ":" + getDataValue(slot, 5));
      }
      // Effect types 0 to 4 choose the label for the power value: damage, hp, mana, stamina or
      // all.
      int effectType = getDataValue(slot, 8);
      if (effectType <= 0 && getDataValue(slot, 6) > 0) {
        text += ("\n" + skillDetailLabels[4] + ":" + getSkillPower(slot));
      } else if (effectType == 1 && getDataValue(slot, 6) > 0) {
        text += ("\n" + skillDetailLabels[5] + ":" + getSkillPower(slot));
      } else if (effectType == 2 && getDataValue(slot, 6) > 0) {
        text += ("\n" + skillDetailLabels[6] + ":" + getSkillPower(slot));
      } else if (effectType == 3 && getDataValue(slot, 6) > 0) {
        text += ("\n" + skillDetailLabels[7] + ":" + getSkillPower(slot));
      } else if (effectType == 4 && getDataValue(slot, 6) > 0) {
        text += ("\n" + skillDetailLabels[8] + ":" + getSkillPower(slot));
      }
    }
    skillDetailMenu = new ImageGrid(skillNames[slot] + "\n" + text, buttons, 0, 0, buttons.length, 1, 100);
    skillDetailMenu.textColor = 16777215;
    skillDetailMenu.setVisible(true);
    skillDetailMenu.wideFont = wideBoldLabel;
    skillDetailMenu.centerVertically();
    skillDetailMenu.selected = -1;
    skillDetailMenu.focus();
  }

  /**
   * Builds the item dialog for id with actions that fit the focused grid and the shop state.
   */
  private void showItemActions(int id) {
    int priceDivisor = 1;
    byte tier = 0;
    String[] actions;
    if (this.bagMenu.isFocused()) {
      if (!this.shopOpen) {
        // Synthesis is offered only while synthesisMode is set, the item's field 1 is positive and
        // its tier is below 4.
        if (this.synthesisMode && getScaledStat(id, 1, 0) > 0) {
          if (bagItemTiers[this.bagMenu.getSelected()] < 4) {
            actions = combineDropActions;
          } else {
            actions = useDropActions;
          }
        } else {
          actions = useDropActions;
        }
      } else {
        actions = sellCancelActions;
        // Selling shows half the price, matching what the sell action pays.
        priceDivisor = 2;
      }
      tier = bagItemTiers[this.bagMenu.getSelected()];
    } else {
      if (!this.shopOpen) {
        actions = unequipDropActions;
        tier = equipLevels[this.equipMenu.getSelected()];
      } else {
        actions = buyCancelActions;
      }
    }
    String text = "";
    for (int i = 0; i < itemStatFields.length; ++i) {
      int value;
      // Field 3, the level requirement, is listed at tier 0, and the other fields at the item's
      // tier.
      if (i == 0) {
        value = getScaledStat(id, itemStatFields[i], 0);
      } else {
        value = getScaledStat(id, itemStatFields[i], tier);
      }
      if (value > 0) {
        text += (upgradeLabels[itemStatFields[i] - 3] + ":" + value + "\n");
      }
    }
    String description;
    if (text.length() <= 1) {
      description = this.armDescs[id];
    } else {
      // The trailing newline is dropped.
      description = text.substring(0, text.length() - 1);
    }
    String[] tierNames = new String[] {"青铜装备", "水晶装备", "黄金装备", "暗金装备"};
    String message;
    if (!this.shopOpen) {
      if (tier == 0) {
        message = this.itemNames[id] + '\n' + description;
      } else {
        // Tiers 1 to 4 show a tier name from tierNames[tier - 1].
        message = this.itemNames[id] + '\n' + tierNames[tier - 1] + '\n' + description;
      }
    } else {
      if (tier == 0) {
        if (priceDivisor == 1 && menuType == 2) {
          int bundleCount;
          // These counts repeat bundleSizes by item id. Ids 1 and 3 sit at shelf 0 and 1 (8 each),
          // 4 at shelf 2 (5), 5 and 35 at shelf 3 and 4 (4 each), 59 at shelf 5 and 39 at shelf 6
          // (2 each).
          if (id == 39) {
            bundleCount = 2;
          } else if (id == 59) {
            bundleCount = 2;
          } else if (id == 1 || id == 3) {
            bundleCount = 8;
          } else if (id == 5 || id == 35) {
            bundleCount = 4;
          } else if (id == 4) {
            bundleCount = 5;
          } else {
            bundleCount = 1;
          }
          message = this.itemNames[id] + "\n" + "价格:" + GameText.priceLabel + "/次，" + "获得" + bundleCount + "个\n" + description;
        } else {
          message = this.itemNames[id] + "\n" + "价格:" + (getScaledStat(id, 2, tier) / priceDivisor) + "金币" + '\n' + description;
        }
      } else {
        if (menuType == 2) {
          int bundleCount;
          if (id == 39) {
            bundleCount = 2;
          } else if (id <= 5) {
            bundleCount = this.bundleSizes[id];
          } else {
            bundleCount = 1;
          }
          message = this.itemNames[id] + "\n" + "价格:" + GameText.priceLabel + "/次，" + "获得" + bundleCount + "个\n" + description;
        } else {
          message = this.itemNames[id] + "\n" + "价格:" + (getScaledStat(id, 2, tier) / priceDivisor) + "金币" + '\n' + description;
        }
      }
    }
    this.actionMenu = new ImageGrid(message, actions, 0, 3, 2, 1, 100);
    this.actionMenu.centerVertically();
    this.actionMenu.resetSelection();
    this.actionMenu.centerText = 1;
    // Text colour follows the tier.
    this.actionMenu.textColor = this.actionMenu.colorFor(tier);
    this.actionMenu.focus();
  }

  public void restoreHp(int amt) {
    player.hp += amt;
    if (player.hp > player.maxHp) {
      player.hp = player.maxHp;
    }
    return;
  }

  public void restoreStamina(int amt) {
    player.stamina += amt;
    if (player.stamina > player.maxStamina) {
      player.stamina = player.maxStamina;
    }
    return;
  }

  public void restoreMp(int amt) {
    player.mana += amt;
    // Mana is capped at maxMana like hp and stamina.
    if (player.mana >= player.maxMana) {
      player.mana = player.maxMana;
    }
    return;
  }

  public void refreshScreen() {
    repaint();
    serviceRepaints();
    return;
  }

  public void updateGameTick() {
    if (scriptState != 5) {
      return;
    }
    // Only the first set flag acts. spawnCounter and elapsed advance only when no movement flag is set,
    // while the player's timers tick every time in state 5.
    if (downHeld) {
      // movePlayer takes screen directions: 1 up, 2 right, 3 down, 4 left.
      movePlayer(3);
    } else if (upHeld) {
      movePlayer(1);
    } else if (rightHeld) {
      movePlayer(2);
    } else if (leftHeld) {
      movePlayer(4);
    } else if (autoWalking) {
      spawnCounter += 1;
      elapsed += 1;
    }
    player.updateTimers();
    return;
  }

  /**
   * Moves one monster a step. It returns true only when the monster is pressed against the player
   * and may strike.
   */
  public boolean moveMonster(Unit monster) {
    byte savedDir = 0;
    monster.updateTimers();
    if (!monster.active) {
      return false;
    }
    // Distances are whole tiles. The monster faces the player when within 4 tiles on one axis.
    int distX = Math.abs(monster.worldX - player.worldX) / this.tileWidth;
    int distY = Math.abs(monster.worldY - player.worldY) / this.tileHeight;
    savedDir = monster.facing;
    if (distX <= 4 && distX > 0) {
      if (monster.worldX > player.worldX) {
        monster.setDirection(2);
      } else if (monster.worldX < player.worldX) {
        monster.setDirection(4);
      }
      // Strong monsters (hp 1000 and up horizontally, 5000 and up vertically) sometimes start a
      // long action, shorter for higher attack: attack 300 gives 1400.
      if (Math.abs(Screen.random.nextInt()) % 17 == 1 && monster.attack > 0 && monster.hp >= 1000) {
        monster.startAction((byte) 2, 2000 - monster.attack * 2);
      }
    } else if (distY <= 4 && distY > 0) {
      if (monster.worldY > player.worldY) {
        monster.setDirection(3);
      } else if (monster.worldY < player.worldY) {
        monster.setDirection(1);
      }
      if (Math.abs(Screen.random.nextInt()) % 18 == 1 && monster.attack > 0 && monster.hp >= 5000) {
        monster.startAction((byte) 2, 2000 - monster.attack * 2);
      }
    }
    if (!canMove(monster)) {
      if (!blocked && touchedPlayer) {
        // Blocked by nothing with an id, the monster takes back its old facing and turns at
        // random.
        if (collidedId <= 0) {
          monster.facing = savedDir;
          randomizeDirection(monster, 1);
          return false;
        }
        // About one frame in six, since the remainder can also be negative, the monster starts a
        // short action against the player.
        if (Screen.random.nextInt() % 3 == 1 && monster.attack > 0) {
          monster.startAction((byte) 1, 200);
        }
        return true;
      } else {
        // A chance of 1 always rolls a new direction, and the monster steps only if that way is
        // free.
        randomizeDirection(monster, 1);
        if (canMove(monster)) {
          advanceSprite(monster);
        }
      }
    } else {
      advanceSprite(monster);
    }
    if (monster.active) {
      // Roughly one frame in thirty, an active monster turns at random.
      randomizeDirection(monster, 30);
    }
    return false;
  }

  private void toggleMenuState() {
    this.accum = 0;
    this.messageDialog = null;
    scriptState = 3;
    // Event 55 always forces gameState 55 and rewrites previousState to 11. Other events toggle
    // gameState between previousState and 11.
    if (previousState == 55) {
      this.gameMenu = null;
      gameState = 55;
      previousState = 11;
    } else {
      if (gameState == previousState) {
        gameState = 11;
      } else {
        gameState = previousState;
      }
    }
    refreshScreen();
    return;
  }

  public void drawScrollDialog(Graphics g, String title, String text, int width, int height, int direction) {
    if (title == null || text == null) {
      return;
    }
    int dialogX = (Screen.screenWidth - width) / 2;
    int dialogY = (Screen.screenHeight - height) / 2;
    boolean before = true;
    boolean after = true;
    int lineColor = 16777215;
    int visibleLines = 0;
    this.dialogX = dialogX;
    this.dialogY = dialogY;
    this.dialogWidth = width;
    this.dialogHeight = height;
    this.contentX = dialogX + 3;
    // Content starts below the title panel, which is one line plus 10 px tall.
    this.contentY = dialogY + 3 + this.lineHeight + 10;
    this.contentWidth = width - 6;
    this.contentHeight = dialogY + height - (dialogY + this.lineHeight + 16);
    String[] lines = this.wrapText(text, this.dialogWidth - 40);
    switch (direction) {
      case 2:
        // count how many lines fit in the content area
        for (; (this.lineHeight + 3) * visibleLines < this.contentHeight - this.lineHeight * 2; ++visibleLines) {
        }
        break;
    }
    int textLeft = dialogX + 10;
    int textOffsetY = this.lineHeight + 18;
    this.drawPanel(g, dialogX, dialogY, width, height, false);
    this.drawPanel(g, dialogX + 3, dialogY + 3, width - 6, this.lineHeight + 10, false);
    this.drawPanel(g, this.contentX, this.contentY, this.contentWidth, this.contentHeight, false);
    this.drawOutlinedString(g, title, dialogX + (width - Screen.font.stringWidth(title)) / 2, dialogY + 7, 16776960, 0);
    // The cursor is clamped so the last page stays full, and the arrows hide at either end.
    if (this.cursor >= lines.length - visibleLines) {
      this.cursor = lines.length - visibleLines;
      after = false;
    }
    if (this.cursor <= 0) {
      this.cursor = 0;
      before = false;
    }
    int lineCount = lines.length;
    int arrowSize = 10;
    int scrollHeightDiff = visibleLines * (this.lineHeight - 1);
    int scrollBoxX = dialogX + width - 11;
    // The thumb moves cursor * scrollHeightDiff / (lineCount - visibleLines); the divisor is
    // forced to 1 when every line fits, to avoid dividing by zero.
    int scrollBoxY = dialogY + 3 + textOffsetY + this.cursor * scrollHeightDiff / (lineCount - visibleLines == 0 ? 1 : lineCount - visibleLines);
    if (lineCount > visibleLines) {
      g.setColor(5908736);
      g.fillRect(scrollBoxX, scrollBoxY, 3, arrowSize);
      g.setColor(16777108);
      g.drawRect(scrollBoxX, dialogY + 3 + textOffsetY, 3, scrollHeightDiff + arrowSize);
      g.setColor(5908736);
      int arrowOffset;
      if (before != false) {
        for (arrowOffset = 0; arrowOffset < 3; ++arrowOffset) {
          g.drawLine(scrollBoxX + arrowOffset, dialogY + 1 + textOffsetY - arrowOffset,
                  scrollBoxX + 3 - arrowOffset, dialogY + 1 + textOffsetY - arrowOffset);
        }
      }
      if (after != false) {
        for (arrowOffset = 0; arrowOffset < 3; ++arrowOffset) {
          g.drawLine(scrollBoxX + arrowOffset, dialogY + 5 + textOffsetY + scrollHeightDiff + arrowSize + arrowOffset,
                  scrollBoxX + 3 - arrowOffset, dialogY + 5 + textOffsetY + scrollHeightDiff + arrowSize + arrowOffset);
        }
      }
    }
    // Only direction 2 sets visibleLines. Any other value leaves it 0 and draws no text. Lines are
    // lineHeight + 3 apart, so 12 px glyphs give 15 px.
    int textBaseY = dialogY - this.cursor * (this.lineHeight + 3);
    for (int i = this.cursor; i < this.cursor + visibleLines; ++i) {
      if (i < lines.length) {
        g.setColor(lineColor);
        g.drawString(lines[i], textLeft, textOffsetY + textBaseY + i * (this.lineHeight + 3), 0);
      }
    }
    return;
  }






















































































  private boolean overlayVisible;







  /**
   * This draws the screen chosen by the static gameState. Each case paints its own background
   * and menus, and the hud is drawn last.
   */
  public void paint(Graphics graphics) {
    graphics.setFont(font);
    switch (gameState) {
      case 11:
      case 16:
      case 18:
      case 42:
      case 43:
      case 49:
      case 55:
      case 98:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The scene is drawn only after a level has set the tile sizes.
        if (tileWidth != 0 && tileHeight != 0 && gameState != 13) {
          renderScene(graphics);
          int effectCount = effects.size();
          int spriteCount = sprites.size();
          int[] depths = new int[spriteCount];
          int[] order = new int[spriteCount];
          int firstPass = 1;
          // The player's depth seeds the sort, and the others are read during the first pass.
          Unit first = (Unit) sprites.elementAt(0);
          depths[0] = first.worldY + first.boxHeight;
          order[0] = 0;
          int drawCount = 0;
          // selection sort by depth while drawing, so lower sprites are drawn over higher ones
          for (int i = 0; i < spriteCount; i++) {
            if (i < spriteCount - 1) {
              int minDepth = depths[i];
              int minIndex = order[i];
              int minPos = i;
              for (int j = i + 1; j < spriteCount; j++) {
                if (firstPass != 0) {
                  Unit unit = (Unit) sprites.elementAt(j);
                  depths[j] = unit.worldY + unit.boxHeight;
                  order[j] = j;
                }
                // Depth is worldY + boxHeight. The strict < means equal depths keep their
                // current order. For example, depths {40, 10, 25} draw as indexes 1, 2, 0.
                if (depths[j] < minDepth) {
                  minDepth = depths[j];
                  minIndex = order[j];
                  minPos = j;
                }
              }
              firstPass = 0;
              depths[minPos] = depths[i];
              depths[i] = minDepth;
              order[minPos] = order[i];
              order[i] = minIndex;
            }
            Unit unit = (Unit) sprites.elementAt(order[i]);
            if (unit.active && isInView(unit)) {
              unit.draw(graphics, cameraX, cameraY);
              // Captions are drawn right after their unit so later units can cover them.
              if (unit.isCaptionShowing()) {
                unit.drawCaption(graphics);
              }
            }
          }
          // The companion icon sits 20 px right of the player and alternates two frames with
          // frameTick. Facing 1 uses icons 0–1, facing 3 uses 2–3, and facings 2 and 4 use 4–5.
          // Facing 4 draws the frames mirrored. attackPetFrames needs at least six images.
          if (!attackPetDead) {
            if (player.facing == 3) {
              graphics.drawImage(attackPetFrames[frameTick % 2 + 2], player.posX + 20, player.posY, 0);
            } else if (player.facing == 4) {
              Screen.drawRegion(graphics, attackPetFrames[frameTick % 2 + 4], 0, 0, attackPetFrames[frameTick % 2 + 4].getWidth(),
                  attackPetFrames[frameTick % 2 + 4].getHeight(), Sprite.TRANS_MIRROR, player.posX + 20, player.posY);
            } else if (player.facing == 1) {
              graphics.drawImage(attackPetFrames[frameTick % 2], player.posX + 20, player.posY, 0);
            } else if (player.facing == 2) {
              graphics.drawImage(attackPetFrames[frameTick % 2 + 4], player.posX + 20, player.posY, 0);
            }
          }
          if (!guardPetDead) {
            // This needs maxHp of at least 5, otherwise step is 0 and the width divides by zero.
            // The width is not clamped. For example, maxHp 100 gives a step of 20, so a reserve of
            // 10 draws 15 * 10 / 20 = 7 px and one of 20 fills 15 px.
            int step = player.maxHp / 5;
            graphics.setColor(16776960);
            graphics.fillRect(player.posX - 15, player.posY - 5, 15 * guardPetReserve / step, 3);
            // This follows the same facing-to-icon mapping as above, but the icon is placed 20 px
            // left of the player and guardPetFrames needs at least six images.
            if (player.facing == 3) {
              graphics.drawImage(guardPetFrames[frameTick % 2 + 2], player.posX - 20, player.posY, 0);
            } else if (player.facing == 4) {
              Screen.drawRegion(graphics, guardPetFrames[frameTick % 2 + 4], 0, 0, guardPetFrames[frameTick % 2 + 4].getWidth(),
                  guardPetFrames[frameTick % 2 + 4].getHeight(), Sprite.TRANS_MIRROR, player.posX - 20, player.posY);
            } else if (player.facing == 1) {
              graphics.drawImage(guardPetFrames[frameTick % 2], player.posX - 20, player.posY, 0);
            } else if (player.facing == 2) {
              graphics.drawImage(guardPetFrames[frameTick % 2 + 4], player.posX - 20, player.posY, 0);
            }
          }
          // Effects are drawn after all sprites and pets, so they stay on top.
          for (int i = 0; i < effectCount; i++) {
            ParticleEffect effect = (ParticleEffect) effects.elementAt(i);
            if (!effect.finished) {
              effect.render(graphics, cameraX, cameraY);
            }
          }
        }
        if (this.popupMenu != null && this.popupShown)
          this.popupMenu.paint(graphics);
        if (this.gameMenu != null)
          this.gameMenu.paint(graphics);
        if (this.chapterMenu != null)
          this.chapterMenu.paint(graphics);
        if (this.optionsMenu != null)
          this.optionsMenu.paint(graphics);
        if (this.petMenu != null)
          this.petMenu.paint(graphics);
        // The message and the item tip stay only while frameTick is below 80.
        if (this.frameTick < 80 && this.placeName != null) {
          graphics.setFont(font);
          drawOutlinedString(graphics, this.placeName, 2, 20, 0, 16711680);
          drawOutlinedString(graphics, superItemTip, 2, 2, 0, 16776960);
        }
        drawStatusBar(graphics);
        // labelTimer picks a band. Below 20 it centres the attack-mode name, indexed by
        // player.attackMode. From 20 to 39 it shows lootMessage at the right. From 40 on it clears
        // lootMessage.
        if (this.labelTimer < 20) {
          graphics.setColor(16777215);
          graphics.drawString(this.skillNames[player.attackMode],
              (screenWidth - font.stringWidth(this.skillNames[player.attackMode])) / 2,
              screenHeight - this.panelHeight - 4, Graphics.TOP | Graphics.LEFT);
        } else if (this.labelTimer >= 20 && this.labelTimer < 40) {
          drawOutlinedString(graphics, this.lootMessage, screenWidth - font.stringWidth(this.lootMessage) - 10,
              screenHeight - this.panelHeight - 10, 0, 16777215);
        } else {
          this.lootMessage = "";
        }
        if (this.minimapShown) {
          if (this.minimapUnlocked) {
            // minimap in the top right corner, two pixels per tile
            int left = screenWidth - (this.mapWidth + 40);
            int top = 10;
            for (int row = 0; row < this.mapHeight; row++) {
              for (int col = 0; col < this.mapWidth; col++) {
                // Green marks cells of the minimap tile id, and red marks cells with a negative
                // byte on either layer, which isWalkable treats as blocked.
                if (getLayerValue(col, row, 0) == this.minimapTileId) {
                  graphics.setColor(16777215);
                  graphics.setColor(65280);
                  graphics.fillRect(col * 2 + left, row * 2 + top, 1, 1);
                }
                if (getMapByte(this.mapWidth * row + col, 1) < 0
                    || getMapByte(this.mapWidth * row + col, 0) < 0) {
                  graphics.setColor(16711680);
                  graphics.fillRect(col * 2 + left, row * 2 + top, 1, 1);
                }
              }
            }
            graphics.setColor(255);
            // The player's dot uses a fixed 16 px tile and sits one row below its tile.
            graphics.fillRect(player.worldX / 16 * 2 + left, (player.worldY / 16 + 1) * 2 + top, 3, 3);
          } else {
            // Clearing minimapShown makes the notice show once per request instead of every frame.
            showTextDialog("缩略地图未开启！", 1000, true);
            this.minimapShown = false;
          }
        }
        if (gameState == 55 && this.superItemMenu != null)
          this.superItemMenu.paint(graphics);
        // The tip banner is never drawn on 128 px wide screens.
        if (flags[2] > 0 && screenWidth != 128)
          drawBanner(graphics);
        break;
      case 13: {
        // The loading runner frames load on first use and are released by script command 'I'.
        if (this.frames == null)
          this.frames = splitFrames(commonPack.loadImage("/m5.png"), 29, 32);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        String str = "加载中...";
        int textX = (screenWidth - font.stringWidth(str)) / 2;
        graphics.drawString(str, textX - 10, screenHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);
        // The early return guards the divisions by loadingLineCount below. It also skips the hud
        // painting at the end of paint.
        if (this.loadingLineCount <= 0)
          return;
        // For example, queueIndex 3 of loadingLineCount 12 gives 25%, and the bar fill is 3 * 98 / 12 =
        // 24.
        int percent = 100 * queueIndex / this.loadingLineCount;
        if (percent >= 100)
          percent = 100;
        int barX = 38;
        // Bar positions for 128, 240 and 208 px screens. Others use 38.
        if (screenWidth == 128)
          barX = 14;
        if (screenWidth == 240)
          barX = 70;
        if (screenWidth == 208)
          barX = 54;
        graphics.drawString(new StringBuffer().append(percent).append("%").toString(), textX + 50,
            screenHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawRect(barX, screenHeight / 2, 100, 5);
        graphics.setColor(16711680);
        int fill = queueIndex * 98 / this.loadingLineCount;
        if (fill > 98)
          fill = 98;
        // The bar and runner show only when more than five lines come before the end of loading.
        if (this.loadingLineCount > 5) {
          graphics.fillRect(2 + barX, screenHeight / 2 + 2, fill - 2, 2);
          graphics.drawImage(this.frames[queueIndex % 2], fill + 1 + barX, screenHeight / 2 + 20, 0);
        }
        graphics.setColor(16776960);
        graphics.drawString(hintTexts[percent / 50 % 2], screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
        break;
      }
      case 14:
        if (this.messageDialog != null)
          this.messageDialog.paint(graphics);
        break;
      case 15:
        drawPanel(graphics, 0, 0, screenWidth, screenHeight, false);
        graphics.setFont(font);
        // Short or 128 px screens start the text at 10 px, others at 40, with 15 px per line.
        if (screenHeight >= 115 && screenHeight <= 116 || screenWidth == 128) {
          for (int i = 0; i < this.messageLines.length; i++) {
            drawOutlinedString(graphics, this.messageLines[i],
                (screenWidth - font.stringWidth(this.messageLines[i])) / 2, 10 + i * 15, 16776960, 0);
          }
          break;
        }
        for (int i = 0; i < this.messageLines.length; i++) {
          drawOutlinedString(graphics, this.messageLines[i],
              (screenWidth - font.stringWidth(this.messageLines[i])) / 2, 40 + i * 15, 16776960, 0);
        }
        break;
      case 17: {
        renderScene(graphics);
        if (popupMenu != null)
          popupMenu.paint(graphics);
        // bobOffset cycles 1, 2, 3, 0, bobbing the image by 0–3 px. The same counter is shared
        // with cases 101 and 104.
        if (bobOffset++ >= 3)
          bobOffset = 0;
        if (screenWidth == 128) {
          drawPanel(graphics, 0, 0, 128, 128, false);
        } else if (screenWidth == 176) {
          drawPanel(graphics, 25, 28, 128, 138, false);
        } else if (screenWidth == 240) {
          drawPanel(graphics, 10, 28, 220, 160, false);
        } else if (screenWidth == 208) {
          drawPanel(graphics, 40, 28, 128, 143, false);
        } else if (screenHeight >= 115 && screenHeight <= 116) {
          drawPanel(graphics, 0, 0, 128, 116, false);
        }
        statusList.paint(graphics);
        if (statusList.scrollRow == 7) {
          attributeList.paint(graphics);
        }
        int iconX = 28;
        int iconY = 149;
        if (screenWidth == 128) {
          iconX = 5;
          iconY = 115;
        }
        if (screenWidth == 208) {
          iconX += 15;
          iconY += 10;
        }
        if (adImage != null)
          graphics.drawImage(adImage, iconX, iconY + bobOffset, Graphics.TOP | Graphics.LEFT);
        drawStatusBar(graphics);
        break;
      }
      case 24:
        if (this.goldIcon == null)
          this.goldIcon = commonPack.loadImage("/mn.png");
        if (this.healthBarImage == null)
          this.healthBarImage = commonPack.loadImage("/tt.png");
        renderScene(graphics);
        if (this.popupMenu != null && this.popupShown)
          this.popupMenu.paint(graphics);
        if (screenWidth == 128) {
          drawPanel(graphics, 0, 0, 64, 128, false);
          drawPanel(graphics, screenWidth / 2, 0, 64, 128, false);
          // The bag background shows only for the plain bag, not in shops.
          if (menuType == 0)
            drawImage(graphics, this.bgImage, 6, 6);

          graphics.drawImage(this.healthBarImage, screenWidth / 2 + 6, 100, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(16776960);
          if (screenHeight >= 115 && screenHeight <= 116) {
            graphics.drawImage(this.goldIcon, 5, 100, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(String.valueOf(player.money), 20, 100, Graphics.TOP | Graphics.LEFT);
          } else {
            graphics.drawImage(this.goldIcon, 5, 110, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(String.valueOf(player.money), 20, 110, Graphics.TOP | Graphics.LEFT);
          }
        } else if (screenWidth == 176) {
          drawPanel(graphics, 25, 28, 64, 139, false);
          drawPanel(graphics, screenWidth / 2, 28, 64, 139, false);
          if (menuType == 0)
            drawImage(graphics, this.bgImage, 32, 38);

          graphics.drawImage(this.healthBarImage, screenWidth / 2 + 6, 130, Graphics.TOP | Graphics.LEFT);
          graphics.drawImage(this.goldIcon, 32, 146, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(16776960);
          graphics.drawString(String.valueOf(player.money), 48, 150, Graphics.TOP | Graphics.LEFT);
        } else if (screenWidth == 240) {
          drawPanel(graphics, 55, 28, 64, 139, false);
          drawPanel(graphics, screenWidth / 2 + 2, 28, 64, 139, false);
          if (menuType == 0)
            drawImage(graphics, this.bgImage, 62, 38);

          graphics.setColor(16776960);
          graphics.drawImage(this.healthBarImage, screenWidth / 2 + 6, 130, Graphics.TOP | Graphics.LEFT);
          graphics.drawImage(this.goldIcon, 58, 146, Graphics.TOP | Graphics.LEFT);
          graphics.drawString(String.valueOf(player.money), 70, 146, Graphics.TOP | Graphics.LEFT);
        } else if (screenWidth == 208) {
          drawPanel(graphics, 40, 28, 64, 139, false);
          drawPanel(graphics, screenWidth / 2, 28, 64, 139, false);
          if (menuType == 0)
            drawImage(graphics, this.bgImage, 47, 38);

          graphics.drawImage(this.healthBarImage, screenWidth / 2 + 6, 130, Graphics.TOP | Graphics.LEFT);
          graphics.drawImage(this.goldIcon, 47, 146, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(16776960);
          graphics.drawString(String.valueOf(player.money), 63, 146, Graphics.TOP | Graphics.LEFT);
        }
        if (this.bagMenu != null)
          this.bagMenu.paint(graphics);
        if (this.equipMenu != null)
          this.equipMenu.paint(graphics);
        // The shop grid shows only for shop types 1 and 2.
        if (this.shopMenu != null && (menuType == 2 || menuType == 1))
          this.shopMenu.paint(graphics);
        if (this.actionMenu != null)
          this.actionMenu.paint(graphics);
        drawStatusBar(graphics);
        // wideFont on the dialog turns on the scrolling fee notice.
        if (this.actionMenu != null && this.actionMenu.wideFont)
          drawScrollNotice(graphics);
        break;
      case 28: {
        renderScene(graphics);
        if (this.popupMenu != null)
          this.popupMenu.paint(graphics);
        int top = 37;
        int labelOffset = 30;
        if (screenWidth == 128) {
          top = 10;
          labelOffset = 50;
        }
        if (screenHeight >= 115 && screenHeight <= 116)
          top = 0;
        if (screenWidth == 128) {
          drawPanel(graphics, 0, 0, 128, 138, false);
        } else if (screenWidth == 176) {
          drawPanel(graphics, 25, 28, 128, 138, false);
        } else if (screenWidth == 240) {
          drawPanel(graphics, 55, 28, 128, 138, false);
        } else if (screenWidth == 208) {
          drawPanel(graphics, 41, 28, 128, 138, false);
        }
        if (this.skillPageImage != null) {
          drawImage(graphics, this.skillPageImage, screenWidth / 2 - 39, top);
        }

        graphics.setColor(16777215);
        // The skill point count sits 100 px below the top of the page.
        graphics.drawString(new StringBuffer().append("技能点:").append(player.skillPoints).toString(),
            screenWidth / 2 - labelOffset, 100 + top, Graphics.TOP | Graphics.LEFT);
        this.skillMenu.paint(graphics);
        // skillCellX and skillCellY hold 8 positions, so skillLevels must not be longer than 8.
        // Entries with a count of 0 or less get the cursor mark.
        for (int i = 0; i < skillLevels.length; i++) {
          if (skillLevels[i] <= 0)
            drawImage(graphics, this.unlearnedMark, skillCellX[i], skillCellY[i]);
        }
        if (this.skillDetailMenu != null)
          this.skillDetailMenu.paint(graphics);
        drawStatusBar(graphics);
        if (this.skillDetailMenu != null && this.skillDetailMenu.wideFont)
          drawScrollNotice(graphics);
        break;
      }
      case 38:
      case 41:
      case 48:
      case 50:
      case 104:
        // The title background goes under any role, help or options menus that are open.
        drawSplash(graphics);
        if (gameState == 104) {
          this.mainMenu.paint(graphics);
          if (this.bobOffset++ >= 3)
            this.bobOffset = 0;
          if (this.adImage != null)
            graphics.drawImage(this.adImage, screenWidth / 2, screenHeight + this.bobOffset - 18, Graphics.TOP | Graphics.LEFT);
        }
        if (this.helpMenu != null)
          this.helpMenu.paint(graphics);
        if (this.optionsMenu != null)
          this.optionsMenu.paint(graphics);
        if (this.roleMenu != null)
          this.roleMenu.paint(graphics);
        if (this.roleActionMenu != null)
          this.roleActionMenu.paint(graphics);
        break;
      case 39:
        if (this.popupMenu == null && this.gameMenu == null) {
          if (this.helpMenu != null) {
            drawSplash(graphics);
            drawHelp(graphics, true);
            break;
          }
          renderScene(graphics);
          drawHelp(graphics, true);
          break;
        }
        renderScene(graphics);
        if (this.popupMenu != null)
          this.popupMenu.paint(graphics);
        if (this.gameMenu != null)
          this.gameMenu.paint(graphics);
        drawHelp(graphics, true);
        break;
      case 44:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("是否兑换装备？", (screenWidth - font.stringWidth("是否兑换装备？")) / 2,
            screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("是", 5, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("否", screenWidth - 20, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        break;
      case 52: {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        String[] lines = wrapText("游戏暂停按任意键返回\n\n\n如果您在打电话，请在\n挂断电话后返回游戏！\n", screenWidth);
        graphics.setFont(font);
        for (int i = 0; i < lines.length; i++)
          drawOutlinedString(graphics, lines[i], (screenWidth - font.stringWidth(lines[i])) / 2, 80 + i * 15,
              16776960, 0);

        break;
      }
      case 68:
        if (questionMode == 1) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (screenWidth <= 128) {
          this.dialogWidth = 125;
          this.dialogHeight = 100;
        }
        if (screenWidth <= 177 && screenWidth >= 175) {
          this.dialogWidth = 150;
          this.dialogHeight = screenHeight - 50;
        }
        if (screenWidth >= 200) {
          this.dialogWidth = 180;
          this.dialogHeight = screenHeight - 50;
        }
        drawScrollDialog(graphics, questionTitle, questionText, this.dialogWidth, this.dialogHeight, 2);
        if (this.eventDialog != null)
          this.eventDialog.paint(graphics);
        break;
      case 69:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("是否转职？", (screenWidth - font.stringWidth("是否转职？")) / 2, screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("是", 5, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("否", screenWidth - 20, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        break;
      case 78:
        drawShopInfo(graphics);
        break;
      case 80:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("是否开启声音？", (screenWidth - font.stringWidth("是否开启声音？")) / 2,
            screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("是", 5, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("否", screenWidth - 20, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        break;
      case 96:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The panel is painted, and once its marquee flag clears, the soft key labels for buying
        // or reviving are added.
        this.guardPetPanel.paint(graphics);
        if (!this.guardPetPanel.marquee) {
          this.guardPetPanel.paint(graphics);
          graphics.setColor(16777215);
          if (!guardPetOwned) {
            graphics.drawString("召唤", 5, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
            // The label ends 5 px from the right edge.
            graphics.drawString("取消", screenWidth - 5, screenHeight - 20, Graphics.TOP | Graphics.RIGHT);
          } else if (guardPetDead) {
            graphics.drawString("复活", 5, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("取消", screenWidth - 5, screenHeight - 20, Graphics.TOP | Graphics.RIGHT);
          }
        }
        // The pet icon at the top left alternates frames with frameTick.
        graphics.drawImage(guardPetFrames[this.frameTick % 2], 3, 5, 0);
        break;
      case 97:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.attackPetPanel.paint(graphics);
        if (!this.attackPetPanel.marquee) {
          this.attackPetPanel.paint(graphics);
          graphics.setColor(16777215);
          if (!attackPetOwned) {
            graphics.drawString("召唤", 5, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("取消", screenWidth - 5, screenHeight - 20, Graphics.TOP | Graphics.RIGHT);
          } else if (attackPetDead) {
            graphics.drawString("复活", 5, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("取消", screenWidth - 5, screenHeight - 20, Graphics.TOP | Graphics.RIGHT);
          }
        }
        graphics.drawImage(attackPetFrames[this.frameTick % 2], 3, 5, 0);
        break;
      case 100:
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (this.splashImage != null)
          graphics.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 101:
        drawSplash(graphics);
        if (this.bobOffset++ >= 3)
          this.bobOffset = 0;
        if (this.adImage != null)
          graphics.drawImage(this.adImage, screenWidth - 10, screenHeight + this.bobOffset - 18, Graphics.TOP | Graphics.LEFT);
        break;
      case 102:
        if (this.frameCount == 0 || this.frameCount == 2) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          this.helpView.paint(graphics);
        }
        // Requesting another repaint from paint keeps state 102 redrawing every frame.
        repaint();
        break;
      case 108:
        if (this.reviveMenu != null)
          this.reviveMenu.paint(graphics);
        break;
      default:
        break;
    }
    // The hud is drawn last, over every screen.
    if (this.hud != null) {
      if (hud.screenState != 4)
        this.hud.paint(graphics);
    }
  }
	int out;
	int iconFrame;
	private boolean pendingFlag;

	public void drawScrollNotice(Graphics gc)
	{
		String notice = "\u6bcf\u6761\u77ed\u4fe1\u6536\u8d392\u5143,\u4e0d\u542b\u4fe1\u606f\u8d39.";
		// Line height is one wide glyph plus 5 px.
		int lineHeight = Screen.font.charWidth('\u6bcf') + 5;

		// The notice scrolls left by 1 px in state 55, 2 px in state 24, plus 1 px while
		// skillDetailMenu is open.
		if ((skillDetailMenu != null || gameState == 55 || gameState == 24 && menuType == 2) && eventShown)
		{
			gc.setColor(0x797979);
			gc.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			gc.fillRect(0, Screen.screenHeight - lineHeight, Screen.screenWidth, lineHeight);
			gc.setColor(0x000000);
			gc.drawString(notice, noticeX, Screen.screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
			gc.setColor(0xFFFFFF);
			gc.drawString(notice, noticeX + 1, Screen.screenHeight - lineHeight + 1, Graphics.TOP | Graphics.LEFT);
			if(gameState == 55) noticeX--;
			if(gameState == 24) noticeX -= 2;
			if(skillDetailMenu != null) noticeX--;
			// After the text fully leaves on the left, it restarts at mid-screen and stops until
			// eventShown is set again.
			if(noticeX < -Screen.font.stringWidth(notice) - 5)
			{
				noticeX = Screen.screenWidth / 2;
				eventShown = false;
			}
		}
	}

	/**
	 * Draws the bottom bar: potion icons, experience fill, hp and mana fills, and the skill icon.
	 * Pixel positions are fixed for each of the four widths.
	 */
	public void drawStatusBar(Graphics gc)
	{
		if(player == null) return;
		if (Screen.screenWidth == 128)
		{
			// On 128 px screens the bar shows only in play.
			if(gameState != 11) return;
			int h = barImage.getHeight();
			drawImage(gc, barImage, 0, Screen.screenHeight - h);
			if(hpPotionSlot >= 0 && bagItemIds[hpPotionSlot] >= 0)
				gc.drawImage(itemImages[bagItemIds[hpPotionSlot]], 74,
					(Screen.screenHeight - h) + 3, Graphics.TOP | Graphics.LEFT);
			if(mpPotionSlot >= 0 && bagItemIds[mpPotionSlot] >= 0)
				gc.drawImage(itemImages[bagItemIds[mpPotionSlot]], 91, (Screen.screenHeight - h)
					+ 3, Graphics.TOP | Graphics.LEFT);
			// Power fill is experience as a percent of nextLevelExp, capped at 100, then scaled to the bar
			// width for this screen (34, 36, 48 or 45 px). For example, experience 30 of 60 is 50%, which
			// is 17 px here. nextLevelExp, maxHp and maxMana must be nonzero.
			int percent = (100 * player.experience) / nextLevelExp();
			if(percent >= 100) percent = 100;
			int fillWidth = (34 * percent) / 100;
			if(fillWidth < 0) fillWidth = 0;

			if(active) gc.setColor(0x47c900);
			else
				gc.setColor(0xe1db00);
			gc.fillRect(barImages[0].getWidth(), Screen.screenHeight - 14, fillWidth,
				7);
			int barHeight = barImages[0].getHeight();
			// Fill height follows hp. A 28 px bar at 50 of 100 hp fills 14 px.
			drawClippedImage(gc, barImages[0], (barHeight * player.hp)
				/ player.maxHp, 0);
			barHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[1], (barHeight * player.mana)
				/ player.maxMana, Screen.screenWidth
				- barImages[0].getWidth());
			gc.drawImage(attackModeIcon, Screen.screenWidth / 2 - 7,
				(Screen.screenHeight - attackModeIcon.getHeight()) - 4,
				Graphics.TOP | Graphics.LEFT);
		}
		else if (Screen.screenWidth == 176)
		{
			drawImage(gc, barImage, 0, Screen.screenHeight - panelHeight);
			if(hpPotionSlot >= 0 && bagItemIds[hpPotionSlot] >= 0)
				gc.drawImage(itemImages[bagItemIds[hpPotionSlot]], 99,
					(Screen.screenHeight - panelHeight / 2) + 3, Graphics.TOP | Graphics.LEFT);
			if(mpPotionSlot >= 0 && bagItemIds[mpPotionSlot] >= 0)
				gc.drawImage(itemImages[bagItemIds[mpPotionSlot]], 118,
					(Screen.screenHeight - panelHeight / 2) + 3, Graphics.TOP | Graphics.LEFT);
			int percent = (100 * player.experience) / nextLevelExp();
			if(percent >= 100) percent = 100;
			int fillWidth = (36 * percent) / 100;
			if(fillWidth < 0) fillWidth = 0;

			if(active) gc.setColor(0x47c900);
			else
				gc.setColor(0xe1db00);
			gc.fillRect(42, Screen.screenHeight - 14, fillWidth, 6);
			int barHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[0], (barHeight * player.hp)
				/ player.maxHp, 12);
			barHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[1], (barHeight * player.mana)
				/ player.maxMana, Screen.screenWidth
				- barImages[1].getWidth() - 13);
			gc.drawImage(attackModeIcon, 81,
				(Screen.screenHeight - attackModeIcon.getHeight()) - 4,
				Graphics.TOP | Graphics.LEFT);
		}
		else if (Screen.screenWidth == 240)
		{
			drawImage(gc, barImage, 0, Screen.screenHeight - panelHeight);
			if(hpPotionSlot >= 0 && bagItemIds[hpPotionSlot] >= 0)
				gc.drawImage(itemImages[bagItemIds[hpPotionSlot]], 139,
					(Screen.screenHeight - panelHeight / 2) + 5, Graphics.TOP | Graphics.LEFT);
			if(mpPotionSlot >= 0 && bagItemIds[mpPotionSlot] >= 0)
				gc.drawImage(itemImages[bagItemIds[mpPotionSlot]], 158,
					(Screen.screenHeight - panelHeight / 2) + 5, Graphics.TOP | Graphics.LEFT);
			int percent = (100 * player.experience) / nextLevelExp();
			if(percent >= 100) percent = 100;
			int fillWidth = (48 * percent) / 100;
			if(fillWidth < 0) fillWidth = 0;

			if(active) gc.setColor(0x47c900);
			else
				gc.setColor(0xe1db00);
			gc.fillRect(42, Screen.screenHeight - 14, fillWidth, 7);
			int barHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[0], (barHeight * player.hp)
				/ player.maxHp, 13);
			barHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[1], (barHeight * player.mana)
				/ player.maxMana, Screen.screenWidth
				- barImages[1].getWidth() - 13);
			gc.drawImage(attackModeIcon, 113,
				(Screen.screenHeight - attackModeIcon.getHeight()) - 4,
				Graphics.TOP | Graphics.LEFT);
		}
		else if (Screen.screenWidth == 208)
		{

			drawImage(gc, barImage, 0, Screen.screenHeight - panelHeight);
			if(hpPotionSlot >= 0 && bagItemIds[hpPotionSlot] >= 0)
				gc.drawImage(itemImages[bagItemIds[hpPotionSlot]], 113,
					(Screen.screenHeight - panelHeight / 2) + 5, Graphics.TOP | Graphics.LEFT);
			if(mpPotionSlot >= 0 && bagItemIds[mpPotionSlot] >= 0)
				gc.drawImage(itemImages[bagItemIds[mpPotionSlot]], 132,
					(Screen.screenHeight - panelHeight / 2) + 5, Graphics.TOP | Graphics.LEFT);
			int percent = (100 * player.experience) / nextLevelExp();
			if(percent >= 100) percent = 100;
			int fillWidth = (45 * percent) / 100;
			if(fillWidth < 0) fillWidth = 0;

			if(active) gc.setColor(0x47c900);
			else
				gc.setColor(0xe1db00);
			gc.fillRect(42, Screen.screenHeight - 14, fillWidth, 7);
			int barHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[0], (barHeight * player.hp)
				/ player.maxHp, 13);
			barHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[1], (barHeight * player.mana)
				/ player.maxMana, Screen.screenWidth
				- barImages[1].getWidth() - 13);
			gc.drawImage(attackModeIcon, 88,
				(Screen.screenHeight - attackModeIcon.getHeight()) - 3,
				Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the empty backdrop, then clips to the bottom fillHeight rows and draws the full image,
	 * so the fill rises from the bottom.
	 */
	private void drawClippedImage(Graphics g, Image img, int fillHeight, int x)
	{
		int h = img.getHeight() + 1;
		drawImage(g, barImages[2], x, Screen.screenHeight - h);
		g.setClip(x, Screen.screenHeight - fillHeight, img.getWidth(), h);
		drawImage(g, img, x, Screen.screenHeight - h);
		// The full-screen clip is restored for later drawing.
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
	}

	public void movePlayer(int dir)
	{
		// Facing codes run opposite to direction codes, so faceOpposite turns the player toward
		// dir.
		player.faceOpposite(dir);
		// The cell under the centre of the hitbox decides map events.
		int cell = cellIndex(player.worldX + player.hitboxX + player.hitboxW / 2,
			player.worldY + player.hitboxY + player.hitboxH / 2);
		int eventIndex = indexOfEventTag(cell);
		// Trigger a map event once when stepping onto its cell
		if(eventIndex != -1 && lastCellIndex != cell && scriptState == 5)
		{
			parseScript(localPack, new StringBuffer().append("/").append(eventTexts[eventIndex]).toString());
			scriptState = 3;
		}
		lastCellIndex = cell;
		if(gameState == 11)
		{
			// Running at speed 6 costs one stamina per frame. At or below a fifth of maxStamina
			// the player walks at 4. With maxStamina 100 the player runs while stamina is above
			// 20.
			if(player.stamina > 0 && player.moveSpeed == 6) player.stamina--;
			if(player.stamina > player.maxStamina / 5) player.moveSpeed = 6;
			else
				player.moveSpeed = 4;
		}
		if(dir <= 4)
		{
			player.moveDirection = dir;
			if(canMove(player)) scrollIfNeeded(dir);
		}
		else
		{
			// Diagonal move: try each component direction in turn
			player.moveDirection = dir;
			// Diagonal moves (dir above 4) try each of the player's two component directions, then
			// restore the diagonal facing.
			int length = player.directionPair.length;
			for (int i = 0; i < length; ++i)
			{
				player.faceOpposite(player.directionPair[i]);
				if(canMove(player)) scrollIfNeeded(player.directionPair[i]);
			}
			player.setDirection(player.moveDirection);
		}
	}
	
	/**
	 * Tests one step along the unit's facing against the map edge, nine points of the hitbox on
	 * tiles, and nearby sprites. It sets lastCell, blocked, touchedPlayer and collidedId as side
	 * results.
	 */
	public boolean canMove(Unit u)
	{
		lastCell = -1;
		blocked = false;
		touchedPlayer = false;
		int hitLeft = u.worldX + u.hitboxX;
		int hitTop = u.worldY + u.hitboxY;
		int boxLeft = u.worldX;
		int boxTop = u.worldY;
		int step = u.moveSpeed;
		// A diagonal move (moveDirection above 4) halves only the vertical step. Horizontal steps
		// always use the full moveSpeed.
		if(u.moveDirection > 4) step /= 2;
		switch (u.facing)
		{
		case 1:
			hitTop += step;
			boxTop += step;
			break;
		case 2:
			hitLeft -= u.moveSpeed;
			boxLeft -= u.moveSpeed;
			break;
		case 3:
			hitTop -= step;
			boxTop -= step;
			break;
		case 4:
			hitLeft += u.moveSpeed;
			boxLeft += u.moveSpeed;
			break;
		}

		// Leaving the map bounds fails the move. For the unit with spawnIndex 0 it also sets
		// collidedId to -1.
		if(boxLeft < 0 || boxTop < 0 || boxLeft
			+ u.boxWidth >= mapWidth * tileWidth
			|| boxTop + u.boxHeight >= mapHeight
			* tileHeight)
		{
			if(u.spawnIndex == 0) collidedId = -1;
			return false;
		}
		// The nine probes are the top, bottom, left and right middles, the four corners and the
		// centre of the moved hitbox.
		if(!isWalkable(lastCell = cellIndex(hitLeft + u.hitboxW / 2, hitTop)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(hitLeft + u.hitboxW / 2,
			hitTop + u.hitboxH)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(hitLeft, hitTop + u.hitboxH / 2)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(hitLeft + u.hitboxW, hitTop
			+ u.hitboxH / 2)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(hitLeft, hitTop)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(hitLeft + u.hitboxW, hitTop)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(hitLeft + u.hitboxW, hitTop
			+ u.hitboxH)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(hitLeft, hitTop + u.hitboxH)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(hitLeft + u.hitboxW / 2, hitTop
			+ u.hitboxH / 2)))
		{
			blocked = true;
			return false;
		}

		try
		{
			int pathClear = 1;
			int size = sprites.size();
			for (int i = 0; i < size; ++i)
			{
				Unit su = (Unit) sprites.elementAt(i);
				// Only sprites within two tiles on both axes are tested, and the unit never tests
				// itself.
				if(Math.abs(su.worldX - u.worldX) / tileWidth >= 2
					|| Math.abs(su.worldY - u.worldY) / tileHeight >= 2
					|| su.spawnIndex == u.spawnIndex) continue;
				boolean collided = false;
				// Five hitbox points (the corners and centre) are checked against the other
				// sprite.
				if(su.hitTest(hitLeft, hitTop)) collided = true;
				else if(su.hitTest(hitLeft + u.hitboxW, hitTop)) collided = true;
				else if(su.hitTest(hitLeft, hitTop + u.hitboxH)) collided = true;
				else if(su.hitTest(hitLeft + u.hitboxW, hitTop
					+ u.hitboxH)) collided = true;
				else if(su.hitTest(hitLeft + u.hitboxW / 2, hitTop
					+ u.hitboxH / 2)) collided = true;
				if(collided)
				{
					pathClear = 0;
					// A unit that is not kind 1 and hits sprite 0 while talksOnTouch is set and alive, with
					// scriptState at 5, runs that unit's script once. Setting scriptState to 3 stops
					// it from firing again on the next frame.
					if(u.kind != 1 && i == 0 && u.talksOnTouch && u.hp > 0
						&& scriptState == 5)
					{
						touchedPlayer = true;
						collidedId = u.spawnIndex;
						if(player.hp > 0) parseScript(localPack, u.talkScript);
						scriptState = 3;
						break;
					}
					else if(u.kind == 1)
					{
						collidedId = su.spawnIndex;
						Unit tsu = findSpriteById(collidedId);
						if(tsu != null && scriptState == 5 && tsu.talksOnTouch)
						{
							tsu.faceOpposite(player.facing);
							if(player.hp > 0) parseScript(localPack, tsu.talkScript);
							scriptState = 3;
							return false;
						}
					}


					return false;
				}
			}

			return pathClear != 0;
		}

		catch (Exception ex)
		{
			return true;
		}

	}

	/**
	 * Rebuilds each option label as its name plus the on or off suffix from flags[0] to flags[2].
	 */
	public void updateOptionLabels()
	{
		String opt = onOffLabels[0];
		if(flags[0] == 0)
		{
			opt = onOffLabels[1];
		}
		optionsMenu.labels[0] = new StringBuffer().append(optionItems[0])
			.append(opt).toString();
		opt = onOffLabels[0];
		if(flags[1] == 0)
		{
			opt = onOffLabels[1];
		}

		optionsMenu.labels[1] = new StringBuffer().append(optionItems[1])
			.append(opt).toString();
		opt = onOffLabels[0];
		if(flags[2] == 0)
		{
			opt = onOffLabels[1];
		}

		optionsMenu.labels[2] = new StringBuffer().append(optionItems[2])
			.append(opt).toString();
	}

	/**
	 * A chance of 1 always picks a new facing from 1 to 4. A chance of 30 does so about one call
	 * in thirty.
	 */
	public void randomizeDirection(Unit u, int chance)
	{
		int dir = 0;
		if(Screen.random.nextInt() % chance == 0)
			dir = Math.abs(Screen.random.nextInt() % 4) + 1;

		switch (dir)
		{
		case 1:
			u.setDirection(1);
			return;
		case 2:
			u.setDirection(2);
			return;
		case 3:
			u.setDirection(3);
			return;
		case 4:
			u.setDirection(4);
			return;
		}
	}

	public void advanceSprite(Unit u)
	{
		// Only active, hittable units move, and their animation frame wraps at frameCount.
		if(u.active && u.hittable)
		{
			switch (u.facing)
			{
			case 1:
				u.worldY += u.moveSpeed;
				break;
			case 2:
				u.worldX -= u.moveSpeed;
				break;
			case 3:
				u.worldY -= u.moveSpeed;
				break;
			case 4:
				u.worldX += u.moveSpeed;
				break;
			}
			if(++u.animFrame >= u.frameCount) u.animFrame = 0;
		}
	}

	public boolean isWalkable(int index)
	{
		try
		{
			// mapData has a 4-byte header, then 2 bytes per cell. A zero first byte, or a
			// negative byte among the first layerCount bytes, blocks the cell. An index outside
			// the map throws and also counts as blocked.
			if(mapData[index * 2 + 4] == 0) return false;
			for (int i = 0; i < layerCount; ++i)
			{
				if(mapData[index * 2 + i + 4] < 0) return false;
			}

			return true;
		}

		catch (Exception e)
		{
			return false;
		}

	}

	public int cellIndex(int px, int py)
	{
		// 40, 20 with 16 px tiles on a 20-wide map gives 1 * 20 + 2 = 22.
		return (py / tileHeight) * mapWidth + (px / tileWidth);
	}

	public boolean isInView(Unit u)
	{
		// The camera is 0 or negative, so its absolute value is the top-left of the view in map
		// pixels.
		int absX = Math.abs(cameraX);
		int absY = Math.abs(cameraY);
		if(u.worldX + u.boxWidth > absX
			&& u.worldY + u.boxHeight > absY
			&& u.worldX < absX + Screen.screenWidth
			&& u.worldY < absY + Screen.screenHeight) return true;
		return false;
	}

	public boolean isBeyondCenter(int dir)
	{
		// Returns true when the player's centre is at or past the screen middle in the moving
		// direction, which is when the map scrolls instead of the sprite moving. On a 176 px
		// screen, moving right with the centre at 90 scrolls.
		int offX = player.posX + player.boxWidth / 2;
		int offY = player.posY + player.boxHeight / 2;
		int hw = Screen.screenWidth / 2;
		int hh = Screen.screenHeight / 2;
		if(dir == 2)
		{
			if(offX < hw) return false;
			return true;
		}

		else if(dir == 4)
		{
			if(offX > hw) return false;
			return true;
		}

		else if(dir == 3)
		{
			if(offY < hh) return false;
			return true;
		}

		else if(dir == 1)
		{
			if(offY > hh) return false;
			return true;
		}

		return true;
	}

	public Unit findSpriteById(int sid)
	{
		try
		{
			int index = indexOfSpriteById(sid);
			// A missing id gives index -1, which elementAt rejects, so the method returns null.
			return (Unit) sprites.elementAt(index);
		}

		catch (Exception x)
		{
			return null;
		}

	}

	public int indexOfSpriteById(int sid)
	{
		int size = sprites.size();
		Unit us = null;
		for (int i = 0; i < size; ++i)
		{
			us = (Unit) sprites.elementAt(i);
			if(us.spawnIndex == sid) return i;
		}

		return -1;
	}

	/**
	 * Scrolls the camera by len unless the map edge is reached. False at the edge makes the caller
	 * move the sprite instead. A 40-tile map of 16 px on a 176 px screen lets cameraX reach 176 -
	 * 640 = -464.
	 */
	public boolean scrollMap(int direction, int len)
	{
		int fs = len;
		// Only vertical scrolls are halved on diagonals.
		if(player.moveDirection > 4) fs /= 2;
		switch (direction)
		{
		case 2:
			if(cameraX > Screen.screenWidth - mapWidth * tileWidth)
			{
				cameraX -= len;
				return true;
			}
			return false;
		case 1:
			if(cameraY < 0)
			{
				cameraY += fs;
				return true;
			}
			return false;
		case 4:
			if(cameraX < 0)
			{
				cameraX += len;
				return true;
			}
			return false;
		case 3:
			if(cameraY > Screen.screenHeight - mapHeight * tileHeight)
			{
				cameraY -= fs;
				return true;
			}
			return false;
		}
		return true;
	}

	private void scrollIfNeeded(int dir)
	{
		if(isBeyondCenter(dir))
		{
			// When the camera scrolls, player.step moves the player in the world. Otherwise
			// player.move moves it on screen, bounded by the screen rectangle.
			if(scrollMap(dir, player.moveSpeed))
			{
				player.step(dir);
			}
			else
			{
				player.move(dir, 0, 0, Screen.screenWidth, Screen.screenHeight);
			}
		}
		else
		{
			player.move(dir, 0, 0, Screen.screenWidth, Screen.screenHeight);
		}
	}

	/**
	 * Replays whole-tile steps from the origin. For example, tileX 5 with 16 px tiles is 80 px,
	 * which is 5 steps. scriptState is held at 4 during the replay, and moveSpeed is restored
	 * afterwards.
	 */
	public void scrollToTile(int tileX, int tileY)
	{
		scriptState = 4;
		cameraY = 0;
		cameraX = 0;
		player.reset();
		// Direction 1 keeps the replay steps from being halved as diagonals.
		player.moveDirection = 1;
		int sp = player.moveSpeed;
		player.moveSpeed = tileWidth;
		int tx = tileX * tileWidth;
		int ty = tileY * tileHeight;
		for (int b = 0; b < tx; b += player.moveSpeed)
		{
			scrollIfNeeded(2);
		}

		player.moveSpeed = tileHeight;
		for (int b = 0; b < ty; b += player.moveSpeed)
		{
			scrollIfNeeded(3);
		}

		player.moveSpeed = sp;
		resetScrollState();
		scriptState = 3;
	}

	public void resetScrollState()
	{
		// Forces a full tile buffer rebuild on the next draw.
		needsRedraw = true;
		lastViewY = 0;
		lastViewX = 0;
	}

	public void showTextDialog(String text, int duration, boolean marquee)
	{
		messageDuration = duration;
		wrappedLines = wrapText(text, Screen.screenWidth - 40);
		int maxRows = wrappedLines.length;
		// At most four rows show at once when the text wraps to five or more.
		if(maxRows >= 5) maxRows = 4;
		messageDialog = new ImageGrid(null, wrappedLines, 8, (Screen.screenHeight - wrappedLines.length
			* 17) / 2, maxRows, 1, Screen.screenWidth - 26);
		messageDialog.enabled = false;
		messageDialog.marquee = marquee;
		messageDialog.setVisible(true);
		messageDialog.centerVertically();
		// previousState lets toggleMenuState return to the screen that was showing.
		previousState = gameState;
		gameState = 14;
		// The script holds until toggleMenuState sets scriptState back to 3.
		scriptState = 4;
	}

	public void showMessage(String text, int style)
	{
		// Style 1, the defeat message, wraps at 95 px.
		if(style == 1) messageLines = wrapText(text, 95);
		else
			messageLines = wrapText(text, Screen.screenWidth);
		messageStyle = style;
		previousState = gameState;
		gameState = 15;
	}

	/**
	 * References are cleared before System.gc so the images can be collected. loadResources then
	 * reloads them.
	 */
	public void releaseResources()
	{
		effects.removeAllElements();
		// lastMap is set to " " so the next loadMap reloads its pack.
		lastMap = " ";
		currentPath = null;
		tileSheet = null;
		eventTexts = null;
		clearImageCache();
		mapData = null;
		gameMenu = null;
		background = null;
		barImages = null;
		barImage = null;
		attackModeIcon = null;
		System.gc();
		lastViewX = 0;
		lastViewY = 0;
		// loadResources ends in state 101, the title screen.
		loadResources();
	}
	int stepValue;

	public Unit addEntity(int unitId, int direction, int col, int row) {
		// spawnCounter grows by one per spawn, so each new Unit is built with a different number.
		spawnCounter++;
		// The queue holds while the unit is placed.
		scriptState = 4;

		Unit unit = new Unit(unitId, spawnCounter);

		// stronger units when the player is above the expected level
		int levelDiff = player.level - mapEntryLevel;
		int percent, playerHitX;
		// Scaling applies only while unit.visible is set and clears it afterwards.
		if (unit.visible && levelDiff > 0) {

			if (levelDiff <= 3) {
				percent = 102;
				unit.hp = unit.hp * percent / 100;
				unit.attack = unit.attack * percent / 100;
				unit.defense = unit.defense * percent / 100;
			} else if (levelDiff <= 5) {
				percent = 105;
				unit.hp = unit.hp * percent / 100;
				unit.attack = unit.attack * percent / 100;
				unit.defense = unit.defense * percent / 100;
			} else {
				percent = 110;
				unit.hp = unit.hp * percent / 100;
				unit.attack = unit.attack * percent / 100;
				unit.defense = unit.defense * percent / 100;
			}

			unit.visible = false;
		}

		unit.setDirection(direction);

		unit.worldX = col * tileWidth;
		unit.worldY = row * tileHeight;
		// If the spawn tile is blocked, the unit tries one hitbox below, above, right, then left.
		// It measures from sprite collidedId when that sprite exists, otherwise from its own tile.
		// The last try is kept even if it is still blocked.
		if (unit.hp == 30000 && unit.attack == 0) {
			if (!canMove(unit)) {
				Unit u1 = findSpriteById(collidedId);
				if (u1 != null) {
					unit.worldY = u1.worldY + unit.hitboxH;
					if (!canMove(unit)) {
						unit.worldY = u1.worldY - unit.hitboxH;
					}

					if (!canMove(unit)) {
						unit.worldX = u1.worldX + unit.hitboxW;
						unit.worldY = u1.worldY;
					}

					if (!canMove(unit)) {
						unit.worldX = u1.worldX - unit.hitboxW;
						unit.worldY = u1.worldY;
					}

				} else {
					int iniX = unit.worldX;
					int iniY = unit.worldY;

					unit.worldY = iniY + unit.hitboxH;
					if (!canMove(unit)) {
						unit.worldY = iniY - unit.hitboxH;
					}

					if (!canMove(unit)) {
						unit.worldX = iniX + unit.hitboxW;
						unit.worldY = iniY;
					}

					if (!canMove(unit)) {
						unit.worldX = iniX - unit.hitboxW;
						unit.worldY = iniY;
					}
				}
			}

		} else if (unit.kind != 1) {
			// Units spawned on top of the player's saved position are pushed a tile down, up,
			// right, then left, keeping the last try.
			playerHitX = savedWorldX + player.hitboxX;
			int playerHitY = savedWorldY + player.hitboxY;

			// move the new unit away if it overlaps the player's box
			if (unit.hitTest(playerHitX, playerHitY) || unit.hitTest(playerHitX, playerHitY + player.hitboxH)
					|| unit.hitTest(playerHitX + player.hitboxW, playerHitY + player.hitboxH) || unit.hitTest(playerHitX + player.hitboxW, playerHitY)) {
				unit.worldY += tileHeight;
				if (!canMove(unit)) {
					unit.worldY -= tileHeight * 2;
				}
				if (!canMove(unit)) {
					unit.worldX += tileWidth;
					unit.worldY = player.worldY;
				}
				if (!canMove(unit)) {
					unit.worldX -= tileWidth * 2;
					unit.worldY = player.worldY;
				}
			}
		}
		sprites.addElement(unit);
		scriptState = 3;

		return unit;
	}

	public void setTile(int layer, int col, int row, int tileId) {
		// The id is written as a byte into the chosen layer. A negative value marks the cell as
		// blocked.
		int index = row * mapWidth + col;

		mapData[index * 2 + layer + 4] = (byte) tileId;

		// The whole map is re-parsed and redrawn after a single change.
		parseTiles();
		resetScrollState();
	}

	public void startFlyEffect(Unit unit, int index) {
		// The unit itself becomes kind 1 with the given attackMode and the player's facing, so on
		// the player this changes its selected skill.
		unit.attackMode = index;
		unit.kind = 1;
		unit.facing = player.facing;

		effects.addElement(new ParticleEffect((byte) 0, unit, this, unit.worldX + unit.boxWidth / 2,
				unit.worldY + unit.boxHeight / 2));
	}

	// Clears what canMove sets before it tests a move.
	void resetFlags() {
		lastCell = -1;
		blocked = false;
		touchedPlayer = false;
	}

	// The attack pet (bought and not waiting for revival) fires the player's skill from a kill.
	boolean canFly() {
		return attackPetOwned && !attackPetDead;
	}

	public void removeEntity(int spriteId) {
		resetFlags();
		collidedId = -1;
		// The unit is looked up before removal so the effects can start from it.
		Unit unit = (Unit) sprites.elementAt(indexOfSpriteById(spriteId));
		if (canFly()) {
			startFlyEffect(unit, player.attackMode);
		}
		if (effectCount > 0) {
			effectCount--;
			startFlyEffect(unit, effectCode);
		}
		// The index is looked up again, since startFlyEffect does not change sprites.
		sprites.removeElementAt(indexOfSpriteById(spriteId));

	}

	/**
	 * Script command 'G': 1 opens the coin shop, 2 the voucher exchange, 4 synthesis when a gem is
	 * held, 10 the job change, and 11 saves.
	 */
	public void runCommand(int cmdType) {
		switch( cmdType ){
		case 1:
			popupMenu = new ImageGrid(null, null, 1, 1, 1, 1, 0);
			popupMenu.selected = 1;
			shopOpen = true;

			handleMenuAction(popupMenu, 0, 1);
			// Type 1 is the coin shop. popupShown stays false so closing returns straight to play.
			shopMenu = createMenu(1);
			popupShown = false;
			break;

		case 2:
			gameState = 44;

			break;

		case 4:
			if (countSlot(4) >= 1) {
				openBagScreen();

				synthesisMode = true;
			} else {
				showMessage("您没有宝石\n无法合成\n去超强道具看看", 2);
			}
			break;

		case 10:
			gameState = 69;
			break;

		case 11:
			saveRecord();
			break;

		default:
			break;
		}
	}

	/**
	 * A slot holding -1 counts as empty. Returns the filled slot, or -1 when the bag is full. The
	 * pickup text only shows when showPickup is set.
	 */
	public int addItem(byte type, boolean showPickup) {
		int slotIndex = -1;

		int j = 0;
		while (j < bagItemIds.length) {
			if (bagItemIds[j] == -1) {
				slotIndex = j;
				break;
			}
			j++;
		}
		if (slotIndex >= 0) {
			bagItemIds[slotIndex] = type;

			if (showPickup)
				showTextDialog("得到:" + itemNames[type], 1000, false);

		} else {
			showTextDialog("物品箱已满", 1000, false);
		}
		// Potion slots are recomputed because the new item may be a potion.
		refreshHud();
		return slotIndex;
	}

	public void refreshHud() {
		// The first bag slot with id 0 or 1 is the hp potion, and the first with 2 or 3 the mana
		// potion, or -1.
		hpPotionSlot = indexOfSlot(0, 1);
		mpPotionSlot = indexOfSlot(2, 3);
	}

	/**
	 * Enters the loading screen. Keys are dropped, and every area counts as a combat area until
	 * script command 'f'.
	 */
	public void startLoading(String message) {
		placeName = message;
		frameTick = 0;
		gameState = 13;
		busy = true;
		combatArea = true;
		canInteract = false;
	}

	public void finishLoading() {
		// A loaded role gets its saved camera and position once, after the level has loaded.
		if (roleLoaded) {
			cameraX = savedX;
			cameraY = savedY;
			player.worldX = savedWorldX;
			player.worldY = savedWorldY;
			player.posX = savedPosX;
			player.posY = savedPosY;
			player.facing = savedFacing;
			roleLoaded = false;
		}
		// A return point set in this scene gets its marker placed.
		if (returnPointState == 0 && currentLabel.compareTo(returnPointScene) == 0) {
			resetPosition();
		}
		if (returnPointState == 1) {
			returnPointState = 2;
		}
		// In /1.s while the start script has run, an inactive unit 4 is placed beside the player.
		if (returnPointState == 2 && currentLabel.compareTo("/1" + ".s") == 0) {
			addEntity(4, 1, player.worldX / tileWidth - 1, player.worldY / tileHeight).active = false;
		}
		// State 3 jumps to the saved tile and clears the return point.
		if (returnPointState == 3) {
			scrollToTile(returnPointCol, returnPointRow);
			returnPointState = -1;
			returnPointCol = -1;
			returnPointRow = -1;
		}
		if (player.hp < 0) {
			player.hp = 0;
		}

		gameState = 11;
		canInteract = true;
		busy = false;
	}

	/**
	 * Starts with empty variables and queue, then drains until some line sets scriptState to 5.
	 */
	public void runScript() {
		loadingScript = true;
		entries = new Vector();
		queue = new Vector();
		// /var.s declares the variables with '7' lines before any other script runs.
		parseScript(localPack, "/var.s");
		scriptState = 3;
		while (scriptState != 5) {
			drainQueue();
		}
		loadingScript = false;
	}

	private void addScriptLine(String scriptContent) {
		// The line is appended without touching queueIndex. startGame clears the queue first and
		// then adds lines this way.
		queue.addElement(scriptContent);
	}

	/**
	 * Splits the script under labelName into trimmed, non-empty lines in queue. If the label is
	 * not in sourceTileset, the text is read from commonPack instead. loadingLineCount ends up as the
	 * queue index of the first line starting with '4' or 'I', or as queue.size() when no such line
	 * exists.
	 */
	private boolean parseScript(Tileset sourceTileset, String labelName) {
		loadingLineCount = -1;
		if (labelName == null)
			return false;
		if (sourceTileset.indexOf(labelName) < 0) {

			// A label missing from the given pack is read from commonPack instead.
			sourceTileset = commonPack;
		}
		scriptState = 4;

		currentScript = labelName;
		// A '\r' is appended so the last line ends like the others. Lines split on '\r' only, and
		// trim removes the leading '\r' each later line carries.
		String text = sourceTileset.loadText(labelName) + '\r';

		int lineStart = 0;
		queueIndex = 0;
		queue.removeAllElements();

		int idx;
		int segStart = lineStart;
		int length = text.length();
		// split the script text into trimmed, non-empty lines
		for (idx = lineStart; idx < length; idx++) {
			char c = text.charAt(idx);

			if (c == '\r') {
				String line = text.substring(segStart, idx);
				line = new String(line.trim());
				segStart = idx;

				if (line.trim().length() > 0) {

					if ((line.charAt(0) == '4') || (line.charAt(0) == 'I')) {
						if (loadingLineCount < 0) {
							loadingLineCount = queue.size();
						}
					}

					queue.addElement(line);
				}
			}
		}
		if (loadingLineCount < 0) {
			loadingLineCount = queue.size();
		}

		// The old script text can be collected once the lines are queued.
		System.gc();
		scriptState = 3;
		return true;
	}

	/**
	 * scriptState is 5 during the parse. queueIndex is set to -1, one before the first queued line.
	 */
	private void loadScene(String sceneFileName) {
		currentMap = lastLabel;
		scriptState = 5;
		parseScript(localPack, sceneFileName);
		// drainQueue adds 1 after executeLine returns, so the new script starts at index 0.
		queueIndex = -1;
	}

	public void showQuestion(String title, String text, int choiceCount, int correctIndex, int inputMode, int answer) {
		char[] chars = text.toCharArray();
		for (int i2 = 0; i2 < chars.length; i2++) {
			// Each backslash in the question text becomes a line break.
			if (chars[i2] == '\\') {
				chars[i2] = '\n';
			}
		}
		String question = new String(chars);
		System.out.println(question);
		questionTitle = title;
		questionText = question + "\n按确定或5键开始答题.";
		// cancelIndex is the number of choices, which is also the index of the cancel entry.
		cancelIndex = choiceCount;
		correctChoice = correctIndex;
		// The current gameState is kept in previousState before switching to the question state.
		previousState = gameState;
		correctAnswer = answer + "";
		questionMode = inputMode;
		gameState = 68;
		// The queue holds until an answer sets scriptState back to 3.
		scriptState = 4;
	}

	/**
	 * Runs one script line. The first character is the command, and the rest are comma-separated
	 * arguments read by getItem, getInt and getFlag. Unknown commands do nothing.
	 */
	public final boolean executeLine(String s) {
		// Lines ending in ':' are labels and do nothing.
		if (s.charAt(s.length() - 1) == ':') {
			return true;
		}

		Slot slot;
		slot = new Slot();
		switch (s.charAt(0)) {
		case '0':
			// '0' replays steps to column and row arguments 1 and 2.
			scrollToTile(getInt(s, 1), getInt(s, 2));
			break;

		case '2':
			// '2' saves, releases the level and returns to the title.
			saveRecord();
			releaseResources();
			break;

		case '3':
			// '3' loads the level file named by argument 1 with background image argument 2.
			loadLevel(getItem(s, 1), getItem(s, 2));
			break;

		case '4':
			int rawDuration = getInt(s, 2);
			// '4' shows argument 1 for argument 2 milliseconds, 1000 when that is 0 or less, with
			// argument 3 as the marquee flag.
			int duration = rawDuration > 0 ? rawDuration : 1000;
			showTextDialog(getItem(s, 1), duration, getFlag(s, 3));
			break;

		case '6':
			loadScene(getItem(s, 1));
			break;

		case '7': // declare variable
			// '7' declares a variable with a name and a starting value, in the order saveRecord
			// relies on.
			slot.name = getItem(s, 1);
			slot.value = getInt(s, 2);
			entries.addElement(slot);
			break;

		case '8': // set scene variable and mark the scene as reached
			Slot variable = (Slot) entries.elementAt(indexOfVariable(getItem(s, 1)));
			variable.value = getInt(s, 2);

			currentChapter = variable.value;

			if (currentChapter > 0) {
				try {
					RecordStore store = RecordStore.openRecordStore("SCENE" + recordSuffix, true);
					if (store.getNumRecords() <= 0) {
						// A role's first chapter record starts with every flag cleared except the
						// current one.
						for (int j1 = 0; j1 < 15; j1++) {
							flagBytes[j1] = 0;
						}
						// currentChapter must be 1 to 15 to index the 15 flags.
						flagBytes[currentChapter - 1] = 1;
						store.addRecord(flagBytes, 0, flagBytes.length);
					} else {
						byte[] sceneFlags = store.getRecord(1);
						sceneFlags[currentChapter - 1] = 1;
						int count = 0;
						for (int j = 0; j < sceneFlags.length; j++) {
							if (sceneFlags[j] == 1)
								count++;
						}

						// Written back when the chapter is at least the number of reached
						// chapters. With chapters 1 and 2 reached, reaching 3 gives a count of 3
						// and is saved.
						if (currentChapter >= count) {
							store.setRecord(1, sceneFlags, 0, sceneFlags.length);

						}
					}
					store.closeRecordStore();
				} catch (Exception e) {

				}
			}
			break;

		case '9': // skip lines up to "a" when the condition is false
			String condition = getItem(s, 1);
			if (!evalCondition(condition)) {
				int queueSize = queue.size();
				int pos = queueIndex;
				// Skipping stops on the first "a" line, so conditions can't nest. drainQueue then
				// steps past that line, so it never runs.
				while ((pos < queueSize) && (((String) queue.elementAt(pos)).compareTo("a") != 0)) {
					queueIndex++;
					pos++;
				}
			}
			break;

		case ';':
			scriptState = 5;
			// ';' ends the script at once.
			queueIndex = queue.size();
			break;

		case '<':
			// '<' spawns unit id argument 1, facing letter argument 2, at column argument 3 and
			// row argument 4.
			addEntity(getInt(s, 1), parseDirection(getItem(s, 2).toLowerCase()), getInt(s, 3),
					getInt(s, 4));
			break;

		case '>':
			player.setDirection(parseDirection(getItem(s, 1).toLowerCase()));
			break;

		case '?':
			// '?' sets layer, column, row and tile id.
			setTile(getInt(s, 1), getInt(s, 2), getInt(s, 3), getInt(s, 4));
			break;

		case 'C':
			// 'C' turns sprite id argument 1 on or off.
			findSpriteById(getInt(s, 1)).active = getFlag(s, 2);
			break;

		case 'G':
			runCommand(getInt(s, 1));
			break;

		case 'H':
			startLoading(getItem(s, 1));
			break;

		case 'I':
			finishLoading();
			if (frames != null) {
				frames = null;
				System.gc();
			}
			break;

		case 'M':
			loadMap(getItem(s, 1));
			break;

		case 'O':
			// 'O' adds item id argument 1, with argument 2 deciding whether the pickup message
			// shows.
			addItem((byte) getInt(s, 1), getFlag(s, 2));
			break;

		case 'V':
			// 'V' refills hp, mana and stamina.
			restoreHp(player.maxHp);
			restoreMp(player.maxMana);
			restoreStamina(player.maxStamina);
			break;

		case ']':
			levelUpAndSave();
			break;

		case 'f':
			combatArea = false;
			break;

		// The first 'g' with returnPointState 0 runs /start.s; otherwise the saved map and label are
		// reloaded.
		case 'g':
			if (returnPointState == 0) {
				loadScene("/start.s");
				returnPointState = 1;
			} else {
				loadMap(returnPointMap);
				loadScene(returnPointScene);
				returnPointState = 3;
			}
			break;

		case 'i':
			showSceneMenu();
			break;

		case 'j':
			// 'j' starts effect code argument 1 from the player and leaves argument 2 more bursts
			// for kills.
			effectCount = getInt(s, 2);
			effectCode = getInt(s, 1);
			startFlyEffect(player, getInt(s, 1));
			break;

		case 'k':
			// 'k' removes one key item (id 39) from the bag.
			useKey();
			break;

		// Operators are tried in the order + - * / %, not by position, and the first one present
		// wins. An operand is read as a variable first; if that gives 0 (unknown name or a stored
		// 0), it is parsed with toInt. Division or modulo by zero leaves the result at 0 and prints
		// a message.
		case 'l': // assignment: name = value or name = a op b
			String[] operators = { "+", "-", "*", "/", "%" };

			String expr = s.substring(1, s.length());
			// The target variable must be declared, since its index goes straight to elementAt.
			// For "lx=a+3", x gets a plus 3.
			Slot target = (Slot) entries.elementAt(indexOfVariable(getToken(expr, 1, "=").trim()));
			int equalsPos = expr.indexOf('=');
			int operatorPos = 0;
			int operatorIndex = -1;
			for (int i = 0; i < operators.length; i++) {
				operatorPos = expr.indexOf(operators[i]);
				if (operatorPos >= 0) {
					operatorIndex = i;
					break;
				}
			}
			if (operatorIndex >= 0) {
				String leftText = expr.substring(equalsPos + 1, operatorPos).trim();
				String rightText = expr.substring(operatorPos + 1, expr.length()).trim();
				int left = getValue(leftText);
				if (left == 0) {
					left = toInt(leftText);
				}
				int right = getValue(rightText);
				if (right == 0) {
					right = toInt(rightText);
				}
				int result = 0;
				switch (operatorIndex) {
				case 0:
					result = left + right;
					break;
				case 1:
					result = left - right;
					break;
				case 2:
					result = left * right;
					break;
				case 3:

					if (right != 0) {
						result = left / right;
					} else {
						System.out.println("cmd error!");
					}
					break;

				case 4:

					if (right != 0) {
						result = left % right;
					} else {
						System.out.println("cmd error!");
					}
					break;

				default:
					break;
				}
				assignVariable(target.name, result);
			} else {

				String valueText = expr.substring(equalsPos + 1, expr.length()).trim();

				if (indexOfVariable(valueText) >= 0) {
					assignVariable(target.name, getValue(valueText));
				} else {
					assignVariable(target.name, toInt(valueText));
				}
			}
			break;

		case 'm':
			// 'm' shows a question: title, text, choice count, correct index, input mode and
			// numeric answer.
			showQuestion(getItem(s, 1), getItem(s, 2), getInt(s, 3), getInt(s, 4), getInt(s, 5), getInt(s, 6));
			break;

		default:
			break;
		}
		return true;
	}

	private void assignVariable(String variableName, int value) {

		storeVariable(variableName, value, true);

	}

	/**
	 * The variable must exist. The flag argument is ignored.
	 */
	private void storeVariable(String variableName, int value, boolean kf) {
		Slot slot = (Slot) entries.elementAt(indexOfVariable(variableName));

		slot.value = value;

	}

	/**
	 * Opens the chapter menu when the role has reached any chapter. With no record it does
	 * nothing.
	 */
	public void showSceneMenu() {
		try {

			RecordStore store = RecordStore.openRecordStore("SCENE" + recordSuffix, true);
			if (store.getNumRecords() <= 0) {
				store.closeRecordStore();
				return;
			} else {
				byte[] records = store.getRecord(1);
				// count the scenes already reached
				int completedCount = 0;
				for (int i = 0; i < records.length; i++) {
					if (records[i] == 1) {
						completedCount++;
					}
				}
				store.closeRecordStore();

				String titles[] = new String[completedCount];

				for (int titleIdx = 0; titleIdx < completedCount; titleIdx++) {
					// Titles come in order from mapNames, so row i loads chapter i + 1 in
					// handleMenuAction.
					titles[titleIdx] = mapNames[titleIdx];
				}

				// At most six rows show at once.
				chapterMenu = new ImageGrid("选择场景", titles, 22, 12, 6, 1, 66);
				chapterMenu.centerVertically();
				chapterMenu.focus();
				chapterMenu.setVisible(true);
				chapterMenu.tickMarquee();

				gameState = 43;

			}
		} catch (Exception e) {

		}
	}

	/**
	 * Records the current spot as the return point and marks it with an inactive unit 4.
	 */
	private void resetPosition() {
		returnPointMap = currentMap;
		returnPointScene = currentLabel;
		if (returnPointCol == -1) {
			returnPointCol = player.worldX / tileWidth;
		}
		if (returnPointRow == -1) {
			returnPointRow = player.worldY / tileHeight;
		}
		returnPointState = 0;
		addEntity(4, 1, returnPointCol, returnPointRow).active = false;
	}

	public int parseDirection(String inputString) {
		// Returns facing codes: 'l' 2, 'r' 4, 'u' 3, anything else 1.
		int dir = 1;
		char ch = inputString.charAt(0);
		if (ch == 'l') {
			dir = 2;
		} else if (ch == 'r') {
			dir = 4;
		} else if (ch == 'u') {
			dir = 3;
		}
		return dir;
	}

	public final boolean evalCondition(String s) {

		String operators[] = { "<", "=", ">", "!" };
		int operatorIndex = 0;
		int operatorPos = 0;
		for (int i = 0, len = operators.length; i < len; i++) {
			operatorPos = s.indexOf(operators[i]);

			if (operatorPos >= 0) {
				operatorIndex = i;

				break;
			}
		}
		if (operatorPos < 0) {
			return false;
		}
		// The left side is a variable or @level, @opendoor or @money, and the right side must be a
		// number.
		int leftValue = getValue(s.substring(0, operatorPos));
		int rightValue = toInt(s.substring(operatorPos + 1, s.length()));

		switch( operatorIndex ){
		case 0:
			return leftValue < rightValue;
		case 1:
			return leftValue == rightValue;
		case 2:
			return leftValue > rightValue;
		case 3:
			return leftValue != rightValue;

		}

		return true;
	}

	public final int indexOfVariable(String variableName) {
		Slot slot;
		for (int i = 0, j2 = entries.size(); i < j2; i++) {
			slot = (Slot) entries.elementAt(i);
			// Names match without regard to case.
			if (slot.name.toLowerCase().compareTo(variableName.toLowerCase()) == 0) {
				return i;
			}
		}
		return -1;
	}

	public int countKeys() {
		int count = 0;
		for (int i = 0; i < bagItemIds.length; i++) {
			// Key items have id 39, counted by the @opendoor value.
			if (bagItemIds[i] == 39) {
				count++;
			}
		}
		return count;
	}

	public void useKey() {
		for (int i = 0; i < bagItemIds.length; ++i) {
			if (bagItemIds[i] == 39) {
				bagItemIds[i] = -1;
				break;
			}
		}
	}

	public final int getValue(String s) {
		Slot slot;
		String vname;
		String compareString;
		// @level, @opendoor and @money read live player values. Other names look up variables and
		// give 0 when unknown.
		if( s != null && s.length() > 1 &&s.charAt(0) =='@'){
			s= s.toLowerCase();
			if (s.substring(1, s.length()).compareTo("level") == 0) {
				return player.level;

			}
			if (s.substring(1, s.length()).compareTo("opendoor") == 0) {
				return countKeys();

			}
			if (s.substring(1, s.length()).compareTo("money") == 0) {
				return player.money;

			}	
		}
		
		for (int i = 0, j = entries.size(); i < j; i++) {
			slot = (Slot) entries.elementAt(i);
			vname = slot.name.toLowerCase();
			compareString = s.toLowerCase();
			if (vname.compareTo(compareString) == 0) {
				return slot.value;
			}
		}
		return 0;
	}




































  int lastEndX;

  int lastEndY;

  /**
   * Drops the command character, trims, and returns argument index (1-based). "<5,l,3,4" with
   * index 2 gives "l". Null is returned on failure.
   */
  public final String getItem(String text, int index) {
    try {
      String item = new String(text.substring(1, text.length()).trim());
      return getToken(item + ",", index, ",");
    } catch (Exception ex) {
      return null;
    }
  }

  public final boolean getFlag(String text, int index) {
    try {
      // Only "true", in any case, is true. Missing arguments are false.
      return getItem(text, index).toLowerCase().compareTo("true") == 0;
    } catch (Exception ex) {
      return false;
    }
  }

  public final int getInt(String text, int index) {
    try {
      // Missing or non-numeric arguments give 0.
      return toInt(getItem(text, index));
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * Executes one queued line per call while scriptState is 3. Once the queue is exhausted, the
   * state becomes 5.
   */
  public final void drainQueue() {
    if (scriptState == 3)
      if (queueIndex < queue.size()) {
        executeLine((String) queue.elementAt(queueIndex));
        queueIndex++;
      } else {
        scriptState = 5;
        queue.removeAllElements();
        loadingLineCount = 0;
      }
  }

  /**
   * Draws a bordered panel: a filled box, or a translucent fill, then edges tiled from panelTiles
   * and the four corners on top.
   */
  public void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean translucent) {
    if (!translucent) {
      graphics.setColor(0x9B9067);
      graphics.fillRect(x, y, width, height);
    }

    if (!translucent) {
      graphics.setColor(0x9B9067);
      graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
    }

    if (translucent) {
      if (width < 8) width = 8;
      if (height < 16) height = 16;
      // The translucent fill uses an ARGB value drawn with alpha processing.
      seedValue = 0x85000000;
      fillColorRect(graphics, seedValue, x + 3, y + 3, width - 6, height - 6);
    }

    // Edges are clipped so they don't run past the corners, which are drawn last with the full
    // clip.
    graphics.setClip(x - 3, y, width - 4, height);
    for (int i = 0; i < width / panelTiles[1].getWidth() + 1; i++) {
      drawImage(graphics, panelTiles[1], x + panelTiles[1].getWidth() * i + 4, y);
      drawImage(graphics, panelTiles[7], x + panelTiles[1].getWidth() * i + 4,
          y + height - panelTiles[7].getHeight());
    }

    graphics.setClip(x, y + 3, width, height - 6);
    for (int i = 0; i < height / panelTiles[3].getHeight() + 1; i++) {
      drawImage(graphics, panelTiles[3], x, y + panelTiles[3].getHeight() * i);
      drawImage(graphics, panelTiles[5], x + width - panelTiles[5].getWidth(),
          y + panelTiles[5].getHeight() * i);
    }

    graphics.setClip(0, 0, screenWidth, screenHeight);
    drawImage(graphics, panelTiles[0], x, y);
    drawImage(graphics, panelTiles[2], x + width - panelTiles[2].getWidth(), y);
    drawImage(graphics, panelTiles[6], x, y + height - panelTiles[6].getHeight());
    drawImage(graphics, panelTiles[8], x + width - panelTiles[8].getWidth(),
        y + height - panelTiles[8].getHeight());
  }

  public void fillColorRect(Graphics graphics, int color, int x, int y, int width, int height) {
    int pixelCount = width * height;
    // Allocates width times height ints on every call.
    int[] pixels = new int[pixelCount];
    for (int i = 0; i < pixelCount; i++) pixels[i] = color;

    graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
  }

  /**
   * Returns token index (1-based) split on delim, or null when there are fewer tokens. "abc 12"
   * with index 1 gives "abc".
   */
  public String getToken(String text, int index, String delim) {
    int start = findTokenStart(text, index, delim);
    if (start == -1) return null;
    return new String(text.substring(start, findTokenEnd(text, index, delim)));
  }

  public int findTokenStart(String text, int index, String delim) {
    if (index == 1) return 0;
    int pos = 0;
    int count = 1;
    do {
      int indexOf = text.indexOf(delim, pos);
      count++;
      if (indexOf == -1) return -1;
      pos = indexOf + delim.length();
    } while (count != index);
    return pos;
  }

  public int findTokenEnd(String text, int index, String delim) {
    int count = 0;
    int from = 0;
    do {
      int indexOf = text.indexOf(delim, from);
      count++;
      if (indexOf == -1) return text.length();
      if (count == index) return indexOf;
      from = indexOf + delim.length();
    } while (true);
  }

  /**
   * Non-numeric text gives 0.
   */
  public int toInt(String text) {
    try {
      return Integer.valueOf(text).intValue();
    } catch (NumberFormatException ex) {
      return 0;
    }
  }

  public void renderScene(Graphics graphics) {
    drawBackground(graphics);
  }

  public int indexOfSlot(int itemId, int altId) {
    // Only the first inventorySize slots are searched, and the first slot holding either id wins.
    for (int i = 0; i < inventorySize; i++)
      if (bagItemIds[i] == itemId || bagItemIds[i] == altId) return i;

    return -1;
  }

  public int countSlot(int itemId) {
    int count = 0;
    for (int i = 0; i < bagItemIds.length; i++)
      if (bagItemIds[i] == itemId) count++;

    return count;
  }

  /**
   * Empties up to amount slots holding itemId, from the front.
   */
  public void removeSlot(int itemId, int amount) {
    int removed = 0;
    for (int i = 0; i < bagItemIds.length; i++) {
      if (bagItemIds[i] != itemId) continue;
      removed++;
      bagItemIds[i] = -1;
      if (removed >= amount) return;
    }
  }

  public void drawSplash(Graphics graphics) {
    graphics.setColor(0xC6BB97);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    // The title and version show only while titleImage is loaded.
    if (titleImage != null) {
      graphics.drawImage(
          titleImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      graphics.setColor(16777215);
      graphics.drawString("v1.5", screenWidth - 40, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (dragonImage != null)
      graphics.drawImage(
          dragonImage, screenWidth - 20, screenHeight - 26,
          Graphics.HCENTER | Graphics.VCENTER);

    if (titleImage != null) titleImageHeight = titleImage.getHeight();
  }

  public void drawHelp(Graphics graphics, boolean show) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    String[] lines = wrapText(helpText, screenWidth - 10);

    graphics.setColor(0xffffff);
    // One line every 20 px, 5 px from the left.
    for (int i = 0; i < lines.length; i++) graphics.drawString(lines[i], 5, i * 20 + 5, 0);
  }

  public void drawBackground(Graphics graphics) {
    // Visible tile range. The camera is never positive, so these are 0 or more.
    int startCol = -cameraX / tileWidth;
    int endCol = startCol + viewCols;
    int startRow = -cameraY / tileHeight;
    int endRow = startRow + viewRows;

    // Setting needsRedraw forces a full rebuild of the buffer. Later frames redraw only the columns or
    // rows that newly entered the view.
    if (needsRedraw) {
      needsRedraw = false;
      offGraphics.setColor(0);
      offGraphics.fillRect(0, 0, bgWidth, bgHeight);
      drawTiles(startCol, startRow, endCol, endRow);
      lastViewX = startCol;
      lastEndX = endCol;
      lastViewY = startRow;
      lastEndY = endRow;
    }
    if (lastViewX != startCol) {
      int fromCol;
      int toCol;
      // Scrolling left draws columns from the new start up to the old start. Scrolling right draws
      // from after the old end to the new end. Moving right one tile from columns 3 to 14 draws
      // column 15.
      if (startCol < lastViewX) {
        fromCol = startCol;
        toCol = lastViewX - 1;
        if (toCol > endCol) toCol = endCol;
      } else {
        fromCol = lastEndX + 1;
        toCol = endCol;
        if (fromCol < startCol) fromCol = startCol;
      }
      drawTiles(fromCol, lastViewY, toCol, lastEndY);
      lastViewX = startCol;
      lastEndX = endCol;
    }

    if (lastViewY != startRow) {
      int fromRow;
      int toRow;
      if (startRow < lastViewY) {
        fromRow = startRow;
        toRow = lastViewY - 1;
        if (toRow > endRow) toRow = endRow;
      } else {
        fromRow = lastEndY + 1;
        toRow = endRow;
        if (fromRow < startRow) fromRow = startRow;
      }
      // Rows are drawn across the columns already updated above.
      drawTiles(lastViewX, fromRow, lastEndX, toRow);
      lastViewY = startRow;
      lastEndY = endRow;
    }
    // The off-screen buffer wraps around; draw it in up to four pieces.
    int offX = -cameraX % bgWidth;
    int rightX = (-cameraX + screenWidth) % bgWidth;
    int offY = -cameraY % bgHeight;
    int bottomY = (-cameraY + screenHeight) % bgHeight;

    if (rightX > offX) {
      if (bottomY > offY) {
        graphics.drawImage(background, -offX, -offY, Graphics.TOP | Graphics.LEFT);
      } else {
        graphics.setClip(0, 0, screenWidth, bgHeight - offY);
        graphics.drawImage(background, -offX, -offY, Graphics.TOP | Graphics.LEFT);

        graphics.setClip(0, bgHeight - offY, screenWidth, bottomY);
        graphics.drawImage(background, -offX, bgHeight - offY, Graphics.TOP | Graphics.LEFT);
      }
    } else if (bottomY > offY) {
      graphics.setClip(0, 0, bgWidth - offX, screenHeight);
      graphics.drawImage(background, -offX, -offY, Graphics.TOP | Graphics.LEFT);

      graphics.setClip(bgWidth - offX, 0, rightX, screenHeight);
      graphics.drawImage(background, bgWidth - offX, -offY, Graphics.TOP | Graphics.LEFT);
    } else {
      graphics.setClip(0, 0, bgWidth - offX, bgHeight - offY);
      graphics.drawImage(background, -offX, -offY, Graphics.TOP | Graphics.LEFT);

      graphics.setClip(bgWidth - offX, 0, rightX, bgHeight - offY);
      graphics.drawImage(background, bgWidth - offX, -offY, Graphics.TOP | Graphics.LEFT);

      graphics.setClip(0, bgHeight - offY, bgWidth - offX, bottomY);
      graphics.drawImage(background, -offX, bgHeight - offY, Graphics.TOP | Graphics.LEFT);

      graphics.setClip(bgWidth - offX, bgHeight - offY, rightX, bottomY);
      graphics.drawImage(background, bgWidth - offX, bgHeight - offY, Graphics.TOP | Graphics.LEFT);
    }

    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws the tiles in the given range into the wrap-around buffer: base layer, then overlay.
   */
  public void drawTiles(int startCol, int startRow, int endCol, int endRow) {
    int tilesPerRow = tileSheet.getWidth() / tileWidth;
    offGraphics.setColor(0);
    for (int col = startCol; col <= endCol; col++) {
      if (col < 0 || col >= mapWidth) continue;
      // The buffer wrap count is bgWidth >> 4, one column per 16 px, which matches the layout only
      // for 16 px tiles.
      int px = col % (bgWidth >> 4) * tileWidth;
      for (int row = startRow; row <= endRow; row++) {
        if (row < 0 || row >= mapHeight) continue;
        int py = row % (bgHeight >> 4) * tileHeight;
        // Tile ids are 1-based, and 0 is filled black. With 8 tiles per row, id 10 comes from (16,
        // 16).
        int tileId = baseTiles[col][row];
        if (tileId < 0) tileId *= -1;
        int sx = (tileId - 1) % tilesPerRow * tileWidth;
        int sy = (tileId - 1) / tilesPerRow * tileHeight;
        offGraphics.setClip(px, py, tileWidth, tileHeight);
        if (tileId != 0)
          offGraphics.drawRegion(tileSheet, sx, sy, tileWidth, tileHeight, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
        else offGraphics.fillRect(px, py, tileWidth, tileHeight);
        int overlayId = overlayTiles[col][row];
        if (overlayId < 0) overlayId *= -1;
        int ox = (overlayId - 1) % tilesPerRow * tileWidth;
        int oy = (overlayId - 1) / tilesPerRow * tileHeight;
        // Overlay id 0 and ids past the end of the sheet draw nothing.
        if (overlayId != 0 && overlayId <= tilesPerRow * (tileSheet.getHeight() / tileHeight))
          offGraphics.drawRegion(tileSheet, ox, oy, tileWidth, tileHeight, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
    int auxValue;
    boolean pending;
    private boolean latched;
    private boolean held;
    int offset;

    /**
     * The first call only clears firstLoad; later calls run loadResourceSet and chooseScreenLayout first. Each
     * image loads only while its field is still null, so repeated calls reuse what is already
     * loaded.
     */
    public void loadResources() {
        if (this.firstLoad) {
            this.firstLoad = false;
        } else {
            loadResourceSet();
            chooseScreenLayout();
        }
        if (this.titleImage == null)
            this.titleImage = localPack.loadImage("/m.png");
        if (this.dragonImage == null && Screen.screenWidth != 128)
            this.dragonImage = localPack.loadImage("/dragon.png");
        if (this.itemImages == null)
            this.itemImages = splitFrames(localPack.loadImage("/a.png"), 16, 16);
        if (this.barImages == null)
            this.barImages = splitFrames(localPack.loadImage("/q.png"), this.iconSize, this.iconSize);
        if (this.barImage == null)
            this.barImage = localPack.loadImage("/bar.png");
        if (this.adImage == null)
            this.adImage = localPack.loadImage("/ad.png");
        if (this.panelTiles == null)
            this.panelTiles = splitFrames(localPack.loadImage("/r.png"), 8, 8);
        // The title screen starts with the first main menu entry chosen.
        this.mainMenuChoice = 0;
        gameState = 101;
    }

    // One tick of the splash screen: the painted frame is shown before the next one.
    void runIntroTick() {
        serviceRepaints();
    }

    /**
     * One pass per frame: drain the queue unless loadingScript, handle at most one key, act on
     * gameState, repaint unless the state is -1, then wait out the rest of frameDelay ms. A pass
     * that runs longer than frameDelay starts the next one without waiting.
     */
    public void run() {
        while (true) {
            // keep the player's hp full for a short while
            if (this.justRevived && player != null) {
                this.reviveTicks++;
                player.hp = player.maxHp;
                if (this.reviveTicks >= 40) {
                    this.justRevived = false;
                    this.reviveTicks = 0;
                }
            }
            long currentTime = System.currentTimeMillis();
            if (!this.loadingScript)
                drainQueue();
            this.frameTick++;
            this.labelTimer++;
            if (keyPending) {
                handleKey(lastKeyCode);
                keyPending = false;
            }

            switch (gameState) {
                case 11:
                case 68:
                    // Held up or down scrolls the question text in states 11 and 68.
                    if (upHeld)
                        this.cursor--;
                    if (downHeld)
                        this.cursor++;
                    // With regen on and hp at or below zero, the item at hpPotionSlot is used
                    // once per frame until hp is above zero or indexOfSlot(0, 1) returns -1.
                    if (indexOfSlot(0, 1) > -1 && player.hp <= 0 && !guardPetDead)
                        this.autoHealing = true;
                    if (this.autoHealing) {
                        if (indexOfSlot(0, 1) > -1) {
                            useItem(this.hpPotionSlot);
                            refreshHud();
                        } else {
                            this.autoHealing = false;
                        }
                        if (player.hp > 0)
                            this.autoHealing = false;
                    }
                    updateGameTick();
                    // Every third frame; agility 25 restores 25 / 10 + 1 = 3.
                    if (this.frameTick % 3 == 0)
                        restoreStamina(player.agility / 10 + 1);
                    if (!guardPetDead) {
                        // Every 15 frames; level 12 gives ((12 >> 2) + 2) * 2 = 10. With regen off
                        // the same level gives 5 and nothing is clamped.
                        if (this.frameTick % 15 == 0)
                            restoreMp(((player.level >> 2) + 2) * 2);
                        if (this.frameTick % 30 == 0)
                            restoreHp(4);
                        // Caps the regen above: hp at maxHp, mana at maxMana.
                        if (player.hp >= player.maxHp)
                            player.hp = player.maxHp;
                        if (player.mana >= player.maxMana)
                            player.mana = player.maxMana;
                    } else if (this.frameTick % 15 == 0) {
                        restoreMp((player.level >> 2) + 2);
                    }
                    // Finished effects are removed, and i-- keeps the next effect from being
                    // skipped.
                    for (int i = 0; i < effects.size(); i++) {
                        ParticleEffect p = (ParticleEffect) effects.elementAt(i);
                        if (p.finished) {
                            effects.removeElementAt(i--);
                            System.gc();
                            continue;
                        }
                        p.update();
                    }
                    // Index 0 is the player. Only monsters in view move.
                    for (int i = 1; i < sprites.size(); i++) {
                        Unit chara = (Unit) sprites.elementAt(i);
                        if (isInView(chara))
                            moveMonster(chara);
                    }
                    break;
                case 14:
                    // Counts elapsed milliseconds. With frameDelay 50 and messageDuration 2000, the
                    // state toggles after 40 frames.
                    this.accum += frameDelay;
                    this.messageDialog.tickMarquee();
                    if (this.accum >= this.messageDuration)
                        toggleMenuState();
                    break;
                case 96:
                    this.guardPetPanel.tickMarquee();
                    break;
                case 97:
                    this.attackPetPanel.tickMarquee();
                    break;
                case 100:
                    try {
                        // Splash, then logo, each shown for 20 more frames. The logo waits until
                        // frameTick reaches the deadline the splash set.
                        if (App.showSplash) {
                            App.showSplash = false;
                            this.nextEvent += 20;
                            this.splashImage = Image.createImage("/sp.png");
                        }
                        if (App.showLogo && this.frameTick >= this.nextEvent) {
                            App.showLogo = false;
                            this.nextEvent += 20;
                            this.splashImage = Image.createImage("/HKN.png");
                        }
                    } catch (IOException e) {}
                    // Once the last deadline passes, the splash image and audioPack are dropped and the
                    // state moves to 80.
                    if (this.frameTick >= this.nextEvent) {
                        this.splashImage = null;
                        audioPack = null;
                        gameState = 80;
                    }
                    repaint();
                    runIntroTick();
                    break;
                case 102:
                    if (this.frameCount == 2 || this.frameCount == 0)
                        this.helpView.tickMarquee();
                    break;
                default:
                    break;
            }
            // Every state but -1 repaints each frame.
            if (gameState != -1)
                refreshScreen();
            // Waits out the rest of the frame by yielding.
            while (System.currentTimeMillis() - currentTime < frameDelay)
                Thread.yield();
        }
    }

    public void drawImage(Graphics g, Image image, int x, int y) {
        if (image != null)
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Type 0 is the bag, with bagItemTiers as cell colours; type 1 uses shopItemIds; any other type
     * uses specialShopItemIds and clears popupShown. The grid is 5 by 3 cells of 17 pixels, 5 pixels
     * from the top on 128-wide screens and 30 otherwise.
     */
    private ImageGrid createMenu(int type) {
        menuType = type;
        this.popupShown = true;
        int top = 30;
        if (Screen.screenWidth == 128)
            top = 5;
        ImageGrid menu;
        if (type == 0) {
            // The bag grid sits on the right half and the shop grids on the left half.
            menu = new ImageGrid(selectImages(bagItemIds), Screen.screenWidth / 2 + 2, top, 5, 3);
            menu.cellColors = bagItemTiers;
        } else if (type == 1) {
            menu = new ImageGrid(selectImages(shopItemIds), Screen.screenWidth / 2 - 62, top, 5, 3);
        } else {
            this.popupShown = false;
            menu = new ImageGrid(selectImages(this.specialShopItemIds), Screen.screenWidth / 2 - 62, top, 5, 3);
        }
        menu.cellWidth = 17;
        menu.cellHeight = 17;
        menu.inset = 1;
        menu.bordered = false;
        menu.autoCenter = false;
        menu.focus();
        menu.stopAtEnd = true;
        menu.resetSelection();
        return menu;
    }

    /**
     * One row of slotCount cells placed by the equipCellX, equipCellY and frame size tables, which must
     * hold at least slotCount entries (7).
     */
    private ImageGrid createItemMenu() {
        ImageGrid menu = new ImageGrid(selectImages(equipIds), 0, 0, slotCount, 1);
        menu.cellColors = equipLevels;
        menu.setCellBounds(equipCellX, equipCellY, equipCellWidths, equipCellHeights);
        menu.bordered = false;
        menu.autoCenter = false;
        menu.setVisible(true);
        menu.stopAtEnd = true;
        menu.pulsing = true;
        menu.resetSelection();
        return menu;
    }

    private Image[] selectImages(byte[] indices) {
        int length = indices.length;
        Image[] images = new Image[length];
        for (int i = 0; i < length; i++) {
            // A negative id leaves the cell null, so the -1 entries in shopItemIds draw as empty
            // cells. Other ids must be below itemImages.length.
            if (indices[i] >= 0)
                images[i] = this.itemImages[indices[i]];
        }
        return images;
    }

    /**
     * Draws s with an outline in outlineColor. On 128 px screens it uses a single shadow at +1,
     * +1.
     */
    public void drawOutlinedString(Graphics g, String s, int x, int y, int outlineColor, int textColor) {
        g.setColor(outlineColor);
        if (Screen.screenWidth == 128) {
            g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(textColor);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Splits text at newlines and wherever the running width passes width.
     */
    public static String[] wrapText(String text, int width) {
        if (text.equals(currentTitle))
            return wrapCache;
        int lineStart = 0;
        int lineWidth = 0;
        Vector vector = new Vector();
        // A newline is appended so the last line is flushed. With width 40 and 12 px characters,
        // the fourth character reaches 48, so the line keeps three.
        String buf = new StringBuffer().append(text).append('\n').toString();
        for (int j = 0; j < buf.length(); j++) {
            lineWidth += Screen.font.charWidth(buf.charAt(j));
            if (lineWidth > width || buf.charAt(j) == '\n') {
                vector.addElement(new String(buf.substring(lineStart, j)));
                lineStart = j;
                if (buf.charAt(j) == '\n')
                    lineStart++;
                // The character that passed the width is the first of the next line.
                lineWidth = lineStart == j ? Screen.font.charWidth(buf.charAt(j)) : 0;
            }
        }
        String[] strings = new String[vector.size()];
        for (int j = 0; j < vector.size(); j++)
            strings[j] = (String) vector.elementAt(j);
        wrapCache = strings;
        currentTitle = buf;
        return strings;
    }

    /**
     * Sets up a new player, item and skill tables, then either reads the saved role or runs the
     * start script, and rebuilds stats if the save is damaged.
     */
    public void startGame(boolean load) {
        ParticleEffect.sharedFrames[4] = loadCachedImages(commonPack, "/m6.png", ParticleEffect.frameWidths[4],
                ParticleEffect.frameHeights[4], true, false);
        startLoading("");
        unitData = localPack.loadBytes("/x.spr");
        // The player is unit type 0 with spawn id 0, matching index 0 in sprites.
        player = new Unit(0, 0);
        // The label is a string of random digits. A loaded role replaces it with the saved one.
        player.label = new StringBuffer().append(
                Math.abs(Screen.random.nextInt() % 900000000) + Math.abs(Screen.random.nextInt() % 90000000))
                .append("").toString();
        player.label = new StringBuffer().append(player.label).append(Math.abs(Screen.random.nextInt() % 99999)).append("").toString();
        player.kind = 1;
        this.levelStartExp = nextLevelExp();
        armData = localPack.loadBytes("/arm.g");
        // The first two bytes of each table give the item or skill count.
        int armc = armData[0] << 8 | armData[1] & 255;
        this.itemNames = new String[armc];
        this.armDescs = new String[armc];
        loadIniTable("/arm.ini", armc, this.itemNames, this.armDescs);
        skillData = localPack.loadBytes("/sk.g");
        int skillc = skillData[0] << 8 | skillData[1] & 255;
        this.skillNames = new String[skillc];
        this.skillDescs = new String[skillc];
        loadIniTable("/sk.ini", skillc, this.skillNames, this.skillDescs);
        this.cameraY = 0;
        this.cameraX = 0;
        this.returnPointState = -1;
        this.returnPointRow = -1;
        this.returnPointCol = -1;
        skillLevels = new byte[skillc];
        skillBoosts = new byte[skillc];
        for (int i = skillc - 1; i >= 0; i--) {
            skillLevels[i] = 0;
            skillBoosts[i] = 0;
        }
        // Skills 0 and 2 start learned.
        skillLevels[0] = 1;
        skillLevels[2] = 1;
        savedAttackMode = 2;
        // Shelf 0 to 5 are fixed ids, and shelf 6 to 20 are ids 39 to 53. Shelf 6 is item 39.
        this.specialShopItemIds = new byte[21];
        this.specialShopItemIds[0] = 1;
        this.specialShopItemIds[1] = 3;
        this.specialShopItemIds[2] = 4;
        this.specialShopItemIds[3] = 5;
        this.specialShopItemIds[4] = 35;
        this.specialShopItemIds[5] = 59;
        for (int i = 6; i < this.specialShopItemIds.length; i++)
            this.specialShopItemIds[i] = (byte) (i + 33);
        gameState = 13;
        refreshScreen();
        // runScript declares the variables from /var.s before any saved values are read into them.
        runScript();
        if (load) {
            // restore the saved game from the record store
            RecordStore rs = null;
            try {
                // The store is created if it is missing. With no records, the method returns here
                // and skips the attackMode, attackModeIcon and stat repair steps below.
                rs = RecordStore.openRecordStore(new StringBuffer().append("ROLE").append(this.recordSuffix).toString(), true);
                if (rs.getNumRecords() <= 0) {
                    scriptState = 3;
                    rs.closeRecordStore();
                    return;
                }
                scriptState = 5;
                queue.removeAllElements();
                this.lastMap = " ";
                startLoading("");
                refreshScreen();
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // The save's variable count must not exceed the variables /var.s declared.
                short n = dis.readShort();
                for (int i = 0; i < n; i++)
                    ((Slot) entries.elementAt(i)).value = dis.readInt();
                this.cameraX = dis.readShort();
                this.cameraY = dis.readShort();
                player.level = dis.readShort();
                player.experience = dis.readInt();
                player.money = dis.readInt();
                this.levelStartExp = dis.readInt();
                player.hp = dis.readInt();
                player.maxHp = dis.readInt();
                player.mana = dis.readInt();
                player.maxMana = dis.readInt();
                player.attack = dis.readInt();
                player.defense = dis.readInt();
                player.worldX = dis.readShort();
                player.worldY = dis.readShort();
                player.posX = dis.readShort();
                player.posY = dis.readShort();
                player.facing = dis.readByte();
                player.stamina = dis.readInt();
                player.maxStamina = dis.readInt();
                player.attributePoints = dis.readShort();
                player.skillPoints = dis.readShort();
                player.strength = dis.readShort();
                player.agility = dis.readShort();
                player.vitality = dis.readShort();
                player.spirit = dis.readShort();
                player.hitRate = dis.readByte();
                this.returnPointState = dis.readByte();
                savedAttackMode = dis.readByte();
                for (int c = 0; c < skillc; c++) {
                    skillLevels[c] = dis.readByte();
                    skillBoosts[c] = dis.readByte();
                }
                // The bag size comes from the save, so bought slots persist.
                inventorySize = dis.readInt();
                bagItemIds = new byte[inventorySize];
                bagItemTiers = new byte[inventorySize];
                int i = 0;
                for (i = inventorySize - 1; i >= 0; i--) {
                    bagItemIds[i] = -1;
                    bagItemTiers[i] = 0;
                }
                for (i = slotCount - 1; i >= 0; i--) {
                    equipIds[i] = -1;
                    equipLevels[i] = 0;
                }
                for (int i2 = 0; i2 < bagItemIds.length; i2++) {
                    bagItemIds[i2] = dis.readByte();
                    bagItemTiers[i2] = dis.readByte();
                }
                refreshHud();
                for (i = 0; i < slotCount; i++) {
                    equipIds[i] = dis.readByte();
                    equipLevels[i] = dis.readByte();
                }
                // Each string is a one-byte length and its bytes, as saveRecord wrote them.
                byte[] nameBuf = new byte[dis.readByte()];
                dis.read(nameBuf);
                this.currentMap = new String(nameBuf);
                byte[] scriptBuf = new byte[dis.readByte()];
                dis.read(scriptBuf);
                String scriptName = new String(scriptBuf);
                this.savedX = this.cameraX;
                this.savedY = this.cameraY;
                this.savedWorldX = player.worldX;
                this.savedWorldY = player.worldY;
                this.savedPosX = player.posX;
                this.savedPosY = player.posY;
                this.savedFacing = player.facing;
                this.returnPointCol = dis.readShort();
                this.returnPointRow = dis.readShort();
                // returnPointState is read a second time here; this later value is the one kept.
                this.returnPointState = dis.readByte();
                byte[] leftLabelBuf = new byte[dis.readByte()];
                dis.read(leftLabelBuf);
                this.returnPointMap = new String(leftLabelBuf);
                byte[] bottomLabelBuf = new byte[dis.readByte()];
                dis.read(bottomLabelBuf);
                this.returnPointScene = new String(bottomLabelBuf);
                queueIndex = 0;
                // A map line and a scene line are queued so the normal script loop reloads the
                // saved level.
                addScriptLine(new StringBuffer().append("M").append(this.currentMap).toString());
                addScriptLine(new StringBuffer().append("6").append(scriptName).toString());
                this.active = dis.readBoolean();
                this.minimapUnlocked = dis.readBoolean();
                attackPetOwned = dis.readBoolean();
                guardPetOwned = dis.readBoolean();
                attackPetDead = dis.readBoolean();
                guardPetDead = dis.readBoolean();
                this.voucherCount = dis.readInt();
                player.label = dis.readUTF();
                GameText.eventLog = dis.readUTF();
                jobChanged = dis.readBoolean();
                for (i = 0; i < 10; i++)
                    dis.readInt();
                dis.close();
                bais.close();
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (rs != null)
                        rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
            scriptState = 3;
        } else {
            // A new role runs /start.s with an empty 21-slot bag and no pets.
            parseScript(commonPack, "/start.s");
            scriptState = 3;
            attackPetOwned = false;
            guardPetOwned = false;
            this.active = false;
            this.minimapUnlocked = false;
            attackPetDead = true;
            guardPetDead = true;
            inventorySize = 21;
            bagItemIds = new byte[inventorySize];
            bagItemTiers = new byte[inventorySize];
            int i = 0;
            for (i = inventorySize - 1; i >= 0; i--) {
                bagItemIds[i] = -1;
                bagItemTiers[i] = 0;
            }
            for (i = slotCount - 1; i >= 0; i--) {
                equipIds[i] = -1;
                equipLevels[i] = 0;
            }
            GameText.eventLog = "";
            // A new role's level base is 100, so level 1 needs 210 experience.
            this.levelStartExp = 100;
            jobChanged = false;
        }
        player.attackMode = savedAttackMode;
        // The status bar icon starts on frame 2 whatever skill was saved.
        this.attackModeIcon = this.animFrames[2];
        // a damaged save gets its stats rebuilt by levelling up again
        if (player.maxHp < 0 || player.maxMana < 0 || player.maxStamina < 0 || player.defense < 0 || player.attack < 0 || player.experience < 0) {
            // Stats are rebuilt by replaying at most 100 level-ups from the saved level, after
            // loadFromStream(0) and resetting four fields to zero.
            int levelCount = player.level;
            player.loadFromStream(0);
            player.strength = 0;
            player.agility = 0;
            player.vitality = 0;
            player.spirit = 0;
            if (levelCount > 100)
                levelCount = 100;
            for (int i = 0; i < levelCount; i++)
                levelUp();
        }
    }

    /**
     * Reads comma-separated pairs: even fields go to headers and odd fields to data. "a,b,c,d,"
     * gives headers a and c, and data b and d. Text after the last comma is ignored.
     */
    private void loadIniTable(String fileName, int n, String[] headers, String[] data) {
        String iniString = localPack.loadText(fileName);
        int p = 0;
        int q = 0;
        int iniLength = iniString.length();
        for (int i = 0; i < iniLength; i++) {
            if (iniString.charAt(i) == ',') {
                if (p % 2 == 0) {
                    headers[p / 2] = new String(iniString.substring(q, i));
                } else {
                    data[p / 2] = new String(iniString.substring(q, i));
                }
                p++;
                q = i + 1;
            }
        }
    }
}
