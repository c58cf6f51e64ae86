import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.InvalidRecordIDException;
import org.junit.After;
import org.junit.Test;

/**
 * Saving from the battle map's system menu through the billing screens 33, 32, 31, 29 (and 30 or
 * 20), and loading through the title's continue (23, 21), with the real RecordStore "slg".
 */
public class SaveTest {

    private static Game game() {
        return (Game) MidletHarness.current();
    }

    private static void waitScreen(final int screen, long ms) throws Exception {
        MidletHarness.waitFor("screen " + screen, ms, new MidletHarness.Condition() {
            public boolean holds() {
                return Game.screenState == screen;
            }
        });
    }

    /** Holds the game loop with the game's own pause flag while the test sets state. */
    private static void hold() throws InterruptedException {
        Game.errorScreen = true;
        Thread.sleep(200);
    }

    private static void release() {
        Game.errorScreen = false;
    }

    private static void startAtTitle(boolean cleanPhone) throws Exception {
        if (cleanPhone) {
            MidletHarness.deleteRecordStores();
        }
        MidletHarness.start("GameMIDlet");
        waitScreen(4, 20000);
    }

    /** Ends the MIDlet the way any command but the two soft keys does: the game loop stops and calls destroyApp. */
    private static void leave() throws Exception {
        game().commandAction(new Command("", Command.EXIT, 1), game());
        MidletHarness.waitFor("the MIDlet to end", 3000, new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.current() == null;
            }
        });
        // A phone starts the next run in a new VM; here the statics stay, so clear what the
        // ended run leaves behind (hideNotify paused it when its canvas went away).
        Game.screenState = 0;
        Game.errorScreen = false;
    }

    /** Stage 1's map and units on the battle map (its script held), then the system menu opened with the left soft key. */
    private static void toSystemMenu() throws Exception {
        hold();
        game().restartLevel();
        Game.loadMap(0);
        Game.loadPathData(0);
        Game.loadMapImages(true);
        Game.scriptStep = -1;
        Game.dirty = true;
        Unit.textShown = false;
        game().changeScreen((byte) 11);
        game().setState((byte) 0);
        release();
        MidletHarness.press(-6);
        MidletHarness.waitFor("the system menu", 3000, new MidletHarness.Condition() {
            public boolean holds() {
                return Game.screenState == 11 && Unit.menuMode == 1;
            }
        });
    }

    /** From the system menu's "save" to the slot list, on the given slot. */
    private static void toSaveSlot(int slot) throws Exception {
        for (int i = 0; i < 6 && !game().isMenuItem(1); i++) {
            MidletHarness.press('8');
        }
        MidletHarness.press('5');
        waitScreen(22, 3000);
        for (int i = 0; i < slot; i++) {
            MidletHarness.press('6');
        }
        assertEquals(slot, Game.selectedIndex);
    }

    /** From the slot list through the question (33) and the offer (32, 31) into the payment (29). */
    private static void throughOfferToPayment() throws Exception {
        MidletHarness.press('5');
        waitScreen(33, 3000);
        MidletHarness.press('5');
        waitScreen(31, 3000);
        assertEquals("the offer is shown", ConfirmTexts.text.substring(0, 10), Text.lines[0].substring(0, 10));
        MidletHarness.press('5');
        waitScreen(29, 3000);
    }

    /** Waits for the screen after the payment (29), which takes no answer for its first 450 frames: those are skipped. */
    private static void waitAfterPayment(final int screen) throws Exception {
        MidletHarness.waitFor("screen " + screen + " after the payment", 5000, new MidletHarness.Condition() {
            public boolean holds() {
                if (Game.screenState == 29 && Game.shakeTimer <= 450) {
                    Game.shakeTimer = 451;
                }
                return Game.screenState == screen;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        ConfirmTexts.answerPaid(false);
        if (MidletHarness.current() != null) {
            release();
            leave();
        }
    }

    @Test
    public void unpaidSaveShowsTheFailureAndWritesNothing() throws Exception {
        startAtTitle(true);
        toSystemMenu();
        toSaveSlot(1);
        throughOfferToPayment();
        waitAfterPayment(30);
        assertEquals(ConfirmTexts.defeatText, Text.lines[0]);
        MidletHarness.press('5');
        waitScreen(22, 3000);
        assertEquals(0, Game.grid[1][0]);
        try {
            Game.readRecord("slg", 2);
            fail("slot 1 has a record");
        } catch (InvalidRecordIDException expected) {
        }
    }

    @Test
    public void paidSaveIsWrittenAndLoadsBackAfterARestart() throws Exception {
        startAtTitle(true);
        toSystemMenu();
        hold();
        Unit.funds = 4321;
        Unit hero = Unit.findUnitById(0);
        hero.level = 4;
        hero.currentHp = 7;
        Game.difficulty = 3;
        byte[] expected = game().saveState();
        release();
        toSaveSlot(2);
        ConfirmTexts.answerPaid(true);
        throughOfferToPayment();
        waitAfterPayment(20);
        waitScreen(22, 5000);
        assertEquals("the cursor stays on the saved slot", 2, Game.selectedIndex);
        assertArrayEquals(new byte[] {1, 0, 3}, Game.grid[2]);
        assertArrayEquals(expected, Game.readRecord("slg", 3));

        // A new start reads the used slot from record 0; continue loads it back.
        leave();
        Game.grid = new byte[3][3];
        Unit.funds = 0;
        Unit.allUnits.removeAllElements();
        Game.filterMode = 4;
        Game.difficulty = 1;
        startAtTitle(false);
        assertArrayEquals(new byte[] {1, 0, 3}, Game.grid[2]);
        MidletHarness.press('6');
        assertTrue(game().isMenuItem(2));
        MidletHarness.press('5');
        waitScreen(23, 3000);
        MidletHarness.press('4');
        MidletHarness.press('5');
        waitScreen(21, 3000);
        waitScreen(11, 5000);
        hold();
        assertEquals(0, Game.filterMode);
        assertEquals(3, Game.difficulty);
        assertEquals(4321, Unit.funds);
        assertEquals(4, Unit.findUnitById(0).level);
        assertEquals(7, Unit.findUnitById(0).currentHp);
        assertArrayEquals(expected, game().saveState());
    }

    @Test
    public void anEmptySlotCannotBeLoaded() throws Exception {
        startAtTitle(true);
        MidletHarness.press('6');
        MidletHarness.press('5');
        waitScreen(23, 3000);
        assertEquals(0, Game.grid[0][0]);
        MidletHarness.press('5');
        Thread.sleep(300);
        assertEquals("the empty slot is refused", 23, Game.screenState);
        MidletHarness.press(-7);
        waitScreen(4, 3000);
    }

    @Test
    public void bothAnswersOfTheQuestionGoOnAndTheOfferCanBeCancelled() throws Exception {
        startAtTitle(true);
        toSystemMenu();
        toSaveSlot(0);
        MidletHarness.press('5');
        waitScreen(33, 3000);
        assertFalse("\"no\" is marked first", Game.isLoading);
        MidletHarness.press('2');
        assertTrue("up marks \"yes\"", Game.isLoading);
        MidletHarness.press('5');
        waitScreen(32, 3000);
        waitScreen(31, 3000);
        MidletHarness.press(-7);
        waitScreen(22, 3000);
        // The answer is kept in record 0 (its last byte).
        byte[] options = Game.readRecord("slg", 0);
        assertEquals(1, options[options.length - 1]);
        // "No" goes on the same way.
        MidletHarness.press('5');
        waitScreen(33, 3000);
        MidletHarness.press('8');
        assertFalse(Game.isLoading);
        MidletHarness.press('5');
        waitScreen(31, 5000);
        MidletHarness.press(-7);
        waitScreen(22, 3000);
        options = Game.readRecord("slg", 0);
        assertEquals(0, options[options.length - 1]);
        MidletHarness.press(-7);
        waitScreen(11, 3000);
        assertEquals(0, Unit.menuMode);
    }
}
