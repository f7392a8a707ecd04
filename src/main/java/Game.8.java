import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends Screen implements Runnable, CommandListener {
  Hud hud;

  String[] choices;

  ImageGrid mainMenu;

  /**
   * The loading screen alternates between these two hints by progress, so the array must keep two
   * entries.
   */
  static String[] hintTexts = new String[]{"1-8\u952e:\u53d1\u9b54\u6cd5", "9\u952e:\u8d85\u5f3a\u9053\u5177"};

  /**
   * -1 selects no slot. The equipment screen reads 0 as bgImage and 1 or 2 as the menu panel.
   */
  public static int menuType = -1;

  public static String superItemTip = "9\u952e\u4f7f\u7528\u8d85\u5f3a\u9053\u5177";

  static long startTime = 0L;

  int flashTicks = 0;

  public static Image[] itemIcons;

  public static Image[] skillIcons;

  static boolean tutorialShown = false;

  static boolean overlayShown = false;

  static boolean deathPending = true;

  static boolean altMode = false;

  static boolean effectsOn = true;

  static int counter;

  ImageGrid confirmMenu;

  ImageGrid dialogPanel;

  ImageGrid bossSprite;

  static final String[] helpSubMenu = new String[]{"\u6e38\u620f\u5e2e\u52a9", "\u6309\u952e\u64cd\u4f5c", "\u6e38\u620f\u5173\u4e8e"};

  /**
   * These are cursor positions for the 8 entries of skillLevels on the skill screen, paired index
   * by index with animFrameY.
   */
  static final int[] animFrameX = new int[]{50, 50, 99, 86, 86, 112, 112, 112};

  static final int[] animFrameY = new int[]{67, 93, 37, 66, 93, 66, 93, 120};

  static byte gameState;

  byte mode;

  ImageGrid characterMenu;

  static Tileset chapterScript;

  static Tileset bodyFont;

  Image bgImage;

  Image dialogImage;

  Image cursorImage;

  public Image[] frames;

  Image shadowImage;

  Image healthBarImage;

  Image banner;

  Image adImage;

  int panelHeight;

  int frameCount;

  int pendingEvent;

  /**
   * Index 2 above 0 turns on the name banner in the map view.
   */
  public static byte[] flags = new byte[4];

  static Unit player;

  static Vector sprites = new Vector();

  static Vector effects = new Vector();

  byte difficulty = 2;

  int cameraX;

  int cameraY;

  int mapWidth;

  int mapHeight;

  int tileWidth;

  int tileHeight;

  int viewCols;

  static String[] itemNames2 = new String[cacheSize];

  int frameCount2;

  int deaths;

  int dialogIndex;

  String[] inventoryNames;

  boolean canMove2 = true;

  boolean ready = false;

  String inputText = "";

  static byte[] skillLevels;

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

  String pendingMessage;

  private static int queueIndex;

  public int labelIndex;

  public static boolean forceLargeUi = false;

  byte[][] keyCodes;

  public int dialogWidth;

  public int dialogHeight;

  boolean minimapUnlocked;

  private boolean overlayVisible;

  public int countC;

  ImageGrid eventDialog;

  static String hintText;

  static String pendingRoleName;

  static int questionMode;

  int bgWidth;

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
        // The scene, sprites and effects wait until both tile sizes are non-zero. Until then only
        // the black fill and the menus show.
        if (tileWidth != 0 && tileHeight != 0 && gameState != 13) {
          renderScene(graphics);
          int effectCount = effects.size();
          int index = 0;
          Object previous = null;
          int spriteCount = sprites.size();
          Object current = null;
          int[] depths = new int[spriteCount];
          int[] order = new int[spriteCount];
          // The depth and order slots for indexes 1 and up are filled during the first inner scan
          // (i = 0), which visits every j. Later scans read the swapped values, so firstPass must
          // drop to 0 only after that scan finishes.
          int firstPass = 1;
          // This needs at least one Unit in sprites once the tile sizes are set. An empty vector
          // throws here.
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
            // Sprites that are inactive or off screen still take part in the sort but are not
            // drawn.
            Unit unit = (Unit) sprites.elementAt(order[i]);
            if (unit.active && isInView(unit)) {
              unit.draw(graphics, cameraX, cameraY);
              if (unit.isCaptionShowing()) {
                unit.drawCaption(graphics);
              }
            }
          }
          // The companion icon sits 20 px right of the player and alternates two frames with
          // frameCount2. Facing 1 uses icons 0–1, facing 3 uses 2–3, and facings 2 and 4 use 4–5.
          // Facing 4 passes transform 2, which is TRANS_MIRROR in MIDP. itemIcons needs at least
          // six images.
          if (!deathPending) {
            if (player.facing == 3) {
              graphics.drawImage(itemIcons[frameCount2 % 2 + 2], player.posX + 20, player.posY, 0);
            } else if (player.facing == 4) {
              Screen.drawRegion(graphics, itemIcons[frameCount2 % 2 + 4], 0, 0, itemIcons[frameCount2 % 2 + 4].getWidth(),
                  itemIcons[frameCount2 % 2 + 4].getHeight(), 2, player.posX + 20, player.posY);
            } else if (player.facing == 1) {
              graphics.drawImage(itemIcons[frameCount2 % 2], player.posX + 20, player.posY, 0);
            } else if (player.facing == 2) {
              graphics.drawImage(itemIcons[frameCount2 % 2 + 4], player.posX + 20, player.posY, 0);
            }
          }
          if (!effectsOn) {
            // This needs maxHp of at least 5, otherwise step is 0 and the width divides by zero.
            // The width is not clamped. For example, maxHp 100 gives a step of 20, so counter 10
            // draws 15 * 10 / 20 = 7 px and counter 20 fills 15 px.
            int step = player.maxHp / 5;
            graphics.setColor(16776960);
            graphics.fillRect(player.posX - 15, player.posY - 5, 15 * counter / step, 3);
            // This follows the same facing-to-icon mapping as above, but the icon is placed 20 px
            // left of the player and skillIcons needs at least six images.
            if (player.facing == 3) {
              graphics.drawImage(skillIcons[frameCount2 % 2 + 2], player.posX - 20, player.posY, 0);
            } else if (player.facing == 4) {
              Screen.drawRegion(graphics, skillIcons[frameCount2 % 2 + 4], 0, 0, skillIcons[frameCount2 % 2 + 4].getWidth(),
                  skillIcons[frameCount2 % 2 + 4].getHeight(), 2, player.posX - 20, player.posY);
            } else if (player.facing == 1) {
              graphics.drawImage(skillIcons[frameCount2 % 2], player.posX - 20, player.posY, 0);
            } else if (player.facing == 2) {
              graphics.drawImage(skillIcons[frameCount2 % 2 + 4], player.posX - 20, player.posY, 0);
            }
          }
          // Effects are drawn after all sprites so they appear on top. The count was taken before
          // sprite drawing, and finished effects are only skipped here, not removed.
          for (int i = 0; i < effectCount; i++) {
            ParticleEffect effect = (ParticleEffect) effects.elementAt(i);
            if (!effect.finished) {
              effect.render(graphics, cameraX, cameraY);
            }
          }
        }
        if (this.popupMenu != null && this.canMove2)
          this.popupMenu.paint(graphics);
        if (this.equipDialog != null)
          this.equipDialog.paint(graphics);
        if (this.chapterMenu != null)
          this.chapterMenu.paint(graphics);
        if (this.optionsMenu != null)
          this.optionsMenu.paint(graphics);
        if (this.confirmMenu != null)
          this.confirmMenu.paint(graphics);
        // The message and the item tip stay only while frameCount2 is below 80.
        if (this.frameCount2 < 80 && this.pendingMessage != null) {
          graphics.setFont(font);
          drawOutlinedString(graphics, this.pendingMessage, 2, 20, 0, 16711680);
          drawOutlinedString(graphics, superItemTip, 2, 2, 0, 16776960);
        }
        drawStatusBar(graphics);
        // deaths (the label timer) picks a band. Below 20 it centres the attack-mode name, indexed by
        // player.attackMode. From 20 to 39 it shows inputText at the right. From 40 on it clears
        // inputText.
        if (this.deaths < 20) {
          graphics.setColor(16777215);
          graphics.drawString(this.inventoryNames[player.attackMode],
              (screenWidth - font.stringWidth(this.inventoryNames[player.attackMode])) / 2,
              screenHeight - this.panelHeight - 4, 20);
        } else if (this.deaths >= 20 && this.deaths < 40) {
          drawOutlinedString(graphics, this.inputText, screenWidth - font.stringWidth(this.inputText) - 10,
              screenHeight - this.panelHeight - 10, 0, 16777215);
        } else {
          this.inputText = "";
        }
        if (this.ready) {
          if (this.minimapUnlocked) {
            // minimap in the top right corner, two pixels per tile
            int left = screenWidth - (this.mapWidth + 40);
            int top = 10;
            for (int row = 0; row < this.mapHeight; row++) {
              for (int col = 0; col < this.mapWidth; col++) {
                if (getLayerValue(col, row, 0) == this.dialogIndex) {
                  graphics.setColor(16777215);
                  graphics.setColor(65280);
                  graphics.fillRect(col * 2 + left, row * 2 + top, 1, 1);
                }
                // A negative byte in either map layer marks the tile red. It is drawn after the
                // green mark, so red wins on the same tile.
                if (getMapByte(this.mapWidth * row + col, 1) < 0
                    || getMapByte(this.mapWidth * row + col, 0) < 0) {
                  graphics.setColor(16711680);
                  graphics.fillRect(col * 2 + left, row * 2 + top, 1, 1);
                }
              }
            }
            graphics.setColor(255);
            // World coordinates are divided by 16 to get the tile, and the row is shifted down
            // one. For example, worldX 100 and worldY 50 put the 3x3 dot at left + 12, top + 8.
            graphics.fillRect(player.worldX / 16 * 2 + left, (player.worldY / 16 + 1) * 2 + top, 3, 3);
          } else {
            // Clearing ready makes the notice show once per request instead of every frame.
            showTextDialog("缩略地图未开启！", 1000, true);
            this.ready = false;
          }
        }
        if (gameState == 55 && this.characterMenu != null)
          this.characterMenu.paint(graphics);
        // The name banner is never drawn on 128 px wide screens.
        if (flags[2] > 0 && screenWidth != 128)
          drawNameBanner(graphics);
        break;
      case 13: {
        if (this.frames == null)
          this.frames = splitFrames(bodyFont.loadImage("/m5.png"), 29, 32);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        String str = "加载中...";
        int textX = (screenWidth - font.stringWidth(str)) / 2;
        graphics.drawString(str, textX - 10, screenHeight / 2 - 20, 20);
        // The early return guards the divisions by labelIndex below. It also skips the hud
        // painting at the end of paint.
        if (this.labelIndex <= 0)
          return;
        // For example, queueIndex 3 of labelIndex 12 gives 25%, and the bar fill is 3 * 98 / 12 =
        // 24.
        int percent = 100 * queueIndex / this.labelIndex;
        if (percent >= 100)
          percent = 100;
        // This centres the 100 px bar: (176 - 100) / 2 = 38, (128 - 100) / 2 = 14, (240 - 100) / 2
        // = 70, (208 - 100) / 2 = 54.
        int barX = 38;
        if (screenWidth == 128)
          barX = 14;
        if (screenWidth == 240)
          barX = 70;
        if (screenWidth == 208)
          barX = 54;
        graphics.drawString(new StringBuffer().append(percent).append("%").toString(), textX + 50,
            screenHeight / 2 - 20, 20);
        graphics.drawRect(barX, screenHeight / 2, 100, 5);
        graphics.setColor(16711680);
        int fill = queueIndex * 98 / this.labelIndex;
        if (fill > 98)
          fill = 98;
        if (this.labelIndex > 5) {
          graphics.fillRect(2 + barX, screenHeight / 2 + 2, fill - 2, 2);
          graphics.drawImage(this.frames[queueIndex % 2], fill + 1 + barX, screenHeight / 2 + 20, 0);
        }
        graphics.setColor(16776960);
        // percent / 50 % 2 picks hint 0 for 0–49% and for 100%, and hint 1 for 50–99%.
        graphics.drawString(hintTexts[percent / 50 % 2], screenWidth / 2, 10, 17);
        break;
      }
      case 14:
        if (this.messageDialog != null)
          this.messageDialog.paint(graphics);
        break;
      case 15:
        drawPanel(graphics, 0, 0, screenWidth, screenHeight, false);
        graphics.setFont(font);
        // Screens 115–116 px high or 128 px wide start the list at y 10 instead of 40 so it fits.
        if (screenHeight >= 115 && screenHeight <= 116 || screenWidth == 128) {
          for (int i = 0; i < this.choices.length; i++) {
            drawOutlinedString(graphics, this.choices[i],
                (screenWidth - font.stringWidth(this.choices[i])) / 2, 10 + i * 15, 16776960, 0);
          }
          break;
        }
        for (int i = 0; i < this.choices.length; i++) {
          drawOutlinedString(graphics, this.choices[i],
              (screenWidth - font.stringWidth(this.choices[i])) / 2, 40 + i * 15, 16776960, 0);
        }
        break;
      case 17: {
        renderScene(graphics);
        if (popupMenu != null)
          popupMenu.paint(graphics);
        // pendingEvent cycles 1, 2, 3, 0, bobbing the image by 0–3 px. The same counter is shared
        // with cases 101 and 104.
        if (pendingEvent++ >= 3)
          pendingEvent = 0;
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
        leftSkillList.paint(graphics);
        // The training list appears only while the left list is at row 7.
        if (leftSkillList.scrollRow == 7) {
          skillTrainList.paint(graphics);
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
          graphics.drawImage(adImage, iconX, iconY + pendingEvent, 20);
        drawStatusBar(graphics);
        break;
      }
      case 24:
        // Both images are loaded on the first paint of this screen and kept afterwards.
        if (this.shadowImage == null)
          this.shadowImage = bodyFont.loadImage("/mn.png");
        if (this.healthBarImage == null)
          this.healthBarImage = bodyFont.loadImage("/tt.png");
        renderScene(graphics);
        if (this.popupMenu != null && this.canMove2)
          this.popupMenu.paint(graphics);
        // Only widths 128, 176, 240 and 208 get the two side panels. Other widths draw only the
        // menus on top.
        if (screenWidth == 128) {
          drawPanel(graphics, 0, 0, 64, 128, false);
          drawPanel(graphics, screenWidth / 2, 0, 64, 128, false);
          if (menuType == 0)
            drawImage(graphics, this.bgImage, 6, 6);

          graphics.drawImage(this.healthBarImage, screenWidth / 2 + 6, 100, 20);
          graphics.setColor(16776960);
          if (screenHeight >= 115 && screenHeight <= 116) {
            graphics.drawImage(this.shadowImage, 5, 100, 20);
            graphics.drawString(String.valueOf(player.speedLimit), 20, 100, 20);
          } else {
            graphics.drawImage(this.shadowImage, 5, 110, 20);
            graphics.drawString(String.valueOf(player.speedLimit), 20, 110, 20);
          }
        } else if (screenWidth == 176) {
          drawPanel(graphics, 25, 28, 64, 139, false);
          drawPanel(graphics, screenWidth / 2, 28, 64, 139, false);
          if (menuType == 0)
            drawImage(graphics, this.bgImage, 32, 38);

          graphics.drawImage(this.healthBarImage, screenWidth / 2 + 6, 130, 20);
          graphics.drawImage(this.shadowImage, 32, 146, 20);
          graphics.setColor(16776960);
          graphics.drawString(String.valueOf(player.speedLimit), 48, 150, 20);
        } else if (screenWidth == 240) {
          drawPanel(graphics, 55, 28, 64, 139, false);
          drawPanel(graphics, screenWidth / 2 + 2, 28, 64, 139, false);
          if (menuType == 0)
            drawImage(graphics, this.bgImage, 62, 38);

          graphics.setColor(16776960);
          graphics.drawImage(this.healthBarImage, screenWidth / 2 + 6, 130, 20);
          graphics.drawImage(this.shadowImage, 58, 146, 20);
          graphics.drawString(String.valueOf(player.speedLimit), 70, 146, 20);
        } else if (screenWidth == 208) {
          drawPanel(graphics, 40, 28, 64, 139, false);
          drawPanel(graphics, screenWidth / 2, 28, 64, 139, false);
          if (menuType == 0)
            drawImage(graphics, this.bgImage, 47, 38);

          graphics.drawImage(this.healthBarImage, screenWidth / 2 + 6, 130, 20);
          graphics.drawImage(this.shadowImage, 47, 146, 20);
          graphics.setColor(16776960);
          graphics.drawString(String.valueOf(player.speedLimit), 63, 146, 20);
        }
        if (this.bagMenu != null)
          this.bagMenu.paint(graphics);
        if (this.equipMenu != null)
          this.equipMenu.paint(graphics);
        // The menu panel belongs to slots 1 and 2 only. Slot 0 shows bgImage instead, and -1 shows
        // neither.
        if (this.menuPanel != null && (menuType == 2 || menuType == 1))
          this.menuPanel.paint(graphics);
        if (this.actionMenu != null)
          this.actionMenu.paint(graphics);
        drawStatusBar(graphics);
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
        // On 115–116 px high screens the content starts at the very top.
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
        if (this.dialogImage != null) {
          drawImage(graphics, this.dialogImage, screenWidth / 2 - 39, top);
        }

        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("技能点:").append(player.stepCounter).toString(),
            screenWidth / 2 - labelOffset, 100 + top, 20);
        this.animation.paint(graphics);
        // animFrameX and animFrameY hold 8 positions, so skillLevels must not be longer than 8.
        // Entries with a count of 0 or less get the cursor mark.
        for (int i = 0; i < skillLevels.length; i++) {
          if (skillLevels[i] <= 0)
            drawImage(graphics, this.cursorImage, animFrameX[i], animFrameY[i]);
        }
        if (this.pendingItemMenu != null)
          this.pendingItemMenu.paint(graphics);
        drawStatusBar(graphics);
        if (this.pendingItemMenu != null && this.pendingItemMenu.wideFont)
          drawScrollNotice(graphics);
        break;
      }
      case 38:
      case 41:
      case 48:
      case 50:
      case 104:
        drawSplash(graphics);
        if (gameState == 104) {
          this.saveMenu.paint(graphics);
          if (this.pendingEvent++ >= 3)
            this.pendingEvent = 0;
          if (this.adImage != null)
            graphics.drawImage(this.adImage, screenWidth / 2, screenHeight + this.pendingEvent - 18, 20);
        }
        if (this.roleListMenu != null)
          this.roleListMenu.paint(graphics);
        if (this.optionsMenu != null)
          this.optionsMenu.paint(graphics);
        if (this.roleMenu != null)
          this.roleMenu.paint(graphics);
        if (this.bottomPanel != null)
          this.bottomPanel.paint(graphics);
        break;
      case 39:
        if (this.popupMenu == null && this.equipDialog == null) {
          if (this.roleListMenu != null) {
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
        if (this.equipDialog != null)
          this.equipDialog.paint(graphics);
        drawHelp(graphics, true);
        break;
      case 44:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("是否兑换装备？", (screenWidth - font.stringWidth("是否兑换装备？")) / 2,
            screenHeight >> 1, 20);
        graphics.drawString("是", 5, screenHeight - 20, 20);
        graphics.drawString("否", screenWidth - 20, screenHeight - 20, 20);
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
        // Widths 129–174 and 178–199 match none of these branches and keep the previous dialog
        // size.
        if (screenWidth <= 177 && screenWidth >= 175) {
          this.dialogWidth = 150;
          this.dialogHeight = screenHeight - 50;
        }
        if (screenWidth >= 200) {
          this.dialogWidth = 180;
          this.dialogHeight = screenHeight - 50;
        }
        drawScrollDialog(graphics, hintText, pendingRoleName, this.dialogWidth, this.dialogHeight, 2);
        if (this.eventDialog != null)
          this.eventDialog.paint(graphics);
        break;
      case 69:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("是否转职？", (screenWidth - font.stringWidth("是否转职？")) / 2, screenHeight >> 1, 20);
        graphics.drawString("是", 5, screenHeight - 20, 20);
        graphics.drawString("否", screenWidth - 20, screenHeight - 20, 20);
        break;
      case 78:
        drawShopInfo(graphics);
        break;
      case 80:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("是否开启声音？", (screenWidth - font.stringWidth("是否开启声音？")) / 2,
            screenHeight >> 1, 20);
        graphics.drawString("是", 5, screenHeight - 20, 20);
        graphics.drawString("否", screenWidth - 20, screenHeight - 20, 20);
        break;
      case 96:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.bossSprite.paint(graphics);
        if (!this.bossSprite.marquee) {
          this.bossSprite.paint(graphics);
          graphics.setColor(16777215);
          if (!altMode) {
            graphics.drawString("召唤", 5, screenHeight - 20, 20);
            // Anchor 0x10 | 8 is Graphics.TOP | RIGHT, so the label ends 5 px from the right edge.
            // 20 is TOP | LEFT elsewhere.
            graphics.drawString("取消", screenWidth - 5, screenHeight - 20, 0x10 | 8);
          } else if (effectsOn) {
            graphics.drawString("复活", 5, screenHeight - 20, 20);
            graphics.drawString("取消", screenWidth - 5, screenHeight - 20, 0x10 | 8);
          }
        }
        graphics.drawImage(skillIcons[this.frameCount2 % 2], 3, 5, 0);
        break;
      case 97:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.dialogPanel.paint(graphics);
        if (!this.dialogPanel.marquee) {
          this.dialogPanel.paint(graphics);
          graphics.setColor(16777215);
          if (!tutorialShown) {
            graphics.drawString("召唤", 5, screenHeight - 20, 20);
            graphics.drawString("取消", screenWidth - 5, screenHeight - 20, 0x10 | 8);
          } else if (deathPending) {
            graphics.drawString("复活", 5, screenHeight - 20, 20);
            graphics.drawString("取消", screenWidth - 5, screenHeight - 20, 0x10 | 8);
          }
        }
        graphics.drawImage(itemIcons[this.frameCount2 % 2], 3, 5, 0);
        break;
      case 100:
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (this.banner != null)
          graphics.drawImage(this.banner, screenWidth / 2, screenHeight / 2, 3);
        break;
      case 101:
        drawSplash(graphics);
        if (this.pendingEvent++ >= 3)
          this.pendingEvent = 0;
        if (this.adImage != null)
          graphics.drawImage(this.adImage, screenWidth - 10, screenHeight + this.pendingEvent - 18, 20);
        break;
      case 102:
        // The list is drawn only when frameCount is 0 or 2, and repaint() below keeps requesting
        // frames while this state lasts.
        if (this.frameCount == 0 || this.frameCount == 2) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          this.mapListMenu.paint(graphics);
        }
        ((Canvas) this).repaint();
        break;
      case 108:
        if (this.mainMenu != null)
          this.mainMenu.paint(graphics);
        break;
      default:
        break;
    }
    // The hud goes on top of every screen except while its state is 4.
    if (this.hud != null) {
      int n = hud.screenState;
      Hud hudk = this.hud;
      if (n != 4)
        this.hud.paint(graphics);
    }
  }
}
