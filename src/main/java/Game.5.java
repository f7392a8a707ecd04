import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Game extends Screen implements Runnable, CommandListener{

    App midlet;

    ImageGrid mainMenu;

    static int bgmIndex = 0;

    int[] exp = {
            9,21,25,31,34,41,
            47,49,51,53
    };

    boolean actionTaken = false;

    boolean attacking = false;

    static boolean tutorialShown = false;

    static boolean deathPending = true;

    static boolean altMode = false;

    static boolean effectsOn = true;

    static int counter;

    ImageGrid dialogPanel;
    ImageGrid bossSprite;

    static final String[] attrNames = {"\u529b\u91cf", "\u654f\u6377", "\u6d3b\u529b",
            "\u5143\u6c14"};

    static final String[] statNames = {"\u7b49\u7ea7", "\u7ecf\u9a8c", "\u4e0b\u7ea7", "\u751f\u547d", "\u6cd5\u529b",
            "\u4f53\u529b", "\u4f24\u5bb3", "\u9632\u5fa1", "\u547d\u4e2d\u7387", "\u5269\u4f59\u70b9\u6570"};

    static final String[] sellCancelActions = {"\u5356\u51fa", "\u53d6\u6d88"};

    /// skill
    static final int[] skillCosts = {7, 3, 3, 3, 6, 4, 6, 3};
    static final int[] animFrameX = {50, 50, 99, 86, 86, 112, 112, 112};
    static final int[] animFrameY = {67, 93, 37, 66, 93, 66, 93, 120};

    byte[] itemIds = {7, 8, 10, 13, 16, 17, 22,
            23, 26, 27, 28, 32};
    byte[] dropIds = {11, 14, 18, 18, 24, 28, 33};

    static byte gameState;
    byte mode;

    boolean active = false;
    public static boolean isInitialized;
    public static boolean downHeld;

    public static boolean isLoadingSave;

    public static boolean isDeathScreen;
    public static boolean autoWalking;
    public static boolean isShop;
    static Tileset chapterScript;
    static Tileset bodyFont;
    Image bgImage;
    Image dialogImage;
    Image cursorImage;

    public Image[] animFrames;
    Image banner;

    Image background2;
    int frameCount;

    public static byte[] flags = new byte[4];
    static Unit player;

    static Vector effects = new Vector();


    byte difficulty = 2;

    int viewCols;

    static String[] itemNames2 = new String[Game.cacheSize];

    int hitsLeft;

    boolean blocked;
    int deaths;

    int dialogIndex;

    static byte[] armData;

    static byte itemLimit = 10;

    static byte musicVolume = 2;

    static byte sfxVolume = 10;

    static byte armMode = 2;

    /// items
    String[] itemNames;

    static byte[] dataTable;
    Image[] animations;

    boolean inBagTab;

    boolean ready = false;
    

    String inputText = "";


    static byte[] itemCounts;
    int roleCount;

    ImageGrid popupMenu;
    ImageGrid equipDialog;
    ImageGrid bagMenu;
    ImageGrid equipMenu;
    ImageGrid menuPanel;
    ImageGrid animation;
    ImageGrid roleMenu;

    public static boolean forceLargeUi = false;
    byte[][] keyCodes;

    static String currentTitle;

    String[] infoLines;

    private boolean lowBagWarned;
    public boolean eventShown;
    public int countC;
    int bgWidth;


    private void loadCharacters() {
        boolean loaded = false;
        String[] names = new String[]{"\u65b0\u5efa\u89d2\u8272"};
        try {
            RecordStore store = RecordStore.openRecordStore("RLS", true);
            if (store.getNumRecords() > 0) {
                names = new String[store.getNumRecords() + 1];
                names[0] = "\u65b0\u5efa\u89d2\u8272";

                for (int i = 0; i < store.getNumRecords(); i++) {
                    // Record ids start at 1, and each record begins with the role name as UTF.
                    byte[] data = store.getRecord(i + 1);
                    ByteArrayInputStream bais = new
                            ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bais);
                    names[i + 1] = in.readUTF();
                    in.close();
                    bais.close();
                }

            } else {
                // An empty store gets a default role, created after the store is closed.
                names = new String[2];
                names[0] = "\u65b0\u5efa\u89d2\u8272";
                names[1] = "默认角色";
                loaded = true;
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
        if (loaded) {
            writeNameRecord("默认角色", false, 0);
        }

        roleCount = names.length;

        int len = names.length - 1;

        // Entries 1 to len are reversed while entry 0, the new-role option, stays put. With len 4
        // the loop swaps 1 with 4 and 2 with 3.
        for (int i = 1; i <= len / 2; i++) {
            // 第i个元素和倒数第i个元素交换
            String tmp = "";
            tmp = names[i];
            names[i] = names[len - i + 1];
            names[len - i + 1] = tmp;
        }


        int length = names.length;
        // The menu shows at most five rows.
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
     * Any key release clears every held-key and mode flag at once.
     */
    protected void keyReleased(int keyCode) {
        isShop = false;
        isDeathScreen = false;
        isLoadingSave = false;
        downHeld = false;
        isInitialized = false;
        autoWalking = false;

    }

    /**
     * Returns base times a percentage drawn from percent-spread+1 to percent+spread-1, since
     * nextInt() may be negative. With base 50, percent 60 and spread 30 the result runs from 15
     * (50*31/100) to 44 (50*89/100).
     */
    private int randomVariance(int base, int percent, int spread) {
        int val = Screen.random.nextInt();
        return Math.abs(
                base *
                        (percent + (val % spread)) /
                        100);
    }

    public void monsterAttack(Unit unit) {
        Unit monster = null;
        Unit starter = new Unit(unit);
        starter.moveSpeed *= 2;
        // A copy with doubled speed probes ahead without moving the unit. A blocked probe with
        // hitsLeft above 0 means contact with the sprite of that id.
        if (!canMove(starter) && hitsLeft > 0) {
            Unit attacker= null;
            attacker = findSpriteById(hitsLeft);
            if (starter.kind == 1 && hitsLeft > 0) {
                if (attacker.rangeX > 0) {

                    attacker.clearCooldown();
                }

                int chance = Screen.random.nextInt();
                // The roll runs from 1 to 100, so sightRange acts as a hit percentage, as the
                // status screen shows it.
                if (Math.abs(chance % 100) + 1 <= player.sightRange) {
                    attacker.hp -= player.rangeX;
                }

                if (attacker.hp <= 0) {
                    rewardAfterKill(attacker, hitsLeft);
                }
            } else if (!blocked) {
                // Damage never drops below 1, so a high rangeY can't make the player immune.
                int damage = attacker.rangeX - player.rangeY;
                if (damage <= 0) {
                    damage = 1;
                }
                int hit = Screen.random.nextInt();
                // A negative odd nextInt() gives -1 here, so the blow lands on remainders 0 and
                // -1, about three times in four.
                if (hit % 2 != 1) {
                    // Once hp is spent, further damage drains counter instead, and only while
                    // effectsOn is false and no attack is running.
                    if (player.hp <= 0) {
                        if (!effectsOn && !attacking) {
                            if (player.attackMode == 1) {
                                counter -= damage / 5;
                            } else {
                                counter -= damage;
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
                checkDefeat();
            }
        }

    }

    /**
     * With effectsOn false, defeat is decided by counter and the flag is set back to true.
     * Otherwise it is decided by player hp, unless actionTaken is set.
     */
    public void checkDefeat() {
        if (!effectsOn) {
            if (counter <= 0) {
                if (!deathPending) {
                    deathPending = true;
                }

                effectsOn = true;
                // The record is saved before the defeat message appears, so the state is already
                // stored while the message waits for a key.
                saveRecord();

                showMessage(
                        "\u6218\u6597\u5931\u8d25\uff01\u4fe1\u606f\u8d39" +
                                GameText.fee +
                                "\u5143/\u6b21\uff0c\u53ef\u539f\u5730\u6ee1\u8840\u590d\u6d3b\uff0c\u5e76\u8d60\u90015\u4e2a\u5927\u8fd8\u4e39,\u53ef\u590d\u6d3b\u7075\u517d\u3002\u8bf7\u6309\u4efb\u610f\u952e。", 1);
                // The open popup is dropped so the defeat message takes the next key.
                if (popupMenu != null) {
                    popupMenu = null;
                }
            }

        } else if (player.hp <= 0 && !actionTaken) {
            if (!deathPending) {
                deathPending = true;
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

        int temp = 0;
        int total = 0;

        // The post-increment tests the count before this kill, so event 4 can fire on the first
        // kill and then every eighth, with a one-in-two chance.
        if ((bgmIndex++) % 8 == 0 && !tutorialShown) {
            int shown = random.nextInt();
            if (shown % 2 == 0) {
         
                showBanner(4);
            }
        }

        // This uses the count after the increment. Only positive odd values pass, so event 6 fires
        // about one time in four.
        if ((bgmIndex +1) % 15 == 0) {
            int shown = random.nextInt();
            if (shown % 2 == 1) {

                showBanner(6);
            }
        }

        if(unit.teamId >=13){

            // Without abs, negative rolls never pass, so these teams drop an item about one kill
            // in four.
            int dropChance = (int) Screen.random.nextInt() % 100;
            if(dropChance > 50){
                // dropIds lists 18 twice, so that id drops twice as often as the others.
                byte dropItem = dropIds[Math.abs(Screen.random.nextInt() % dropIds.length)];
                byte dropQuality = 0;

                int index2 = addItem(dropItem, false);
                // Quality is stored only when addItem returns a slot index.
                if (index2 >= 0) {
                    itemCounts[index2] = dropQuality;
                }
                deaths = 20;
                inputText = "\u5f97\u5230:" + itemNames[dropItem];
            }

        }
        else if(unit.teamId >= 10){

            int dropChance = (int) Screen.random.nextInt() % 100;
            if(dropChance > 50){
                byte dropItem = dropIds[Math.abs(Screen.random.nextInt() % dropIds.length)];
                byte dropQuality = 0;
                // Negative rolls also pass this test, so quality stays 0 about nine times in ten.
                if (Screen.random.nextInt() % 100 < 80) {
                    dropQuality = 0;
                } else if (Screen.random.nextInt() % 100 < 95) {
                    dropQuality = 2;
                } else {
                    dropQuality = 3;
                }

                int index2 = addItem(dropItem, false);
                if (index2 >= 0) {
                    itemCounts[index2] = dropQuality;
                }
                deaths = 20;
                inputText = "\u5f97\u5230:" + itemNames[dropItem];
            }

        }
        else {
        // Rolls 60 to 99 give an item and 0 to 39 give gold. 40 to 59 give nothing.
        int dropChance = Math.abs(Screen.random.nextInt() % 100);
        if (dropChance >= 60) {
            int dropRng = Math.abs(Screen.random.nextInt() % 100);
            // Below 60 gives a skill item, above 60 equipment. Exactly 60 gives nothing.
            if (dropRng < 60) {
                deaths = 20;
                // With index 0 the offset equals the roll, so ids 0 to 5 are possible. Id 4 is
                // skipped.
                int skillOffset = getSkillOffset(0, (Math.abs(Screen.random.nextInt() % 6)));
                if (skillOffset != 4) {
                    addItem((byte) skillOffset, false);
                  
                    inputText = "\u5f97\u5230:" + itemNames[skillOffset];
                }
            } else if (dropRng > 60) {
                int qualityRng = Math.abs(Screen.random.nextInt() % 100);
                byte item = 0;
                byte quality = 0;
                if (qualityRng < 71) {
                    item = itemIds[Math.abs(Screen.random.nextInt() % itemIds.length)];
                    // Negative rolls pass as well, so each tier upgrades on a little over half of
                    // drops.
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
                    itemCounts[slot] = quality;
                }
                deaths = 20;
                inputText = "\u5f97\u5230:" + itemNames[item];
            }
        } else if (dropChance < 40) {
            // Gold is 31% to 89% of the monster's rangeX and is added to speedLimit.
            int exp = randomVariance(unit.rangeX, 60, 30);

            player.speedLimit += exp;
            deaths = 20;
            inputText = "\u5f97\u5230:" + exp + "\u91d1\u5e01";
        }
        
        }

        if (flags[0] == 1) {
        }

        if (active) {
            // Halving first drops odd remainders: maxHp 15 gives 7, or 14 when doubled.
            player.anchor += (unit.maxHp/2)*2;
        } else {
            player.anchor += unit.maxHp /2;
        }

        if (unit != null) {
            parseScript(chapterScript,
                    unit.imagePath);
        }
        // A mode of -1 marks the unit as dead before its death effect is queued.
        unit.attackMode = -1;
        ParticleEffect pe =
                new ParticleEffect((byte) 0, unit, this, unit.worldX + unit.boxWidth/2, unit.worldY + unit.boxHeight/2);

        effects.addElement(pe);


        player.busy = 0;


        // The entity is removed after the effect is queued, because the effect is built from the
        // unit's position and size.
        removeEntity(index);

       
        // A level is gained once anchor reaches the value calcPower() gives, which the status
        // screen shows as the next-level figure.
        if (player.anchor >= calcPower()) {
            levelUpAndSave();
            showTextDialog(
                    "\u5347\u7ea7\u81f3:" + player.mode,
                    500, false);

            if (!active) {
                showBanner(3);
            }
        }
        lowBagWarned = true;
    }


    void loadImages2() {
        // Screens 128 wide skip this image unless forceLargeUi is set.
        if (screenWidth != 128 || forceLargeUi) {
            dialogImage = bodyFont.loadImage("/sk.png");
        }
        cursorImage = bodyFont.loadImage("/mk.png");

        initAnimation();
        gameState = (byte) 28;
    }

    void initMainMenu() {
        popupMenu = new ImageGrid(null,
                null,
                1, 1, 1, 1,
                0);
        // Selecting entry 1 on a blank grid makes handleMenuAction run that entry's action
        // directly.
        popupMenu.selected = 1;
        inBagTab = true;
        handleMenuAction(
                popupMenu, 0, 1);


        menuPanel = createMenu(2);
    }

    void buildFirstMenu() {
        String[] labels = petDescriptions;
        // 128-wide screens use the shorter prompt set.
        if (screenWidth == 128) {
            labels = petEffects;
        }
        // Wrapping to screenWidth-8 leaves a 4-pixel margin on each side.
        String[] formatted = wrapText(labels[0], screenWidth - 8);
        dialogPanel = new ImageGrid(null,
                formatted,
                -2, 5,
                12, 1,
                screenWidth);

        if (!tutorialShown) {

            formatted =
                    wrapText(labels[0] +
                            labels[1], screenWidth - 8);
            dialogPanel = new ImageGrid(null,
                    formatted,
                    -2, 5,
                    12, 1,
                    screenWidth);

        } else if (deathPending) {

            formatted =
                    wrapText(labels[0] +
                            labels[2], screenWidth - 8);
            dialogPanel = new ImageGrid(null,
                    formatted,
                    -2, 5,
                    12, 1,
                    screenWidth);

        }
        dialogPanel.enabled = false;
        // 16777215 is 0xFFFFFF, white.
        dialogPanel.textColor = 16777215;
        dialogPanel.bordered = false;
        dialogPanel.marquee = true;


        gameState = (byte) 97;
    }

    void buildSecondMenu() {
        String[] labels = petDescriptions;
        if (screenWidth == 128) {
            labels = petEffects;
        }

        String[] formatted = wrapText(labels[3], screenWidth - 8);
        bossSprite = new ImageGrid(null,
                formatted,
                -2, 5, 12,
                1, screenWidth);
        if (!altMode) {

            formatted =
                    wrapText(labels[3] +
                            labels[4], screenWidth - 8);
            bossSprite = new ImageGrid(null,
                    formatted,
                    -2, 5, 12,
                    1, screenWidth);


        } else if (effectsOn) {
            formatted =
                    wrapText(labels[3] +
                            labels[5], screenWidth - 8);
            bossSprite = new ImageGrid(null,
                    formatted,
                    -2, 5, 12,
                    1, screenWidth);

        }
        bossSprite.enabled = false;
        bossSprite.textColor = 16777215;
        bossSprite.bordered = false;
        bossSprite.marquee = true;

        gameState = (byte) 96;
    }

    /**
     * Adds the skillCosts of all entries before index to the offset. Index 2 starts at 7+3 = 10.
     */
    private int getSkillOffset(int index, int itemOffset) {
        int total = 0;
        for (int i = 0; i < index; i++) {
            total += skillCosts[i];
        }


        return total + itemOffset;
    }
    public static int getScaledStat(int mode, int tier, int property) {
        // The table holds sfxVolume two-byte entries per mode, after a two-byte lead. With
        // sfxVolume 10 and armMode 2, mode 1 and tier 3 read bytes 28 and 29. Changing either
        // static shifts every lookup.
        int start = mode * sfxVolume * armMode + tier * armMode + 1 * armMode;
        int value =
                (armData[start] << 8 | (armData[start + 1] & 0xFF));
        switch (property) {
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

    public int getDataValue(int mode, int line) {

        int start = mode * itemLimit * musicVolume +
                line * musicVolume +
                1 * musicVolume;

        return (dataTable[start]
                << 8 | (dataTable[start + 1] & 0xFF));

    }

    private void initAnimation() {
        Image[] images = animFrames;
        int[] sizes = new int[8];
        // Each of the eight cells is 15 pixels square, placed at animFrameX and animFrameY. Those
        // arrays need eight entries each.
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = 15;
        }


        animation = new ImageGrid(images, 0, 0, 8, 1);


        animation.setCellBounds(animFrameX, animFrameY,
                sizes, sizes);
        animation.resetSelection();
        animation.bordered = false;
        animation.pulsing = true;
        animation.setVisible(true);
        animation.focus();
    }

    private String[] buildStatusLines() {
        // The lines follow statNames order, so the two arrays must stay the same length.
        String[] lines = new String[statNames.length];
        lines[0] =
                statNames[0] +
                        ":" + player.mode;

        lines[1] =
                statNames[1] +
                        ":" + player.anchor;

        lines[2] =
                statNames[2] +
                        ":" + calcPower();

        lines[3] =
                statNames[3] +
                        ":" + player.hp +
                        "/" + player.maxHp;

        lines[4] =
                statNames[4] +
                        ":" + player.energy +
                        "/" + player.bodyWidth;

        lines[5] =
                statNames[5] +
                        ":" + player.bodyHeight +
                        "/" + player.shield;

        int prevDamageBonus = 0;
        int actionType = getDataValue(
                player.attackMode, 1);


        if (actionType == 2) {
            prevDamageBonus = getUpgradeCost(player.attackMode);
        }

        // The damage shown spans 80% to 120% of rangeX plus the bonus. rangeX 50 shows 40-60.
        lines[6] =
                statNames[6] +
                        ":" + ((player.rangeX *
                        80) /
                        100 + prevDamageBonus) +
                        "-" + ((player.rangeX *
                        120) /
                        100 + prevDamageBonus);

        lines[7] =
                statNames[7] +
                        ":" + player.rangeY;

        lines[8] =
                statNames[8] +
                        ":" + player.sightRange +
                        "%";

        lines[9] =
                statNames[9] +
                        ":" + player.targetId;

        return lines;
    }

    private String[] buildAttributeLines() {
        String[] attrs = new String[attrNames.length];

        attrs[0] =
                attrNames[0] +
                        " - " + player.retreatTimer;

        attrs[1] =
                attrNames[1] +
                        " - " + player.priority;

        attrs[2] =
                attrNames[2] +
                        " - " + player.layer;

        attrs[3] =
                attrNames[3] +
                        " - " + player.tileIndex;

        return attrs;
    }

    private void loadScreenImages() {
        // The background and equipment menu are loaded only outside a sub-menu. The bag menu is
        // rebuilt every time.
        if (!inBagTab) {
            bgImage = bodyFont.loadImage("/p.png");
        }

        bagMenu = createMenu(0);
        if (!inBagTab) {
            equipMenu = createItemMenu();
        }

        gameState = (byte) 24;
        eventShown = true;
    }


}
