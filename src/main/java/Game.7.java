import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Main game canvas: unit action loop, menus, text boxes and level loading.
 */
public final class Game extends FullCanvas implements Runnable, CommandListener {

	/** Screen width in pixels. */
	public static short screenWidth = 128;
	/** Screen height in pixels. */
	public static short screenHeight = 128;

	public static int tileSize = 32;

	/** Picture shown above the intro text. */
	static Image bgImage;
	static Image frameImage;
	static Image panelImage;
	static Image[] tileImages;
	static Image cursorImage;
	static Image arrowImage;
	static Image logoImage;
	static Image[] buttonImages = new Image[2];
	static Image[] markerImages = new Image[2];
	static Image[] iconImages = new Image[2];
	static Image[] unitImages = new Image[16];
	static Image[] effectImages = new Image[4];

	public long frameTime;

	public static boolean canvasReady;
	public static boolean musicEnabled;
	public static boolean jarLoading = true;
	public static boolean isLoading = false;

	public static int currentSound = -1;
	public static int pendingLoop;
	public static int counter;

	/** Music track resource names. */
	public static final String[] soundNames = {"main_theme", "bg_story", "bg_good", "bg_bad", "battle_good", "camp",
			"victory", "gameover"};
	public static Player[] players;
	public static Player currentPlayer;

	/** Menu label sets. */
	public static Text resources;
	/** Entries of the current menu. */
	public static String[] labels;

	/** Menu primary font. */
	public static Font font = Font.getDefaultFont();
	/** Height of one list row in pixels. */
	public static final int lineHeight = font.getHeight() + 1;
	/** Baseline offset used by text rendering. */
	public static final int baselineOffset = font.getBaselinePosition() + 6;

	/** Text position, reset to {@link #listBottom} whenever text is wrapped anew. */
	public static int menuLeft;
	/** Bottom Y coordinate of the current text region. */
	public static int listBottom;
	/** Top Y coordinate of the current text region. */
	public static int listTop;
	/** Number of visible rows inside the current text region. */
	public static int visibleRows;
	/** First text line shown. */
	public static int firstLine;
	/** Wrap width of the current text. */
	public static int menuExtra;

	/** Currently active menu type used by the option menu. */
	public static byte menuType = -1;
	public static byte selectedIndex;

	public static boolean dialogOpen = false;
	public static boolean battleActive;

	public static byte filterMode;
	public static byte difficulty = 1;

	/** Loaded terrain tile grid. */
	public static byte[][] map = null;
	/** Number of rows in {@link #map}. */
	public static int mapRows;
	/** Number of columns in {@link #map}. */
	public static int mapCols;
	/** Total map width in pixels. */
	public static int mapPixelWidth;
	/** Total map height in pixels. */
	public static int bottomPadding;

	/** Path of the active unit's move. */
	public static Vector pathCells;
	/** Cached candidate cells (used for menus/selection). */
	public static Vector candidateCells = new Vector();

	/** Queue of units acting this turn. */
	public static Vector actionQueue = new Vector();

	// Scroll animation state: horizontal fade driven by frame counter.
	public static boolean fadingOut;
	public static boolean fadingIn;
	public static int fadeWidth;
	public static int animFrame;
	public static int shakeY = 0;
	public static int scrollX = 0;

	/** Height of the info panel. */
	public static int cursorRow;
	public static int listMaxScroll;
	public static int listViewHeight;
	/** Total scroll range of the current list. */
	public static int listScrollRange;
	public static boolean hasIcons;
	public static boolean hasLabels;
	public static String[] infoLabels;
	public static String[] infoValues;
	public static String[] classNames;
	public static String[] itemNames;

	public static Vector availableItems = new Vector();

	/** Index of the acting unit in {@link #actionQueue}. */
	public static byte playerIndex;
	/** Frames to wait before the next step of the action loop. */
	public static int cursorCol;
	/** Current step in the turn/action loop. */
	public static byte actionState;
	/** Target cell of the current move. */
	public static int lastCellX = -1;
	public static int lastCellY = -1;
	/** True when the wrapped text has more lines than fit in the box. */
	public static boolean endOfTurn = false;
	public static byte choiceIndex;

	public static Unit activeActor;

