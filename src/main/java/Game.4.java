import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Main game canvas: battle rules, attack and targeting helpers, the screen-state machine,
// the per-screen update and input handlers, the save and load flow, and the camera panning.
public final class Game extends FullCanvas implements Runnable, CommandListener {
	public static short screenWidth = 128;
	public static short screenHeight = 128;
	public static short centerX;
	public static short centerY;
	public static int tileSize = 32;
	static Image backgroundImage;
	static Image[] tileImages;
	static Image[] panelImages = new Image[6];
	static Image frameImage;
	static Image arrowImage;
	static Image logoImage;
	static Image bannerImage;
	static Image[] softKeyImages = new Image[2];
	public static final byte[][] animationFrames = {{3, 3, 1, 9}, {2, 2, 0, 8}, {7, 7, 5, 9}, {6, 6, 4, 8},
			{14, 14, 10, 12}, {13, 13, 10, 11}};
	public static final byte[][] classStats = {{4, 15, 4, 16, 0, 1, 24, 6}, {3, 14, 4, 15, 0, 1, 26, 9},
			{0, 9, 0, 10, 0, 0, 24, 4}, {2, 16, 2, 17, 2, 3, 25, 7}};
	static Image titleImage;
	static Image menuImage;
	static Image campImage;
	static Image[] spriteImages = new Image[5];
	static Image[] effectImages = new Image[16];
	static Image[] iconImages = new Image[4];
	static Image[] playerUnitImages = new Image[13];
	static Image[] enemyUnitImages = new Image[13];
	static Image[] allyUnitImages = new Image[13];
	static Image[] neutralUnitImages = new Image[13];
	static Image[] grayUnitImages = new Image[13];
	public Image[] attackImages = new Image[13];
	public Image[] hitImages = new Image[13];
	public int frameCount;
	public static boolean paused;
	public static boolean soundEnabled = true;
	public static boolean isLoading = false;
	public static final String[] musicNames = {"main_theme", "bg_story", "bg_good", "bg_bad", "battle_good", "camp",
			"victory", "gameover"};
	public static Player[] players;
	public static Player currentPlayer;
	public static boolean[] musicLoaded;
	public static Text text;
	public static String[] labels;
	public static Random random = new Random();
	public static Font font = Font.getDefaultFont();
	public static final int lineHeight = font.getHeight() + 1;
	public static int menuLeft;
	public static int listTop;
	public static int visibleRows;
	public static int firstLine;
	public static byte cancelScreen;
	public static byte screenState;
	public static byte menuType = -1;
	public static byte selectedIndex;
	public static byte prevSelectedItem;
	public static int shakeTimer;
	public static boolean needsRedraw;
	public static boolean hasSave;
	public static boolean battleActive;
	public static boolean cameraLocked;
	public static byte lastSaveType;
	public static byte filterMode;
	public static byte battlePhase;
	public static byte difficulty = 1;
	public static int mapPixelWidth;
	public static int bottomPadding;
	public static int cameraX;
	public static int cameraY;
	public static Vector candidateCells = new Vector();
	public static byte candidateIndex = 0;
	public static int shakeY = 0;
	public static Vector availableItems = new Vector();
	public static boolean hintVisible;
	public static boolean campActive = false;
	public static boolean resetNeeded = true;
	public static ConfirmTexts battleData = new ConfirmTexts();
	public static int pendingDialog = 999;
	public static int cameraZoom;
	public static boolean dirty;
	public static byte choiceIndex;
	public static byte[][] grid = new byte[3][3];

	/**
	 * Stunned or asleep units never roll. Outside the dirty flag, screen 11 always returns true.
	 * Otherwise a 1..100 roll is compared with magic for attack type 2, or with Unit.hitChance for
	 * the rest, so a value of 30 passes on rolls up to 30.
	 */
	public final boolean rollHit(Unit unit) {

		if (unit.isStunned() || unit.isAsleep()) {
			return false;
		}
		if (!dirty && screenState == 11) {
			return true;
		}
		int roll = randomInRange(1, 100);
		if (unit.attackType() == 2) {
			if (roll <= unit.magic) {
				return true;
			}
		} else if (roll <= Unit.hitChance(unit)) {
			return true;
		}
		return false;
	}

