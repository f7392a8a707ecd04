import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas and main loop: the frame thread, menus built from the animation strip, text
 * wrapping, and new-game or save-record setup.
 */
public class Game extends Screen implements Runnable, CommandListener {
    public static boolean fastMode;
    Hud hud;
    ImageGrid mainMenu;
    byte[] buffer;
    public static int menuType = -1;
    TextField nameField;
    int flashTicks = 0;
    boolean actionTaken = false;
    boolean attacking = false;
    static boolean tutorialShown = false;
    static boolean overlayShown = false;
    static boolean deathPending = true;
    static boolean altMode = false;
    static boolean effectsOn = true;
    static int counter;
    ImageGrid dialogPanel;
    ImageGrid bossSprite;
    static final String[] confirmLabels = { "卸下", "丢弃" };
    static final String[] sellCancelActions = { "卖出", "取消" };
    static final int[] slotOrder = { 2, 0, 3, 5, 1, 4, 6, 7 };
    static int[] spriteX = { 32, 48, 67, 32, 47, 65, 48 };
    static int[] spriteY = { 48, 37, 46, 81, 61, 82, 115 };
    static final int[] frameWidths = { 13, 15, 14, 14, 17, 16, 15 };
    static final int[] frameHeights = { 13, 15, 14, 19, 19, 16, 15 };
    static final byte[] armorFrames = { 0, 1, 2, 3, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1 };
    static byte gameState;
    byte eventKind;
    boolean active = false;
    public static boolean isInitialized;
    public static boolean downHeld;
    public static int frameDelay;
    static Tileset chapterScript;
    static Tileset bodyFont;
    static Tileset resourcesC;
    Image[] panelTiles;
    Image bannerImage;
    int iconSize;
    public Image[] animFrames;
    public Image[] barImages;
    Image barImage;
    Image banner;
    Image background2;
    Image backgroundImage;
    Image adImage;
    int introTick;
    int frameCount;
    public static byte[] loadData;
    static Unit player;
    static Vector sprites = new Vector();
    static Vector effects = new Vector();
    byte difficulty = 2;
    int cameraX;
    int cameraY;
    int auxValue;
    static String[] itemNames2 = new String[cacheSize];
    boolean pending;
    int frameCount2;
    int deaths;
    String currentMap;
    String lastMap = new String(" ");
    int savedX;
    int savedY;
    int hitCount;
    int missCount;
    int comboCount;
    int maxCombo;
    byte direction;
    int dialogIndex;
    static byte[] armData;
    static byte armMode = 2;
    String[] itemNames;
    String[] armDescs;
    static byte[] dataTable;
    String[] inventoryNames;
    String[] inventoryValues;
    Image[] animations;
    public static int coinCount;
    String recordSuffix;
    boolean canMove2 = true;
    boolean ready = false;
    String leftLabel = " ";
    String nameLabelBottom = " ";
    int pageX;
    int animTick;
    int fadeState = -1;
    static int inventorySize = 21;
    static byte[] bagItemIds;
    static byte[] itemCounts;
    static byte slotCount = 7;
    static byte[] equipIds = new byte[slotCount];
    static byte[] equipLevels = new byte[slotCount];
    int gold = 0;
    static byte[] skillLevels;
    static byte[] skillExp;
    public static String playerName = "player";
    int cursorIndex;
    ImageGrid messageDialog;
    ImageGrid popupMenu;
    ImageGrid equipDialog;
    ImageGrid mapListMenu;
    ImageGrid bottomPanel;
    int textOffset;
    int accum;
    private static int queueIndex;
    private static Vector queue;
    public static Vector entries;
    public static int gameState2;
    boolean loadingScript;
    boolean running = true;
    public int nextEvent = 0;
    public static boolean forceLargeUi = false;
    byte[][] keyCodes;
    static String[] wrapCache;
    static String currentTitle;
    public static boolean keyHeld;
    public static int lastKeyCode;
    String[] infoLines;
    public int cursor;
    boolean minimapUnlocked;
    private boolean latched;
    private boolean held;
    public int score;
    public int countC;
    int offset;