	/**
	 * Selects the next unit in the unit list.
	 *
	 * @param flag if true, selects the unit.
	 * @return true if a unit was found.
	 */
	public final boolean selectNextUnit(boolean flag) {
		// The search covers ids above the current one up to 8, then wraps to ids below it, so the
		// current unit itself is never picked. Dead units and units with status 7 are skipped.
		// With flag false it only reports whether such a unit exists. With no current unit, or one
		// whose variant is not 0, id 0 is taken and true is returned without checking the lookup.
		if (Unit.moveUnit != null && Unit.moveUnit.variant == 0) {
			for (int i = Unit.moveUnit.unitId + 1; i < 9; i++) {
				Unit unit;
				if ((unit = Unit.findUnitById(i)) != null && unit.alive && unit != null && !unit.hasStatus((byte) 7)) {
					if (flag) {
						Unit.moveUnit = unit;
						Unit.setActiveUnit(Unit.moveUnit);
					}
					return true;
				}
			}
			for (int i = 0; i < Unit.moveUnit.unitId; i++) {
				Unit unit;
				if ((unit = Unit.findUnitById(i)) != null && unit.alive && unit != null && !unit.hasStatus((byte) 7)) {
					if (flag) {
						Unit.moveUnit = unit;
						Unit.setActiveUnit(Unit.moveUnit);
					}
					return true;
				}
			}
		}
		else {
			// select first unit
			Unit.moveUnit = Unit.findUnitById(0);
			Unit.setActiveUnit(Unit.moveUnit);
			return true;
		}
		return false;
	}

	/**
	 * Advances the unit action loop by one step once the wait counter has run out.
	 */
	private void updateState() {
		// A wait of N makes the step below run on the Nth call. With 2, the first call only counts
		// down to 1 and the second reaches 0 and acts. A wait of 1 acts on the same call, and a
		// wait of 0 acts on every call.
		if (cursorCol > 0) {
			// decrement the number of iterations until the next action
			if (--cursorCol > 0) {
				return;
			}
		}

		switch (actionState) {
			case 0:
				selectPlayer(2);
				actionState++;

				// A statusTimer of 3 skips choosing and moving, so the unit ends its action after
				// 2 calls.
				if (Unit.moveUnit.statusTimer == 3) {
					cursorCol = 2;
					actionState = 6;
					break;
				}
				break;

			case 1:
				chooseTarget(Unit.moveUnit);
				actionState++;
				break;

			// if a target cell was chosen, compute the path to it
			case 2:
				// A target of -1, or a cell whose pendingAction entry is not positive, means no
				// move. The unit then waits 2 calls and ends its action.
				if (lastCellX < 0 || lastCellY < 0 || Unit.pendingAction[lastCellY][lastCellX] <= 0) {
					cursorCol = 2;
					actionState = 6;
					break;
				}
				Unit.moveCursor(lastCellX, lastCellY);
				pathCells = findPath(Unit.moveUnit.gridX, Unit.moveUnit.gridY, lastCellX, lastCellY);
				cursorCol = 10;
				actionState++;
				break;

			// waits for movement to complete
			case 3:
				// While the move is unfinished the state stays at 3 and is retried on the next
				// call, since the wait counter is then 0.
				if (tryFinishMove()) {
					cursorCol = 5;
					actionState++;
					// Spear units never enter the battle steps. Every third turn they act on the
					// allies found, and in all cases they end after 4 calls.
					if (Unit.moveUnit.isSpearWeapon()) {
						if (Unit.isEveryThirdTurn()) {
							candidateCells = findAllies(Unit.moveUnit, true);
							processTargets(Unit.moveUnit, candidateCells);
						}
						cursorCol = 4;
						actionState = 6;
						break;
					}

					// Without a linked unit there is nothing to fight, so the unit ends its
					// action. Otherwise step 4 follows after 5 calls.
					if (Unit.moveUnit.linkedUnit == null) {
						cursorCol = 6;
						actionState = 6;
						break;
					}
				}
				break;

			case 4:
				// Checked again here so step 5 can read linkedUnit without a null test.
				if (Unit.moveUnit.linkedUnit == null) {
					cursorCol = 4;
					actionState = 6;
					break;
				}
				// Stays true through the wait before step 5, which clears it.
				battleActive = true;
				Unit.setActiveUnit(Unit.moveUnit.linkedUnit);
				cursorCol = 10;
				actionState++;
				break;

			case 5:
				battleActive = false;
				// Shield units act on the cells around the linked unit instead of fighting it.
				if (Unit.moveUnit.isShieldWeapon()) {
					candidateCells = findNeighbors(Unit.moveUnit, Unit.moveUnit.linkedUnit.gridX, Unit.moveUnit.linkedUnit.gridY);
					processTargets(Unit.moveUnit, candidateCells);
				} else {
					// The screen switch and transition run only once the canvas is ready; the
					// battle round runs either way.
					if (canvasReady) {
						changeScreen((byte) 19);
						startScrollDown();
					}
					runBattleRound(false, Unit.moveUnit, Unit.moveUnit.linkedUnit);
				}
				cursorCol = 4;
				actionState++;
				break;

			case 6:
				// Status 7 marks the unit as having acted, and selectNextUnit skips units that
				// carry it.
				cursorCol = 2;
				Unit.moveUnit.addStatus((byte) 7);
				// process next unit in the queue
				advanceQueue();
				break;

			default:
				break;
		}
	}