	/**
	 * This fires once while resetNeeded is set, and only when either unit is a story unit.
	 * filterMode values without a case show nothing, but they still clear the flag.
	 */
	public final void triggerEvent(Unit attacker, Unit target) {

		if (!resetNeeded) {
			return;
		}
		if (!attacker.isStoryUnit() && !target.isStoryUnit()) {
			return;
		}
		if (filterMode == 0) {
			showDialog(96, 9);
		}
		if (filterMode == 1) {
			showDialog(97, 27);
		}
		if (filterMode == 2) {
			showDialog(100, 43);
		}
		if (filterMode == 4) {
			showDialog(98, 66);
		}
		if (filterMode == 5) {
			showDialog(98, 78);
		}
		if (filterMode == 8) {
			showDialog(100, 97);
		}
		if (filterMode == 9) {
			showDialog(100, 105);
		}
		resetNeeded = false;
	}

	/**
	 * The running total for this exchange is added to currentHp, so defeat is judged on all hits
	 * so far, not on the last hit alone. On a defeat where variant is not 2, enemyKilled keeps its
	 * previous value.
	 */
	public final boolean checkDefeat(Unit target, int damage) {

		if (target.currentHp + damage <= 0) {
			if (target.variant != 2) {
				Display.playerSafe = false;
			} else {
				Display.playerSafe = true;
				Display.enemyKilled = true;
			}
			return true;
		}
		Display.playerSafe = true;
		Display.enemyKilled = false;
		return false;
	}

	/**
	 * Passing canCounter skips every check below. Otherwise the defender answers only when neither
	 * side is asleep or stunned, it is not attack type 2, and the Manhattan distance fits its
	 * weapon range. For example, (2,3) against (4,4) is distance 3, which fails a 1..2 weapon.
	 */
	public final boolean isInAttackRange(Unit attacker, Unit defender, boolean canCounter) {

		if (canCounter) {
			return true;
		}
		if (canRetreat(attacker, defender)) {
			return false;
		}
		if (defender.attackType() == 2) {
			return false;
		}
		if (defender.isAsleep() || defender.isStunned()) {
			return false;
		}
		if (attacker.isAsleep() || attacker.isStunned()) {
			return false;
		}
		int minRange = Unit.minRange(defender.weaponId);
		int maxRange = Unit.maxRange(defender.weaponId);
		int deltaX = Math.abs(attacker.gridX - defender.gridX);
		int deltaY = Math.abs(attacker.gridY - defender.gridY);
		if (deltaX + deltaY < minRange || deltaX + deltaY > maxRange) {
			return false;
		}
		return true;
	}

	/**
	 * Order per round is: attacker hits, defender answers if in range, the attacker follows up if
	 * much faster, then the defender does the same. Damage totals carry across rounds, and any
	 * defeat ends the whole exchange at once.
	 */
	public final void runBattleRound(boolean canCounter, Unit attacker, Unit defender) {

		// The sprites sit 15 px in from the edge. Screens wider than 176 shift them by half the
		// excess, so a width of 240 gives 15 + 32 = 47.
		int posX = 15;
		int move = 0;
		if (screenWidth > 176) {
			posX += screenWidth - 176 >> 1;
		}
		int posY = centerY + 18;
		triggerEvent(attacker, defender);
		int attackerDamage = 0;
		int defenderDamage = 0;
		int rounds = 1;
		if (canCounter) {
			rounds = 20;
		}
		int attackerHits = 1;
		int defenderHits = 1;
		if (attacker.attacksTwice()) {
			attackerHits = 2;
		}
		if (defender.attacksTwice()) {
			defenderHits = 2;
		}
		for (int round = 0; round < rounds; round++) {
			for (int i = 0; i < attackerHits; i++) {
				attackerDamage += resolveAttack(attacker, defender, posX, posY, true);
				// Attack type 2 stops after its first hit, with no defeat check and no reply.
				if (attacker.attackType() == 2) {
					Display.playerSafe = true;
					Display.enemyKilled = false;
					return;
				}
				if (checkDefeat(defender, attackerDamage)) return;
			}
			if (isInAttackRange(attacker, defender, canCounter)) {
				for (int i = 0; i < defenderHits; i++) {
					defenderDamage += resolveAttack(defender, attacker, posX, posY, true);
					if (checkDefeat(attacker, defenderDamage)) return;
				}
			}
			if (Unit.isMuchFaster(attacker, defender)) {
				for (int i = 0; i < attackerHits; i++) {
					attackerDamage += resolveAttack(attacker, defender, posX, posY, true);
					if (checkDefeat(defender, attackerDamage)) return;
				}
			}
			if (Unit.isMuchFaster(defender, attacker) && isInAttackRange(attacker, defender, canCounter)) {
				for (int i = 0; i < defenderHits; i++) {
					defenderDamage += resolveAttack(defender, attacker, posX, posY, true);
					if (checkDefeat(attacker, defenderDamage)) return;
				}
			}
		}
	}

