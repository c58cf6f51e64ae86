import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Main canvas. Almost all state is static and shared between the per-screen update methods, which
 * read keys with isKeyHeld and move between screens with changeScreen and setScreen.
 */
public final class Game extends FullCanvas implements Runnable, CommandListener {
    public static short screenWidth = 128;
    public static int tileSize = 32;
    static Image frameImage2;
    static Image bgImage;
    static Image cursorImage;
    static Image[] badgeImages;
    static Image backgroundImage2;
    static Image bannerImage;
    static Image bannerImage2;
    static Image[] buttonImages = new Image[2];
    static Image[] buttonImages2 = new Image[2];
    static Image[] arrowImages2 = new Image[2];
    static Image[] arrowImages3 = new Image[2];
    static Image bannerImage3;
    static Image[] buttonImages3 = new Image[2];
    public static final byte[][] animFrames = new byte[][]{{3, 3, 1, 9}, {2, 2, 0, 8}, {7, 7, 5, 9}, {6, 6, 4, 8}, {14, 14, 10, 12}, {13, 13, 10, 11}};
    static Image backgroundImage;
    static Image[] digitImages = new Image[5];
    public int dialogState;
    public static boolean canvasReady;
    public static boolean musicEnabled;
    public static boolean flagZ = true;
    public static boolean isLoading = false;
    public static boolean[] flags;
    public static int selectedIndex2 = -1;
    public static Text resources;
    public static String[] labels;
    public static Font font = Font.getDefaultFont();
    /**
     * Computed once when the class loads, from the default font plus one pixel of spacing.
     */
    public static final int lineHeight = font.getHeight() + 1;
    public static int menuLeft;
    public static int listBottom;
    public static int listTop;
    public static int firstLine;
    public static byte cancelScreen;
    public static byte screenState;
    public static byte menuType = -1;
    public static byte subState;
    public static byte selectedIndex;
    public static int shakeTimer;
    public static boolean needsRedraw;
    public static byte filterMode;
    public static byte battlePhase;
    public static byte difficulty = 1;
    public static Vector actionQueue = new Vector();
    public static int shakeY = 0;
    public static boolean scrollActive;
    public static Vector availableItems = new Vector();
    public static byte chosenItem;
    public static boolean hintVisible;
    public static byte lostUnitCount = 0;
    public static short turnCount = 0;
    public static boolean phaseStartPending = true;
    public static boolean stageHintPending = true;
    public static boolean endOfTurn = false;
    public static boolean firstFrame = true;
    public static byte choiceIndex;
    public static Unit activeActor;
    public static int columnIndex;
    public static int damageTaken;
    // Rows of unit ids that the selection cursor walks through.
    public static byte[][] menuLayout = {{3, 1, 0, 2, 4}, {5, 6}, {7, 8}};

    /**
     * Option screen input: keys 4 and 8 toggle the selected option; otherwise 1 and 2 move, and
     * 2048 saves and leaves.
     */
    public final void handleKeys() {
        if (!isKeyHeld(4) && !isKeyHeld(8)) {
            // Move through the option list.
            if (isKeyHeld(1)) {
                moveMenuIndex(labels.length, -1);
                return;
            } else if (isKeyHeld(2)) {
                moveMenuIndex(labels.length, 1);
                return;
            }
            // If the cancel action is detected
            if (isKeyHeld(2048)) {
                // Save options.
                try {
                    // A failed save is ignored, and the screen still changes.
                    byte[] settings = saveOptions();
                    writeRecord("slg", 0, settings);
                } catch (Exception e1) {
                }
                // Go to the previous screen.
                changeScreen(cancelScreen);
                // Read after changeScreen, so it sees screenState as that call leaves it.
                if (screenState == 11) {
                    setState((byte) 1);
                }
            }
        } else {
            // Left and right toggle the selected option.
            if (isMenuItem(11)) {
                canvasReady = !canvasReady;
                return;
            } else if (isMenuItem(12)) {
                musicEnabled = !musicEnabled;
                // Called on every toggle, whichever way the flag moved.
                stopMusic();
                return;
            } else if (isMenuItem(46)) {
                flagZ = !flagZ;
                return;
            }
        }
    }