	/**
	 * Moves on to the next unit in {@link #actionQueue}; when all have acted, switches state
	 * and runs the stage events.
	 */
	public final void advanceQueue() {
		// Clears the target so the next unit's step 2 cannot reuse this unit's cell.
		lastCellY = lastCellX = -1;
		actionState = 0;
		playerIndex++;

		// reached the end of the queue
		if (playerIndex == actionQueue.size()) {
			// Once every queued unit has acted, the index wraps to the first unit and the loop
			// hands over to state 13 before the stage's scripted units are added.
			playerIndex = 0;
			cursorCol = 0;
			setState((byte) 13);
			loadStageAssets();
		}
	}

	/**
	 * Spawns the extra units and entries scripted for the current stage and turn.
	 */
	public final void loadStageAssets() {
		if (filterMode == 1) {
			if (difficulty >= 6 && difficulty <= 8) {
				Unit.cloneUnitAt(Unit.findUnitById(70), 5, 19);
				Unit.cloneUnitAt(Unit.findUnitById(70), 14, 19);
				if (difficulty == 6) {
					Display.addEntry(74, 25, -1);
					Display.addEntry(97, 26, -1);
				}
			}
		} else if (filterMode == 2) {
			if (difficulty == 4) {
				Display.addUnitEntry(0, 6, Unit.findUnitById(100));
				Display.addEntry(100, 41, -1);
			}
			if (difficulty == 8) {
				Display.addUnitEntry(0, 6, Unit.findUnitById(70));
				Display.addUnitEntry(0, 6, Unit.findUnitById(71));
				Display.addUnitEntry(0, 6, Unit.findUnitById(72));

				Display.addEntry(70, 44, -1);
				Display.addEntry(100, 45, -1);
				Display.addFixedEntry(0, 3, Unit.findUnitById(100));
			}
		} else if (filterMode == 4) {
			if (difficulty == 3 || difficulty == 4) {
				Unit.cloneUnitAt(Unit.findUnitById(70), 8, 19);
				Unit.cloneUnitAt(Unit.findUnitById(70), 9, 19);
			}
		} else if (filterMode == 5) {
			if (difficulty == 2 || difficulty == 4 || difficulty == 6) {
				Unit.cloneUnitAt(Unit.findUnitById(26), 8, 1);
				Unit.cloneUnitAt(Unit.findUnitById(27), 8, 2);
				Unit.cloneUnitAt(Unit.findUnitById(28), 6, 2);
				Unit.cloneUnitAt(Unit.findUnitById(29), 5, 2);
				Unit.cloneUnitAt(Unit.findUnitById(30), 5, 14);
				Unit.cloneUnitAt(Unit.findUnitById(31), 6, 14);
				Unit.cloneUnitAt(Unit.findUnitById(32), 7, 14);
				Unit.cloneUnitAt(Unit.findUnitById(33), 8, 14);
			}
		} else if (filterMode == 6) {
			if (difficulty >= 1 && difficulty <= 2) {
				Unit.cloneUnitAt(Unit.findUnitById(70), 19, 15);
				Unit.cloneUnitAt(Unit.findUnitById(71), 19, 16);
				Unit.cloneUnitAt(Unit.findUnitById(72), 19, 17);
			}
		} else if (filterMode == 9 && difficulty >= 10) {
			Unit.cloneUnitAt(Unit.findUnitById(Game.randomInRange(20, 47)), 1, 1);
			Unit.cloneUnitAt(Unit.findUnitById(Game.randomInRange(50, 58)), 1, 2);
			Unit.cloneUnitAt(Unit.findUnitById(Game.randomInRange(20, 47)), 18, 1);
			Unit.cloneUnitAt(Unit.findUnitById(Game.randomInRange(50, 58)), 18, 2);
		}
		// Runs after all clones so the index and the heap include the new units.
		Unit.rebuildUnitIndex();
		Unit.sortUnitHeap();
	}

