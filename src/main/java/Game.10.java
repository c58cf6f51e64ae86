import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that paints the board, the bottom panels, the overlays and the queued screen effects. Its
 * state lives in static fields shared with the rest of the game.
 */
public final class Game extends FullCanvas implements Runnable, CommandListener {
    public static short screenWidth = 128;
    public static short screenHeight = 128;
    public static short centerX;
    public static short centerY;
    public static int tileSize = 32;
    static Image[] unitSprites;
    static Image[] tileSprites;
    static Image titleImage;
    static Image logoImage;
    static Image frameImage;
    static Image[] cursorImages = new Image[2];
    static Image[] arrowImages2 = new Image[2];
    static Image[] markerImages = new Image[2];
    // strip of 13x13 explosion frames
    static Image bannerImage3;
    public static final byte[][] frameTable = {{3, 3, 1, 9}, {2, 2, 0, 8}, {7, 7, 5, 9}, {6, 6, 4, 8}, {14, 14, 10, 12},
            {13, 13, 10, 11}};
    public static final byte[][] layoutTable = {{4, 15, 4, 16, 0, 1, 24, 6}, {3, 14, 4, 15, 0, 1, 26, 9},
            {0, 9, 0, 10, 0, 0, 24, 4}, {2, 16, 2, 17, 2, 3, 25, 7}};
    static Image backgroundImage;
    static Image[] buttonImages = new Image[5];
    static Image[] scrollImages = new Image[4];
    static Image[] standImages = new Image[13];
    static Image[] moveImages = new Image[13];
    static Image[] attackImages = new Image[13];
    static Image[] hitImages = new Image[13];
    public Image[] portraitImages = new Image[13];
    public static boolean paused = false;
    public static int frameCounter;
    public static Text textSource;
    public static String[] messages;
    public static Font font = Font.getDefaultFont();
    public static final int textLineHeight = font.getHeight() + 1;
    public static int menuTop;
    public static byte screenState;
    public static byte selectedIndex;
    public static int shakeTimer;
    public static boolean scrollBarVisible;
    public static boolean needsRedraw;
    public static boolean cameraLocked;
    public static byte battlePhase;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static boolean bannerShaking;
    public static int slideY = 0;
    public static int slideX = 0;
    public static int columnWidth;
    public static int contentWidth;
    public static String[] attackerLabels;
    public static String[] defenderLabels;
    public static boolean hintVisible;
    public static final byte[] codeTable = {0, 1, 14, -1, 5, 7, 9, 11, 10, 2, 6, -1, 8, 13, 3, 4, 12, -1, -1, -1, -1, -1, -1,
            -1, 8, 2, 3, 13, 11, 8, 3, 13, 12, 15};
    public static byte lostUnitCount = 0;
    public static boolean dirty;
    public static boolean popupVisible;
    public static Vector effectList = new Vector();
    public static boolean isFlashing = false;

