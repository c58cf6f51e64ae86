import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import org.junit.After;
import org.junit.Test;

/**
 * Saving from the battle map's system menu through the billing screens 33, 32, 31, 29 (and 30 or
 * 20), and loading through the title's continue (23, 21), with the real RecordStore "slg".
 */
public class SaveTest {

    /** Stage 1's map and units on the battle map (its script held), then the system menu opened with the left soft key. */
    private static void toSystemMenu() throws Exception {
        GameHarness.toTheBattleMapOfStage0();
        GameHarness.releaseLoop();
        MidletHarness.press(-6);
        MidletHarness.waitFor("the system menu", 3000, new MidletHarness.Condition() {
            public boolean holds() {
                // Both must hold: the map screen, and the system menu open on it.
                return Game.screenState == 11 && Unit.menuMode == 1;
            }
        });
    }

    /** From the system menu's "save" to the slot list, on the given slot. */
    private static void toSaveSlot(int slot) throws Exception {
        // The entry with text index 1 is "save".
        GameHarness.pressUntilMenuItem('8', 6, 1);
        MidletHarness.press('5');
        GameHarness.waitForScreen(22, 3000);
        for (int i = 0; i < slot; i++) {
            // Each right moves one slot; there are three slots, 0 to 2.
            MidletHarness.press('6');
        }
        assertEquals(slot, Game.selectedIndex);
    }

    /** From the slot list through the question (33) and the offer (32, 31) into the payment (29). */
    private static void throughOfferToPayment() throws Exception {
        MidletHarness.press('5');
        GameHarness.waitForScreen(33, 3000);
        MidletHarness.press('5');
        // Screen 32 shows between 33 and 31; this wait passes over it.
        GameHarness.waitForScreen(31, 3000);
        // Only the first 10 characters are compared.
        assertEquals("the offer is shown", ConfirmTexts.text.substring(0, 10), Text.lines[0].substring(0, 10));
        MidletHarness.press('5');
        GameHarness.waitForScreen(29, 3000);
    }