	/** Starts the scroll-up transition by enabling {@link #fadingOut} and resetting {@link #fadeWidth}/{@link #animFrame}. */
	public final void startScrollUp() {
		fadingOut = true;
		fadeWidth = screenWidth;
		animFrame = 0;
	}

	/** Starts the scroll-down transition by enabling {@link #fadingIn} and resetting {@link #fadeWidth}/{@link #animFrame}. */
	public final void startScrollDown() {
		fadingIn = true;
		fadeWidth = 0;
		animFrame = 0;
	}

	/** Shrinks {@link #fadeWidth} with growing speed until it reaches zero. */
	public final void updateScrollUp() {
		if (!fadingOut) {
			return;
		}
		int step = animFrame++;
		// Shift binds weaker than multiplication, so this subtracts step squared. From 128 the
		// width runs 128, 127, 123, 114, 98, 73, 37, then -12, which is clamped, so the transition
		// ends on the eighth call.
		fadeWidth -= 2 * step * step >> 1;

		if (fadeWidth < 0) {
			fadingOut = false;
			fadeWidth = 0;
		}
	}

	/** Grows {@link #fadeWidth} with growing speed until it reaches the screen width. */
	public final void updateScrollDown() {
		if (!fadingIn) {
			return;
		}
		int step = animFrame++;
		// Adds step squared each call. The running total 0, 1, 5, 14, 30, 55, 91, 140 first
		// exceeds a 128-pixel screen on the eighth call, which clamps it to the screen width.
		fadeWidth += 2 * step * step >> 1;

		if (fadeWidth > screenWidth) {
			fadingIn = false;
			fadeWidth = screenWidth;
		}
	}

	/** Builds the info lists of the active unit: stats, actions and abilities. */
	public final void buildInfoMenu() {
		Unit unit;
		if ((unit = Unit.moveUnit) == null) {
			return;
		}
		int len = 0;
		// The panel is at least two text rows plus 18 pixels tall, and the list below gets the
		// rest of the screen.
		cursorRow = 43;
		if (cursorRow < lineHeight * 2 + 18) {
			cursorRow = lineHeight * 2 + 18;
		}
		scrollX = shakeY = 0;
		hasIcons = hasLabels = false;

		int len2 = unit.actions.size();
		int len3 = unit.abilities.size();

		// Entry 0 is a heading, followed by actions and then abilities, each named by text index
		// id + 166.
		itemNames = new String[len = len2 + len3 + 1];
		itemNames[0] = Text.getString(26);
		for (int i = 0; i < len2; i++) {
			byte[] action = (byte[]) unit.actions.elementAt(i);
			itemNames[i + 1] = Text.strings[action[0] + 166];
		}
		for (int i = 0; i < len3; i++) {
			byte[] ability = (byte[]) unit.abilities.elementAt(i);
			itemNames[i + 1 + len2] = Text.strings[ability[0] + 166];
		}
		fillInfoArray((byte) 1, Unit.moveUnit);
		fillInfoArray((byte) 0, Unit.moveUnit);
		fillInfoArray((byte) 2, Unit.moveUnit);
		initScrollLimit(-1, screenHeight - cursorRow, 0);
	}