    public final void drawListPanel(Graphics graphics, String[] labels, String[] values, int iconOffset, boolean showIcons,
            boolean hasTitle, boolean hideZeros, int x, int y, int width, int height) {
        if (labels != null && values != null) {
            int count = labels.length;
            int column = 0;
            int usedHeight = 0;
            int anchor = 20;
            int textY = y + 9;
            int textX = x + 9;
            drawPanelFrame(graphics, x, y, width, height);
            if (scrollBarVisible && contentWidth > columnWidth) {
                graphics.drawImage(scrollImages[3], x + columnWidth, y, 24);
            }
            graphics.setColor(255, 255, 255);
            for (int index = 0; index < count; index++) {
                // A column holds rows while they fit inside 9 px of padding at top and bottom. The
                // height must leave room for at least one row, or no row is ever placed.
                if (usedHeight + textLineHeight > height - 18) {
                    // column is full: open the next one and redo this row there
                    usedHeight = 0;
                    column++;
                    textX = column * width;
                    // Steps the index back so the row that did not fit is drawn at the top of the
                    // new column. Columns sit at multiples of width from the screen's left edge,
                    // not from x.
                    index--;
                    drawPanelFrame(graphics, textX, y, width, height);
                    graphics.setColor(255, 255, 255);
                    textX += 9;
                    textY = y + 9;
                    if (scrollBarVisible) {
                        // Later columns show a left scroll marker, and also a right one while the
                        // content still extends past this column.
                        graphics.drawImage(scrollImages[2], textX - 9, y, 20);
                        if (textX - 9 + columnWidth < contentWidth) {
                            graphics.drawImage(scrollImages[3], textX - 9 + columnWidth, y, 24);
                        }
                    }
                } else {
                    if (showIcons) {
                        // codeTable is indexed by row plus iconOffset, so the offset must keep
                        // every row inside the table.
                        drawSymbol(graphics, textX, textY, codeTable[index + iconOffset]);
                    }
                    if (hasTitle) {
                        // With a title, row 0 is a cyan heading centred on the screen and has no
                        // value, so the values array runs one entry behind the labels.
                        if (index == 0) {
                            anchor = 17;
                            graphics.setColor(0, 255, 255);
                            graphics.drawString(labels[index], centerX, textY, 17);
                        } else {
                            graphics.setColor(255, 255, 255);
                            anchor = 20;
                            graphics.drawString(labels[index], textX + 11, textY, 20);
                        }
                    } else {
                        graphics.drawString(labels[index], textX + 11, textY, anchor);
                    }
                    int valueIndex;
                    if (hasTitle) {
                        if (index == 0) {
                            textY += textLineHeight;
                            usedHeight += textLineHeight;
                            continue;
                        }
                        valueIndex = index - 1;
                    } else {
                        valueIndex = index;
                    }
                    if (hideZeros) {
                        // Values must be decimal integers here, because parseInt throws on
                        // anything else.
                        if (Integer.parseInt(values[valueIndex]) != 0) {
                            graphics.drawString(values[valueIndex], textX + columnWidth - 18, textY, 24);
                        }
                    } else {
                        graphics.drawString(values[valueIndex], textX + columnWidth - 18, textY, 24);
                    }
                    textY += textLineHeight;
                    usedHeight += textLineHeight;
                }
            }
        }
    }

