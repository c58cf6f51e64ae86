/*
 * Drives the stage-0 battle through the same per-frame path the game loop uses, and checks both
 * the key-driven flows and the rule functions beneath them. The @Before method rebuilds the game
 * state, enters the map screen and puts every unit into play, then keeps the hero (id 0) and the
 * foe (id 42) that most tests reuse. Flows are typed as key bits through select, attack,
 * heroCommand and heroAttacksFoeUpToTheFight. runUntil then steps frames until a condition holds,
 * paging text boxes and recording into static sets the screens, queue heads and animations it saw.
 * Those sets hold only what the most recent runUntil recorded; the rule tests call Unit and Game
 * functions directly with stats they choose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;

/**
 * The battle on the map of stage 0 (screen 11) and its fight screen (19 -> 12): selecting a unit
 * and its range, moving, attacking, the enemy's turn, experience and levels, and the rules under
 * them (range over terrain, damage, hit and critical, level gains, the enemy's choice).
 *
 * The game runs as the MIDlet starts it. Its loop is held with the pause flag
 * (Game.paused) and the test runs the frames itself: updateGame, then paintScreen, as the
 * loop does (effects advance while they are painted). Keys go in through pressKey.
 */
public class BattleTest extends GameHarness {

    /** Screens seen and heads of the effect queue seen by the frames of runUntil. */
    private static Set<Integer> screens = new HashSet<Integer>();
    /**
     * Only element 0 of the queue's front entry is recorded each frame, so an entry that is queued
     * but never reaches the front is never seen here.
     */
    private static Set<Integer> heads = new HashSet<Integer>();
    /**
     * Element 0 of every running effect, not only the first, is recorded each frame; the tests
     * look for 4 after a fire spell and 11 after a staff heal.
     */
    private static Set<Integer> animations = new HashSet<Integer>();

    /**
     * The unit with id 0, which the player commands in most tests; inBattle looks it up again
     * before each test.
     */
    private Unit hero;
    /**
     * The unit with id 42, the enemy the hero fights; tests move it and change its stats freely
     * because each test starts from a new game state.
     */
    private Unit foe;

    /**
     * A new game on stage 0, entered as prepareCamp and screen 10 do, its opening script skipped:
     * free play on the map, every unit shown, no tips or hints in the way.
     */
    @Before
    public void inBattle() throws Exception {
        // Static state is shared between tests, so the game state is rebuilt first, before the
        // stage data is loaded into it.
        newGameState();
        loadStage0();
        // Screen 10 is the entry the camp uses; up to 400 frames are allowed for it to switch to
        // the map screen, 11.
        game.changeScreen((byte) 10);
        runUntil("the battle map", 400, screenIs(11));
        // These three writes keep the opening script, tips and hints from opening boxes that
        // free() would count as busy.
        Game.scriptStep = 16;
        Effects.tipsShown = -1;
        Game.hintsEnabled = false;
        // Every unit is set alive so that range, targeting and turn checks include any unit id the
        // tests look up.
        for (int i = 0; i < Unit.allUnits.size(); i++) {
            ((Unit) Unit.allUnits.elementAt(i)).alive = true;
        }
        // Play starts only once the state above is set; the frame after it lets the map settle
        // before free() is checked.
        game.startStagePlay();
        hero = Unit.findUnitById(0);
        foe = Unit.findUnitById(42);
        frame();
        // Every test assumes it starts with the player in command and nothing queued, so a busy
        // start fails here.
        assertTrue(free());
    }

    /** Runs frames until done holds, paging any open text box; records screens, effects and animations seen. */
    private static int runUntil(String what, int limit, MidletHarness.Condition done) throws Exception {
        // The sets are cleared on each call, so a test's later checks see only what this run
        // recorded.
        screens.clear();
        heads.clear();
        animations.clear();
        int frames = 0;
        // The condition is checked before each frame, so one that already holds returns 0 without
        // running a frame.
        while (!done.holds()) {
            assertTrue(what + " not reached after " + limit + " frames", frames < limit);
            // An open text box is paged with key 16, pressed and released in the same frame, but
            // only while Game.scrollY is 0; on other frames no key is sent.
            if (Unit.textShown && Game.scrollY == 0) {
                game.pressKey(16);
                game.releaseKey(16);
            }
            frame();
            screens.add(Integer.valueOf(Game.screenState));
            // Each queue entry is a short[] whose element 0 is read as its kind.
            if (!Effects.effectQueue.isEmpty()) {
                heads.add(Integer.valueOf(((short[]) Effects.effectQueue.elementAt(0))[0]));
            }
            for (int i = 0; i < Effects.effects.size(); i++) {
                animations.add(Integer.valueOf(((short[]) Effects.effects.elementAt(i))[0]));
            }
            frames++;
        }
        return frames;
    }