	/**
	 * If no target is linked, the first target becomes the linked one. The linked unit fights one
	 * full round first. Then every target, the linked one included, gets an extra queued attack
	 * that can never be critical.
	 */
	public final void processTargets(Unit attacker, Vector targets) {

		if (targets == null || targets.size() <= 0) {
			return;
		}
		if (Unit.moveUnit.linkedUnit == null) {
			Unit.moveUnit.linkedUnit = (Unit) targets.elementAt(0);
		}
		runBattleRound(false, Unit.moveUnit, Unit.moveUnit.linkedUnit);
		int sideOffset = 0;
		int posY = centerY + 18;
		Unit target = null;
		for (int i = 0; i < targets.size(); i++) {
			resolveAttack(attacker, (Unit) targets.elementAt(i), 15, posY, false);
		}
	}

	/**
	 * Weapon 0 returns before anything is queued, so that attack shows no animation. A critical
	 * can only be rolled when isCounter is true, and a critical always connects.
	 */
	public final int resolveAttack(Unit attacker, Unit defender, int posX, int posY, boolean isCounter) {

		if (attacker.weaponId == 0) {
			return 0;
		}
		boolean isCritical = false;
		int displayOffset = 0;
		if (isCounter) {
			isCritical = rollHit(attacker);
		}
		boolean connected;
		if (isCritical) {
			connected = true;
		} else {
			connected = rollSuccess(attacker, defender);
		}
		int damage = 0;
		if (connected) {
			damage = Unit.calcDamage(attacker, defender, isCritical);
		}
		Display display = null;
		if (isCounter) {
			attacker.setAnimFrame(0);
			display = new Display((byte) 28);
		} else {
			display = new Display((byte) 29);
		}
		Display.queue.addElement(display);
		display.damage = damage;
		display.attacker = attacker;
		display.defender = defender;
		display.hit = connected;
		display.critical = isCritical;
		display.attackType = (byte) attacker.attackType();
		Display.originX = posX;
		Display.originY = posY;
		// On screen 19 the sides are mirrored so variant 2 always stands on the right. On a
		// 128-wide screen with posX 15, that unit sits at 113 and the other at 15.
		if (screenState == 19) {
			if (attacker.variant != 2) {
				attacker.pixelX = posX;
				defender.pixelX = screenWidth - posX;
				attacker.pixelY = posY;
				defender.pixelY = posY;
			} else {
				attacker.pixelX = screenWidth - posX;
				defender.pixelX = posX;
				attacker.pixelY = posY;
				defender.pixelY = posY;
			}
		}
		return damage;
	}

