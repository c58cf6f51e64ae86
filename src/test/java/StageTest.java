import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

/** The stage files (m0..m9, p0..p9) and a stage played to its win and to its loss. */
public class StageTest extends GameHarness {

    /** Each test starts from a new game's state. */
    @Before
    public void newGame() {
        // resetGame runs first; the two effect queues are static and are also emptied, so no event
        // from the last test plays in this one.
        newGameState();
        Effects.eventQueue.removeAllElements();
        Effects.effectQueue.removeAllElements();
    }

    /** Runs frames until done holds, paging any open text box. */
    private static void runUntil(String what, int limit, MidletHarness.Condition done) throws Exception {
        // done is checked before each frame, so no frame runs if it already holds; the limit is
        // checked next, failing once frames reaches it.
        for (int frames = 0; !done.holds(); frames++) {
            assertTrue(what + " not reached after " + limit + " frames", frames < limit);
            if (Unit.textShown && Game.scrollY == 0) {
                // Bit 16 is pressed and released to page the box, only once its scroll has
                // stopped.
                game.pressKey(16);
                game.releaseKey(16);
            }
            frame();
        }
    }

    // ---- the files ----

    /** The ids of the records of p<n>, read as Unit.readRecordsFrom reads them. */
    private static Vector recordIds(int stage) throws Exception {
        InputStream resource = StageTest.class.getResourceAsStream("/p" + stage);
        assertNotNull("p" + stage, resource);
        DataInputStream in = new DataInputStream(resource);
        Vector ids = new Vector();
        // A p file is one count byte, then per record: a signed id byte, 7 fixed bytes, and two
        // blocks each led by its unsigned length. A record with blocks of 3 and 0 bytes takes 1 +
        // 7 + 1 + 3 + 1 + 0 = 13 bytes.
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            ids.addElement(Integer.valueOf(in.readByte()));
            in.skipBytes(7);
            in.skipBytes(in.readUnsignedByte());
            in.skipBytes(in.readUnsignedByte());
        }
        // read() gives -1 only at the end, so extra bytes after the last record fail here.
        assertEquals("p" + stage + " has bytes after its records", -1, in.read());
        in.close();
        return ids;
    }

    private static Unit unit(int stage, int id) {
        Unit unit = Unit.findUnitById(id);
        assertNotNull("stage " + stage + ": unit " + id, unit);
        return unit;
    }

    private static void shown(int stage, int[] ids, boolean shown) {
        for (int i = 0; i < ids.length; i++) {
            assertEquals("stage " + stage + ": unit " + ids[i] + " shown", shown, unit(stage, ids[i]).alive);
        }
    }

    private static void enemies(int stage, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            assertEquals("stage " + stage + ": unit " + ids[i] + " side", 2, unit(stage, ids[i]).side);
        }
    }

    /** A scripted walk (Game.planUnitWalk) finds a path to the cell; the unit is then put there. */
    private static void walks(int stage, int id, int x, int y) {
        game.planUnitWalk(id, x, y);
        // Each path cell is a short[] of x, y; the last one must be the target.
        short[] end = (short[]) Game.pathCells.lastElement();
        assertEquals("stage " + stage + ": walk of " + id, x + "," + y, end[0] + "," + end[1]);
        // moveMap is indexed [y][x]; a value above 0 marks the cell as reachable.
        assertTrue("stage " + stage + ": " + id + " reaches " + x + "," + y, Unit.moveMap[y][x] > 0);
        // The target cell must be empty before the unit is put there.
        assertEquals(null, Unit.findUnitAt(x, y));
        Unit.setUnitPosition(Unit.findUnitById(id), x, y);
    }

    /** Timed spawns of spawnStageUnits on the given turn: count clones added. */
    private static void spawns(int stage, int turn, int clones) {
        int before = Unit.allUnits.size();
        Game.stageTurn = (byte) turn;
        game.spawnStageUnits();
        assertEquals("stage " + stage + ": clones on turn " + turn, clones, Unit.allUnits.size() - before);
        // The turn and the event queue are set back, so the spawns' events do not carry into later
        // checks.
        Game.stageTurn = 1;
        Effects.eventQueue.removeAllElements();
    }

    private static int[] range(int from, int to) {
        // Both ends are included, so range(26, 33) gives 8 ids.
        int[] ids = new int[to - from + 1];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = from + i;
        }
        return ids;
    }

    @Test
    public void everyStageFileHoldsWhatItsScriptUses() throws Exception {
        Set party = new HashSet();
        for (int stage = 0; stage < 10; stage++) {
            Game.currentStage = (byte) stage;
            Game.loadMap(stage);
            assertEquals("m" + stage + " columns", 20, Game.mapColumns);
            assertEquals("m" + stage + " rows", 20, Game.mapRows);
            Vector ids = recordIds(stage);
            // A set of the ids is smaller than the list only when an id repeats.
            assertEquals("p" + stage + " repeats an id", ids.size(), new HashSet(ids).size());
            // party holds every side-0 id of the earlier stages, and each p file must place them
            // all again.
            assertTrue("p" + stage + " places the party so far", ids.containsAll(party));
            Game.loadUnitData(stage);

            assertTrue("stage " + stage + ": the hero is shown", unit(stage, 0).alive);
            for (int i = 0; i < Unit.allUnits.size(); i++) {
                Unit u = (Unit) Unit.allUnits.elementAt(i);
                if (u.side == 0) {
                    party.add(Integer.valueOf(u.unitId));
                }
                if (u.side == 2) {
                    // Job types 0, 1 and 3 are not allowed for side 2.
                    assertFalse("stage " + stage + ": enemy " + u.unitId + " has no enemy sprite",
                            u.jobType == 0 || u.jobType == 1 || u.jobType == 3);
                }
                // Side 1 is exempt from the weapon check.
                if (u.side != 1) {
                    assertTrue("stage " + stage + ": " + u.unitId + " has no weapon", u.weaponEntries.size() > 0);
                }
                assertTrue("stage " + stage + ": " + u.unitId + " on a walkable cell",
                        Game.terrainType(u.gridX, u.gridY) != 8);
            }

            switch (stage) {
                case 0:
                    shown(0, new int[] {1, 2, 3}, true);
                    enemies(0, new int[] {96});
                    break;
                case 1:
                    shown(1, new int[] {4, 5, 71, 74, 97}, true);
                    shown(1, new int[] {70}, false);
                    enemies(1, new int[] {97, 51, 52, 22, 23, 70});
                    assertEquals("8,16", unit(1, 97).gridX + "," + unit(1, 97).gridY);
                    for (int id = 0; id < 4; id++) {
                        assertTrue(unit(1, new int[] {51, 52, 22, 23}[id]).aiMode != 0);
                    }
                    walks(1, 71, 8, 19);
                    spawns(1, 6, 2);
                    break;
                case 2:
                    shown(2, new int[] {6, 50, 54}, true);
                    shown(2, new int[] {100, 70, 71, 72}, false);
                    enemies(2, new int[] {100, 70, 71, 72});
                    break;
                case 3:
                    shown(3, new int[] {6}, true);
                    enemies(3, new int[] {110});
                    break;
                case 4:
                    shown(4, new int[] {2, 6, 7}, true);
                    shown(4, new int[] {70, 71}, false);
                    enemies(4, new int[] {98, 70, 71});
                    spawns(4, 3, 2);
                    break;
                case 5:
                    shown(5, new int[] {2, 4, 7, 98, 20, 21, 22, 24}, true);
                    shown(5, range(26, 33), false);
                    enemies(5, new int[] {98, 20, 21, 22, 24});
                    // Step 5 hides 1..7 and puts them on their cells before the walks.
                    int[][] cells = {{7, 11}, {6, 10}, {8, 10}, {5, 4}, {5, 5}, {9, 4}, {9, 5}};
                    for (int id = 1; id <= 7; id++) {
                        unit(5, id).alive = false;
                        Unit.setUnitPosition(unit(5, id), cells[id - 1][0], cells[id - 1][1]);
                    }
                    walks(5, 0, 7, 10);
                    walks(5, 98, 7, 7);
                    walks(5, 20, 6, 7);
                    walks(5, 21, 8, 7);
                    walks(5, 24, 7, 6);
                    walks(5, 22, 7, 8);
                    spawns(5, 2, 8);
                    break;
                case 6:
                    shown(6, new int[] {8, 10, 11, 12, 31}, true);
                    shown(6, new int[] {70, 71, 72}, false);
                    enemies(6, new int[] {31, 70, 71, 72});
                    // The Manhattan distance of 1 means the two units are on adjacent cells.
                    assertEquals("31 next to 8", 1, Math.abs(unit(6, 31).gridX - unit(6, 8).gridX)
                            + Math.abs(unit(6, 31).gridY - unit(6, 8).gridY));
                    assertEquals(null, Unit.findUnitAt(13, 19));
                    spawns(6, 1, 3);
                    break;
                case 7:
                    shown(7, new int[] {24}, true);
                    enemies(7, new int[] {24});
                    break;
                case 8:
                    shown(8, new int[] {100}, true);
                    enemies(8, new int[] {100});
                    break;
                default:
                    shown(9, new int[] {100, 3}, true);
                    enemies(9, new int[] {100});
                    shown(9, range(20, 47), false);
                    shown(9, range(50, 58), false);
                    spawns(9, 10, 4);
                    break;
            }
            // The end of a stage keeps the party only (Game.advanceStage).
            for (int i = Unit.allUnits.size() - 1; i >= 0; i--) {
                if (((Unit) Unit.allUnits.elementAt(i)).side != 0) {
                    Unit.allUnits.removeElementAt(i);
                }
            }
            // The index is rebuilt after the removals, so findUnitById sees only the kept units.
            Unit.rebuildUnitIndex();
        }
        // Nine distinct side-0 units across all ten stages.
        assertEquals(9, party.size());
    }

    // ---- a stage played ----

    /** Stage n entered as the game does (screen 9 loads its files, the camp, the story, the intro). */
    private static void playStageUntilFreePlay(int stage) throws Exception {
        Game.currentStage = (byte) stage;
        game.changeScreen((byte) 9);
        // Screen 9 loads the stage's files and goes on to the camp (7).
        runUntil("the camp", 50, screenIs(7));
        // The camp's second item (right, fire) goes to the battle.
        runUntil("the camp's menu", 50, new MidletHarness.Condition() {
            public boolean holds() {
                // Keys are given only once both effect lists are empty.
                return Effects.effectQueue.size() == 0 && Effects.effects.size() == 0;
            }
        });
        // Right (8) then fire (16) picks the camp's second item and leads to the story (8); the
        // next fire passes it.
        pressBit(8);
        pressBit(16);
        assertEquals(8, Game.screenState);
        pressBit(16);
        runUntil("free play on the battle map", 2000, new MidletHarness.Condition() {
            public boolean holds() throws Exception {
                // Free play means every condition holds at once: the map, no menu, no text box, no
                // queued effect or event.
                return Game.screenState == 11 && Game.freePlay && Unit.menuMode == 0 && !Unit.textShown
                        && Effects.effectQueue.size() == 0 && Effects.eventQueue.size() == 0;
            }
        });
    }

    /** A unit falls as on the map: its hp goes to 0, the stage check runs, then the fall effect. */
    private static void fall(final Unit unit, Unit killer) throws Exception {
        // hp is set to 0 first; the stage check (onEnemyDefeated) runs for side 2 only, before the
        // fall effect.
        unit.currentHp = 0;
        if (unit.side == 2) {
            game.onEnemyDefeated(unit, killer);
        }
        // Effect 3 is placed 24 px below the unit's pixel position and carries its id; the unit is
        // hidden when the effect ends.
        Effects.spawnEffect(3, unit.pixelX, unit.pixelY + 24, 0, unit.unitId);
        runUntil("the fall of " + unit.unitId, 200, new MidletHarness.Condition() {
            public boolean holds() {
                return !unit.alive;
            }
        });
    }

    @Test
    public void aStageWonGoesOnToTheNext() throws Exception {
        playStageUntilFreePlay(7);
        Unit hero = Unit.findUnitById(0);
        Vector foes = new Vector();
        for (int i = 0; i < Unit.allUnits.size(); i++) {
            Unit u = (Unit) Unit.allUnits.elementAt(i);
            if (u.side == 2 && u.alive) {
                foes.addElement(u);
            }
        }
        // Stage 7 shows three enemies at the start of free play.
        assertEquals(3, foes.size());
        for (int i = 0; i < foes.size(); i++) {
            fall((Unit) foes.elementAt(i), hero);
        }
        runUntil("the next stage's camp", 500, screenIs(7));
        assertEquals(8, Game.currentStage);
        // The last enemy to fall in stage 7 gives its killer the star fall (35).
        boolean given = false;
        for (int i = 0; i < hero.weaponEntries.size(); i++) {
            // The first byte of a weapon entry is its item id.
            given |= ((byte[]) hero.weaponEntries.elementAt(i))[0] == 35;
        }
        assertTrue(given);
        assertEquals("stage 8's boss is on the board", 2, Unit.findUnitById(100).side);
    }

    @Test
    public void aStageLostWhenTheHeroFallsEndsTheGame() throws Exception {
        playStageUntilFreePlay(7);
        // The hero falls with no killer.
        fall(Unit.findUnitById(0), null);
        runUntil("the title after the game-over banner", 500, screenIs(4));
        assertEquals(0, Game.currentStage);
        // The game over resets the stage to 0 and leaves no units.
        assertEquals("a new game starts with no units", 0, Unit.allUnits.size());
    }
}
