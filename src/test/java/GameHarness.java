import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The setup the tests share for the real Game, started by GameMIDlet through MidletHarness.
 *
 * Tests that run the game's frames themselves extend this class: one MIDlet for the class, at the
 * title menu of a clean phone, its loop held with the pause flag (Game.paused, the flag a
 * hidden canvas sets); frame() then does what the loop does, updateGame and then paintScreen into
 * an image of the screen's size (effects advance while they are painted). Keys go in through
 * Game.pressKey, the bits the key handler sets. Tests that start the MIDlet themselves call the
 * static helpers by the class name.
 */
public abstract class GameHarness {

    /** The Game of the class's MIDlet (for the tests that extend this class). */
    protected static Game game;
    /** What frame() paints into. */
    protected static Image canvas;

    @BeforeClass
    public static void startGameWithItsLoopHeld() throws Exception {
        game = startAtTitle(true);
        canvas = Image.createImage(Game.screenWidth, Game.screenHeight);
        // The loop is held before the class's tests run, so frame() is the only thing that
        // advances the game and no frame of the MIDlet's own loop runs between a test's steps.
        holdLoop();
    }

    @AfterClass
    public static void releaseLoopAndStop() throws Exception {
        // The pause flag is static and outlives the MIDlet, so it is released before the stop, or
        // the next class would start with its loop held.
        releaseLoop();
        MidletHarness.stop();
    }

    /** The running Game (null once the MIDlet has ended). */
    public static Game currentGame() {
        return (Game) MidletHarness.current();
    }

    public static MidletHarness.Condition screenIs(final int screen) {
        return new MidletHarness.Condition() {
            public boolean holds() {
                return Game.screenState == screen;
            }
        };
    }

    public static void waitForScreen(int screen, long timeoutMs) throws Exception {
        MidletHarness.waitFor("screen " + screen, timeoutMs, screenIs(screen));
    }

    /** Starts GameMIDlet (args as for MidletHarness.start) and waits for the title menu (screen 4). */
    public static Game startAtTitle(boolean cleanPhone, String... args) throws Exception {
        if (cleanPhone) {
            // The record stores are deleted before the start, because a Game reads its options and
            // slots from "slg" when it starts.
            MidletHarness.deleteRecordStores();
        }
        MidletHarness.start("GameMIDlet", args);
        // A first start loads resources and fonts, so it gets 20 s where later waits get 3 s to 5
        // s.
        MidletHarness.waitFor("the title menu", 20000, screenIs(4));
        return currentGame();
    }

    /** Waits for the MIDlet to end, then clears what the ended run leaves in the statics. */
    public static void waitForTheMidletToEnd() throws Exception {
        MidletHarness.waitFor("the MIDlet to end", 3000, new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.current() == null;
            }
        });
        // A phone starts the next run in a new VM; here the statics stay, so clear what the
        // ended run leaves behind (hideNotify paused it when its canvas went away).
        Game.screenState = 0;
        Game.paused = false;
    }

    /** Ends the MIDlet the way any command but the two soft keys does: the game loop stops and calls destroyApp. */
    public static void leaveByExitCommand() throws Exception {
        currentGame().commandAction(new Command("", Command.EXIT, 1), currentGame());
        waitForTheMidletToEnd();
    }

    /** If the MIDlet still runs: its loop released, then left by the exit command. */
    public static void releaseLoopAndLeaveIfRunning() throws Exception {
        if (MidletHarness.current() != null) {
            // The loop is released first: a held loop never reaches the exit, so the MIDlet would
            // not end and the wait would time out.
            releaseLoop();
            leaveByExitCommand();
        }
    }

    /** Holds the game loop (after its running frame) with the game's own pause flag. */
    public static void holdLoop() throws InterruptedException {
        Game.paused = true;
        // The 200 ms let a frame that is already running finish, so it cannot race with frame() on
        // the same statics.
        Thread.sleep(200);
    }

    public static void releaseLoop() {
        Game.paused = false;
    }

    /** Presses the real key (keyCode) until the menu entry showing text index item is marked, at most maxPresses times. */
    public static void pressUntilMenuItem(int keyCode, int maxPresses, int item) throws Exception {
        // The presses stop as soon as the entry is marked, so there are none if it is marked
        // already; if it is never reached, the method returns without failing and the caller must
        // check.
        for (int i = 0; i < maxPresses && !currentGame().isMenuItem(item); i++) {
            MidletHarness.press(keyCode);
        }
    }

    /** One frame of the game loop. */
    protected static void frame() {
        game.updateGame();
        game.paintScreen(canvas.getGraphics());
    }

    /** Presses and releases action bit, then runs a frame. */
    protected static void pressBit(int bit) {
        game.pressKey(bit);
        game.releaseKey(bit);
        frame();
    }

    /** A new game's state: the stage reset, no text box, no text lines. */
    protected static void newGameState() {
        game.resetGame();
        // These are statics an earlier test may leave set, so no text box from that test stays
        // open.
        Unit.textShown = false;
        Text.lines = null;
    }

    /** Holds the game loop and puts a new game at the title. */
    protected static void newGameAtTheTitle() throws Exception {
        holdLoop();
        newGameState();
        // The screen is changed only after the loop is held, so no frame of the loop sees the
        // half-made new game.
        game.changeScreen((byte) 4);
    }

    /** New game from the title menu with the real key (the loop released for it): on to the story scroll, then held. */
    protected static void newGameFromTheTitleToTheStoryScroll() throws Exception {
        releaseLoop();
        // The key goes through the MIDlet's event thread and is handled by its running loop, which
        // is why the loop is released here.
        MidletHarness.press('5');
        MidletHarness.waitFor("the story scroll", 5000, screenIs(8));
        holdLoop();
    }

    /** Stage 0's map and units (resources m0, p0). */
    public static void loadStage0() throws Exception {
        Game.currentStage = 0;
        Game.loadMap(0);
        Game.loadUnitData(0);
    }

    public static void loadStage0WithMapImages() throws Exception {
        loadStage0();
        Game.loadMapImages(true);
    }

    /** With the loop held, a new game's stage 0 on the battle map, its script held, in free play. */
    public static void toTheBattleMapOfStage0() throws Exception {
        holdLoop();
        currentGame().resetGame();
        loadStage0WithMapImages();
        // A script step of -1 keeps the stage script from running, and free play lets the map take
        // keys.
        Game.scriptStep = -1;
        Game.freePlay = true;
        Unit.textShown = false;
        currentGame().changeScreen((byte) 11);
        currentGame().setState((byte) 0);
    }
}