    /**
     * The first call only clears running; later calls run loadResourceSet and chooseScreenLayout first. Each
     * image loads only while its field is still null, so repeated calls reuse what is already
     * loaded.
     */
    public void loadResources() {
        if (this.running) {
            this.running = false;
        } else {
            loadResourceSet();
            chooseScreenLayout();
        }
        if (this.background2 == null)
            this.background2 = chapterScript.loadImage("/m.png");
        // The dragon background is never loaded on 128-pixel-wide screens.
        if (this.backgroundImage == null && Screen.screenWidth != 128)
            this.backgroundImage = chapterScript.loadImage("/dragon.png");
        if (this.animations == null)
            this.animations = splitFrames(chapterScript.loadImage("/a.png"), 16, 16);
        if (this.barImages == null)
            this.barImages = splitFrames(chapterScript.loadImage("/q.png"), this.iconSize, this.iconSize);
        if (this.barImage == null)
            this.barImage = chapterScript.loadImage("/bar.png");
        if (this.adImage == null)
            this.adImage = chapterScript.loadImage("/ad.png");
        if (this.panelTiles == null)
            this.panelTiles = splitFrames(chapterScript.loadImage("/r.png"), 8, 8);
        this.introTick = 0;
        gameState = 101;
    }

    /**
     * One pass per frame: drain the queue unless loadingScript, handle at most one key, act on
     * gameState, repaint unless the state is -1, then wait out the rest of frameDelay ms. A pass
     * that runs longer than frameDelay starts the next one without waiting.
     */
    public void run() {
        while (true) {
            // keep the player's hp full for a short while
            if (this.actionTaken && player != null) {
                this.flashTicks++;
                player.hp = player.maxHp;
                // After 40 frames the counter resets, so the next action gets the full 40 frames
                // again.
                if (this.flashTicks >= 40) {
                    this.actionTaken = false;
                    this.flashTicks = 0;
                }
            }
            long currentTime = System.currentTimeMillis();
            if (!this.loadingScript)
                drainQueue();
            this.frameCount2++;
            this.deaths++;
            if (keyHeld) {
                // Only the last key code stored since the previous frame is handled.
                handleKey(lastKeyCode);
                keyHeld = false;
            }

            switch (gameState) {
                case 11:
                case 68:
                    if (isInitialized)
                        this.cursor--;
                    if (downHeld)
                        this.cursor++;
                    // With regen on and hp at or below zero, the item at cursorIndex is used
                    // once per frame until hp is above zero or indexOfSlot(0, 1) returns -1.
                    if (indexOfSlot(0, 1) > -1 && player.hp <= 0 && !effectsOn)
                        this.attacking = true;
                    if (this.attacking) {
                        if (indexOfSlot(0, 1) > -1) {
                            useItem(this.cursorIndex);
                            refreshHud();
                        } else {
                            this.attacking = false;
                        }
                        if (player.hp > 0)
                            this.attacking = false;
                    }
                    updateGameTick();
                    // Every third frame; priority 25 restores 25 / 10 + 1 = 3.
                    if (this.frameCount2 % 3 == 0)
                        restoreMp(player.priority / 10 + 1);
                    if (!effectsOn) {
                        // Every 15 frames; mode 12 gives ((12 >> 2) + 2) * 2 = 10. With regen off
                        // the same mode gives 5 and nothing is clamped.
                        if (this.frameCount2 % 15 == 0)
                            restoreStamina(((player.mode >> 2) + 2) * 2);
                        if (this.frameCount2 % 30 == 0)
                            restoreHp(4);
                        // Caps the regen above: hp at maxHp, energy at bodyWidth.
                        if (player.hp >= player.maxHp)
                            player.hp = player.maxHp;
                        if (player.energy >= player.bodyWidth)
                            player.energy = player.bodyWidth;
                    } else if (this.frameCount2 % 15 == 0) {
                        restoreStamina((player.mode >> 2) + 2);
                    }
                    for (int i = 0; i < effects.size(); i++) {
                        ParticleEffect p = (ParticleEffect) effects.elementAt(i);
                        if (p.finished) {
                            effects.removeElementAt(i);
                            System.gc();
                            continue;
                        }
                        p.update();
                    }
                    // Starts at 1, so element 0 is never moved here; only units that isInView
                    // accepts are moved.
                    for (int i = 1; i < sprites.size(); i++) {
                        Unit chara = (Unit) sprites.elementAt(i);
                        if (isInView(chara))
                            moveMonster(chara);
                    }
                    break;
                case 14:
                    // Counts elapsed milliseconds. With frameDelay 50 and textOffset 2000, the
                    // state toggles after 40 frames.
                    this.accum += frameDelay;
                    this.messageDialog.tickMarquee();
                    if (this.accum >= this.textOffset)
                        toggleMenuState();
                    break;
                case 96:
                    this.bossSprite.tickMarquee();
                    break;
                case 97:
                    this.dialogPanel.tickMarquee();
                    break;
                case 100:
                    try {
                        // Splash, then logo, each shown for 20 more frames. The logo waits until
                        // frameCount2 reaches the deadline the splash set.
                        if (App.showSplash) {
                            App.showSplash = false;
                            this.nextEvent += 20;
                            this.banner = Image.createImage("/sp.png");
                        }
                        if (App.showLogo && this.frameCount2 >= this.nextEvent) {
                            App.showLogo = false;
                            this.nextEvent += 20;
                            this.banner = Image.createImage("/HKN.png");
                        }
                    } catch (IOException e) {}
                    // Once the last deadline passes, the banner and resourcesC are dropped and the
                    // state moves to 80.
                    if (this.frameCount2 >= this.nextEvent) {
                        this.banner = null;
                        resourcesC = null;
                        gameState = 80;
                    }
                    repaint();
                    runIntroTick();
                    break;
                case 102:
                    // The marquee moves only while frameCount is 0 or 2.
                    if (this.frameCount == 2 || this.frameCount == 0)
                        this.mapListMenu.tickMarquee();
                    break;
                default:
                    break;
            }
            if (gameState != -1)
                refreshScreen();
            // Busy-waits with yield until frameDelay ms have passed since the pass began.
            while (System.currentTimeMillis() - currentTime < (long) frameDelay)
                Thread.yield();
        }
    }