	public final void setState(byte state) {

		battleActive = false;
		switch (Unit.lastSlot) {
			case 14:
				battleActive = false;
				break;
			default:
				break;
		}
		resetSelection();
		clearCommands();
		// Unit.lastSlot must hold the new state before the switch, because drawPanel picks its
		// layout from it. The state being left goes to Unit.spareCode.
		Unit.spareCode = Unit.lastSlot;
		Unit.lastSlot = state;
		switch (state) {
			case 0:
				hasSave = true;
				// Commands are only set here when battlePhase is 0.
				if (battlePhase == 0) {
					setCommands(Text.get(6), null);
					return;
				}
				break;
			case 1:
			case 9:
				drawPanel(10, 0);
				hasSave = false;
				setCommands(Text.get(6), Text.get(9));
				return;
			case 2:
				hasSave = false;
				hintVisible = false;
				drawPanel(0, 10);
				setCommands(Text.get(6), Text.get(9));
				return;
			case 3:
				hasSave = false;
				drawPanel(0, 10);
				buildList();
				hintVisible = false;
				setCommands(Text.get(6), Text.get(9));
				return;
			case 4:
				hasSave = false;
				drawPanel(0, 10);
				setCommands(Text.get(6), Text.get(9));
				return;
			case 5:
				selectedIndex = 0;
				buildList();
				hasSave = false;
				drawPanel(0, 10);
				hintVisible = false;
				setCommands(Text.get(6), Text.get(9));
				return;
			case 6:
				hasSave = false;
				drawPanel(0, 10);
				availableItems.removeAllElements();
				for (int i = 0; i < Unit.moveUnit.actions.size(); i++) {
					byte[] action = (byte[]) Unit.moveUnit.actions.elementAt(i);
					availableItems.addElement(action);
				}
				buildList();
				hintVisible = false;
				setCommands(Text.get(6), Text.get(9));
				return;
			case 7:
			// Actions are listed before abilities, so indexes below the action count select
			// actions.
			case 8: {
				availableItems.removeAllElements();
				for (int i = 0; i < Unit.moveUnit.actions.size(); i++) {
					byte[] action = (byte[]) Unit.moveUnit.actions.elementAt(i);
					availableItems.addElement(action);
				}
				for (int i = 0; i < Unit.moveUnit.abilities.size(); i++) {
					byte[] ability = (byte[]) Unit.moveUnit.abilities.elementAt(i);
					availableItems.addElement(ability);
				}
				StringBuffer buffer = new StringBuffer();
				buffer.append("ST_MENU_GOODS=").append(availableItems.size());
				buffer.toString();
				selectedIndex = 0;
				buildList();
				hasSave = false;
				drawPanel(0, 10);
				hintVisible = false;
				setCommands(Text.get(6), Text.get(9));
				return;
			}
			case 10:
			case 16:
			case 17:
				hasSave = true;
				setCommands(Text.get(6), Text.get(9));
				return;
			case 11:
				hasSave = false;
				return;
			case 12: {
				hasSave = false;
				battleActive = true;
				int minRange = Unit.minRange(Unit.moveUnit.weaponId);
				int maxRange = Unit.maxRange(Unit.moveUnit.weaponId);
				int targetType;
				// Attack type 2 searches with the last flag false and all others with it true. The
				// first candidate is preselected so the cursor starts on a unit.
				if ((targetType = Unit.moveUnit.attackType()) == 2) {
					candidateCells = findTargetsInRange(Unit.moveUnit, minRange, maxRange, false);
				} else {
					candidateCells = findTargetsInRange(Unit.moveUnit, minRange, maxRange, true);
				}
				if (candidateCells != null && candidateCells.size() > 0) {
					Unit.moveUnit.linkedUnit = (Unit) candidateCells.elementAt(0);
					candidateIndex = 0;
				}
				setCommands(Text.get(6), Text.get(9));
				return;
			}
			case 13:
				hasSave = false;
				needsRedraw = false;
				return;
			case 14:
				hasSave = false;
				battleActive = true;
				cameraLocked = false;
				setScroll(-centerX, 0);
				fillInfoArray((byte) 3, Unit.moveUnit);
				fillInfoArray((byte) 4, Unit.moveUnit.linkedUnit);
				setCommands(Text.get(6), Text.get(9));
				return;
			case 15:
				hasSave = false;
				availableItems.removeAllElements();
				for (int i = 0; i < Unit.moveUnit.linkedUnit.actions.size(); i++) {
					byte[] action = (byte[]) Unit.moveUnit.linkedUnit.actions.elementAt(i);
					availableItems.addElement(action);
				}
				selectedIndex = 0;
				buildList();
				drawPanel(0, 10);
				hintVisible = false;
				setCommands(Text.get(6), Text.get(9));
				return;
			case 18:
				drawPanel(10, 0);
				hasSave = false;
				setCommands(Text.get(6), null);
				return;
			case 20:
				hasSave = false;
				battleActive = true;
				// Range 1..1 limits the candidates to the four adjacent cells.
				candidateCells = findTargetsInRange(Unit.moveUnit, 1, 1, false);
				if (candidateCells != null && candidateCells.size() > 0) {
					Unit.moveUnit.linkedUnit = (Unit) candidateCells.elementAt(0);
					candidateIndex = 0;
				}
				setCommands(Text.get(6), Text.get(9));
				return;
			default:
				hasSave = false;
				break;
		}
	}