	/**
	 * Fills one of the info string arrays from the unit's data.
	 *
	 * @param mode which array to build: 1 stats, 0 combat values, 2 action/ability counts,
	 *             3 and 4 battle forecast against the linked unit
	 * @param unit unit to read from
	 */
	public final void fillInfoArray(byte mode, Unit unit) {
		if (unit == null) {
			return;
		}
		byte[] action;
		Vector tmp = new Vector();
		if (mode == 1) {
			tmp.addElement(String.valueOf(unit.strength));
			tmp.addElement(String.valueOf(unit.luck));
			tmp.addElement(String.valueOf(unit.defense));
			tmp.addElement(String.valueOf(unit.speed));
			tmp.addElement(String.valueOf(unit.magic));
			tmp.addElement(String.valueOf(unit.skill));
			tmp.addElement(String.valueOf(unit.maxMp));

			infoLabels = new String[tmp.size()];
			tmp.copyInto(infoLabels);
		}
		else if (mode == 0) {
			byte weapId = unit.weaponId;
			// Weapon type 2 shows "-" for attack and defense, so the list keeps the same length.
			if (unit.getWeaponType() == 2) {
				tmp.addElement("-");
				tmp.addElement("-");
			}
			else {
				tmp.addElement(String.valueOf(Unit.getAttackPower(unit, false)));
				tmp.addElement(String.valueOf(Unit.getDefenseScore(unit)));
			}

			tmp.addElement(String.valueOf(Unit.getMagicScore(unit)));
			tmp.addElement(String.valueOf(Unit.getEvasionScore(unit)));

			// Equal base values show once, a base speed of 100 shows "-", and otherwise both
			// values show on two lines.
			if (Unit.getBaseDefense(weapId) == Unit.getBaseSpeed(weapId)) {
				tmp.addElement(String.valueOf(Unit.getBaseDefense(weapId)));
			} else if (Unit.getBaseSpeed(weapId) == 100) {
				tmp.addElement("-");
			} else {
				tmp.addElement(String.valueOf(Unit.getBaseDefense(weapId)) + "\n" + String.valueOf(Unit.getBaseSpeed(weapId)));
			}

			infoValues = new String[tmp.size()];
			tmp.copyInto(infoValues);
		}
		else if (mode == 2) {
			int len3 = unit.actions.size();
			int len4 = unit.abilities.size();

			for (int i = 0; i < len3; i++) {
				action = (byte[]) unit.actions.elementAt(i);
				tmp.addElement(String.valueOf(action[1]));
			}
			for (int i = 0; i < len4; i++) {
				action = (byte[]) unit.abilities.elementAt(i);
				tmp.addElement(String.valueOf(action[1]));
			}
			classNames = new String[tmp.size()];
			tmp.copyInto(classNames);
		}
		else if (mode == 3 || mode == 4) {
			// Modes 3 and 4 read linkedUnit, which must be set; the null check above covers only
			// unit itself.
			Unit other = unit.linkedUnit;
			int evasionScore;
			int num2;
			int num4;
			int speedScore;

			int weaponType = other.getWeaponType();
			int hitScore = Unit.getHitRate(unit, other);

			// Which score counts as evasion depends on the opponent's weapon type, and type 2
			// gives 0.
			switch (weaponType) {
				case 0:
				case 1:
					evasionScore = Unit.getDodgeScore(unit);
					break;
				case 2:
					evasionScore = 0;
					break;
				default:
					evasionScore = Unit.getHitScore(unit);
					break;
			}

			num2 = Unit.getDefenseScore(unit);
			weaponType = unit.getWeaponType();

			switch (weaponType) {
				case 0:
				case 1:
					num4 = Unit.getPhysicalPower(unit, false);
					break;
				case 2:
					num4 = Unit.getEvadeScore(unit, false);
					break;
				default:
					num4 = Unit.getEvadeScore(unit, false);
					break;
			}

			speedScore = Unit.getSpeedScore(unit);

			tmp.addElement(String.valueOf(num4));
			tmp.addElement(String.valueOf(evasionScore));
			tmp.addElement(String.valueOf(hitScore));
			tmp.addElement(String.valueOf(num2));
			tmp.addElement(String.valueOf(speedScore));

			// Both modes build the same five values in the same order. Mode 3 stores them as
			// labels and mode 4 as values.
			if (mode == 3) {
				infoLabels = new String[tmp.size()];
				tmp.copyInto(infoLabels);
			}
			else if (mode == 4) {
				infoValues = new String[tmp.size()];
				tmp.copyInto(infoValues);
			}
		}
	}

	/**
	 * Sets the list viewport and computes {@link #listScrollRange} from the number of pages
	 * the chosen list needs.
	 *
	 * @param x    viewport width, or -1 for the screen width
	 * @param h    viewport height, or -1 for the screen height
	 * @param mode list to measure: 0 root labels, 1 second labels, 2 item names
	 */
	public final void initScrollLimit(int x, int h, int mode) {
		if (mode < 0) {
			return;
		}
		// listViewHeight receives the width and listMaxScroll the height, whatever their names
		// say.
		if (x == -1) {
			listViewHeight = screenWidth;
		} else {
			listViewHeight = x;
		}
		if (h == -1) {
			listMaxScroll = screenHeight;
		} else {
			listMaxScroll = h;
		}
		// picks the appropriate array based on the mode
		int len = 0;
		if (mode == 0) {
			len = resources.rootLabels.length;
		} else if (mode == 1) {
			len = resources.secondLabels.length;
		} else if (mode == 2) {
			len = itemNames.length;
		}
		// number of pages times the viewport width
		if (len % ((listMaxScroll - 18) / lineHeight) != 0) {
			// Rows per page are (height - 18) / lineHeight, and a partial page counts as a whole
			// one. With lineHeight 13, height 85 and 12 entries there are 5 rows and 3 pages, so
			// the range is 3 * 128 = 384. The height must leave at least one row, or the modulo
			// above divides by zero and throws ArithmeticException.
			listScrollRange = listViewHeight * (len / ((listMaxScroll - 18) / lineHeight) + 1);
		} else {
			listScrollRange = listViewHeight * (len / ((listMaxScroll - 18) / lineHeight));
		}
	}