    public final void updateLoading() {
        if (Text.lines == null) {
            frameImage2 = null;
            System.gc();
            // Screen 9 is taken only on the first pass with filterMode 0; firstFrame then stays
            // false. The same routing is repeated below, and both copies must agree.
            if (firstFrame && filterMode == 0) {
                changeScreen((byte) 9);
                firstFrame = false;
                return;
            }
            if (filterMode >= 10) {
                changeScreen((byte) 26);
                return;
            }
            changeScreen((byte) 10);
            return;
        }
        // Scroll the text up by one pixel, advancing a line when a full line has passed.
        menuLeft--;
        if (menuLeft < listTop) {
            // menuLeft stays between listTop and listTop + lineHeight. Example: listTop 20,
            // lineHeight 13, menuLeft falls to 19; it becomes 20 + 13 - 1 = 32 and firstLine moves
            // on.
            menuLeft = listTop + lineHeight - (listTop - menuLeft);
            firstLine++;
        }
        // The text ends once every line has scrolled past, or on key 1024 or 16. Clearing
        // Text.lines lets the memory be reclaimed before the next screen loads.
        if (firstLine >= Text.lines.length || isKeyHeld(1024) || isKeyHeld(16)) {
            frameImage2 = null;
            Text.lines = null;

            System.gc();

            if (firstFrame && filterMode == 0) {
                changeScreen((byte) 9);
                firstFrame = false;
            } else if (filterMode >= 10) {
                changeScreen((byte) 26);
            } else {
                changeScreen((byte) 10);
            }
        }
    }

    public final void updateCredits() {
        if (Unit.boardLocked) {
            // The text slides in first: shakeY drops by 5 per tick to 0, and keys are ignored
            // until it gets there.
            if (shakeY > 0) {
                shakeY -= 5;
                if (shakeY < 0) {
                    shakeY = 0;
                }
                return;
            }
            // Advance the text by two lines.
            if (isKeyHeld(16)) {
                // Text.lines must be set while boardLocked is true. With 7 lines, firstLine goes
                // 0, 2, 4, 6, and the next press ends the text.
                if (firstLine + 2 >= Text.lines.length) {
                    Unit.boardLocked = false;
                    finishTransition();
                    return;
                }
                firstLine += 2;
            }
            return;
        }

        if (!isSceneReady()) {
            if (!Unit.boardLocked) {
                frameImage2 = null;
                System.gc();
                changeScreen((byte) 27);
            }
        }
    }

    public final void updateTextTimer() {
        // Every 60 ticks show the next unit's summary.
        if (shakeTimer % 60 == 0) {
            // Slots fall at ticks 0, 60, ..., 480, nine in all, and each slot tries the next id in
            // selectedIndex.
            if (shakeTimer < 540) {
                Unit.moveUnit = Unit.findUnitById((int) selectedIndex);
                selectedIndex++;
                if (Unit.moveUnit == null) {
                    // A missing id jumps to the tick before the next slot, so with the increment
                    // below the next id is tried on the following call: 120 becomes 179, then 180.
                    shakeTimer += 59;
                } else {
                    int power = Unit.computeTotalPower(Unit.moveUnit);
                    // Show the unit's name, level and total.
                    Display.showMessage(6, new StringBuffer().append(Unit.moveUnit.name).append("\nLv").append(String.valueOf(Unit.moveUnit.level + 1)).append("\n").append(Text.getText(73)).append("  ").append(power).toString(), 20, 0, 0x00ffffff, 0x00ffff00);
                }
            }
        }
        // After the unit summaries, show the grade.
        if (shakeTimer == 540) {
            String rank = null;

            // Both limits of a grade must hold, and the first match wins. For example, 3 lost
            // units in 90 turns give B, since A needs zero losses.
            if (lostUnitCount == 0 && turnCount <= 100) rank = "A";
            else if (lostUnitCount <= 5 && turnCount <= 130) rank = "B";
            else if (lostUnitCount <= 10 && turnCount <= 200) rank = "C";
            else rank = "D";

            Display.showMessage(6, new StringBuffer().append(Text.getText(74)).append("\n").append(rank).toString(), 60, 0, 0x00ffffff, 0x00ffff00);

        }

        shakeTimer++;

        // The screen leaves only after tick 600 and once every message has been shown, so a long
        // grade message delays it.
        final int size = Display.messages.size();
        if (size > 0) {
            return;
        } else {
            if (shakeTimer >= 600) {
                restartLevel();
                changeScreen((byte) 14);
            }
        }

    }

