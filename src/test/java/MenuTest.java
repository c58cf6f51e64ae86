import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/**
 * The title menu's jobs as the MIDlet starts them: options kept in record 0 of "slg", the text
 * pages, leaving, the pause, and quitting from the battle map to the title.
 */
public class MenuTest {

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

    private static void startAtTitle(boolean cleanPhone) throws Exception {
        startAtTitle(cleanPhone, new String[0]);
    }

    private static void startAtTitle(boolean cleanPhone, String[] args) throws Exception {
        if (cleanPhone) {
            MidletHarness.deleteRecordStores();
        }
        MidletHarness.start("GameMIDlet", args);
        waitScreen(4, 20000);
    }

    private static void waitEnded() throws Exception {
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

    /** Steps the title menu to the entry showing text index item. */
    private static void selectTitleItem(int item) throws Exception {
        for (int i = 0; i < 8 && !game().isMenuItem(item); i++) {
            MidletHarness.press('6');
        }
        assertTrue(game().isMenuItem(item));
    }

    @After
    public void tearDown() throws Exception {
        if (MidletHarness.current() != null) {
            Game.errorScreen = false;
            game().commandAction(new Command("", Command.EXIT, 1), game());
            waitEnded();
        }
    }

    @Test
    public void anOptionIsKeptAcrossARestart() throws Exception {
        startAtTitle(true);
        selectTitleItem(3);
        MidletHarness.press('5');
        waitScreen(18, 3000);
        assertTrue(Game.musicEnabled);
        MidletHarness.press('8');
        assertTrue(game().isMenuItem(12));
        MidletHarness.press('6');
        assertFalse("right switches the music off", Game.musicEnabled);
        MidletHarness.press(-7);
        waitScreen(4, 3000);

        selectTitleItem(5);
        MidletHarness.press('5');
        waitEnded();
        startAtTitle(false);
        assertFalse("the new Game read the option from record 0", Game.musicEnabled);
        assertTrue(Game.canvasReady);
    }

    @Test
    public void aFirstStartWithoutRecordZeroKeepsTheDefaults() throws Exception {
        startAtTitle(true);
        assertEquals("no options record yet", null, Game.readRecord("slg", 0));
        assertTrue(Game.musicEnabled);
        assertTrue(Game.canvasReady);
        selectTitleItem(3);
        MidletHarness.press('5');
        waitScreen(18, 3000);
        MidletHarness.press(-7);
        waitScreen(4, 3000);
        byte[] options = Game.readRecord("slg", 0);
        assertNotNull("leaving the options writes record 0", options);
        assertArrayEquals(game().saveOptions(), options);
    }

    @Test
    public void theTextPagesShowPageAndGoBack() throws Exception {
        // The smallest screen, where the first help page needs scrolling.
        startAtTitle(true, new String[] {"--resizableDevice", "128", "128"});
        selectTitleItem(4);
        MidletHarness.press('5');
        waitScreen(5, 3000);
        String first = Text.lines[0];
        assertTrue(Text.get(10).startsWith(first));
        MidletHarness.press('8');
        assertEquals("down scrolls the page", 1, Game.firstLine);
        MidletHarness.press('6');
        assertEquals("right turns to page 2", 1, Game.selectedIndex);
        assertTrue(Text.get(279).startsWith(Text.lines[0]));
        assertEquals(0, Game.firstLine);
        MidletHarness.press('4');
        MidletHarness.press('4');
        assertEquals("left from page 1 goes to the last", 10, Game.selectedIndex);
        MidletHarness.press(-7);
        waitScreen(4, 3000);

        int[][] pages = {{42, 6, 43}, {36, 28, 44}};
        for (int i = 0; i < pages.length; i++) {
            selectTitleItem(pages[i][0]);
            MidletHarness.press('5');
            waitScreen(pages[i][1], 3000);
            assertTrue(Text.get(pages[i][2]).startsWith(Text.lines[0]));
            MidletHarness.press(-7);
            waitScreen(4, 3000);
        }
    }

    @Test
    public void leavingEndsTheMidlet() throws Exception {
        startAtTitle(true);
        MidletHarness.press('4');
        assertTrue(game().isMenuItem(5));
        MidletHarness.press('5');
        waitEnded();
    }

    @Test
    public void thePauseShowsItsNoticeAndOnlyStarResumes() throws Exception {
        startAtTitle(true);
        game().hideNotify();
        assertTrue(Game.errorScreen);
        String notice = Text.get(16);
        assertTrue("the notice fits one line", notice.indexOf('\n') < 0 && Game.font.stringWidth(notice) <= 128);
        // Paint shows only the notice, white on black, above the centre.
        int w = Game.screenWidth;
        int h = Game.screenHeight;
        Image shot = Image.createImage(w, h);
        game().paint(shot.getGraphics());
        Image expected = Image.createImage(w, h);
        Graphics g = expected.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        g.setFont(Game.font);
        g.drawString(notice, Game.centerX, Game.centerY - 10, Graphics.TOP | Graphics.HCENTER);
        int[] shown = new int[w * h];
        int[] wanted = new int[w * h];
        shot.getRGB(shown, 0, w, 0, 0, w, h);
        expected.getRGB(wanted, 0, w, 0, 0, w, h);
        assertArrayEquals(wanted, shown);

        long time = Game.currentTime;
        MidletHarness.press('5');
        Thread.sleep(200);
        assertEquals("the loop stands still", time, Game.currentTime);
        assertTrue(Game.errorScreen);
        MidletHarness.press('*');
        assertFalse(Game.errorScreen);
        Thread.sleep(200);
        assertTrue("the loop runs again", Game.currentTime > time);
        assertEquals(4, Game.screenState);
    }

    @Test
    public void quittingFromTheBattleMenuReturnsToTheTitle() throws Exception {
        startAtTitle(true);
        Game.errorScreen = true;
        Thread.sleep(200);
        game().restartLevel();
        Game.loadMap(0);
        Game.loadPathData(0);
        Game.loadMapImages(true);
        Game.scriptStep = -1;
        Game.dirty = true;
        Unit.textShown = false;
        game().changeScreen((byte) 11);
        game().setState((byte) 0);
        Game.turnCounter = 5;
        Game.errorScreen = false;
        MidletHarness.press(-6);
        MidletHarness.waitFor("the system menu", 3000, new MidletHarness.Condition() {
            public boolean holds() {
                return Unit.menuMode == 1;
            }
        });
        for (int i = 0; i < 6 && !game().isMenuItem(22); i++) {
            MidletHarness.press('8');
        }
        MidletHarness.press('5');
        MidletHarness.waitFor("the yes/no question", 3000, new MidletHarness.Condition() {
            public boolean holds() {
                return Unit.menuMode == 9;
            }
        });
        assertTrue(game().isMenuItem(15));
        MidletHarness.press('5');
        waitScreen(4, 3000);
        assertEquals("the stage was reset", 0, Game.turnCounter);
        assertTrue(game().isMenuItem(0));
    }
}