    /** Back on the map, the player's to command, nothing running, no fight open. */
    private static boolean free() {
        // Every part must be idle: map screen 11, menu mode 0, battle phase 0, no text box, all
        // three effect lists empty, no goal banner and no fight.
        return Game.screenState == 11 && Unit.menuMode == 0 && Game.battlePhase == 0 && !Unit.textShown
                && Effects.eventQueue.isEmpty() && Effects.effectQueue.isEmpty() && Effects.effects.isEmpty()
                && !Game.goalBannerShown && !Effects.fightActive;
    }

    /**
     * Wraps free() as a Condition so runUntil can wait until the map is playable again.
     */
    private static final MidletHarness.Condition FREE = new MidletHarness.Condition() {
        public boolean holds() {
            return free();
        }
    };

    /** Selects unit with the cursor (key 16 on its cell): its move range is spread. */
    private static void select(Unit unit) {
        // The frame before the key is needed because key 16 acts on what the last frame saw under
        // the cursor (see the fallen-unit test).
        Unit.moveCursor(unit.gridX, unit.gridY);
        frame();
        pressBit(16);
        // Mode 10 is the spread move range, with the unit held as selectedUnit.
        assertEquals(10, Unit.menuMode);
        assertSame(unit, Unit.selectedUnit);
    }

    /** Attacker, next to target, stays, takes the first command (attack), its weapon and the target. */
    private static void attack(Unit attacker, Unit target) throws Exception {
        select(attacker);
        // The cursor has not moved, so this confirm is on the unit's own cell.
        pressBit(16);
        assertEquals("confirming its own cell opens the command menu", 2, Unit.menuMode);
        // Text 24 must be the highlighted first command, so the next confirm takes it.
        assertTrue(game.isMenuItem(24));
        pressBit(16);
        // Mode 3 lists the weapons; confirming keeps the first one.
        assertEquals(3, Unit.menuMode);
        pressBit(16);
        // Mode 12 picks the target, and the target given must already be chosen, so it has to be
        // the one offered first.
        assertEquals(12, Unit.menuMode);
        assertSame(target, attacker.target);
        pressBit(16);
        // One more confirm after mode 14 starts the fight and loads screen 19.
        assertEquals(14, Unit.menuMode);
        pressBit(16);
        assertEquals("the fight background loads", 19, Game.screenState);
        // 2000 frames cover the fight screen, its effects and the return to the map.
        runUntil("the map after the fight", 2000, FREE);
    }

    /** The keys of attack(hero, foe), without its checks: the fight background then loads. */
    private void heroAttacksFoeUpToTheFight() {
        // The same five confirms as attack after select, but unchecked, so the caller's runUntil
        // can stop partway through the fight instead of waiting for FREE.
        select(hero);
        pressBit(16);
        pressBit(16);
        pressBit(16);
        pressBit(16);
        pressBit(16);
    }

    /** Puts the fighters in reach: the hero hits the thief for certain, never critically, once. */
    private void heroNextToFoe() {
        // The foe stands directly right of the hero, one cell away, in reach of a first weapon.
        Unit.setUnitPosition(foe, hero.gridX + 1, hero.gridY);
        // Skill 0 makes the crit rate 0, and luck 50 against the foe's luck 0 and equal speed
        // gives a hit rate of 100; the asserts below pin both.
        hero.skill = 0;
        hero.luck = 50;
        foe.speed = hero.speed;
        foe.luck = 0;
        assertEquals(100, Unit.getHitRate(hero, foe));
        assertEquals(0, Unit.getCritRate(hero));
    }

    // ---- the jobs ----