	/**
	 * Centered menus are at least centerX wide. They grow to fit the text, but only while that
	 * still fits on screen. Side menus go 5 px from the right edge when the unit's on-screen x is
	 * past centerX, otherwise 5 px from the left. For example, width 60 on a 128 screen gives x
	 * 63.
	 */
	public final void drawPanel(int max, int min) {

		setScroll(max, min);
		buildItemMenu();
		int width = maxMenuWidth() + 8;
		int minWidth = 0;
		int top = 0;
		int left = 0;
		int right = 0;
		Unit current = Unit.moveUnit;
		switch (Unit.lastSlot) {
			case 1:
			case 9:
			case 15:
			case 18: {
				int menuWidth = centerX;
				if (width < screenWidth && width > menuWidth) {
					menuWidth = width;
				}
				short menuHeight = centerY;
				int menuY = centerY >> 1;
				openTextMenu(screenWidth - menuWidth >> 1, menuY, menuWidth, menuHeight, labels, null, -1, -1, -1, -1, null);
				return;
			}
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8: {
				int menuX;
				if (current.pixelX + cameraX > centerX) {
					menuX = screenWidth - width - 5;
				} else {
					menuX = 5;
				}
				openTextMenu(menuX, 5, width, centerY, labels, null, -1, -1, -1, -1, null);
				break;
			}
			default:
				break;
		}
	}

	public final void drawInfoBox(int menuY, boolean onRight) {

		int offset = 0;
		// The top is held below two text lines, and the height shrinks by the same shift. With
		// lineHeight 14 the floor is 30, so a menuY of 20 loses 10 px.
		if (menuY < 2 * lineHeight + 2) {
			offset = 2 * lineHeight + 2 - menuY;
			menuY = 2 * lineHeight + 2;
		}
		buildOptionMenu();
		int width = maxMenuWidth() + 8;
		int minWidth = 0;
		int top = 0;
		int left = 0;
		int right = 0;
		int menuPixelX;
		int menuPixelY;
		int menuWidth;
		int menuHeight;
		if (!onRight) {
			menuPixelX = screenWidth - width - 4;
			menuPixelY = menuY + 2;
			menuWidth = width;
			if (campImage == null) {
				menuHeight = centerY - 4;
			} else {
				menuHeight = campImage.getHeight() - 4;
			}
		} else {
			menuPixelX = 4;
			menuPixelY = menuY + 2;
			menuWidth = width;
			if (campImage == null) {
				menuHeight = centerY - 4;
			} else {
				menuHeight = campImage.getHeight() - 4;
			}
		}
		menuHeight -= offset;
		// This trims the height so the box ends above the bottom command line.
		if (menuY + menuHeight > screenHeight - lineHeight - 4) {
			menuHeight = screenHeight - lineHeight - 4 - menuY;
		}
		switch (menuType) {
			case 2:
			case 8:
				openTextMenu(menuPixelX, menuPixelY, menuWidth, menuHeight, labels, null, -1, -1, -1, -1, null);
				break;
			case 3:
				openTextMenu(menuPixelX, menuPixelY, menuWidth, menuHeight, labels, null, -1, -1, -1, -1, null);
				break;
			case 5:
			case 6:
				if (menuWidth < centerX) {
					menuWidth = centerX;
				}
				openTextMenu(menuPixelX, menuPixelY, menuWidth, menuHeight, labels, null, -1, -1, -1, -1, null);
				break;
			case 10:
			case 11:
			case 12:
				openTextMenu(screenWidth - width >> 1, menuPixelY, width, menuHeight, labels, null, -1, -1, -1, -1, null);
				break;
			default:
				break;
		}
	}