	/**
	 * Loads the terrain grid of the given level from resource "m" + id.
	 */
	public static final void loadMap(int levelId) throws Exception {
		DataInputStream dataStream = null;
		// Resource layout is one byte of columns, one byte of rows, then rows * columns tile
		// bytes, row by row. readByte is signed, so tile values above 127 read as negative.
		mapCols = (dataStream = new DataInputStream(openResource("m" + levelId))).readByte();
		mapRows = dataStream.readByte();

		map = null;
		// The map and Unit.pendingAction are sized alike, so both are indexed [row][column] with
		// the same bounds.
		map = new byte[mapRows][mapCols];
		// allocate the movement buffer as well
		Unit.pendingAction = new byte[mapRows][mapCols];

		int i, j;
		for (i = 0; i < mapRows; i++) {
			for (j = 0; j < mapCols; j++) {
				map[i][j] = dataStream.readByte();
			}
		}
		// Cells count as 24 pixels here, so 20 columns give a 480-pixel map width.
		mapPixelWidth = mapCols * 24;
		bottomPadding = mapRows * 24;

		dataStream.close();
	}

	/**
	 * Loads the level's unit records from resource "p" + id.
	 */
	public static final void loadPathData(int levelId) throws Exception {
		DataInputStream dataStream;
		Unit.readRecordsFrom(dataStream = new DataInputStream(openResource("p" + levelId)));
		dataStream.close();
	}

	/**
	 * Checks if the selected menu entry is the given string.
	 *
	 * @param item index into {@code Text.strings}
	 * @return true if the current selection shows that string
	 */
	public final boolean isMenuItem(int item) {
		// Menus leave out entries depending on the unit, so an index does not identify a command.
		// Comparing the shown text does.
		return labels[selectedIndex].equals(Text.strings[item]);
	}

	/**
	 * Advances cursor selection within the current label list.
	 *
	 * @param len   list length
	 * @param delta steps to move (+/-)
	 */
	public final void moveMenuIndex(int len, int delta) {
		// Adding len keeps the sum non-negative for steps down to -len; for example, length 4,
		// index 0 and delta -1 give 3. The result is stored in a byte, so it only holds indexes up
		// to 127. An empty list throws ArithmeticException.
		selectedIndex = (byte) ((selectedIndex + len + delta) % len);
	}

	/**
	 * Moves {@link #selectedIndex} to the next/previous entry in the current menu.
	 *
	 * @param delta steps to move (wrap-around handled by {@link #moveMenuIndex(int, int)})
	 */
	public final void stepMenuIndex(int delta) {
		moveMenuIndex(labels.length, delta);
	}

	/**
	 * Builds a menu list by type.
	 *
	 * @param menuType which list to build
	 * @param popup    true to show it in a box
	 */
	public final void buildMenuList(byte menuType, boolean popup) {
		Vector tmp = new Vector();
		switch (menuType) {
			case 1: {
				int length = resources.modeLabels.length;
				for (int i = 0; i < length; i++) {
					tmp.addElement(resources.modeLabels[i]);
				}
				break;
			}
			case 4: {
				int length = resources.sideLabels.length;
				for (int i = 0; i < length; i++) {
					tmp.addElement(resources.sideLabels[i]);
				}
				break;
			}
			default:
				break;
		}
		// Types other than 1 and 4 leave labels empty.
		labels = new String[tmp.size()];
		tmp.copyInto(labels);
		if (popup) {
			showMenuBox(10, 10, 100, 100, labels, null, -1, -1, -1, -1, null);
		}
	}

