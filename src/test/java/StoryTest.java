import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/**
 * Story scenes and the ending: the story scroll (screen 8), the dialogue queue, the ending
 * 8 -> 26 -> 27 -> 14 -> 4, and the game over of a lost battle.
 *
 * The game runs as the MIDlet starts it. To keep the tests fast and exact, its loop is held with
 * the pause flag (Game.paused, the flag a hidden canvas sets) and the test runs the game's
 * frames itself: updateGame, then paintScreen into an image of the screen's size, as the loop
 * does. Keys go in through pressKey, the bits the key handler sets.
 */
public class StoryTest extends GameHarness {

    /** Holds the game loop (after its running frame) and puts a new game at the title. */
    @Before
    public void atTheTitle() throws Exception {
        newGameAtTheTitle();
    }

    /** Runs frames until the screen is not screen any more; returns how many it took. */
    private static int runScreen(int screen, int limit) {
        int frames = 0;
        // The limit stops a screen that never ends instead of hanging the test.
        while (Game.screenState == screen) {
            assertTrue("screen " + screen + " still on after " + limit + " frames", frames < limit);
            frame();
            frames++;
        }
        return frames;
    }

    /** Frames a story scroll takes: the first line reaches the top, then a line per lineHeight. */
    private static int scrollFrames() {
        // For example, scrollTextY 200, textTop 20, 5 lines and lineHeight 12 give 200 - 20 + 1 +
        // 4 * 12 = 229 frames.
        return Game.scrollTextY - Game.textTop + 1 + (Text.lines.length - 1) * Game.lineHeight;
    }

    /** Records each dialogue box as it opens: speaker id and its text lines. */
    private static class Boxes {
        final List<Integer> speakers = new ArrayList<Integer>();
        final List<String[]> texts = new ArrayList<String[]>();
        final List<Integer> presses = new ArrayList<Integer>();

        /** Runs frames on screen, paging every open box with key 16, until done holds. */
        void run(int screen, MidletHarness.Condition done) throws Exception {
            boolean open = false;
            for (int frames = 0; !done.holds(); frames++) {
                assertTrue("dialogue still running after 2000 frames", frames < 2000);
                assertEquals(screen, Game.screenState);
                // A box is recorded only on the frame it opens, so a box that stays open over many
                // frames counts once.
                if (Unit.textShown && !open) {
                    speakers.add(Integer.valueOf(Unit.speaker.unitId));
                    texts.add(Text.lines);
                    presses.add(Integer.valueOf(0));
                }
                open = Unit.textShown;
                if (open && Game.scrollY == 0) {
                    // The box has slid in: page it.
                    game.pressKey(16);
                    // The press is counted for the box that opened last.
                    presses.set(presses.size() - 1, Integer.valueOf(presses.get(presses.size() - 1).intValue() + 1));
                }
                frame();
                // This checks on the very frame that closed the box.
                if (open && !Unit.textShown) {
                    assertNull("closing a box drops its speaker", Unit.speaker);
                }
            }
        }

        /** Asserts that box i showed dialogue line n (text 300 + n) from its start. */
        void assertLine(int i, int speaker, int n) {
            assertEquals(speaker, speakers.get(i).intValue());
            String[] lines = texts.get(i);
            StringBuffer shown = new StringBuffer();
            for (int k = 0; k < lines.length; k++) {
                shown.append(lines[k]);
            }
            // Spaces and newlines are removed on both sides, because wrapping moves the breaks and
            // the spaces around them.
            assertEquals(Text.get(300 + n).replace(" ", "").replace("\n", ""), shown.toString().replace(" ", ""));
            // Key 16 shows two more lines; the press after the last pair closes the box.
            assertEquals((lines.length + 1) / 2, presses.get(i).intValue());
        }
    }

    /** Stage 0 with its map images on the battle map (11), its script held. */
    private static void onTheBattleMapWithTheScriptHeld() throws Exception {
        loadStage0WithMapImages();
        game.changeScreen((byte) 11);
        // The script is held so that only the lines a test queues open boxes.
        Game.scriptStep = -1;
    }

    /** Runs the battle map, paging every box, until the queue is empty and no box is open. */
    private static Boxes runTheQueuedDialogue() throws Exception {
        Boxes boxes = new Boxes();
        boxes.run(11, new MidletHarness.Condition() {
            public boolean holds() {
                // An empty queue alone is not enough, since it is already empty while the last box
                // is still open.
                return Effects.eventQueue.isEmpty() && !Unit.textShown;
            }
        });
        return boxes;
    }