    /** Opens the hero's command menu on its own cell and moves down to the command of text index. */
    private void heroCommand(int textIndex) {
        select(hero);
        pressBit(16);
        assertEquals(2, Unit.menuMode);
        // Key 2 moves down the menu, at most 8 steps and stopping once the command is highlighted,
        // so a command absent from the menu fails the assert below instead of looping.
        for (int i = 0; i < 8 && !game.isMenuItem(textIndex); i++) {
            pressBit(2);
        }
        assertTrue(game.isMenuItem(textIndex));
    }

    @Test
    public void waitEndsTheUnitsTurnWhereItStands() throws Exception {
        int col = hero.gridX;
        // Text 27 is the wait command; confirming it sets status 7 and leaves the hero on its
        // column.
        heroCommand(27);
        pressBit(16);
        assertTrue("the hero has acted", hero.hasStatus((byte) 7));
        assertEquals(0, Unit.menuMode);
        assertEquals(col, hero.gridX);
    }

    @Test
    public void anItemHealsTheUnitAndSpendsAUse() throws Exception {
        // Hp starts 12 below max and ends at max - 2, so the item restores 10 and the heal is not
        // capped here.
        hero.currentHp = (byte) (hero.maxHp - 12);
        // An item entry is a byte[] of id then uses; the first entry must be item 41 with more
        // than one use so it still has uses after one is spent.
        byte[] salve = (byte[]) hero.itemEntries.elementAt(0);
        int uses = salve[1];
        assertEquals(41, salve[0]);
        assertTrue(uses > 1);
        // Text 26 opens the item menu, mode 4.
        heroCommand(26);
        pressBit(16);
        assertEquals(4, Unit.menuMode);
        assertTrue("the item menu starts on use", game.isMenuItem(17));
        pressBit(16);
        assertEquals(5, Unit.menuMode);
        // Key 2 steps through the available items until the selected one has id 41, at most six
        // steps.
        for (int i = 0; i < 6 && ((byte[]) Game.availableItems.elementAt(Game.selectedIndex))[0] != 41; i++) {
            pressBit(2);
        }
        pressBit(16);
        assertEquals(hero.maxHp - 2, hero.currentHp);
        // The count is read from the same array, so the use is spent on the unit's own entry.
        assertEquals("one use is spent", uses - 1, salve[1]);
        assertTrue(hero.hasStatus((byte) 7));
        assertEquals(0, Unit.menuMode);
    }

    @Test
    public void selectingAUnitShowsItsRangeAndInfo() throws Exception {
        // With no key pressed, one frame on the unit's cell is enough to set the hover flag and
        // hoveredUnit.
        Unit.moveCursor(hero.gridX, hero.gridY);
        frame();
        assertTrue("the cursor on a unit shows its panel", Game.cursorOnUnit);
        assertSame(hero, Unit.hoveredUnit);
        select(hero);
        assertTrue(game.isMoveRangeVisible());
        int move = hero.moveRange;
        // The unit's own cell holds moveRange + 1, the energy the fill starts with; with moveRange
        // 5 it holds 6 and the cell five up holds 1.
        assertEquals(move + 1, Unit.moveMap[hero.gridY][hero.gridX]);
        // Plain ground costs 1 a cell: the last cell of the move keeps 1, one further is out.
        assertEquals(1, Unit.moveMap[hero.gridY - move][hero.gridX]);
        assertEquals(0, Unit.moveMap[hero.gridY - move - 1][hero.gridX]);
        // Key 2048 cancels the selection, back to mode 0.
        pressBit(2048);
        assertEquals(0, Unit.menuMode);
        // The unit screen's first page: the hit rate is its third value, under its own label.
        game.fillInfoArray((byte) 0, hero);
        assertEquals(String.valueOf(Unit.getAccuracy(hero)), Game.firstPageValues[2]);
        assertEquals("the hit rate's label", "Chính xác", Game.resources.firstPageLabels[3]);
    }

