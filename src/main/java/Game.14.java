import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable, CommandListener {

    public static short screenWidth = 128;
    public static short screenHeight = 128;
    public static short menuWidth;
    public static int tileSize = 32;
    static Image backgroundImage;
    static Image overlayImage;
    static Image[] tileImages;
    static Image[] cursorImages;

    static Image[] portraitImages = new Image[6];

    static Image softKeyImage;
    static Image[] iconImages;
    static Image[] arrowImages = new Image[2];
    static Image[] markerImages = new Image[2];
    public static final byte[][] spriteFrames = {{3, 3, 1, 9}, {2, 2, 0, 8}, {7, 7, 5, 9}, {6, 6, 4, 8}, {14, 14, 10, 12},
            {13, 13, 10, 11}};
    public static final byte[][] spriteLayouts = {{4, 15, 4, 16, 0, 1, 24, 6}, {3, 14, 4, 15, 0, 1, 26, 9},
            {0, 9, 0, 10, 0, 0, 24, 4}, {2, 16, 2, 17, 2, 3, 25, 7}};
    static Image panelImage;
    static Image cornerImage;
    static Image[] indicatorImages = new Image[4];
    static Image[] spriteImages = new Image[13];
    static Image[] flippedSpriteImages = new Image[13];

    public int heldKeys;
    public int states;
    public int pressedKeys;
    public long keyPressTime;

    public static int counter;
    // cheat codes, typed as sequences of action codes
    public static String[] codeStrings = {"1248124821", "18241824"};
    public StringBuffer messageBuffer;

    public static Text resources;
    public static Font font = Font.getDefaultFont();
    public static final int lineHeight = font.getHeight() + 1;
    public static final int lineSpacing = font.getBaselinePosition() + 6;

    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int private_wndtx_array_target_next;
    public static int private_wndtx_array_target_mk;
    public static int textWidth;
    public static boolean textFading;
    public static byte fadeStep;
    public static byte gameState;
    public static byte subState = -1;
    public static byte selectedIndex;
    public static boolean cursorFrame;
    public static boolean cheatUnlocked = false;
    public static boolean cursorAttack;
    public static boolean cursorBlocked;
    public static byte activeSide;
    public static int animOffsetY = 0;
    public static int animOffsetX = 0;
    public static Vector listItems = new Vector<>();
    public static boolean paused = false;
    public static boolean hasMoreText = false;
    public static Unit showUlt_unit;

    private static int itemCount = 0;
    private static short[] itemHeights;
    private static short[] itemOffsets;
    private static String[][] itemLines;
    private static byte[] itemValues;
    private static int scrollOffset = 0;
    private static int totalHeight = 0;
    private static int listWidth;
    private static int listHeight;
    private static int listX;
    private static int listY;
    private static String[][] infoLines = (String[][]) null;
    private static int infoWidth;
    private static int infoHeight;
    private static int infoX;
    private static int infoY;
    private static int infoScroll = 0;
    private static int infoTextHeight = 0;

    public static boolean showLeftSoftKey;
    public static boolean showRightSoftKey;
    public static byte langIndex = 0;
    public static byte fontSize = 0;

    /**
     * While paused, every key but '*' is swallowed and reaches neither pressKey nor the code
     * check.
     */
    public final void keyPressed(int i) {
        if (paused) {
            // only '*' resumes
            if (i == 42) {
                paused = false;
                counter = 60;
            }
            return;
        }
        int action = keyToAction(i);
        pressKey(action);
        checkCheatCode(i, action);
    }

    /**
     * Actions are bit flags. heldKeys tracks all held keys, and pressedKeys latches presses until
     * consumeKey. states keeps only the latest press, with its time.
     */
    public final void pressKey(int i) {
        states = i;
        keyPressTime = System.currentTimeMillis();
        heldKeys |= i;
        pressedKeys |= i;
    }

    public final void clearKeys() {
        pressedKeys = 0;
        heldKeys = 0;
        states = 0;
    }

    public final boolean consumeKey(int i) {
        boolean result = (pressedKeys & i) != 0;
        pressedKeys &= (~i);
        return result;
    }

    /**
     * True only when i is the latest press and has lasted at least 400 ms. A newer press or its
     * release ends it.
     */
    public final boolean isKeyHeldLong(int i) {
        if (states == i) {
            long now = System.currentTimeMillis();
            if (now - keyPressTime >= 400) {

                return true;
            }
        }
        return false;
    }

    public final void keyReleased(int i) {
        int key = keyToAction(i);

        releaseKey(key);
    }

    /**
     * Releasing an older key leaves states on the newer one.
     */
    public final void releaseKey(int i) {
        if (i == states) {
            states = 0;
        }
        heldKeys &= (~i);
    }

    /**
     * Each action is appended as decimal text. The buffer is kept only while it is a proper prefix
     * of some code, so a full match or a wrong key clears it. messageBuffer must exist before the
     * first key press. A code matched outside its state only clears the buffer.
     */
    public final void checkCheatCode(int keyCode, int action) {
        int matching = 0;
        messageBuffer.append(action);
        String typed = messageBuffer.toString();
        for (int n = 0; n < codeStrings.length; n++) {
            if (typed.equals(codeStrings[n])) {
                if (n == 0) {
                    if (gameState == 11 && activeSide == 0) {
                        Effects.showText(6, new StringBuffer().append(Text.get(93)).append(Text.get(94)).toString(), 2, 0, 16777215, 16776960);
                        int size = Unit.units.size();
                        for (int k = 0; k < size; k++) {
                            Unit unit;
                            // Only active units of side 2 get the effect, placed 24 px below their
                            // position.
                            if ((unit = (Unit) Unit.units.elementAt(k)).active && unit.side == 2) {
                                Effects.spawn(3, unit.posX, unit.posY + 24, 0, unit.tag);
                            }
                        }
                    }
                } else if (n == 1 && gameState == 7 && subState == 2) {
                    Effects.showText(6, new StringBuffer().append(Text.get(93)).append(Text.get(95)).toString(), 2, 0, 16777215, 16776960);
                    cheatUnlocked = true;
                }
            } else if (codeStrings[n].startsWith(typed)) {
                matching = 1;
            }
        }
        // no code can still match: start over
        if (matching == 0) {
            messageBuffer = new StringBuffer();
        }
    }

    /**
     * The box is two text lines plus 10 px padding, for example 40 px with lineHeight 15, and it
     * rests on bottom. While animOffsetY is non-zero only the box is drawn, inset by animOffsetY
     * on every side.
     */
    public final void drawDialog(Graphics graphics, int left, int bottom, boolean noPortrait) {
        int textHeight;
        int boxHeight = (textHeight = 2 * lineHeight) + 10;
        int boxTop = bottom - boxHeight;
        if (Unit.speaker != null) {
            if (Unit.speaker.side == 2) {
                drawPanel(graphics, 0 + animOffsetY, boxTop + animOffsetY, screenWidth - (animOffsetY << 1), boxHeight - (animOffsetY << 1), 0);
            } else {
                drawPanel(graphics, 0 + animOffsetY, boxTop + animOffsetY, screenWidth - (animOffsetY << 1), boxHeight - (animOffsetY << 1), 1);
            }
        } else {
            drawTwoToneBox(graphics, 0 + animOffsetY, boxTop + animOffsetY, screenWidth - (animOffsetY << 1), boxHeight - (animOffsetY << 1), 11711154, 16777164);
        }
        // still animating in
        if (animOffsetY != 0) {
            return;
        }
        int offsetX = 0;
        int offsetY = 0;
        int textX;
        int color;
        if (Unit.speaker == null) {
            textX = 5;
            color = 6697728;
        } else {
            if (noPortrait) {
                textX = 5;
            } else if (Unit.speaker.side == 2) {
                textX = 5;
            } else {
                // Side-2 speakers and dialogs without a portrait keep text at the left. Other
                // speakers right-align it so the left side stays free for the portrait.
                textX = screenWidth - textWidth - 5;
            }
            color = 16777215;
        }
        int length = Text.lines.length;
        int textY = boxTop + 5;
        // Shows at most private_wndtx_array_target_next lines starting at
        // private_wndtx_array_target_mk, and stops at the end of Text.lines.
        for (int line = private_wndtx_array_target_mk; line < private_wndtx_array_target_mk + private_wndtx_array_target_next && line < length; line++) {
            if (textFading) {
                color = blendColor(13158, color, fadeStep, 16);
            }
            graphics.setColor(color);
            graphics.drawString(Text.lines[line], textX, textY, 20);
            textY += lineHeight;
        }
        if (Unit.speaker == null) {
            return;
        }
        if (noPortrait) {
            return;
        }
        // no portrait: show the speaker's name in a tab above the box
        if (Unit.speaker.portrait == -1) {
            int stringWidth = font.stringWidth(Unit.speaker.name);
            int labelX;
            int labelY;
            if (Unit.speaker.side == 2) {
                labelX = screenWidth - stringWidth - 2;
                // The tab sits directly above the box. The outer fill adds a 1 px border.
                labelY = bottom - boxHeight - lineHeight - 2;
                graphics.setColor(15842492);
                graphics.fillRect(labelX - 1, labelY - 1, stringWidth + 2 + 2, lineHeight + 1 + 2);
                graphics.setColor(11220020);
                graphics.fillRect(labelX, labelY, stringWidth + 2, lineHeight + 1);
            } else {
                labelX = 2;
                labelY = bottom - boxHeight - lineHeight - 2;
                graphics.setColor(12245223);
                graphics.fillRect(1, labelY - 1, stringWidth + 2 + 2, lineHeight + 1 + 2);
                graphics.setColor(4879773);
                graphics.fillRect(2, labelY, stringWidth + 2, lineHeight + 1);
            }
            graphics.setColor(16777215);
            graphics.drawString(Unit.speaker.name, labelX + 1, labelY + 1, 0);
            return;
        }
        int portraitY = bottom - 3;
        // Portraits are loaded on first use and cached, so portrait must be 0 to 5.
        if (portraitImages[Unit.speaker.portrait] == null) {
            portraitImages[Unit.speaker.portrait] = loadImage(new StringBuffer().append("portraits").append(Unit.speaker.portrait).toString());
        }
        if (Unit.speaker.side == 2) {
            int portraitX = screenWidth - 3;
            graphics.drawImage(portraitImages[Unit.speaker.portrait], portraitX, portraitY, 40);
            return;
        }
        graphics.drawImage(portraitImages[Unit.speaker.portrait], 3, portraitY, 36);
    }

    public final void drawCursor(Graphics graphics, int x, int y) {
        drawCursorAnchored(graphics, x, y, 20);
    }

    /**
     * Attack takes priority over blocked. Both are centred on x + 12, y + 12 and ignore anchor.
     * Only the normal cursor uses anchor, and cursorFrame picks one of its two frames.
     */
    public final void drawCursorAnchored(Graphics graphics, int x, int y, int anchor) {
        if (cursorAttack) {
            if (cursorFrame) {
                graphics.drawImage(cursorImages[3], x + 12, y + 12, 3);
                return;
            }
            graphics.drawImage(cursorImages[4], x + 12, y + 12, 3);
            return;
        }
        if (cursorBlocked) {
            graphics.drawImage(cursorImages[2], x + 12, y + 12, 3);
            return;
        }
        if (cursorFrame) {
            graphics.drawImage(cursorImages[0], x, y, anchor);
            return;
        }
        graphics.drawImage(cursorImages[1], x, y, anchor);
    }

    /**
     * Restores the default layout. Minus binds tighter than shift, so listX is (128 - 100) >> 1 =
     * 14 for menuWidth 100. The info box fills the bottom third: 42 px high at y 84 on a 128 px
     * screen.
     */
    private static final void System_resources_resets() {
        itemCount = 0;
        itemHeights = null;
        itemOffsets = null;
        itemLines = (String[][]) null;
        itemValues = null;
        scrollOffset = 0;
        totalHeight = 0;
        listWidth = menuWidth;
        listX = screenWidth - listWidth >> 1;
        infoLines = (String[][]) null;
        infoWidth = menuWidth - 4;
        infoHeight = screenHeight / 3;
        infoX = 2;
        infoY = screenHeight - infoHeight - 2;
        infoScroll = 0;
        infoTextHeight = 0;
        selectedIndex = 0;
    }

    // negative arguments keep the default layout
    private static final void drawSelectedItem(int x, int y, int width, int height, String[] items, byte[] values, int boxX, int boxY, int boxWidth, int boxHeight, String[] descriptions) {
        System_resources_resets();
        if (descriptions == null) {
            listHeight = Game.screenHeight * 4 / 5;
            listY = Game.screenHeight - listHeight >> 1;
        } else {
            listHeight = Game.screenHeight * 2 / 3 - 7;
            listY = 2;
        }
        if (width >= 0) {
            listWidth = width;
        }
        if (height >= 0) {
            listHeight = height;
        }
        if (x >= 0) {
            listX = x;
        }
        if (y >= 0) {
            listY = y;
        }
        if (boxWidth >= 0) {
            infoWidth = boxWidth;
        }
        if (boxHeight >= 0) {
            infoHeight = boxHeight;
        }
        if (boxX >= 0) {
            infoX = boxX;
        }
        if (boxY >= 0) {
            infoY = boxY;
        }
        layoutMenuLines(items, values);
        // A short list shrinks the viewport to its content.
        if (listHeight > totalHeight) {
            listHeight = totalHeight;
        }
        layoutMenuWrap(descriptions);
    }

    /**
     * Wraps each item to listWidth, so listWidth must be final before this call. Offsets are
     * running sums: items of 1 and 2 lines with lineSpacing 16 give heights 16 and 32, offsets 0
     * and 16, and totalHeight 48. Shorts cap the total height at 32767.
     */
    private static final void layoutMenuLines(String[] items, byte[] values) {
        // A null list leaves itemLines null, which hides the list and makes both scroll methods
        // return at once.
        if (items == null) {
            itemLines = (String[][]) null;
            return;
        }
        int i = 0;
        itemCount = items.length;
        itemOffsets = new short[itemCount];
        itemHeights = new short[itemCount];
        itemLines = new String[itemCount][];
        short s = 0;
        totalHeight = 0;
        while (i < itemCount) {
            itemLines[i] = Text.loadText(items[i], listWidth, font);
            int var_size = itemLines[i].length;
            itemHeights[i] = (short) (var_size * lineSpacing);
            itemOffsets[i] = s;
            s += itemHeights[i];
            i++;
        }
        totalHeight = s;
        // Values of the wrong length are dropped, so no numbers are drawn at all.
        if ((values == null) || (values.length == items.length)) {
            itemValues = values;
        } else {
            itemValues = null;
        }
    }

    private static final void layoutMenuWrap(String[] descriptions) {
        if (descriptions == null) {
            infoTextHeight = 0;
            infoLines = (String[][]) null;
            return;
        }
        infoLines = new String[descriptions.length][];
        for (int i = 0; i < descriptions.length; i++) {
            infoLines[i] = Text.loadText(descriptions[i], infoWidth - 4, font);
        }
        updateScrollBounds();
    }

    /**
     * Runs whenever the selection changes. It restarts description scrolling at the top and
     * measures the selected description. A single description, or no list, always measures the
     * first one. With no descriptions nothing changes.
     */
    private static void updateScrollBounds() {
        System.currentTimeMillis();
        if ((infoLines != null) && (infoLines.length > 0)) {
            infoScroll = 0;
            int var_size = infoLines[0].length;
            if ((itemLines != null) && (infoLines.length > 1) && (selectedIndex < infoLines.length)) {
                var_size = infoLines[selectedIndex].length;
            }
            infoTextHeight = lineSpacing * var_size;
            return;
        }
    }

    private static final void scrollMenuUp() {
        if (itemLines == null) {
            return;
        }
        // wrap around to the last item
        if (selectedIndex <= 0) {
            // The byte cast limits menus to 127 items.
            selectedIndex = (byte) (itemCount - 1);
            if (itemCount > 1) {
                // Aligns the last item's bottom with the viewport's bottom. A single item keeps
                // the current offset.
                scrollOffset = itemOffsets[selectedIndex] + itemHeights[selectedIndex] - listHeight;
            }
            return;
        }
        // scroll within a tall item before moving the selection
        if ((itemHeights[selectedIndex] >= listHeight) && (itemOffsets[selectedIndex] < scrollOffset + (listHeight >> 1))) {
            scrollOffset -= 3;
            return;
        }
        if (itemHeights[selectedIndex - 1] > listHeight) {
            if (scrollOffset > itemOffsets[(selectedIndex - 1)] - (listHeight >> 1) - 3) {
                scrollOffset = itemOffsets[selectedIndex] - (listHeight >> 1) - 3;
            }
        } else if (itemOffsets[(selectedIndex - 1)] < scrollOffset) {
            scrollOffset = itemOffsets[(selectedIndex - 1)];
        }
        selectedIndex--;
        updateScrollBounds();
    }

    private static final void scrollMenuDown() {
        if (itemLines == null) {
            return;
        }
        // scroll within a tall item before moving the selection
        if ((itemHeights[selectedIndex] > listHeight) && (itemOffsets[selectedIndex] + itemHeights[selectedIndex] > scrollOffset + (listHeight >> 1))) {
            scrollOffset += 3;
            return;
        }
        // wrap around to the first item
        if (selectedIndex >= itemCount - 1) {
            selectedIndex = 0;
            // Offsets start at 0, so this returns to the top.
            scrollOffset = itemOffsets[selectedIndex];
            return;
        }
        // A tall next item is entered with its top 3 px above the viewport's middle. The view only
        // moves down here.
        if (itemHeights[(selectedIndex + 1)] >= listHeight) {
            if (scrollOffset < itemOffsets[(selectedIndex + 1)] - (listHeight >> 1) + 3) {
                scrollOffset = itemOffsets[(selectedIndex + 1)] - (listHeight >> 1) + 3;
            }
        } else if (itemOffsets[(selectedIndex + 1)] + itemHeights[(selectedIndex + 1)] > scrollOffset + listHeight) {
            scrollOffset = itemOffsets[(selectedIndex + 1)] + itemHeights[(selectedIndex + 1)] - listHeight;
        }
        selectedIndex++;
        updateScrollBounds();
    }

    /**
     * The slide offsets shift the content through translate. The translate is undone before the
     * clip is reset.
     */
    private static final void paintMenu(Graphics gr) {
        gr.translate(-animOffsetX, -animOffsetY);
        if (itemLines != null) {
            paintItems(gr, listX, listY, listWidth, listHeight);
        }
        if (infoLines != null) {
            paintSubMenu(gr, selectedIndex, infoX, infoY, infoWidth, infoHeight);
        }
        gr.translate(animOffsetX, animOffsetY);
        gr.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // slide the menu in
        if (animOffsetY > 0) {
            // The offset falls 40 px per frame and stops at 0, for example 100, 60, 20, 0.
            animOffsetY -= 40;
            if (animOffsetY < 0) {
                animOffsetY = 0;
            }
        }
        if (animOffsetX > 0) {
            animOffsetX -= 40;
            if (animOffsetX < 0) {
                animOffsetX = 0;
            }
        }
    }

    /**
     * The frame is always drawn. Text is drawn only when index names an existing description,
     * shifted up by infoScroll and clipped to the box.
     */
    private static void paintSubMenu(Graphics gr, int index, int x, int y, int w, int h) {
        gr.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        drawFrame2(gr, x - 1, y - 1, w + 1, h + 1);
        gr.setClip(x, y, w, h);
        if ((infoLines == null) || (index >= infoLines.length) || (index < 0)) {
            return;
        }
        String[] var_str = infoLines[index];
        if (var_str == null) {
            return;
        }
        gr.setFont(font);
        gr.setColor(16777215);
        int var_y = y - infoScroll;
        int i = 0;
        String[] var_data_1 = var_str;
        int var_str_len = var_data_1.length;
        for (; i < var_str_len; var_y += lineSpacing) {
            gr.drawString(var_data_1[i], x + 2, var_y, 20);
            i++;
        }
    }

    /**
     * Draws only the rows that overlap the viewport, with the selected row highlighted.
     */
    private static final void paintItems(Graphics gr, int x, int y, int w, int h) {
        gr.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        drawFrame2(gr, x - 1, y - 1, w + 1, h + 1);
        gr.setClip(x, y, w, h);
        // Screen y of the current row. It starts scrollOffset above y and grows by every row's
        // height, whether the row is skipped or drawn.
        int quest_progress = y - scrollOffset;
        int i = 0;
        int var_y = scrollOffset + h;
        int textX = x + 4;
        gr.setColor(16777215);
        int var_cnt = 0;
        int var_type = 0;
        int var_index = 0;
        gr.setFont(font);
        for (; i < itemCount; i++) {
            int var_i = itemLines[i].length;
            short var_h = itemHeights[i];
            // Rows ending above the viewport are only counted, not drawn.
            if (var_cnt + var_h < scrollOffset) {
                quest_progress += var_h;
                var_cnt += var_h;
            } else {
                // Stop once a row starts past the viewport's bottom edge, which is scrollOffset +
                // h in list coordinates.
                if (var_cnt > var_y) {
                    break;
                }
                if (i == selectedIndex) {
                    gr.setColor(15885602);
                    gr.fillRect(x + 1, quest_progress, w - 2, var_h);
                    gr.setColor(16777215);
                } else {
                    gr.setColor(16777215);
                }
                // grey out entries the unit cannot use
                if ((subState == 12) || (Unit.host_unit_id == 3) || (Unit.host_unit_id == 6)) {
                    Unit unit = null;
                    if (subState == 12) {
                        unit = showUlt_unit;
                    }
                    if ((Unit.host_unit_id == 3) || (Unit.host_unit_id == 6)) {
                        unit = Unit.selectedUnit;
                    }
                    // getListItemType(i) only lines up with the rows when listItems has one entry
                    // per row. Weapon group 64 is never greyed.
                    if ((unit != null) && (listItems != null) && (listItems.size() == itemCount)) {
                        byte var_weap_idx = getListItemType(i);
                        if (!unit.canUseGroup((int) Unit.getWeaponGroup(var_weap_idx)) && (Unit.getWeaponGroup(var_weap_idx) != 64)) {
                            gr.setColor(10526880);
                        }
                    }
                }
                int var_d = 0;
                for (; var_d < var_i; var_d++) {
                    // The value is drawn right-aligned, on the row's first line only.
                    if ((var_d == 0) && (itemValues != null)) {
                        gr.drawString(String.valueOf(itemValues[i]), x + w - 3, quest_progress, 24);
                    }
                    gr.drawString(itemLines[i][var_d], textX, quest_progress, 20);
                    quest_progress += lineSpacing;
                }
                var_cnt += var_h;
            }
        }
        // The scrollbar appears only when the content is taller than the viewport.
        if (h < totalHeight) {
            scrollUIFrame(gr, x, y, w, h);
        }
    }

    private static final void scrollUIFrame(Graphics gr, int x, int y, int w, int h) {
        // Guards the divisions below. The thumb starts scrollOffset * h / totalHeight px down and
        // is h * h / totalHeight + 1 px long. With h 78, totalHeight 156 and scrollOffset 39, it
        // starts 19 px down and is 40 px long.
        if (totalHeight == 0) {
            return;
        }
        int var_x = 0;
        int var_x_2 = x + w + 1 + 0;
        int quest_progress = y;
        int var_y = 0;
        int var_y_2 = h;
        gr.setClip(var_x_2 - 1, quest_progress - 2, 5, var_y_2 + 4);
        drawFrame2(gr, var_x_2 - 1, quest_progress - 1, 3, var_y_2 + 1);
        gr.setClip(var_x_2, quest_progress, 2, var_y_2);
        int var_size = scrollOffset * var_y_2 / totalHeight;
        int temp = h * var_y_2 / totalHeight + 1;
        int temp_c = quest_progress + var_size;
        gr.setColor(12245223);
        gr.fillRect(var_x_2, temp_c, 2, temp);
    }

    /**
     * Each key shows one quarter-width frame. The clip limits drawing to the key's corner, and the
     * image is shifted left by the frame index times the frame width. langIndex picks the left
     * key's frame and fontSize the right key's.
     */
    public static final void drawSoftKeys(Graphics gr, int bottom) {
        int var_data_width = 0;
        int var_data_height = 0;
        // the image holds four frames side by side
        int v_count_w = 4;
        if (softKeyImage != null) {
            var_data_width = softKeyImage.getWidth() / v_count_w;
            var_data_height = softKeyImage.getHeight();
        }
        if (showLeftSoftKey) {
            gr.setClip(0, bottom - var_data_height, var_data_width, var_data_height);
            gr.drawImage(softKeyImage, 0 - langIndex * var_data_width, bottom, 36);
        }
        if (showRightSoftKey) {
            gr.setClip(Game.screenWidth - var_data_width, bottom - var_data_height, var_data_width, var_data_height);
            gr.drawImage(softKeyImage, Game.screenWidth - var_data_width - fontSize * var_data_width, bottom, 36);
        }
        gr.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Linear blend per channel from c2 (alpha 0) to c1 (alpha equal to max). Example: c2 0x000000,
     * c1 0xFFFFFF, alpha 8, max 16 gives 0x7F7F7F. A red delta can reach 0xFF0000, so alpha above
     * 128 overflows int.
     */
    public static final int blendColor(int c2, int c1, int alpha, int max) {
        if (alpha == 0) {
            return c2;
        }
        if (alpha == max) {
            return c1;
        }
        int red1 = c2 & 0xFF0000;
        int green1 = c2 & 65280;
        int blue1 = c2 & 255;
        int red2 = c1 & 0xFF0000;
        int green2 = c1 & 65280;
        int blue2 = c1 & 255;
        // The mask drops the bits that the division pushes into the lower channels.
        red1 += (red2 - red1) * alpha / max & 16711680;
        green1 += (green2 - green1) * alpha / max & 65280;
        blue1 += (blue2 - blue1) * alpha / max;
        return red1 | green1 | blue1;
    }

    /**
     * style must be 0 or 1, which picks one of two groups of four colours. The body fill comes
     * first, then the top two quarter bands over it. The corner image is pinned inside each corner
     * by matching anchors.
     */
    public static final void drawPanel(Graphics gr, int x, int y, int w, int h, int style) {
        int var_x = 0;
        int var_index = style;
        int var_type = var_index * 4;
        int var_y = 0;
        // four colours per style: top band, second band, body, border
        int[] dataset = {6820140, 9903427, 11220020, 15842492, 2642811, 3629705, 4879773, 12245223};
        var_x = x;
        var_y = y;
        int var_z = h >> 2;
        gr.setColor(dataset[(var_type + 2)]);
        gr.fillRect(var_x, var_y, w, h);
        gr.setColor(dataset[var_type]);
        gr.fillRect(var_x, var_y, w, var_z);
        var_y += var_z;
        gr.setColor(dataset[(var_type + 1)]);
        gr.fillRect(var_x, var_y, w, var_z);
        int col_share = var_type + 3;
        gr.setColor(dataset[col_share]);
        gr.drawRect(x + 1, y + 1, w - 2, h - 3);
        gr.drawRect(x + 2, y + 2, w - 4, h - 5);
        gr.drawImage(cornerImage, x, y, 0);
        gr.drawImage(cornerImage, x, y + h, 36);
        gr.drawImage(cornerImage, x + w, y, 24);
        gr.drawImage(cornerImage, x + w, y + h, 40);

    }

    /**
     * The box spans screenWidth from x, and text is inset 9 px. The more-text indicator sits at
     * the bottom-right corner.
     */
    public final void drawTextBox(Graphics gr, int x, int y, int w, int h) {
        int var_x = 0;
        int var_item_y = 0;
        int var_scroll_y = 0;
        int var_scroll = 0;
        var_item_y = h;
        var_x = x;
        var_scroll_y = y;
        fillFrame(gr, var_x, var_scroll_y, Game.screenWidth, var_item_y);
        if (hasMoreText) {
            var_scroll = var_scroll_y + var_item_y;
            gr.drawImage(indicatorImages[1], Game.screenWidth, var_scroll, 40);
        }
        var_x += 9;
        var_scroll_y += 1;
        if (Text.lines == null) {
            return;
        }
        var_item_y = Text.lines.length;
        gr.setColor(16777215);
        for (int i = private_wndtx_array_target_mk; i < private_wndtx_array_target_mk + private_wndtx_array_target_next && i < var_item_y; i++) {
            gr.drawString(Text.lines[i], var_x, var_scroll_y, 20);
            var_scroll_y += lineHeight;
        }
    }

    /**
     * Clamping order matters: move up to fit, widen to the text width plus 2, then move left, so
     * the widened label still fits on screen.
     */
    public final void drawLabel(Graphics gr, String text, int x, int y, int w, int h, boolean highlighted) {
        int var_fillcolor = 0;
        int var_framecolor = 0;
        if (y + h > Game.screenHeight) {
            y = Game.screenHeight - h;
        }
        int minWidth;
        if ((minWidth = font.stringWidth(text) + 2) > w) {
            w = minWidth;
        }
        if (x + w > Game.screenWidth) {
            x = Game.screenWidth - w;
        }
        if (highlighted) {
            var_fillcolor = 4879773;
            var_framecolor = 12245223;
        } else {
            var_fillcolor = 3368550;
            var_framecolor = 10526884;
        }
        gr.setColor(var_fillcolor);
        gr.fillRect(x, y, w, h);
        gr.setColor(var_framecolor);
        gr.drawRect(x + 1, y + 1, w - 2, h - 2);
        gr.drawString(text, x + (w >> 1) + 1, y + 1, 17);
    }

    public final void fillFrame(Graphics gr, int x, int y, int w, int h) {
        gr.setColor(4879773);
        gr.fillRect(x, y, w, h);
        gr.setColor(12245223);
        gr.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * The fill spreads 1 px past the rect on every side. drawRect covers w + 1 by h + 1 pixels, so
     * callers pass x - 1, y - 1, w + 1, h + 1 to frame an area.
     */
    public static final void drawFrame2(Graphics gr, int x, int y, int w, int h) {
        gr.setColor(4879773);
        gr.fillRect(x - 1, y - 1, w + 3, h + 3);
        gr.setColor(12245223);
        gr.drawRect(x, y, w, h);
    }

    /**
     * The 5 px overhang past both screen edges hides the side borders, leaving only the top and
     * bottom ones.
     */
    public static final void drawBar(Graphics gr, int y, int h) {
        drawBevelFrame(gr, -5, y, Game.screenWidth + 10, h);
    }

    /**
     * Three nested fills give a 1 px dark edge, a 2 px light ring and a dark interior.
     */
    public static final void drawBevelFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(4879773);
        g.fillRect(x, y, w, h);
        g.setColor(12245223);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(4879773);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
    }

    /**
     * Same layering as drawBevelFrame, with the caller's colours.
     */
    public static final void drawTwoToneBox(Graphics g, int x, int y, int w, int h, int innerColor, int borderColor) {
        g.setColor(borderColor);
        g.fillRect(x, y, w, h);
        g.setColor(innerColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(borderColor);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
    }

    public static final void fillScreen(Graphics gr, int color) {
        gr.setColor(color);
        gr.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public static final void clearScreen(Graphics gr) {
        gr.setColor(13158);
        gr.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }

}
