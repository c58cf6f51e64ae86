import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Main canvas. This part drives each stage's scripted sequence and the moves between stages.
 */
public final class Game extends FullCanvas implements Runnable, CommandListener {
    public static short screenWidth;
    public static short screenHeight;
    public static int tileSize;
    static Image frameImage;
    static Image frameImage2;
    static Image[] tileImages;
    static Image cursorImage;
    static Image bannerImage2;
    static Image[] buttonImages3;
    public static final byte[][] animFrames;
    static Image[] animFramesB;
    static Image[] animFramesC;
    static Image[] eastSideImages;
    public Image[] attack2Images = new Image[13];
    static Image[] npcImages;
    static Image[] effectImages;
    static Image[] iconImages2;
    public Image[] attack1EnemyImages = new Image[13];
    public Image[] attack2EnemyImages = new Image[13];
    public static String[] commandNames;
    public static byte[][] mapData;
    public static boolean isLoading;
    public static Text resources;
    public static final int lineHeight;
    public static int shakeTimer;
    public static boolean confirmPending;
    public static boolean needsRedraw;
    /**
     * Holds the stage index. It selects the script block in updateScript, the stage message text
     * and the path data.
     */
    public static byte filterMode;
    public static byte battlePhase;
    public static byte difficulty;
    public static boolean bannerShaking;
    public static Vector pathCells;
    public static int shakeY;
    public static int scrollX;
    /**
     * Wait counter for updateScript, decremented once per call.
     */
    public static int cameraZoom;
    /**
     * A value of -1 turns the script off. Otherwise it is the current step within the current
     * stage's switch.
     */
    public static int scriptStep;
    public static boolean dirty;
    public static boolean needsRedraw2;
    public static boolean quickSave;
    public static boolean enemyTurn;
    public static boolean aiRunning;

    public final void setScroll(final int n, final int n2) {
        Game.scrollX = n;
        Game.shakeY = n2;
    }

    public final void setUnitPosition(final int n, final int gridX, final int gridY) {
        final Unit unitById = Unit.findUnitById(n);
        // Coordinates are masked to 8 bits and stored as bytes, so values from 128 to 255 become
        // negative. The unit must exist, because the lookup result is not null-checked.
        unitById.gridX = (byte)(gridX & 0xFF);
        unitById.gridY = (byte)(gridY & 0xFF);
        // The screen position is recomputed from the new grid coordinates before the heap is
        // re-sorted, so the sort sees the moved unit.
        Unit.updateScreenPosition(unitById);
        Unit.sortUnitHeap();
    }

    public final void showDialog(final int n, final int n2) {
        this.clearDisplay();
        Unit.hoverUnit = Unit.findUnitById(n);
        if (Unit.hoverUnit == null) {
            return;
        }
        // A speaker that is missing, or not alive (unless its unitId is 19), gets no dialog. The
        // display has already been cleared, and the script callers still advance scriptStep, so
        // that dialog line is simply skipped.
        if (Unit.hoverUnit.unitId != 19 && !Unit.hoverUnit.alive) {
            return;
        }
        Unit.setActiveUnit(Unit.hoverUnit);
        int n3 = Game.screenWidth - 10;
        // Units with a category other than -1 take 50 more pixels off the box width. On the
        // default 128-pixel screen the width is 118, or 68 with a category.
        if (Unit.hoverUnit.category != -1) {
            n3 -= 50;
        }
        final int n4 = Game.screenHeight - 3;
        // The box is two lines tall. The vertical scroll is half the gap between n4 and n5, which
        // is exactly lineHeight. With the default height of 128 and a lineHeight of 13, n4 is 125,
        // n5 is 99 and shakeY becomes 13.
        final int n5 = n4 - Game.lineHeight * 2;
        this.setScroll(0, n4 - n5 >> 1);
        // Dialog texts start at id 300, and n2 is an offset from there.
        showTextBox(Text.getString(300 + n2), n3, n4, n5, 2);
        // The board stays locked once a dialog opens; nothing here unlocks it.
        Unit.boardLocked = true;
        Game.needsRedraw = true;
    }

