import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The camp between battles (screen 7, its menus by menuType), the arena fight and the unit info
 * pages it opens, leaving the camp for the battle, and the two cheat codes.
 *
 * The game runs as the MIDlet starts it; its loop is then held with the pause flag
 * (Game.paused) and the test runs the frames itself (updateGame, then paintScreen into an
 * image of the screen's size, as the loop does). Keys go in through pressKey, the bits the key
 * handler sets.
 */
public class CampTest extends GameHarness {

    /** Holds the game loop (after its running frame) and starts a new game's state at the title. */
    @Before
    public void newGame() throws Exception {
        newGameAtTheTitle();
    }

    /** Presses key bit (one press per frame) until done holds. */
    private static void pressUntil(String what, int bit, MidletHarness.Condition done) throws Exception {
        // The condition is checked before any press, so nothing is pressed when it already holds.
        // The cap of 30 turns a hang into a failure.
        for (int i = 0; !done.holds(); i++) {
            assertTrue("no " + what + " after 30 presses", i < 30);
            // Press, one frame, release: each press is seen by exactly one frame.
            game.pressKey(bit);
            frame();
            game.releaseKey(bit);
        }
    }

    private static void runFramesUntil(String what, int limit, MidletHarness.Condition done) throws Exception {
        for (int i = 0; !done.holds(); i++) {
            assertTrue("no " + what + " after " + limit + " frames", i < limit);
            frame();
        }
    }

    private static MidletHarness.Condition menu(final int menuType) {
        return new MidletHarness.Condition() {
            public boolean holds() {
                // Matches only on the camp screen (7) with that menu open.
                return Game.screenState == 7 && Game.menuType == menuType;
            }
        };
    }

    private static MidletHarness.Condition selected(final int index) {
        return new MidletHarness.Condition() {
            public boolean holds() {
                return Game.selectedIndex == index;
            }
        };
    }

    /** Stage 0 loaded as prepareCamp loads it, the camp's main menu open. */
    private static void inCamp() throws Exception {
        Game.firstIntroPass = false;
        loadStage0();
        game.changeScreen((byte) 7);
        game.setCampMenu((byte) 1);
        frame();
    }

    /** From the camp's main menu into the shop (menu 2). */
    private static void toShop() throws Exception {
        pressUntil("shop entry", 8, selected(2));
        pressUntil("the shop", 16, menu(2));
    }

    @Test
    public void aNewGameEntersTheCampWithTheStageLoadedAndPicksAFighter() throws Exception {
        // New game from the title with the real key: the story scroll first.
        newGameFromTheTitleToTheStoryScroll();
        pressUntil("the stage load", 16, screenIs(9));
        // prepareCamp loads the stage's map and units; stage 0 shows its opening message first.
        frame();
        // Stage 0 shows its opening message (screen 25) before the camp.
        assertEquals(25, Game.screenState);
        assertNotNull("the hero is in", Unit.findUnitById(0));
        runFramesUntil("the camp", 200, menu(1));

        // The arena: the cursor starts on the hero, and a fighter gets a random opponent.
        pressUntil("the arena", 16, menu(13));
        pressUntil("an opponent", 16, menu(3));
        assertSame(Unit.findUnitById(0), Game.activeActor);
        assertNotNull(Unit.arenaOpponent);
        // The prize is always twice the fee.
        assertEquals(2 * Unit.arenaFee, Unit.arenaPrize);
    }

    @Test
    public void buyingAnItemTakesItsPriceAndPutsItInTheStock() throws Exception {
        inCamp();
        toShop();
        pressUntil("the goods list", 16, menu(5));
        // Stage 0's goods, first the iron sword (id 1, 460).
        assertEquals(Unit.getShopGoods(0, false).size(), Game.availableItems.size());
        assertEquals(1, Game.getListItemId(0));
        pressUntil("the price question", 16, menu(8));
        pressUntil("the goods list again", 16, menu(5));

        // The start of 1000 less 460 leaves 540.
        assertEquals(1000 - 460, Unit.funds);
        assertEquals(1, Unit.partyItems.size());
        byte[] entry = (byte[]) Unit.partyItems.elementAt(0);
        assertEquals(1, entry[0]);
        assertEquals(Unit.defaultUses(1), entry[1]);
    }

    @Test
    public void aBuyIsRefusedWhenTheFundsAreShort() throws Exception {
        inCamp();
        toShop();
        pressUntil("the goods list", 16, menu(5));
        // One short of the iron sword's 460.
        Unit.funds = 459;
        game.pressKey(16);
        frame();

        assertEquals(5, Game.menuType);
        assertTrue(Game.hintVisible);
        assertEquals(Text.get(101), Text.lines[0]);
        assertEquals(459, Unit.funds);
        assertEquals(0, Unit.partyItems.size());
    }

    @Test
    public void sellingGivesBackHalfThePrice() throws Exception {
        inCamp();
        Unit.buyEntry(13);
        Unit.buyEntry(1);
        toShop();
        pressUntil("sell", 2, selected(1));
        pressUntil("the stock list", 16, menu(6));
        pressUntil("the sale question", 16, menu(8));
        pressUntil("the stock list again", 16, menu(6));

        // Entry 0 (id 13, 400) went for 200; entry 1 stays.
        assertEquals(1000 + 200, Unit.funds);
        assertEquals(1, Unit.partyItems.size());
        assertEquals(1, ((byte[]) Unit.partyItems.elementAt(0))[0]);
    }

    @Test
    public void equippingMovesAnEntryFromTheStockToAUnitAndBack() throws Exception {
        inCamp();
        Unit.buyEntry(1);
        byte[] sword = (byte[]) Unit.partyItems.elementAt(0);
        Unit hero = Unit.findUnitById(0);
        int weapons = hero.weaponEntries.size();
        toShop();
        pressUntil("equip", 2, selected(2));
        pressUntil("the party", 16, menu(7));
        // The cursor starts on the hero.
        pressUntil("the hero's menu", 16, menu(10));
        assertSame(hero, Game.activeActor);
        pressUntil("the stock", 16, menu(11));
        pressUntil("the give question", 16, menu(8));
        pressUntil("the hero's list", 16, menu(12));
        assertEquals(0, Unit.partyItems.size());
        assertEquals(weapons + 1, hero.weaponEntries.size());
        assertTrue(hero.weaponEntries.contains(sword));

        // Back into the stock: the cursor is on the new entry, the last weapon.
        pressUntil("the new entry", 2, selected(weapons));
        pressUntil("the store question", 16, menu(8));
        pressUntil("the stock again", 16, menu(11));
        assertEquals(weapons, hero.weaponEntries.size());
        assertSame(sword, Unit.partyItems.elementAt(0));
    }

    @Test
    public void anArenaFightGoesToTheFightScreenAndBackAndPays() throws Exception {
        inCamp();
        pressUntil("the arena", 16, menu(13));
        pressUntil("an opponent", 16, menu(3));
        Unit hero = Unit.findUnitById(0);
        // An unarmed opponent on 1 hp: the hero wins.
        Unit.arenaOpponent.currentHp = 1;
        Unit.arenaOpponent.weaponEntries.removeAllElements();
        Unit.arenaOpponent.weaponId = 0;
        int fee = Unit.arenaFee;
        int prize = Unit.arenaPrize;

        // The unit info pages of the opponent, and back.
        pressUntil("the opponent's entry", 2, selected(1));
        pressUntil("the info pages", 16, screenIs(17));
        assertSame(Unit.arenaOpponent, Unit.selectedUnit);
        // One frame on the info pages before 2048 is pressed to leave them.
        frame();
        pressUntil("the camp", 2048, screenIs(7));
        assertEquals(3, Game.menuType);

        pressUntil("the fight entry", 2, selected(2));
        pressUntil("the fee", 16, menu(14));
        runFramesUntil("the fight screen", 100, screenIs(12));
        assertEquals(1000 - fee, Unit.funds);
        // The condition runs before each frame and presses 16 while a message shows, to move the
        // fight's texts on.
        runFramesUntil("the way back", 2000, new MidletHarness.Condition() {
            public boolean holds() {
                if (Unit.textShown) {
                    game.pressKey(16);
                }
                return Game.screenState == 7;
            }
        });
        assertEquals(15, Game.menuType);
        assertTrue("the fighter won", Unit.arenaWon);
        // After the arena the hero is back on full hp.
        assertEquals(hero.maxHp, hero.currentHp);
        runFramesUntil("the arena again", 200, menu(13));
        // The prize is twice the fee, so a won fight nets one fee: 1000 - fee + 2 * fee.
        assertEquals(1000 - fee + prize, Unit.funds);
    }

    @Test
    public void leavingTheCampTellsTheStoryAndStartsTheBattle() throws Exception {
        inCamp();
        pressUntil("departure", 8, selected(1));
        pressUntil("the story", 16, screenIs(8));
        // Stage 0's second story text (the first was the opening, before the camp), with its
        // picture.
        assertEquals(1, game.getIntroTextId());
        assertEquals(Text.wrapText(Text.strings[290], Game.screenWidth, Game.font).length, Text.lines.length);
        assertNotNull(Game.introImage);
        pressUntil("the battle intro", 16, screenIs(10));
        runFramesUntil("the battle map", 500, screenIs(11));
        assertFalse(Game.campActive);
        assertEquals(0, Game.currentStage);
    }

    /** Types a key as the key handler does (its bit, then the code check). */
    private static void type(int bit) {
        game.pressKey(bit);
        game.checkCheatCode(0, bit);
    }

    private static void typeCode(String code) {
        for (int i = 0; i < code.length(); i++) {
            // Each digit is a key bit (1, 2, 4 or 8), so a code is written as its bits in order.
            // Only single-digit bits can be typed this way.
            type(code.charAt(i) - '0');
        }
    }

    @Test
    public void theShopCodeKeepsAPrefixResetsOnAWrongKeyAndUnlocksEveryGood() throws Exception {
        inCamp();
        toShop();
        // Up right down left, twice ("18241824"): a prefix is kept, a wrong key starts over.
        typeCode("1824182");
        assertEquals("1824182", game.codeBuffer.toString());
        // 16 is no part of the code, so the kept prefix is dropped.
        type(16);
        assertEquals("", game.codeBuffer.toString());
        typeCode("1824182");
        // A key of 8 where the eighth key should be 4 empties the buffer, even one key from the
        // end.
        type(8);
        assertFalse(Game.confirmPending);
        assertEquals("", game.codeBuffer.toString());

        typeCode("18241824");
        assertTrue(Game.confirmPending);
        // The finished code empties the buffer and leaves a question pending.
        assertEquals("", game.codeBuffer.toString());
        // Drops the bits type left set, so the frames below see no press.
        game.clearKeys();
        runFramesUntil("the message", 200, new MidletHarness.Condition() {
            public boolean holds() {
                return Effects.effectQueue.isEmpty();
            }
        });
        // Reopening the goods list rebuilds it, now with every good.
        game.setCampMenu((byte) 5);
        assertEquals(Unit.getShopGoods(0, true).size(), Game.availableItems.size());

        // Outside the shop menu the code does nothing.
        game.setCampMenu((byte) 2);
        game.setCampMenu((byte) 1);
        typeCode("18241824");
        assertFalse(Game.confirmPending);
    }

    @Test
    public void theBattleMapCodeStrikesTheEnemiesOnlyOnThePlayersPhase() throws Exception {
        inCamp();
        game.changeScreen((byte) 11);
        int enemies = 0;
        for (int i = 0; i < Unit.allUnits.size(); i++) {
            Unit unit = (Unit) Unit.allUnits.elementAt(i);
            if (unit.side == 2) {
                // Every side-2 unit is made alive so that each one counts as on the board.
                unit.alive = true;
                enemies++;
            }
        }
        // Phase 2 is not the player's phase, so the code must queue nothing. Phase 0 below is the
        // player's phase.
        Game.battlePhase = 2;
        typeCode("1248124821");
        assertTrue(Effects.effectQueue.isEmpty());

        Game.battlePhase = 0;
        typeCode("1248124821");
        // The message, then a strike on each enemy on the board.
        assertEquals(1 + enemies, Effects.effectQueue.size());
        for (int i = 1; i <= enemies; i++) {
            short[] strike = (short[]) Effects.effectQueue.elementAt(i);
            assertEquals(3, strike[0]);
            assertEquals(2, Unit.findUnitById(strike[4]).side);
        }
    }

    @Test
    public void aCampTextBoxShowsTheMoreArrowOnlyUntilItIsPagedToItsEnd() throws Exception {
        inCamp();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 30; i++) {
            text.append("more text ");
        }
        Game.hintVisible = true;
        Game.showTextBox(text.toString(), Game.screenWidth - 18, -1, -1, 2);
        assertTrue(Text.lines.length > 3);
        frame();
        int[] withMore = moreArrowCorner();
        // Key 16 pages a line at a time; once the last two lines show, the box has no more.
        while (Game.firstLine + 2 < Text.lines.length) {
            pressBit(16);
        }
        frame();
        assertFalse(Game.hasMoreText);
        // Compares the corner's pixels with those taken while more text was left, so the test
        // holds whatever colour the arrow is drawn in.
        assertFalse("the arrow goes once the end shows", java.util.Arrays.equals(withMore, moreArrowCorner()));
    }

    /** The 8x5 corner where paintCamp's text box puts its down arrow (bottom right). */
    private static int[] moreArrowCorner() {
        int h2 = 2 * Game.lineHeight + 2;
        int panelY = Math.max(0, Game.boardTop - h2 - 4);
        int[] argb = new int[8 * 5];
        // Reads the 8x5 pixels at the bottom right of the text panel. The panel sits h2 + 4 above
        // the board top, clamped to 0, and is h2 (two lines plus 2) high.
        canvas.getRGB(argb, 0, 8, Game.screenWidth - 8, panelY + h2 - 5, 8, 5);
        return argb;
    }
}