	/**
	 * Computes the maximum rendered width among {@link #labels} entries.
	 *
	 * @return max pixel width required to render all labels
	 */
	public final int maxMenuWidth() {
		int maxW = 0;
		int strW;
		for (int i = 0, length = labels.length; i < length; i++) {
			if ((strW = font.stringWidth(labels[i])) > maxW) {
				maxW = strW;
			}
		}
		return maxW;
	}

	/**
	 * Builds {@link #labels} for the unit's current command menu, chosen by {@code Unit.menuMode}.
	 */
	public final void buildItemMenu() {
		Vector tmp = new Vector();
		int i;
		switch (Unit.menuMode) {
			case 1:
				for (i = 0; i < resources.itemLabels.length; i++) {
					tmp.addElement(resources.itemLabels[i]);
				}
				break;

			case 2:
				for (i = 0; i < resources.commandLabels.length; i++) {
					// Text 24 is left out when no goods are reachable, and it is replaced by text
					// 41 for weapon type 2.
					if (resources.commandLabels[i].equals(Text.strings[24])) {
						if (!hasReachableGoods(Unit.moveUnit)) {
							continue;
						}
						if (Unit.moveUnit.getWeaponType() == 2) {
							tmp.addElement(Text.strings[41]);
							continue;
						}
					}
					// this command is only offered where the unit's cell allows it
					if (!resources.commandLabels[i].equals(Text.strings[23])
							|| Unit.moveUnit != null && Display.checkAccess(Unit.moveUnit.gridX, Unit.moveUnit.gridY, true)) {
						tmp.addElement(resources.commandLabels[i]);
					}
				}
				break;

			case 3:
				for (i = 0; i < availableItems.size(); i++) {
					byte[] element = (byte[]) availableItems.elementAt(i);
					tmp.addElement(Text.strings[element[0] + 166]);
				}
				break;

			case 4:
				for (i = 0; i < resources.shopLabels.length; i++) {
					if (resources.shopLabels[i].equals(Text.strings[31])) {
						// Text 31 needs at least one action or ability and a target in range. This
						// check refills candidateCells, replacing whatever was cached there.
						if (Unit.moveUnit.actions.size() + Unit.moveUnit.abilities.size() > 0) {
							// only offered when a target is in range
							candidateCells = findTargetsInRange(Unit.moveUnit, 1, 1, false);
							if (candidateCells != null && candidateCells.size() > 0)
								tmp.addElement(resources.shopLabels[i]);
						}
					}
					else {
						tmp.addElement(resources.shopLabels[i]);
					}
				}
				break;

			case 5:
			case 7:
			case 8:
				for (i = 0; i < availableItems.size(); i++) {
					byte[] element = (byte[]) availableItems.elementAt(i);
					tmp.addElement(Text.strings[element[0] + 166]);
				}
				break;

			case 6:
				for (i = 0; i < Unit.moveUnit.actions.size(); i++) {
					byte[] action = (byte[]) Unit.moveUnit.actions.elementAt(i);
					tmp.addElement(Text.strings[action[0] + 166]);
				}
				break;

			case 9:
				for (i = 0; i < resources.mapLabels.length; i++) {
					tmp.addElement(resources.mapLabels[i]);
				}
				break;

			case 15:
				for (i = 0; i < availableItems.size(); i++) {
					byte[] element = (byte[]) availableItems.elementAt(i);
					tmp.addElement(Text.strings[element[0] + 166]);
				}
				break;

			case 18:
				for (i = 0; i < resources.toolLabels.length; i++) {
					tmp.addElement(resources.toolLabels[i]);
				}
				break;

			default:
				break;
		}
		labels = new String[tmp.size()];
		tmp.copyInto(labels);
	}