    public final void paintGame(Graphics graphics) {
        drawBoardBackground(graphics);
        // Keeps the board out of the bottom tileSize rows, which are reserved for the status
        // panel.
        graphics.setClip(0, 0, screenWidth, screenHeight - tileSize);
        if (bannerShaking) {
            int shakeX;
            int shakeY;
            if (Display.lightShake) {
                shakeX = 0;
                shakeY = randomInt() % 2;
            } else {
                shakeX = randomInt() % 10;
                shakeY = randomInt() % 4;
            }
            // The offset is undone right after the grid so the overlays drawn later stay still.
            graphics.translate(shakeX, shakeY);
            drawGrid(graphics);
            graphics.translate(-shakeX, -shakeY);
        } else if (isFlashing) {
            // shakeTimer counts the paints of the flash shake. The shake ends on the paint that
            // brings it to 0.
            shakeTimer--;
            if (shakeTimer == 0) {
                isFlashing = false;
            }
            int shakeX = randomInt() % 4;
            int shakeY = randomInt() % 6;
            graphics.translate(shakeX, shakeY);
            drawGrid(graphics);
            graphics.translate(-shakeX, -shakeY);
        } else {
            drawGrid(graphics);
        }
        paintShadows(graphics);
        // Walks the list backwards so that removing a finished effect does not shift the entries
        // still to be visited. Each entry is {x, y, tick} in map coordinates.
        for (int index = effectList.size() - 1; index >= 0; index--) {
            short[] effect = (short[]) effectList.elementAt(index);
            graphics.setClip(mapOffsetX + effect[0], mapOffsetY + effect[1], 13, 13);
            // tick >> 1 picks the strip cell, so each 13 px cell shows for two paints. Tick 5
            // gives cell 2, drawn 26 px to the left so the clip window shows it. Cells 0 to 3
            // cover ticks 0 to 7.
            graphics.drawImage(bannerImage3, mapOffsetX + effect[0] - (effect[2] >> 1) * 13, mapOffsetY + effect[1], 0);
            // The entry is removed on the paint that moves its tick to 8, after the last cell has
            // shown.
            if (++effect[2] == 8) {
                effectList.removeElement(effect);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (needsRedraw) {
            drawIconAt(graphics, mapOffsetX + Unit.cursor.pixelX, mapOffsetY + Unit.cursor.pixelY);
        }
        if (!dirty) {
            drawStatusPanel(graphics, 0, screenHeight - tileSize, screenWidth, tileSize);
        } else if (battlePhase == 2) {
            drawStatusPanel(graphics, 0, screenHeight - tileSize, screenWidth, tileSize);
        } else if (cameraLocked) {
            if (Unit.targetUnit != null) {
                // The unit panel is never shorter than 32 px, even when tiles are smaller.
                if (tileSize < 32) {
                    drawUnitPanel(graphics, 0, screenHeight - 32, screenWidth, 32, Unit.targetUnit);
                } else {
                    drawUnitPanel(graphics, 0, screenHeight - tileSize, screenWidth, tileSize, Unit.targetUnit);
                }
            }
        } else {
            paintFrame(graphics, 0, screenHeight - tileSize, screenWidth, tileSize);
        }
        if (Unit.boardLocked) {
            paintSpeakerBox(graphics, 0, screenHeight, false);
        }
        // Bottom panels fit two text lines plus 2 px, but are never smaller than tileSize. With a
        // 12 px font that gives 28, which a 32 px tile raises to 32.
        int panelHeight = 2 * textLineHeight + 2;
        if (panelHeight < tileSize) {
            panelHeight = tileSize;
        }
        int panelY = screenHeight - panelHeight;
        switch (Unit.lastSlot) {
            case 1:
            case 9:
            case 18:
                drawOverlay(graphics);
                break;
            case 2:
                drawOverlay(graphics);
                if (hintVisible) {
                    drawHintText(graphics, 0, panelY, screenWidth, panelHeight);
                }
                break;
            case 3:
            case 6:
            case 15:
                drawOverlay(graphics);
                graphics.translate(-menuTop, 0);
                drawInfoPanel(graphics, getListItemType(selectedIndex), 0, panelY, screenWidth, panelHeight);
                graphics.translate(menuTop, 0);
                break;
            case 4:
                drawOverlay(graphics);
                if (hintVisible) {
                    drawHintText(graphics, 0, panelY, screenWidth, panelHeight);
                }
                break;
            case 5:
            case 7:
            case 8:
                drawOverlay(graphics);
                graphics.translate(-menuTop, 0);
                drawInfoPanel(graphics, getListItemType(selectedIndex), 0, panelY, screenWidth, panelHeight);
                graphics.translate(menuTop, 0);
                break;
            case 14:
                // the two battle panels slide in from opposite sides
                graphics.translate(slideX, slideY);
                drawBattlePanel(graphics, 0, centerY - 40 - 5, screenWidth, 40, Unit.attacker, attackerLabels);
                graphics.translate(-slideX, -slideY);
                // The first call undoes the attacker offset and the second applies the mirrored
                // offset to the defender panel, which is undone after drawing.
                graphics.translate(-slideX, -slideY);
                drawBattlePanel(graphics, 0, centerY + 5, screenWidth, 40, Unit.attacker.target, defenderLabels);
                graphics.translate(slideX, slideY);
                break;
            default:
                break;
        }
        if (popupVisible) {
            paintPopup(graphics);
        }
        // Screen effects are drawn only while the HUD is drawn.
        if (!Unit.boardLocked && !Display.hudHidden) {
            paintHud(graphics);
            paintScreenEffects(graphics);
        }
    }

    public final boolean paintScreenEffects(Graphics graphics) {
        int queueSize = Display.effectQueue.size();
        int pendingSize = Display.pendingEffects.size();
        // Returns true only when nothing is queued. Otherwise one effect, the one at the head of
        // the queue, is handled per paint.
        if (queueSize <= 0) {
            return true;
        }
        prepareEffects();
        short[] effect = (short[]) Display.effectQueue.firstElement();
        switch (effect[0]) {
            case 1:
                // In screen state 12 these kinds are skipped and stay at the head of the queue.
                if (screenState != 12) {
                    drawGaugeEffect(graphics, effect);
                }
                break;
            case 2:
                if (screenState != 12) {
                    updateMenuEffect(graphics, effect);
                }
                break;
            case 3:
                if (screenState != 12) {
                    drawFlashEffect(graphics, effect, Display.effectQueue);
                }
                break;
            case 5:
                if (screenState != 12) {
                    drawEnergyBar(graphics, effect);
                }
                break;
            case 6:
                // Text effects also wait until pendingEffects is empty.
                if (screenState != 12 && pendingSize <= 0) {
                    drawTextEffect(graphics, effect);
                }
                break;
            case 8:
                drawBarEffect(graphics, effect);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Timeline by effect[3], with openFrames = screenWidth / 30 (4 at 128 px). The bands slide in
     * 30 px per frame. The title then fades in, holds and fades out over 10 frames each. In battle
     * phase 2 the bands then slide out. Otherwise Display.message gets the same 30-frame fade
     * before the bands slide out. The effect removes itself at the end.
     */
    public final void drawGaugeEffect(Graphics graphics, short[] effect) {
        int lightColor;
        int midColor;
        int darkColor;
        String title;
        if (battlePhase == 2) {
            lightColor = 16724736;
            midColor = 13382400;
            darkColor = 10040064;
            title = Text.getText(90);
        } else {
            lightColor = 26367;
            midColor = 26316;
            darkColor = 13209;
            title = Text.getText(89);
        }
        // Shift binds looser than minus, so this is half the board height above the status panel:
        // 48 for a 128 px screen and a 32 px tile.
        int middleY = screenHeight - tileSize >> 1;
        short frame = effect[3];
        int openFrames = screenWidth / 30;
        if (frame < openFrames) {
            graphics.setColor(lightColor);
            // The upper bands grow from the left edge and the lower ones from the right, stacked
            // outward from middleY as 3, 6 and 6 px.
            graphics.fillRect(0, middleY - 3, frame * 30, 3);
            graphics.fillRect(screenWidth - frame * 30, middleY, frame * 30, 3);
            graphics.setColor(midColor);
            graphics.fillRect(0, middleY - 3 - 6, frame * 30, 6);
            graphics.fillRect(screenWidth - frame * 30, middleY + 3, frame * 30, 6);
            graphics.setColor(darkColor);
            graphics.fillRect(0, middleY - 3 - 12, frame * 30, 6);
            graphics.fillRect(screenWidth - frame * 30, middleY + 3 + 6, frame * 30, 6);
        } else if (frame < openFrames + 10) {
            graphics.setColor(lightColor);
            graphics.fillRect(0, middleY - 3, screenWidth, 3);
            graphics.fillRect(screenWidth - screenWidth, middleY, screenWidth, 3);
            graphics.setColor(midColor);
            graphics.fillRect(0, middleY - 3 - 6, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3, screenWidth, 6);
            graphics.setColor(darkColor);
            graphics.fillRect(0, middleY - 3 - 12, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3 + 6, screenWidth, 6);
            graphics.setColor(blendColor(lightColor, 16777215, frame - openFrames, 10));
            graphics.drawString(title, centerX, middleY - (font.getHeight() >> 1), 17);
        } else if (frame < openFrames + 20) {
            graphics.setColor(lightColor);
            graphics.fillRect(0, middleY - 3, screenWidth, 3);
            graphics.fillRect(screenWidth - screenWidth, middleY, screenWidth, 3);
            graphics.setColor(midColor);
            graphics.fillRect(0, middleY - 3 - 6, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3, screenWidth, 6);
            graphics.setColor(darkColor);
            graphics.fillRect(0, middleY - 3 - 12, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3 + 6, screenWidth, 6);
            graphics.setColor(16777215);
            graphics.drawString(title, centerX, middleY - (font.getHeight() >> 1), 17);
        } else if (frame < openFrames + 30) {
            graphics.setColor(lightColor);
            graphics.fillRect(0, middleY - 3, screenWidth, 3);
            graphics.fillRect(screenWidth - screenWidth, middleY, screenWidth, 3);
            graphics.setColor(midColor);
            graphics.fillRect(0, middleY - 3 - 6, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3, screenWidth, 6);
            graphics.setColor(darkColor);
            graphics.fillRect(0, middleY - 3 - 12, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3 + 6, screenWidth, 6);
            graphics.setColor(blendColor(16777215, lightColor, frame - openFrames - 20, 10));
            graphics.drawString(title, centerX, middleY - (font.getHeight() >> 1), 17);
        } else if (battlePhase == 2) {
            if (frame < openFrames + 30 + openFrames) {
                int closed = frame - openFrames - 30;
                graphics.setColor(lightColor);
                // Closing mirrors the opening: the upper bands keep their left part while the
                // lower ones slide off to the right.
                graphics.fillRect(0, middleY - 3, screenWidth - closed * 30, 3);
                graphics.fillRect(closed * 30, middleY, screenWidth - closed * 30, 3);
                graphics.setColor(midColor);
                graphics.fillRect(0, middleY - 3 - 6, screenWidth - closed * 30, 6);
                graphics.fillRect(closed * 30, middleY + 3, screenWidth - closed * 30, 6);
                graphics.setColor(darkColor);
                graphics.fillRect(0, middleY - 3 - 12, screenWidth - closed * 30, 6);
                graphics.fillRect(closed * 30, middleY + 3 + 6, screenWidth - closed * 30, 6);
            } else {
                Display.effectQueue.removeElement(effect);
            }
        } else if (frame < openFrames + 60) {
            graphics.setColor(lightColor);
            graphics.fillRect(0, middleY - 3, screenWidth, 3);
            graphics.fillRect(screenWidth - screenWidth, middleY, screenWidth, 3);
            graphics.setColor(midColor);
            graphics.fillRect(0, middleY - 3 - 6, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3, screenWidth, 6);
            graphics.setColor(darkColor);
            graphics.fillRect(0, middleY - 3 - 12, screenWidth, 6);
            graphics.fillRect(screenWidth - screenWidth, middleY + 3 + 6, screenWidth, 6);
            int textColor = 16777215;
            if (frame < openFrames + 40) {
                textColor = blendColor(lightColor, 16777215, frame - openFrames - 30, 10);
            } else if (frame < openFrames + 50) {
                textColor = 16777215;
            } else if (frame < openFrames + 60) {
                textColor = blendColor(16777215, lightColor, frame - openFrames - 50, 10);
            }
            graphics.setColor(textColor);
            if (Display.message != null) {
                graphics.drawString(Display.message, centerX, middleY - (font.getHeight() >> 1), 17);
            }
        } else if (frame < openFrames + 60 + openFrames) {
            int closed = frame - openFrames - 60;
            graphics.setColor(lightColor);
            graphics.fillRect(0, middleY - 3, screenWidth - closed * 30, 3);
            graphics.fillRect(closed * 30, middleY, screenWidth - closed * 30, 3);
            graphics.setColor(midColor);
            graphics.fillRect(0, middleY - 3 - 6, screenWidth - closed * 30, 6);
            graphics.fillRect(closed * 30, middleY + 3, screenWidth - closed * 30, 6);
            graphics.setColor(darkColor);
            graphics.fillRect(0, middleY - 3 - 12, screenWidth - closed * 30, 6);
            graphics.fillRect(closed * 30, middleY + 3 + 6, screenWidth - closed * 30, 6);
        } else {
            Display.effectQueue.removeElement(effect);
        }
        effect[3]++;
    }

    /**
     * Frames 0 and 1 kill the unit. Frames 2 to 5 show the two arrow images, frames 4 to 11 step
     * the explosion strip at two frames per cell, and frame 12 removes the effect.
     */
    public final void drawFlashEffect(Graphics graphics, short[] effect, Vector queue) {
        int x = effect[1];
        int y = effect[2];
        // In screen state 11 the coordinates are relative to the map and follow its scroll.
        if (screenState == 11) {
            x = effect[1] + mapOffsetX;
            y = effect[2] + mapOffsetY;
        }
        short frame = effect[3];
        int drawX = x + 12;
        int drawY = y - 12;
        if (frame < 2) {
            if (screenState == 12) {
                Display.reserveUnit.alive = false;
            } else {
                // effect[4] must name a unit that findUnitById can find, because the result is
                // used without a check.
                Unit unit = Unit.findUnitById(effect[4]);
                unit.alive = false;
                Unit.moveCursor(unit.gridX, unit.gridY);
                // The kill step runs on two frames, so the loss is counted only on frame 1 to
                // count it once.
                if (unit.variant == 0 && frame == 1) {
                    lostUnitCount++;
                }
            }
        } else if (frame < 4) {
            graphics.drawImage(arrowImages2[0], drawX, drawY, 3);
        } else if (frame < 6) {
            graphics.drawImage(arrowImages2[1], drawX, drawY, 3);
            graphics.setClip(drawX, drawY, 13, 13);
            graphics.drawImage(bannerImage3, drawX - 0, drawY, 0);
        } else if (frame < 8) {
            graphics.setClip(drawX, drawY, 13, 13);
            graphics.drawImage(bannerImage3, drawX - 13, drawY, 0);
        } else if (frame < 10) {
            graphics.setClip(drawX, drawY, 13, 13);
            graphics.drawImage(bannerImage3, drawX - 26, drawY, 0);
        } else if (frame < 12) {
            graphics.setClip(drawX, drawY, 13, 13);
            graphics.drawImage(bannerImage3, drawX - 39, drawY, 0);
        } else {
            queue.removeElement(effect);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        effect[3]++;
    }

    public final void drawEnergyBar(Graphics graphics, short[] effect) {
        Unit unit;
        // For a variant 2 active unit, the reserve unit's bar is shown and that unit is made
        // active.
        if (Display.activeUnit.variant == 2) {
            unit = Display.reserveUnit;
        } else {
            unit = Display.activeUnit;
        }
        Unit.setActiveUnit(unit);
        short targetValue = effect[1];
        short step = effect[4];
        short frame = effect[3];
        int barX = centerX - 50 - 2;
        int barY = (screenHeight - tileSize >> 1) - 4;
        if (frame < 4) {
            // the bar opens vertically over the first frames
            int inset = 4 - frame;
            graphics.setColor(28364);
            graphics.fillRect(barX, barY + inset, 104, 8 - (inset << 1));
            graphics.setColor(15659249);
            graphics.fillRect(barX + 1, barY + 1 + inset, 102, 8 - (inset << 1) - 2);
            effect[3]++;
            return;
        }
        graphics.setColor(28364);
        graphics.fillRect(barX, barY, 104, 8);
        graphics.setColor(15659249);
        graphics.fillRect(barX + 1, barY + 1, 102, 6);
        // effect[2] is the amount still to add. Energy climbs by step each frame and wraps below
        // 100.
        if (effect[2] > 0) {
            unit.energy = (byte) ((unit.energy + step) % 100);
            effect[2] -= step;
        }
        // Once the amount is used up, energy snaps to effect[1]. The bar then holds for the frames
        // left until effect[3] reaches 8, and the effect is removed.
        if (effect[2] <= 0) {
            effect[3]++;
            unit.energy = (byte) targetValue;
            if (effect[3] == 8) {
                Display.effectQueue.removeElement(effect);
            }
        }
        graphics.setColor(28364);
        // The fill width is the energy value in pixels, so the 100 px inner track fits 0 to 99.
        graphics.fillRect(barX + 2, barY + 2, unit.energy, 4);
    }

    /**
     * Draws the codeTable icon for code with the number 11 px to its right.
     */
    public final void drawLabeledValue(Graphics graphics, int x, int y, int code, int value) {
        drawSymbol(graphics, x, y, codeTable[code]);
        x += 11;
        drawNumber(graphics, x, y, String.valueOf(value));
    }
}