    @Test
    public void aSelectedUnitWalksToTheChosenCell() throws Exception {
        int fromX = hero.gridX;
        int fromY = hero.gridY;
        select(hero);
        // Key 8 moves the cursor one cell right; the cursor glides, so the test waits until its
        // pixel position reaches gridX * 24 before the next press.
        pressBit(8);
        runUntil("the cursor two cells right", 20, new MidletHarness.Condition() {
            public boolean holds() {
                return Unit.cursor.pixelX == Unit.cursor.gridX * 24;
            }
        });
        pressBit(8);
        runUntil("the cursor two cells right", 20, new MidletHarness.Condition() {
            public boolean holds() {
                return Unit.cursor.pixelX == Unit.cursor.gridX * 24;
            }
        });
        assertEquals(fromX + 2, Unit.cursor.gridX);
        // Confirming a cell in range starts the walk (mode 11); when the walk ends, the command
        // menu (mode 2) opens.
        pressBit(16);
        assertEquals(11, Unit.menuMode);
        runUntil("the walk's end", 40, new MidletHarness.Condition() {
            public boolean holds() {
                return Unit.menuMode == 2;
            }
        });
        assertEquals(fromX + 2, hero.gridX);
        assertEquals((fromX + 2) * 24, hero.pixelX);
        // pixelX + 12 is the centre of the 24-pixel cell; the expected camera goes through the
        // same clampViewX the game uses.
        assertEquals("the camera follows", Game.clampViewX(hero.pixelX + 12), Game.cameraX);
        assertTrue(Unit.hasMoved());
        // Cancel takes it back to where it started.
        pressBit(2048);
        assertEquals(10, Unit.menuMode);
        assertEquals(fromX, hero.gridX);
        assertEquals(fromY, hero.gridY);
    }

    @Test
    public void anAttackResolvesThroughTheFightScreenAndReturnsToTheMap() throws Exception {
        heroNextToFoe();
        // One certain, non-critical blow does strength + might - defense; for example 7 + 5 - 2
        // would leave the foe at maxHp - 10.
        int damage = hero.strength + Unit.getMight(hero.weaponId) - foe.defense;
        attack(hero, foe);
        assertTrue(screens.contains(Integer.valueOf(12)));
        assertTrue("the hp bar ran", heads.contains(Integer.valueOf(8)));
        assertEquals(foe.maxHp - damage, foe.currentHp);
        assertTrue(foe.alive);
        assertTrue("the attacker has acted", hero.hasStatus(Unit.STATUS_ACTED));
        // Both pixel positions return to gridX * 24, so anything the fight moved is set back on
        // the map.
        assertEquals(hero.gridX * 24, hero.pixelX);
        assertEquals("the thief stands on its cell again", foe.gridX * 24, foe.pixelX);
    }

    @Test
    public void aSpellPlaysItsAnimationAndLandsItsDamage() throws Exception {
        heroNextToFoe();
        // Adds the magic group to what the hero may equip, then puts spell 29 with 10 uses first
        // in its list and equips it.
        hero.equipMask |= Unit.GROUP_MAGIC;
        byte[] spell = new byte[] { 29, 10 };
        hero.weaponEntries.insertElementAt(spell, 0);
        assertTrue(Unit.equipWeapon(spell, hero));
        assertEquals(100, Unit.getHitRate(hero, foe));
        assertEquals(0, Unit.getCritRate(hero));
        // Magic damage uses magic and the foe's resistance instead of strength and defense.
        int damage = hero.magic + Unit.getMight(29) - Unit.getResistance(foe);
        attack(hero, foe);
        assertTrue("the fire spell played", animations.contains(Integer.valueOf(4)));
        assertEquals(foe.maxHp - damage, foe.currentHp);
        // The cast spends one of its 10 uses.
        assertEquals(9, spell[1]);
    }

    @Test
    public void aStaffHealsOnTheMapWithItsSparkles() throws Exception {
        Unit priest = Unit.findUnitById(1);
        Unit archer = Unit.findUnitById(3);
        // Texts from index 166 are read as weapon names by weapon id.
        assertEquals("the priest's staff is named as a healing one", "Trượng hồi phục", Text.strings[166 + priest.weaponId]);
        Unit.setUnitPosition(archer, priest.gridX + 1, priest.gridY);
        // At 2 hp the archer is far below max, so the final check shows that the heal, though
        // capped at the hp missing, filled it.
        archer.currentHp = 2;
        select(priest);
        pressBit(16);
        // Text 41, the staff's command, is highlighted first, so the next confirm takes it.
        assertTrue(game.isMenuItem(41));
        pressBit(16);
        pressBit(16);
        assertSame(archer, priest.target);
        pressBit(16);
        // The heal returns to mode 0 at once, and screen 11 after the run shows it played on the
        // map.
        assertEquals("a heal plays on the map", 0, Unit.menuMode);
        runUntil("the map", 400, FREE);
        assertEquals(11, Game.screenState);
        assertTrue(animations.contains(Integer.valueOf(11)));
        assertEquals(archer.maxHp, archer.currentHp);
        assertTrue(priest.hasStatus(Unit.STATUS_ACTED));
        // 10 is what getExperience gives for helping one's own side, as the rule test shows.
        assertEquals("helping earns experience", 10, priest.experience);
    }

