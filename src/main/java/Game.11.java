import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends Screen implements Runnable, CommandListener {

  Hud hud;

  ImageGrid mainMenu;

  static String helpText = "*键:增加元气\n#键:增加法力\n1-8数字键:发魔法\n方向键：移动\n";

  static int counter;

  byte mode;

  Image[] panelTiles;

  Image background2;

  Image backgroundImage;

  static Image background;

  public static int seedValue = 0x85000000;

  Image hudImage;

  int cameraX;

  int cameraY;

  int mapWidth;

  int mapHeight;

  int tileWidth;

  int tileHeight;

  int viewCols;

  int viewRows;

  static int inventorySize = 21;

  static byte[] bagItemIds;

  private static int queueIndex;

  public int labelIndex;

  private static Vector queue;

  public static int gameState2;

  public boolean needsRedraw = true;

  public int lastViewX;

  public int lastViewY;

  Graphics offGraphics;

  byte[][] keyCodes;

  byte[][] attributes;

  public int countC;

  int bgWidth;

  int bgHeight;

  int lastEndX;

  int lastEndY;

  /**
   * The first character is dropped and a trailing comma is added so the last field is terminated.
   * For example, getItem("x a,b,c", 2) gives "b". Any failure yields null.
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
      return getItem(text, index).toLowerCase().compareTo("true") == 0;
    } catch (Exception ex) {
      return false;
    }
  }

  public final int getInt(String text, int index) {
    try {
      return toInt(getItem(text, index));
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * Executes one queued line per call while gameState2 is 3. Once the queue is exhausted, the
   * state becomes 5.
   */
  public final void drainQueue() {
    if (gameState2 == 3)
      if (queueIndex < queue.size()) {
        executeLine((String) queue.elementAt(queueIndex));
        queueIndex++;
      } else {
        gameState2 = 5;
        queue.removeAllElements();
        labelIndex = 0;
      }
  }

  public void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean ok) {
    if (!ok) {
      graphics.setColor(0x9B9067);
      graphics.fillRect(x, y, width, height);
    }

    if (!ok) {
      graphics.setColor(0x9B9067);
      graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
    }

    // The translucent fill needs at least 8x16 so the inset rectangle stays positive.
    if (ok) {
      if (width < 8) width = 8;
      if (height < 16) height = 16;
      seedValue = 0x85000000;
      fillColorRect(graphics, seedValue, x + 3, y + 3, width - 6, height - 6);
    }

    graphics.setClip(x - 3, y, width - 4, height);
    // Nine-slice frame: 1 and 7 tile the top and bottom edges, and 3 and 5 tile the sides. Corners
    // 0, 2, 6 and 8 are drawn last, after the clip is reset to the full screen.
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
    // This allocates one int per pixel on every call. drawRGB is told to honour the alpha byte.
    int pixelCount = width * height;
    int[] pixels = new int[pixelCount];
    for (int i = 0; i < pixelCount; i++) pixels[i] = color;

    graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
  }

  public String getToken(String text, int index, String delim) {
    int start = findTokenStart(text, index, delim);
    if (start == -1) return null;
    return new String(text.substring(start, findTokenEnd(text, index, delim)));
  }

  /**
   * Indices are 1-based. This returns -1 when there are fewer than index-1 delimiters.
   */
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
      // A missing delimiter makes the token run to the end of the text.
      if (indexOf == -1) return text.length();
      if (count == index) return indexOf;
      from = indexOf + delim.length();
    } while (true);
  }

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
    // Only the first inventorySize slots are searched, while countSlot and removeSlot scan the
    // whole array.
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

  public void removeSlot(int itemId, int amount) {
    int removed = 0;
    for (int i = 0; i < bagItemIds.length; i++) {
      if (bagItemIds[i] != itemId) continue;
      removed++;
      // -1 marks an empty slot. Because the count is checked after clearing, at least one match is
      // cleared even when amount is 0.
      bagItemIds[i] = -1;
      if (removed >= amount) return;
    }
  }

  public void drawSplash(Graphics graphics) {
    graphics.setColor(0xC6BB97);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    if (background2 != null) {
      graphics.drawImage(
          background2, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      graphics.setColor(16777215);
      graphics.drawString("v1.5", screenWidth - 40, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (backgroundImage != null)
      graphics.drawImage(
          backgroundImage, screenWidth - 20, screenHeight - 26,
          Graphics.HCENTER | Graphics.VCENTER);

    if (background2 != null) countC = background2.getHeight();
  }

  public void drawHelp(Graphics graphics, boolean show) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    String[] lines = wrapText(helpText, screenWidth - 10);

    graphics.setColor(0xffffff);
    for (int i = 0; i < lines.length; i++) graphics.drawString(lines[i], 5, i * 20 + 5, 0);
  }

  public void drawBackground(Graphics graphics) {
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
    // Newly exposed columns are drawn over the old row range. The clamp keeps a jump wider than
    // the view from drawing past it.
    if (lastViewX != startCol) {
      int fromCol;
      int toCol;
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

    // This pass runs after lastViewX and lastEndX were updated, so the new rows span the new
    // columns and also cover the corner left by a diagonal move.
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
      drawTiles(lastViewX, fromRow, lastEndX, toRow);
      lastViewY = startRow;
      lastEndY = endRow;
    }
    // The off-screen buffer wraps around; draw it in up to four pieces.
    int offX = -cameraX % bgWidth;
    int rightX = (-cameraX + screenWidth) % bgWidth;
    int offY = -cameraY % bgHeight;
    int bottomY = (-cameraY + screenHeight) % bgHeight;

    // rightX > offX means the view does not cross the buffer's right edge, so no horizontal split
    // is needed.
    if (rightX > offX) {
      if (bottomY > offY) {
        graphics.drawImage(background, -offX, -offY, 20);
      } else {
        graphics.setClip(0, 0, screenWidth, bgHeight - offY);
        graphics.drawImage(background, -offX, -offY, 20);

        graphics.setClip(0, bgHeight - offY, screenWidth, bottomY);
        graphics.drawImage(background, -offX, bgHeight - offY, 20);
      }
    } else if (bottomY > offY) {
      graphics.setClip(0, 0, bgWidth - offX, screenHeight);
      graphics.drawImage(background, -offX, -offY, 20);

      graphics.setClip(bgWidth - offX, 0, rightX, screenHeight);
      graphics.drawImage(background, bgWidth - offX, -offY, 20);
    } else {
      graphics.setClip(0, 0, bgWidth - offX, bgHeight - offY);
      graphics.drawImage(background, -offX, -offY, 20);

      graphics.setClip(bgWidth - offX, 0, rightX, bgHeight - offY);
      graphics.drawImage(background, bgWidth - offX, -offY, 20);

      graphics.setClip(0, bgHeight - offY, bgWidth - offX, bottomY);
      graphics.drawImage(background, -offX, bgHeight - offY, 20);

      graphics.setClip(bgWidth - offX, bgHeight - offY, rightX, bottomY);
      graphics.drawImage(background, bgWidth - offX, bgHeight - offY, 20);
    }

    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public void drawTiles(int startCol, int startRow, int endCol, int endRow) {
    int count = 0;
    int tilesPerRow = hudImage.getWidth() / tileWidth;
    offGraphics.setColor(0);
    for (int col = startCol; col <= endCol; col++) {
      if (col < 0 || col >= mapWidth) continue;
      // Buffer slots repeat every bgWidth/16 columns and bgHeight/16 rows, so a tile lands at its
      // map position modulo the buffer size.
      int px = col % (bgWidth >> 4) * tileWidth;
      for (int row = startRow; row <= endRow; row++) {
        if (row < 0 || row >= mapHeight) continue;
        int py = row % (bgHeight >> 4) * tileHeight;
        int tileId = keyCodes[col][row];
        // Tile ids are 1-based and their sign is ignored. With 8 tiles per sheet row, id 10 reads
        // from sheet column 1, row 1. Id 0 is filled with black instead.
        if (tileId < 0) tileId *= -1;
        int sx = (tileId - 1) % tilesPerRow * tileWidth;
        int sy = (tileId - 1) / tilesPerRow * tileHeight;
        offGraphics.setClip(px, py, tileWidth, tileHeight);
        if (tileId != 0)
          offGraphics.drawRegion(hudImage, sx, sy, tileWidth, tileHeight, 0, px, py, 20);
        else offGraphics.fillRect(px, py, tileWidth, tileHeight);
        int overlayId = attributes[col][row];
        if (overlayId < 0) overlayId *= -1;
        int ox = (overlayId - 1) % tilesPerRow * tileWidth;
        int oy = (overlayId - 1) / tilesPerRow * tileHeight;
        if (overlayId != 0 && overlayId <= mapWidth * mapHeight - 1)
          offGraphics.drawRegion(hudImage, ox, oy, tileWidth, tileHeight, 0, px, py, 20);
      }
    }
  }
}