	public final void loadBattleBackground() {

		// The collector runs before the large background image is loaded.
		System.gc();
		if (cancelScreen == 7) {
			bannerImage = loadImage("fight_bg2");
		} else {
			byte terrain;
			if (Unit.moveUnit.linkedUnit != null) {
				if ((terrain = terrainType(Unit.moveUnit.linkedUnit.gridX, Unit.moveUnit.linkedUnit.gridY)) == 2) {
					bannerImage = loadImage("fight_bg2");
				} else if (isSpecialStage()) {
					bannerImage = loadTintedImage("fight_bg1", 14);
				} else {
					bannerImage = loadImage("fight_bg1");
				}
			} else {
				bannerImage = loadImage("fight_bg1");
			}
		}
		changeScreen((byte) 12);
		startScrollUp();
	}

	public final void updateTurn() {

		if (Unit.boardLocked) {
			// While the board is locked, the shake decays 10 px per frame before key 16 pages the
			// text two lines at a time. Reaching the end unlocks the board.
			if (shakeY > 0) {
				shakeY -= 10;
				if (shakeY < 0) shakeY = 0;
				return;
			}
			if (isKeyHeld(16)) {
				if (firstLine + 2 >= Text.lines.length) {
					Unit.boardLocked = false;
					setScroll(0, 50);
				} else {
					firstLine += 2;
				}
			}
		} else {
			if (shakeY > 0) {
				shakeY -= 12;
				if (shakeY < 0) shakeY = 0;
				return;
			}
			// Queued displays are processed one per frame from the front. The turn only finishes
			// once the queue is empty.
			int cnt = Display.queue.size();
			if (cnt <= 0) {
				Unit unit;
				if (campActive) {
					Unit.setUnitPosition(unit = Unit.findUnitById((int) choiceIndex), unit.gridX, unit.gridY);
					Unit.gameOver = unit.currentHp > 0;
					Unit.revive(unit);
					applyItem(unit);
					changeScreen((byte) 7);
					setScreen((byte) 15);
					if (Unit.gameOver) {
						Unit.difficulty = Unit.funds + Unit.spawnScore;
						showTextBox(Text.get(87) + String.valueOf(Unit.spawnScore), screenWidth - 18, -1, -1, 2);
					} else {
						Unit.difficulty = Unit.funds;
						showTextBox(Text.get(88), screenWidth - 18, -1, -1, 2);
					}
				} else {
					Unit.setUnitPosition(Unit.moveUnit, Unit.moveUnit.gridX, Unit.moveUnit.gridY);
					Unit.setUnitPosition(Unit.moveUnit.linkedUnit, Unit.moveUnit.linkedUnit.gridX, Unit.moveUnit.linkedUnit.gridY);
					Unit.moveUnit.setStatus((byte) 7);
					Unit.setActiveUnit(Unit.moveUnit);
					if (Display.victim.currentHp <= 0) {
						Display.victim.alive = true;
						Display.spawnEffect(3, Display.victim.pixelX, Display.victim.pixelY + 24, 0, Display.victim.unitId);
						if (Display.victim.variant == 2) {
							checkStageAdvance(Display.victim, Display.killer);
						}
					}
					Display.reset();
					applyItem(Unit.moveUnit);
					changeScreen((byte) 11);
					setState((byte) 0);
				}
			} else {
				Display.process((Display) Display.queue.firstElement());
			}
		}
	}

	public final void updateScroll() {

		// The text scrolls one pixel per frame. When menuLeft drops below listTop it wraps by one
		// lineHeight and the next line starts. For example, listTop 40, lineHeight 14 and menuLeft
		// 39 give 53.
		menuLeft--;
		if (menuLeft < listTop) {
			menuLeft = listTop + lineHeight - (listTop - menuLeft);
			firstLine++;
		}
		// After the last line, the image and text are released before leaving for screen 4.
		if (firstLine >= Text.lines.length) {
			backgroundImage = null;
			Text.lines = null;
			System.gc();
			changeScreen((byte) 4);
		}
	}