    private static boolean hasLightPixel(int x0, int y0, int x1, int y1) {
        int[] argb = new int[(x1 - x0) * (y1 - y0)];
        // The rectangle is read row by row with a scan length equal to its width. Alpha is masked
        // off, so any pixel that is not black counts as light.
        canvas.getRGB(argb, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        for (int i = 0; i < argb.length; i++) {
            if ((argb[i] & 0xffffff) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aStoryScrollRunsToItsEndAndMovesOn() throws Exception {
        // New game from the title menu, with the real key.
        newGameFromTheTitleToTheStoryScroll();
        // Replay the scroll from its start: stage 0's first story text, no picture.
        game.showIntro(game.getIntroTextId(), game.getIntroImageId());
        // Text id 0 is Text.strings[289], as the next line checks.
        assertEquals(0, game.getIntroTextId());
        assertEquals(Text.wrapText(Text.strings[289], Game.screenWidth, Game.font).length, Text.lines.length);
        int expected = scrollFrames();

        int frames = 0;
        // Halfway through the scroll, its text must already be inside the text band.
        for (; frames < expected / 2; frames++) {
            frame();
        }
        assertTrue("the text is painted", hasLightPixel(0, Game.textTop, Game.screenWidth, Game.textBottom));
        frames += runScreen(8, 5000);

        // The scroll must end on exactly the predicted frame, neither earlier nor later.
        assertEquals(expected, frames);
        assertNull(Text.lines);
        // The first pass of stage 0 loads the stage (9), which leaves for its opening message.
        assertEquals(9, Game.screenState);
        frame();
        assertEquals(25, Game.screenState);
        assertFalse(Game.firstIntroPass);
        assertNotNull("stage 0's units are in", Unit.findUnitById(0));
        // The opening message opens over 3 frames, shows for its time, closes over 3 and goes on
        // the frame after; the next frame leaves screen 25 for the camp.
        short[] message = (short[]) Effects.effectQueue.firstElement();
        assertEquals(6, message[0]);
        // For example, message[1] 60 and message[3] 0 give 3 + 60 + 3 - 0 + 1 + 1 = 68 frames.
        assertEquals(3 + message[1] + 3 - message[3] + 1 + 1, runScreen(25, 1000));
        assertTrue(Effects.effectQueue.isEmpty());
        assertEquals(7, Game.screenState);
    }

    @Test
    public void aDialogueOfQueuedLinesPagesToItsEndInOrder() throws Exception {
        onTheBattleMapWithTheScriptHeld();
        // Arguments are speaker, dialogue line n and index, where -1 appends to the queue.
        Effects.addDialogLine(0, 0, -1);
        Effects.addDialogLine(1, 1, -1);
        Effects.addDialogLine(3, 7, -1);
        Effects.addDialogLine(2, 4, -1);

        Boxes boxes = runTheQueuedDialogue();

        assertEquals(4, boxes.speakers.size());
        boxes.assertLine(0, 0, 0);
        boxes.assertLine(1, 1, 1);
        boxes.assertLine(2, 3, 7);
        boxes.assertLine(3, 2, 4);
    }

    @Test
    public void queuedLinesRunInQueueOrderAndAnIndexInsertsBeforeTheRest() throws Exception {
        onTheBattleMapWithTheScriptHeld();
        Effects.addDialogLine(0, 0, -1);
        Effects.addDialogLine(1, 1, -1);
        // The queue goes [0,1], then [0,2,1], then [3,0,2,1] after the insert at 0. Index 9 is
        // past the end and appends, giving [3,0,2,1,6].
        Effects.addDialogLine(2, 2, 1);
        Effects.addDialogLine(3, 3, 0);
        Effects.addDialogLine(0, 6, 9);

        Boxes boxes = runTheQueuedDialogue();

        assertEquals(5, boxes.speakers.size());
        boxes.assertLine(0, 3, 3);
        boxes.assertLine(1, 0, 0);
        boxes.assertLine(2, 2, 2);
        boxes.assertLine(3, 1, 1);
        boxes.assertLine(4, 0, 6);
    }

    @Test
    public void theEndingRunsFromTheLastStageToTheTitle() throws Exception {
        // The party of stage 0 has won the last stage (9) in 90 turns without a loss.
        loadStage0WithMapImages();
        Game.currentStage = 9;
        // No loss in 90 turns falls in band A (at most 100 turns), which the grade popup later
        // checks.
        Game.turnCounter = 90;
        game.changeScreen((byte) 11);
        game.advanceStage();

        // 8: the story text before the ending, with its picture; the soft key skips it.
        assertEquals(10, Game.currentStage);
        assertEquals(8, Game.screenState);
        assertEquals(Text.wrapText(Text.strings[299], Game.screenWidth, Game.font).length, Text.lines.length);
        assertNotNull(Game.introImage);
        frame();
        game.pressKey(1024);
        frame();

        // 26: the closing scene, three lines over the last picture.
        assertEquals(26, Game.screenState);
        assertNotNull(Game.introImage);
        // Unit 19 speaks the first two lines of the closing scene.
        assertNotNull(Unit.findUnitById(19));
        Boxes boxes = new Boxes();
        final boolean[] boxPainted = new boolean[1];
        boxes.run(26, new MidletHarness.Condition() {
            public boolean holds() {
                if (Unit.textShown && Game.scrollY == 0) {
                    // The box stands under the picture.
                    boxPainted[0] |= hasLightPixel(0, Game.screenHeight - 2 * Game.lineHeight, Game.screenWidth, Game.screenHeight);
                }
                return Game.screenState != 26;
            }
        });
        assertTrue("the ending's dialogue box is painted", boxPainted[0]);
        assertEquals(3, boxes.speakers.size());
        boxes.assertLine(0, 19, 107);
        boxes.assertLine(1, 19, 108);
        boxes.assertLine(2, 0, 109);

        // 27: each party member's summary (ids 0 to 8), then the grade; then a new game and the
        // closing scroll.
        assertEquals(27, Game.screenState);
        assertNull(Game.introImage);
        List<String[]> summaries = new ArrayList<String[]>();
        for (int id = 0; id <= 8; id++) {
            Unit unit = Unit.findUnitById(id);
            if (unit != null) {
                // The level is shown counted from 1.
                summaries.add(new String[] {unit.name, "Lv" + (unit.level + 1), Text.get(73) + "  " + Unit.computeTotalPower(unit)});
            }
        }
        assertTrue(summaries.size() > 1);
        List<String[]> popups = new ArrayList<String[]>();
        String[] last = null;
        for (int frames = 0; Game.screenState == 27; frames++) {
            assertTrue(frames < 1000);
            // The popup arrays are compared by reference, so a popup that stays on over several
            // frames is counted once.
            if (!Effects.effectQueue.isEmpty() && Text.popupLines != last) {
                last = Text.popupLines;
                popups.add(last);
            }
            frame();
        }
        // There is one popup per party member found, then one for the grade.
        assertEquals(summaries.size() + 1, popups.size());
        for (int i = 0; i < summaries.size(); i++) {
            assertArrayEquals(summaries.get(i), popups.get(i));
        }
        assertArrayEquals(new String[] {Text.get(74), "A"}, popups.get(summaries.size()));
        // The ending leaves a new game behind: stage 0, turn 0 and no units.
        assertEquals(0, Game.currentStage);
        assertEquals(0, Game.turnCounter);
        assertTrue(Unit.allUnits.isEmpty());

        // 14: the closing scroll, to its end, then the title.
        assertEquals(14, Game.screenState);
        // The closing scroll shows the last text in Text.strings.
        assertEquals(Text.wrapText(Text.strings[Text.strings.length - 1], Game.screenWidth, Game.font).length, Text.lines.length);
        int expected = scrollFrames();
        assertEquals(expected, runScreen(14, 5000));
        assertEquals(4, Game.screenState);
        assertNull(Text.lines);
    }

    @Test
    public void theGradeTakesBothLimitsOfItsBand() throws Exception {
        // The bands are: A is 0 lost and at most 100 turns, B at most 5 lost and 130 turns, C at
        // most 10 lost and 200 turns, and D anything past those. Crossing either limit alone drops
        // a grade.
        game.changeScreen((byte) 27);
        // lost units, turns, grade: each band at its limits and one past each.
        Object[][] cases = {
            {0, 100, "A"}, {1, 100, "B"}, {0, 101, "B"},
            {5, 130, "B"}, {6, 130, "C"}, {5, 131, "C"},
            {10, 200, "C"}, {11, 0, "D"}, {0, 201, "D"},
        };
        for (int i = 0; i < cases.length; i++) {
            // Each case starts from an empty effect queue.
            Effects.clear();
            Game.lostUnitCount = (byte) ((Integer) cases[i][0]).intValue();
            Game.turnCounter = (short) ((Integer) cases[i][1]).intValue();
            Game.timer = 540;
            game.updateFinalRanking();
            String[] grade = Text.popupLines;
            assertEquals(cases[i][0] + " lost, " + cases[i][1] + " turns", cases[i][2], grade[grade.length - 1]);
        }
    }

    @Test
    public void aLostBattleEndsTheGameAndReturnsToTheTitle() throws Exception {
        // Stage 0 in play (script step 16), and its hero falls.
        loadStage0WithMapImages();
        game.changeScreen((byte) 11);
        Game.scriptStep = 16;
        Unit hero = Unit.findUnitById(0);
        hero.currentHp = 0;
        // Both fields are set, as a fall leaves them.
        hero.alive = false;

        frame();
        // The defeat banner (text 19) shows for its time, then the game ends.
        assertEquals(11, Game.screenState);
        // The first frame after the fall already marks the restart and shows the defeat banner.
        assertTrue(Game.restartPending);
        assertArrayEquals(new String[] {Text.get(19)}, Text.popupLines);
        int frames = runScreen(11, 200);
        // The banner stays up for a while rather than ending the battle at once.
        assertTrue(frames > 40);
        assertEquals(24, Game.screenState);
        // Screen 24 gives way to the title (4) on the very next frame.
        frame();
        assertEquals(4, Game.screenState);
        assertFalse(Game.restartPending);
        assertEquals(0, Game.currentStage);
        assertTrue(Unit.allUnits.isEmpty());
    }
}