    public final void prepareCamp() {
        // Free up these images
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = null;
        }
        System.gc();
        try {
            loadMap(filterMode);
        } catch (Exception e1) {
        }

        try {
            loadPathData(filterMode);
        } catch (Exception e1) {
        }

        Display.setHudVisible(false);
        Display.setMenuVisible(false);
        // Loaded only once; an image already held is reused.
        if (backgroundImage == null) {
            System.gc();
            backgroundImage = loadImage("camp");
        }

        if (filterMode == 0) {
            changeScreen((byte) 25);

            Display.showMessage(6, Text.getText(75), 2, 0, 0x00ffffff, 0xffffffff);
        } else {
            changeScreen((byte) 7);
            setScreen((byte) 1);
        }
    }

    public final void finishDialog() {

        final int size = Display.messages.size();
        if (size > 0) {
            return;
        } else {
            changeScreen((byte) 7);
            setScreen((byte) 1);
        }

    }

    /**
     * damageTaken holds the row of menuLayout and columnIndex the column. Row 0 is always accepted
     * at column 2 without a check, which is what ends the up and down loops. Other rows use column
     * 0, else column 1, else they are skipped.
     */
    public final void cycleTarget(int tmp) {
        // Up and down change the row, skipping rows without a selectable unit.
        if (isKeyHeld(1)) {
            while (true) {
                damageTaken--;
                // Loop back to the bottom.
                if (damageTaken < 0) {
                    damageTaken = menuLayout.length - 1;
                }
                if (damageTaken == 0) {
                    columnIndex = 2;
                } else if (Unit.findUnitById((int) menuLayout[damageTaken][0]) == null || !isAllowed(Unit.findUnitById((int) menuLayout[damageTaken][0]))) {
                    if (Unit.findUnitById((int) menuLayout[damageTaken][1]) == null || !isAllowed(Unit.findUnitById((int) menuLayout[damageTaken][1]))) {
                        continue;
                    } else {
                        columnIndex = 1;
                    }
                } else {
                    columnIndex = 0;
                }
                choiceIndex = menuLayout[damageTaken][columnIndex];
                break;
            }

        } else if (isKeyHeld(2)) {
            while (true) {
                damageTaken++;
                // Loop back to the top.
                if (damageTaken >= menuLayout.length) {
                    damageTaken = 0;
                }
                if (damageTaken == 0) {
                    columnIndex = 2;
                    break;
                } else if (Unit.findUnitById((int) menuLayout[damageTaken][0]) == null || !isAllowed(Unit.findUnitById((int) menuLayout[damageTaken][0]))) {
                    if (Unit.findUnitById((int) menuLayout[damageTaken][1]) == null || !isAllowed(Unit.findUnitById((int) menuLayout[damageTaken][1]))) {
                        continue;
                    } else {
                        columnIndex = 1;
                        break;
                    }
                } else {
                    columnIndex = 0;
                    break;
                }
            }
            choiceIndex = menuLayout[damageTaken][columnIndex];
        } else if (isKeyHeld(4)) {
            // Left and right move within the row, skipping unselectable units.
            do {
                columnIndex--;
                if (columnIndex < 0) {
                    columnIndex = menuLayout[damageTaken].length - 1;
                }
            } while (Unit.findUnitById((int) menuLayout[damageTaken][columnIndex]) == null || !isAllowed(Unit.findUnitById((int) menuLayout[damageTaken][columnIndex])));
            choiceIndex = menuLayout[damageTaken][columnIndex];
        } else if (isKeyHeld(8)) {
            do {
                columnIndex++;
                if (columnIndex >= menuLayout[damageTaken].length) {
                    columnIndex = 0;
                }
            } while (Unit.findUnitById((int) menuLayout[damageTaken][columnIndex]) == null || !isAllowed(Unit.findUnitById((int) menuLayout[damageTaken][columnIndex])));
            choiceIndex = menuLayout[damageTaken][columnIndex];
        }
        // activeActor always follows choiceIndex, even when no key moved the cursor.
        activeActor = Unit.findUnitById((int) choiceIndex);
    }

    /**
     * Per-tick input for the camp menus, chosen by menuType. shakeTimer counts ticks for the timed
     * ones.
     */
    public final void handleMenuInput() {
        // No input while effects are being displayed.
        final int size = Display.effects.size();
        if (size > 0) {
            return;
        }

        // Pending messages also block input.
        final int size2 = Display.messages.size();
        if (size2 > 0) {
            return;
        }

        // The hint text advances one line per key 16 or 2 until two lines remain. Then endOfTurn
        // is cleared, and those keys reach the menu below again.
        if (hintVisible && Text.lines != null && endOfTurn) {
            if (firstLine + 2 < Text.lines.length) {
                if (isKeyHeld(16) || isKeyHeld(2)) {
                    firstLine++;
                    return;
                }
            } else {
                endOfTurn = false;
            }
        }

        if (menuType == 1) {
            if (isKeyHeld(4)) {
                moveMenuIndex(resources.items.length, -1);
                showTextBox(Text.getText(96 + selectedIndex), screenWidth - 18, -1, -1, 2);
                return;
            } else if (isKeyHeld(8)) {
                moveMenuIndex(resources.items.length, 1);
                showTextBox(Text.getText(96 + selectedIndex), screenWidth - 18, -1, -1, 2);
                return;
            } else if (isKeyHeld(1024) || isKeyHeld(16)) {
                if (selectedIndex == 0) {
                    setScreen((byte) 13);
                    return;
                } else if (selectedIndex == 1) {
                    changeScreen((byte) 8);
                    return;
                } else if (selectedIndex == 2) {
                    setScreen((byte) 2);
                    return;
                }
            }
        } else if (menuType == 4) {
            if (isKeyHeld(1024) || isKeyHeld(16)) {
                changeScreen((byte) 8);
                return;
            }
        } else if (menuType == 3) {
            if (isKeyHeld(1)) {
                moveCursorUp();
                return;
            } else if (isKeyHeld(2)) {
                moveCursorDown();
                return;
            } else if (isKeyHeld(1024) || isKeyHeld(16)) {
                switch (selectedIndex) {
                    case 0:
                        Unit.moveUnit = activeActor;
                        changeScreen((byte) 17);
                        break;

                    case 1:
                        Unit.moveUnit = Unit.lastUnit;
                        changeScreen((byte) 17);
                        break;
                    case 2:
                        // Only start when the cost can be paid.
                        if (Unit.funds >= Unit.stage) {
                            Unit.chooseNextAction(activeActor, true);
                            showTextBox(new StringBuffer().append(Text.getText(79)).append(String.valueOf(Unit.stage)).append(Text.getText(56)).toString(), screenWidth - 18, -1, -1, 2);
                            setScreen((byte) 14);
                        } else {
                            showTextBox(Text.getText(101), screenWidth - 18, -1, -1, 2);
                            Unit.moveUnit = null;
                            Unit.lastUnit = null;
                            setScreen((byte) 16);
                        }
                        break;
                }
                return;
            } else if (isKeyHeld(2048)) {
                Unit.lastUnit = null;
                setScreen((byte) 13);
                return;
            }
        } else if (menuType == 14) {

            shakeTimer++;
            // Pay the cost on the first tick.
            if (shakeTimer == 1) {
                Unit.funds -= Unit.stage;
            }
            if (shakeTimer >= 10) {
                changeScreen((byte) 19);
                startScrollDown();
                runBattleRound(true, activeActor, Unit.lastUnit);
                return;
            }
        } else if (menuType == 15) {

            // Count the funds up towards the target in steps of 100.
            if (Unit.difficulty != Unit.funds) {
                Unit.funds += 100;
                if (Unit.funds >= Unit.difficulty) {
                    Unit.funds = Unit.difficulty;
                }

                // Confirm skips the count.
                if (isKeyHeld(1024) || isKeyHeld(16)) {
                    Unit.funds = Unit.difficulty;
                    return;
                }
            } else if (++shakeTimer >= 20) {
                setScreen((byte) 13);
                return;
            }
        } else if (menuType == 13) {
            cycleTarget(0);
            if (isKeyHeld(1024) || isKeyHeld(16)) {
                // Unit id 1 cannot be picked here. Any other choice gets a fresh random opponent
                // in Unit.lastUnit, which menuType 3 uses for its second entry.
                if (activeActor.unitId == 1) {
                    showTextBox(Text.getText(80), screenWidth - 18, -1, -1, 2);
                    setScreen((byte) 16);
                } else {
                    Unit.lastUnit = Unit.createRandomEnemy(activeActor);
                    setScreen((byte) 3);
                }
                return;
            } else if (isKeyHeld(2048)) {
                setScreen((byte) 1);
                return;
            }
        } else if (menuType == 16) {
            shakeTimer++;
            // Wait until the dialog is answered or 30 ticks have passed.
            if (dialogState != 0 || shakeTimer >= 30) {
                setScreen((byte) 13);
                // dialogState is cleared so the next wait starts fresh.
                dialogState = 0;
                return;
            }
        } else if (menuType == 2) {
            if (isKeyHeld(1)) {
                moveCursorUp();
                showTextBox(Text.getText(99), screenWidth - 18, -1, -1, 2);
                return;
            } else if (isKeyHeld(2)) {
                moveCursorDown();
                showTextBox(Text.getText(99), screenWidth - 18, -1, -1, 2);
                return;
            } else if (isKeyHeld(1024) || isKeyHeld(16)) {
                switch (selectedIndex) {
                    case 0:
                        // Buying needs room in the stock.
                        if (Unit.turnQueue.size() < 40) {
                            setScreen((byte) 5);
                        } else {
                            showTextBox(Text.formatText(59, Text.getText(45)), screenWidth - 18, -1, -1, 2);
                            return;
                        }
                        break;
                    case 1:
                        // Selling needs something in the stock.
                        if (Unit.turnQueue.size() > 0) {
                            setScreen((byte) 6);
                        } else {
                            showTextBox(Text.getText(106), screenWidth - 18, -1, -1, 2);
                        }
                        break;
                    case 2:
                        setScreen((byte) 7);
                        break;
                    case 3:
                        setScreen((byte) 1);
                        break;
                }
                return;
            } else if (isKeyHeld(2048)) {
                setScreen((byte) 1);
                return;
            }
        } else if (menuType == 5) {
            // Input is read only while the list is not scrolling, but updateScroll2 runs every
            // tick.
            if (!scrollActive) {
                if (isKeyHeld(1)) {
                    moveCursorUp();
                    buildList();
                    hintVisible = false;
                } else if (isKeyHeld(2)) {
                    moveCursorDown();
                    buildList();
                    hintVisible = false;
                } else if (isKeyHeld(2048)) {
                    setScreen((byte) 2);
                } else if (isKeyHeld(1024) || isKeyHeld(16)) {
                    if (Unit.funds >= Unit.getPrice(getListItemType(selectedIndex))) {
                        if (Unit.turnQueue.size() < 40) {
                            // Unlike the other lists, this stores the item type rather than the
                            // row, because the purchase confirm prices and enqueues it directly.
                            chosenItem = getListItemType(selectedIndex);
                            setScreen((byte) 8);
                        } else {
                            hintVisible = true;
                            showTextBox(Text.formatText(59, Text.getText(45)), screenWidth - 18, -1, -1, 2);
                        }
                    } else {
                        hintVisible = true;
                        showTextBox(Text.getText(101), screenWidth - 18, -1, -1, 2);
                    }
                }
            }
            updateScroll2();
        } else if (menuType == 8) {
            // Confirmation box for the screen stored in subState.
            if (isKeyHeld(1)) {
                moveCursorUp();
                return;
            } else if (isKeyHeld(2)) {
                moveCursorDown();
                return;
            } else if (isKeyHeld(2048)) {
                setScreen(subState);
                return;
            } else if (isKeyHeld(1024) || isKeyHeld(16)) {
                // chosenItem means different things per subState: an item type from the buy list
                // (5), an index into Unit.turnQueue (6 and 11), or an index into availableItems
                // (12).
                if (subState == 5) {
                    switch (selectedIndex) {
                        // Confirm the purchase.
                        case 0:
                            Unit.enqueueCost((int) chosenItem);
                            Unit.funds -= Unit.getPrice(chosenItem);
                            setScreen((byte) 5);
                            break;

                        case 1:
                            setScreen((byte) 5);
                            break;
                    }
                    return;
                } else if (subState == 6) {
                    switch (selectedIndex) {
                        // Confirm the sale.
                        case 0:
                            // The entry is read before it is removed at chosenItem. The shift
                            // halves the price rounding down: 300 refunds 150, 75 refunds 37.
                            byte[] currentEntry = (byte[]) Unit.turnQueue.elementAt((int) chosenItem);

                            // Give back half of the price.
                            Unit.funds += (Unit.getPrice(currentEntry[0]) >> 1);

                            Unit.turnQueue.removeElementAt((int) chosenItem);
                            setScreen((byte) 6);
                            break;

                        case 1:
                            setScreen(subState);
                            break;
                    }
                    return;
                } else if (subState == 12) {
                    switch (selectedIndex) {
                        // Take the entry off the unit.
                        case 0:
                            byte[] currentEntry = (byte[]) availableItems.elementAt((int) chosenItem);
                            Unit.moveUnit = activeActor;
                            activeActor.consumeAction(currentEntry);
                            byte group = Unit.enqueueEntry(currentEntry);
                            setScreen((byte) 11);
                            // group is the entry's row in the stock list, or -1 for none. The
                            // cursor steps down that many rows after the list opens, landing on
                            // the entry if the list starts at row 0.
                            if (group != -1) {
                                // Move the cursor onto the returned entry.
                                for (int x = 0; x < (int) group; x++) {
                                    moveCursorDown();
                                }
                                buildList();
                            }
                            break;
                        case 1:
                            setScreen(subState);
                            break;
                    }
                    return;
                } else if (subState == 11) {
                    switch (selectedIndex) {
                        // Give the entry to the unit.
                        case 0:
                            if (Unit.turnQueue.size() > 0) {
                                byte[] currentEntry = (byte[]) Unit.turnQueue.elementAt((int) chosenItem);

                                int group = 0;

                                // Ids below 41 are actions, the rest abilities.
                                if (currentEntry[0] < 41) {
                                    activeActor.addActionEntry(currentEntry);
                                    // Actions are listed before abilities, so group is the entry's
                                    // index in that combined list. With 2 actions and 1 ability, a
                                    // new ability lands at 2 + 2 - 1 = 3.
                                    group = activeActor.actions.size() - 1;
                                } else {
                                    activeActor.addAbilityEntry(currentEntry);
                                    group = activeActor.actions.size() + activeActor.abilities.size() - 1;
                                }
                                // Vector.removeElement matches by equals, which for arrays is
                                // identity, so this removes exactly the entry read above.
                                Unit.turnQueue.removeElement(currentEntry);

                                setScreen((byte) 12);
                                Unit.chooseNextAction(activeActor, false);

                                // Move the cursor onto the added entry.
                                if (group >= 0 && group < activeActor.abilities.size() + activeActor.actions.size()) {
                                    for (int x = 0; x < group; x++) {
                                        moveCursorDown();
                                    }
                                    buildList();
                                }
                            }
                            break;
                        case 1:
                            setScreen(subState);
                            break;
                    }

                    return;
                }
            }
        } else if (menuType == 6) {
            if (!scrollActive) {
                // Up and down are ignored here while a hint box shows, unlike the other lists.
                if (isKeyHeld(1) && !hintVisible) {
                    moveCursorUp();
                    buildList();
                    hintVisible = false;
                } else if (isKeyHeld(2) && !hintVisible) {
                    moveCursorDown();
                    buildList();
                    hintVisible = false;
                } else if (isKeyHeld(1024) || isKeyHeld(16)) {
                    if (Unit.turnQueue.size() > 0) {
                        chosenItem = selectedIndex;
                        setScreen((byte) 8);
                    } else {
                        hintVisible = true;
                        showTextBox(Text.getText(106), screenWidth - 18, -1, -1, 2);
                    }
                } else if (isKeyHeld(2048)) {
                    setScreen((byte) 2);
                }
            }
            updateScroll2();
        } else if (menuType == 7) {
            cycleTarget(0);
            if (isKeyHeld(2048)) {
                setScreen((byte) 2);
                return;
            } else if (isKeyHeld(1024) || isKeyHeld(16)) {
                activeActor = Unit.findUnitById((int) choiceIndex);
                setScreen((byte) 10);
                return;
            }
        } else if (menuType == 10) {
            if (isKeyHeld(1)) {
                moveCursorUp();
                if (selectedIndex == 0) {
                    // choiceIndex is an id from menuLayout, 0 to 8, so this reads Text.strings
                    // entries 132 to 140.
                    showTextBox(new StringBuffer().append(Text.strings[choiceIndex + 132]).append(Text.getText(105)).toString(), screenWidth - 18, -1, -1, 2);
                } else {
                    showTextBox(new StringBuffer().append(Text.strings[choiceIndex + 132]).append(Text.getText(100)).toString(), screenWidth - 18, -1, -1, 2);
                }
                return;
            } else if (isKeyHeld(2)) {
                moveCursorDown();
                if (selectedIndex == 0) {
                    showTextBox(new StringBuffer().append(Text.strings[choiceIndex + 132]).append(Text.getText(105 + selectedIndex)).toString(), screenWidth - 18, -1, -1, 2);
                } else {
                    showTextBox(new StringBuffer().append(Text.strings[choiceIndex + 132]).append(Text.getText(100)).toString(), screenWidth - 18, -1, -1, 2);
                }
                return;
            } else if (isKeyHeld(2048)) {
                setScreen((byte) 7);
                return;
            } else if (isKeyHeld(1024) || isKeyHeld(16)) {
                if (selectedIndex == 0) {
                    // Only open the list if the stock has entries.
                    if (Unit.turnQueue.size() > 0) {
                        setScreen((byte) 11);
                    } else {
                        hintVisible = true;
                        showTextBox(Text.getText(106), screenWidth - 18, -1, -1, 2);
                    }
                } else if (selectedIndex == 1) {
                    // Only open the list if the unit has entries.
                    if (activeActor.actions.size() > 0 || activeActor.abilities.size() > 0) {
                        setScreen((byte) 12);
                    } else {
                        hintVisible = true;
                        showTextBox(new StringBuffer().append(activeActor.name).append(Text.getText(106)).toString(), screenWidth - 18, -1, -1, 2);
                    }
                }
                return;
            }
        } else if (menuType == 11) {
            if (!scrollActive) {
                if (isKeyHeld(1)) {
                    moveCursorUp();
                    buildList();
                    hintVisible = false;
                } else if (isKeyHeld(2)) {
                    moveCursorDown();
                    buildList();
                    hintVisible = false;
                } else if (isKeyHeld(2048)) {
                    setScreen((byte) 10);
                } else if (isKeyHeld(1024) || isKeyHeld(16)) {
                    if (availableItems != null && availableItems.size() > 0) {
                        // A unit holds at most three actions and three abilities.
                        if (getListItemType(selectedIndex) < 41) {
                            if (activeActor.actions.size() >= 3) {
                                hintVisible = true;
                                showTextBox(Text.getText(108), screenWidth - 18, -1, -1, 2);
                            } else {
                                chosenItem = selectedIndex;
                                setScreen((byte) 8);
                            }
                        } else if (activeActor.abilities.size() >= 3) {
                            hintVisible = true;
                            showTextBox(Text.getText(109), screenWidth - 18, -1, -1, 2);
                        } else {
                            chosenItem = selectedIndex;
                            setScreen((byte) 8);
                        }
                    }
                }
            }
            updateScroll2();
        } else if (menuType == 12) {
            if (!scrollActive) {
                if (isKeyHeld(1)) {
                    moveCursorUp();
                    buildList();
                    hintVisible = false;
                } else if (isKeyHeld(2)) {
                    moveCursorDown();
                    buildList();
                    hintVisible = false;
                } else if (isKeyHeld(2048)) {
                    setScreen((byte) 10);
                } else if (isKeyHeld(1024) || isKeyHeld(16)) {
                    if (Unit.turnQueue.size() < 40) {
                        chosenItem = selectedIndex;
                        setScreen((byte) 8);
                    } else {
                        hintVisible = true;
                        showTextBox(Text.formatText(59, Text.getText(45)), screenWidth - 18, -1, -1, 2);
                    }
                }
            }
            updateScroll2();
        }
    }

    /**
     * Stages: shakeY slides to 0 by 3 per tick, then a tick count starts at 1. At 20 the scroll
     * starts and units are sorted, at 40 the scroll is set to half a line, and from 41 shakeY
     * slides to 0 again before the turn starts.
     */
    public final void updateBattleIntro() {
        if (shakeTimer <= 0 && shakeY > 0) {
            shakeY -= 3;
            if (shakeY <= 0) {
                shakeY = 0;
                shakeTimer = 1;
            }
        } else {
            shakeTimer++;
            if (shakeTimer < 10) {
                return;
            } else {
                if (shakeTimer < 30) {
                    if (shakeTimer == 20) {
                        startScrollUp(true);
                        Unit.sortUnitHeap();
                        return;
                    }
                } else if (shakeTimer < 40) {
                    return;
                } else if (shakeTimer < 41) {
                    setScroll(0, lineHeight >> 1);
                    return;
                } else if (shakeY > 0) {
                    shakeY -= 3;
                    if (shakeY <= 0) {
                        shakeY = 0;
                        shakeTimer = 0;
                        // This re-arms the one-time hint shown by markUnitsReady, and the phase
                        // start, before the turn begins.
                        phaseStartPending = true;
                        stageHintPending = true;
                        needsRedraw = false;
                        startTurn();
                        changeScreen((byte) 11);
                    }
                }
            }
        }
    }

    public final void buildActionList() {
        Unit.setPlayerHold(true);
        needsRedraw = true;

        // Phase 0 switches to 2 and builds the list. Phase 2 switches back to 0, hands control to
        // unit 0 and builds nothing. Any other value keeps the phase and builds.
        if (battlePhase == 0) {
            battlePhase = 2;
            playMusic(3, 0);
        } else if (battlePhase == 2) {
            playMusic(2, 0);
            battlePhase = 0;
            Unit.setActiveUnit(Unit.findUnitById(0));
            return;
        }

        playMusic(Unit.pendingAction, 0);

        actionQueue.removeAllElements();
        // Collect the living units of side 0 in the current phase.
        int size = Unit.allUnits.size();
        for (int x = 0; x < size; x++) {
            Unit info = (Unit) Unit.allUnits.elementAt(x);
            if (info.side == 0 && info.alive && info.variant == battlePhase) {
                // Job types 1 and 4 go to the front of the list.
                if (info.jobType != 1 && info.jobType != 4) {
                    actionQueue.addElement(info);
                } else {
                    actionQueue.insertElementAt(info, 0);
                }
            }
        }
        markUnitsReady(actionQueue);
    }

    /**
     * This clears statusTimer and adds status 4 to listed units when the rule for the current
     * filterMode is met.
     */
    public final void markUnitsReady(Vector targetUnit) {
        boolean healBuilder = false;
        // healBuilder stays true only if every listed unit has a nonzero statusTimer. An empty
        // list leaves it true, so the hint can still show.
        if (filterMode == 0) {
            healBuilder = true;
            for (int i = 0; i < targetUnit.size(); i++) {
                Unit info = (Unit) targetUnit.elementAt(i);
                if (info.statusTimer == 0) {
                    healBuilder = false;
                    break;
                }

            }

            // Show the hint once.
            if (healBuilder && stageHintPending) {
                showDialog(96, 10);
                stageHintPending = false;
            }
        } else if (filterMode == 1) {
            Unit temp = Unit.findUnitById(97);
            // Both coordinates must differ, so unit 97 at column 8 on any row keeps this false.
            // Unit 97 must exist whenever filterMode is 1.
            if (temp.gridX != 8 && temp.gridY != 16) {
                healBuilder = true;
            }
        }
        for (int x = 0; x < targetUnit.size(); x++) {
            Unit info = (Unit) targetUnit.elementAt(x);

            // Units that already have status 4 are left alone.
            if (!info.hasStatus((byte) 4)) {
                if (filterMode == 0) {
                    if (healBuilder && info.statusTimer != 0) {
                        info.statusTimer = 0;
                        info.addStatus((byte) 4);
                    }
                } else if (filterMode == 1) {
                    if (healBuilder) {
                        if (info.unitId == 51) {
                            info.statusTimer = 0;
                            info.addStatus((byte) 4);
                        } else if (info.unitId == 52) {
                            info.statusTimer = 0;
                            info.addStatus((byte) 4);
                        } else if (info.unitId == 22) {
                            info.statusTimer = 0;
                            info.addStatus((byte) 4);
                        } else if (info.unitId == 23) {
                            info.statusTimer = 0;
                            info.addStatus((byte) 4);
                        }
                    }
                } else if (filterMode == 3) {
                    // Only filterModes 0, 1, 3 and 6 change anything, and 3 and 6 also need
                    // difficulty 2 and 3 respectively.
                    if (difficulty == 2 && info.statusTimer != 0) {
                        info.statusTimer = 0;
                        info.addStatus((byte) 4);
                    }
                } else if (filterMode == 6) {
                    if (difficulty == 3) {
                        if (info.statusTimer != 0) {
                            info.statusTimer = 0;
                            info.addStatus((byte) 4);

                        }
                    }
                }
            }
        }
    }
}
