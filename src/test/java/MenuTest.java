import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/**
 * The title menu's jobs as the MIDlet starts them: options kept in record 0 of "slg", the text
 * pages, leaving, the pause, and quitting from the battle map to the title.
 */
public class MenuTest {

    /** Steps the title menu to the entry showing text index item. */
    private static void selectTitleItem(int item) throws Exception {
        // Right ('6') steps the title menu; 8 presses are enough to go round it, and the assert
        // catches an entry that is never reached.
        GameHarness.pressUntilMenuItem('6', 8, item);
        assertTrue(GameHarness.currentGame().isMenuItem(item));
    }

    @After
    public void tearDown() throws Exception {
        // Ends a MIDlet that a failed test left running, so the next test's startAtTitle starts
        // from nothing.
        GameHarness.releaseLoopAndLeaveIfRunning();
    }

    @Test
    public void anOptionIsKeptAcrossARestart() throws Exception {
        GameHarness.startAtTitle(true);
        selectTitleItem(3);
        MidletHarness.press('5');
        GameHarness.waitForScreen(18, 3000);
        assertTrue(Game.musicEnabled);
        // Down moves to the entry with text index 12, which right then changes.
        MidletHarness.press('8');
        assertTrue(GameHarness.currentGame().isMenuItem(12));
        MidletHarness.press('6');
        assertFalse("right switches the music off", Game.musicEnabled);
        // The right soft key leaves the options, and leaving writes record 0.
        MidletHarness.press(-7);
        GameHarness.waitForScreen(4, 3000);

        // Entry 5 leaves; the restart keeps the record stores (false) so that record 0 survives
        // into the new run.
        selectTitleItem(5);
        MidletHarness.press('5');
        GameHarness.waitForTheMidletToEnd();
        GameHarness.startAtTitle(false);
        assertFalse("the new Game read the option from record 0", Game.musicEnabled);
        // The option that was not touched keeps its default.
        assertTrue(Game.battleAnimationOn);
    }

    @Test
    public void aFirstStartWithoutRecordZeroKeepsTheDefaults() throws Exception {
        GameHarness.startAtTitle(true);
        // On a clean phone, readRecord gives null for the absent options record.
        assertEquals("no options record yet", null, Game.readRecord("slg", 0));
        assertTrue(Game.musicEnabled);
        assertTrue(Game.battleAnimationOn);
        selectTitleItem(3);
        MidletHarness.press('5');
        GameHarness.waitForScreen(18, 3000);
        MidletHarness.press(-7);
        GameHarness.waitForScreen(4, 3000);
        byte[] options = Game.readRecord("slg", 0);
        assertNotNull("leaving the options writes record 0", options);
        // The record holds exactly the bytes that saveOptions builds.
        assertArrayEquals(GameHarness.currentGame().saveOptions(), options);
    }

    @Test
    public void theTextPagesShowPageAndGoBack() throws Exception {
        // The smallest screen, where the first help page needs scrolling.
        GameHarness.startAtTitle(true, "--resizableDevice", "128", "128");
        selectTitleItem(4);
        MidletHarness.press('5');
        GameHarness.waitForScreen(5, 3000);
        String first = Text.lines[0];
        // A page's first line is the start of its text; page 1 is text 10.
        assertTrue(Text.get(10).startsWith(first));
        MidletHarness.press('8');
        assertEquals("down scrolls the page", 1, Game.firstLine);
        MidletHarness.press('6');
        assertEquals("right turns to page 2", 1, Game.selectedIndex);
        assertTrue(Text.get(279).startsWith(Text.lines[0]));
        assertEquals(0, Game.firstLine);
        MidletHarness.press('4');
        // From page 2 (index 1), one left goes to page 1 (0), and the second wraps to the last
        // page, index 10, so there are 11 pages.
        MidletHarness.press('4');
        assertEquals("left from page 1 goes to the last", 10, Game.selectedIndex);
        MidletHarness.press(-7);
        GameHarness.waitForScreen(4, 3000);

        // Each row holds the title entry, the screen it opens, and the text index of that screen's
        // first line.
        int[][] pages = {{42, 6, 43}, {36, 28, 44}};
        for (int i = 0; i < pages.length; i++) {
            selectTitleItem(pages[i][0]);
            MidletHarness.press('5');
            GameHarness.waitForScreen(pages[i][1], 3000);
            assertTrue(Text.get(pages[i][2]).startsWith(Text.lines[0]));
            MidletHarness.press(-7);
            GameHarness.waitForScreen(4, 3000);
        }
    }

    @Test
    public void leavingEndsTheMidlet() throws Exception {
        GameHarness.startAtTitle(true);
        MidletHarness.press('4');
        assertTrue(GameHarness.currentGame().isMenuItem(5));
        MidletHarness.press('5');
        GameHarness.waitForTheMidletToEnd();
    }

    @Test
    public void thePauseShowsItsNoticeAndOnlyStarResumes() throws Exception {
        GameHarness.startAtTitle(true);
        // This is called directly, as when the canvas is hidden; it sets the pause flag.
        GameHarness.currentGame().hideNotify();
        assertTrue(Game.paused);
        String notice = Text.get(16);
        // 128 px is the width of the smallest screen.
        assertTrue("the notice fits one line", notice.indexOf('\n') < 0 && Game.font.stringWidth(notice) <= 128);
        // Paint shows only the notice, white on black, above the centre.
        int w = Game.screenWidth;
        int h = Game.screenHeight;
        Image shot = Image.createImage(w, h);
        GameHarness.currentGame().paint(shot.getGraphics());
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
        // Every pixel must match, so any other drawing while paused fails here.
        assertArrayEquals(wanted, shown);

        long time = Game.currentTime;
        // A press while paused must not run the loop, so currentTime stays the same.
        MidletHarness.press('5');
        Thread.sleep(200);
        assertEquals("the loop stands still", time, Game.currentTime);
        assertTrue(Game.paused);
        // Only '*' clears the pause.
        MidletHarness.press('*');
        assertFalse(Game.paused);
        Thread.sleep(200);
        assertTrue("the loop runs again", Game.currentTime > time);
        assertEquals(4, Game.screenState);
    }

    @Test
    public void quittingFromTheBattleMenuReturnsToTheTitle() throws Exception {
        GameHarness.startAtTitle(true);
        GameHarness.toTheBattleMapOfStage0();
        // The turn is set to 5 so that the reset shows as 0.
        Game.turnCounter = 5;
        GameHarness.releaseLoop();
        // The left soft key opens the system menu (menuMode 1).
        MidletHarness.press(-6);
        MidletHarness.waitFor("the system menu", 3000, new MidletHarness.Condition() {
            public boolean holds() {
                return Unit.menuMode == 1;
            }
        });
        GameHarness.pressUntilMenuItem('8', 6, 22);
        MidletHarness.press('5');
        MidletHarness.waitFor("the yes/no question", 3000, new MidletHarness.Condition() {
            public boolean holds() {
                return Unit.menuMode == 9;
            }
        });
        // The answer marked first (text 15) is the one that quits.
        assertTrue(GameHarness.currentGame().isMenuItem(15));
        MidletHarness.press('5');
        GameHarness.waitForScreen(4, 3000);
        assertEquals("the stage was reset", 0, Game.turnCounter);
        // The title menu's cursor is back on its first entry.
        assertTrue(GameHarness.currentGame().isMenuItem(0));
    }
}
