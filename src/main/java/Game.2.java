import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class Game extends Screen implements Runnable, CommandListener {
  Hud hud;
  ImageGrid mainMenu;
  byte[] buffer;
  static String helpTitle;
  static long startTime = 0L;
  static int menuCursor = 0;
  static int bgmIndex = 0;
  static int soundIndex = 0;
  long lastTickTime = 0L;
  int[] exp = {9, 21, 25, 31, 34, 41, 47, 49, 51, 53};
  TextField nameField;
  Command confirmCommand = new Command("确定", 4, 0);
  TextField answerInput;
  Command answerOkCommand = new Command("确定", 4, 0);
  int flashTicks = 0;
  public static Image[] itemIcons;
  public static Image[] skillIcons;
  static boolean tutorialShown = false;
  static boolean overlayShown = false;
  static int counter;
  static final String[] sellCancelActions = {"卖出", "取消"};
  static int[] spriteX = {32, 48, 67, 32, 47, 65, 48};
  static int[] spriteY = {48, 37, 46, 81, 61, 82, 115};
  static final int[] animFrameX = {50, 50, 99, 86, 86, 112, 112, 112};
  static final int[] animFrameY = {67, 93, 37, 66, 93, 66, 93, 120};
  static byte gameState;
  byte eventKind;
  byte mode;
  ImageGrid characterMenu;
  private Thread gameThread;
  public static int frameDelay;
  static Tileset chapterScript;
  static Tileset bodyFont;
  int iconSize;
  public Image[] animFrames;
  public Image[] barImages;
  Image barImage;
  Image background2;
  Image backgroundImage;
  int panelHeight;
  public static byte[] flags = new byte[4];
  byte difficulty = 2;
  int cameraX;
  static String[] itemNames2 = new String[cacheSize];
  boolean roleLoaded;
  int currentPoints;
  static byte armMode = 2;
  Image[] animations;
  String recordSuffix;
  String[] optionLabels;
  boolean ready = false;
  static int inventorySize = 21;
  int tileSize = 21;
  static byte[] bagItemIds;
  static byte[] itemCounts;
  static byte slotCount = 7;
  static byte[] equipIds = new byte[slotCount];
  static byte[] equipLevels = new byte[slotCount];
  int gold = 0;
  int scrollY = 0;
  static byte[] skillLevels;
  static byte[] skillExp;
  public static String playerName = "player";
  int cursorIndex;
  int hudY;
  int menuWidth;
  ImageGrid messageDialog;
  ImageGrid actionMenu;
  ImageGrid popupMenu;
  ImageGrid leftSkillList;
  ImageGrid skillTrainList;
  ImageGrid equipDialog;
  ImageGrid pendingItemMenu;
  ImageGrid bagMenu;
  ImageGrid equipMenu;
  ImageGrid menuPanel;
  ImageGrid animation;
  ImageGrid roleMenu;
  ImageGrid roleListMenu;
  ImageGrid chapterMenu;
  ImageGrid mapListMenu;
  ImageGrid saveMenu;
  ImageGrid optionsMenu;
  ImageGrid bottomPanel;
  int textOffset;
  int accum;
  static String[] wrappedLines;
  boolean canInteract = true;
  String pendingMessage;
  private static int queueIndex;
  public int labelIndex;
  private static Vector queue;
  public static Vector entries;
  public static int gameState2;
  String currentScript;
  public boolean needsRedraw = true;
  boolean loadingScript;
  boolean running = true;
  public int lastViewX;
  public int lastViewY;
  public int nextEvent = 0;
  public final byte dialogMargin;
  public static boolean forceLargeUi = false;
  public static boolean isWideDevice = false;
  boolean stylesApplied;
  Graphics offGraphics;
  byte[][] keyCodes, attributes;
  static String[] wrapCache;
  static String currentTitle;
  public static boolean keyHeld;
  public static int lastKeyCode;
  String[] infoLines;
  int infoIndex;
  int tabIndex;
  private boolean lowBagWarned;
  public int cursor;
  public int dialogX;
  public int dialogY;
  public int dialogWidth;
  public int dialogHeight;
  public int contentX;
  public int contentY;
  public int contentHeight;
  public int contentWidth;
  private int lineHeight;
  boolean minimapUnlocked;
  public int noticeX;
  public boolean eventShown;
  private boolean needsUnlock;
  private boolean showBuyHint;
  private boolean canLearn;
  int effectCode;
  private boolean actionLocked;
  public int score;
  public int countC;
  ImageGrid eventDialog;
  static String hintText;
  static String pendingRoleName;
  static int cancelIndex;
  static int questionY;
  static int questionMode;
  static String questionId;
  int frame;
  int blinkTimer;
  int shakeX;
  int shakeY;

  // starts the scrolling banner for the given caption unless one is still running
  public void showBanner(int page) {
    // The banner is idle once its left edge plus the text width is at or left of 0, i.e. the
    // caption has scrolled fully off screen. A call while it is still moving is ignored rather
    // than restarting it.
    if (startTime + menuCursor <= 0L) {
      soundIndex = page;
      menuCursor = measureWidth(Screen.font, tipMessages[soundIndex]);
      // Starts just past the right edge. Example: width 176 and text 60 wide gives startTime 176,
      // and the banner runs until startTime reaches -60.
      startTime = Screen.screenWidth;
      lastTickTime = 0L;
      bgmIndex = 0;
    }
  }

  /**
   * 绘制场景命名
   */
  // 显示场景命名
  public void drawNameBanner(Graphics g) {
    // Page 8 gets the score and a closing bracket appended and no help hint. All other pages get
    // the hint.
    if(soundIndex==8) {
      helpTitle="";
    }else {
      helpTitle="(按0键查看)";
    }
    if (startTime + menuCursor > 0) {
      lastTickTime++;
      // Moves 5 pixels on every second tick, so 2.5 pixels per frame. In the example above that is
      // 48 steps, about 96 frames.
      if (lastTickTime % 2 == 0) {
        startTime -= 5;
      }

      g.setColor(0);
      g.fillRect(0, 0, screenWidth, font.getHeight() + 4);
      g.setColor(16777215);
      if(soundIndex==8) {
        g.drawString(tipMessages[soundIndex]+score+"张)", (int) startTime, 2, 0);
      }else {
        g.drawString(tipMessages[soundIndex], (int) startTime, 2, 0);
      }
      g.setColor(16776960);
      // The hint is placed right after the caption using menuCursor, which showBanner measured from
      // the caption alone.
      g.drawString(helpTitle, (int) startTime+menuCursor, 2,
          0);
      // The mark sits 10 pixels left of the caption and shifts one pixel right and down on odd
      // ticks, giving a small bounce.
      g.drawString("！", (int) (startTime - 10 + lastTickTime % 2), 2 + (int) lastTickTime % 2, 0);
      return;
    }
  }

  // true when exactly five of the selected ids are among the target ids
  public boolean isAllMatched() {
    // Every matching pair counts, so a repeated id in equipIds is counted once per occurrence.
    // Only a total of exactly 5 passes; 6 or 7 matches return false.
    int nu = 0;
    for (int i = 0; i < equipIds.length; i++) {
      for (int j = 0; j < exp.length; j++) {
        if (equipIds[i] == exp[j]) {
          nu++;
        }
      }
    }
    if (nu == 5) {
      return true;
    }
    return false;
  }

  /**
   * Sums per-character widths; an empty string gives 0.
   */
  public int measureWidth(Font f, String str) {
    int total = 0;
    for (int i = 0; i < str.length(); i++) {
      total += f.charWidth(str.charAt(i));
    }
    return total;
  }

  // dispatches a main-menu choice
  void handleMenuChoice(int choice) {
    switch (choice) {
    case 0:
      // A locked page ignores the choice and leaves eventKind and gameState untouched.
      if (overlayShown) {
        return;
      }
      buildSecondMenu();
      eventKind = 11;
      break;
    case 1:
      // Clearing the selected menu and tab before switching to state 78 makes each tab page open
      // on its first tab.
      characterMenu = null;
      tabIndex = 0;
      gameState = 78;
      setShopIndex(1);
      break;
    case 2:
    // Choices 2 and 7 lead to the same tab.
    case 7:
      characterMenu = null;
      tabIndex = 0;
      gameState = 78;
      setShopIndex(2);
      break;
    case 3:
      characterMenu = null;
      tabIndex = 0;
      gameState = 78;
      setShopIndex(0);
      break;
    case 4:
      if (tutorialShown) {
        return;
      }
      buildFirstMenu();
      eventKind = 11;
      break;
    case 5:
      loadImages2();
      break;
    case 6:
      initMainMenu();
      break;
    default:
      break;
    }
  }

  public void loadResourceSet() {
    bodyFont = null;
    // Packs are tried in a fixed order and the first that loads wins. Only the third and fourth
    // set a device flag. If none loads, bodyFont holds the last failed Tileset, not null.
    bodyFont = new Tileset("/co_128.pak", true);
    if (!bodyFont.loaded) {
      bodyFont = new Tileset("/co_176.pak", true);
    }
    if (!bodyFont.loaded) {
      bodyFont = new Tileset("/co_k1.pak", true);
      if (bodyFont.loaded) {
        forceLargeUi = true;
      }
    }
    if (!bodyFont.loaded) {
      bodyFont = new Tileset("/co_7610.pak", true);
      if (bodyFont.loaded) {
        isWideDevice = true;
      }
    }
  }

  public void chooseScreenLayout() {
    chapterScript = null;
    chapterScript = new Tileset("/oe_128.pak", true);
    // Sprite and animation positions are laid out for width 176 and shifted in place for other
    // sizes. The arrays are static, so stylesApplied keeps the shift from being applied twice.
    // Example: spriteX[0] 32 becomes 6 at 128 wide, 62 at 240 and 47 at 208.
    if (chapterScript.loaded && !stylesApplied) {
      screenWidth = 128;
      for (int i = 0; i < spriteX.length; i++) {
        spriteX[i] = spriteX[i] - 26;
        spriteY[i] = spriteY[i] - 32;
      }
      // animFrameX is final but its contents are not, so the shift still applies.
      for (int i = 0; i < animFrameX.length; i++) {
        animFrameX[i] = animFrameX[i] - 24;
        animFrameY[i] = animFrameY[i] - 27;
      }
    }
    if (!chapterScript.loaded) {
      chapterScript = new Tileset("/oe_176.pak", true);
      if (chapterScript.loaded && !stylesApplied) {
        screenWidth = 176;
      }
    }
    if (!chapterScript.loaded) {
      chapterScript = new Tileset("/oe_240.pak", true);
      if (chapterScript.loaded && !stylesApplied) {
        screenWidth = 240;
        for (int i = 0; i < spriteX.length; i++) {
          spriteX[i] = spriteX[i] + 30;
        }
        for (int i = 0; i < animFrameX.length; i++) {
          animFrameX[i] = animFrameX[i] + 32;
        }
      }
    }
    if (!chapterScript.loaded) {
      chapterScript = new Tileset("/oe_208.pak", true);
      // Width 208 is set even if this last pack fails, so screenWidth always ends with a value.
      // The offsets move only on success.
      screenWidth = 208;
      if (chapterScript.loaded && !stylesApplied) {
        for (int i = 0; i < spriteX.length; i++) {
          spriteX[i] = spriteX[i] + 15;
        }
        for (int i = 0; i < animFrameX.length; i++) {
          animFrameX[i] = animFrameX[i] + 16;
        }
      }
    }
    stylesApplied = true;

  }

  public Game() {
    this.dialogMargin = 80;
    this.stylesApplied = false;
    this.infoLines = new String[]{"双倍经验开启： \n经验双倍获得\n使你能迅速升级\n使你更快地变强\n\n信息费2元/次，永久获得",
        "增加法力上限： \n使用法术更随心所欲\n不再为法力不足苦恼\n攻击力明显变强\n\n信息费2元/次，永久获得",
        "物品栏增加27格：\n可以放更多的宝贝\n不再为空间不足发愁\n可在外战斗更持久\n\n信息费2元/次，永久获得"};
    this.infoIndex = 0;
    this.tabIndex = 0;
    this.lowBagWarned = true;
    this.cursor = 0;
    // The width of a wide glyph stands in for line height.
    this.lineHeight = font.stringWidth("远");
    this.minimapUnlocked = false;
    this.noticeX = screenWidth/2;
    this.eventShown = true;
    this.effectCode = 0;
    this.score = 0;
    // Must run before any layout that reads screenHeight.
    updateDisplayHeight();
    GameText.load();
    try {
      // Record 1 of "ST" holds four option bytes. On first run all four default to 1 and the
      // record is created, which saveOptions later relies on. On any failure flags keep their
      // earlier contents.
      RecordStore soundFlagRecord = RecordStore.openRecordStore("ST", true);
      if (soundFlagRecord.getNumRecords() > 0) {
        flags = soundFlagRecord.getRecord(1);
      } else {
        flags[0] = flags[1] = flags[2] = flags[3] = 1;
        soundFlagRecord.addRecord(flags, 0, flags.length);
      }
      soundFlagRecord.closeRecordStore();
    } catch (Exception e) {
    }
    loadResourceSet();
    resourcesC = new Tileset("/au.pak", true);
    music = new MusicPlayer("/bg.mid", "audio/midi");
    chooseScreenLayout();
    this.background2 = chapterScript.loadImage("/m.png");
    // At width 128 backgroundImage stays null.
    if (screenWidth != 128) {
      backgroundImage = chapterScript.loadImage("/dragon.png");
    }
    animations = splitFrames(chapterScript.loadImage("/a.png"), 16, 16);
    this.iconSize = 28;
    // Icon cells are 21 pixels at width 128 and 28 otherwise; q.png is cut to that size.
    if (screenWidth == 128) {
      this.iconSize = 21;
    }
    barImages = splitFrames(chapterScript.loadImage("/q.png"), this.iconSize, this.iconSize);
    barImage = chapterScript.loadImage("/bar.png");
    panelHeight = barImage.getHeight();
    itemIcons = splitFrames(bodyFont.loadImage("/pet1.png"), 18, 25);
    // On small screens, or when forceLargeUi is set, both arrays refer to the same frames.
    if (screenWidth != 128 && !forceLargeUi) {
      skillIcons = splitFrames(bodyFont.loadImage("/pet2.png"), 24, 25);
    } else {
      skillIcons = itemIcons;
    }
    ParticleEffect.sharedFrames[0] = loadCachedImages(bodyFont, "/m2.png",
        ParticleEffect.xOffsets[0], ParticleEffect.yOffsets[0], true,
        false);
    ParticleEffect.sharedFrames[1] = loadCachedImages(bodyFont, "/m3.png",
        ParticleEffect.xOffsets[1], ParticleEffect.yOffsets[1], true,
        false);
    ParticleEffect.sharedFrames[2] = loadCachedImages(bodyFont, "/m4.png",
        ParticleEffect.xOffsets[2], ParticleEffect.yOffsets[2], false,
        false);
    ParticleEffect.sharedFrames[3] = loadCachedImages(bodyFont, "/m5.png",
        ParticleEffect.xOffsets[3], ParticleEffect.yOffsets[3], true,
        false);
    ParticleEffect.sharedFrames[5] = loadCachedImages(bodyFont, "/m7.png",
        ParticleEffect.xOffsets[5], ParticleEffect.yOffsets[5], true,
        false);

    animFrames = splitFrames(bodyFont.loadImage("/mf.png"), 16, 16);
    gameState = 100;
    frameDelay = 80;

    // The thread starts last, so the loop only runs once every image above is loaded.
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
      // flags[0] gates music playback, flags[1] musicEnabled, flags[2] vibration. Each change is
      // written back at once.
      flags[0] = 1;
      music.play(true);
    } else {
      flags[0] = 0;
      stopMusic();
    }
    saveOptions();
  }
  /**
   * 点击音乐后进行处理
   */
  // 点击音乐后进行处理
  public void setMusicOption(boolean b) {
    if (b) {
      flags[1] = 1;
      musicEnabled = true;
    } else {
      flags[1] = 0;
      musicEnabled = false;
    }
    saveOptions();
  }
  /**
   * 点击振动后进行处理
   */
  // 点击振动后进行处理
  public void setVibration(boolean b) {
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
      // Overwrites record 1 in place. Errors are swallowed, so a failed write keeps the change
      // only in memory.
      r.setRecord(1, flags, 0, flags.length);
      r.closeRecordStore();
    } catch (Exception e) {
    }
  }
 protected void hideNotify() {  }
  protected void showNotify() {}

  public void resume() {
    // Returns to the state saved in mode and restarts music only if flags[0] allows it.
    gameState = mode;
    if (flags[0] == 1) {
      music.play(true);
    }
    refreshScreen();
  }

  public void commandAction(Command c, Displayable d) {
    if (c == confirmCommand) {
      //加载角色资源
      String n = nameField.getString();
      // Blank input, or a name already used as the index-1 token of a role record, returns before
      // the display is switched back, so the text entry stays on screen.
      if (n.trim().length() <= 0) {
        return;
      }
      try {
        //检查资源是否已经存在
        RecordStore r1 = RecordStore.openRecordStore("RLS", true);
        for (int i = 1; i <= r1.getNumRecords(); i++) {
          byte[] import1 = r1.getRecord(i);
          ByteArrayInputStream bais = new ByteArrayInputStream(import1);
          DataInputStream dis = new DataInputStream(bais);
          String recordString = dis.readUTF();
          dis.close();
          bais.close();
          if (getToken(recordString, 1, " ").equals(n)) {
            r1.closeRecordStore();
            return;
          }
        }
        r1.closeRecordStore();
      } catch (Exception ex1) {
      }
      writeNameRecord(n, false, 0);
      loadCharacters();
      recordSuffix = n;
      roleMenu = null;
      // Menu and background images are dropped and collected before startGame so the new role's
      // resources have room.
      this.background2 = null;
      backgroundImage = null;
      saveMenu = null;
      this.bottomPanel = null;
      System.gc();
      startGame(roleLoaded);
      gameState = 99;
    }
    if (c == answerOkCommand) {
      String s = answerInput.getString();
      if (s.trim().length() <= 0) {
        return;
      }
      // The answer must equal questionId exactly. The result is left in variable "op" as 1 or 0
      // before returning to the state in eventKind.
      if (s.equals(questionId)) {
        assignVariable("op", 1);
      } else {
        assignVariable("op", 0);
        System.out.println("000000000");
      }
      hintText = null;
      eventDialog = null;
      gameState = eventKind;
      gameState2 = 3;
    }

    App.display.setCurrent(this);
  }

  // replaces every role record whose name token equals oldName
  public void renameRecord(String newRecord, String oldName) {
    try {
      RecordStore store = RecordStore.openRecordStore("RLS", true);
      if (store.getNumRecords() > 0) {
        int numRecords = store.getNumRecords();
        String[] records = new String[numRecords];
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        // All records are read before any is rewritten. Matches keep their record id, and ids are
        // taken to run 1..n.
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

  public void writeNameRecord(String record, boolean overwrite, int recordId) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      RecordStore store = RecordStore.openRecordStore("RLS", true);
      dos.writeUTF(record);
      byte[] data = baos.toByteArray();
      // overwrite replaces recordId; otherwise a new record is appended.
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
      // Sized for exactly one record with the given name.
      optionLabels = new String[numRecords - 1];
      for (int i = 0; i < numRecords; i++) {
        byte[] record = store.getRecord(i + 1);
        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);
        String recordString = dis.readUTF();
        dis.close();
        bais.close();
        if (!getToken(recordString, 1, " ").equals(roleName)) {
          optionLabels[kept] = recordString;
          kept++;
        }
      }
      store.closeRecordStore();
      // The whole store is deleted and rebuilt from the kept records below, which renumbers them
      // from 1 with no gaps.
      RecordStore.deleteRecordStore("RLS");
    } catch (Exception e) {
    }
    try {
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
      // Opening with create first means the delete that follows finds a store even when the role
      // never saved one.
      RecordStore.openRecordStore(new StringBuffer().append("ROLE").append(roleName).toString(), true).closeRecordStore();
      RecordStore.deleteRecordStore(new StringBuffer().append("ROLE").append(roleName).toString());
    } catch (Exception e) {
    }
    try {
      RecordStore store = RecordStore.openRecordStore("RLS", true);
      for (int i = 0; i < optionLabels.length; i++) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(optionLabels[i]);
        byte[] data = baos.toByteArray();
        store.addRecord(data, 0, data.length);
        dos.close();
        baos.close();
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }
}