	public final void handleBattleInput() {

		if (isKeyHeld(1024) || isKeyHeld(16)) {
			if (screenState != 23) {
				changeScreen((byte) 33);
			} else if (grid[selectedIndex][0] != 0) {
				changeScreen((byte) 21);
			}
		} else if (isKeyHeld(4)) {
			moveMenuIndex(3, -1);
		} else if (isKeyHeld(8)) {
			moveMenuIndex(3, 1);
		} else if (isKeyHeld(2048)) {
			if (screenState == 22) {
				changeScreen((byte) 11);
				setState((byte) 0);
			} else {
				changeScreen(cancelScreen);
			}
		}
	}

	public final void updateStoryScreen() {

		// Input is ignored until shakeTimer passes 450. A pendingDialog of 999 means nothing is
		// pending.
		if (shakeTimer <= 450) {
			shakeTimer++;
			return;
		}
		if (isKeyHeld(2048)) {
			battleData.reset();
			showTextBox(ConfirmTexts.defeatText, screenWidth - 2, 30,
					screenHeight - 10, (screenHeight - 40) / lineHeight);
			changeScreen((byte) 30);
			return;
		}
		if (pendingDialog == 999) {
			return;
		}
		switch (pendingDialog) {
			case -1:
				showTextBox(ConfirmTexts.defeatText, screenWidth - 2, 30,
						screenHeight - 10, (screenHeight - 40) / lineHeight);
				changeScreen((byte) 30);
				break;
			case 99:
				showTextBox(ConfirmTexts.victoryText, screenWidth - 2, 30,
						screenHeight - 10, (screenHeight - 40) / lineHeight);
				changeScreen((byte) 30);
				break;
			case 0:
				changeScreen((byte) 20);
				break;
			default:
				break;
		}
	}

	public final void updateWait() {

		if (shakeTimer <= 450) {
			shakeTimer++;
			return;
		}
		if (isKeyHeld(2048)) {
			battleData.reset();
			changeScreen((byte) 22);
		}
	}

	public final void handleDebugInput() {

		if (isKeyHeld(1024) || isKeyHeld(16)) {
			try {
				System.out.println(new StringBuffer().append("-----------------").append(isLoading).toString());
				byte[] options = saveOptions();
				// Record 0 holds the options. Write errors are only printed, and the screen still
				// changes.
				writeRecord("slg", 0, options);
			} catch (Exception ex) {
				System.out.println(new StringBuffer().append("-----------------").append(ex).toString());
			}
			changeScreen((byte) 32);
		} else {
			if (isKeyHeld(1) || isKeyHeld(2)) {
				isLoading = !isLoading;
			}
		}
	}

	public final void handleMenuNav() {

		if (isKeyHeld(1024) || isKeyHeld(16)) {
			changeScreen((byte) 22);
			return;
		}
		if (isKeyHeld(2)) {
			// This keeps firstLine within 0..lines.length - visibleRows, so the last page stays
			// full.
			if (firstLine >= Text.lines.length - visibleRows) {
				return;
			}
			firstLine++;
		} else if (isKeyHeld(1) && firstLine > 0) {
			firstLine--;
		}
	}

	public final void handleMapNav() {

		if (isKeyHeld(2)) {
			if (firstLine >= Text.lines.length - visibleRows) {
				return;
			}
			firstLine++;
		} else if (isKeyHeld(1)) {
			if (firstLine <= 0) {
				return;
			}
			firstLine--;
		} else if (isKeyHeld(1024) || isKeyHeld(16)) {
			changeScreen((byte) 29);
		} else {
			if (isKeyHeld(2048) && ConfirmTexts.mode == 2) {
				changeScreen((byte) 22);
			}
		}
	}

	/**
	 * The save is spread over frames: shakeTimer climbs by 10, the work happens at 10 and the
	 * screen exits at 100. Save slot n is record n + 1 because record 0 is the options. Failures
	 * are swallowed, so the flow still finishes.
	 */
	public final void saveGame() {

		byte saveIndex = prevSelectedItem;
		if (shakeTimer == 10) {
			try {
				byte[] data = saveState();
				writeRecord("slg", prevSelectedItem + 1, data);
				// The grid row stores the used mark, filterMode and difficulty, and record 0 is
				// written again after it changes.
				grid[prevSelectedItem][0] = 1;
				grid[prevSelectedItem][1] = filterMode;
				grid[prevSelectedItem][2] = difficulty;
				data = saveOptions();
				writeRecord("slg", 0, data);
			} catch (Exception ex) {
			}
		}
		if (shakeTimer == 100) {
			changeScreen((byte) 22);
			// This is set after changeScreen, so the cursor ends on the saved slot.
			selectedIndex = saveIndex;
			return;
		}
		shakeTimer += 10;
		if (shakeTimer >= 100) {
			shakeTimer = 100;
		}
	}