    /** Waits for the screen after the payment (29), which takes no answer for its first 450 frames: those are skipped. */
    private static void waitAfterPayment(final int screen) throws Exception {
        MidletHarness.waitFor("screen " + screen + " after the payment", 5000, new MidletHarness.Condition() {
            public boolean holds() {
                // The timer is moved past 450 from this thread, and only on screen 29, so the wait
                // does not sit through those frames.
                if (Game.screenState == 29 && Game.timer <= 450) {
                    Game.timer = 451;
                }
                return Game.screenState == screen;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // The paid answer is static, so it is reset for the next test.
        ConfirmTexts.answerPaid(false);
        GameHarness.releaseLoopAndLeaveIfRunning();
    }

    @Test
    public void unpaidSaveShowsTheFailureAndWritesNothing() throws Exception {
        GameHarness.startAtTitle(true);
        toSystemMenu();
        toSaveSlot(1);
        throughOfferToPayment();
        waitAfterPayment(30);
        assertEquals(ConfirmTexts.defeatText, Text.lines[0]);
        MidletHarness.press('5');
        GameHarness.waitForScreen(22, 3000);
        // A first byte of 0 marks an empty slot.
        assertEquals(0, Game.saveSlots[1][0]);
        try {
            // Slot n is kept in record n + 1, after the options in record 0, so slot 1 is record 2
            // and slot 2 is record 3.
            Game.readRecord("slg", 2);
            fail("slot 1 has a record");
        } catch (InvalidRecordIDException expected) {
        }
    }

    @Test
    public void paidSaveIsWrittenAndLoadsBackAfterARestart() throws Exception {
        GameHarness.startAtTitle(true);
        toSystemMenu();
        // Held so that no frame changes these statics between setting them and saveState.
        GameHarness.holdLoop();
        Unit.funds = 4321;
        Unit hero = Unit.findUnitById(0);
        hero.level = 4;
        hero.currentHp = 7;
        Game.stageTurn = 3;
        // Stage 1 in free play: its script at the step that checks the stage's end, every unit shown.
        Game.scriptStep = 16;
        for (int i = 0; i < Unit.allUnits.size(); i++) {
            ((Unit) Unit.allUnits.elementAt(i)).alive = true;
        }
        // The expected bytes are taken before the save, for comparing with the record and with the
        // state after loading.
        byte[] expected = GameHarness.currentGame().saveState();
        GameHarness.releaseLoop();
        toSaveSlot(2);
        ConfirmTexts.answerPaid(true);
        throughOfferToPayment();
        waitAfterPayment(20);
        GameHarness.waitForScreen(22, 5000);
        assertEquals("the cursor stays on the saved slot", 2, Game.selectedIndex);
        // Slot 2's row: first byte 1 (not empty), then stage 0 and turn 3.
        assertArrayEquals(new byte[] {1, 0, 3}, Game.saveSlots[2]);
        assertArrayEquals(expected, Game.readRecord("slg", 3));

        // A new start reads the used slot from record 0; continue loads it back.
        GameHarness.leaveByExitCommand();
        // The statics are overwritten so that what is checked after the load can only come from
        // the record.
        Game.saveSlots = new byte[3][3];
        Unit.funds = 0;
        Unit.allUnits.removeAllElements();
        Game.currentStage = 4;
        Game.stageTurn = 1;
        Game.scriptStep = 0;
        Game.freePlay = false;
        GameHarness.startAtTitle(false);
        assertArrayEquals(new byte[] {1, 0, 3}, Game.saveSlots[2]);
        MidletHarness.press('6');
        assertTrue(GameHarness.currentGame().isMenuItem(2));
        MidletHarness.press('5');
        GameHarness.waitForScreen(23, 3000);
        // Left from slot 0 wraps to slot 2, the saved one.
        MidletHarness.press('4');
        MidletHarness.press('5');
        // Screen 21 is the load itself, and the map (11) follows it.
        GameHarness.waitForScreen(21, 3000);
        GameHarness.waitForScreen(11, 5000);
        GameHarness.holdLoop();
        assertEquals(0, Game.currentStage);
        assertEquals(3, Game.stageTurn);
        assertEquals(4321, Unit.funds);
        assertEquals(4, Unit.findUnitById(0).level);
        assertEquals(7, Unit.findUnitById(0).currentHp);
        assertArrayEquals(expected, GameHarness.currentGame().saveState());

        // The loaded stage still ends: its last enemies fall and, after the closing lines, the next stage follows.
        for (int i = 0; i < Unit.allUnits.size(); i++) {
            Unit unit = (Unit) Unit.allUnits.elementAt(i);
            // Only enemies are hidden; the other units keep their alive flag.
            unit.alive &= unit.side != Unit.SIDE_ENEMY;
        }
        Game game = GameHarness.currentGame();
        Image canvas = Image.createImage(Game.screenWidth, Game.screenHeight);
        for (int frames = 0; Game.currentStage != 1; frames++) {
            assertTrue("the stage ends within 3000 frames", frames < 3000);
            // The text box is paged only when its scroll has stopped (scrollY 0).
            if (Unit.textShown && Game.scrollY == 0) {
                game.pressKey(16);
            }
            game.updateGame();
            game.paintScreen(canvas.getGraphics());
        }
    }

    @Test
    public void anEmptySlotCannotBeLoaded() throws Exception {
        GameHarness.startAtTitle(true);
        MidletHarness.press('6');
        MidletHarness.press('5');
        GameHarness.waitForScreen(23, 3000);
        assertEquals(0, Game.saveSlots[0][0]);
        MidletHarness.press('5');
        // A refusal changes nothing, so a fixed wait is used instead of a condition.
        Thread.sleep(300);
        assertEquals("the empty slot is refused", 23, Game.screenState);
        MidletHarness.press(-7);
        GameHarness.waitForScreen(4, 3000);
    }

    @Test
    public void bothAnswersOfTheQuestionGoOnAndTheOfferCanBeCancelled() throws Exception {
        GameHarness.startAtTitle(true);
        toSystemMenu();
        toSaveSlot(0);
        MidletHarness.press('5');
        GameHarness.waitForScreen(33, 3000);
        // isLoading follows the marked answer on screen 33.
        assertFalse("\"no\" is marked first", Game.isLoading);
        MidletHarness.press('2');
        assertTrue("up marks \"yes\"", Game.isLoading);
        MidletHarness.press('5');
        GameHarness.waitForScreen(32, 3000);
        GameHarness.waitForScreen(31, 3000);
        MidletHarness.press(-7);
        GameHarness.waitForScreen(22, 3000);
        // The answer is kept in record 0 (its last byte).
        byte[] options = Game.readRecord("slg", 0);
        // The answer is kept in the last byte of record 0: 1 for "yes", 0 for "no".
        assertEquals(1, options[options.length - 1]);
        // "No" goes on the same way.
        MidletHarness.press('5');
        GameHarness.waitForScreen(33, 3000);
        MidletHarness.press('8');
        assertFalse(Game.isLoading);
        MidletHarness.press('5');
        GameHarness.waitForScreen(31, 5000);
        MidletHarness.press(-7);
        GameHarness.waitForScreen(22, 3000);
        options = Game.readRecord("slg", 0);
        assertEquals(0, options[options.length - 1]);
        // Backing out of the slot list returns to the map with its menu closed.
        MidletHarness.press(-7);
        GameHarness.waitForScreen(11, 3000);
        assertEquals(0, Unit.menuMode);
    }
}
