/*
 * Checks the start-up path to the title menu and the helpers that drawing relies on. One
 * class-level setup starts the game once, so every test shares its running state and statics, and
 * teardown stops the MIDlet. The tests check that arrow keys move the title cursor, that each
 * picture loaded at start is present, that text wrapping fits a width and keeps explicit breaks,
 * and that palette tinting yields a PNG that still decodes and leaves non-PNG bytes alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start up to the title menu, and the Text rules that every screen's drawing rests on. */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.startAtTitle(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        MidletHarness.stop();
    }

    @Test
    public void theTitleMenuCursorMovesOnTheArrowKeys() throws Exception {
        assertTrue(GameHarness.currentGame().isMenuItem(0));
        MidletHarness.press(-4);
        // The cursor changes on the game's own loop rather than inside press, so the test polls
        // the condition instead of asserting right away.
        MidletHarness.waitFor("the next menu item", 3000, new MidletHarness.Condition() {
            public boolean holds() {
                return GameHarness.currentGame().isMenuItem(2);
            }
        });
        // Returning to item 0 leaves the shared game where the assertion at the start of this test
        // expects it.
        MidletHarness.press(-3);
        MidletHarness.waitFor("the first menu item again", 3000, new MidletHarness.Condition() {
            public boolean holds() {
                return GameHarness.currentGame().isMenuItem(0);
            }
        });
    }

    @Test
    public void everyPictureTheStartLoadsIsFound() {
        Image[][] lists = {Game.tileImages, Game.cursorFrames, Game.weaponImages, Game.titleImages, Game.iconImages,
                Game.arrowImages, Game.bombImages, Game.fireImages, Game.lightningImages, Game.healImages};
        for (int list = 0; list < lists.length; list++) {
            for (int i = 0; i < lists[list].length; i++) {
                assertTrue("list " + list + " picture " + i, lists[list][i] != null);
            }
        }
        Image[] single = {Game.loadingIcon, Game.smokeImage, Game.windImage, Game.cornerImage,
                Game.fontImage, Game.softKeyImage, Game.rangeImage, Game.portraitImages[0], Game.cloudImages[0]};
        for (int i = 0; i < single.length; i++) {
            assertTrue("picture " + i, single[i] != null);
        }
    }

    @Test
    public void wrappedLinesFitTheWidthAndKeepTheTextsOwnBreaks() {
        String text = Text.get(300) + " " + Text.get(301);
        String[] lines = Text.wrapText(text, 60, Game.font);
        assertTrue(lines.length > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // A line may be wider than 60 only when it holds no space, that is, a single word that
            // cannot be split.
            assertTrue(lines[i], Game.font.stringWidth(lines[i]) <= 60 || lines[i].indexOf(' ') < 0);
            joined.append(lines[i]).append(' ');
        }
        // Collapsing runs of spaces on both sides shows that no word is lost or reordered,
        // whatever spacing the breaks add or drop.
        assertEquals(text.replaceAll(" +", " ").trim(), joined.toString().replaceAll(" +", " ").trim());
        // A width of 1000 cannot force a wrap here, so the two lines come only from the newline.
        String[] broken = Text.wrapText("aa bb\ncc", 1000, Game.font);
        assertEquals(2, broken.length);
        assertEquals("aa bb", broken[0].trim());
        assertEquals("cc", broken[1].trim());
    }

    @Test
    public void theTintRecoloursThePaletteAndThePictureStillDecodes() {
        byte[] original = Game.readResourceBytes("head_1");
        byte[] tinted = (byte[]) original.clone();
        Text.tintPalette(tinted, 4);
        int plte = chunk(tinted, "PLTE");
        // chunk returns the data offset, and the chunk's length field sits 8 bytes before it,
        // ahead of the 4-byte type.
        int length = readInt(tinted, plte - 8);
        boolean changed = false;
        for (int i = plte; i < plte + length; i++) {
            changed |= tinted[i] != original[i];
        }
        assertTrue("the palette changed", changed);
        CRC32 crc = new CRC32();
        // The CRC covers the type and data, from plte - 4 for length + 4 bytes. The stored value
        // follows the data and is masked to compare it unsigned.
        crc.update(tinted, plte - 4, length + 4);
        assertEquals(crc.getValue(), readInt(tinted, plte + length) & 0xffffffffL);
        Image picture = Image.createImage(tinted, 0, tinted.length);
        assertEquals(Image.createImage(original, 0, original.length).getWidth(), picture.getWidth());
        byte[] notAPicture = new byte[] {1, 2, 3};
        // Three bytes have no PNG structure, so tintPalette must leave them as they are.
        Text.tintPalette(notAPicture, 4);
        assertFalse(notAPicture[0] != 1 || notAPicture[1] != 2 || notAPicture[2] != 3);
    }

    /** Offset of the named chunk's data. */
    private static int chunk(byte[] png, String type) {
        // Offset 8 skips the PNG signature. Each chunk is 4 length bytes, 4 type bytes, its data
        // and a 4-byte CRC, hence the + 12: an IHDR of length 13 at offset 8 puts the next chunk
        // at 33.
        for (int i = 8; i + 8 < png.length; i += readInt(png, i) + 12) {
            if (new String(png, i + 4, 4).equals(type)) {
                return i + 8;
            }
        }
        throw new AssertionError("no " + type);
    }

    private static int readInt(byte[] b, int at) {
        // Reads four bytes as a big-endian int, masking each to stop sign extension.
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }
}
