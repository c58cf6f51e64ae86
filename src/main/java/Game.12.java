import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable, CommandListener {
    public static short SCREEN_WIDTH = 128;
    public static short SCREEN_HEIGHT = 128;
    public static short CENTER_X;
    public static int TILE_SIZE = 32;
    static Image iAttacker;
    static Image iDefender;
    static Image[] unitIcons;
    static Image[] terrainImages;
    static Image[] menuImages = new Image[6];
    static Image cursorImage;
    static Image frameImage;
    static Image[] weaponImages;
    static Image emptyUnitImage;
    static Image battleBackground;
    static Image[] hitImages = new Image[2];
    static Image[] slashImages = new Image[2];
    static Image[] sparkleImages = new Image[2];
    public static final byte[][] poseData = {{4, 15, 4, 16, 0, 1, 24, 6}, {3, 14, 4, 15, 0, 1, 26, 9},
            {0, 9, 0, 10, 0, 0, 24, 4}, {2, 16, 2, 17, 2, 3, 25, 7}};
    static Image titleImage;
    static Image panelBorder;
    static Image panelImage;
    static Image[] arrowImages = new Image[5];
    static Image[] mapBodyImages = new Image[13];
    static Image[] battleBodyImages = new Image[13];
    static Image[] mapPose0Images = new Image[13];
    static Image[] mapPose1Images = new Image[13];
    static Image[] battlePoseImages = new Image[13];
    public Image[] mapPose2Images = new Image[13];
    public Image[] mapPose3Images = new Image[13];
    public static Text text;
    public static String[] lang;
    public static Font font = Font.getDefaultFont();
    public static final int FONT_HEIGHT = font.getHeight() + 1;
    public static byte gameType;
    public static int shakeTime;
    public static boolean blinkPhase;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static boolean shakeBackground;
    public static int panelOffsetY = 0;
    public static int panelOffsetX = 0;
    // icon indices; entries 24..27 are the stat icons of the battle panel
    public static final byte[] iconIds = {0, 1, 14, -1, 5, 7, 9, 11, 10, 2, 6, -1, 8, 13, 3, 4, 12, -1, -1, -1, -1, -1, -1,
            -1, 8, 2, 3, 13, 11, 8, 3, 13, 12, 15};
    public static boolean isShaking = false;

    public final void drawUnitFrame(Graphics graphics, int x, int y, int frame, Unit unit, boolean onMap) {
        if (!unit.visible) {
            return;
        }
        int anchor = 0;
        Image bodyImage = null;
        Image poseImage = null;
        Image weaponImage = null;
        Object temp = null;
        int spriteType = Unit.getSpriteType(unit);
        int frameX = 0;
        int frameY = 0;
        int weaponX = 0;
        int weaponY = 0;
        // Offsets hold an x,y pair per frame. For example, frame 2 reads entries 4 and 5.
        int bodyX = bodyOffsets[spriteType][frame << 1];
        // The body is drawn 24 px (37 - 13) above y, plus the per-frame offset.
        int bodyY = y - 37 + 13 + bodyOffsets[spriteType][(frame << 1) + 1];
        if (unit.weaponFrames != null) {
            weaponImage = weaponImages[unit.weaponFrames[frame]];
            byte[] offsets = unit.weaponOffsets;
            weaponX = offsets[frame << 1];
            weaponY = y - 37 + offsets[(frame << 1) + 1];
        }
        if (unit.side != 2) {
            anchor = 36;
            bodyX = x + bodyX;
            weaponX = x + weaponX;
            if (!onMap) {
                bodyImage = battleBodyImages[unit.bodyId];
                poseImage = battlePoseImages[unit.poseId];
            } else {
                bodyImage = mapBodyImages[unit.bodyId];
                // Frames above 3 fall back to the frame 0 pose.
                switch (frame) {
                    case 0:
                        poseImage = mapPose0Images[unit.poseId];
                        break;
                    case 1:
                        poseImage = mapPose1Images[unit.poseId];
                        break;
                    case 2:
                        poseImage = mapPose2Images[unit.poseId];
                        break;
                    case 3:
                        poseImage = mapPose3Images[unit.poseId];
                        break;
                    default:
                        poseImage = mapPose0Images[unit.poseId];
                        break;
                }
            }
        }
        // Anchor 36 is BOTTOM|LEFT, so x,y is the sprite's lower-left corner.
        graphics.drawImage(bodyImage, bodyX, bodyY, anchor);
        graphics.drawImage(poseImage, x, y, anchor);
        if (unit.weaponFrames == null) {
            return;
        }
        if (unit.side == 2) {
            // Anchor 24 is TOP|RIGHT, so side 2 weapons hang from their right edge. Others use
            // TOP|LEFT (20).
            graphics.drawImage(weaponImage, weaponX, weaponY, 24);
            return;
        }
        graphics.drawImage(weaponImage, weaponX, weaponY, 20);
    }

    public final void drawMapUnits(Graphics graphics) {
        Object temp = null;
        if (Unit.units == null) {
            return;
        }
        int length = Unit.units.length;
        int column = 0;
        int row = 0;
        for (int index = 0; index < length; index++) {
            Unit unit;
            if ((unit = Unit.units[index]) != null && unit.state == 0) {
                int drawX;
                int drawY;
                if (unit.side == 2) {
                    // Side 2 units are drawn 24 px further right. All units are drawn 24 px lower
                    // than posY.
                    drawX = mapOffsetX + unit.posX + 24;
                    drawY = mapOffsetY + unit.posY + 24;
                } else {
                    drawX = mapOffsetX + unit.posX;
                    drawY = mapOffsetY + unit.posY + 24;
                }
                if (Battle.active) {
                    // While Battle.active, curTarget, curActor and Unit.selected are dereferenced,
                    // so they must be set.
                    if (unit.id == Battle.curTarget.id) {
                        if (Battle.impact) {
                            int baseOffset = 0;
                            int offsetY = 0;
                            int offsetX;
                            if (Battle.curHit) {
                                offsetX = nextRandom() % 2;
                            } else {
                                // a missed target steps aside
                                if (Battle.fromLeft) {
                                    offsetX = 6;
                                } else {
                                    offsetX = -6;
                                }
                                offsetY = -4;
                                // The dodge frame is written back to the unit, so it persists
                                // after this call.
                                unit.frame = 2;
                            }
                            graphics.translate(offsetX, offsetY);
                            drawUnit(graphics, drawX, drawY, unit.frame, unit, false);
                            graphics.translate(-offsetX, -offsetY);
                        } else {
                            drawUnit(graphics, drawX, drawY, unit.frame, unit, false);
                        }
                        if (unit.id == Unit.selected.id) {
                            // The selected unit gets flag 7 while it fights, which makes it stop
                            // blinking on the map.
                            Unit.selected.setFlag((byte) 7);
                        }
                        // Skipping ahead keeps the unit from being drawn a second time by the map
                        // pass below.
                        continue;
                    }
                    if (unit.id == Battle.curActor.id) {
                        drawUnit(graphics, drawX, drawY, unit.frame, unit, false);
                        if (Battle.showSpark) {
                            int sparkX = mapOffsetX + Battle.curActor.posX;
                            int sparkY = mapOffsetY + Battle.curActor.posY + 24 - 37 + 10;
                            if (Battle.curHitType != 1 && Battle.curHitType != 2) {
                                graphics.drawImage(hitImages[0], sparkX, sparkY, 36);
                            } else {
                                graphics.drawImage(hitImages[1], sparkX, sparkY, 36);
                            }
                        }
                        if (unit.id == Unit.selected.id) {
                            Unit.selected.setFlag((byte) 7);
                        }
                        continue;
                    }
                }
                // Units with flag 7 hold frame 0. The others alternate between frames 0 and 1 with
                // blinkPhase.
                if (unit.hasFlag((byte) 7)) {
                    drawUnit(graphics, drawX, drawY, 0, unit, true);
                } else if (blinkPhase) {
                    drawUnit(graphics, drawX, drawY, 0, unit, true);
                } else {
                    drawUnit(graphics, drawX, drawY, 1, unit, true);
                }
            }
        }
    }

    public final void drawMessageScreen(Graphics graphics) {
        clearScreen(graphics);
        graphics.setColor(16777215);
        // Anchor 36 puts the text's lower-left corner on the bottom edge of the screen.
        graphics.drawString(Text.getText(20), 0, SCREEN_HEIGHT, 36);
    }

    public final void drawCombatInfo(Graphics graphics, int x, int y, int width, int height, Unit unit, Unit target) {
        // The upper panel is placed at groundY - panelHeight - 40, which can be negative. It is
        // pinned to the top edge instead.
        if (y < 0) {
            y = 0;
        }
        clearArea(graphics, x, y, width, height);
        int value1 = 0;
        int value2 = 0;
        int value3 = 0;
        int value4 = 0;
        int value5 = 0;
        int value6 = 0;
        int value7 = 0;
        int value8 = 0;
        int value9 = 0;
        int targetAttackType = target.getAttackType();
        if (unit.side == 2) {
            drawSidePanel(graphics, x, y, width, height, 0);
        } else {
            drawSidePanel(graphics, x, y, width, height, 1);
        }
        int hitRate = Unit.getHitRate(unit, target);
        int defense;
        // The defense shown depends on the opponent's attack type: 0 or 1 uses defense, 2 shows 0,
        // anything else uses resistance.
        switch (targetAttackType) {
            case 0:
            case 1:
                defense = Unit.getDefense(unit);
                break;
            case 2:
                defense = 0;
                break;
            default:
                defense = Unit.getResistance(unit);
                break;
        }
        int critRate = Unit.getCritRate(unit);
        int attackType = unit.getAttackType();
        int attack;
        switch (attackType) {
            case 0:
            case 1:
                attack = Unit.getAttack(unit, false);
                break;
            case 2:
                attack = 0;
                break;
            default:
                attack = Unit.getMagicAttack(unit, false);
                break;
        }
        graphics.setColor(16777215);
        int barX = x + panelBorder.getWidth();
        int barY = y + 4;
        drawHpBar(graphics, barX, barY, 1, 1, unit);
        int statX = x + panelBorder.getWidth();
        // The shift binds after the subtraction. With height 40 the row sits at barY + (19 - 4) =
        // barY + 15.
        int statY = barY + ((height - 2 >> 1) - 4);
        drawIcon(graphics, statX, statY, iconIds[24]);
        // Each stat takes an 11 px icon, its number, then a 3 px gap before the next icon.
        statX += 11;
        String attackText = String.valueOf(attack);
        drawSmallText(graphics, statX, statY + 2, attackText);
        int defenseX = statX + (smallTextWidth(attackText) + 3);
        drawIcon(graphics, defenseX, statY, iconIds[25]);
        defenseX += 11;
        String defenseText = String.valueOf(defense);
        drawSmallText(graphics, defenseX, statY + 2, defenseText);
        int hitX = defenseX + (smallTextWidth(defenseText) + 3);
        drawIcon(graphics, hitX, statY, iconIds[26]);
        hitX += 11;
        String hitText = String.valueOf(hitRate);
        drawSmallText(graphics, hitX, statY + 2, hitText);
        int critX = hitX + (smallTextWidth(hitText) + 3);
        drawIcon(graphics, critX, statY, iconIds[27]);
        critX += 11;
        drawSmallText(graphics, critX, statY + 2, String.valueOf(critRate));
    }

    public final void drawUnitStats(Graphics graphics, int x, int y, int width, int height, Unit unit, String[] values) {
        // With no unit or no values nothing is drawn, not even the panel.
        if (values != null && unit != null) {
            // The clip is reset to the whole screen and left that way after the call.
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            int value1 = 0;
            int value2 = 0;
            int value3 = 0;
            int textX = x + panelBorder.getWidth();
            int textY = y + 4;
            if (unit.side == 2) {
                drawSidePanel(graphics, x, y, width, height, 0);
            } else {
                drawSidePanel(graphics, x, y, width, height, 1);
            }
            graphics.setColor(16777215);
            drawSmallText(graphics, textX, textY, unit.name);
            drawHpBar(graphics, textX, textY, 1, 1, unit);
            int statY = textY + ((height - 2 >> 1) - 4);
            int statX = x + panelBorder.getWidth();
            // iconIds has 34 entries, so at most 10 values can be passed before 24 + index runs
            // past the end.
            for (int index = 0; index < values.length; index++) {
                drawIcon(graphics, statX, statY, iconIds[24 + index]);
                statX += 11;
                drawSmallText(graphics, statX, statY + 2, values[index]);
                statX += smallTextWidth(values[index]) + 3;
            }
        }
    }

    public final void drawUnitSummary(Graphics graphics, int x, int y, int width, int height, Unit unit) {
        int value1 = 0;
        int value2 = 0;
        int value3 = 0;
        int value4 = 0;
        int value5 = 0;
        if (unit.side == 2) {
            drawSidePanel(graphics, x, y, width, height, 0);
        } else {
            drawSidePanel(graphics, x, y, width, height, 1);
        }
        int nameX = x + panelBorder.getWidth();
        int nameY = y + 2;
        graphics.setColor(16777215);
        graphics.drawString(unit.name, nameX, nameY, 0);
        int levelX = nameX + (font.stringWidth(unit.name) + 10);
        drawIcon(graphics, levelX, nameY, 0);
        // Level is stored zero-based and shown one-based.
        drawSmallText(graphics, levelX + 14, nameY + 2, String.valueOf(unit.level + 1));
        // The bar sits 12 px above the panel's bottom edge.
        drawHpBar(graphics, x + panelBorder.getWidth(), y + height - 2 - 4 - 6, 1, 1, unit);
    }

    // the bar is maxHp * numerator / denominator pixels wide
    public final void drawHpBar(Graphics graphics, int x, int y, int numerator, int denominator, Unit unit) {
        int value1 = 0;
        int value2 = 0;
        int barX = x;
        int barY = y;
        drawIcon(graphics, barX, barY, iconIds[1]);
        barX += 11;
        barY += 4;
        graphics.setColor(7864577);
        // The outline starts 1 px left of and above the bar and is 2 px wider and taller, giving a
        // 1 px frame.
        graphics.fillRect(barX - 1, barY - 1, unit.maxHp * numerator / denominator + 2, 6);
        graphics.setColor(2312057);
        graphics.fillRect(barX, barY, unit.maxHp * numerator / denominator, 4);
        // Full-scale bars get one fill colour and scaled bars another.
        if (denominator == 1) {
            graphics.setColor(15539236);
        } else {
            graphics.setColor(16740665);
        }
        graphics.fillRect(barX, barY, unit.hp * numerator / denominator, 4);
        // Integer division truncates. With maxHp 40 and 1/2 scale the track is 20 px and the text
        // starts at barX + 22.
        int textX = barX + (unit.maxHp * numerator / denominator + 2);
        barY -= 4;
        graphics.setColor(16777215);
        drawSmallText(graphics, textX, barY, new StringBuffer().append(unit.hp).append("/").append(unit.maxHp).toString());
    }

    public final void drawPanel(Graphics graphics, int x, int y, int width, int height, int bandHeight) {
        graphics.setColor(8968191);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(8962815);
        // Each later fill overwrites the top of the previous one. The top bandHeight rows get one
        // colour, the next bandHeight rows another, and the rest keep the base colour.
        graphics.fillRect(x, y, width, 2 * bandHeight);
        graphics.setColor(6662648);
        graphics.fillRect(x, y, width, bandHeight);
        // The 9 px ground strip is drawn only when no background image will cover it.
        if (battleBackground == null) {
            graphics.setColor(9284697);
            graphics.fillRect(x, y + height - 9, width, 9);
        }
    }

    public final void drawBattlePanel(Graphics graphics, int x, int y, int width, int height) {
        drawPanel(graphics, x, y, width, height, 8);
    }

    public final void drawBattle(Graphics graphics) {
        // With an empty queue nothing is drawn at all.
        if (Battle.queue.size() == 0) {
            return;
        }
        Battle battle = (Battle) Battle.queue.firstElement();
        // The exchange is copied into Battle's static fields so map drawing and the effect
        // drawers, which read Battle.curHit, see the current exchange.
        Battle.curActor = battle.actor;
        Battle.curTarget = battle.target;
        Battle.curHit = battle.isHit;
        Unit actor = battle.actor;
        Unit target = battle.target;
        clearScreen(graphics);
        int panelHeight = 57;
        // Screens taller than 240 px get a 20 px taller panel.
        if (SCREEN_HEIGHT > 240) {
            panelHeight += 20;
        }
        int value1 = 0;
        int groundY = Battle.groundY + 3;
        int value2 = 0;
        int shakeY = 0;
        int backgroundX = 0;
        if (battleBackground != null && SCREEN_WIDTH > battleBackground.getWidth()) {
            // This centres a narrower background. For example, a 176 px screen and a 128 px image
            // give 24.
            backgroundX = SCREEN_WIDTH - battleBackground.getWidth() >> 1;
        }
        // shakeTime counts down once per drawn frame, and shaking stops on the frame it reaches
        // zero.
        if (isShaking) {
            shakeTime--;
            if (shakeTime == 0) {
                isShaking = false;
            }
            shakeY = nextRandom() % 4;
        }
        graphics.translate(0, shakeY);
        drawBattlePanel(graphics, backgroundX, groundY - panelHeight, SCREEN_WIDTH - backgroundX * 2, panelHeight);
        if (!Unit.messageMode) {
            // When the actor is on side 2, the actor's numbers go in the lower panel and the
            // target's in the upper one. Otherwise it is the other way round.
            if (Battle.curActor.side == 2) {
                // The top panel is shifted by minus panelOffset. The next two translates first
                // cancel that shift and then apply plus panelOffset, so the lower panel moves the
                // opposite way and the two panels slide apart.
                graphics.translate(-panelOffsetX, -panelOffsetY);
                // The first unit is the one whose numbers are shown. Hit rate is computed against
                // the second unit, and the second unit's attack type picks which defense stat is
                // shown.
                drawCombatInfo(graphics, 0, groundY - panelHeight - 40, SCREEN_WIDTH, 40, Battle.curTarget, Battle.curActor);
                graphics.translate(panelOffsetX, panelOffsetY);
                graphics.translate(panelOffsetX, panelOffsetY);
                drawCombatInfo(graphics, 0, groundY, SCREEN_WIDTH, 40, Battle.curActor, Battle.curTarget);
                graphics.translate(-panelOffsetX, -panelOffsetY);
            } else {
                graphics.translate(-panelOffsetX, -panelOffsetY);
                drawCombatInfo(graphics, 0, groundY - panelHeight - 40, SCREEN_WIDTH, 40, Battle.curActor, Battle.curTarget);
                graphics.translate(panelOffsetX, panelOffsetY);
                graphics.translate(panelOffsetX, panelOffsetY);
                drawCombatInfo(graphics, 0, groundY, SCREEN_WIDTH, 40, Battle.curTarget, Battle.curActor);
                graphics.translate(-panelOffsetX, -panelOffsetY);
            }
        }
        if (battleBackground != null) {
            if (shakeBackground) {
                int value3 = 0;
                int offsetY = nextRandom() % 2;
                graphics.translate(0, offsetY);
                graphics.drawImage(battleBackground, CENTER_X, groundY, 33);
                graphics.translate(0, -offsetY);
            } else {
                graphics.drawImage(battleBackground, CENTER_X, groundY, 33);
            }
        }
        // The shake offset is undone before the sprites are drawn, so only the panels and the
        // background shake.
        graphics.translate(0, -shakeY);
        // Frame -1 means the unit has no sprite, so the placeholder image is drawn centred on the
        // ground line instead.
        if (target.frame != -1) {
            if (Battle.impact) {
                int offsetY = 0;
                int offsetX;
                if (battle.isHit) {
                    offsetX = nextRandom() % 2;
                } else {
                    // a missed target steps aside
                    if (Battle.fromLeft) {
                        offsetX = 6;
                    } else {
                        offsetX = -6;
                    }
                    offsetY = -4;
                    target.frame = 2;
                }
                graphics.translate(offsetX, offsetY);
                drawUnit(graphics, target.posX, target.posY, target.frame, target, false);
                graphics.translate(-offsetX, -offsetY);
            } else {
                drawUnit(graphics, target.posX, target.posY, target.frame, target, false);
            }
        } else {
            graphics.drawImage(emptyUnitImage, CENTER_X, Battle.groundY, 33);
        }
        if (actor.frame != -1) {
            drawUnit(graphics, actor.posX, actor.posY, actor.frame, actor, false);
            if (Battle.showSpark) {
                int sparkX;
                // When attacking from the right the spark is drawn 24 px further left.
                if (!Battle.fromLeft) {
                    sparkX = Battle.curActor.posX - 24;
                } else {
                    sparkX = Battle.curActor.posX;
                }
                // Kinds 1 and 2 use the second hit image, and all other kinds use the first.
                if (battle.kind != 1 && battle.kind != 2) {
                    graphics.drawImage(hitImages[0], sparkX, Battle.curActor.posY - 37 + 10, 36);
                } else {
                    graphics.drawImage(hitImages[1], sparkX, Battle.curActor.posY - 37 + 10, 36);
                }
            }
        } else {
            graphics.drawImage(emptyUnitImage, CENTER_X, Battle.groundY, 33);
        }
        if (Unit.messageMode) {
            drawMessage(graphics, 0, groundY + 6 + 2 * FONT_HEIGHT, false);
        }
        drawEffects(graphics);
        drawOverlay(graphics);
    }

    public final void drawEffects(Graphics graphics) {
        int size;
        if ((size = Battle.effects.size()) <= 0) {
            Battle.effectsActive = false;
            return;
        }
        prepareEffects();
        // walk backwards, effects remove themselves when finished
        for (int index = size - 1; index >= 0; index--) {
            short[] effect = (short[]) Battle.effects.elementAt(index);
            short type = effect[0];
            switch (type) {
                case 0:
                    drawHitEffect(graphics, effect);
                    break;
                case 1:
                    drawHitEffect(graphics, effect);
                    break;
                case 2:
                case 11:
                    drawSparkleEffect(graphics, effect);
                    break;
                case 3:
                    drawSlashEffect(graphics, effect);
                    break;
                case 4:
                    drawBurstEffect(graphics, effect);
                    break;
                case 5:
                    drawWaveEffect(graphics, effect);
                    break;
                case 6:
                    drawBoltEffect(graphics, effect);
                    break;
                case 7:
                    drawRingEffect(graphics, effect);
                    break;
                case 8:
                    drawBeamEffect(graphics, effect);
                    break;
                case 9:
                    drawFlashEffect(graphics, effect);
                    break;
                case 10:
                    drawChainEffect(graphics, effect, Battle.effects);
                    break;
                case 12:
                    drawMarkEffect(graphics, effect);
                    break;
                // Unknown types are neither drawn nor removed. They stay in the list, so
                // effectsActive is never cleared while one is queued.
                default:
                    break;
            }
        }
    }

    // effect layout: {type, x, y, tick}
    public final void drawHitEffect(Graphics graphics, short[] effect) {
        int x = effect[1];
        int y = effect[2] - 10;
        // Under gameType 11 effect coordinates are map-relative, so the scroll offset is added.
        if (gameType == 11) {
            x += mapOffsetX;
            y += mapOffsetY;
        }
        short tick;
        // Ticks 0 to 2 show the first hit image and ticks 3 to 5 the second. Tick 6 removes the
        // effect, so it lasts 6 drawn frames.
        if ((tick = effect[3]) < 3) {
            Battle.impact = true;
            if (Battle.curHit) {
                // Sound and shake fire only on tick 1, so they happen once per effect even though
                // ticks 0 to 2 all draw the first image.
                if (tick == 1) {
                    Battle.playSound(Battle.hitSound);
                    if (Battle.shakeEnabled) {
                        startShake(5);
                    }
                }
                graphics.drawImage(hitImages[0], x, y, 36);
            }
        } else if (tick < 6) {
            if (Battle.curHit) {
                graphics.drawImage(hitImages[1], x, y, 36);
            }
        } else {
            Battle.impact = false;
            Battle.effects.removeElement(effect);
        }
        // This also runs on the removal tick. By then it only touches an array that is no longer
        // in the list.
        effect[3]++;
    }

    public final void drawSparkleEffect(Graphics graphics, short[] effect) {
        int x = effect[1];
        int y = effect[2];
        if (gameType == 11) {
            x += mapOffsetX;
            y += mapOffsetY;
        }
        int baseX = x + 12;
        int baseY = y - 37;
        short tick;
        // There are four 2-tick phases. Each phase sits 4 px lower than the last and swaps the two
        // images. The effect is removed on tick 8.
        if ((tick = effect[3]) < 2) {
            int drawX = baseX;
            int drawY = baseY;
            // Anchor 3 centres each image. The three sparkles form a triangle, with the middle one
            // 6 px above the two side ones.
            graphics.drawImage(sparkleImages[0], drawX, drawY, 3);
            graphics.drawImage(sparkleImages[1], drawX + 6, drawY + 6, 3);
            graphics.drawImage(sparkleImages[0], drawX - 6, drawY + 6, 3);
        } else if (tick < 4) {
            int drawX = baseX;
            int drawY = baseY + 4;
            graphics.drawImage(sparkleImages[1], drawX, drawY, 3);
            graphics.drawImage(sparkleImages[0], drawX + 6, drawY + 6, 3);
            graphics.drawImage(sparkleImages[1], drawX - 6, drawY + 6, 3);
        } else if (tick < 6) {
            int drawX = baseX;
            int drawY = baseY + 8;
            graphics.drawImage(sparkleImages[0], drawX, drawY, 3);
            graphics.drawImage(sparkleImages[1], drawX + 6, drawY + 6, 3);
            graphics.drawImage(sparkleImages[0], drawX - 6, drawY + 6, 3);
        } else if (tick < 8) {
            int drawX = baseX;
            int drawY = baseY + 12;
            graphics.drawImage(sparkleImages[1], drawX, drawY, 3);
            graphics.drawImage(sparkleImages[0], drawX + 6, drawY + 6, 3);
            graphics.drawImage(sparkleImages[1], drawX - 6, drawY + 6, 3);
        } else {
            Battle.impact = false;
            Battle.effects.removeElement(effect);
        }
        effect[3]++;
    }

    public final void drawSlashEffect(Graphics graphics, short[] effect) {
        int x = effect[1];
        int y = effect[2];
        if (gameType == 11) {
            x += mapOffsetX;
            y += mapOffsetY;
        }
        int baseX = x;
        int baseY = y;
        short tick;
        // The effect runs 18 ticks in 2-tick steps: a slash anchored bottom-left, a second one
        // anchored bottom-right at baseX + 27, then a centred hit. It is removed on tick 18.
        if ((tick = effect[3]) < 2) {
            // Impact is raised only in the first step and cleared on removal. The target's dodge
            // or jitter spans the whole slash.
            Battle.impact = true;
            graphics.drawImage(slashImages[0], baseX - 3, baseY - 37, 36);
        } else if (tick < 4) {
            graphics.drawImage(slashImages[1], baseX - 3, baseY - 18 + 9, 36);
        } else if (tick < 6) {
            int drawX = baseX - 3;
            int drawY = baseY - 18 + 9;
            if (Battle.curHit) {
                graphics.drawImage(hitImages[0], drawX, drawY, 36);
            }
            graphics.drawImage(slashImages[0], baseX + 24 + 3, baseY - 37, 40);
        } else if (tick < 8) {
            int drawX = baseX - 3;
            int drawY = baseY - 18 + 9;
            if (Battle.curHit) {
                graphics.drawImage(hitImages[1], drawX, drawY, 36);
            }
            graphics.drawImage(slashImages[1], baseX + 24 + 3, baseY - 18, 40);
        } else if (tick < 10) {
            int drawX = baseX + 24 + 3;
            int drawY = baseY - 18;
            if (Battle.curHit) {
                graphics.drawImage(hitImages[0], drawX, drawY, 40);
            }
        } else if (tick < 12) {
            int drawX = baseX + 24 + 3;
            int drawY = baseY - 18;
            if (Battle.curHit) {
                // Sound and shake fire only on tick 11, which is the second strike. Unlike the hit
                // effect, the first strike is silent.
                if (tick == 11) {
                    Battle.playSound(Battle.hitSound);
                    if (Battle.shakeEnabled) {
                        startShake(5);
                    }
                }
                graphics.drawImage(hitImages[1], drawX, drawY, 40);
            }
            graphics.drawImage(slashImages[0], baseX - 3, baseY - 37 - 3, 36);
        } else if (tick < 14) {
            graphics.drawImage(slashImages[1], baseX - 3, baseY - 18 - 9, 36);
        } else if (tick < 16) {
            int drawX = baseX + 12;
            int drawY = baseY - 18;
            if (Battle.curHit) {
                graphics.drawImage(hitImages[0], drawX, drawY, 33);
            }
        } else if (tick < 18) {
            int drawX = baseX + 12;
            int drawY = baseY - 18;
            if (Battle.curHit) {
                graphics.drawImage(hitImages[1], drawX, drawY, 33);
            }
        } else {
            Battle.impact = false;
            Battle.effects.removeElement(effect);
        }
        effect[3]++;
    }
}