    public final boolean moveSelection(final int n, final int n2, final int n3, final boolean needsRedraw) {
        // The caller's flag replaces needsRedraw on every call, including when it is false.
        Game.needsRedraw = needsRedraw;
        this.clearDisplay();
        // The cursor's grid target is set first. moveTowardSpeed then moves it with n3 as the
        // speed on both axes. Callers repeat this call until it returns true.
        Unit.cursor.gridX = (byte)(n & 0xFF);
        Unit.cursor.gridY = (byte)(n2 & 0xFF);
        return moveTowardSpeed(Unit.cursor, Unit.cursor.gridX, Unit.cursor.gridY, n3, n3);
    }

    public final void showStageMessage() {
        // Stage message text ids are 122 plus filterMode.
        this.setText(Text.getString(122 + Game.filterMode), Game.screenWidth);
        Game.needsRedraw2 = true;
        Game.quickSave = true;
        Game.shakeTimer = 0;
    }

    /**
     * Starts free play after a stage's intro. It selects unit 0, resets the state to 0 and picks
     * the music.
     */
    public final void startStagePlay() {
        Game.needsRedraw = true;
        Game.dirty = true;
        // Control returns to unit 0 when free play starts.
        Unit.setActiveUnit(Unit.findUnitById(0));
        this.setState((byte)0);
        // Music 3 plays when battlePhase is 2, and music 2 otherwise.
        if (Game.battlePhase == 2) {
            playMusic(3, 0);
            return;
        }
        playMusic(2, 0);
    }

    /**
     * Ends a cleared stage. It picks the next stage index, drops the units of variant other than
     * 0, pays out funds and changes screen.
     */
    public final void advanceStage() {
        // From stage 6, stage 7 is skipped unless confirmPending is set, so filterMode goes from 6
        // to 8. Every other stage goes up by one. After stage 9, filterMode becomes 10 and screen
        // 8 is shown instead of 9.
        if (Game.filterMode == 6 && !Game.confirmPending) {
            ++Game.filterMode;
        }
        ++Game.filterMode;
        Unit.resetWorld(false);
        // The list is walked backwards so that removing an element does not shift the ones still
        // to be visited. Only units with variant 0 are kept for the next stage.
        for (int i = Unit.allUnits.size() - 1; i >= 0; --i) {
            final Unit unit;
            if ((unit = (Unit)Unit.allUnits.elementAt(i)).variant != 0) {
                Unit.allUnits.removeElement(unit);
            }
        }
        // The index is rebuilt after the removals, so it matches the shortened list.
        Unit.rebuildUnitIndex();
        // Every completed stage adds 1000 to funds.
        Unit.funds += 1000;
        this.resetState();
        if (Game.filterMode == 10) {
            this.changeScreen((byte)8);
            return;
        }
        this.changeScreen((byte)9);
    }

    /**
     * Restarts the current stage without changing filterMode. Units are removed as in
     * advanceStage, then path data is reloaded.
     */
    public final void restartStage() {
        Unit.resetWorld(false);
        for (int i = Unit.allUnits.size() - 1; i >= 0; --i) {
            final Unit unit;
            if ((unit = (Unit)Unit.allUnits.elementAt(i)).variant != 0) {
                Unit.allUnits.removeElement(unit);
            }
        }
        Unit.rebuildUnitIndex();
        try {
            // Path data for the current stage index is reloaded before the state reset.
            loadPathData(Game.filterMode);
        }
        catch (Exception ex) {}
        this.resetState();
        this.changeScreen((byte)10);
    }

    /**
     * Prepares a scripted walk of unit n to cell (n2, n3) and stores the route in pathCells for
     * tryMoveUnit.
     */
    public final void selectUnit(final int n, final int n2, final int n3) {
        final Unit moveUnit;
        // moveUnit is set before the path setup below, which reads the unit's position, MP and
        // jobType.
        Unit.moveUnit = (moveUnit = Unit.findUnitById(n));
        checkDefeat(Unit.pendingAction, 0);
        // The move range uses one more than the unit's currentMp. This setup runs before findPath.
        startPathMove(Unit.pendingAction, moveUnit.gridX, moveUnit.gridY, moveUnit.currentMp + 1, -1, moveUnit.jobType, false);
        // pathCells is a single shared path, and a later selectUnit replaces it.
        Game.pathCells = findPath(Unit.moveUnit.gridX, Unit.moveUnit.gridY, n2, n3);
    }

