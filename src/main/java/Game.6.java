import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Main game screen. handleMenuAction dispatches on which ImageGrid fired, compared by identity.
 */
public class Game extends Screen implements Runnable, CommandListener {

    static public boolean fastMode;

    
    static int cancelIndex = 0;


    Hud hud;

    public int mapIndex;

    ImageGrid mainMenu;

    static String[] hintTexts =
            {"1-8键:发魔法", "9键:超强道具"};

    /**
     * 特殊商店出售的物品ID
     */
    byte[] buffer;

    /**
     * 特殊商店每种物品一次购买的数量
     */
    int[] damageTable =
            {8, 8, 5, 4, 4, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * A value of 2 selects the special shop (buffer with damageTable); any other value selects
     * the normal shop (armorFrames).
     */
    public static int menuType = -1;

    int[] exp = {9, 21, 25, 31, 34, 41, 47, 49, 51, 53};

    TextField nameField;

    /**
     * 游戏角色名称输入对话框的"返回"按钮
     */
    Command backCommand =
            new Command("返回", Command.BACK, 0);

    /**
     * 游戏角色名称输入对话框的"确定"按钮
     */
    Command confirmCommand =
            new Command("确定", Command.OK, 0);

    /**
     * 答题输入框
     */
    TextField answerInput;

    /**
     * 答题对话框的"返回"按钮
     */
    Command answerBackCommand =
            new Command("返回", Command.BACK, 0);

    /**
     * 答题对话框的"确定"按钮
     */
    Command answerOkCommand =
            new Command("确定", Command.OK, 0);

    boolean actionTaken = false;

    static boolean tutorialShown = false;

    static boolean deathPending = true;

    static boolean altMode   = false;
    static boolean effectsOn = true ;

    static int counter;

    final static String[] petNames =
            {"金翅大鹏", "彩翼凤凰"};

    ImageGrid confirmMenu;

    /**
     * 系统选项菜单的标签
     */
    final static String[] audioMenu =
            {"音乐音效", "光影效果", "帮助提示"};

    /**
     * 角色管理菜单（2项）的标签
     */
    final static String[] roleActionNames =
            {"进入游戏", "删除角色"};

    /**
     * 菜单选项的标签
     */
    final static String[] useDropActions =
            {"使用", "丢弃"};
    final static String[] combineDropActions =
            {"合成", "丢弃"};
    final static String[] confirmLabels =
            {"卸下", "丢弃"};
    final static String[] buyCancelActions =
            {"买进", "取消"};
    final static String[] sellCancelActions =
            {"卖出", "取消"};

    /**
     * 普通商店出售的物品ID, -1 为空位
     */
    final static byte[] armorFrames =
            {0, 1, 2, 3, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};

    /**
     * 当前关数
     */
    int currentChapter;

    /**
     * 游戏状态
     */
    static byte gameState;

    /**
     * 对话结束后恢复的游戏状态
     */
    byte eventKind;

    byte mode;

    ImageGrid characterMenu;

    static Tileset chapterScript;

    /**
     * 载入资源的对象
     */
    static Tileset bodyFont;

    Image dialogImage;

    Image cursorImage;

    Image background2;

    Image backgroundImage;

    /**
     * 各选项开关的状态
     */
    public static byte[] flags =
            new byte[4];

    /**
     * 游戏角色的当前状态
     */
    static Unit player;

    byte difficulty = 2;

    String currentLabel;

    /**
     * 地图的瓷砖的列长
     */
    int tileWidth;

    /**
     * 地图的瓷砖的行长
     */
    int tileHeight;

    int viewCols;

    /**
     * A static member reached through a null reference of type Game is resolved from the type
     * alone, so this does not throw. cacheSize must stay static, or class initialisation fails
     * with a NullPointerException.
     */
    static String[] itemNames2 = new String[ ((Game) null).cacheSize ];

    String currentMap;

    /**
     * 角色存档是否存在
     */
    boolean roleLoaded;

    int savedY;

    static byte armMode = 2;

    Image[] animations;

    String recordSuffix;

    boolean inBagTab;

    /**
     * 缩略地图是否开启
     */
    boolean ready = false;

    String leftLabel = " ";

    String nameLabelBottom = " ";

    /**
     * Tile column saved when a type 5 item is used; animTick holds the tile row.
     */
    int pageX;

    int animTick;

    int fadeState = -1;

    /**
     * -1 marks an empty bag slot. Kept parallel to itemCounts and bagMenu.images by index.
     */
    static byte[] bagItemIds;

    static byte[] itemCounts;

    /**
     * 玩家人物当前的装备
     */
    static byte[] equipIds =
            new byte[ ((Game) null).slotCount ];

    static byte[] equipLevels =
            new byte[ ((Game) null).slotCount ];

    public static String playerName = "player";

    /**
     * 物品操作菜单
     */
    ImageGrid actionMenu;

    ImageGrid popupMenu;

    ImageGrid leftSkillList;

    ImageGrid skillTrainList;

    ImageGrid equipDialog;

    ImageGrid bagMenu;

    ImageGrid equipMenu;

    ImageGrid menuPanel;

    ImageGrid animation;

    ImageGrid roleMenu;

    ImageGrid roleListMenu;

    ImageGrid chapterMenu;

    ImageGrid mapListMenu;

    ImageGrid saveMenu;

    /**
     * 系统设置菜单
     */
    ImageGrid optionsMenu;

    ImageGrid bottomPanel;

    public static Vector entries;

    public static int gameState2;

    public static boolean forceLargeUi = false ;

    String[] infoLines;

    int tabIndex;

    public int cursor;

    boolean minimapUnlocked;

    public boolean eventShown;

    private boolean menuFlag;

    private boolean viewFlag;

    private boolean actionLocked;

    public int score ;

    public int countC;

    ImageGrid eventDialog;

    static String hintText;

    static String pendingRoleName;

    /**
     * The option index that sets op to 1.
     */
    static int questionY;

    /**
     * 0 means a choice from eventDialog; any other value asks for a typed answer.
     */
    static int questionMode;

    public void handleMenuAction(Object source, int index, int action) {
        cursor = 0;
        if( (ImageGrid) source == mainMenu ) {
            switch ( action ) {
                case 0 : {
                    // On success, "107," (0x6B) is appended to eventLog, which is later sent in the
                    // request built from it.
                    if( GameText.canPay( 0x00 ) ) {
                        mapIndex = 0x6B;
                        String strEventId = "" + mapIndex + ",";
                        GameText.eventLog = GameText.eventLog + strEventId;
                        score += 50;
                        player.hp = player.maxHp;
                        actionTaken = true;
                        // The five items are added only if all five fit, so a nearly full bag gets
                        // none.
                        if( hasBagSpace( 5 ) ) {
                            for( int i = 0; i < 5; i++ ) {
                                addItem( ( byte ) 1, false );
                            }
                        }
                        if( tutorialShown && deathPending ) {
                            deathPending = false;
                        }
                        if( altMode && effectsOn ) {
                            effectsOn = false;
                            // counter follows maxHp: 250 gives 50. The stat-training code keeps
                            // the same rule.
                            counter = player.maxHp / 5;
                        }
                        saveRecord();
                        gameState = 0xB;
                        player.busy = 0;
                    } else {
                        parseScript(bodyFont, "/end.s");
                        popupMenu = null;
                        // Dividing before multiplying rounds down more: 11 becomes 6 here. There
                        // is no guard, so zero and negative values pass through.
                        player.speedLimit = player.speedLimit / 3 * 2;
                    }
                    break;
                }
                case 1 : {
                    parseScript(bodyFont, "/end.s");
                    popupMenu = null;
                    if( player.speedLimit > 0 ) {
                        // Multiplying first keeps more precision: 11 becomes 7. The product
                        // overflows for values above Integer.MAX_VALUE / 2.
                        player.speedLimit = player.speedLimit * 2 / 3;
                    }
                    player.hp = 20;
                    break;
                }
            }
        } else if( (ImageGrid) source == eventDialog ) {
            // In mode 0 the script variable op becomes 1 only when the chosen index equals
            // questionY. Choosing cancelIndex just closes the dialog. Any other choice restores
            // the state saved in eventKind.
            if( questionMode == 0 ) {
                if( action == questionY ) {
                    assignVariable( "op", 1 );
                } else {
                    assignVariable( "op", 0 );
                }
                if( action == cancelIndex ) {
                    eventDialog = null;
                } else {
                    hintText = null;
                    pendingRoleName = null;
                    eventDialog = null;
                    gameState = eventKind;
                    gameState2 = 3;
                }
            } else {
                // Any other questionMode asks for a typed answer of up to 6 characters. The form's
                // commands are delivered to this object as its CommandListener.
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
        } else if( (ImageGrid) source == chapterMenu ) {
        	// Chapters are one-based. The map pack changes every four chapters: 1-4 use /1.pak,
        	// 5-8 /2.pak, 9-12 /3.pak and 13 or more /4.pak. Chapter 7 runs /7.s.
        	int chapter = chapterMenu.getSelected() + 1;
            
        	int one = 1;
        	if( currentChapter != chapter) {
            	for (int i = 0; i < entries.size(); i++) {
                    Slot slot = (Slot) entries.elementAt(i);
                    // compareTo returns 0 only for equal strings, so this matches labels "s" and
                    // "S".
                    if ( slot.name.toLowerCase().compareTo("s") == 0) {
                        slot.value = 0;
                    }
                }
                if ( chapter <= 4 ) {
                    loadMap("/1.pak");
                } else if ( chapter <= 8 ) {
                    loadMap("/2.pak");
                } else if ( chapter <= 12) {
                    loadMap("/3.pak");
                } else {
                    loadMap("/4.pak");
                }

                parseScript( chapterScript , "/" + chapter + ".s");
            }

        } else if( (ImageGrid) source == optionsMenu ) {
            // flags[0..2] follow the order of audioMenu. Each toggle then returns to state
            // 48 if a save menu exists, otherwise to 49.
            switch ( action ) {
                case 0 : {
                    if( flags[ 0 ] == 1 ) {
                        setSoundOption( false );
                    } else {
                        setSoundOption( true );
                    }
                    updateOptionLabels();
                    if ( saveMenu != null ) {
                        gameState = 48;
                    } else {
                        gameState = 49;
                    }
                    break;
                }
                case 1 : {
                    if( flags[ 1 ] == 1 ) {
                        setMusicOption( false );
                    } else {
                        setMusicOption( true );
                    }
                    updateOptionLabels();
                    if ( saveMenu != null ) {
                        gameState = 48;
                    } else {
                        gameState = 49;
                    }
                    break;
                }

                case 2 : {
                    if( flags[ 2 ] == 1 ) {
                        setVibration( false );
                    } else {
                        setVibration( true );
                    }
                    updateOptionLabels();
                    if ( saveMenu != null ) {
                        gameState = 48;
                    } else {
                        gameState = 49;
                    }
                    break;
                }
            }
        } else if( (ImageGrid) source == confirmMenu ) {
            switch ( action ) {
                case 1 : {
                    buildSecondMenu();
                    break;
                }
                case 0 : {
                    buildFirstMenu();
                    break;
                }
            }
        } else if( (ImageGrid) source == popupMenu ) {

            int width;

            // The 115-116 height test comes last, so on such screens it also overrides the width
            // chosen for 240-wide screens. On other screens, diffZ defaults to 150 - 120 = 30.
            switch ( action ) {
                case 0 : {

                    width = 120;
                    int diffZ = 150 - width;
                    int zDown = 35;
                    int zDownDown = 25;
                    int z1 = 90;

                    // 按屏幕尺寸调整位置
                    if( Screen.screenWidth == 128 ) {
                        diffZ = 0;
                        zDown = 0;
                        zDownDown = 0;
                        z1 = 52;
                        width = 120;
                    }
                    if( Screen.screenWidth == 240 ) {
                        width = 180;
                    }

                    if( Screen.screenHeight >= 115 && Screen.screenHeight <= 116 ) {
                        diffZ = 0;
                        zDown = -5;
                        zDownDown = 0;
                        z1 = 47;
                        width = 120;
                    }

                    leftSkillList = new ImageGrid(null, buildStatusLines(), diffZ, zDown, 7, 1, width);
                    leftSkillList.setVisible(true);
                    leftSkillList.textColor = 0xFFFFFF;
                    leftSkillList.enabled = false;
                    leftSkillList.bordered = false;

                    skillTrainList = new ImageGrid(null, buildAttributeLines(), zDownDown, z1, 4, 1, 60);
                    skillTrainList.setVisible(true);
                    skillTrainList.bordered = false;
                     gameState = 17;
                    break;
                }
                case 1 : {

                    loadScreenImages();
                    break;
                }
                case 2 : {
                    // sk.png is skipped on 128-wide screens unless forceLargeUi is set; mk.png is
                    // always loaded.
                    if( Screen.screenWidth != 128 || forceLargeUi ) {
                        dialogImage = bodyFont.loadImage("/sk.png");
                    }
                    cursorImage = bodyFont.loadImage("/mk.png");

                    initAnimation();
                    gameState = 28;
                    break;
                }
                case 3 : {
                    confirmMenu =
                            new ImageGrid(null, petNames, 0, 0, petNames.length, 1, 80);
                    confirmMenu.centerVertically();
                    confirmMenu.centerHorizontally();
                    confirmMenu.focus();
                    confirmMenu.setVisible(true);
                    eventShown = false;
                    // eventKind is the state restored when the dialog ends, so this dialog returns
                    // to state 16.
                    eventKind = 16;
                    gameState = 98;
                    break;
                }
                case 4 : {
                    gameState = 39;
                    break;
                }
                case 5 : {

                    openWebPage();
                    break;
                }
            }
        } else if( (ImageGrid) source == characterMenu ) {
            switch ( action ) {
                case 0 : {
                    initMainMenu();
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
                    loadImages2();
                    break;
                }

                case 4 : {
                    handleMenuChoice( 4 );
                    break;
                }                

                case 5 : {
                    handleMenuChoice( 0 );
                    break;
                }


                case 6 : {
                    gameState = 78;
                    setShopIndex(2);
                    break;
                }
            }
        } else if( (ImageGrid) source == equipDialog ) {
            int width, height;
            // 小屏幕或不允许时没有第一项
            if( ( Screen.screenWidth == 128 || forceLargeUi || ! GameText.extended ) && action != 0 ) {
                action++;
            }
            switch ( action ) {
                case 0: {
                    showBanner(8);
                    showEventMenu( ( byte ) 0x12 );
                    break;
                }
                case 1 : {
                    // Later tests override earlier ones, so the largest matching threshold wins. A
                    // 320-high screen gets 260 and a 180-high one gets 140. The dialog is centred:
                    // on a 240-wide screen, x = (240 - 200) / 2 = 20.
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
                    hud = new Hud(Screen.font, (Screen.screenWidth - width) / 2, (Screen.screenHeight - height) / 2, 
                    		width, height, "N7610", toInt( GameText.port));
                    String strGameData = "i.asp?bs=" + GameText.eventLog;
                    hud.openUrl(strGameData, false);
                    break;
                }
                case 2 : {
                    equipDialog = null;
                    gameState = 11;
                    break;
                }
                case 3 : {
                    gameState = 39;
                    break;
                }
                case 4: {
                    // Copied so that anything written into this menu's label array leaves the
                    // shared static labels unchanged.
                    int length = audioMenu.length;
                    String[] menuLabels = new String[length];
                    for (int i = 0; i < length; i++) {
                        menuLabels[i] = audioMenu[i];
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
                    showTextDialog( "正在保存数据..." , 5000 , false );
                    // The screen is refreshed only if state is not -1, so the save message is
                    // drawn before the save and release run.
                    if ( gameState != -1 ) {
                        refreshScreen();
                    }
                    
                    equipDialog = null;
                    saveRecord();
                    releaseResources();
                           
                    break;
                }
            }
        } else if( (ImageGrid) source == roleListMenu ) {
            String[] labels;
            switch ( action ) {
                case 0: {
                    labels =
                            wrapText(helpContent[0], Screen.screenWidth - 18);
                    mapListMenu =
                            new ImageGrid(null, labels, -2, 5, 20, 1, Screen.screenWidth);
                    mapListMenu.enabled = false;
                    mapListMenu.textColor = 0xFFFFFF;
                    mapListMenu.bordered = false;
                    mapListMenu.marquee = true;
                    gameState = 102;
                    break;
                }
                case 1 : {
                    gameState = 39;
                    break;
                }
                case 2: {
                    labels =
                            wrapText(GameText.helpText, Screen.screenWidth - 18);
                    mapListMenu =
                            new ImageGrid(null, labels, -2, 5, Screen.screenHeight / Screen.font.charWidth('啊'), 1, Screen.screenWidth);
                    mapListMenu.enabled = false;
                    mapListMenu.textColor = 0xFFFFFF;
                    mapListMenu.bordered = false;
                    mapListMenu.marquee = true;
                    gameState = 102;
                    break;
                }
            }
        } else if( (ImageGrid) source == skillTrainList && player.targetId > 0 ) {
                int i;
                // 装备提供的各项属性之和
                int totalHpKeep = 0, totalApKeep = 0,
                    totalDpKeep = 0, totalHp = 0, totalAp = 0;
                for( i = 0; i < equipIds.length; i++ ) {
                    if( equipIds[ i ] > 0 ) {
                        totalHpKeep +=
                                getScaledStat(equipIds[i], 6, equipLevels[i]);
                        totalApKeep +=
                                getScaledStat(equipIds[i], 7, equipLevels[i]);
                        totalDpKeep +=
                                getScaledStat(equipIds[i], 9, equipLevels[i]);
                        totalHp +=
                                getScaledStat(equipIds[i], 4, equipLevels[i]);
                        totalAp +=
                                getScaledStat(equipIds[i], 5, equipLevels[i]);
                    }
                }
                // 属性成长的百分比, 等级越高越低
                int decrement = 103;
                int apPercent = 103;
                int dpPercent = 103;
                if( fastMode ) {
                    decrement = 101;
                    apPercent = 101;
                    dpPercent = 101;
                } else {
                    if( player.mode >= 10 ) {
                        apPercent = 102;
                        decrement = 102;
                        dpPercent = 102;
                    }
                    if( player.mode > 20 ) {
                        apPercent = 101;
                        decrement = 101;
                        dpPercent = 101;
                    }
                }
                switch ( skillTrainList.getSelected() ) {
                    case 3 : {
                        player.bodyWidth =
                                ( player.bodyWidth - totalAp ) * apPercent / 100 +
                                        totalAp;
                        player.tileIndex += 1;
                        break;
                    }
                    case 2 : {
                        player.shield =
                                ( player.shield - totalDpKeep ) * dpPercent / 100 +
                                        totalDpKeep;
                        player.maxHp =
                                ( player.maxHp - totalHp ) * dpPercent / 100 +
                                        totalHp;
                        counter = player.maxHp / 5;
                        player.layer += 1;
                        break;
                    }
                    case 1 : {
                        player.rangeY += 2;
                        if( player.sightRange < 100 ) {
                            player.sightRange += 1;
                        }
                        player.priority += 1;
                        break;
                    }
                    case 0 : {
                        player.rangeX =
                                ( player.rangeX - totalHpKeep ) * decrement / 100 +
                                        totalHpKeep;
                        player.retreatTimer += 1;
                        break;
                    }
                }
                player.targetId -= 1;
                leftSkillList.labels = buildStatusLines();
                skillTrainList.labels = buildAttributeLines();
        } else if( (ImageGrid) source == bottomPanel ) {
            switch ( action ) {
                case 0 : {
                    roleMenu = null;
                    background2 = null;
                    backgroundImage = null;
                    saveMenu = null;
                    bottomPanel = null;
                    System.gc();
                    startGame( roleLoaded );
                    gameState = 99;
                    break;
                }
                case 1 : {
                    deleteRole( recordSuffix );                    
                    bottomPanel = null;
                    loadCharacters();
                    gameState = 38;
                    break;
                }
            }
        } else if( (ImageGrid) source == roleMenu ) {
                if( roleMenu.getSelected() == 0 ) {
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
                	    recordSuffix =
                			    getToken(playerName, 1, " ");
                    }
                    roleLoaded =
                            recordExists( "ROLE" + recordSuffix );
                    String[] labels =
                            new String[roleActionNames.length];
                    for (int i = 0; i < roleActionNames.length; i++) {
                        labels[i] = roleActionNames[i];
                    }
                    bottomPanel =
                            new ImageGrid(null, labels, 22, 12, roleActionNames.length, 1, 72);
                    bottomPanel.centerVertically();
                    bottomPanel.focus();
                    bottomPanel.setVisible(true);
                    gameState = 50;
                }
        } else if( (ImageGrid) source == menuPanel ) {
           if( menuType == 2 ) {
                // Index -2 returns focus to the bag. Other negative indexes and selections outside
                // the image array are ignored.
                if( index == -2 ) {
                    bagMenu.focus();
                } else {
                    if( index < 0 ) {
                        return;
                    }
                    if( menuPanel.getSelected() < 0 ) {
                        return;
                    }
                    if( menuPanel.getSelected() >= menuPanel.images.length ) {
                        return;
                    }
                    showItemActions( buffer[ menuPanel.getSelected() ] );
                }
            } else {
                if( index == -2 ) {
                    bagMenu.focus();
                } else {
                    if( index < 0 ) {
                        return;
                    }
                    // A -1 entry in armorFrames is an empty shelf slot and does nothing.
                    if( armorFrames[ menuPanel.getSelected() ] < 0 ) {
                        return;
                    }
                    showItemActions(armorFrames[menuPanel.getSelected()]);
                }
            }
        } else if( (ImageGrid) source == bagMenu ) {
            // Index -1 moves focus back to the equipment list, or to the shop panel while
            // inBagTab is set.
            if( index == -1 ) {
                if( !inBagTab ) {
                    equipMenu.focus();
                } else {
                    menuPanel.focus();
                }
            } else {
                if( index < 0 ) {
                    return;
                }
                if( bagItemIds[ bagMenu.getSelected() ] < 0 ) {
                    return;
                }
                showItemActions( bagItemIds[ bagMenu.getSelected() ] );
            }
        } else if( (ImageGrid) source == equipMenu ) {
            if( equipIds[ equipMenu.getSelected() ] < 0 ) {
                return;
            }
            showItemActions( equipIds[ equipMenu.getSelected() ] );
        } else if( (ImageGrid) source == animation ) {
            showSkillDetail();
        } else if( (ImageGrid) source == actionMenu ) {
            switch ( actionMenu.getSelected() ) {
                // 使用、合成、卸下、买进或卖出
                case 0 : {
                    // 使用、丢弃
                    int unused;
                    // Arrays compare by identity here, so this tests which of the static label
                    // arrays the action menu was built with. The menu must hold that exact array;
                    // a copy with the same strings matches none of the branches.
                    if( actionMenu.labels.equals( useDropActions ) ) {
                        unused = bagMenu.getSelected();
                        int equipSlot =
                                getScaledStat(bagItemIds[ unused ], 1, 0) - 1;
                        // The used item's id is taken before the bag slot is overwritten below.
                        // The type 5 and type 6 checks after the swap therefore still test the
                        // item that was used, not what now sits in the slot.
                        byte itemId =
                                bagItemIds[unused];
                        // 不能装备的道具
                        if( equipSlot < 0 ) {
                            if( itemId == 4 ) {
                                showTextDialog("此物需要去合成商那合成", 2000, false);
                            } else {
                                useItem(unused);
                                refreshHud();
                            }
                        // 可以装备的道具
                        } else {
                            // 如果道具的装备等级大于玩家的等级
                            if( player.mode <
                                    getScaledStat(bagItemIds[unused], 3, 0) ) {
                                showTextDialog( "等级未达到" , 1000 , false );
                            } else {
                                byte prevEquipId = -1;
                                int prevFrame = 0;
                                Image prevEquipImg
                                = null;
                                byte prevEqupLev = 0;
                                // 穿上新的装备 如果之前有装备, 那么替换之
                                if( equipIds[ equipSlot ] > 0 ) {
                                    prevEquipId = equipIds[ equipSlot ];
                                    prevFrame = equipSlot;
                                    prevEquipImg
                                    = equipMenu.images[ equipSlot ];
                                    prevEqupLev = equipLevels[ equipSlot ];
                                    // sightRange is read before the old item's effect is removed.
                                    // If it was at 100 or more, it is put back to exactly 100.
                                    int animateX = player.sightRange;
                                    applyItemEffect( prevEquipId , -1 , prevFrame );
                                    if( animateX >= 100 ) {
                                        player.sightRange = 100;
                                    }
                                }
                                equipIds[ equipSlot ] =
                                        bagItemIds[ unused ];
                                equipMenu.images[ equipSlot ] =
                                        bagMenu.images[ unused ];
                                // For equipment, itemCounts holds the upgrade level, so that level
                                // moves with the item between bag and equipment slots.
                                equipLevels[ equipSlot ] = 
                                		itemCounts[ unused ];
                                applyItemEffect(bagItemIds[unused], 1, unused);
                                
                                // 替换下来的装备放回原来的位置
                                if( prevEquipId >= 0 ) {
                                    bagItemIds[ unused ] =
                                            (byte) prevEquipId;
                                    itemCounts[ unused ] = (byte) prevEqupLev;
                                    bagMenu.images[ unused ] =
                                    		prevEquipImg;
                                } else {
                                    bagItemIds[ unused ] =
                                            -1;
                                    bagMenu.images[ unused ] =
                                            null;
                                    itemCounts[ unused ] = 0;
                                }
                            }
                        }

                        actionMenu = null;
                      
                        bagMenu.focus();

                        // 类型5的道具: 记下当前位置并重新载入起始脚本
                        if( getScaledStat(itemId, 0, 0) == 5 ) {

                            fadeState = -1;
                            animTick = -1;
                            pageX = -1;

                            leftLabel = currentMap;
                            nameLabelBottom = currentLabel;

                            if ( pageX == -1) {
                                pageX = player.worldX / tileWidth;
                            }
                            if ( animTick == -1) {
                                animTick = player.worldY / tileHeight;
                            }
                            if ( popupMenu != null) {
                                popupMenu = null;
                            }
                            keyPressed(-7);
                            keyPressed(-7);
                            parseScript(bodyFont, "/start.s");
                            fadeState = 1;

                            // Cleared again because running the script can set popupMenu once
                            // more.
                            if ( popupMenu != null) {
                                popupMenu = null;
                            }
                        }
                        // 类型6的道具: 开启缩略地图
                        if( getScaledStat(itemId, 0, 0) == 6 ) {
                            ready = true;
                            if( !minimapUnlocked) {
                                minimapUnlocked = true;
                                showTextDialog( "缩略地图开启！" , 1000 , true );
                                saveRecord();
                            }
                        }
                        return;
                    }
                    if( actionMenu.labels.equals( combineDropActions ) ) {
                        // nextInt() % 100 lies in -99..99, so roll is 0..99. The failure chance is
                        // 10/20/30/40% at levels 0 to 3. At level 4 or above chance stays 0, so
                        // the upgrade always succeeds.
                        int roll = Math.abs(Screen.random.nextInt() % 100);
                        int chance = 0;

                        // 等级越高越难合成
                        if( itemCounts[ bagMenu.getSelected() ] == 0 ) {
                            chance = 10;
                        } else if( itemCounts[ bagMenu.getSelected() ] == 1 ) {
                            chance = 20;
                        } else if( itemCounts[ bagMenu.getSelected() ] == 2 ) {
                            chance = 30;
                        } else if( itemCounts[ bagMenu.getSelected() ] == 3 ) {
                            chance = 40;
                        }
                        if( roll < chance ) {
                            gameState = 11;
                            // removeSlot(4, 1) runs on both outcomes, so the attempt costs the
                            // same whether it fails or succeeds. A failure also resets the item's
                            // level to 0.
                            removeSlot( 4, 1 );
                            itemCounts[ bagMenu.getSelected() ] = 0;
                            showTextDialog( "运气真背，什么都没得到！" , 2000 , false );
                        } else {
                            itemCounts[ bagMenu.getSelected() ] += 1;
                            removeSlot( 4, 1 );
                            gameState = 11;
                            showTextDialog( "运气真不错，装备狂升一级！" , 2000 , false );
                        }
                        bagMenu = null;
                        actionMenu = null;
                        actionLocked = false;
                        saveRecord();
                        return;
                    }
                    if( actionMenu.labels.equals( confirmLabels ) ) {
                        int equipSlot = equipMenu.getSelected();
                        // The item is unequipped only if addItem finds a bag slot (result >= 0).
                        // With a full bag it stays equipped and unchanged.
                        int bagSlot = addItem( equipIds[ equipSlot ] , false );
                        int animateX = player.sightRange;
                        if( bagSlot >= 0 ) {
                            applyItemEffect( equipIds[equipSlot], -1, equipSlot);
                            if( animateX >= 100 ) {
                                player.sightRange = 100;
                            }
                            equipIds[ equipSlot ] = -1;
                            byte equipLevel = equipLevels[ equipSlot ];
                            equipLevels[ equipSlot ] = 0;
                            bagMenu.images[ bagSlot ] = equipMenu.images[ equipSlot ];
                            equipMenu.images[ equipSlot ] = null;
                            itemCounts[ bagSlot ] = equipLevel;
                        }
                    	actionMenu = null;
                        equipMenu.focus();
                    // This break leaves the whole switch, so the buy and sell tests below are not
                    // reached.
                    break;    
                    }
                    if( actionMenu.labels.equals( buyCancelActions ) ) {
                        if( menuType == 2 ) {
                            unused = menuPanel.getSelected();
                            byte itemId =
                                    buffer[unused];
                            // The special shop sells damageTable[i] units of buffer[i] per
                            // purchase, e.g. 8 units for index 0. Nothing is added unless the bag
                            // has room for all of them and canPay passes.
                            if( ensureBagSpace(damageTable[unused]) &&
                                    GameText.canPay( 0x0 ) ) {
                                String strEventId = "" + itemId + ",";
                                GameText.eventLog = GameText.eventLog + strEventId;
                                score += 50;
                                for( int i = 0; i < damageTable[ unused ]; i++ ) {
                                    addItem( itemId , false );
                                }

                                bagMenu.images = selectImages( bagItemIds );
                                 saveRecord();
                            }
                            repaint();
                            if ( equipDialog != null ) {
                                equipDialog = null;
                            }
                            actionMenu = null;
                            menuPanel.focus();
                            break;
                        }                        
                        byte itemId = armorFrames[ menuPanel.getSelected() ];
                        // 银钱是否足够
                        if( player.speedLimit >= getScaledStat(itemId, 2, 0) ) {
                            unused = addItem( itemId , false );
                            // 背包未满
                            if( unused >= 0 ) {
                                player.speedLimit -=
                                        getScaledStat(itemId, 2, 0);
                                itemCounts[unused] = 0;
                            }
                            bagMenu.images =
                                    selectImages(bagItemIds);
                        } else {
                            showTextDialog("金钱不足！", 500, false);
                        }
                        refreshHud();
                        actionMenu = null;
                        menuPanel.focus();
                        break;    
                    }
                    if( actionMenu.labels.equals( sellCancelActions ) ) {
                        if( menuType == 2 ) {
                            showTextDialog( "本店不收，请回村看看！" , 2000 , false );
                            break;
                        }
                        unused = bagMenu.getSelected();
                        // Selling returns half the price at the item's level, rounded down: 45
                        // gives 22.
                        player.speedLimit +=
                                getScaledStat(bagItemIds[unused], 2, itemCounts[unused]) / 2;
                        bagItemIds[ unused ] = -1;
                        itemCounts[ unused ] = 0;
                        bagMenu.images[ unused ] = null;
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
                        int unused = bagMenu.getSelected();
                        // Items that need a level above 5, and ids 54 and up, can never be
                        // discarded.
                        if( getScaledStat(bagItemIds[unused], 3, itemCounts[unused]) > 5 ||
									bagItemIds[unused] >= 54 ) {
                            // 不可放弃
                            showTextDialog( "此装备与灵魂绑定，不可丢弃！" , 2000 , false );
                            bagMenu.focus();
                            
                        } else {
                            bagItemIds[ bagMenu.getSelected() ] = -1;
                            itemCounts[ bagMenu.getSelected() ] = 0;
                            bagMenu.images[ bagMenu.getSelected() ] = null;
                            bagMenu.focus();
                            refreshHud();
                        }
                    } else if( actionMenu.labels.equals( confirmLabels ) ) {
                        int unused = equipMenu.getSelected();
                        if( getScaledStat(equipIds[unused], 3, equipLevels[unused]) > 5 ||
									equipIds[unused] >= 54 ) {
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
                        menuPanel.focus();
                    } else if( actionMenu.labels.equals( sellCancelActions ) ) {
                        bagMenu.focus();
                    }
                    actionMenu = null;
                    break;
                }
            }
        }
    }

}