    @Test
    public void theEnemyTurnActsAndHandsControlBack() throws Exception {
        Unit archer = Unit.findUnitById(3);
        // With the foe beside the archer, at least one enemy can fight during this turn.
        Unit.setUnitPosition(foe, archer.gridX + 1, archer.gridY);
        int turn = Game.stageTurn;
        // Key 1024 opens the map menu (mode 1) with text 29, ending the turn, highlighted.
        pressBit(1024);
        assertEquals(1, Unit.menuMode);
        assertTrue(game.isMenuItem(29));
        pressBit(16);
        assertEquals(13, Unit.menuMode);
        // One frame after the confirm hands the phase to the enemy and counts a new turn.
        frame();
        assertEquals("the phase passes to the enemy", 2, Game.battlePhase);
        assertEquals(turn + 1, Game.stageTurn);
        // 6000 frames cover the whole enemy phase, its banners and any fight.
        runUntil("the player's phase", 6000, FREE);
        assertTrue("the phase banners ran", heads.contains(Integer.valueOf(1)));
        assertTrue("an enemy fought", screens.contains(Integer.valueOf(12)));
        assertSame(hero, Unit.cameraUnit);
        // The acted status is cleared on every unit for the new player phase.
        for (int i = 0; i < Unit.allUnits.size(); i++) {
            assertFalse(((Unit) Unit.allUnits.elementAt(i)).hasStatus(Unit.STATUS_ACTED));
        }
        // select asserts mode 10, so the hero can be commanded again.
        select(hero);
    }

    @Test
    public void aFightGivesExperienceAndALevel() throws Exception {
        heroNextToFoe();
        // 95 plus the hit's experience passes 100; with 10 the hero gains one level and keeps 5.
        hero.experience = 95;
        int level = hero.level;
        int amount = Unit.getExperience(hero, foe, false);
        heroAttacksFoeUpToTheFight();
        // Stops while the kind 2 entry (the stat gains) is at the queue's front, before it has
        // applied them.
        runUntil("the stat gains", 2000, new MidletHarness.Condition() {
            public boolean holds() {
                return !Effects.effectQueue.isEmpty() && ((short[]) Effects.effectQueue.elementAt(0))[0] == 2;
            }
        });
        assertTrue("the experience bar ran first", heads.contains(Integer.valueOf(5)));
        assertEquals(level + 1, hero.level);
        assertEquals(95 + amount - 100, hero.experience);
        // Cloned so the expected gains stay intact whatever later frames do to the queued entry.
        short[] gains = (short[]) ((short[]) Effects.effectQueue.elementAt(0)).clone();
        int[] before = { hero.strength, hero.defense, hero.speed, hero.skill, hero.luck, hero.magic, hero.maxHp, hero.maxMp };
        runUntil("the map", 400, FREE);
        int[] after = { hero.strength, hero.defense, hero.speed, hero.skill, hero.luck, hero.magic, hero.maxHp, hero.maxMp };
        // Element s of the entry adds to before[s - 1], so a stat with gain 0 must not change.
        for (int slot = 1; slot <= 8; slot++) {
            assertEquals("slot " + slot, before[slot - 1] + gains[slot], after[slot - 1]);
        }
    }

    @Test
    public void aSwordMastersLevelUpOpensTheGuardMenu() throws Exception {
        // Job type 2 is the one whose level-up opens the guard menu, mode 18.
        hero.jobType = 2;
        heroNextToFoe();
        // At 99, any experience from the hit raises a level.
        hero.experience = 99;
        heroAttacksFoeUpToTheFight();
        runUntil("the guard menu", 2000, new MidletHarness.Condition() {
            public boolean holds() {
                return Unit.menuMode == 18;
            }
        });
        // The popup's first line is the unit's name followed by text 54.
        assertEquals(hero.name + Text.get(54), Text.popupLines[0]);
        assertSame(hero, Unit.selectedUnit);
        // Text 28 is the highlighted guard choice; confirming it sets STATUS_GUARD and returns to
        // mode 0.
        assertTrue(game.isMenuItem(28));
        pressBit(16);
        assertTrue(hero.hasStatus(Unit.STATUS_GUARD));
        assertEquals(0, Unit.menuMode);
    }

