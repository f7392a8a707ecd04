import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends Screen implements Runnable, CommandListener
{
	Hud hud;
	String[] choices;
	ImageGrid mainMenu;
	int cursorPos = 0;
	public static int menuType = -1;
	static int counter;
	static final String[] onOffLabels = {"\u5f00", "\u5173"};
	static final String[] audioMenu = {"\u97f3\u4e50\u97f3\u6548", "\u5149\u5f71\u6548\u679c", "\u5e2e\u52a9\u63d0\u793a"};
	static final String[] confirmLabels = {"\u5378\u4e0b", "\u4e22\u5f03"};
	static final int[] slotOrder = { 2, 0, 3, 5, 1, 4, 6, 7 };
	static byte gameState;
	byte eventKind;
	byte mode;
	boolean active = false;
	static Tileset chapterScript;
	Image bannerImage;
	public Image[] barImages;
	Image barImage;
	static Image background;
	int panelHeight;
	public static byte[] flags = new byte[4];
	byte[] collisionMap;
	Image hudImage;
	static Unit player;
	static Vector sprites = new Vector();
	static Vector effects = new Vector();
	byte difficulty = 2;
	int cameraX;
	int cameraY;
	String[] eventTexts;
	int mapWidth;
	int mapHeight;
	int tileWidth;
	int tileHeight;
	int viewCols;
	int hitsLeft;
	int lastCell;
	boolean blocked;
	boolean isTimerActive;
	int lastCellIndex;
	String currentPath;
	String lastMap = new String(" ");
	int out;
	Image[] animations;
	int iconFrame;
	static byte[] bagItemIds;
	int cursorIndex;
	int hudY;
	ImageGrid messageDialog;
	ImageGrid equipDialog;
	ImageGrid pendingItemMenu;
	ImageGrid optionsMenu;
	int textOffset;
	static String[] wrappedLines;
	public static int gameState2;
	public boolean needsRedraw = true;
	public int lastViewX;
	public int lastViewY;
	byte[][] keyCodes;
	static String currentTitle;
	public int noticeX;
	public boolean eventShown;
	private boolean pendingFlag;
	static String hintText;

	public void drawScrollNotice(Graphics gc)
	{
		String notice = "\u6bcf\u6761\u77ed\u4fe1\u6536\u8d392\u5143,\u4e0d\u542b\u4fe1\u606f\u8d39.";
		int lineHeight = Screen.font.charWidth('\u6bcf') + 5;

		// The notice scrolls left by 1 px in state 55, 2 px in state 24, plus 1 px while
		// pendingItemMenu is open.
		if ((pendingItemMenu != null || gameState == 55 || gameState == 24 && menuType == 2) && eventShown)
		{
			gc.setColor(0x797979);
			gc.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			gc.fillRect(0, Screen.screenHeight - lineHeight, Screen.screenWidth, lineHeight);
			gc.setColor(0x000000);
			gc.drawString(notice, noticeX, Screen.screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
			// The second draw is offset by one pixel, so the first one acts as its shadow.
			gc.setColor(0xFFFFFF);
			gc.drawString(notice, noticeX + 1, Screen.screenHeight - lineHeight + 1, Graphics.TOP | Graphics.LEFT);
			if(gameState == 55) noticeX--;
			if(gameState == 24) noticeX -= 2;
			if(pendingItemMenu != null) noticeX--;
			// Once the text has fully left the screen it resets to mid-screen and stays hidden
			// until eventShown is set again.
			if(noticeX < -Screen.font.stringWidth(notice) - 5)
			{
				noticeX = Screen.screenWidth / 2;
				eventShown = false;
			}
		}
	}

	public void drawStatusBar(Graphics gc)
	{
		if(player == null) return;
		// Only widths 128, 176, 208 and 240 draw a bar. At 128 it shows only in state 11.
		if (Screen.screenWidth == 128)
		{
			if(gameState != 11) return;
			int h = barImage.getHeight();
			drawImage(gc, barImage, 0, Screen.screenHeight - h);
			if(cursorIndex >= 0 && bagItemIds[cursorIndex] >= 0)
				gc.drawImage(animations[bagItemIds[cursorIndex]], 74,
					(Screen.screenHeight - h) + 3, Graphics.TOP | Graphics.LEFT);
			if(hudY >= 0 && bagItemIds[hudY] >= 0)
				gc.drawImage(animations[bagItemIds[hudY]], 91, (Screen.screenHeight - h)
					+ 3, Graphics.TOP | Graphics.LEFT);
			// Power fill is anchor as a percent of calcPower, capped at 100, then scaled to the bar
			// width for this screen (34, 36, 48 or 45 px). For example, anchor 30 of 60 is 50%, which
			// is 17 px here. calcPower, maxHp and bodyWidth must be nonzero.
			int c = (100 * player.anchor) / calcPower();
			if(c >= 100) c = 100;
			int r = (34 * c) / 100;
			if(r < 0) r = 0;

			int manaW = r;
			if(active) gc.setColor(0x47c900);
			else
				gc.setColor(0xe1db00);
			gc.fillRect(barImages[0].getWidth(), Screen.screenHeight - 14, manaW,
				7);
			int hpHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[0], (hpHeight * player.hp)
				/ player.maxHp, 0);
			hpHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[1], (hpHeight * player.energy)
				/ player.bodyWidth, Screen.screenWidth
				- barImages[0].getWidth());
			gc.drawImage(bannerImage, Screen.screenWidth / 2 - 7,
				(Screen.screenHeight - bannerImage.getHeight()) - 4,
				Graphics.TOP | Graphics.LEFT);
		}
		else if (Screen.screenWidth == 176)
		{
			drawImage(gc, barImage, 0, Screen.screenHeight - panelHeight);
			if(cursorIndex >= 0 && bagItemIds[cursorIndex] >= 0)
				gc.drawImage(animations[bagItemIds[cursorIndex]], 99,
					(Screen.screenHeight - panelHeight / 2) + 3, Graphics.TOP | Graphics.LEFT);
			if(hudY >= 0 && bagItemIds[hudY] >= 0)
				gc.drawImage(animations[bagItemIds[hudY]], 118,
					(Screen.screenHeight - panelHeight / 2) + 3, Graphics.TOP | Graphics.LEFT);
			int c = (100 * player.anchor) / calcPower();
			if(c >= 100) c = 100;
			int r = (36 * c) / 100;
			if(r < 0) r = 0;

			int manaW = r;
			if(active) gc.setColor(0x47c900);
			else
				gc.setColor(0xe1db00);
			gc.fillRect(42, Screen.screenHeight - 14, manaW, 6);
			int hpHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[0], (hpHeight * player.hp)
				/ player.maxHp, 12);
			hpHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[1], (hpHeight * player.energy)
				/ player.bodyWidth, Screen.screenWidth
				- barImages[1].getWidth() - 13);
			gc.drawImage(bannerImage, 81,
				(Screen.screenHeight - bannerImage.getHeight()) - 4,
				Graphics.TOP | Graphics.LEFT);
		}
		else if (Screen.screenWidth == 240)
		{
			drawImage(gc, barImage, 0, Screen.screenHeight - panelHeight);
			if(cursorIndex >= 0 && bagItemIds[cursorIndex] >= 0)
				gc.drawImage(animations[bagItemIds[cursorIndex]], 139,
					(Screen.screenHeight - panelHeight / 2) + 5, Graphics.TOP | Graphics.LEFT);
			if(hudY >= 0 && bagItemIds[hudY] >= 0)
				gc.drawImage(animations[bagItemIds[hudY]], 158,
					(Screen.screenHeight - panelHeight / 2) + 5, Graphics.TOP | Graphics.LEFT);
			int c = (100 * player.anchor) / calcPower();
			if(c >= 100) c = 100;
			int r = (48 * c) / 100;
			if(r < 0) r = 0;

			int manaW = r;
			if(active) gc.setColor(0x47c900);
			else
				gc.setColor(0xe1db00);
			gc.fillRect(42, Screen.screenHeight - 14, manaW, 7);
			int hpHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[0], (hpHeight * player.hp)
				/ player.maxHp, 13);
			hpHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[1], (hpHeight * player.energy)
				/ player.bodyWidth, Screen.screenWidth
				- barImages[1].getWidth() - 13);
			gc.drawImage(bannerImage, 113,
				(Screen.screenHeight - bannerImage.getHeight()) - 4,
				Graphics.TOP | Graphics.LEFT);
		}
		else if (Screen.screenWidth == 208)
		{

			drawImage(gc, barImage, 0, Screen.screenHeight - panelHeight);
			if(cursorIndex >= 0 && bagItemIds[cursorIndex] >= 0)
				gc.drawImage(animations[bagItemIds[cursorIndex]], 113,
					(Screen.screenHeight - panelHeight / 2) + 5, Graphics.TOP | Graphics.LEFT);
			if(hudY >= 0 && bagItemIds[hudY] >= 0)
				gc.drawImage(animations[bagItemIds[hudY]], 132,
					(Screen.screenHeight - panelHeight / 2) + 5, Graphics.TOP | Graphics.LEFT);
			int c = (100 * player.anchor) / calcPower();
			if(c >= 100) c = 100;
			int r = (45 * c) / 100;
			if(r < 0) r = 0;

			int manaW = r;
			if(active) gc.setColor(0x47c900);
			else
				gc.setColor(0xe1db00);
			gc.fillRect(42, Screen.screenHeight - 14, manaW, 7);
			int hpHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[0], (hpHeight * player.hp)
				/ player.maxHp, 13);
			hpHeight = barImages[0].getHeight();
			drawClippedImage(gc, barImages[1], (hpHeight * player.energy)
				/ player.bodyWidth, Screen.screenWidth
				- barImages[1].getWidth() - 13);
			gc.drawImage(bannerImage, 88,
				(Screen.screenHeight - bannerImage.getHeight()) - 3,
				Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the empty frame (barImages[2]), then clips to the bottom fillHeight rows so the bar
	 * fills upward. For example, height 30 with hp 15 of 60 gives 7 rows. The clip is reset to the
	 * full screen afterwards.
	 */
	private void drawClippedImage(Graphics g, Image img, int fillHeight, int x)
	{
		int h = img.getHeight() + 1;
		drawImage(g, barImages[2], x, Screen.screenHeight - h);
		g.setClip(x, Screen.screenHeight - fillHeight, img.getWidth(), h);
		drawImage(g, img, x, Screen.screenHeight - h);
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
	}

	public void movePlayer(int dir)
	{
		player.setDirectionPair(dir);
		int cell = cellIndex(player.worldX + player.hitboxX + player.hitboxW / 2,
			player.worldY + player.hitboxY + player.hitboxH / 2);
		int eventIndex = indexOfEventTag(cell);
		// Trigger a map event once when stepping onto its cell
		if(eventIndex != -1 && lastCellIndex != cell && gameState2 == 5)
		{
			parseScript(chapterScript, new StringBuffer().append("/").append(eventTexts[eventIndex]).toString());
			gameState2 = 3;
		}
		lastCellIndex = cell;
		if(gameState == 11)
		{
			// In state 11, each move at speed 6 costs one stamina. At or below a fifth of
			// shield (20 of 100) the speed drops to 4.
			if(player.bodyHeight > 0 && player.moveSpeed == 6) player.bodyHeight--;
			if(player.bodyHeight > player.shield / 5) player.moveSpeed = 6;
			else
				player.moveSpeed = 4;
		}
		if(dir <= 4)
		{
			player.speedLevel = dir;
			if(canMove(player)) scrollIfNeeded(dir);
		}
		else
		{
			// Diagonal move: try each component direction in turn
			player.speedLevel = dir;
			int length = player.directionPair.length;
			for (int i = 0; i < length; ++i)
			{
				player.setDirectionPair(player.directionPair[i]);
				if(canMove(player)) scrollIfNeeded(player.directionPair[i]);
			}
			player.setDirection(player.speedLevel);
		}
	}
	
	public boolean canMove(Unit u)
	{
		lastCell = -1;
		blocked = false;
		isTimerActive = false;
		int hitboxOffset = 0;
		int leftHitX = u.worldX + u.hitboxX;
		int rightHitY = u.worldY + u.hitboxY;
		int rightHitX = u.worldX;
		int rightHitY2 = u.worldY;
		int step = u.moveSpeed;
		// A diagonal move (speedLevel above 4) halves only the vertical step. Horizontal steps
		// always use the full moveSpeed.
		if(u.speedLevel > 4) step /= 2;
		switch (u.facing)
		{
		case 1:
			rightHitY += step;
			rightHitY2 += step;
			break;
		case 2:
			leftHitX -= u.moveSpeed;
			rightHitX -= u.moveSpeed;
			break;
		case 3:
			rightHitY -= step;
			rightHitY2 -= step;
			break;
		case 4:
			leftHitX += u.moveSpeed;
			rightHitX += u.moveSpeed;
			break;
		}

		// Leaving the map bounds fails the move. For the unit with spawnIndex 0 it also sets
		// hitsLeft to -1.
		if(rightHitX < 0 || rightHitY2 < 0 || rightHitX
			+ u.boxWidth >= mapWidth * tileWidth
			|| rightHitY2 + u.boxHeight >= mapHeight
			* tileHeight)
		{
			if(u.spawnIndex == 0) hitsLeft = -1;
			return false;
		}
		// Nine points of the hitbox (corners, edge midpoints, centre) are tested at the target
		// position. lastCell keeps the cell of the first blocked point, and blocked tells a
		// blocked tile apart from a map-edge or sprite stop.
		if(!isWalkable(lastCell = cellIndex(leftHitX + u.hitboxW / 2, rightHitY)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(leftHitX + u.hitboxW / 2,
			rightHitY + u.hitboxH)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(leftHitX, rightHitY + u.hitboxH / 2)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(leftHitX + u.hitboxW, rightHitY
			+ u.hitboxH / 2)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(leftHitX, rightHitY)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(leftHitX + u.hitboxW, rightHitY)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(leftHitX + u.hitboxW, rightHitY
			+ u.hitboxH)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(leftHitX, rightHitY + u.hitboxH)))
		{
			blocked = true;
			return false;
		}
		if(!isWalkable(lastCell = cellIndex(leftHitX + u.hitboxW / 2, rightHitY
			+ u.hitboxH / 2)))
		{
			blocked = true;
			return false;
		}

		try
		{
			int exitSeen = 1;
			int size = sprites.size();
			for (int i = 0; i < size; ++i)
			{
				Unit su = (Unit) sprites.elementAt(i);
				// Only sprites within two tiles of the unit's current position are hit-tested, and
				// the unit itself is skipped by spawnIndex.
				if(Math.abs(su.worldX - u.worldX) / tileWidth >= 2
					|| Math.abs(su.worldY - u.worldY) / tileHeight >= 2
					|| su.spawnIndex == u.spawnIndex) continue;
				boolean collided = false;
				if(su.hitTest(leftHitX, rightHitY)) collided = true;
				else if(su.hitTest(leftHitX + u.hitboxW, rightHitY)) collided = true;
				else if(su.hitTest(leftHitX, rightHitY + u.hitboxH)) collided = true;
				else if(su.hitTest(leftHitX + u.hitboxW, rightHitY
					+ u.hitboxH)) collided = true;
				else if(su.hitTest(leftHitX + u.hitboxW / 2, rightHitY
					+ u.hitboxH / 2)) collided = true;
				if(collided)
				{
					exitSeen = 0;
					// A unit that is not kind 1 and hits sprite 0 while mirrored and alive, with
					// gameState2 at 5, runs that unit's script once. Setting gameState2 to 3 stops
					// it from firing again on the next frame.
					if(u.kind != 1 && i == 0 && u.mirrored && u.hp > 0
						&& gameState2 == 5)
					{
						isTimerActive = true;
						hitsLeft = u.spawnIndex;
						if(player.hp > 0) parseScript(chapterScript, u.spriteKey2);
						gameState2 = 3;
						break;
					}
					else if(u.kind == 1)
					{
						hitsLeft = ((Unit) sprites.elementAt(i)).spawnIndex;
						Unit tsu = findSpriteById(hitsLeft);
						if(tsu != null && gameState2 == 5 && tsu.mirrored)
						{
							tsu.setDirectionPair(player.facing);
							if(player.hp > 0) parseScript(chapterScript, tsu.spriteKey2);
							gameState2 = 3;
							return false;
						}
					}


					return false;
				}
			}

			// Every collision returns false above, so reaching here means the path is clear.
			return exitSeen != 0;
		}

		catch (Exception ex)
		{
			return true;
		}

	}

	public void updateOptionLabels()
	{
		String opt = onOffLabels[0];
		// A zero flag selects the second label and any other value the first.
		if(flags[0] == 0)
		{
			opt = onOffLabels[1];
		}
		optionsMenu.labels[0] = new StringBuffer().append(audioMenu[0])
			.append(opt).toString();
		opt = onOffLabels[0];
		if(flags[1] == 0)
		{
			opt = onOffLabels[1];
		}

		optionsMenu.labels[1] = new StringBuffer().append(audioMenu[1])
			.append(opt).toString();
		opt = onOffLabels[0];
		if(flags[2] == 0)
		{
			opt = onOffLabels[1];
		}

		optionsMenu.labels[2] = new StringBuffer().append(audioMenu[2])
			.append(opt).toString();
	}

	public void randomizeDirection(Unit u, int chance)
	{
		int dir = 0;
		int i = Screen.random.nextInt();
		// chance must be nonzero. About one call in chance picks a direction 1 to 4, and otherwise
		// the facing is left unchanged.
		if(i % chance == 0)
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
		// Moves without any collision check. animFrame wraps to 0 at frameCount.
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
			// collisionMap has a 4-byte header, then 2 bytes per cell. A zero first byte, or a
			// negative byte among the first difficulty bytes, blocks the cell. An index outside
			// the map throws and also counts as blocked.
			if(collisionMap[index * 2 + 4] == 0) return false;
			for (int i2 = 0; i2 < difficulty; ++i2)
			{
				if(collisionMap[index * 2 + i2 + 4] < 0) return false;
			}

			return true;
		}

		catch (Exception urgh)
		{
			return false;
		}

	}

	public int cellIndex(int px, int py)
	{
		// Row-major cell number. With 16x16 tiles and mapWidth 20, pixel (40, 50) is row 3, column
		// 2, so cell 62.
		return (py / tileHeight) * mapWidth + (px / tileWidth);
	}

	public boolean isInView(Unit u)
	{
		// cameraX and cameraY are kept at or below zero by scrollMap, so their absolute values are
		// the view's top-left corner in the world.
		int absX = Math.abs(cameraX);
		int absY = Math.abs(cameraY);
		if(u.worldX + u.boxWidth > absX
			&& u.worldY + u.boxHeight > absY
			&& u.worldX < absX + Screen.screenWidth
			&& u.worldY < absY + Screen.screenHeight) return true;
		return false;
	}

	/**
	 * Returns false while the player's centre is short of the screen midpoint in the given
	 * direction. Unknown directions return true.
	 */
	public boolean isBeyondCenter(int dir)
	{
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
			// If no sprite matches, index -1 makes elementAt throw, so the result is null.
			int index = indexOfSpriteById(sid);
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
			// Returns the first sprite with this spawnIndex.
			if(us.spawnIndex == sid) return i;
		}

		return -1;
	}

	public boolean scrollMap(int direction, int len)
	{
		int fs = len;
		// Vertical camera steps are halved for diagonal moves, matching canMove. A false return
		// means the camera is at the map edge.
		if(player.speedLevel > 4) fs /= 2;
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
			// When the camera cannot scroll, the player moves on screen instead.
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
	 * which is 5 steps. gameState2 is held at 4 during the replay, and moveSpeed is restored
	 * afterwards.
	 */
	public void scrollToTile(int tileX, int tileY)
	{
		gameState2 = 4;
		cameraY = 0;
		cameraX = 0;
		player.reset();
		player.speedLevel = 1;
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
		gameState2 = 3;
	}

	public void resetScrollState()
	{
		needsRedraw = true;
		lastViewY = 0;
		lastViewX = 0;
	}

	public void showTextDialog(String text, int y, boolean mode)
	{
		textOffset = y;
		wrappedLines = wrapText(text, Screen.screenWidth - 40);
		int maxRows = wrappedLines.length;
		// At most 4 rows are shown. The vertical position still uses the full line count at 17 px
		// per line.
		if(maxRows >= 5) maxRows = 4;
		messageDialog = new ImageGrid(null, wrappedLines, 8, (Screen.screenHeight - wrappedLines.length
			* 17) / 2, maxRows, 1, Screen.screenWidth - 26);
		messageDialog.enabled = false;
		messageDialog.marquee = mode;
		messageDialog.setVisible(true);
		messageDialog.centerVertically();
		// eventKind holds the state to return to when the dialog closes.
		eventKind = gameState;
		gameState = 14;
		gameState2 = 4;
	}

	public void showMessage(String text, int style)
	{
		// Style 1 wraps to 95 px, and any other style wraps to the full screen width.
		if(style == 1) choices = wrapText(text, 95);
		else
			choices = wrapText(text, Screen.screenWidth);
		cursorPos = style;
		eventKind = gameState;
		gameState = 15;
	}

	/**
	 * References are cleared before System.gc so the images can be collected. loadResources then
	 * reloads them.
	 */
	public void releaseResources()
	{
		effects.removeAllElements();
		lastMap = " ";
		currentPath = null;
		hudImage = null;
		eventTexts = null;
		clearImageCache();
		collisionMap = null;
		equipDialog = null;
		background = null;
		barImages = null;
		barImage = null;
		bannerImage = null;
		System.gc();
		lastViewX = 0;
		lastViewY = 0;
		loadResources();
	}
}
