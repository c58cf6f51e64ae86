import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: drawing of the board, the option and text screens and the unit panels.
public final class Game
extends FullCanvas
implements Runnable, CommandListener {
    public static short screenWidth = 128;
    public static short screenHeight = 128;
    public static short centerX;
    public static short centerY;
    public static int elementSize = 32;
    static Image backImage;
    static Image splashImage;
    static Image[] tileImages;
    static Image frameImage;
    static Image cursorImage;
    static Image[] badgeImg;
    static Image borderImage;
    static Image shadowImage;
    static Image selectImage;
    static Image[] buttonImages = new Image[2];
    static Image[] tabImages = new Image[2];
    static Image[] markerImages = new Image[2];
    static Image[] flagImages = new Image[2];
    static Image overlayImage;
    static Image[] toggleImages = new Image[2];
    public static final byte[][] frameTable = new byte[][]{{3, 3, 1, 9}, {2, 2, 0, 8}, {7, 7, 5, 9}, {6, 6, 4, 8}, {14, 14, 10, 12}, {13, 13, 10, 11}};
    public static final byte[][] layoutTable = new byte[][]{{4, 15, 4, 16, 0, 1, 24, 6}, {3, 14, 4, 15, 0, 1, 26, 9}, {0, 9, 0, 10, 0, 0, 24, 4}, {2, 16, 2, 17, 2, 3, 25, 7}};
    static Image boardImage;
    static Image[] effectImages = new Image[5];
    static Image[] symbolImages = new Image[16];
    static Image[] arrowImages = new Image[4];
    static Image[] unitImages = new Image[13];
    static Image[] unitShadowImages = new Image[13];
    public static boolean canvasReady;
    public static boolean musicEnabled;
    public static boolean thirdOptionEnabled = true;
    public static Text resources;
    public static String[] labels;
    public static Font font = Font.getDefaultFont();
    /**
     * Font height plus 1 px of spacing, fixed when the class loads.
     */
    public static final int lineHeight = font.getHeight() + 1;
    public static int menuLeft;
    public static int menuTop;
    public static int listBottom;
    public static int listTop;
    public static int visibleRows;
    public static int firstLine;
    public static boolean fading;
    public static byte fadeLevel;
    /**
     * -1 matches no case in paintBoard, so only the board and slots are drawn.
     */
    public static byte menuType = -1;
    public static byte subState;
    public static byte selectedIndex;
    public static int shakeTimer;
    public static boolean autoPlay;
    public static byte filterMode;
    public static int cursorRow = 0;
    public static int scrollX = 0;
    public static int cursorCol;
    public static int pageHeight;
    public static int pageWidth;
    public static String[] infoLabels;
    public static String[] firstPageValues;
    public static String[] thirdPageValues;
    public static String[] thirdPageLabels;
    public static Vector itemList = new Vector();
    public static boolean hintVisible;
    /**
     * Entries of -1 draw nothing, because drawSymbol ignores negative indices.
     */
    public static final byte[] symbolIndex = new byte[]{0, 1, 14, -1, 5, 7, 9, 11, 10, 2, 6, -1, 8, 13, 3, 4, 12, -1, -1, -1, -1, -1, -1, -1, 8, 2, 3, 13, 11, 8, 3, 13, 12, 15};
    public static boolean endOfTurn = false;
    public static short boardTop = 70;
    public static byte choiceIndex;
    /**
     * Coordinates for a 176 px wide layout, y relative to boardTop, indexed by Unit.slot.
     */
    public static final short[][] slotPositions = new short[][]{{76, 55}, {45, 61}, {108, 61}, {8, 61}, {141, 61}, {37, 79}, {114, 79}, {25, 92}, {127, 92}};

    public final void paintBoard(Graphics g) {
        // The info panel holds two text lines plus 2 px and sits 4 px above the board, clamped to
        // the top, e.g. lineHeight 13 and boardTop 70 give h2 = 28 and panelY = 38.
        int h2 = 2 * Game.lineHeight + 2;
        int panelY;
        if ((panelY = Game.boardTop - h2 - 4) < 0) {
            panelY = 0;
        }
        this.clearScreen(g);
        g.setColor(13158);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int boardHeight;
        // Without a board image, centerY stands in as the board height for placing the funds row.
        if (Game.boardImage == null) {
            boardHeight = Game.centerY;
        } else {
            boardHeight = Game.boardImage.getHeight();
        }
        if (Game.boardImage != null) {
            g.drawImage(Game.boardImage, Game.centerX, Game.boardTop, 17);
        } else {
            // Tile the board area when no board image is loaded.
            g.setClip(0, Game.boardTop, screenWidth, screenHeight - (Game.boardTop << 1));
            for (int x = 0; x < screenWidth; x += 24) {
                for (int y = Game.boardTop; y < screenHeight - Game.boardTop; y += 24) {
                    // tileImages must have at least 33 entries; a missing tile is skipped.
                    if (tileImages[32] == null) continue;
                    g.drawImage(tileImages[32], x, y, 0);
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        this.drawSlots(g);
        switch (Game.menuType) {
            case 1: {
                this.drawOptionRow(g);
                break;
            }
            case 2: 
            case 10: {
                Game.paintMenu(g);
                break;
            }
            case 3: {
                if (!Game.endOfTurn) {
                    Game.paintMenu(g);
                }
                int funds2 = boardHeight + Game.boardTop + 2;
                this.drawLabel(g, Game.resources.options[0], 5, Game.boardTop + boardHeight + 2, Game.font.stringWidth(Game.resources.options[0]) + 2, Game.lineHeight + 2, true);
                this.drawNumber(g, screenWidth - this.measureNumber(String.valueOf(Unit.gold)), funds2, String.valueOf(Unit.gold));
                break;
            }
            case 5: {
                Game.paintMenu(g);
                // The info panel and its extra text frames run past the right edge; shifting by
                // -menuTop scrolls them into view, and the next translate must undo exactly this
                // shift.
                g.translate(-Game.menuTop, 0);
                this.drawInfoPanel(g, Game.getListItemType(Game.selectedIndex), 0, panelY, screenWidth, h2);
                g.translate(Game.menuTop, 0);
                // drawInfoPanel leaves the clip at 10000x10000, so it is reset before the funds
                // are drawn.
                g.setClip(0, 0, screenWidth, screenHeight);
                int funds3 = boardHeight + Game.boardTop + 2;
                this.drawNumber(g, screenWidth - this.measureNumber(String.valueOf(Unit.gold)), funds3, String.valueOf(Unit.gold));
                this.drawNumber(g, 0, funds3, String.valueOf(Unit.getPrice(Game.getListItemType(Game.selectedIndex))));
                break;
            }
            case 6: {
                if (!Game.hintVisible) {
                    Game.paintMenu(g);
                }
                g.translate(-Game.menuTop, 0);
                this.drawInfoPanel(g, Game.getListItemType(Game.selectedIndex), 0, panelY, screenWidth, h2);
                g.translate(Game.menuTop, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                int funds4 = boardHeight + Game.boardTop + 2;
                this.drawNumber(g, screenWidth - this.measureNumber(String.valueOf(Unit.gold)), funds4, String.valueOf(Unit.gold));
                // The price is shown only when turnQueue has entries; selectedIndex must then
                // index into it.
                if (Unit.turnQueue.size() > 0) {
                    this.drawNumber(g, 0, funds4, String.valueOf(Unit.getPrice(((byte[])Unit.turnQueue.elementAt(Game.selectedIndex))[0])));
                }
                break;
            }
            case 8: {
                Game.paintMenu(g);
                if (Game.subState == 5) {
                    int funds5 = boardHeight + Game.boardTop + 2;
                    this.drawNumber(g, screenWidth - this.measureNumber(String.valueOf(Unit.gold)), funds5, String.valueOf(Unit.gold));
                }
                break;
            }
            case 11: {
                Game.paintMenu(g);
                g.translate(-Game.menuTop, 0);
                this.drawInfoPanel(g, Game.getListItemType(Game.selectedIndex), 0, panelY, screenWidth, h2);
                g.translate(Game.menuTop, 0);
                // Cases 11 and 12 draw the same labels and differ only in which one is
                // highlighted.
                this.drawLabel(g, Text.get(45), 0, Game.boardTop + boardHeight, 50, Game.lineHeight + 2, true);
                // choiceIndex + 132 must stay inside Text.strings.
                this.drawLabel(g, Text.strings[Game.choiceIndex + 132], screenWidth - 50, Game.boardTop + boardHeight, 50, Game.lineHeight + 2, false);
                break;
            }
            case 12: {
                Game.paintMenu(g);
                g.translate(-Game.menuTop, 0);
                this.drawInfoPanel(g, Game.getListItemType(Game.selectedIndex), 0, panelY, screenWidth, h2);
                g.translate(Game.menuTop, 0);
                this.drawLabel(g, Text.get(45), 0, Game.boardTop + boardHeight, 50, Game.lineHeight + 2, false);
                this.drawLabel(g, Text.strings[Game.choiceIndex + 132], screenWidth - 50, Game.boardTop + boardHeight, 50, Game.lineHeight + 2, true);
                break;
            }
            case 13: 
            case 14: 
            case 15: {
                int funds6 = boardHeight + Game.boardTop + 2;
                this.drawLabel(g, Game.resources.options[0], 5, Game.boardTop + boardHeight + 2, Game.font.stringWidth(Game.resources.options[0]) + 2, Game.lineHeight + 2, true);
                this.drawNumber(g, screenWidth - this.measureNumber(String.valueOf(Unit.gold)), funds6, String.valueOf(Unit.gold));
                break;
            }
            default:
                break;
        }
        if (Game.hintVisible) {
            this.drawMenuList(g, 0, panelY, screenWidth, h2);
        }
        this.drawEffects(g);
        this.drawEffectQueue(g);
    }

    public final void drawInfoPanel(Graphics graphics, byte unitType, int startX, int startY, int panelWidth, int panelHeight) {
        if (unitType < 0) {
            return;
        }
        // Three stat columns share the width left after 9 px margins on each side, e.g. panelWidth
        // 128 gives (128-18)/3 = 36.
        int columnWidth = (panelWidth - 18) / 3;
        int startLine = 0;
        String namePart = "-";
        this.fillFrame(graphics, startX, startY, panelWidth, panelHeight);
        int cursorX = startX + 9;
        int cursorY = startY + 1;
        int leftX = cursorX;
        int topY = cursorY;
        int labelCount;
        if (unitType < 41 && unitType >= 0) {
            if (!Text.lines[0].equals("") && Game.autoPlay) {
                graphics.drawImage(Game.arrowImages[3], startX + panelWidth, cursorY, 24);
            }
            this.drawSymbol(graphics, cursorX, cursorY, Game.symbolIndex[29]);
            cursorX += 11;
            // Weapon group 32 shows "-" in place of HP, MP and attack.
            if (Unit.getWeaponGroup(unitType) == 32) {
                this.drawNumber(graphics, cursorX, cursorY + 2, namePart);
            } else {
                this.drawNumber(graphics, cursorX, cursorY + 2, String.valueOf(Unit.getBaseHp(unitType)));
            }
            int mpY = cursorY + Game.lineHeight;
            int mpX = leftX;
            this.drawSymbol(graphics, mpX, mpY, Game.symbolIndex[30]);
            mpX += 11;
            if (Unit.getWeaponGroup(unitType) == 32) {
                this.drawNumber(graphics, mpX, mpY + 2, namePart);
            } else {
                this.drawNumber(graphics, mpX, mpY + 2, String.valueOf(Unit.getBaseMp(unitType)));
            }
            int attackX = leftX + columnWidth;
            int attackY = topY;
            this.drawSymbol(graphics, attackX, attackY, Game.symbolIndex[31]);
            attackX += 11;
            if (Unit.getWeaponGroup(unitType) == 32) {
                this.drawNumber(graphics, attackX, attackY + 2, namePart);
            } else {
                this.drawNumber(graphics, attackX, attackY + 2, String.valueOf(Unit.getBaseAttack(unitType)));
            }
            int speedY = attackY + Game.lineHeight;
            int speedX = leftX + columnWidth;
            this.drawSymbol(graphics, speedX, speedY, Game.symbolIndex[32]);
            speedX += 11;
            // Speed 100 shows "-"; equal defense and speed show one number, otherwise both are
            // shown, split by a newline.
            if (Unit.getBaseSpeed(unitType) == 100) {
                this.drawNumber(graphics, speedX, speedY + 2, namePart);
            } else if (Unit.getBaseDefense(unitType) == Unit.getBaseSpeed(unitType)) {
                this.drawNumber(graphics, speedX, speedY + 2, String.valueOf(Unit.getBaseDefense(unitType)));
            } else {
                this.drawNumber(graphics, speedX, speedY + 2, String.valueOf(Unit.getBaseDefense(unitType)) + "\n" + String.valueOf(Unit.getBaseSpeed(unitType)));
            }
            int countX = leftX + 2 * columnWidth;
            int countY = topY;
            this.drawSymbol(graphics, countX, countY, Game.symbolIndex[33]);
            countX += 11;
            // selectedIndex must be a valid index into itemList; element [1] is the count shown.
            this.drawNumber(graphics, countX, countY + 2, String.valueOf(((byte[])Game.itemList.elementAt(Game.selectedIndex))[1]));
            cursorX = leftX + panelWidth;
            cursorY = topY;
            // With no text lines, no extra frames are drawn.
            if (Text.lines[0].equals("")) {
                return;
            }
            labelCount = Text.lines.length;
            startLine = 0;
        } else {
            // Types of 41 and above show only the count (zero or less as "-") and the text lines.
            labelCount = Text.lines.length;
            this.drawSymbol(graphics, cursorX, cursorY, Game.symbolIndex[33]);
            cursorX += 11;
            byte[] item;
            if ((item = (byte[])Game.itemList.elementAt(Game.selectedIndex))[1] <= 0) {
                this.drawNumber(graphics, cursorX, cursorY + 2, namePart);
            } else {
                this.drawNumber(graphics, cursorX, cursorY + 2, String.valueOf(item[1]));
            }
            if (Text.lines[0].equals("")) {
                return;
            }
            if (labelCount <= 1) {
                int curX = leftX;
                int curY = topY + Game.lineHeight;
                for (int line = 0; line < labelCount; ++line) {
                    graphics.drawString(Text.lines[line], curX, curY, 0);
                }
                return;
            }
            if (labelCount > 1) {
                if (Game.autoPlay) {
                    graphics.drawImage(Game.arrowImages[3], startX + panelWidth, cursorY, 24);
                }
                int curX = leftX;
                int curY = topY + Game.lineHeight;
                if (Text.lines[0] != null) {
                    graphics.drawString(Text.lines[0], curX, curY, 0);
                }
                cursorX = leftX + panelWidth;
                cursorY = topY;
                // Line 0 already sits in the first panel, so the extra frames start from line 1.
                startLine = 1;
            }
        }
        // The clip is opened wide so frames placed right of panelWidth are not cut off; paintBoard
        // resets the clip after this returns.
        graphics.setClip(0, 0, 10000, 10000);
        int drawnLines = 0;
        int rowInColumn = 0;
        this.fillFrame(graphics, startX + panelWidth, startY, panelWidth, panelHeight);
        if (Game.autoPlay) {
            // With autoPlay, arrows mark the frame edges; anchor 24 is TOP|RIGHT and 20 is
            // TOP|LEFT.
            graphics.drawImage(Game.arrowImages[2], startX + panelWidth, cursorY, 20);
        }
        // Remaining text lines go two per column, each column in its own frame.
        for (int line = startLine; line < labelCount; ++line) {
            if (labelCount - startLine - drawnLines >= 1 && rowInColumn == 2) {
                // Each further pair of lines gets its own frame one panel width further right,
                // e.g. after 2 lines the frame is at startX + 2*panelWidth, and after 4 lines at
                // startX + 3*panelWidth.
                int columnX = startX + (drawnLines >> 1) * panelWidth + panelWidth;
                if (Game.autoPlay) {
                    graphics.drawImage(Game.arrowImages[3], columnX, topY, 24);
                }
                this.fillFrame(graphics, columnX, startY, panelWidth, panelHeight);
                if (Game.autoPlay) {
                    graphics.drawImage(Game.arrowImages[2], columnX, topY, 20);
                }
                cursorX = columnX + 9;
                cursorY = topY;
                rowInColumn = 0;
            }
            graphics.drawString(Text.lines[line], cursorX, cursorY, 0);
            cursorY += Game.lineHeight;
            ++drawnLines;
            ++rowInColumn;
        }
    }

    public final void drawOptionRow(Graphics g) {
        int boardHeight;
        if (Game.boardImage == null) {
            boardHeight = Game.centerY;
        } else {
            boardHeight = Game.boardImage.getHeight();
        }
        int rowHeight = Game.lineHeight + 2;
        int rowY;
        // Keeps the option row at least 2 px above the bottom edge.
        if ((rowY = Game.boardTop + boardHeight + 2) + rowHeight + 2 > screenHeight) {
            rowY = screenHeight - 2 - rowHeight;
        }
        for (int option = 0; option < 3; ++option) {
            // All three options are sized by the width of option 0.
            int labelWidth = Game.font.stringWidth(Game.resources.options[0]);
            int labelX;
            if (option == 0) {
                labelX = 0;
            } else if (option == 1) {
                labelX = Game.centerX - (labelWidth + 2 >> 1);
                // On screens 128 wide or narrower, the middle label moves 5 px right and the right
                // label is narrowed by 10 px so all three fit.
                if (screenWidth <= 128) {
                    labelX += 5;
                }
            } else {
                labelWidth = Game.font.stringWidth(Game.resources.options[0]);
                if (screenWidth <= 128) {
                    labelWidth -= 10;
                }
                labelX = screenWidth - labelWidth - 2;
            }
            if (option == Game.selectedIndex) {
                this.drawLabel(g, Game.resources.options[option], labelX, rowY, labelWidth + 2, rowHeight + 2, true);
            } else {
                this.drawLabel(g, Game.resources.options[option], labelX, rowY, labelWidth + 2, rowHeight + 2, false);
            }
        }
    }

    public final boolean isSlotVisible(Unit unit) {
        if (unit == null) {
            return false;
        }
        // Each filter mode hides its own slots; a null unit is never shown, and other modes show
        // every slot.
        if (Game.filterMode == 1) {
            if (unit.slot == 4 || unit.slot == 5) {
                return false;
            }
        } else if (Game.filterMode == 2) {
            if (unit.slot == 6) {
                return false;
            }
        } else if (Game.filterMode == 4) {
            if (unit.slot == 7) {
                return false;
            }
        } else if (Game.filterMode == 6 && unit.slot == 8) {
            return false;
        }
        return true;
    }

    public final void drawSlots(Graphics g) {
        int offsetX = 0;
        if (screenWidth > 176) {
            // Slot positions are laid out for a 176 px width and are centered on wider screens,
            // e.g. width 240 gives offsetX 32.
            offsetX = screenWidth - 176 >> 1;
        }
        for (int index = 0; index < 9; ++index) {
            Unit unit = Unit.atSlot(index);
            if (this.isSlotVisible(unit)) {
                // unit.slot indexes slotPositions, so it must be 0..8.
                int slotX = Game.slotPositions[unit.slot][0] + offsetX;
                int slotY = Game.slotPositions[unit.slot][1] + Game.boardTop;
                // The slot equal to choiceIndex is drawn highlighted, with frame 1 unless autoPlay
                // is on.
                if (unit.slot != Game.choiceIndex) {
                    this.drawSlotUnit(g, slotX, slotY, 0, unit, false);
                } else if (Game.autoPlay) {
                    this.drawSlotUnit(g, slotX, slotY, 0, unit, true);
                } else {
                    this.drawSlotUnit(g, slotX, slotY, 1, unit, true);
                }
            }
        }
    }

    public final void drawOptions(Graphics g) {
        if (Game.labels == null) {
            return;
        }
        this.clearScreen(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        Game.drawBevelFrame(g, 0, 0, screenWidth, screenHeight);
        int rowHeight;
        // Four rows share the height left after the margins, capped at 40, e.g. height 128 gives
        // (128-26)/4 = 25.
        if ((rowHeight = (screenHeight - 6 - 20) / 4) > 40) {
            rowHeight = 40;
        }
        int rowWidth = screenWidth - 12;
        // The title frame is drawn only on screens taller than 115 px.
        if (screenHeight > 115) {
            Game.drawBevelFrame(g, 6, 6, rowWidth, rowHeight);
        }
        g.setColor(0xFFFFFF);
        String value = Text.strings[3];
        g.drawString(Text.strings[3], Game.centerX, 6 + (rowHeight - Game.lineHeight >> 1), 17);
        int gap;
        // Spare height is split into three gaps, never negative, e.g. height 128 with rows of 25
        // gives (128-100-6)/3 = 7, so the first option row starts at 38.
        if ((gap = (screenHeight - rowHeight * 4 - 6) / 3) < 0) {
            gap = 0;
        }
        int rowY = 6 + rowHeight + gap;
        int leftArrowWidth = Game.arrowImages[2].getWidth();
        int rightArrowWidth = Game.arrowImages[3].getWidth();
        int arrowOffset = Game.lineHeight - rightArrowWidth >> 1;
        for (int row = 0; row < Game.labels.length; ++row) {
            g.setColor(0xFFFFFF);
            int rightX = screenWidth - 6;
            if (row == Game.selectedIndex) {
                g.setColor(9151934);
                g.fillRect(6, rowY - (rowHeight - Game.lineHeight >> 1) + 1, rowWidth, rowHeight - 2);
                g.setColor(0xFFFFFF);
            }
            g.drawString(Game.labels[row], 6, rowY, 20);
            g.drawImage(Game.arrowImages[3], rightX, rowY + arrowOffset, 24);
            int valueX = rightX - (leftArrowWidth + 2);
            // Rows 0 to 2 show strings[13] or strings[14] depending on their flag.
            if (row == 0) {
                if (Game.canvasReady) {
                    value = Text.strings[13];
                } else {
                    value = Text.strings[14];
                }
                g.drawString(value, valueX, rowY, 24);
            } else if (row == 1) {
                if (Game.musicEnabled) {
                    value = Text.strings[13];
                } else {
                    value = Text.strings[14];
                }
                g.drawString(value, valueX, rowY, 24);
            } else if (row == 2) {
                if (Game.thirdOptionEnabled) {
                    value = Text.strings[13];
                } else {
                    value = Text.strings[14];
                }
                g.drawString(value, valueX, rowY, 24);
            }
            // The left arrow is placed left of the value text, so it moves with the value's width.
            int leftX = valueX - (Game.font.stringWidth(value) + 2);
            g.drawImage(Game.arrowImages[2], leftX, rowY + arrowOffset, 24);
            rowY += gap + rowHeight;
        }
    }

    public final void drawScrollText(Graphics g) {
        this.drawBackground(g, 0);
        if (Game.splashImage != null) {
            g.drawImage(Game.splashImage, Game.centerX, Game.centerY, 3);
        }
        if (Text.lines == null) {
            return;
        }
        int length = Text.lines.length;
        // menuLeft is used here as the y of the first line.
        int lineY = Game.menuLeft;
        int line = Game.firstLine;
        // Drawing stops at visibleRows lines, at the end of the text, or at listBottom, whichever
        // comes first.
        for (; line < Game.firstLine + Game.visibleRows && line < length && lineY < Game.listBottom; lineY += Game.lineHeight, ++line) {
            int visibleHeight = Game.lineHeight;
            // A line overlapping listTop or listBottom is dimmed in proportion to its visible
            // height out of lineHeight.
            if (lineY < Game.listTop + Game.lineHeight) {
                visibleHeight = lineY - Game.listTop;
            } else if (lineY + Game.lineHeight > Game.listBottom) {
                visibleHeight = Game.listBottom - lineY;
            }
            // Lines cut by the list edges fade towards black.
            int color;
            if (visibleHeight < Game.lineHeight) {
                color = this.blendColor(0, 0xFFFFFF, visibleHeight, Game.lineHeight);
            } else {
                color = 0xFFFFFF;
            }
            // fadeLevel is blended on a 16-step scale on top of the edge dimming.
            if (Game.fading) {
                color = this.blendColor(0, color, Game.fadeLevel, 16);
            }
            g.setColor(color);
            g.drawString(Text.lines[line], Game.centerX, lineY, 17);
        }
    }

    public final void drawSplash(Graphics g) {
        this.drawBackground(g, 0);
        if (Game.splashImage != null) {
            g.drawImage(Game.splashImage, Game.centerX, Game.centerY, 3);
        }
        if (Unit.loaded) {
            // The prompt appears only once Unit.loaded is set.
            this.drawPrompt(g, 0, screenHeight, true);
        }
    }

    public final void drawBackgroundScreen(Graphics g) {
        this.drawBackground(g, 0);
        this.drawEffectQueue(g);
    }

    public final void drawLoading(Graphics g) {
        this.clearScreen(g);
        g.setColor(0xFFFFFF);
        // Anchor 36 is BOTTOM|LEFT, which puts the text in the lower left corner.
        g.drawString(Text.get(20), 0, screenHeight, 36);
    }

    public final void drawEffectScreen(Graphics g) {
        this.clearScreen(g);
        this.drawEffectQueue(g);
    }

    public final void drawTitleScreen(Graphics g) {
        this.clearScreen(g);
        int h2 = Game.lineHeight + 6;
        // The banner is centered and shrinks by 2*cursorRow while moving down by cursorRow, so it
        // closes toward its middle.
        int ay1 = (screenHeight - h2 >> 1) - 3;
        int off = (Game.lineHeight >> 1) - Game.cursorRow;
        if (Game.shakeTimer > 0) {
            if (Game.cursorRow > 0) {
                this.drawBanner(g, ay1 + off, h2 - (off << 1));
            } else {
                this.drawBanner(g, ay1, h2);
            }
        } else {
            this.drawBanner(g, ay1 + Game.cursorRow, h2 - (Game.cursorRow << 1));
        }
        // The title text is drawn only while the banner is fully open.
        if (Game.cursorRow != 0) {
            return;
        }
        // The colour blends toward white over shakeTimer 0..10, back from white over 31..40, and
        // stays white otherwise.
        int col2 = Game.shakeTimer <= 10 ? this.blendColor(4879773, 0xFFFFFF, Game.shakeTimer, 10) : (Game.shakeTimer > 30 && Game.shakeTimer <= 40 ? this.blendColor(0xFFFFFF, 4879773, Game.shakeTimer - 30, 10) : 0xFFFFFF);
        g.setColor(col2);
        // The text index is 112 + filterMode, so every filter mode needs a string there.
        g.drawString(Text.get(112 + Game.filterMode), Game.centerX, ay1 + 3, 17);
    }

    public final void drawSymbol(Graphics graphics, int x, int y, int index) {
        // Negative indices, such as the -1 entries of symbolIndex, draw nothing, and so does an
        // unloaded symbol array.
        if (index >= 0 && index < Game.symbolIndex.length) {
            if (Game.symbolImages == null) {
                return;
            }
            graphics.drawImage(Game.symbolImages[index], x, y, 0);
        }
    }

    public final void drawUnitInfo(Graphics g) {
        this.clearScreen(g);
        this.drawHeader(g);
        g.setClip(0, Game.cursorCol, Game.pageWidth, Game.pageHeight);
        // The three pages are stacked vertically, pageHeight apart; cursorRow scrolls them up
        // under the header, which is cursorCol pixels tall.
        g.translate(-Game.scrollX, Game.cursorCol - Game.cursorRow);
        this.drawTable(g, Game.resources.firstPageLabels, Game.firstPageValues, 11, true, true, false, 0, 0, Game.pageWidth, Game.pageHeight);
        this.drawTable(g, Game.resources.secondPageLabels, Game.infoLabels, 3, true, true, false, 0, Game.pageHeight, Game.pageWidth, Game.pageHeight);
        this.drawTable(g, Game.thirdPageLabels, Game.thirdPageValues, 0, false, true, true, 0, Game.pageHeight << 1, Game.pageWidth, Game.pageHeight);
        // Exact inverse of the earlier translate; later drawing relies on the origin being back at
        // 0,0.
        g.translate(Game.scrollX, -Game.cursorCol + Game.cursorRow);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (Game.autoPlay) {
            // Down arrow while the view is above the third page, up arrow once scrolled past the
            // top; anchor 33 is BOTTOM|HCENTER.
            if (Game.scrollX == 0 && Game.cursorRow < 2 * Game.pageHeight) {
                g.drawImage(Game.arrowImages[1], Game.centerX, screenHeight, 33);
            }
            if (Game.scrollX == 0 && Game.cursorRow > 0) {
                g.drawImage(Game.arrowImages[0], Game.centerX, Game.cursorCol + 9, 33);
            }
        }
    }

    public final void drawHeader(Graphics g) {
        Unit unit2;
        // Without a moveUnit, nothing is drawn, including the header frame.
        if ((unit2 = Unit.moveUnit) == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The header frame is cursorCol tall, matching where drawUnitInfo starts its pages.
        Game.drawBevelFrame(g, 0, 0, screenWidth, Game.cursorCol);
        int ux;
        if (unit2.kind == 2) {
            ux = 27;
        } else {
            ux = 3;
        }
        if (Game.autoPlay) {
            this.drawUnit(g, ux, 40, 0, unit2, false);
        } else {
            this.drawUnit(g, ux, 40, 1, unit2, false);
        }
        g.setColor(0xFFFFFF);
        g.drawString(unit2.name, 28, 3, 0);
        int n1 = 28 + (Game.font.stringWidth(unit2.name) + 1);
        g.setColor(0xFFFF00);
        g.drawString(unit2.jobTitle, n1, 3, 0);
        g.setColor(0xFFFFFF);
        int n2 = n1 + (Game.font.stringWidth(unit2.jobTitle) + 1);
        this.drawSymbol(g, n2, 3, 0);
        n2 += 12;
        // The level is shown one higher than the stored value.
        this.drawNumber(g, n2, 5, String.valueOf(unit2.level + 1));
        int n3 = 3 + Game.lineHeight;
        this.drawHealthBar(g, 28, n3, 1, 1, unit2);
        // The stat icon goes after the HP text width plus maxHp and 15 px, e.g. text width 20 and
        // maxHp 30 give 28+20+30+15 = 93.
        int n4 = 28 + (this.measureNumber(unit2.currentHp + "/" + unit2.maxHp) + unit2.maxHp + 11 + 4);
        this.drawSymbol(g, n4, n3, Game.symbolIndex[2]);
        n4 += 11;
        this.drawNumber(g, n4, n3 + 2, String.valueOf(unit2.stepCount));
    }
}
