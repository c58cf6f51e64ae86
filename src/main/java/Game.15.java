import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game extends FullCanvas implements Runnable, CommandListener {
    public static short screenWidth  = 128;
    public static short screenHeight = 128;
    public static int   tileSize     = 32;

    static Image   frameImage;
    static Image   cursorImage;
    static Image[] statusImages = new Image[2];
    static Image   font_Hp;

    public static String[]   resourceNames = null;
    public static byte[][]   mapData       = (byte[][]) null;

    public static boolean canvasReady;
    public static boolean musicEnabled;
    public static boolean flagZ = true;

    public static boolean isLoading = false;
    public static String[] labels;

    public static Random random = new Random();
    public static Font font     = Font.getDefaultFont();
    /**
     * One extra pixel keeps stacked text lines from touching.
     */
    public static final int lineHeight = font.getHeight() + 1;

    public static boolean confirmPending = false;

    public static byte filterMode;
    public static byte difficulty = 1;
    private static boolean commandHandled;

    public static byte gamePhase = 0;
    public static short turnCounter = 0;
    public static boolean hintsEnabled = true;
    public static int battleMode;
    public static boolean animationsEnabled = true;

    public static byte[][] grid = new byte[3][3];

    private static Command leftCommand;
    private static Command cancelCommand;

    public static boolean hasLeftCommand;
    public static boolean hasRightCommand;
    public static byte leftCommandCode = 0;
    public static byte rightCommandCode = 0;

    public static final int randomInRange(int min, int max) {
        int nextInt;
        if ((nextInt = random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        // For max >= min the result lies in [min, max]; randomInRange(1, 6) gives 1..6.
        return nextInt % (max - min + 1) + min;
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    public static final Image loadImage(final String name) {
        Image image = null;
        try {
            byte[] bytes;
            if ((bytes = findResource(new StringBuffer().append(name).append(
                    ".png").toString())) == null) {
                // Outside the pack the image is read from the jar root. A failed load is
                // swallowed, and the method then returns null.
                image = Image.createImage(new StringBuffer().append("/")
                        .append(name).append(".png").toString());
            } else {
                image = Image.createImage(bytes, 0, bytes.length);
            }
        } catch (Exception e1) {
            new StringBuffer().append("error  ").append(name).toString();
        }
        return image;
    }

    public static final Image loadTintedImage(final String name,
            final int tint) {
        byte[] source = null;
        try {
            source = findResource(new StringBuffer().append(name).append(".png")
                    .toString());
        } catch (Exception e1) {
        }
        if (source == null) {
            source = readResourceBytes(name);
        }
        // markSelectable gets a copy, so whatever it does to the bytes never reaches the shared
        // mapData entry used by later loads.
        final byte[] copy = new byte[source.length];
        System.arraycopy(source, 0, copy, 0, source.length);
        Text.markSelectable(copy, tint);
        return Image.createImage(copy, 0, copy.length);
    }

    // Reads the packed resource index and data from /1.pak once.
    public static final void loadResources(final String name,
            final boolean skip, final int index) throws Exception {
        if (skip) {
            return;
        }
        // The pack is read only on the first call; later calls keep the arrays already loaded.
        if (resourceNames == null) {
            resourceNames = null;
            Object placeholder = null;
            final InputStream resourceAsStream = GameMIDlet.midlet
                    .getClass().getResourceAsStream("/1.pak");
            DataInputStream stream;
            short readShort;
            // Pack layout: a short entry count, then a UTF name and a short size for each entry,
            // then the data blocks in the same order. Sizes are read signed, so an entry must stay
            // at or below 32767 bytes.
            resourceNames = new String[readShort = (stream = new DataInputStream(
                    resourceAsStream)).readShort()];
            final int[] sizes = new int[readShort];
            for (int i = 0; i < readShort; ++i) {
                resourceNames[i] = stream.readUTF();
                sizes[i] = stream.readShort();
            }
            mapData = (byte[][]) null;
            mapData = new byte[resourceNames.length][];
            for (int i = 0; i < readShort; ++i) {
                mapData[i] = new byte[sizes[i]];
                stream.readFully(mapData[i]);
            }
            stream.close();
        }
    }

    public static final byte[] findResource(final String name)
            throws Exception {
        // Returns null when the pack has not been loaded or holds no entry with this exact name,
        // and callers then fall back to the jar resource. Image names are stored with their ".png"
        // suffix.
        if (resourceNames == null) {
            return null;
        }
        int length = resourceNames.length;
        for (int i = 0; i < length; ++i) {
            if (name.equals(resourceNames[i])) {
                return mapData[i];
            }
        }
        return null;
    }

    public static final InputStream openResource(final String name)
            throws Exception {
        byte[] bytes;
        if ((bytes = findResource(name)) == null) {
            return GameMIDlet.midlet.getClass()
                    .getResourceAsStream(
                            new StringBuffer().append("/").append(name)
                                    .toString());
        }
        return new ByteArrayInputStream(bytes);
    }

    public static final int readFully(final byte[] target,
            final InputStream stream) throws Exception {
        int total = 0;
        int length = target.length;
        final byte[] buffer = new byte[512];
        // Reads at most 512 bytes at a time and stops early at end of stream, so the count
        // returned can be lower than target.length. A 1200-byte target is filled by reads of 512,
        // 512 and 176.
        while (length > 0) {
            int chunk;
            if (length > 512) {
                chunk = 512;
            } else {
                chunk = length;
            }
            final int read;
            if ((read = stream.read(buffer, 0, chunk)) < 0) {
                break;
            }
            System.arraycopy(buffer, 0, target, total, read);
            length -= read;
            total += read;
        }
        return total;
    }

    public static final byte[] readResourceBytes(String name) {
        int offset = 0;
        // Resources longer than 10000 bytes are cut to their first 10000 bytes.
        byte[] bytes = new byte[10000];
        try {
            final InputStream resourceAsStream = GameMIDlet.midlet
                    .getClass().getResourceAsStream(
                            new StringBuffer().append("/").append(name)
                                    .append(".png").toString());
            final int count = readFully(bytes, resourceAsStream);
            resourceAsStream.close();
            // Trimmed to the byte count actually read, so createImage sees only the file's bytes.
            final byte[] trimmed = new byte[count];
            System.arraycopy(bytes, 0, trimmed, 0, count);
            bytes = trimmed;
        } catch (Exception e1) {
        }
        return bytes;
    }

    public static final byte[] readRecord(final String name,
            final int index) throws Exception {
        RecordStore store;
        int numRecords;
        if ((numRecords = (store = RecordStore.openRecordStore(name, true))
                .getNumRecords()) == 0) {
            return null;
        }
        // Record store IDs start at 1, so slot 0 is record 1.
        final byte[] record = store.getRecord(index + 1);
        store.closeRecordStore();
        return record;
    }

    public static final void writeRecord(final String name,
            final int index, final byte[] data) throws Exception {
        RecordStore store;
        int numRecords;
        // Record IDs are taken to run from 1 without gaps, so slot index lives at ID index + 1.
        // With 1 record and index 3, two empty records become IDs 2 and 3, and the data is added
        // as ID 4.
        if ((numRecords = (store = RecordStore.openRecordStore(name, true))
                .getNumRecords()) <= index) {
            // pad with empty records up to the requested slot
            while (numRecords < index) {
                store.addRecord(null, 0, 0);
                numRecords++;
            }
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(index + 1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * The write order here is the save format; loadState must read the same fields in the same
     * order and with the same widths.
     */
    public final byte[] saveState() throws Exception {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(stream);
        out.writeByte(Unit.cursor.cursorX);
        out.writeByte(Unit.cursor.cursorY);
        out.writeBoolean(confirmPending);
        out.writeBoolean(hintsEnabled);
        out.writeBoolean(animationsEnabled);
        out.writeByte(gamePhase);
        out.writeShort(turnCounter);
        out.writeByte(battleMode);
        out.writeInt(Display.scrollX);
        out.writeByte(filterMode);
        out.writeByte(difficulty);
        out.writeInt(Unit.funds);
        out.writeInt(Display.scrollY);
        out.writeInt(Display.zoom);
        // List counts take one byte and loadState reads them back signed, so each list has to stay
        // at or below 127 entries to load back in full. battleMode is likewise cut to one byte.
        out.writeByte(Unit.turnQueue.size());
        int size = Unit.turnQueue.size();
        for (int i = 0; i < size; ++i) {
            final byte[] pair = (byte[]) Unit.turnQueue.elementAt(i);
            out.writeByte(pair[0]);
            out.writeByte(pair[1]);
        }
        out.writeByte(Unit.allUnits.size());
        final int unitCount = Unit.allUnits.size();
        for (int i = 0; i < unitCount; ++i) {
            final Unit unit = (Unit) Unit.allUnits.elementAt(i);
            out.writeByte(unit.unitId);
            out.writeByte(unit.jobType);
            out.writeByte(unit.level);
            out.writeByte(unit.stepCount);
            out.writeByte(unit.variant);
            out.writeByte(unit.strength);
            out.writeByte(unit.speed);
            out.writeByte(unit.skill);
            out.writeByte(unit.luck);
            out.writeByte(unit.maxHp);
            out.writeByte(unit.currentHp);
            out.writeByte(unit.magic);
            out.writeByte(unit.maxMp);
            out.writeByte(unit.weaponId);
            out.writeInt(unit.equipMask);
            out.writeByte(unit.statusBits);
            out.writeBoolean(unit.alive);
            out.writeByte(unit.gridX);
            out.writeByte(unit.gridY);
            out.writeByte(unit.moveLeft);
            out.writeByte(unit.extraStat);
            out.writeByte(unit.tempAttack);
            out.writeByte(unit.statusTimer);
            out.writeShort(unit.experience);
            out.writeByte(unit.actions.size());
            for (int j = 0; j < unit.actions.size(); ++j) {
                final byte[] pair = (byte[]) unit.actions.elementAt(j);
                out.writeByte(pair[0]);
                out.writeByte(pair[1]);
            }
            out.writeByte(unit.abilities.size());
            for (int j = 0; j < unit.abilities.size(); ++j) {
                final byte[] pair = (byte[]) unit.abilities.elementAt(j);
                out.writeByte(pair[0]);
                out.writeByte(pair[1]);
            }
        }
        final byte[] result = stream.toByteArray();
        out.close();
        return result;
    }

    public final void loadState(final byte[] data) throws Exception {
        final DataInputStream stream = new DataInputStream(
                new ByteArrayInputStream(data));
        // The world is cleared first because the turn queue and unit list below are appended to,
        // not replaced.
        Unit.resetWorld(true);
        Unit.cursor.cursorX = stream.readByte();
        Unit.cursor.cursorY = stream.readByte();
        confirmPending = stream.readBoolean();
        hintsEnabled = stream.readBoolean();
        animationsEnabled = stream.readBoolean();
        gamePhase = stream.readByte();
        turnCounter = stream.readShort();
        battleMode = stream.readByte();
        Display.scrollX = stream.readInt();
        filterMode = stream.readByte();
        difficulty = stream.readByte();
        Unit.funds = stream.readInt();
        Display.scrollY = stream.readInt();
        Display.zoom = stream.readInt();
        byte readByte = stream.readByte();
        for (byte i = 0; i < readByte; ++i) {
            final byte[] pair = { stream.readByte(), stream.readByte() };
            Unit.turnQueue.addElement(pair);
        }
        byte readByte1 = stream.readByte();
        for (byte i = 0; i < readByte1; ++i) {
            final Unit unit;
            (unit = new Unit((byte) 0)).unitId = stream.readByte();
            unit.jobType = stream.readByte();
            unit.level = stream.readByte();
            unit.stepCount = stream.readByte();
            unit.variant = stream.readByte();
            unit.strength = stream.readByte();
            unit.speed = stream.readByte();
            unit.skill = stream.readByte();
            unit.luck = stream.readByte();
            unit.maxHp = stream.readByte();
            unit.currentHp = stream.readByte();
            unit.magic = stream.readByte();
            unit.maxMp = stream.readByte();
            unit.weaponId = stream.readByte();
            unit.equipMask = stream.readInt();
            unit.statusBits = stream.readByte();
            unit.alive = stream.readBoolean();
            unit.gridX = stream.readByte();
            unit.gridY = stream.readByte();
            unit.moveLeft = stream.readByte();
            unit.extraStat = stream.readByte();
            unit.tempAttack = stream.readByte();
            unit.statusTimer = stream.readByte();
            unit.experience = stream.readShort();
            byte readByte2 = stream.readByte();
            for (int j = 0; j < readByte2; ++j) {
                final byte[] pair = { stream.readByte(), stream.readByte() };
                unit.actions.addElement(pair);
            }
            byte readByte3 = stream.readByte();
            for (int j = 0; j < readByte3; ++j) {
                final byte[] pair = { stream.readByte(), stream.readByte() };
                unit.abilities.addElement(pair);
            }
            // MP is not saved, so every loaded unit starts with full MP.
            unit.currentMp = unit.maxMp;
            unit.updateName();
            unit.updateJobName((int) unit.jobType);
            Unit.assignIcons(unit);
            // A saved weapon the unit no longer has the equip flag for is dropped, so no weapon is
            // shown for that unit.
            if (!unit.hasEquipFlag((int) Unit.getWeaponGroup(unit.weaponId))) {
                unit.weaponId = 0;
            }
            Unit.updateWeaponSprites(unit);
            Unit.updateScreenPosition(unit);
            Unit.allUnits.addElement(unit);
        }
        // The index is rebuilt only after every unit has been added to allUnits.
        Unit.rebuildUnitIndex();
        stream.close();
    }

    public final byte[] saveOptions() throws Exception {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(stream);
        out.writeBoolean(canvasReady);
        out.writeBoolean(musicEnabled);
        out.writeBoolean(flagZ);
        // The 3x3 grid is stored row by row, three bytes per row, and loadOptions reads it back in
        // the same order.
        for (int i = 0; i < 3; ++i) {
            out.writeByte(grid[i][0]);
            out.writeByte(grid[i][1]);
            out.writeByte(grid[i][2]);
        }
        out.writeBoolean(isLoading);
        final byte[] result = stream.toByteArray();
        out.close();
        return result;
    }

    public final void loadOptions(final byte[] data) throws Exception {
        // With no stored options record the current defaults stay in effect.
        if (data == null) {
            return;
        }
        final DataInputStream stream;
        canvasReady = (stream = new DataInputStream(new ByteArrayInputStream(
                data))).readBoolean();
        musicEnabled = stream.readBoolean();
        flagZ = stream.readBoolean();
        for (int i = 0; i < 3; ++i) {
            grid[i][0] = stream.readByte();
            grid[i][1] = stream.readByte();
            grid[i][2] = stream.readByte();
        }
        isLoading = stream.readBoolean();
        System.out.println(new StringBuffer().append("---").append(isLoading).toString());
        stream.close();
    }

    /**
     * Only labels 6, 9 and 8 map to codes 0, 1 and 2; any other label gives -1.
     */
    public final byte commandCode(final String name) {
        if (name.equals(Text.commandLabels[6])) {
            return 0;
        }
        if (name.equals(Text.commandLabels[9])) {
            return 1;
        }
        if (name.equals(Text.commandLabels[8])) {
            return 2;
        }
        return -1;
    }

    public final void clearCommands() {
        if (leftCommand != null) {
            this.removeCommand(leftCommand);
            leftCommand = null;
        }
        if (cancelCommand != null) {
            this.removeCommand(cancelCommand);
            cancelCommand = null;
        }
        hasLeftCommand = false;
        hasRightCommand = false;
    }

    public final void setCommands(final String leftText, final String rightText) {
        // Cleared first so a side passed as null ends up without a command instead of keeping the
        // previous one.
        clearCommands();
        if (leftText != null) {
            hasLeftCommand = true;
            leftCommandCode = this.commandCode(leftText);
        }
        if (rightText != null) {
            hasRightCommand = true;
            rightCommandCode = this.commandCode(rightText);
        }
    }

    // Draws digits from the number strip image; '/', '-' and '~' map to glyphs 10, 11 and 12.
    public static final void drawNumber(final Graphics graphics, final int x,
            final int y, final String text) {
        int glyph = -1;
        if (text == null || text.equals("")) {
            return;
        }
        int x1 = x;
        int y1 = y;
        final int length = text.length();
        for (int i = 0; i < length; ++i) {
            // Subtracting 48 maps digits to 0..9; '/' (47) gives -1, '-' (45) gives -3 and '~'
            // (126) gives 78, which select glyphs 10, 11 and 12.
            final int code = text.charAt(i) - 48;
            graphics.setClip(x1, y1, 5, 8);
            if (code >= 0 && code < 10) {
                glyph = code;
            } else if (code == -1) {
                glyph = 10;
            } else if (code == -3) {
                glyph = 11;
            } else if (code == 78) {
                glyph = 12;
            }
            if (glyph >= 0) {
                // The strip holds 5-pixel-wide glyphs side by side, and the 5x8 clip shows only
                // one of them: glyph 3 is drawn with the strip shifted 15 pixels left. Anchor 20
                // is TOP|LEFT.
                graphics.drawImage(font_Hp, x1 - glyph * 5, y1, 20);
                x1 += 5;
            }
        }
        // Restores the full-screen clip so later drawing is not confined to the last glyph cell.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public final int measureNumber(final String text) {
        if (text == null || text.equals("")) {
            return -1;
        }
        // Every character takes 5 pixels, matching drawNumber: "12/30" measures 25. Null or empty
        // text gives -1.
        return text.length() * 5;
    }

    public final void commandAction(final Command command,
            final Displayable displayable) {
        // The soft commands are passed on as key codes 1024 (left) and 2048 (cancel), so the key
        // handler serves both inputs.
        if (command == leftCommand) {
            this.handleKey(1024);
            return;
        }
        if (command == cancelCommand) {
            this.handleKey(2048);
            return;
        }
        commandHandled = false;
    }
}