    // Steps the unit along pathCells and keeps view and cursor on it; true once both the path step and the move report done.
    public final boolean tryMoveUnit(final int n) {
        final Unit unitById = Unit.findUnitById(n);
        // Both calls run on every call, even after the path step has finished, so the pixel
        // movement keeps advancing. Folding them into one && expression would skip moveToward
        // whenever the path step returns false.
        final boolean b = stepAlongPath(unitById, Game.pathCells);
        final boolean moveToward = moveToward(unitById, unitById.gridX, unitById.gridY);
        this.centerView(unitById.pixelX, unitById.pixelY);
        Unit.cursor.gridX = unitById.gridX;
        Unit.cursor.gridY = unitById.gridY;
        Unit.cursor.pixelX = unitById.pixelX;
        Unit.cursor.pixelY = unitById.pixelY;
        if (b && moveToward) {
            return true;
        }
        return false;
    }

    // Runs the scripted events of the current stage, one step per call.
    public final void updateScript() {
        // cameraZoom acts as a countdown. While it is positive it is decremented once per call and
        // the script waits, and the step runs on the call that brings it to 0. At 3, the first two
        // calls leave 2 and 1 and return, and the third reaches 0 and falls through. At 0 or below
        // nothing is decremented.
        if (Game.cameraZoom > 0 && --Game.cameraZoom > 0) {
            return;
        }
        // The script does nothing while bannerShaking is set or scriptStep is -1, and it also
        // pauses while lastSlot is 18.
        if (!Game.bannerShaking && Game.scriptStep != -1) {
            if (Unit.lastSlot == 18) {
                return;
            }
            // showConfirmPrompt sets enemyTurn, so the call after a stage's final prompt advances
            // the stage before any switch is reached. The flag is cleared afterwards. This is why
            // the final prompt steps never increment scriptStep.
            if (Game.enemyTurn) {
                this.advanceStage();
                Game.enemyTurn = false;
                return;
            }
            // checkRetreat sets aiRunning when some unit with id 1 to 8 is still alive. The next
            // call restarts the level, switches to screen 24 and clears the flag.
            if (Game.aiRunning) {
                this.restartLevel();
                Game.aiRunning = false;
                this.changeScreen((byte)24);
                return;
            }
            if (Game.filterMode == 0) {
                // Steps that wait on a condition break without incrementing, so the same step is
                // tried again on the next call. The others do one action, increment and return, so
                // each call performs at most one step.
                switch (Game.scriptStep) {
                    case 0: {
                        if (panCamera(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (panCameraBack(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        Unit.setActiveUnit(Unit.findUnitById(0));
                        this.setZoom(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showDialog(0, 0);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showDialog(1, 1);
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        this.showDialog(2, 2);
                        ++Game.scriptStep;
                        return;
                    }
                    case 6: {
                        this.startDelay(400);
                        this.setZoom(20);
                        ++Game.scriptStep;
                        return;
                    }
                    case 7: {
                        this.showDialog(0, 3);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        // One display event of type 4 is queued for each variant 2 unit.
                        for (int i = Unit.allUnits.size(), j = 0; j < i; ++j) {
                            Unit unit;
                            if ((unit = (Unit)Unit.allUnits.elementAt(j)).variant == 2) {
                                final Display display = new Display((byte)4, 0, 3, unit);
                                Display.eventQueue.addElement(display);
                            }
                        }
                        this.setZoom(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 9: {
                        this.showDialog(2, 4);
                        ++Game.scriptStep;
                        return;
                    }
                    case 10: {
                        this.showDialog(96, 5);
                        ++Game.scriptStep;
                        return;
                    }
                    case 11: {
                        this.showDialog(0, 6);
                        ++Game.scriptStep;
                        return;
                    }
                    case 12: {
                        this.showDialog(3, 7);
                        ++Game.scriptStep;
                        return;
                    }
                    case 13: {
                        this.showDialog(1, 8);
                        ++Game.scriptStep;
                        return;
                    }
                    case 14: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 15: {
                        this.startStagePlay();
                        Display.setMode(0);
                        ++Game.scriptStep;
                        return;
                    }
                    case 16: {
                        // This step repeats on every call. anyItemMissing leads to checkRetreat,
                        // and allDelivered moves on to the closing dialogs.
                        if (anyItemMissing(0, -1, -1)) {
                            this.checkRetreat();
                            return;
                        }
                        if (allDelivered()) {
                            this.setZoom(10);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 17: {
                        this.showDialog(0, 11);
                        ++Game.scriptStep;
                        return;
                    }
                    case 18: {
                        this.showDialog(2, 12);
                        ++Game.scriptStep;
                        return;
                    }
                    case 19: {
                        // The last step does not increment. showConfirmPrompt sets enemyTurn, and
                        // the next call advances the stage before this switch is reached.
                        this.showConfirmPrompt();
                        return;
                    }
                }
            }
            else if (Game.filterMode == 1) {
                switch (Game.scriptStep) {
                    case 0: {
                        this.showDialog(4, 14);
                        ++Game.scriptStep;
                        return;
                    }
                    case 1: {
                        this.showDialog(5, 15);
                        ++Game.scriptStep;
                        return;
                    }
                    case 2: {
                        if (moveSelection(Unit.findUnitById(0).gridX, Unit.findUnitById(0).gridY, 10, false)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 3: {
                        this.showDialog(0, 16);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showDialog(4, 17);
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        if (moveSelection(Unit.findUnitById(97).gridX, Unit.findUnitById(97).gridY, 10, false)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 6: {
                        this.showDialog(97, 18);
                        ++Game.scriptStep;
                        return;
                    }
                    case 7: {
                        this.showDialog(71, 19);
                        // The dialog and the path are set up in the same step, and the walk runs
                        // in step 8.
                        this.selectUnit(71, 8, 19);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        if (this.tryMoveUnit(71)) {
                            // Once unit 71's walk completes, it is hidden.
                            Unit.findUnitById(71).alive = false;
                            this.setZoom(15);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 9: {
                        Unit.setActiveUnit(Unit.findUnitById(0));
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 10: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 11: {
                        if (anyItemMissing(0, -1, -1)) {
                            this.checkRetreat();
                            return;
                        }
                        if (isItemGone(97)) {
                            this.showConfirmPrompt();
                            return;
                        }
                        break;
                    }
                }
            }
            else if (Game.filterMode == 2) {
                switch (Game.scriptStep) {
                    case 0: {
                        // These six units are hidden again on every call while the camera pans,
                        // because this step repeats until panCamera returns true.
                        Unit.findUnitById(0).alive = false;
                        Unit.findUnitById(1).alive = false;
                        Unit.findUnitById(2).alive = false;
                        Unit.findUnitById(3).alive = false;
                        Unit.findUnitById(4).alive = false;
                        Unit.findUnitById(5).alive = false;
                        if (panCamera(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (panCameraBack(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        this.showDialog(6, 29);
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showDialog(50, 30);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showDialog(6, 31);
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        this.showDialog(50, 32);
                        ++Game.scriptStep;
                        return;
                    }
                    case 6: {
                        this.showDialog(54, 33);
                        ++Game.scriptStep;
                        return;
                    }
                    case 7: {
                        this.showDialog(50, 34);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        this.showDialog(54, 35);
                        ++Game.scriptStep;
                        return;
                    }
                    case 9: {
                        // Effect 3 is queued on each of the six units hidden in step 0.
                        Display.addEffect(0, 3, Unit.findUnitById(0));
                        Display.addEffect(0, 3, Unit.findUnitById(1));
                        Display.addEffect(0, 3, Unit.findUnitById(2));
                        Display.addEffect(0, 3, Unit.findUnitById(3));
                        Display.addEffect(0, 3, Unit.findUnitById(4));
                        Display.addEffect(0, 3, Unit.findUnitById(5));
                        this.setZoom(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 10: {
                        this.showDialog(0, 36);
                        ++Game.scriptStep;
                        return;
                    }
                    case 11: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 12: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 13: {
                        if (anyItemMissing(0, 6, -1)) {
                            this.checkRetreat();
                            return;
                        }
                        if (allDelivered()) {
                            this.setZoom(10);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 14: {
                        this.showDialog(6, 37);
                        ++Game.scriptStep;
                        return;
                    }
                    case 15: {
                        this.showDialog(0, 38);
                        ++Game.scriptStep;
                        return;
                    }
                    case 16: {
                        this.showDialog(6, 39);
                        ++Game.scriptStep;
                        return;
                    }
                    case 17: {
                        this.showDialog(0, 40);
                        ++Game.scriptStep;
                        return;
                    }
                    case 18: {
                        this.showConfirmPrompt();
                        return;
                    }
                }
            }
            else if (Game.filterMode == 3) {
                switch (Game.scriptStep) {
                    case 0: {
                        this.showDialog(2, 47);
                        ++Game.scriptStep;
                        return;
                    }
                    case 1: {
                        this.startDelay(400);
                        this.setZoom(20);
                        ++Game.scriptStep;
                        return;
                    }
                    case 2: {
                        for (int k = Unit.allUnits.size(), l = 0; l < k; ++l) {
                            Unit unit2;
                            // Units of variant 2 are made alive here.
                            if ((unit2 = (Unit)Unit.allUnits.elementAt(l)).variant == 2) {
                                unit2.alive = true;
                            }
                        }
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showDialog(0, 48);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showDialog(6, 49);
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        this.showDialog(110, 50);
                        ++Game.scriptStep;
                        return;
                    }
                    case 6: {
                        this.showDialog(0, 51);
                        ++Game.scriptStep;
                        return;
                    }
                    case 7: {
                        this.showDialog(110, 52);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        this.showDialog(0, 53);
                        ++Game.scriptStep;
                        return;
                    }
                    case 9: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 10: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 11: {
                        if (anyItemMissing(0, -1, -1)) {
                            this.checkRetreat();
                            return;
                        }
                        if (allDelivered()) {
                            this.setZoom(20);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 12: {
                        this.showDialog(0, 56);
                        ++Game.scriptStep;
                        return;
                    }
                    case 13: {
                        this.showDialog(6, 57);
                        ++Game.scriptStep;
                        return;
                    }
                    case 14: {
                        this.showDialog(0, 58);
                        ++Game.scriptStep;
                        return;
                    }
                    case 15: {
                        this.showConfirmPrompt();
                        return;
                    }
                }
            }
            else if (Game.filterMode == 4) {
                switch (Game.scriptStep) {
                    case 0: {
                        if (panCamera(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (panCameraBack(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        Unit.setActiveUnit(Unit.findUnitById(0));
                        this.setZoom(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showDialog(6, 59);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showDialog(0, 60);
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        this.setUnitPosition(0, 10, 3);
                        this.setUnitPosition(2, 8, 3);
                        this.setUnitPosition(6, 9, 3);
                        ++Game.scriptStep;
                        return;
                    }
                    case 6: {
                        Unit.setActiveUnit(Unit.findUnitById(6));
                        this.setZoom(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 7: {
                        this.showDialog(6, 61);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        this.showDialog(0, 62);
                        this.setZoom(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 9: {
                        this.setUnitPosition(0, 10, 9);
                        this.setUnitPosition(2, 8, 9);
                        this.setUnitPosition(6, 9, 9);
                        this.setUnitPosition(7, 11, 9);
                        ++Game.scriptStep;
                        return;
                    }
                    case 10: {
                        this.showDialog(7, 63);
                        ++Game.scriptStep;
                        return;
                    }
                    case 11: {
                        for (int n = Unit.allUnits.size(), n2 = 0; n2 < n; ++n2) {
                            Unit unit3;
                            // Variant 2 units are made alive, except ids 70 and 71.
                            if ((unit3 = (Unit)Unit.allUnits.elementAt(n2)).variant == 2 && unit3.unitId != 70 && unit3.unitId != 71) {
                                unit3.alive = true;
                            }
                        }
                        this.setZoom(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 12: {
                        this.showDialog(98, 64);
                        ++Game.scriptStep;
                        return;
                    }
                    case 13: {
                        this.showDialog(0, 65);
                        ++Game.scriptStep;
                        return;
                    }
                    case 14: {
                        if (moveSelection(1, 19, 10, true)) {
                            this.setZoom(20);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 15: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 16: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 17: {
                        if (anyItemMissing(0, 7, -1)) {
                            this.checkRetreat();
                            return;
                        }
                        // Besides allDelivered, the stage also ends when unit 0 stands on (1, 19)
                        // with status 7.
                        if (allDelivered() || isUnitAt(0, 1, 19)) {
                            this.showConfirmPrompt();
                            return;
                        }
                        break;
                    }
                }
            }
            else if (Game.filterMode == 5) {
                switch (Game.scriptStep) {
                    case 0: {
                        this.showDialog(4, 68);
                        ++Game.scriptStep;
                        return;
                    }
                    case 1: {
                        this.showDialog(2, 69);
                        ++Game.scriptStep;
                        return;
                    }
                    case 2: {
                        this.showDialog(0, 70);
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showDialog(7, 71);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showDialog(0, 72);
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        // Units 1 to 7 are hidden before being placed. Step 15 queues effects on
                        // the same seven units.
                        Unit.findUnitById(1).alive = false;
                        Unit.findUnitById(2).alive = false;
                        Unit.findUnitById(3).alive = false;
                        Unit.findUnitById(4).alive = false;
                        Unit.findUnitById(5).alive = false;
                        Unit.findUnitById(6).alive = false;
                        Unit.findUnitById(7).alive = false;
                        this.setUnitPosition(1, 7, 11);
                        this.setUnitPosition(2, 6, 10);
                        this.setUnitPosition(3, 8, 10);
                        this.setUnitPosition(4, 5, 4);
                        this.setUnitPosition(5, 5, 5);
                        this.setUnitPosition(6, 9, 4);
                        this.setUnitPosition(7, 9, 5);
                        for (int n3 = Unit.allUnits.size(), n4 = 0; n4 < n3; ++n4) {
                            Unit unit4;
                            // Variant 2 units are made alive, except ids 26 to 33.
                            if ((unit4 = (Unit)Unit.allUnits.elementAt(n4)).variant == 2 && (unit4.unitId < 26 || unit4.unitId > 33)) {
                                unit4.alive = true;
                            }
                        }
                        this.selectUnit(0, 7, 10);
                        this.setZoom(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 6: {
                        // Each walk must finish before selectUnit is called for the next unit,
                        // because selectUnit overwrites the one shared pathCells that tryMoveUnit
                        // is stepping along.
                        if (this.tryMoveUnit(0)) {
                            this.selectUnit(98, 7, 7);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 7: {
                        this.showDialog(0, 73);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        if (this.tryMoveUnit(98)) {
                            this.selectUnit(20, 6, 7);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 9: {
                        if (this.tryMoveUnit(20)) {
                            this.selectUnit(21, 8, 7);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 10: {
                        if (this.tryMoveUnit(21)) {
                            this.selectUnit(24, 7, 6);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 11: {
                        if (this.tryMoveUnit(24)) {
                            this.selectUnit(22, 7, 8);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 12: {
                        if (this.tryMoveUnit(22)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 13: {
                        this.showDialog(98, 74);
                        ++Game.scriptStep;
                        return;
                    }
                    case 14: {
                        this.showDialog(0, 75);
                        ++Game.scriptStep;
                        return;
                    }
                    case 15: {
                        Display.addEffect(0, 3, Unit.findUnitById(1));
                        Display.addEffect(0, 3, Unit.findUnitById(2));
                        Display.addEffect(0, 3, Unit.findUnitById(3));
                        Display.addEffect(0, 3, Unit.findUnitById(4));
                        Display.addEffect(0, 3, Unit.findUnitById(5));
                        Display.addEffect(0, 3, Unit.findUnitById(6));
                        Display.addEffect(0, 3, Unit.findUnitById(7));
                        this.setZoom(10);
                        ++Game.scriptStep;
                        return;
                    }
                    case 16: {
                        this.showDialog(98, 76);
                        ++Game.scriptStep;
                        return;
                    }
                    case 17: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 18: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 19: {
                        if (anyItemMissing(0, -1, -1)) {
                            this.checkRetreat();
                            return;
                        }
                        // && binds tighter than ||. The step passes when unit 0 is at row 15 or
                        // below with status 7 and item 98 is gone, or when allDelivered holds on
                        // its own.
                        if (isUnitBelow(0, 15) && isItemGone(98) || allDelivered()) {
                            this.setZoom(5);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 20: {
                        this.showDialog(0, 77);
                        ++Game.scriptStep;
                        return;
                    }
                    case 21: {
                        this.showConfirmPrompt();
                        return;
                    }
                }
            }
            else if (Game.filterMode == 6) {
                switch (Game.scriptStep) {
                    case 0: {
                        // Units 0 to 7 are hidden for the intro and made alive again in step 5
                        // once the cursor reaches (7, 18). The lookups are not null-checked, so
                        // all eight ids must exist.
                        for (int n5 = 0; n5 < 8; ++n5) {
                            Unit.findUnitById(n5).alive = false;
                        }
                        ++Game.scriptStep;
                        return;
                    }
                    case 1: {
                        if (panCamera(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        if (panCameraBack(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 3: {
                        this.showDialog(10, 80);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showDialog(11, 81);
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        if (moveSelection(7, 18, 10, true)) {
                            for (int n6 = 0; n6 < 8; ++n6) {
                                Unit.findUnitById(n6).alive = true;
                            }
                            this.setZoom(20);
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 6: {
                        this.showDialog(12, 82);
                        ++Game.scriptStep;
                        return;
                    }
                    case 7: {
                        this.showDialog(8, 83);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        this.showDialog(8, 84);
                        ++Game.scriptStep;
                        return;
                    }
                    case 9: {
                        this.showDialog(31, 85);
                        ++Game.scriptStep;
                        return;
                    }
                    case 10: {
                        this.showDialog(8, 86);
                        ++Game.scriptStep;
                        return;
                    }
                    case 11: {
                        // Java evaluates arguments left to right, so Unit.moveUnit is already unit
                        // 8 when its linkedUnit is set to unit 31 in the third argument.
                        // Reordering the arguments would write linkedUnit onto whatever unit
                        // moveUnit held before.
                        runBattleRound(false, Unit.moveUnit = Unit.findUnitById(8), Unit.moveUnit.linkedUnit = Unit.findUnitById(31));
                        ++Game.scriptStep;
                        return;
                    }
                    case 12: {
                        // Status 7 is removed from unit 8 after the scripted battle round.
                        Unit.findUnitById(8).removeStatus((byte)7);
                        this.showDialog(0, 88);
                        ++Game.scriptStep;
                        return;
                    }
                    case 13: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 14: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 15: {
                        if (anyItemMissing(0, 8, -1)) {
                            this.checkRetreat();
                            return;
                        }
                        if (allDelivered()) {
                            this.showConfirmPrompt();
                            return;
                        }
                        break;
                    }
                }
            }
            else if (Game.filterMode == 7) {
                switch (Game.scriptStep) {
                    case 0: {
                        this.showDialog(24, 89);
                        ++Game.scriptStep;
                        return;
                    }
                    case 1: {
                        this.showDialog(0, 90);
                        ++Game.scriptStep;
                        return;
                    }
                    case 2: {
                        this.showDialog(24, 91);
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showDialog(0, 92);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 6: {
                        if (anyItemMissing(0, -1, -1)) {
                            this.checkRetreat();
                            return;
                        }
                        if (allDelivered()) {
                            this.showConfirmPrompt();
                            return;
                        }
                        break;
                    }
                }
            }
            else if (Game.filterMode == 8) {
                switch (Game.scriptStep) {
                    case 0: {
                        if (panCamera(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (panCameraBack(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        this.showDialog(0, 94);
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showDialog(100, 95);
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 6: {
                        // Here a difficulty above 20 leads to checkRetreat, just as anyItemMissing
                        // does. Otherwise the step waits until item 100 is gone.
                        if (Game.difficulty <= 20 && !anyItemMissing(0, -1, -1)) {
                            if (isItemGone(100)) {
                                this.setZoom(5);
                                ++Game.scriptStep;
                                return;
                            }
                            break;
                        }
                        else {
                            this.checkRetreat();
                            return;
                        }
                    }
                    case 7: {
                        this.showDialog(0, 98);
                        ++Game.scriptStep;
                        return;
                    }
                    case 8: {
                        this.showConfirmPrompt();
                        return;
                    }
                }
            }
            else if (Game.filterMode == 9) {
                switch (Game.scriptStep) {
                    case 0: {
                        if (panCamera(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (panCameraBack(12)) {
                            ++Game.scriptStep;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        this.showDialog(100, 99);
                        ++Game.scriptStep;
                        return;
                    }
                    case 3: {
                        this.showStageMessage();
                        ++Game.scriptStep;
                        return;
                    }
                    case 4: {
                        this.startStagePlay();
                        ++Game.scriptStep;
                        return;
                    }
                    case 5: {
                        if (anyItemMissing(0, -1, -1)) {
                            this.checkRetreat();
                            return;
                        }
                        if (isItemGone(100)) {
                            this.showConfirmPrompt();
                            return;
                        }
                        break;
                    }
                }
            }
        }
    }

    public final void showConfirmPrompt() {
        // Setting enemyTurn makes the next updateScript call advance the stage. 16777215 is
        // 0xFFFFFF, white in RGB.
        Game.dirty = false;
        Game.enemyTurn = true;
        playMusic(6, 1);
        Display.showBanner(6, Text.getString(34), 60, 0, 16777215, -1);
    }

    /**
     * Called when anyItemMissing holds during play, or in stage 8 when difficulty exceeds 20.
     */
    public final void checkRetreat() {
        boolean b = true;
        // Only ids 1 to 8 are checked, and a missing id counts as not alive. When none of them is
        // alive the stage restarts at once, with no banner.
        for (int i = 1; i < 9; ++i) {
            final Unit unitById;
            if ((unitById = Unit.findUnitById(i)) != null && unitById.alive) {
                b = false;
                break;
            }
        }
        if (b) {
            this.restartStage();
            return;
        }
        // Otherwise the restart is deferred. The banner is shown, and updateScript performs the
        // restart on a later call when it sees aiRunning.
        Game.aiRunning = true;
        playMusic(7, 1);
        Display.showBanner(6, Text.getString(19), 40, 0, 16777215, -1);
    }

    /**
     * True only when unit n is on cell (n2, n3) and has status 7. An unknown id gives false.
     */
    public final boolean isUnitAt(final int n, final int n2, final int n3) {
        final Unit unitById;
        if ((unitById = Unit.findUnitById(n)) == null) {
            return false;
        }
        // Standing on the cell is not enough; the unit must also have status 7.
        if (unitById.gridX == n2 && unitById.gridY == n3 && unitById.hasStatus((byte)7)) {
            return true;
        }
        return false;
    }

    /**
     * True only when unit n is on row n2 or further down and has status 7. An unknown id gives
     * false.
     */
    public final boolean isUnitBelow(final int n, final int n2) {
        final Unit unitById;
        if ((unitById = Unit.findUnitById(n)) == null) {
            return false;
        }
        // gridY is a signed byte, so this comparison is signed. Status 7 is required as well.
        if (unitById.gridY >= n2 && unitById.hasStatus((byte)7)) {
            return true;
        }
        return false;
    }

    static {
        // Default screen and tile sizes, set when the class loads.
        Game.screenWidth = 128;
        Game.screenHeight = 128;
        Game.tileSize = 32;
        Game.buttonImages3 = new Image[2];
        animFrames = new byte[][] { { 3, 3, 1, 9 }, { 2, 2, 0, 8 }, { 7, 7, 5, 9 }, { 6, 6, 4, 8 }, { 14, 14, 10, 12 }, { 13, 13, 10, 11 } };
        Game.animFramesB = new Image[13];
        Game.animFramesC = new Image[13];
        Game.eastSideImages = new Image[13];
        Game.npcImages = new Image[13];
        Game.effectImages = new Image[13];
        Game.iconImages2 = new Image[13];
        Game.commandNames = null;
        Game.mapData = null;
        Game.isLoading = false;
        // One pixel of spacing is added to the font height. showDialog sizes its box from two of
        // these lines.
        lineHeight = Game.font.getHeight() + 1;
        Game.confirmPending = false;
        // difficulty starts at 1. Stage 8's play step sends play to checkRetreat once it exceeds
        // 20.
        Game.difficulty = 1;
        Game.shakeY = 0;
        Game.scrollX = 0;
        Game.enemyTurn = false;
        Game.aiRunning = false;
    }
}
