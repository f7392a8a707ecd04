import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class Game extends Screen implements Runnable, CommandListener {
	Hud hud;
	String[] choices;
	ImageGrid mainMenu;
	int effectCount = 0;
	TextField nameField;
	static int counter;
	ImageGrid confirmMenu;
	static final int slotOrder[] = { 2, 0, 3, 5, 1, 4, 6, 7 };
	static byte flagBytes[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	int currentChapter;
	static byte gameState;
	byte eventKind;
	byte mode;
	boolean active = false;
	public static boolean busy;
	static Tileset chapterScript;
	static Tileset bodyFont;
	public Image[] frames;
	Image background2;
	byte[] collisionMap;
	static Unit player;
	static Vector sprites = new Vector();
	static Vector effects = new Vector();
	byte difficulty = 2;
	int cameraX;
	int cameraY;
	String currentLabel;
	int mapWidth;
	int tileWidth;
	int tileHeight;
	int viewCols;
	int hitsLeft;
	boolean blocked;
	int frameCount2;
	String lastLabel = null;
	String currentMap;
	int elapsed2;
	boolean roleLoaded;
	int currentPoints;
	int savedX;
	int savedY;
	int hitCount;
	int missCount;
	int comboCount;
	int maxCombo;
	byte direction;
	int dialogIndex;
	String itemNames[];
	String recordSuffix;
	boolean inBagTab;
	public static boolean debugMode;
	boolean canMove2 = true;
	String leftLabel = " ";
	String nameLabelBottom = " ";
	int pageX;
	int animTick;
	int fadeState = -1;
	static byte bagItemIds[];
	public static String playerName = "player";
	int cursorIndex;
	int hudY;
	ImageGrid popupMenu;
	ImageGrid equipDialog;
	ImageGrid menuPanel;
	ImageGrid chapterMenu;
	ImageGrid mapListMenu;
	boolean canInteract = true;
	String pendingMessage;
	private static int queueIndex;
	public int labelIndex;
	private static Vector queue;
	public static Vector entries;
	public static int gameState2;
	String currentScript;
	boolean loadingScript;
	boolean running = true;
	byte[][] keyCodes;
	static String currentTitle;
	int effectCode;
	private boolean actionLocked;
	public int countC;
	static String hintText;
	static String pendingRoleName;
	static int cancelIndex;
	static int questionY;
	static int questionMode;
	static String questionId;
	int stepValue;

	public Unit addEntity(int unitId, int direction, int col, int row) {
		// elapsed2 grows by one per spawn, so each new Unit is built with a different number.
		elapsed2++;
		gameState2 = 4;

		Unit unit = new Unit(unitId, elapsed2);

		// stronger units when the player is above the expected level
		int levelDiff = player.mode - currentPoints;
		int i1, j1;
		if (unit.visible && levelDiff > 0) {

			if (levelDiff <= 3) {
				i1 = 102;
				unit.hp = unit.hp * i1 / 100;
				unit.rangeX = unit.rangeX * i1 / 100;
				unit.rangeY = unit.rangeY * i1 / 100;
			} else if (levelDiff <= 5) {
				i1 = 105;
				unit.hp = unit.hp * i1 / 100;
				unit.rangeX = unit.rangeX * i1 / 100;
				unit.rangeY = unit.rangeY * i1 / 100;
			} else {
				i1 = 110;
				unit.hp = unit.hp * i1 / 100;
				unit.rangeX = unit.rangeX * i1 / 100;
				unit.rangeY = unit.rangeY * i1 / 100;
			}

			unit.visible = false;
		}

		unit.setDirection(direction);

		unit.worldX = col * tileWidth;
		unit.worldY = row * tileHeight;
		// If the spawn tile is blocked, the unit tries one hitbox below, above, right, then left.
		// It measures from sprite hitsLeft when that sprite exists, otherwise from its own tile.
		// The last try is kept even if it is still blocked.
		if (unit.hp == 30000 && unit.rangeX == 0) {
			if (!canMove(unit)) {
				Unit u1 = findSpriteById(hitsLeft);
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
			j1 = hitCount + player.hitboxX;
			int j2 = missCount + player.hitboxY;

			// move the new unit away if it overlaps the player's box
			if (unit.hitTest(j1, j2) || unit.hitTest(j1, j2 + player.hitboxH)
					|| unit.hitTest(j1 + player.hitboxW, j2 + player.hitboxH) || unit.hitTest(j1 + player.hitboxW, j2)) {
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
		gameState2 = 3;

		return unit;
	}

	public void setTile(int layer, int col, int row, int tileId) {
		int index = row * mapWidth + col;

		// Each cell holds two layer bytes after a 4-byte prefix. For example, mapWidth 20, col 3,
		// row 2, layer 1 gives index 43 and byte 91.
		collisionMap[index * 2 + layer + 4] = (byte) tileId;

		// Tile data changed, so the table and scroll state are rebuilt.
		parseTiles();
		resetScrollState();
	}

	public void startFlyEffect(Unit unit, int index) {
		unit.attackMode = index;
		unit.kind = 1;
		unit.facing = player.facing;

		ParticleEffect moveEffect = new ParticleEffect((byte) 0, unit, this, unit.worldX + unit.boxWidth / 2,
				unit.worldY + unit.boxHeight / 2);

		effects.addElement(moveEffect);
	}

	/**
	 * The fly effect is started while the unit is still in sprites. The sprite must exist, or
	 * elementAt throws.
	 */
	public void removeEntity(int saveId) {
		resetFlags();
		hitsLeft = -1;
		Unit unit = (Unit) sprites.elementAt(indexOfSpriteById(saveId));
		if (canFly()) {
			startFlyEffect(unit, player.attackMode);
		}
		if (effectCount > 0) {
			effectCount--;
			startFlyEffect(unit, effectCode);
		}
		sprites.removeElementAt(indexOfSpriteById(saveId));

	}

	public void runCommand(int cmdType) {
		switch( cmdType ){
		case 1:
			popupMenu = new ImageGrid(null, null, 1, 1, 1, 1, 0);
			popupMenu.selected = 1;
			inBagTab = true;

			handleMenuAction(popupMenu, 0, 1);
			menuPanel = createMenu(1);
			canMove2 = false;
			break;

		case 2:
			gameState = 44;

			break;

		case 4:
			if (countSlot(4) >= 1) {
				loadScreenImages();

				actionLocked = true;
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
	 * pickup text only shows when saveData is set.
	 */
	public int addItem(byte type, boolean saveData) {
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

			if (saveData)
				showTextDialog("得到:" + itemNames[type], 1000, false);

		} else {
			showTextDialog("物品箱已满", 1000, false);
		}
		refreshHud();
		return slotIndex;
	}

	public void refreshHud() {
		cursorIndex = indexOfSlot(0, 1);
		hudY = indexOfSlot(2, 3);
	}

	public void showDialog(String widgetName) {
		pendingMessage = widgetName;
		frameCount2 = 0;
		gameState = 13;
		busy = true;
		debugMode = true;
		canInteract = false;
	}

	/**
	 * Puts back the camera and player position saved while roleLoaded was set, then clamps
	 * negative hp to 0 before control returns.
	 */
	public void finishTurn() {
		if (roleLoaded) {
			cameraX = savedX;
			cameraY = savedY;
			player.worldX = hitCount;
			player.worldY = missCount;
			player.posX = comboCount;
			player.posY = maxCombo;
			player.facing = direction;
			roleLoaded = false;
		}
		if (fadeState == 0 && currentLabel.compareTo(nameLabelBottom) == 0) {
			resetPosition();
		}
		if (fadeState == 1) {
			fadeState = 2;
		}
		if (fadeState == 2 && currentLabel.compareTo("/1" + ".s") == 0) {
			Unit u1 = addEntity(4, 1, player.worldX / tileWidth - 1, player.worldY / tileHeight);
			u1.active = false;
		}
		if (fadeState == 3) {
			scrollToTile(pageX, animTick);
			fadeState = -1;
			pageX = -1;
			animTick = -1;
		}
		if (player.hp < 0) {
			player.hp = 0;
		}

		gameState = 11;
		canInteract = true;
		busy = false;
	}

	/**
	 * Starts with empty variables and queue, then drains until some line sets gameState2 to 5.
	 */
	public void runScript() {
		loadingScript = true;
		entries = new Vector();
		queue = new Vector();
		parseScript(chapterScript, "/var.s");
		gameState2 = 3;
		while (gameState2 != 5) {
			drainQueue();
		}
		loadingScript = false;
	}

	private void addScriptLine(String scriptContent) {
		queue.addElement(scriptContent);
	}

	/**
	 * Splits the script under labelName into trimmed, non-empty lines in queue. If the label is
	 * not in sourceTileset, the text is read from bodyFont instead. labelIndex ends up as the
	 * queue index of the first line starting with '4' or 'I', or as queue.size() when no such line
	 * exists.
	 */
	private boolean parseScript(Tileset sourceTileset, String labelName) {
		labelIndex = 0;
		if (labelName == null)
			return false;
		int labelIdx = sourceTileset.indexOf(labelName);
		if (labelIdx < 0) {

			sourceTileset = bodyFont;
		}
		gameState2 = 4;

		currentScript = labelName;
		// The trailing '\r' makes the last line end with a separator, so it is queued like the
		// others.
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
				String stringObject = text.substring(segStart, idx);
				stringObject = new String(stringObject.trim());
				// segStart is left on the '\r' itself; the next line starts with it, and trim()
				// removes it.
				segStart = idx;

				if (stringObject.trim().length() > 0) {

					if ((stringObject.charAt(0) == '4') || (stringObject.charAt(0) == 'I')) {
						if (labelIndex == 0) {
							labelIndex = queue.size();
						}
					}

					queue.addElement(stringObject);
				}
			}
		}
		if (labelIndex == 0) {
			labelIndex = queue.size();
		}

		System.gc();
		gameState2 = 3;
		return true;
	}

	/**
	 * gameState2 is 5 during the parse. queueIndex is set to -1, one before the first queued line.
	 */
	private void loadScene(String sceneFileName) {
		currentMap = lastLabel;
		gameState2 = 5;
		parseScript(chapterScript, sceneFileName);
		queueIndex = -1;
	}

	public void showQuestion(String s1, String s2, int i, int j, int k, int chapter) {
		// A backslash in the question text stands for a line break.
		char[] ids = s2.toCharArray();
		for (int i2 = 0; i2 < ids.length; i2++) {
			if (ids[i2] == '\\') {
				ids[i2] = '\n';
			}
		}
		String s2b = new String(ids);
		System.out.println(s2b);
		hintText = s1;
		pendingRoleName = s2b + "\n按确定或5键开始答题.";
		cancelIndex = i;
		questionY = j;
		// The current gameState is kept in eventKind before switching to the question state.
		eventKind = gameState;
		questionId = chapter + "";
		questionMode = k;
		gameState = 68;
		gameState2 = 4;
	}

	public final boolean executeLine(String s) {
		// Lines ending in ':' are labels and do nothing.
		if (s.charAt(s.length() - 1) == ':') {
			return true;
		}

		Slot slot;
		slot = new Slot();
		switch (s.charAt(0)) {
		case '0':
			scrollToTile(getInt(s, 1), getInt(s, 2));
			break;

		case '2':
			saveRecord();
			releaseResources();
			break;

		case '3':
			loadLevel(getItem(s, 1), getItem(s, 2));
			break;

		case '4':
			int j2 = getInt(s, 2);
			// A missing or non-positive duration falls back to 1000.
			int duration = j2 > 0 ? j2 : 1000;
			showTextDialog(getItem(s, 1), duration, getFlag(s, 3));
			break;

		case '6':
			loadScene(getItem(s, 1));
			break;

		case '7': // declare variable
			String name = getItem(s, 1);
			int saveId = getInt(s, 2);
			slot.name = name;
			slot.value = saveId;
			entries.addElement(slot);
			break;

		// Scene flags are one byte per chapter, so chapter n sets byte n-1. The stored record is
		// only rewritten when n is at least the number of set flags. For example, with 1 and 2
		// set, chapter 2 gives count 2 and is written; with 1..3 set, chapter 1 gives count 3 and
		// is not. Store errors are ignored.
		case '8': // set scene variable and mark the scene as reached
			Slot slot2 = (Slot) entries.elementAt(indexOfVariable(getItem(s, 1)));
			slot2.value = getInt(s, 2);

			currentChapter = slot2.value;

			if (currentChapter > 0) {
				try {
					RecordStore store = RecordStore.openRecordStore("SCENE" + recordSuffix, true);
					if (store.getNumRecords() <= 0) {
						for (int j1 = 0; j1 < 15; j1++) {
							flagBytes[j1] = 0;
						}
						flagBytes[currentChapter - 1] = 1;
						store.addRecord(flagBytes, 0, flagBytes.length);
					} else {
						byte[] byteTemp = store.getRecord(1);
						byteTemp[currentChapter - 1] = 1;
						int count = 0;
						for (int j = 0; j < byteTemp.length; j++) {
							if (byteTemp[j] == 1)
								count++;
						}

						if (currentChapter >= count) {
							store.setRecord(1, byteTemp, 0, byteTemp.length);

						}
					}
					store.closeRecordStore();
				} catch (Exception e) {

				}
			}
			break;

		// When the condition is false, queueIndex moves forward to the first line that is exactly
		// "a". If there is none, it stops at queue.size().
		case '9': // skip lines up to "a" when the condition is false
			String condition = getItem(s, 1);
			if (!evalCondition(condition)) {
				int od = queue.size();
				int i8 = queueIndex;
				while ((i8 < od) && (((String) queue.elementAt(i8)).compareTo("a") != 0)) {
					queueIndex++;
					i8++;
				}
			}
			break;

		case ';':
			gameState2 = 5;
			queueIndex = queue.size();
			break;

		case '<':
			addEntity(getInt(s, 1), parseDirection(getItem(s, 2).toLowerCase()), getInt(s, 3),
					getInt(s, 4));
			break;

		case '>':
			player.setDirection(parseDirection(getItem(s, 1).toLowerCase()));
			break;

		case '?':
			setTile(getInt(s, 1), getInt(s, 2), getInt(s, 3), getInt(s, 4));
			break;

		case 'C':
			findSpriteById(getInt(s, 1)).active = getFlag(s, 2);
			break;

		case 'G':
			runCommand(getInt(s, 1));
			break;

		case 'H':
			showDialog(getItem(s, 1));
			break;

		case 'I':
			finishTurn();
			if (frames != null) {
				frames = null;
				System.gc();
			}
			break;

		case 'M':
			loadMap(getItem(s, 1));
			break;

		case 'O':
			byte b = (byte) getInt(s, 1);
			boolean j5 = getFlag(s, 2);
			addItem(b, j5);
			break;

		case 'V':
			restoreHp(player.maxHp);
			restoreStamina(player.bodyWidth);
			restoreMp(player.shield);
			break;

		case ']':
			levelUpAndSave();
			break;

		case 'f':
			debugMode = false;
			break;

		// The first 'g' with fadeState 0 runs /start.s; otherwise the saved map and label are
		// reloaded.
		case 'g':
			if (fadeState == 0) {
				loadScene("/start.s");
				fadeState = 1;
			} else {
				loadMap(leftLabel);
				loadScene(nameLabelBottom);
				fadeState = 3;
			}
			break;

		case 'i':
			showSceneMenu();
			break;

		case 'j':
			effectCount = getInt(s, 2);
			effectCode = getInt(s, 1);
			startFlyEffect(player, getInt(s, 1));
			break;

		case 'k':
			useKey();
			break;

		// Operators are tried in the order + - * / %, not by position, and the first one present
		// wins. An operand is read as a variable first; if that gives 0 (unknown name or a stored
		// 0), it is parsed with toInt. Division by zero leaves the result at 0 and prints a
		// message.
		case 'l': // assignment: name = value or name = a op b
			String[] operators = { "+", "-", "*", "/", "%" };

			String substring41 = s.substring(1, s.length());
			// The target variable must already be declared with a '7' line, or indexOfVariable
			// returns -1 and elementAt throws.
			Slot slot5 = (Slot) entries.elementAt(indexOfVariable(getToken(substring41, 1, "=").trim()));
			int jj = substring41.indexOf('=');
			int i18 = 0;
			int k1 = -1;
			for (int j8 = 0; j8 < operators.length; j8++) {
				i18 = substring41.indexOf(operators[j8]);
				if (i18 >= 0) {
					k1 = j8;
					break;
				}
			}
			if (k1 >= 0) {
				String saveData = substring41.substring(jj + 1, i18).trim();
				String substring = substring41.substring(i18 + 1, substring41.length()).trim();
				int f2 = getValue(saveData);
				if (f2 == 0) {
					f2 = toInt(saveData);
				}
				int f3 = getValue(substring);
				if (f3 == 0) {
					f3 = toInt(substring);
				}
				int f4 = 0;
				switch (k1) {
				case 0:
					f4 = f2 + f3;
					break;
				case 1:
					f4 = f2 - f3;
					break;
				case 2:
					f4 = f2 * f3;
					break;
				case 3:

					if (f3 != 0) {
						f4 = f2 / f3;
					} else {
						System.out.println("cmd error!");
					}
					break;

				case 4:

					f4 = f2 % f3;
					break;

				default:
					break;
				}
				assignVariable(slot5.name, f4);
			} else {

				String substring5 = substring41.substring(jj + 1, substring41.length()).trim();

				if (indexOfVariable(substring5) >= 0) {
					assignVariable(slot5.name, getValue(substring5));
				} else {
					assignVariable(slot5.name, toInt(substring5));
				}
			}
			break;

		case 'm':
			String j12 = getItem(s, 1);
			String sl = getItem(s, 2);
			int s1 = getInt(s, 3);
			int s2 = getInt(s, 4);
			int s3 = getInt(s, 5);
			int chapter = getInt(s, 6);

			showQuestion(j12, sl, s1, s2, s3, chapter);
			break;

		default:
			break;
		}
		return true;
	}

	private void assignVariable(String literal, int i) {

		storeVariable(literal, i, true);

	}

	private void storeVariable(String variableName, int i, boolean kf) {
		Slot ee = (Slot) entries.elementAt(indexOfVariable(variableName));

		ee.value = i;

	}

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
				for (int i3 = 0; i3 < records.length; i3++) {
					if (records[i3] == 1) {
						completedCount++;
					}
				}
				store.closeRecordStore();

				// The menu lists the first completedCount scene names, based on how many flags are
				// set, not which ones.
				String titles[] = new String[completedCount];

				for (int titleIdx = 0; titleIdx < completedCount; titleIdx++) {
					titles[titleIdx] = mapNames[titleIdx];
				}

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

	private void resetPosition() {
		leftLabel = currentMap;
		nameLabelBottom = currentLabel;
		if (pageX == -1) {
			pageX = player.worldX / tileWidth;
		}
		if (animTick == -1) {
			animTick = player.worldY / tileHeight;
		}
		fadeState = 0;
		Unit unit = addEntity(4, 1, pageX, animTick);
		unit.active = false;
	}

	/**
	 * Only the first letter counts: l=2, r=4, u=3, anything else 1. An empty string throws.
	 */
	public int parseDirection(String inputString) {
		int i = 1;
		char ch = inputString.charAt(0);
		if (ch == 'l') {
			i = 2;
		} else if (ch == 'r') {
			i = 4;
		} else if (ch == 'u') {
			i = 3;
		}
		return i;
	}

	/**
	 * Tests are "<", "=", ">", and "!" for not-equal, tried in that order. The left side is always
	 * a variable (getValue) and the right side always an integer (toInt). A string with no
	 * operator is false.
	 */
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

	/**
	 * Case-insensitive, returns the first match, or -1 if the name was never declared.
	 */
	public final int indexOfVariable(String variableName) {
		Slot slot;
		int j;
		for (int i = 0, j2 = entries.size(); i < j2; i++) {
			slot = (Slot) entries.elementAt(i);
			j = slot.name.toLowerCase().compareTo(variableName.toLowerCase());
			if (j == 0) {
				return i;
			}
		}
		return -1;
	}

	public int countKeys() {
		int count = 0;
		for (int i = 0; i < bagItemIds.length; i++) {
			if (bagItemIds[i] == 39) {
				count++;
			}
		}
		return count;
	}

	public void useKey() {
		for (int i = 0; i < bagItemIds.length; ++i) {
			if (bagItemIds[i] == 39) {
				bagItemIds[i] = (byte) -1;
				break;
			}
		}
	}

	/**
	 * Names starting with '@' are built-in values: level, opendoor (number of keys held) and
	 * money, all case-insensitive. Any other unknown name gives 0, the same as a variable holding
	 * 0.
	 */
	public final int getValue(String s) {
		Slot ee;
		String vname;
		String compareString;
		if( s != null && s.length() > 1 &&s.charAt(0) =='@'){
			s= s.toLowerCase();
			if (s.substring(1, s.length()).compareTo("level") == 0) {
				return player.mode;

			}
			if (s.substring(1, s.length()).compareTo("opendoor") == 0) {
				return countKeys();

			}
			if (s.substring(1, s.length()).compareTo("money") == 0) {
				return player.speedLimit;

			}	
		}
		
		for (int i = 0, j = entries.size(); i < j; i++) {
			ee = (Slot) entries.elementAt(i);
			vname = ee.name.toLowerCase();
			compareString = s.toLowerCase();
			int v = vname.compareTo(compareString);
			if (v == 0) {
				return ee.value;
			}
		}
		return 0;
	}

}