    @Test
    public void aVisitToTheVillageSpeaksGivesItsItemAndIsNotOfferedAgain() throws Exception {
        // Cell (5, 13) is a special tile; standing on it makes the visit command, text 23, appear.
        Unit.setUnitPosition(hero, 5, 13);
        assertTrue(Game.isSpecialTile(5, 13));
        int items = hero.itemEntries.size();
        heroCommand(23);
        pressBit(16);
        frame();
        assertTrue("the visit's text box is open", Unit.textShown);
        assertSame(hero, Unit.speaker);
        // The shown first line, trimmed, is compared as a prefix of text 410, since the box's
        // first line holds only the start of it.
        assertTrue("the village's line", Text.get(410).startsWith(Text.lines[0].trim()));
        assertEquals(19, Unit.menuMode);
        runUntil("the map after the visit", 400, FREE);
        // The visit adds one entry, item 55, at the end of the item list.
        assertEquals(items + 1, hero.itemEntries.size());
        assertEquals(55, ((byte[]) hero.itemEntries.lastElement())[0]);
        assertTrue("the item's popup showed", heads.contains(Integer.valueOf(6)));
        assertTrue("the visit is the unit's action", hero.hasStatus(Unit.STATUS_ACTED));
        // Clearing the acted status lets the hero be selected again so its menu can be checked.
        hero.removeStatus(Unit.STATUS_ACTED);
        select(hero);
        pressBit(16);
        // Text 23 is gone from the command labels, so the same visit is not offered twice.
        assertFalse(Arrays.asList(Game.labels).contains(Text.get(23)));
    }

    @Test
    public void theStageIsWonWhenItsLastEnemyFallsInAFight() throws Exception {
        // Every other enemy is taken out; with 1 hp left and a certain hit, the foe falls as the
        // last one.
        for (int i = 0; i < Unit.allUnits.size(); i++) {
            Unit unit = (Unit) Unit.allUnits.elementAt(i);
            if (unit.side == Unit.SIDE_ENEMY && unit != foe) {
                unit.alive = false;
            }
        }
        heroNextToFoe();
        foe.currentHp = 1;
        int funds = Unit.funds;
        heroAttacksFoeUpToTheFight();
        // Waits until stage 1 is current; the win leads to screen 9.
        runUntil("the next stage", 3000, new MidletHarness.Condition() {
            public boolean holds() {
                return Game.currentStage == 1;
            }
        });
        assertTrue("the defeat on the map ran", heads.contains(Integer.valueOf(3)));
        assertTrue("the victory banner showed", heads.contains(Integer.valueOf(6)));
        assertEquals(9, Game.screenState);
        // Winning the stage adds 1000 to the funds.
        assertEquals(funds + 1000, Unit.funds);
        for (int i = 0; i < Unit.allUnits.size(); i++) {
            assertEquals(Unit.SIDE_PLAYER, ((Unit) Unit.allUnits.elementAt(i)).side);
        }
    }

    @Test
    public void fireOrInfoOnTheCellOfAUnitThatHasJustFallenPicksNothing() throws Exception {
        // The lock keeps what the last free frame saw under the cursor; a unit that falls after
        // it (a death on the enemy's turn) leaves it set on an empty cell.
        int[] keys = { 16, 524288 };
        for (int i = 0; i < keys.length; i++) {
            Unit.moveCursor(foe.gridX, foe.gridY);
            frame();
            assertTrue(Game.cursorOnUnit);
            // The unit falls after the frame, so the lock still says a unit is under the cursor
            // when the key comes.
            foe.alive = false;
            pressBit(keys[i]);
            assertEquals(11, Game.screenState);
            assertEquals(0, Unit.menuMode);
            assertFalse(Game.cursorOnUnit);
            // Revived so the next key starts from the same setup.
            foe.alive = true;
        }
    }

    // ---- the rules ----