	/**
	 * Builds {@link #labels} for the option menu chosen by {@link #menuType}.
	 */
	public final void buildOptionMenu() {
		Vector tmp = new Vector();
		int i;
		switch (menuType) {
			case 2:
				for (i = 0; i < resources.menuLabels.length; i++) {
					tmp.addElement(resources.menuLabels[i]);
				}
				break;

			case 3:
				for (i = 0; i < resources.saveLabels.length; i++) {
					tmp.addElement(resources.saveLabels[i]);
				}
				break;

			case 5:
				// The old list is emptied before the field is pointed at the new set.
				availableItems.removeAllElements();
				availableItems = Unit.getActionSet(filterMode, dialogOpen);
				for (i = 0; i < availableItems.size(); i++) {
					tmp.addElement(Text.strings[getListItemType(i) + 166]);
				}
				break;

			case 6:
			case 11:
				for (i = 0; i < Unit.partyItems.size(); i++) {
					byte[] element = (byte[]) Unit.partyItems.elementAt(i);
					tmp.addElement(Text.strings[element[0] + 166]);
				}
				break;

			case 8:
				for (i = 0; i < resources.mapLabels.length; i++) {
					tmp.addElement(resources.mapLabels[i]);
				}
				break;

			case 10:
				tmp.addElement(Text.getString(45));
				tmp.addElement(Text.strings[choiceIndex + 132]);
				break;

			case 12:
				for (i = 0; i < activeActor.actions.size(); i++) {
					byte[] action = (byte[]) activeActor.actions.elementAt(i);
					tmp.addElement(Text.strings[action[0] + 166]);
				}
				for (i = 0; i < activeActor.abilities.size(); i++) {
					byte[] ability = (byte[]) activeActor.abilities.elementAt(i);
					tmp.addElement(Text.strings[ability[0] + 166]);
				}
				break;

			default:
				break;
		}
		labels = new String[tmp.size()];
		tmp.copyInto(labels);
	}

	/**
	 * Loads an intro/story text and its optional picture and lays out the text region.
	 *
	 * @param textId  story text index, or -1 to clear the text
	 * @param imageId picture index, or -1 for none
	 */
	public final void showIntro(int textId, int imageId) {
		if (textId == -1) {
			Text.lines = null;
			return;
		}
		bgImage = null;
		if (imageId != -1) {
			bgImage = loadImage("intro" + imageId);
		}
		if (bgImage != null) {
			int panelHeight = bgImage.getHeight() + 40;
			// Subtraction binds before the shift, so the panel is centred. A 48-pixel picture
			// gives an 88-pixel panel with top 20, and with 13-pixel rows the bottom is 95 with 6
			// visible rows.
			listTop = screenHeight - panelHeight >> 1;
			if (listTop < 0) {
				listTop = 0;
			}
			listBottom = listTop + panelHeight - lineHeight;
			if (listBottom > screenHeight - lineHeight) {
				listBottom = screenHeight - lineHeight;
			}
			visibleRows = panelHeight / lineHeight;
			if (panelHeight > screenHeight) {
				visibleRows = screenHeight / lineHeight;
			}
		} else {
			listTop = 0;
			listBottom = screenHeight - lineHeight;
			visibleRows = screenHeight / lineHeight;
		}
		// Text drawing starts at the bottom line of the region.
		menuLeft = listBottom;
		firstLine = 0;
		Text.lines = null;
		Text.lines = Text.wrapText(Text.strings[289 + textId], screenWidth, font);
	}

	/**
	 * Sets up a text box and wraps {@code text} into it.
	 *
	 * @param text      box content
	 * @param wrapWidth width to wrap the text to
	 * @param bottom    bottom Y of the text region
	 * @param top       top Y of the text region
	 * @param rows      number of lines shown at once
	 */
	public static final void showTextBox(String text, int wrapWidth, int bottom, int top, int rows) {
		listTop = top;
		listBottom = bottom;
		visibleRows = rows;
		menuLeft = listBottom;
		firstLine = 0;
		menuExtra = wrapWidth;
		Text.lines = null;
		Text.lines = Text.wrapText(text, wrapWidth, font);
		// scrolling is needed when the text has more lines than fit
		if (Text.lines.length > rows) {
			// Set when the wrapped text has more lines than the box shows, so it must scroll;
			// cleared when the text fits.
			endOfTurn = true;
			return;
		}
		endOfTurn = false;
	}

	/**
	 * Wraps {@code text} into the current text box.
	 *
	 * @param text      box content
	 * @param wrapWidth width to wrap the text to
	 */
	public static final void setText(String text, int wrapWidth) {
		// Keeps the region, the row count and endOfTurn from the last showTextBox call.
		menuLeft = listBottom;
		firstLine = 0;
		menuExtra = wrapWidth;
		Text.lines = null;
		Text.lines = Text.wrapText(text, wrapWidth, font);
	}

	/**
	 * Wraps {@code text} into the second text buffer.
	 *
	 * @param text    content
	 * @param columns width to wrap the text to
	 */
	public static final void setSecondText(String text, int columns) {
		// Resets the position and wrap width shared with the main text, even though only
		// secondLines changes.
		menuLeft = listBottom;
		firstLine = 0;
		menuExtra = columns;
		Text.secondLines = null;
		Text.secondLines = Text.wrapText(text, columns, font);
	}
}
