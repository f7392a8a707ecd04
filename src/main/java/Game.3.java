import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class Game extends Screen implements Runnable, CommandListener {

	public static boolean fastMode;
	Hud hud;
	ImageGrid mainMenu;
	int[] exp = {9, 21, 25, 31, 34, 41, 47, 49, 51, 53};
	static boolean tutorialShown = false;
	static boolean deathPending = true;
	static boolean altMode = false;
	static boolean effectsOn = true;
	static int counter;
	ImageGrid confirmMenu;
	static final String[] menuItemsExtended = {"超强道具","玩家互动","返回游戏","按键操纵","游戏设置","保存退出"};
	static final String[] menuItemsBasic = {"超强道具","返回游戏","按键操纵","游戏设置","保存退出"};
	static byte gameState;
	byte eventKind;
	byte mode;
	ImageGrid characterMenu;
	boolean active = false;
	static Tileset chapterScript;
	static Image background;
	int panelHeight;
	byte[] collisionMap;
	Image hudImage;
	static Unit player;
	static Vector sprites = new Vector();
	static Vector effects = new Vector();
	byte difficulty = 2;
	int cameraX;
	int cameraY;
	String currentLabel;
	String[] eventTexts;
	int[] eventTags;
	int mapWidth;
	int mapHeight;
	int tileWidth;
	int tileHeight;
	int viewCols;
	int viewRows;
	static byte saveFlag;
	static byte cacheSize = 20;
	static String[] itemNames2 = new String[cacheSize];
	static Image[][] cachedFrames = new Image[cacheSize][1];
	int hitsLeft;
	int lastCell;
	boolean blocked;
	int readPos;
	String lastLabel = null;
	String currentPath;
	String currentMap;
	String lastMap = new String(" ");
	int elapsed2;
	int currentPoints;
	int savedX;
	int dialogIndex;
	public static int coinCount;
	String recordSuffix;
	public static boolean debugMode;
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
	ImageGrid equipDialog;
	ImageGrid bagMenu;
	ImageGrid chapterMenu;
	public static Vector entries;
	public static int gameState2;
	String currentScript;
	public boolean needsRedraw = true;
	boolean running = true;
	public static boolean forceLargeUi = false;
	Graphics offGraphics;
	byte[][] keyCodes;
	byte[][] attributes;
	static String currentTitle;
	public static boolean keyHeld;
	public static int lastKeyCode;
	String[] infoLines;
	int infoIndex;
	boolean minimapUnlocked;
	public boolean eventShown;
	public int score;
	public int countC;
	ImageGrid eventDialog;
	static String hintText;
	int bgWidth;
	int bgHeight;

	/**
	 * Fields are written in a fixed order with no version tag, so whatever reads this record back
	 * must read them in exactly this order. writeShort keeps only the low 16 bits and writeByte
	 * only the low 8.
	 */
	public void saveRecord() {
		renameRecord(recordSuffix + " " + player.mode + "\u7ea7", recordSuffix);
		DataOutputStream dos;
		try {
			ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream();
			dos= new DataOutputStream(recordBuffer);
			dos.writeShort(entries.size());
			for(int i = 0, length = entries.size(); i < length; i++){
				dos.writeInt(((Slot) entries.elementAt(i)).value);
			}
			dos.writeShort(cameraX);
			dos.writeShort(cameraY);
			dos.writeShort(player.mode);
			dos.writeInt(player.anchor);
			dos.writeInt(player.speedLimit);
			dos.writeInt(gold);
			dos.writeInt(player.hp);
			dos.writeInt(player.maxHp);
			dos.writeInt(player.energy);
			dos.writeInt(player.bodyWidth);
			dos.writeInt(player.rangeX);
			dos.writeInt(player.rangeY);
			dos.writeShort(player.worldX);
			dos.writeShort(player.worldY);
			dos.writeShort(player.posX);
			dos.writeShort(player.posY);
			dos.writeByte(player.facing);
			dos.writeInt(player.bodyHeight);
			dos.writeInt(player.shield);
			dos.writeShort(player.targetId);
			dos.writeShort(player.stepCounter);
			dos.writeShort(player.retreatTimer);
			dos.writeShort(player.priority);
			dos.writeShort(player.layer);
			dos.writeShort(player.tileIndex);
			dos.writeByte(player.sightRange);
			dos.writeByte(fadeState);
			dos.writeByte(coinCount);
			for(int i = 0, length = skillLevels.length; i < length; i++){
				dos.writeByte(skillLevels[i]);
				dos.writeByte(skillExp[i]);
			}
			dos.writeInt(inventorySize);
			for(int i = 0; i < bagItemIds.length; i++){
				dos.writeByte(bagItemIds[i]);
				dos.writeByte(itemCounts[i]);
			}
			for(int i = 0; i < slotCount; i++){
				dos.writeByte(equipIds[i]);
				dos.writeByte(equipLevels[i]);
			}
			// The length prefix is one byte, so these strings round-trip only while their encoded
			// byte count stays below 256.
			dos.writeByte(currentMap.length());
			dos.write(currentMap.getBytes());
			dos.writeByte(currentLabel.length());
			dos.write(currentLabel.getBytes());
			dos.writeShort(pageX);
			dos.writeShort(animTick);
			dos.writeByte(fadeState);
			dos.writeByte(leftLabel.length());
			dos.write(leftLabel.getBytes());
			dos.writeByte(nameLabelBottom.length());
			dos.write(nameLabelBottom.getBytes());
			dos.writeBoolean(active);
			dos.writeBoolean(minimapUnlocked);
			dos.writeBoolean(tutorialShown);
			dos.writeBoolean(altMode);
			dos.writeBoolean(deathPending);
			dos.writeBoolean(effectsOn);
			dos.writeInt(score);
			dos.writeUTF(player.label);
			dos.writeUTF(GameText.eventLog);
			dos.writeBoolean(fastMode);
			// Ten zero ints pad the end of the record; any new field has to go before them or
			// replace them in step with the reader.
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
			RecordStore src = RecordStore.openRecordStore("ROLE" + recordSuffix, true);
			// Only record 1 is used: overwritten when the store has records, otherwise added. Any
			// exception prints its trace and the save is abandoned.
			if (src.getNumRecords() > 0) {
				src.setRecord(1, recordBuffer.toByteArray(), 0, recordBuffer.toByteArray().length);
			} else src.addRecord(recordBuffer.toByteArray(), 0, recordBuffer.toByteArray().length);
			src.closeRecordStore();
			dos.close();
			recordBuffer.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public void clearImageCache() {
		// the player stays at index 0 and keeps its frames
		int l = 1;
		for (int i = l; i < sprites.size(); i++) {
			Unit listObj = ((Unit)sprites.elementAt(i));
			listObj.releaseFrames();
		}

		sprites.removeAllElements();

		itemNames2 = null;

		cachedFrames = null;

		System.gc();
		itemNames2 = new String[this.cacheSize];

		cachedFrames = new Image[(this.cacheSize)][1];
		saveFlag = 0;
	}
	public Image[] loadCachedImages(Tileset file, String name,int width, int height, boolean canRotate, boolean canFlip) {
		Image[] newImage;
		int check = -1;

		// check if already exists in cache
		for (int i=0;i< saveFlag;i++) {
			if (name.compareTo(itemNames2[i]) == 0) {
				check=i;
				break;
			}
		}
		if (check == -1) {
			// add this image to the cache
			itemNames2[saveFlag] = name;

			// convert the image into frames
			Image tmpImg = null;

			tmpImg = file.loadImage(name);
			cachedFrames[saveFlag] = splitFrames(tmpImg, width, height);

			tmpImg = null;
			int centerWidth;
			int x;
			// Rotation wins over flipping. With N frames the result is N originals, then N at 270,
			// N at 180 and N at 90 degrees. Flipping gives N originals followed by N mirrors.
			if (canRotate) {
				centerWidth = cachedFrames[saveFlag].length;
				newImage = null;
				newImage = new Image[centerWidth * 4];
				for (x = 0; x < centerWidth; x++) {
					newImage[x] = cachedFrames[saveFlag][x];
					newImage[x + centerWidth] = Image.createImage(newImage[x], 0, 0, width, height, Sprite.TRANS_ROT270);
					// rotate
					newImage[x + centerWidth * 2] = Image.createImage(newImage[x], 0, 0, width, height, Sprite.TRANS_ROT180);
					// rotate
					newImage[x + centerWidth * 3] = Image.createImage(newImage[x], 0, 0, width, height, Sprite.TRANS_ROT90);
				}
				cachedFrames[saveFlag] = newImage;
				newImage = null;
			} else if (canFlip) {
				centerWidth = cachedFrames[saveFlag].length;
				newImage = null;
				newImage = new Image[centerWidth * 2];
				for (x = 0; x < centerWidth; x++) {
					newImage[x] = cachedFrames[saveFlag][x];
					newImage[centerWidth + x] = Image.createImage(newImage[x], 0, 0, width, height, Sprite.TRANS_MIRROR);
				}
				cachedFrames[saveFlag] = newImage;
				newImage = null;
			}

			saveFlag++;
			return cachedFrames[saveFlag - 1];

		}
		else {
				return cachedFrames[check];
			}
	}

	private boolean recordExists(String recordName) {
		try{
			// Opening with create set to true makes an empty store when none exists. Any failure
			// is reported as false.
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

	public int calcPower() {
		// With mode 3 and gold 100: 10*(27+10)+100 = 470.
		return 10 * (player.mode * player.mode * player.mode + 10) + gold;
	}

	public void levelUp() {
		// The threshold uses the level before the increment at the end of this method.
		gold = calcPower();
		int hpGrowth = 105;
		int manaGrowth = 110;
		// Growth percentages by level: below 10 gives 105/110, 10 to 20 gives 103/104, 21 to 30
		// gives 102, and above 30 gives 101. Integer division can leave small values unchanged;
		// for example 19*101/100 = 19.
		if (player.mode >= 10) {
			hpGrowth = 103;
			manaGrowth = 104;
		}
		if (player.mode > 20) {
			hpGrowth = 102;
			manaGrowth = 102;
		}
		if (player.mode > 30) {
			hpGrowth = 101;
			manaGrowth = 101;
		}
		player.maxHp = player.maxHp * hpGrowth / 100;
		player.hp = player.maxHp;
		// equipment bonuses are kept out of the percentage growth
		int defenseBonus = 0;
		int manaBonus = 0;
		for (int i = 0; i < equipIds.length; i++) {
			if (equipIds[i] > 0) {
				manaBonus += getScaledStat(equipIds[i], 5, equipLevels[i]);
				defenseBonus += getScaledStat(equipIds[i], 9, equipLevels[i]);
			}
		}
		// With 120 total, a 20 bonus and 110%: 100*110/100+20 = 130.
		player.bodyWidth = (player.bodyWidth - manaBonus) * manaGrowth / 100 + manaBonus;
		player.energy = player.bodyWidth;
		player.shield = (player.shield - defenseBonus) * 102 / 100 + defenseBonus;
		player.bodyHeight = player.shield;
		player.targetId += 5;
		player.stepCounter++;
		player.mode++;
		if (player.sightRange > 100) {
			player.sightRange = 100;
		}
		counter = player.maxHp / 5;
	}

	public void levelUpAndSave() {
		levelUp();
		saveRecord();
	}

	public void loadMap(String label) {
		gameState = 13;
		this.lastLabel = label;
		// we won't reload a scene with the same name
		if (lastMap.compareTo(label) == 0 ) {return;}
		clearMapCache();
		clearImageCache();
		// The old tileset is dropped before gc so it can be freed before the new one loads.
		chapterScript = null;
		System.gc();
		currentMap = label;
		lastMap = label;
		chapterScript = new Tileset(label, true);
	}

	public final byte getLayerValue(int x, int y, int world) {
		return (byte)Math.abs((int)getMapByte(mapWidth * y + x, world) );
	}
	public final byte getMapByte(int i, int world) { //returns a tile number
		// Cell data starts after the 4 header bytes, two bytes per cell, and world picks byte 0 or
		// 1. With mapWidth 20, x 3, y 2 and world 1, the cell is 43 and the byte is 43*2+1+4 = 91.
		return collisionMap[i * 2 + world + 4];
	}
	public byte readByte() {
		byte tmp = collisionMap[readPos++];
		return tmp;
	}

	public boolean loadLevel(String name, String backgroundName) {
		gameState2 = 4;
		cameraY = 0;
		cameraX = 0;
		needsRedraw = true;
		currentLabel = currentScript;
		if (chapterMenu != null) {
			chapterMenu = null;
		}
		eventTexts = null;
		clearImageCache();
		elapsed2 = 0;
		// clearImageCache emptied the list, so the player is put back at index 0 here.
		sprites.addElement(player);
		player.reset();
		currentPoints = player.mode;
		readPos = 0;
		// header: width, height, tile width, tile height
		collisionMap = chapterScript.loadBytes(name);
		mapWidth = readByte();
		mapHeight = readByte();
		tileWidth = readByte();
		tileHeight = readByte();
		keyCodes = new byte[mapWidth][mapHeight];
		attributes = new byte[mapWidth][mapHeight];
		parseTiles();
		// event table: 16-bit tag, length-prefixed text
		byte eventCount = readByte();
		eventTexts = new String[eventCount];
		eventTags = new int[eventCount];
		int index = 0;
		for (int i = 0; i < eventCount; i++) {
			// Tags are big-endian 16-bit. The high byte is signed, so 0x01,0x2C gives 300, but
			// tags from 0x8000 up come out negative.
			int tag = readByte() << 8 | readByte() & 0xff;
			byte length = readByte();
			eventTags[index] = tag;
			String text = new String(collisionMap, readPos, length);
			readPos += length;
			eventTexts[index] = text;
			index++;
		}
		dialogIndex = readByte();
		loadBackground(backgroundName);
		this.currentPath = backgroundName;
		viewCols = Screen.screenWidth / tileWidth;
		viewRows = Screen.screenHeight / tileHeight;
		// One extra tile column and row. A 176x208 screen with 16-pixel tiles gives 11 by 13 tiles
		// and a 192x224 buffer.
		background = Image.createImage((viewCols + 1) * tileWidth, (viewRows + 1) * tileHeight);
		bgWidth = background.getWidth();
		bgHeight = background.getHeight();
		offGraphics = background.getGraphics();
		offGraphics.setColor(0);
		gameState2 = 3;
		return true;
	}

	public void parseTiles() {
		// Rewinds to the end of the header. Cells are stored row by row as tile byte, then
		// attribute byte.
		readPos = 4;
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				// Math.abs folds negative bytes, except -128, which casts back to -128.
				keyCodes[x][y] = (byte) Math.abs(collisionMap[readPos]);
				readPos++;
				attributes[x][y] = (byte) Math.abs(collisionMap[readPos]);
				readPos++;
			}
		}
	}

	public void clearMapCache() {
		effects.removeAllElements();
		hudImage = null;
		System.gc();
	}

	public void loadBackground(String name) {
		clearMapCache();
		System.gc();
		hudImage = chapterScript.loadImage(name);
	}

	public int indexOfEventTag(int tag) {
		int max = eventTags.length;
		// Returns the first tag match that still has text, or -1.
		for (int i = 0; i < max; i++) {
			if (tag == eventTags[i] && eventTexts[i] != null) {
				return i;
			}
		}
		return -1;
	}

	public boolean isConfirmKey(int keyCode) {
		// 53 is the MIDP key code for the 5 key.
		if (keyCode != -6 && keyCode != 53 && keyCode != -5) {
			return false;
		}
		return true;
	}

	private void performAction() {
		int handled = 0;
		if (player.busy == 0) {
			if (!canMove(player) && !debugMode && !blocked) {
				Unit unit = findSpriteById(hitsLeft);
				if (unit != null && lastCell >= 0 && lastCell < mapWidth * mapHeight) {
					if (unit.spriteKey2 != null) {
						parseScript(chapterScript, unit.spriteKey2);
					}
					gameState2 = 3;
					return;
				}
			}
			if (!debugMode && getDataValue(player.attackMode, 1) != 0) {
				player.showCaption("\u8fd9\u8fb9\u4e0d\u884c", 500);
				return;
			}
			// Order matters: an interaction with the target unit comes first, then the refusal
			// message, then the skill.
			if (handled == 0 && player.attackMode >= 0) {
				if (getDataValue(player.attackMode, 8) == 1 && player.energy >= getDataValue(player.attackMode, 5)) {
					// The cost is doubled while effectsOn is false.
					if (!effectsOn) {
						useMana(manaCost(player.attackMode) * 2);
					} else {
						useMana(manaCost(player.attackMode));
					}
				}
				if (player.attackMode == 0 && player.hp >= player.maxHp) {
					player.showCaption("\u5143\u6c14\u5df2\u6062\u590d", 500);
				} else {
					player.startAction((byte) 2, getDataValue(player.attackMode, 9));
				}
			}
		}
	}

	public void useItem(int slot) {
		byte itemId = bagItemIds[slot];
		if (itemId == 35) {
			// Needs both tutorialShown and altMode. The early returns in this method leave
			// the slot occupied.
			if (!tutorialShown || !altMode) {
				showTextDialog("\u5f53\u62e5\u6709\u4e24\u53ea\u7075\u517d\u65f6\u624d\u80fd\u4f7f\u7528\uff01", 2000, false);
				return;
			}
			startFlyEffect(player, 7);
			startFlyEffect(player, 7);
			startFlyEffect(player, 7);
		} else {
			if (itemId == 36) {
				return;
			}
			if (itemId == 37) {
				// Division comes first, so 150 gains 20 and anything under 100 gains nothing.
				player.bodyWidth += player.bodyWidth / 100 * 20;
				showTextDialog("\u6cd5\u672f\u4e0a\u9650\u5df2\u589e\u957f20%\uff01", 2000, false);
			} else if (itemId == 38) {
				player.maxHp += player.maxHp / 100 * 30;
				showTextDialog("\u751f\u547d\u4e0a\u9650\u5df2\u589e\u957f30%\uff01", 2000, false);
			} else {
				if (itemId == 39) {
					return;
				}
				if (itemId >= 54 && itemId <= 58) {
					// Items 54 to 58 map to skills 3 to 7.
					int skill = itemId - 54 + 3;
					if (skillLevels[skill] == 0) {
						showTextDialog("\u5fc5\u987b\u5f00\u542f\u201c" + skillLabels[skill]
								+ "\u201d\u624d\u80fd\u5f3a\u5316\uff01", 2000, false);
						return;
					}
					showTextDialog(skillLabels[skill] + "\u5df2\u5f3a\u5316\uff01", 2000, false);
					skillExp[skill]++;
				} else if (itemId == 59) {
					player.anchor = calcPower();
					showTextDialog("\u53ea\u9700\u6253\u4e00\u53ea\u5996\u9b54\u4fbf\u7acb\u523b\u5347\u7ea7\uff01", 2000, false);
				} else {
					applyItemEffect(itemId, 1, slot);
				}
			}
		}
		// Only paths that reach here use up the item and empty the slot.
		bagItemIds[slot] = -1;
		if (bagMenu != null) {
			bagMenu.images[slot] = null;
		}
		itemCounts[slot] = 0;
	}

	public void openWebPage() {
		// Later checks override earlier ones. A 220-pixel-high screen gets 180, and width is 128,
		// 150 or 200.
		int msgWidth = 150;int msgHeight = 185;
		if (Screen.screenWidth == 128) {msgWidth = 128;}
		if (Screen.screenWidth > 200) {msgWidth = 200;}
		if (Screen.screenHeight > 110) {msgHeight = 120;}
		if (Screen.screenHeight > 140) {msgHeight = 140;}
		if (Screen.screenHeight > 200) {msgHeight = 180;}
		if (Screen.screenHeight > 260) {msgHeight = 260;}
		hud=new Hud(Screen.font,(Screen.screenWidth-msgWidth)/2, (Screen.screenHeight-msgHeight)/2, msgWidth,msgHeight,"N7610",toInt(GameText.port));
		hud.openUrl("i.asp?bs=" + GameText.eventLog,false);
	}
	public void showMainMenu() {
		int menuSize = 0;
		// The extended list is used only when the screen is not 128 wide, forceLargeUi is off and
		// GameText.extended is set.
		if (Screen.screenWidth == 128 || forceLargeUi) {menuSize = menuItemsBasic.length;}
		else {
			if (GameText.extended){menuSize = menuItemsExtended.length;}
			else {menuSize = menuItemsBasic.length;}
		}
		String[] temp = new String[menuSize];
		for (int i1 = 0; i1 < menuSize; i1++) {
			if (Screen.screenWidth == 128 || forceLargeUi) {temp[i1] = menuItemsBasic[i1];}
			else {
				if (GameText.extended){temp[i1] = menuItemsExtended[i1];}
				else {temp[i1] = menuItemsBasic[i1];}
			}
		}
		equipDialog = new ImageGrid(null, temp, 22, 12, menuSize, 1, 73);
		equipDialog.centerVertically();
		equipDialog.focus();
		equipDialog.setVisible(true);
		gameState = 18;
	}

	public void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		keyHeld = true;
	}

	public void showEventMenu(byte type) {
		int listSize = cheatItems.length;
		String[] temp = new String[listSize];
		for (int i = 0; i < listSize; i++) {
			temp[i] = cheatItems[i];
		}

		// Screens 115 or 116 pixels high shift the menu up 5 pixels.
		if (Screen.screenHeight < 115 || Screen.screenHeight > 116) {
			characterMenu = new ImageGrid(null, temp, 4, 0, listSize, 1, 100);
		}
		if (Screen.screenHeight >= 115 && Screen.screenHeight <= 116) {
			characterMenu = new ImageGrid(null, temp, 4, -5, listSize, 1, 100);
		}
		if (Screen.screenWidth != 128) {
			characterMenu.centerVertically();
		}
		characterMenu.focus();
		characterMenu.setVisible(true);
		eventShown = true;
		this.eventKind = type;
		gameState = 55;
		equipDialog = null;
	}

	public void setShopIndex(int infoIndex) {
		this.infoIndex = infoIndex;
	}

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
		graphics.fillRect(0, Screen.screenHeight - 20, Screen.screenWidth, 20);
		graphics.setColor(16777215);
		// 20 is TOP|LEFT and 0x10|8 is TOP|RIGHT.
		graphics.drawString("\u8d2d\u4e70", 5, Screen.screenHeight - 20, 20);
		graphics.drawString("\u53d6\u6d88", Screen.screenWidth - 5, Screen.screenHeight - 20, 0x10 | 8);
	}
}