    @Test
    public void rangeStopsAtBlockedCellsAndPaysForRoughGround() throws Exception {
        int x = hero.gridX;
        int y = hero.gridY;
        Game.map[y][x + 1] = 6;     // terrain 8: no one enters
        Game.map[y - 1][x] = 1;     // terrain 5: costs 3
        Unit.setUnitPosition(foe, x - 1, y);
        Unit.selectedUnit = hero;
        // The move map is zeroed first, because 0 marks a cell out of reach.
        Game.fillMap(Unit.moveMap, 0);
        int energy = hero.moveRange + 1;
        // Energy moveRange + 1 is what select puts on the unit's own cell; each step subtracts the
        // cell's cost, and a cell keeps what is left.
        Game.floodFill(Unit.moveMap, x, y, energy, -1, hero.jobType, false);
        assertEquals(0, Unit.moveMap[y][x + 1]);
        assertEquals("an enemy's cell is never entered", 0, Unit.moveMap[y][x - 1]);
        // The cell above costs 3, leaving energy - 3 on it.
        assertEquals(energy - 3, Unit.moveMap[y - 1][x]);
        // Past the block only the long way: down, right over an ally's cell (passable), right, up.
        assertEquals(energy - 4, Unit.moveMap[y][x + 2]);
        // Forest (terrain 6): fliers pay 1, riders 3, the others 2.
        Game.map[0][0] = 3;
        assertEquals(1, Game.moveCost(0, 0, (byte) 7));
        assertEquals(3, Game.moveCost(0, 0, (byte) 8));
        assertEquals(2, Game.moveCost(0, 0, (byte) 0));
        // Off the map the cost is 10000, beyond any energy here, so the fill never leaves the
        // grid.
        assertEquals(10000, Game.moveCost(-1, 0, (byte) 0));
    }

    @Test
    public void damageHitAndCriticalStayInTheirBounds() throws Exception {
        int attack = hero.strength + Unit.getMight(hero.weaponId);
        byte[] weapon = (byte[]) hero.weaponEntries.elementAt(0);
        int uses = weapon[1];
        // Harm comes back negative, and a critical doubles the attack before the defense: attack
        // 12 against defense 2 gives -10, or -22 when critical.
        assertEquals(-(attack - foe.defense), Unit.calcDamage(hero, foe, false));
        assertEquals(-(2 * attack - foe.defense), Unit.calcDamage(hero, foe, true));
        // Each calcDamage call spends a weapon use, so the two calls above cost two.
        assertEquals("each blow uses the weapon", uses - 2, weapon[1]);
        foe.defense = 100;
        // At defense 100 the difference is negative, but the result is held at 1 damage, returned
        // as -1.
        assertEquals("a blow does at least 1", -1, Unit.calcDamage(hero, foe, false));
        // A staff heals its magic and might, no more than the hp missing.
        Unit priest = Unit.findUnitById(1);
        Unit archer = Unit.findUnitById(3);
        archer.currentHp = (byte) (archer.maxHp - 3);
        assertEquals(100, Unit.getHitRate(priest, archer));
        // A staff returns a positive amount, here exactly the 3 hp missing.
        assertEquals(3, Unit.calcDamage(priest, archer, false));

        // Luck raises the hit rate to 100; the foe's speed 100 then drops it to 0, and skill 0
        // makes the crit rate 0.
        hero.luck = 100;
        assertEquals(100, Unit.getHitRate(hero, foe));
        foe.speed = 100;
        assertEquals(0, Unit.getHitRate(hero, foe));
        hero.skill = 0;
        assertEquals(0, Unit.getCritRate(hero));
        // At 0% and 100%, 50 rolls each must all go one way: no chance of success at 0 and none of
        // failure at 100.
        for (int i = 0; i < 50; i++) {
            assertFalse("0%: never hits", game.rollSuccess(hero, foe));
            assertFalse("0%: never critical", game.rollCritical(hero));
        }
        foe.speed = 0;
        for (int i = 0; i < 50; i++) {
            assertTrue("100%: always hits", game.rollSuccess(hero, foe));
        }
        hero.skill = 127;
        // Even at skill 127, a stunned unit's critical roll must fail.
        hero.addStatus(Unit.STATUS_STUN);
        assertFalse("a stunned unit never strikes critically", game.rollCritical(hero));
    }