	public final void loadGame() {

		if (shakeTimer == 10) {
			// The current filterMode is kept before loadState replaces it. Step 50 uses it to
			// decide whether terrain-3 tiles must be reloaded.
			lastSaveType = filterMode;
			try {
				byte[] data = readRecord("slg", prevSelectedItem + 1);
				loadState(data);
				loadMap(filterMode);
				Unit.moveCursor(Unit.cursor.gridX, Unit.cursor.gridY);
				dirty = true;
				needsRedraw = true;
				battleActive = false;
			} catch (Exception ex) {
			}
		}
		if (shakeTimer == 30) {
			// Sprites are dropped at step 30, ahead of the image reload at step 50.
			for (int i = 0; i < spriteImages.length; i++) {
				spriteImages[i] = null;
			}
			System.gc();
		}
		if (shakeTimer == 50) {
			if (lastSaveType == filterMode) {
				loadMapImages(false);
			} else {
				loadMapImages(true);
			}
			Display.initEffects(true);
			Display.initAnimations(true);
			Unit.sortUnitHeap();
		}
		if (shakeTimer == 100) {
			changeScreen((byte) 11);
			setState((byte) 0);
			return;
		}
		shakeTimer += 10;
		if (shakeTimer >= 100) {
			shakeTimer = 100;
		}
	}

	public final void quitToMenu() {

		System.gc();
		changeScreen((byte) 4);
	}

	/**
	 * Tiles 0..36 come from files map-1..map-37. Terrain-3 tiles are reloaded when the flag is
	 * set, tinted on special stages. All other tiles load only if still null.
	 */
	public static final void loadMapImages(boolean includeEastSide) {

		for (int i = 0; i < 37; i++) {
			if (includeEastSide && terrainTypeOf(i) == 3) {
				if (isSpecialStage()) {
					tileImages[i] = null;
					tileImages[i] = loadTintedImage(new StringBuffer().
					append("map-").append(i + 1).toString(), 12);
				} else {
					tileImages[i] = null;
					tileImages[i] = loadImage(new StringBuffer().
					append("map-").append(i + 1).toString());
				}
			} else {
				if (tileImages[i] == null) {
					tileImages[i] = loadImage(new StringBuffer().
					append("map-").append(i + 1).toString());
				}
			}
		}
	}

	public final void setZoom(int zoom) {

		cameraZoom = zoom;
	}

	/**
	 * The camera scrolls toward its most negative offsets, x first, then y, and returns true only
	 * when both are reached. A 320 px map on a 128 screen stops at -192, which takes 12 steps at
	 * speed 16.
	 */
	public final boolean panCamera(int speed) {

		int maxScrollX = screenWidth - mapPixelWidth;
		int maxScrollY = screenHeight - tileSize - bottomPadding;
		needsRedraw = false;
		if (cameraX > maxScrollX) {
			cameraX -= speed;
			if (cameraX < maxScrollX) {
				cameraX = maxScrollX;
			}
			return false;
		}
		if (cameraY > maxScrollY) {
			cameraY -= speed;
			if (cameraY < maxScrollY) {
				cameraY = maxScrollY;
			}
			return false;
		}
		return true;
	}

	/**
	 * This is the reverse pan back to offset 0, again x before y, and it returns true once both
	 * are 0.
	 */
	public final boolean panCameraBack(int speed) {

		needsRedraw = false;
		if (cameraX < 0) {
			cameraX += speed;
			if (cameraX > 0) {
				cameraX = 0;
			}
			return false;
		}
		if (cameraY < 0) {
			cameraY += speed;
			if (cameraY > 0) {
				cameraY = 0;
			}
			return false;
		}
		return true;
	}
}
