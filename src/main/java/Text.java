import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * The game's texts, read once from /lang.dat, the label lists built from them, the text buffers
 * that the screens draw, and the helpers that lay texts out.
 *
 * Where the indexes go (Game's use decides each one; see lang.dat for the texts):
 * <pre>
 *   0-111   menus, soft keys, options, messages (label lists: see the constructor)
 * 112-121   stage titles, by stage (currentStage 0-9)
 * 122-131   stage objectives, by stage
 * 132-140   names of the nine party members, by unit id 0-8
 * 141-165   job titles (141 + job) and other characters' names; Game itself reads none of them
 * 166-221   weapon and item names, by id 0-55 (ids below 41 are weapons and spells)
 * 222-277   their descriptions, by id
 * 279-288   help pages 2-11 (page 1 is text 10); tip n shows text 279 + n
 * 289-299   story texts scrolled before the stages (showIntro), the last one before the ending
 * 300-410   dialogue lines: line n of showDialog and of the story scenes is text 300 + n
 * last      the closing credits (screen 14 shows Text.strings[strings.length - 1])
 * </pre>
 */
public class Text {

    /** Every text of the game, by index. */
    public static String[] strings;
    /** The wrapped lines of the text box or text page on screen. */
    public static String[] lines;
    /** A second buffer of wrapped lines (Game.setGoalText): the stage goal banner. */
    public static String[] goalLines;
    /** The wrapped lines of the popup box. */
    public static String[] popupLines;

    /** Title menu: new game, load, options, help, about, background, leave. */
    public String[] modeLabels;
    /** Option screen rows: battle animation, music, hints. */
    public String[] optionLabels;
    /** Battle system menu: end turn, text 33, save, load, options, back to title. */
    public String[] systemMenuLabels;
    /** A unit's commands: attack (or heal), items, visit, status, wait. */
    public String[] commandLabels;
    /** A unit's item menu: use, equip, trade, discard. */
    public String[] itemMenuLabels;
    /** Yes / no. */
    public String[] yesNoLabels;
    /** The guard menu. */
    public String[] guardLabels;
    /** Shop menu: buy, sell, arrange, leave. */
    public String[] shopLabels;
    /** Sparring menu: own unit, opponent, start. */
    public String[] sparringLabels;
    /** Camp menu: sparring, march on, shop. */
    public String[] campLabels;
    /** Unit screen, page 1: heading and the five combat values. */
    public String[] firstPageLabels;
    /** Unit screen, page 2: heading and the seven base stats. */
    public String[] secondPageLabels;

    /** CRC-32 table for PNG chunks, made on first use. */
    private static int[] crcTable;

    /**
     * Colours for tintPalette, by tint number (taken modulo 16): a wheel of hues in 16 steps,
     * red at 0, green at 5, blue at 10, and white at 15.
     */
    private static final int[] TINTS = {
        0xFF3030, 0xFF7F30, 0xFFCF30, 0xCFFF30, 0x7FFF30, 0x30FF30, 0x30FF7F, 0x30FFCF,
        0x30CFFF, 0x307FFF, 0x3030FF, 0x7F30FF, 0xCF30FF, 0xFF30CF, 0xFF307F, 0xFFFFFF
    };

    /** Builds the label lists from the loaded texts; load must have run first. */
    public Text() {
        // The labels are picked by text number, so load must have run first. A missing index gives
        // an empty label.
        modeLabels = pick(new int[] {0, 2, 3, 4, 42, 36, 5});
        optionLabels = pick(new int[] {11, 12, 46});
        systemMenuLabels = pick(new int[] {29, 33, 1, 2, 3, 22});
        commandLabels = pick(new int[] {24, 26, 23, 25, 27});
        itemMenuLabels = pick(new int[] {17, 30, 31, 32});
        yesNoLabels = pick(new int[] {15, 7});
        guardLabels = pick(new int[] {28});
        // range(37, 4) takes texts 37..40.
        shopLabels = range(37, 4);
        sparringLabels = range(76, 3);
        campLabels = range(68, 3);
        firstPageLabels = range(47, 6);
        secondPageLabels = range(60, 8);
    }

    private static String[] pick(int[] indexes) {
        String[] out = new String[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            out[i] = get(indexes[i]);
        }
        return out;
    }

    private static String[] range(int first, int count) {
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            out[i] = get(first + i);
        }
        return out;
    }

    /**
     * Reads the text table.
     *
     * Format of the file: UTF-8 text, one string per line, line n (counting from 0) being text n.
     * Lines that start with '#' are comments and are not counted. Inside a string, "\n" stands
     * for a line break and "\\" for a backslash (a backslash before any other character keeps
     * that character, so "\#" starts a string with '#'). A string may be empty; spaces are kept
     * as written. Line ends may be "\n" or "\r\n".
     *
     * @param name     resource name, e.g. "/lang.dat"
     * @param fromPack true to take the file from the resource pack (/1.pak) when it holds it,
     *                 false to read it from the jar
     */
    public static void load(String name, boolean fromPack) throws Exception {
        byte[] data = null;
        if (fromPack) {
            // Pack entries are named without the leading slash, so "/lang.dat" is looked up as
            // "lang.dat".
            data = Game.findResource(name.startsWith("/") ? name.substring(1) : name);
        }
        // The jar is read when fromPack is false or the pack lacks the file.
        if (data == null) {
            InputStream in = Text.class.getResourceAsStream(name);
            if (in == null) {
                // A missing file is an error; no empty table is made.
                throw new Exception("no " + name);
            }
            try {
                data = readAll(in);
            } finally {
                in.close();
            }
        }
        String all = new String(data, "UTF-8");
        // A UTF-8 byte order mark decodes to U+FEFF. It is dropped so it does not become part of
        // text 0.
        if (all.length() > 0 && all.charAt(0) == '\uFEFF') {
            all = all.substring(1);
        }
        Vector table = new Vector();
        int start = 0;
        int length = all.length();
        // A file that ends in a line break gives no extra empty text, since start then equals
        // length.
        while (start < length) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            String line = all.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // The '#' test runs before unescape, so only a literal '#' at the start marks a
            // comment, and "\#" stays a text.
            if (!line.startsWith("#")) {
                // Empty lines are texts too and are counted.
                table.addElement(unescape(line));
            }
            start = end + 1;
        }
        strings = new String[table.size()];
        table.copyInto(strings);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        byte[] buffer = new byte[4096];
        int count = 0;
        int n;
        // read returns -1 at the end. The buffer is never full here, so a 0 from a request for no
        // bytes cannot happen.
        while ((n = in.read(buffer, count, buffer.length - count)) > 0) {
            count += n;
            // The buffer doubles when full. Example: 5000 bytes fill 4096 and grow it to 8192.
            if (count == buffer.length) {
                byte[] bigger = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, bigger, 0, count);
                buffer = bigger;
            }
        }
        byte[] out = new byte[count];
        System.arraycopy(buffer, 0, out, 0, count);
        return out;
    }

    private static String unescape(String line) {
        if (line.indexOf('\\') < 0) {
            return line;
        }
        StringBuffer out = new StringBuffer(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A backslash as the last character is kept as a literal backslash.
            if (c == '\\' && i + 1 < line.length()) {
                c = line.charAt(++i);
                if (c == 'n') {
                    c = '\n';
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Text number index, or "" when there is no such text. */
    public static String get(int index) {
        // Returns "" (never null) for an index out of range or before load.
        if (strings == null || index < 0 || index >= strings.length) {
            return "";
        }
        return strings[index];
    }

    /**
     * Text number index; with keepBreaks false its line breaks become spaces, so the text flows
     * as one paragraph.
     */
    public static String get(int index, boolean keepBreaks) {
        String text = get(index);
        if (keepBreaks) {
            return text;
        }
        return text.replace('\n', ' ');
    }

    /** Text number index with {0} replaced by arg. */
    public static String format(int index, String arg) {
        return format(index, new String[] {arg});
    }

    /** Text number index with each {k} replaced by args[k]; other braces stay as they are. */
    public static String format(int index, String[] args) {
        String text = get(index);
        StringBuffer out = new StringBuffer(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // Only one-digit placeholders {0}..{9} are replaced. Example: "{1} left" with args
            // {"a", "b"} gives "b left".
            if (c == '{' && i + 2 < text.length() && text.charAt(i + 2) == '}') {
                int k = text.charAt(i + 1) - '0';
                // A digit past the end of args, or a non-digit, leaves the braces as written.
                if (k >= 0 && k < args.length) {
                    out.append(args[k]);
                    i += 3;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Splits text into lines no wider than width in font. Line breaks in the text always end a
     * line; otherwise lines break at spaces, and a word wider than the whole width is cut where it
     * must be (a line holds at least one character). The spaces at a break are dropped. An empty
     * or null text gives one empty line.
     */
    public static String[] wrapText(String text, int width, Font font) {
        Vector out = new Vector();
        if (text == null) {
            text = "";
        }
        int start = 0;
        while (true) {
            // Each line break ends a paragraph, and an empty paragraph gives an empty line, so
            // "a\n\nb" gives three lines.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                wrapParagraph(text.substring(start), width, font, out);
                break;
            }
            wrapParagraph(text.substring(start, end), width, font, out);
            start = end + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String text, int width, Font font, Vector out) {
        int length = text.length();
        if (length == 0) {
            out.addElement("");
            return;
        }
        int lineStart = 0;
        while (lineStart < length) {
            // grow the line one character at a time until the next one no longer fits
            int end = lineStart;
            int lastSpace = -1;
            while (end < length) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                // The width is measured from lineStart through end, so end stops at the first
                // character that does not fit.
                if (font.substringWidth(text, lineStart, end - lineStart + 1) > width) {
                    break;
                }
                end++;
            }
            int cut;
            if (end >= length) {
                cut = length;
            } else if (text.charAt(end) == ' ') {
                cut = end;
            } else if (lastSpace > lineStart) {
                cut = lastSpace;
            } else {
                // With no space to break at, the word is cut. At least one character is taken, so
                // even a width narrower than one glyph makes progress.
                cut = end > lineStart ? end : lineStart + 1;
            }
            int lineEnd = cut;
            while (lineEnd > lineStart && text.charAt(lineEnd - 1) == ' ') {
                lineEnd--;
            }
            out.addElement(text.substring(lineStart, lineEnd));
            lineStart = cut;
            // Leading spaces of the next line are skipped, so a run of spaces at a break
            // disappears.
            while (lineStart < length && text.charAt(lineStart) == ' ') {
                lineStart++;
            }
        }
    }

    /**
     * Recolours a palette PNG in place, so that one picture serves several looks: every entry of
     * its PLTE chunk is replaced by its brightness in a colour chosen by tint, and the chunk's
     * CRC is written again. Transparency (tRNS) is left alone.
     *
     * Tint -1 makes the picture grey (units that have acted); tint 0 and up picks a colour from
     * a wheel of 16 (0 red, 2 gold, 4 yellow-green, 6 sea green, 8 sky blue, 10 blue, 12 violet,
     * 14 rose; taken modulo 16), which gives job, head, tile and background variants their own
     * colour. Bytes that are not a PNG, or a PNG without a palette, stay as they are.
     */
    public static void tintPalette(byte[] png, int tint) {
        if (png == null || png.length < 8 || (png[1] & 0xFF) != 'P' || (png[2] & 0xFF) != 'N'
                || (png[3] & 0xFF) != 'G') {
            return;
        }
        // Chunks start after the 8-byte signature. Only its "PNG" letters are checked.
        int pos = 8;
        // Each chunk is a 4-byte length, a 4-byte type, its data and a 4-byte CRC: 12 bytes plus
        // the data.
        while (pos + 12 <= png.length) {
            int length = readInt(png, pos);
            // A length reaching past the end stops the walk with nothing changed.
            if (length < 0 || pos + 12 + length > png.length) {
                return;
            }
            int type = readInt(png, pos + 4);
            if (type == 0x504C5445) { // "PLTE"
                int data = pos + 8;
                // Three bytes per entry; a trailing partial entry is left untouched.
                for (int entry = data; entry + 2 < data + length; entry += 3) {
                    recolour(png, entry, tint);
                }
                // The CRC covers the type and the data (length + 4 bytes from the type) and sits
                // right after the data. A stale CRC can make decoders reject the image.
                writeInt(png, data + length, crc32(png, pos + 4, length + 4));
                return;
            }
            // PLTE must come before IDAT, so reaching IDAT or IEND means there is no palette.
            if (type == 0x49444154 || type == 0x49454E44) { // "IDAT", "IEND": no palette before
                return;
            }
            pos += 12 + length;
        }
    }

    private static void recolour(byte[] png, int at, int tint) {
        int r = png[at] & 0xFF;
        int g = png[at + 1] & 0xFF;
        int b = png[at + 2] & 0xFF;
        // The weights sum to 256, so >> 8 divides by 256. White (255, 255, 255) gives 255.
        int luma = (r * 77 + g * 150 + b * 29) >> 8;
        if (tint < 0) {
            r = luma;
            g = luma;
            b = luma;
        } else {
            // tint & 15 takes tint modulo 16 for tints 0 and up. Example: tint 18 picks entry 2.
            int colour = TINTS[tint & 15];
            // Brightness is scaled by each channel of the tint. Example: luma 200 with 0xFF3030
            // gives 200, 37, 37.
            r = luma * ((colour >> 16) & 0xFF) / 255;
            g = luma * ((colour >> 8) & 0xFF) / 255;
            b = luma * (colour & 0xFF) / 255;
        }
        png[at] = (byte) r;
        png[at + 1] = (byte) g;
        png[at + 2] = (byte) b;
    }

    private static int readInt(byte[] data, int at) {
        return ((data[at] & 0xFF) << 24) | ((data[at + 1] & 0xFF) << 16)
                | ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
    }

    private static void writeInt(byte[] data, int at, int value) {
        data[at] = (byte) (value >>> 24);
        data[at + 1] = (byte) (value >>> 16);
        data[at + 2] = (byte) (value >>> 8);
        data[at + 3] = (byte) value;
    }

    /** The CRC-32 of PNG (polynomial 0xEDB88320) over count bytes from offset. */
    private static int crc32(byte[] data, int offset, int count) {
        if (crcTable == null) {
            int[] table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                table[n] = c;
            }
            crcTable = table;
        }
        // Standard CRC-32: start at all ones, use the reflected table and xor with all ones at the
        // end.
        int crc = 0xFFFFFFFF;
        for (int i = offset; i < offset + count; i++) {
            // data[i] is a signed byte, but & 0xFF after the xor keeps only the low 8 bits, so its
            // sign does not matter.
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
        return crc ^ 0xFFFFFFFF;
    }
}