    @Test
    public void experienceAndLevelGainsFollowTheRule() throws Exception {
        // Against the foe the hero earns 10 without the flag and 30 with it.
        assertEquals(10, Unit.getExperience(hero, foe, false));
        assertEquals(30, Unit.getExperience(hero, foe, true));
        Unit boss = Unit.findUnitById(96);
        assertEquals(2, boss.level - hero.level);
        // A target two levels above raises these to 14 and 40.
        assertEquals(14, Unit.getExperience(hero, boss, false));
        assertEquals(40, Unit.getExperience(hero, boss, true));
        assertEquals("helping one's side", 10, Unit.getExperience(Unit.findUnitById(1), hero, false));

        hero.experience = 50;
        // addExperience returns the new experience; below 100 the level stays.
        assertEquals(60, hero.addExperience(10));
        assertEquals(0, hero.level);
        hero.experience = 95;
        // From 95, 10 more crosses 100: level 1 with 5 left, while totalExperience counts all 20
        // added so far.
        assertEquals(5, hero.addExperience(10));
        assertEquals(1, hero.level);
        assertEquals(20, hero.totalExperience);
        hero.level = Unit.MAX_LEVEL;
        // At MAX_LEVEL no experience is given, even with the flag.
        assertEquals(0, Unit.getExperience(hero, foe, true));

        // In each of 200 rolls, seven gains are each 0 or 1 and at least one is 1, so a level
        // always raises something.
        for (int i = 0; i < 200; i++) {
            byte[] gains = hero.rollLevelGains();
            assertEquals(7, gains.length);
            int sum = 0;
            for (int k = 0; k < gains.length; k++) {
                assertTrue(gains[k] == 0 || gains[k] == 1);
                sum += gains[k];
            }
            assertTrue("a level raises something", sum >= 1);
        }
    }

    @Test
    public void theGainsPanelAddsEachGainOnceAfterEmptySlots() throws Exception {
        // Slots run hp, strength, defense, speed, skill, luck, magic, move; two empty ones
        // before defense, and the last two set.
        Effects.actingUnit = hero;
        Effects.targetUnit = foe;
        int[] before = { hero.strength, hero.defense, hero.speed, hero.skill, hero.luck, hero.magic, hero.maxHp, hero.maxMp };
        Effects.effectQueue.addElement(new short[] { 2, 0, 1, 0, 0, 0, 1, 0, 1, 0 });
        runUntil("the panel's end", 200, FREE);
        int[] after = { hero.strength, hero.defense, hero.speed, hero.skill, hero.luck, hero.magic, hero.maxHp, hero.maxMp };
        int[] gains = { 0, 1, 0, 0, 0, 1, 0, 1 };
        for (int k = 0; k < 8; k++) {
            assertEquals("slot " + (k + 1), before[k] + gains[k], after[k]);
        }
        assertEquals(hero.maxMp, hero.moveRange);
    }

    @Test
    public void theEnemyGoesForTheWeakestUnitInReach() throws Exception {
        Unit priest = Unit.findUnitById(1);
        Unit axe = Unit.findUnitById(2);
        Unit archer = Unit.findUnitById(3);
        // Power runs priest < archer < hero, so of the two placed in reach the archer is the
        // weaker.
        assertTrue(Unit.computeTotalPower(priest) < Unit.computeTotalPower(archer));
        assertTrue(Unit.computeTotalPower(archer) < Unit.computeTotalPower(hero));
        // The foe at (10, 12) has the hero two cells right and the archer three down; the axe and
        // the priest sit in far corners.
        Unit.setUnitPosition(foe, 10, 12);
        Unit.setUnitPosition(hero, 12, 12);
        Unit.setUnitPosition(archer, 10, 15);
        Unit.setUnitPosition(axe, 0, 19);
        Unit.setUnitPosition(priest, 19, 19);
        game.chooseTarget(foe);
        assertSame("the weakest one in reach", archer, foe.target);
        // moveTargetX and moveTargetY give where the foe will stop; its grid distance to the
        // archer must be 1.
        int distance = Math.abs(Game.moveTargetX - archer.gridX) + Math.abs(Game.moveTargetY - archer.gridY);
        assertEquals("it ends its move in weapon range", 1, distance);
        assertNotNull(Unit.moveMap);

        // At (9, 13) the priest, the weakest unit, is now in reach, and the choice switches to it.
        Unit.setUnitPosition(priest, 9, 13);
        game.chooseTarget(foe);
        assertSame(priest, foe.target);
    }
}
