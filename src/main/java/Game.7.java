import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// Part of the Game class: this excerpt holds the bag and item handling, the skill detail
// menu, the item action menu, the monster turn logic, the scrolling text dialog and the
// update tick. The rest of the class is in other parts.
// Members this part uses that are declared elsewhere:
//   static final String[] upgradeLabels
//   static final String[] skillDetailLabels
//   static byte cacheSize
//   static byte slotCount
//   public void showBanner(int code)
//   void showTextDialog(String text, int frames, boolean flag)
//   public int getDataValue(int id, int field)
//   public static int getScaledStat(int id, int field, int tier)
//   void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean filled)
//   public void drawOutlinedString(Graphics graphics, String text, int x, int y, int color, int shade)
//   String[] wrapText(String text, int width)
//   boolean canMove(Unit unit)
//   void advanceSprite(Unit unit)
//   public void randomizeDirection(Unit unit, int turns)
//   public void movePlayer(int steps)
public class Game extends Screen implements Runnable, CommandListener {
  ImageGrid mainMenu;
  static String[] hintTexts = {"1-8键:发魔法", "9键:超强道具"};
  int[] damageTable = {8, 8, 5, 4, 4, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  public static int menuType = -1;
  static boolean overlayShown = false;
  static int counter;
  static final String[] useDropActions = {"使用", "丢弃"};
  static final String[] combineDropActions = {"合成", "丢弃"};
  static final String[] confirmLabels = {"卸下", "丢弃"};
  static final String[] buyCancelActions = {"买进", "取消"};
  static final String[] sellCancelActions = {"卖出", "取消"};
  static final String[] levelUpMessages = {"可以升级", "最高级别", "等级未达到", "技能点数不足"};
  /**
   * These are used below as stat field numbers 3 to 9 for getScaledStat. The value minus 3 indexes
   * upgradeLabels.
   */
  static final int[] levelRequirements = {3, 4, 5, 6, 7, 8, 9};
  static final int[] slotOrder = {2, 0, 3, 5, 1, 4, 6, 7};
  static byte gameState;
  byte eventKind;
  byte mode;
  boolean active = false;
  public static boolean isInitialized;
  public static boolean downHeld;
  public static boolean isLoadingSave;
  public static boolean isDeathScreen;
  public static boolean autoWalking;
  static Unit player;
  int tileWidth;
  int tileHeight;
  int viewCols;
  static String[] itemNames2 = new String[cacheSize];
  int hitsLeft;
  boolean blocked;
  boolean isTimerActive;
  int elapsed2;
  String[] itemNames;
  String[] armDescs;
  String[] inventoryNames;
  String[] inventoryValues;
  boolean inBagTab;
  boolean ready = false;
  int elapsed;
  static byte[] bagItemIds;
  static byte[] itemCounts;
  static byte[] equipLevels = new byte[slotCount];
  static byte[] skillLevels;
  public static String playerName = "player";
  ImageGrid messageDialog;
  ImageGrid actionMenu;
  ImageGrid equipDialog;
  ImageGrid pendingItemMenu;
  ImageGrid bagMenu;
  ImageGrid equipMenu;
  ImageGrid animation;
  int accum;
  public static int gameState2;
  boolean running = true;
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
  private boolean needsUnlock;
  private boolean showBuyHint;
  private boolean canLearn;
  private boolean actionLocked;
  public int score;
  static String statusText;
  int frameCount;

  // Checks for enough free bag slots and tells the player when the bag is full.
  public boolean ensureBagSpace(int requiredSlots) {
    int free = 0;
    for (int i = 0; i < bagItemIds.length; i++) {
      if (bagItemIds[i] == (byte) -1) {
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

  public boolean hasBagSpace(int requiredSlots) {
    int free = 0;
    for (int i = 0; i < bagItemIds.length; i++) {
      if (bagItemIds[i] == (byte) -1) {
        free++;
      }
    }
    if (free >= requiredSlots) {
      return true;
    }
    return false;
  }

  /**
   * This returns true only with 1 to 3 free slots; a full bag returns false. Notice 7 is shown
   * only if lowBagWarned was already set, and this method never sets it.
   */
  public boolean checkBagLow() {
    int free = 0;
    for (int i = 0; i < bagItemIds.length; i++) {
      if (bagItemIds[i] == (byte) -1) {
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
   * applies a bag item's bonus using its itemCounts tier. Stat field 1 at 0 makes the item change
   * current hp, energy and bodyHeight, which are capped at their maxima; otherwise it changes the maxima.
   */
  private void applyItemEffect(int itemId, int sign, int slot) {
    byte tier;
    if (sign < 0) {
      tier = equipLevels[slot];
    } else {
      tier = itemCounts[slot];
    }
    if (getScaledStat(itemId, 1, 0) == 0) {
      restoreHp(sign * getScaledStat(itemId, 4, tier));
      restoreStamina(sign * getScaledStat(itemId, 5, tier));
      restoreMp(sign * getScaledStat(itemId, 9, tier));
    } else {
      player.maxHp += sign * getScaledStat(itemId, 4, tier);
      player.bodyWidth += sign * getScaledStat(itemId, 5, tier);
      player.shield += sign * getScaledStat(itemId, 9, tier);
    }
    player.rangeX += sign * getScaledStat(itemId, 6, tier);
    player.rangeY += sign * getScaledStat(itemId, 7, tier);
    player.sightRange += sign * getScaledStat(itemId, 8, tier);
    // Crit rate is capped only after the item is added.
    if (player.sightRange > 100) {
      player.sightRange = 100;
    }
    return;
  }

  /**
   * The arguments come y first, then x, height and width. Touching edges count as overlap, so x1 =
   * 0, w1 = 10 and x2 = 10 overlap.
   */
  public static boolean rectsOverlap(int y1, int x1, int h1, int w1, int y2, int x2, int h2, int w2) {
    if (x2 + w2 >= x1 && x2 <= x1 + w1 && y2 + h2 >= y1 && y2 <= y1 + h1) {
      return true;
    }
    return false;
  }

  /**
   * The checks run in this order and the first match wins. Field 4 is compared as the level cap,
   * and field 3 as the player level needed while the skill is unlearned.
   */
  private String getUpgradeStatus(int itemId) {
    if (skillLevels[itemId] >= getDataValue(itemId, 4)) {
      return levelUpMessages[1];
    }
    if (player.stepCounter < 1 && skillLevels[animation.getSelected()] > 0
        && skillLevels[itemId] < getDataValue(itemId, 4)) {
      return levelUpMessages[3];
    }
    if (skillLevels[itemId] <= 0 && player.mode < getDataValue(itemId, 3)) {
      return levelUpMessages[2];
    }
    return levelUpMessages[0];
  }

  /**
   * The cost compounds by field 7 percent for every level above 1, and it is truncated at each
   * step. Example: base 100, field 7 = 10, level 3 gives 100, then 110, then 121. Levels 0 and 1
   * cost the base.
   */
  public int getUpgradeCost(int itemId) {
    int cost = getDataValue(itemId, 6);
    for (int l = 1; l < skillLevels[itemId]; l++) {
      cost = cost * (100 + getDataValue(itemId, 7)) / 100;
    }
    return cost;
  }

  private void showSkillDetail() {
    int slot = animation.getSelected();
    String text = "";
    String[] buttons = new String[3];
    boolean wideBoldLabel = false;
    // A value longer than one character replaces the whole detail text. At most one of
    // showBuyHint, needsUnlock and canLearn is left true.
    if (inventoryValues[slot].length() > 1) {
      text += inventoryValues[slot];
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
        } else if (player.stepCounter >= 1) {
          buttons[0] = getUpgradeStatus(slot);
          buttons[1] = "";
          buttons[2] = "";
          showBuyHint = false;
          needsUnlock = false;
          this.canLearn = false;
        } else {
          buttons[0] = getUpgradeStatus(slot);
          buttons[1] = "信息费2元/次获得3个";
          buttons[2] = "按确认键购买";
          showBuyHint = true;
          needsUnlock = false;
          this.canLearn = false;
        }
      } else {
        if (player.mode >= getDataValue(slot, 3)) {
          buttons[0] = getUpgradeStatus(slot);
          buttons[1] = "";
          buttons[2] = "";
          showBuyHint = false;
          needsUnlock = false;
          this.canLearn = true;
        } else {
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
      // Field 8 values 0 or below use label 4, values 1 to 4 use labels 5 to 8, and larger values
      // add no cost line. No line is added when field 6 is 0 or less.
      int nextState = getDataValue(slot, 8);
      if (nextState <= 0 && getDataValue(slot, 6) > 0) {
        text += ("\n" + skillDetailLabels[4] + ":" + getUpgradeCost(slot));
      } else if (nextState == 1 && getDataValue(slot, 6) > 0) {
        text += ("\n" + skillDetailLabels[5] + ":" + getUpgradeCost(slot));
      } else if (nextState == 2 && getDataValue(slot, 6) > 0) {
        text += ("\n" + skillDetailLabels[6] + ":" + getUpgradeCost(slot));
      } else if (nextState == 3 && getDataValue(slot, 6) > 0) {
        text += ("\n" + skillDetailLabels[7] + ":" + getUpgradeCost(slot));
      } else if (nextState == 4 && getDataValue(slot, 6) > 0) {
        text += ("\n" + skillDetailLabels[8] + ":" + getUpgradeCost(slot));
      }
    }
    pendingItemMenu = new ImageGrid(inventoryNames[slot] + "\n" + text, buttons, 0, 0, buttons.length, 1, 100);
    pendingItemMenu.textColor = 16777215;
    pendingItemMenu.setVisible(true);
    pendingItemMenu.wideFont = wideBoldLabel;
    pendingItemMenu.centerVertically();
    // The value -1 leaves no button preselected.
    pendingItemMenu.selected = -1;
    pendingItemMenu.focus();
  }

  private void showItemActions(int id) {
    int priceDivisor = 1;
    byte tier = 0;
    String[] actions;
    if (this.bagMenu.isFocused()) {
      if (!this.inBagTab) {
        // Synthesis is offered only while actionLocked is set, the item's field 1 is positive and
        // its tier is below 4.
        if (this.actionLocked && getScaledStat(id, 1, 0) > 0) {
          byte t = itemCounts[this.bagMenu.getSelected()];
          if (t < 4) {
            actions = combineDropActions;
          } else {
            actions = useDropActions;
          }
        } else {
          actions = useDropActions;
        }
      } else {
        // Selling from the bag shows half the listed price.
        actions = sellCancelActions;
        priceDivisor = 2;
      }
      tier = itemCounts[this.bagMenu.getSelected()];
    } else {
      if (!this.inBagTab) {
        actions = confirmLabels;
        tier = equipLevels[this.equipMenu.getSelected()];
      } else {
        actions = buyCancelActions;
      }
    }
    String text = "";
    // Field 3 is always read at tier 0; the other fields are read at the item's tier.
    for (int i = 0; i < levelRequirements.length; ++i) {
      int value;
      if (i == 0) {
        value = getScaledStat(id, levelRequirements[i], 0);
      } else {
        value = getScaledStat(id, levelRequirements[i], tier);
      }
      if (value > 0) {
        text += (upgradeLabels[levelRequirements[i] - 3] + ":" + value + "\n");
      }
    }
    String description;
    // When no stat is positive, the text falls back to armDescs; otherwise the trailing newline is
    // dropped.
    if (text.length() <= 1) {
      description = this.armDescs[id];
    } else {
      description = text.substring(0, text.length() - 1);
    }
    String[] tierNames = new String[] {"青铜装备", "水晶装备", "黄金装备", "暗金装备"};
    String message;
    if (!this.inBagTab) {
      if (tier == 0) {
        message = this.itemNames[id] + '\n' + description;
      } else {
        // tierNames is indexed by tier - 1, so a nonzero tier must be 1 to 4.
        message = this.itemNames[id] + '\n' + tierNames[tier - 1] + '\n' + description;
      }
    } else {
      if (tier == 0) {
        if (priceDivisor == 1 && menuType == 2) {
          int bundleCount;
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
            bundleCount = this.damageTable[id];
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
    this.actionMenu.textColor = this.actionMenu.colorFor(tier);
    this.actionMenu.focus();
  }

  /**
   * Only the upper bound is enforced, so a negative amount can take hp below zero.
   */
  public void restoreHp(int amt) {
    player.hp += amt;
    if (player.hp > player.maxHp) {
      player.hp = player.maxHp;
    }
    return;
  }

  public void restoreMp(int amt) {
    player.bodyHeight += amt;
    if (player.bodyHeight > player.shield) {
      player.bodyHeight = player.shield;
    }
    return;
  }

  public void restoreStamina(int amt) {
    player.energy += amt;
    if (player.energy >= player.bodyWidth) {
      player.energy = player.bodyWidth;
    }
    return;
  }

  /**
   * serviceRepaints blocks until the pending paint has finished, so the screen is current when
   * this returns.
   */
  public void refreshScreen() {
    repaint();
    serviceRepaints();
    return;
  }

  public void updateGameTick() {
    if (gameState2 != 5) {
      return;
    }
    // Only the first set flag acts. elapsed2 and elapsed advance only when no movement flag is set,
    // while the player's timers tick every time in state 5.
    if (downHeld) {
      movePlayer(3);
    } else if (isInitialized) {
      movePlayer(1);
    } else if (isDeathScreen) {
      movePlayer(2);
    } else if (isLoadingSave) {
      movePlayer(4);
    } else if (autoWalking) {
      elapsed2 += 1;
      elapsed += 1;
    }
    player.updateTimers();
    return;
  }

  public boolean moveMonster(Unit monster) {
    byte savedDir = 0;
    // Timers advance before the active check, so inactive monsters still count down.
    monster.updateTimers();
    if (!monster.active) {
      return false;
    }
    // Distances are whole tiles from integer division. The horizontal axis wins: the vertical axis
    // is checked only when the player is not 1 to 4 tiles away on x.
    int distX = Math.abs(monster.worldX - player.worldX) / this.tileWidth;
    int distY = Math.abs(monster.worldY - player.worldY) / this.tileHeight;
    savedDir = monster.facing;
    if (distX <= 4 && distX > 0) {
      if (monster.worldX > player.worldX) {
        monster.setDirection(2);
      } else if (monster.worldX < player.worldX) {
        monster.setDirection(4);
      }
      // The action duration shrinks as attack grows; for example, attack 100 gives 1800.
      if (Math.abs(Screen.random.nextInt()) % 17 == 1 && monster.rangeX > 0 && monster.hp >= 1000) {
        monster.startAction((byte) 2, 2000 - monster.rangeX * 2);
      }
    } else if (distY <= 4 && distY > 0) {
      if (monster.worldY > player.worldY) {
        monster.setDirection(3);
      } else if (monster.worldY < player.worldY) {
        monster.setDirection(1);
      }
      if (Math.abs(Screen.random.nextInt()) % 18 == 1 && monster.rangeX > 0 && monster.hp >= 5000) {
        monster.startAction((byte) 2, 2000 - monster.rangeX * 2);
      }
    }
    if (!canMove(monster)) {
      if (!blocked && isTimerActive) {
        if (hitsLeft <= 0) {
          monster.facing = savedDir;
          randomizeDirection(monster, 1);
          return false;
        }
        // Without Math.abs, negative remainders never equal 1, so this happens on roughly one call
        // in six. This branch is the only place that returns true.
        if (Screen.random.nextInt() % 3 == 1 && monster.rangeX > 0) {
          monster.startAction((byte) 1, 200);
        }
        return true;
      } else {
        randomizeDirection(monster, 1);
        if (canMove(monster)) {
          advanceSprite(monster);
        }
      }
    } else {
      advanceSprite(monster);
    }
    // The monster gets a fresh random heading only if it is still active after moving.
    if (monster.active) {
      randomizeDirection(monster, 30);
    }
    return false;
  }

  private void toggleMenuState() {
    this.accum = 0;
    this.messageDialog = null;
    gameState2 = 3;
    // Event 55 always forces gameState 55 and rewrites eventKind to 11. Other events toggle
    // gameState between eventKind and 11.
    if (eventKind == 55) {
      this.equipDialog = null;
      gameState = 55;
      eventKind = 11;
    } else {
      if (gameState == eventKind) {
        gameState = 11;
      } else {
        gameState = eventKind;
      }
    }
    refreshScreen();
    return;
  }

  public void drawScrollDialog(Graphics g, String title, String text, int width, int height, int direction) {
    // A null title or text draws nothing and leaves the stored dialog bounds unchanged.
    if (title == null || text == null) {
      return;
    }
    int dialogX = (Screen.screenWidth - width) / 2;
    int dialogY = (Screen.screenHeight - height) / 2;
    boolean before = true;
    boolean after = true;
    int bgColor = 16777215;
    int visibleLines = 0;
    this.dialogX = dialogX;
    this.dialogY = dialogY;
    this.dialogWidth = width;
    this.dialogHeight = height;
    this.contentX = dialogX + 3;
    this.contentY = dialogY + 3 + this.lineHeight + 10;
    this.contentWidth = width - 6;
    this.contentHeight = dialogY + height - (dialogY + this.lineHeight + 16);
    String[] lines = this.wrapText(text, this.dialogWidth - 40);
    // Only direction 2 sizes the view; any other value leaves visibleLines at 0, so no text lines
    // are drawn. Example: lineHeight 12 and height 150 give contentHeight 122, target 98, rows of
    // 15, and visibleLines 7.
    switch (direction) {
      case 2:
        // count how many lines fit in the content area
        for (; (this.lineHeight + 3) * visibleLines < this.contentHeight - this.lineHeight * 2; ++visibleLines) {
        }
        break;
    }
    int textLeft = dialogX + 10;
    int screen = this.lineHeight + 18;
    this.drawPanel(g, dialogX, dialogY, width, height, false);
    this.drawPanel(g, dialogX + 3, dialogY + 3, width - 6, this.lineHeight + 10, false);
    this.drawPanel(g, this.contentX, this.contentY, this.contentWidth, this.contentHeight, false);
    this.drawOutlinedString(g, title, dialogX + (width - Screen.font.stringWidth(title)) / 2, dialogY + 7, 16776960, 0);
    // The upper clamp runs before the lower one, so when the text has fewer lines than fit, the
    // cursor goes negative and is then reset to 0, with both arrows hidden.
    if (this.cursor >= lines.length - visibleLines) {
      this.cursor = lines.length - visibleLines;
      after = false;
    }
    if (this.cursor <= 0) {
      this.cursor = 0;
      before = false;
    }
    int lineCount2 = lines.length;
    int arrowSize = 10;
    int scrollHeightDiff = visibleLines * (this.lineHeight - 1);
    int scrollBoxX = dialogX + width - 11;
    // The thumb moves cursor * scrollHeightDiff / (lineCount2 - visibleLines); the divisor is
    // forced to 1 when every line fits, to avoid dividing by zero.
    int scrollBoxY = dialogY + 3 + screen + this.cursor * scrollHeightDiff / (lineCount2 - visibleLines == 0 ? 1 : lineCount2 - visibleLines);
    if (lineCount2 > visibleLines) {
      g.setColor(5908736);
      g.fillRect(scrollBoxX, scrollBoxY, 3, arrowSize);
      g.setColor(16777108);
      g.drawRect(scrollBoxX, dialogY + 3 + screen, 3, scrollHeightDiff + arrowSize);
      g.setColor(5908736);
      int arrowOffset;
      if (before != false) {
        for (arrowOffset = 0; arrowOffset < 3; ++arrowOffset) {
          g.drawLine(scrollBoxX + arrowOffset, dialogY + 1 + screen - arrowOffset,
                  scrollBoxX + 3 - arrowOffset, dialogY + 1 + screen - arrowOffset);
        }
      }
      if (after != false) {
        for (arrowOffset = 0; arrowOffset < 3; ++arrowOffset) {
          g.drawLine(scrollBoxX + arrowOffset, dialogY + 5 + screen + scrollHeightDiff + arrowSize + arrowOffset,
                  scrollBoxX + 3 - arrowOffset, dialogY + 5 + screen + scrollHeightDiff + arrowSize + arrowOffset);
        }
      }
    }
    // Subtracting cursor rows here cancels out in the loop, so the first visible line always sits
    // at dialogY + lineHeight + 18, and each following line is lineHeight + 3 lower.
    int maxCount = dialogY - this.cursor * (this.lineHeight + 3);
    for (int i = this.cursor; i < this.cursor + visibleLines; ++i) {
      if (i < lines.length) {
        g.setColor(bgColor);
        g.drawString(lines[i], textLeft, screen + maxCount + i * (this.lineHeight + 3), 0);
      }
    }
    return;
  }

}