    public void drawImage(Graphics g, Image image, int x, int y) {
        if (image != null)
            g.drawImage(image, x, y, 20);
    }

    /**
     * Type 0 is the bag, with itemCounts as cell colours; type 1 uses armorFrames; any other type
     * uses buffer and clears canMove2. The grid is 5 by 3 cells of 17 pixels, 5 pixels
     * from the top on 128-wide screens and 30 otherwise.
     */
    private ImageGrid createMenu(int type) {
        menuType = type;
        this.canMove2 = true;
        int top = 30;
        if (Screen.screenWidth == 128)
            top = 5;
        ImageGrid menu;
        if (type == 0) {
            menu = new ImageGrid(selectImages(bagItemIds), Screen.screenWidth / 2 + 2, top, 5, 3);
            menu.cellColors = itemCounts;
        } else if (type == 1) {
            menu = new ImageGrid(selectImages(armorFrames), Screen.screenWidth / 2 - 62, top, 5, 3);
        } else {
            this.canMove2 = false;
            menu = new ImageGrid(selectImages(this.buffer), Screen.screenWidth / 2 - 62, top, 5, 3);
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
     * One row of slotCount cells placed by the spriteX, spriteY and frame size tables, which must
     * hold at least slotCount entries (7).
     */
    private ImageGrid createItemMenu() {
        ImageGrid menu = new ImageGrid(selectImages(equipIds), 0, 0, slotCount, 1);
        menu.cellColors = equipLevels;
        menu.setCellBounds(spriteX, spriteY, frameWidths, frameHeights);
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
            // A negative id leaves the cell null, so the -1 entries in armorFrames draw as empty
            // cells. Other ids must be below animations.length.
            if (indices[i] >= 0)
                images[i] = this.animations[indices[i]];
        }
        return images;
    }

    public void drawOutlinedString(Graphics g, String s, int x, int y, int color1, int color2) {
        g.setColor(color1);
        // On 128-wide screens a single shadow at +1,+1; otherwise a one-pixel outline on four
        // sides, then the foreground on top.
        if (Screen.screenWidth == 128) {
            g.drawString(s, x + 1, y + 1, 20);
        } else {
            g.drawString(s, x - 1, y, 20);
            g.drawString(s, x + 1, y, 20);
            g.drawString(s, x, y - 1, 20);
            g.drawString(s, x, y + 1, 20);
        }
        g.setColor(color2);
        g.drawString(s, x, y, 20);
    }

    public static String[] wrapText(String title, int width) {
        if (title.equals(currentTitle))
            return wrapCache;
        int x = 0;
        int y = 0;
        int i = 0;
        int k = 0;
        Vector vector = new Vector();
        // The added newline makes the last line flush like any other.
        String buf = new StringBuffer().append(title).append('\n').toString();
        for (int j = 0; j < buf.length(); j++) {
            i += Screen.font.charWidth(buf.charAt(j));
            // The character that passes the width starts the next line; a newline ends the line
            // and is itself skipped.
            if (i > width || buf.charAt(j) == '\n') {
                vector.addElement(new String(buf.substring(x, j)));
                x = j;
                if (buf.charAt(j) == '\n')
                    x++;
                k++;
                i = 0;
            }
        }
        String[] strings = new String[vector.size()];
        for (int j = 0; j < vector.size(); j++)
            strings[j] = (String) vector.elementAt(j);
        wrapCache = strings;
        currentTitle = buf;
        return strings;
    }

    public void startGame(boolean load) {
        ParticleEffect.sharedFrames[4] = loadCachedImages(bodyFont, "/m6.png", ParticleEffect.xOffsets[4],
                ParticleEffect.yOffsets[4], true, false);
        showDialog("");
        loadData = chapterScript.loadBytes("/x.spr");
        player = new Unit(0, 0);
        // Each remainder lies in 0..899999999 and 0..89999999, so the sum stays below 990000000
        // and fits an int. A further 0..99998 is appended as text.
        player.label = new StringBuffer().append(
                Math.abs(Screen.random.nextInt() % 900000000) + Math.abs(Screen.random.nextInt() % 90000000))
                .append("").toString();
        StringBuffer append = new StringBuffer();
        Unit unit = player;
        unit.label = append.append(unit.label).append(Math.abs(Screen.random.nextInt() % 99999)).append("").toString();
        player.kind = 1;
        this.gold = calcPower();
        armData = chapterScript.loadBytes("/arm.g");
        // Big-endian 16-bit count: bytes 0x01, 0x2C give 300. Only the low byte is masked, so the
        // first byte must be below 128.
        int armc = armData[0] << 8 | armData[1] & 255;
        this.itemNames = new String[armc];
        this.armDescs = new String[armc];
        loadIniTable("/arm.ini", armc, this.itemNames, this.armDescs);
        dataTable = chapterScript.loadBytes("/sk.g");
        int skillc = dataTable[0] << 8 | dataTable[1] & 255;
        this.inventoryNames = new String[skillc];
        this.inventoryValues = new String[skillc];
        loadIniTable("/sk.ini", skillc, this.inventoryNames, this.inventoryValues);
        this.cameraY = 0;
        this.cameraX = 0;
        this.fadeState = -1;
        this.animTick = -1;
        this.pageX = -1;
        skillLevels = new byte[skillc];
        skillExp = new byte[skillc];
        for (int i = skillc - 1; i >= 0; i--) {
            skillLevels[i] = (byte) 0;
            skillExp[i] = (byte) 0;
        }
        // Skills 0 and 2 start at level 1, so sk.g must list at least three skills.
        skillLevels[0] = (byte) 1;
        skillLevels[2] = (byte) 1;
        coinCount = 2;
        this.buffer = new byte[21];
        this.buffer[0] = 1;
        this.buffer[1] = 3;
        this.buffer[2] = 4;
        this.buffer[3] = 5;
        this.buffer[4] = 35;
        this.buffer[5] = 59;
        // Entries 6..20 become 39..53 and are used as frame ids by createMenu's default type.
        for (int i = 6; i < this.buffer.length; i++)
            this.buffer[i] = (byte) (i + 33);
        gameState = 13;
        refreshScreen();
        runScript();
        if (load) {
            // restore the saved game from the record store
            try {
                // The store is created if it is missing. With no records, the method returns here
                // and skips the attackMode, bannerImage and stat repair steps below.
                RecordStore rs = RecordStore.openRecordStore(new StringBuffer().append("ROLE").append(this.recordSuffix).toString(), true);
                if (rs.getNumRecords() <= 0) {
                    gameState2 = 3;
                    rs.closeRecordStore();
                    return;
                }
                gameState2 = 5;
                queue.removeAllElements();
                this.lastMap = " ";
                showDialog("");
                refreshScreen();
                // Fields are read strictly in sequence, so the writer must use this exact order
                // and width for each field. n must not exceed entries.size().
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                short n = dis.readShort();
                for (int i = 0; i < n; i++)
                    ((Slot) entries.elementAt(i)).value = dis.readInt();
                this.cameraX = dis.readShort();
                this.cameraY = dis.readShort();
                player.mode = dis.readShort();
                player.anchor = dis.readInt();
                player.speedLimit = dis.readInt();
                this.gold = dis.readInt();
                player.hp = dis.readInt();
                player.maxHp = dis.readInt();
                player.energy = dis.readInt();
                player.bodyWidth = dis.readInt();
                player.rangeX = dis.readInt();
                player.rangeY = dis.readInt();
                player.worldX = dis.readShort();
                player.worldY = dis.readShort();
                player.posX = dis.readShort();
                player.posY = dis.readShort();
                player.facing = dis.readByte();
                player.bodyHeight = dis.readInt();
                player.shield = dis.readInt();
                player.targetId = dis.readShort();
                player.stepCounter = dis.readShort();
                player.retreatTimer = dis.readShort();
                player.priority = dis.readShort();
                player.layer = dis.readShort();
                player.tileIndex = dis.readShort();
                player.sightRange = dis.readByte();
                this.fadeState = dis.readByte();
                coinCount = dis.readByte();
                // One level byte and one exp byte per skill, interleaved. The count comes from the
                // current sk.g, so changing that file shifts everything read after this.
                for (int c = 0; c < skillc; c++) {
                    skillLevels[c] = dis.readByte();
                    skillExp[c] = dis.readByte();
                }
                // The bag size comes from the save; the arrays are rebuilt and filled with
                // defaults before the saved values overwrite them.
                inventorySize = dis.readInt();
                bagItemIds = new byte[inventorySize];
                itemCounts = new byte[inventorySize];
                int i = 0;
                for (i = inventorySize - 1; i >= 0; i--) {
                    bagItemIds[i] = -1;
                    itemCounts[i] = (byte) 0;
                }
                for (i = slotCount - 1; i >= 0; i--) {
                    equipIds[i] = -1;
                    equipLevels[i] = (byte) 0;
                }
                for (int i2 = 0; i2 < bagItemIds.length; i2++) {
                    bagItemIds[i2] = dis.readByte();
                    itemCounts[i2] = dis.readByte();
                }
                refreshHud();
                for (i = 0; i < slotCount; i++) {
                    equipIds[i] = dis.readByte();
                    equipLevels[i] = dis.readByte();
                }
                // Each string is a one-byte length followed by raw bytes, decoded with the
                // platform default charset.
                byte[] nameBuf = new byte[dis.readByte()];
                dis.read(nameBuf);
                this.currentMap = new String(nameBuf);
                byte[] scriptBuf = new byte[dis.readByte()];
                dis.read(scriptBuf);
                String scr = new String(scriptBuf);
                this.savedX = this.cameraX;
                this.savedY = this.cameraY;
                this.hitCount = player.worldX;
                this.missCount = player.worldY;
                this.comboCount = player.posX;
                this.maxCombo = player.posY;
                this.direction = player.facing;
                this.pageX = dis.readShort();
                this.animTick = dis.readShort();
                // fadeState is read a second time here; this later value is the one kept.
                this.fadeState = dis.readByte();
                byte[] leftLabelBuf = new byte[dis.readByte()];
                dis.read(leftLabelBuf);
                this.leftLabel = new String(leftLabelBuf);
                byte[] bottomLabelBuf = new byte[dis.readByte()];
                dis.read(bottomLabelBuf);
                this.nameLabelBottom = new String(bottomLabelBuf);
                queueIndex = 0;
                // The saved map and script are queued as "M" and "6" lines, after queueIndex is
                // reset.
                addScriptLine(new StringBuffer().append("M").append(this.currentMap).toString());
                addScriptLine(new StringBuffer().append("6").append(scr).toString());
                this.active = dis.readBoolean();
                this.minimapUnlocked = dis.readBoolean();
                tutorialShown = dis.readBoolean();
                altMode = dis.readBoolean();
                deathPending = dis.readBoolean();
                effectsOn = dis.readBoolean();
                this.score = dis.readInt();
                player.label = dis.readUTF();
                GameText.eventLog = dis.readUTF();
                fastMode = dis.readBoolean();
                // Ten trailing ints are read and discarded but must still be present.
                for (i = 0; i < 10; i++)
                    dis.readInt();
                dis.close();
                bais.close();
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameState2 = 3;
        } else {
            parseScript(bodyFont, "/start.s");
            gameState2 = 3;
            tutorialShown = false;
            altMode = false;
            this.active = false;
            this.minimapUnlocked = false;
            deathPending = true;
            effectsOn = true;
            inventorySize = 21;
            bagItemIds = new byte[inventorySize];
            itemCounts = new byte[inventorySize];
            int i = 0;
            for (i = inventorySize - 1; i >= 0; i--) {
                bagItemIds[i] = -1;
                itemCounts[i] = (byte) 0;
            }
            for (i = slotCount - 1; i >= 0; i--) {
                equipIds[i] = -1;
                equipLevels[i] = (byte) 0;
            }
            GameText.eventLog = "";
            this.gold = 100;
            fastMode = false;
        }
        player.attackMode = coinCount;
        this.bannerImage = this.animFrames[2];
        // a damaged save gets its stats rebuilt by levelling up again
        if (player.maxHp < 0 || player.bodyWidth < 0 || player.shield < 0 || player.rangeY < 0 || player.rangeX < 0 || player.anchor < 0) {
            // Stats are rebuilt by replaying at most 100 level-ups from the saved mode, after
            // loadFromStream(0) and resetting four fields to zero.
            int la = player.mode;
            player.loadFromStream(0);
            player.retreatTimer = 0;
            player.priority = 0;
            player.layer = 0;
            player.tileIndex = 0;
            if (la > 100)
                la = 100;
            for (int i = 0; i < la; i++)
                levelUp();
        }
    }

    /**
     * Comma-terminated fields alternate: even ones go to headers, odd ones to data, pair index p /
     * 2. Text after the last comma is dropped, and the file may hold at most as many pairs as the
     * arrays have room for.
     */
    private void loadIniTable(String fileName, int n, String[] headers, String[] data) {
        String iniString = chapterScript.loadText(fileName);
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
