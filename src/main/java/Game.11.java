import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable, CommandListener
{
	public static short screenWidth = 128;
	public static short screenHeight = 128;
	public static short centerX;
	public static int tileSize = 32;
	static Image cursorImage;
	static Image shadowImage;
	static Image[] tileImages;
	static Image[] iconImages;
	static Image[] barImages = new Image[6];
	static Image bgImage;
	static Image cornerImage;
	static Image[] badgeImages;
	static Image backgroundImage;
	static Image backgroundImage2;
	static Image bannerImage2;
	public static final byte[][] animFrameSets = new byte[][] {
		{ 3, 3, 1, 9 }, { 2, 2, 0, 8 }, { 7, 7, 5, 9 }, { 6, 6, 4, 8 }, { 14, 14, 10, 12 }, { 13, 13, 10, 11 }
	};
	public static final byte[][] spriteLayouts = new byte[][] {
		{ 4, 15, 4, 16, 0, 1, 24, 6 }, { 3, 14, 4, 15, 0, 1, 26, 9 }, { 0, 9, 0, 10, 0, 0, 24, 4 }, { 2, 16, 2, 17, 2, 3, 25, 7 }
	};
	static Image bannerImage3;
	static Image frameImage;
	static Image frameImage2;
	static Image[] barImages2 = new Image[16];
	static Image[] arrowImages = new Image[4];
	static Image[] animFramesA = new Image[13];
	static Image[] animFramesB = new Image[13];
	static Image[] animFramesC = new Image[13];
	static Image[] eastSideImages = new Image[13];
	static Image[] eastAltImages = new Image[13];
	public Image[] animTiles = new Image[13];
	public Image[] attack2Images = new Image[13];
	static Image[] npcImages = new Image[13];
	static Image[] effectImages = new Image[13];
	static Image[] iconImages2 = new Image[13];
	public Image[] attack1EnemyImages = new Image[13];
	public Image[] attack2EnemyImages = new Image[13];
	public static String[] menuLabels = null;
	public static byte[][] mapData = (byte[][]) null;
	public int frameTick;
	public int menuIndex;
	public int dialogState;
	public long lastTime;
	public static boolean muted;
	public static boolean musicEnabled;
	public static boolean activeFlag = true;
	public static int currentSound = -1;
	public static int pendingLoop;
	public StringBuffer messageBuffer;
	public static Text resources;
	public static final int lineHeight = ((Game) null).font.getHeight() + 1;
	public static byte screenState;
	public static int shakeTimer;
	public static byte filterMode;
	public static byte battlePhase;
	public static byte[][] map = (byte[][]) null;
	public static int mapRows;
	public static int cameraX;
	public static int cameraY;
	public static final byte[] codeTable = new byte[] { 0, 1, 14, -1, 5, 7, 9, 11, 10, 2, 6, -1, 8, 13, 3, 4, 12, -1, -1, -1, -1, -1, -1, -1, 8, 2, 3, 13, 11, 8, 3, 13, 12, 15 };
	public static byte actionState;

	/**
	 * Draws a stat panel and plays the gains stored in effect: [7] maxHp, [1] strength, [2]
	 * defense, [3] speed, [4] skill, [5] luck, [6] magic and [8] maxMp. [9] is the frame counter,
	 * and a slot holding -1 is already applied.
	 */
	public final void updateMenuEffect(Graphics graphics, short[] effect) {
		Unit unit;
		// When the acting unit has variant 2, the stats shown and raised are the target's.
		if (Battle.actingUnit.variant == 2) {
			unit = Battle.targetUnit;
		} else {
			unit = Battle.actingUnit;
		}

		short step = effect[9];
		// Centers the 71-pixel panel above the bottom strip of tileSize pixels. With 128 and 32
		// that is (128-32-71)>>1 = 12, and rows then follow 13 pixels apart.
		int top = screenHeight - tileSize - 71 >> 1;
		this.drawPanel(graphics, top, 71);
		this.drawStat(graphics, centerX - 11, top + 3, 0, unit.level + 1);
		int row1 = top + 3 + 13;
		this.drawStat(graphics, 2, row1, 1, unit.maxHp);
		if (effect[7] == -1) {
			this.drawIcon(graphics, 25, row1 - 2, codeTable[2]);
		}

		this.drawStat(graphics, centerX + 2, row1, 4, unit.strength);
		if (effect[1] == -1) {
			this.drawIcon(graphics, 25 + centerX, row1 - 2, codeTable[2]);
		}

		int row2 = top + 3 + 26;
		this.drawStat(graphics, 2, row2, 6, unit.defense);
		if (effect[2] == -1) {
			this.drawIcon(graphics, 25, row2 - 2, codeTable[2]);
		}

		this.drawStat(graphics, centerX + 2, row2, 7, unit.speed);
		if (effect[3] == -1) {
			this.drawIcon(graphics, 25 + centerX, row2 - 2, codeTable[2]);
		}

		int row3 = top + 3 + 39;
		this.drawStat(graphics, 2, row3, 9, unit.skill);
		if (effect[4] == -1) {
			this.drawIcon(graphics, 25, row3 - 2, codeTable[2]);
		}

		this.drawStat(graphics, centerX + 2, row3, 5, unit.luck);
		if (effect[5] == -1) {
			this.drawIcon(graphics, 25 + centerX, row3 - 2, codeTable[2]);
		}

		int row4 = top + 3 + 52;
		this.drawStat(graphics, 2, row4, 8, unit.magic);
		if (effect[6] == -1) {
			this.drawIcon(graphics, 25, row4 - 2, codeTable[2]);
		}

		this.drawStat(graphics, centerX + 2, row4, 10, unit.maxMp);
		if (effect[8] == -1) {
			this.drawIcon(graphics, 25 + centerX, row4 - 2, codeTable[2]);
		}

		// effect[9] counts frames; each stat gain gets a 10-frame slot, skipped when the gain is zero
		if (step != 0) {
			if (step <= 10) {
				int frame = step;
				short gain;
				if ((gain = effect[7]) != 0) {
					int gainY = top + 3 + 13 - 2;
					// The number starts 1 pixel below the row, rises 3 pixels over frames 1 to 3,
					// then rests 2 pixels above the row.
					if (frame < 4) {
						gainY = top + 3 + 13 + 2 - frame;
					}

					this.drawStat(graphics, 25, gainY, 2, gain);
					// The gain is added on frame 2 of its slot. Frame 10 stores -1, which makes
					// the icon beside this stat draw on every later frame.
					if (frame == 2) {
						unit.maxHp += gain;
					}

					if (frame == 10) {
						effect[7] = -1;
					}
				} else {
					// Jumping 10 here plus the increment at the end lands on frame 2 of the next
					// slot, so that slot still applies its gain. For example, step 1 becomes 12.
					effect[9] += 10;
				}
			} else if (step <= 20) {
				int frame = step - 10;
				short gain;
				if ((gain = effect[1]) != 0) {
					int gainX = 25 + centerX;
					int gainY = top + 3 + 13 - 2;
					if (frame < 4) {
						gainY = top + 3 + 13 + 2 - frame;
					}

					this.drawStat(graphics, gainX, gainY, 2, gain);
					if (frame == 2) {
						unit.strength += gain;
					}

					if (frame == 10) {
						effect[1] = -1;
					}
				} else {
					effect[9] += 10;
				}
			} else if (step <= 30) {
				int frame = step - 20;
				short gain;
				if ((gain = effect[2]) != 0) {
					int gainY = top + 3 + 26 - 2;
					if (frame < 4) {
						gainY = top + 3 + 26 + 2 - frame;
					}

					this.drawStat(graphics, 25, gainY, 2, gain);
					if (frame == 2) {
						unit.defense += gain;
					}

					if (frame == 10) {
						effect[2] = -1;
					}
				} else {
					effect[9] += 10;
				}
			} else if (step <= 40) {
				int frame = step - 30;
				short gain;
				if ((gain = effect[3]) != 0) {
					int gainX = 25 + centerX;
					int gainY = top + 3 + 26 - 2;
					if (frame < 4) {
						gainY = top + 3 + 26 + 2 - frame;
					}

					this.drawStat(graphics, gainX, gainY, 2, gain);
					if (frame == 2) {
						unit.speed += gain;
					}

					if (frame == 10) {
						effect[3] = -1;
					}
				} else {
					effect[9] += 10;
				}
			} else if (step <= 50) {
				int frame = step - 40;
				short gain;
				if ((gain = effect[4]) != 0) {
					int gainY = top + 3 + 39 - 2;
					if (frame < 4) {
						gainY = top + 3 + 39 + 2 - frame;
					}

					this.drawStat(graphics, 25, gainY, 2, gain);
					if (frame == 2) {
						unit.skill += gain;
					}

					if (frame == 10) {
						effect[4] = -1;
					}
				} else {
					effect[9] += 10;
				}
			} else if (step <= 60) {
				int frame = step - 50;
				short gain;
				if ((gain = effect[5]) != 0) {
					int gainX = 25 + centerX;
					int gainY = top + 3 + 39 - 2;
					if (frame < 4) {
						gainY = top + 3 + 39 + 2 - frame;
					}

					this.drawStat(graphics, gainX, gainY, 2, gain);
					if (frame == 2) {
						unit.luck += gain;
					}

					if (frame == 10) {
						effect[5] = -1;
					}
				} else {
					effect[9] += 10;
				}
			} else if (step <= 70) {
				int frame = step - 60;
				short gain;
				if ((gain = effect[6]) != 0) {
					int gainY = top + 3 + 52 - 2;
					if (frame < 4) {
						gainY = top + 3 + 52 + 2 - frame;
					}

					this.drawStat(graphics, 25, gainY, 2, gain);
					if (frame == 2) {
						unit.magic += gain;
					}

					if (frame == 10) {
						effect[6] = -1;
					}
				} else {
					effect[9] += 10;
				}
			} else if (step <= 80) {
				int frame = step - 70;
				short gain;
				if ((gain = effect[8]) != 0) {
					int gainX = 25 + centerX;
					int gainY = top + 3 + 52 - 2;
					if (frame < 4) {
						gainY = top + 3 + 52 + 2 - frame;
					}

					this.drawStat(graphics, gainX, gainY, 2, gain);
					if (frame == 2) {
						unit.maxMp += gain;
						// A maxMp gain also refills current MP to the new maximum.
						unit.currentMp = unit.maxMp;
					}

					if (frame == 10) {
						effect[8] = -1;
					}
				} else {
					effect[9] += 10;
				}
			} else if (step > 100) {
				// After closing, the unit may act. jobType 2 gets a popup and becomes
				// Unit.moveUnit; any other job runs the ability picked by findActionIndex.
				this.finishDialog();
				Battle.effects.removeElement(effect);
				if (unit.canCastSpell(true)) {
					if (unit.jobType == 2) {
						Battle.showPopup(6, new StringBuffer().append(unit.name)
								.append(Text.getString(54)).toString(), 2, 1, 16777215,
								16776960);
						Unit.moveUnit = unit;
					} else {
						int actionIndex = unit.findActionIndex();
						unit.executeAction((byte[]) unit.abilities.elementAt(actionIndex));
					}
				}
			}
		}

		effect[9]++;
	}

	/**
	 * Popup for Text.popupLines. [1] is the number of visible frames and [3] the frame counter.
	 * [4] and [5] color the first and later lines, with -1 meaning 0xFFFFFF. A nonzero [2]
	 * switches to mode 18 at the end. It opens over 3 frames, shows, closes over 3, then removes
	 * itself.
	 */
	public final void drawTextEffect(Graphics graphics, short[] effect) {
		short duration = effect[1];
		short step = effect[3];
		int firstColor = 16777215;
		int otherColor = 16777215;

		if (effect[4] != -1) {
			firstColor = effect[4];
		}

		if (effect[5] != -1) {
			otherColor = effect[5];
		}

		int length;
		int height;
		// slice is a third of half the height, so the panel grows and shrinks about its center in
		// 3 steps. A 36-pixel panel gives heights 0, 12 and 24.
		int slice = ((height = (length = Text.popupLines.length) * lineHeight + 6) >> 1) / 3;
		int y = screenHeight - tileSize - height >> 1;
		if (step < 3) {
			int shrink = 3 - step;
			this.drawPanel(graphics, y + shrink * slice, height - (shrink << 1) * slice);
		} else if (step < 3 + duration) {
			this.drawPanel(graphics, y, height);
			int firstLineColor;
			int otherLineColor;
			// The color moves away from 4879773 over the first 5 shown frames and back over the
			// last 5. The fade-in branch is checked first when the duration is under 10.
			if (step < 8) {
				firstLineColor = blendColor(4879773, firstColor, step - 3, 5);
				otherLineColor = blendColor(4879773, otherColor, step - 3, 5);
			} else if (step < 3 + duration - 5) {
				firstLineColor = firstColor;
				otherLineColor = otherColor;
			} else {
				firstLineColor = blendColor(firstColor, 4879773, step - 3 - duration + 5, 5);
				otherLineColor = blendColor(otherColor, 4879773, step - 3 - duration + 5, 5);
			}

			for (int line = 0; line < length; line++) {
				if (line == 0) {
					graphics.setColor(firstLineColor);
				} else {
					graphics.setColor(otherLineColor);
				}

				// Anchor 17 is HCENTER|TOP.
				graphics.drawString(Text.popupLines[line], centerX, y + 3, 17);
				y += lineHeight;
			}
		} else if (step < 3 + duration + 3) {
			int shrink = step - 3 - duration;
			this.drawPanel(graphics, y + shrink * slice, height - (shrink << 1) * slice);
		} else {
			if (effect[2] != 0) {
				GameMIDlet.instance.switchMode((byte) 18);
			}

			Battle.effects.removeElement(effect);
		}

		effect[3]++;
	}

	/**
	 * Moves Battle.targetUnit's hp toward effect[5]. [1] and [2] give the bar position, with the
	 * camera offset added on screen 11, and [6] forces a fixed step when nonzero. On screen 12
	 * nothing is drawn, only hp changes.
	 */
	public final void updateStatusEffect(Graphics graphics, short[] effect) {
		int x = effect[1];
		int y = effect[2];
		if (screenState == 11) {
			x = effect[1] + cameraX;
			y = effect[2] + cameraY;
		}

		int textY = y;
		if (screenState != 12) {
			Unit.setActiveUnit(Battle.targetUnit);
			int frameColor;
			if (Battle.targetUnit.variant == 2) {
				frameColor = 11220020;
			} else {
				frameColor = 4879773;
			}

			graphics.setColor(frameColor);
			// The bar is maxHp pixels wide, and the extra 25+4 pixels of frame leave room for the
			// hp/max text to its right.
			graphics.fillRect(x - 2, y - 2, Battle.targetUnit.maxHp + 25 + 4, 12);
			y += 4;
			graphics.setColor(7864577);
			graphics.fillRect(x - 1, y - 1, Battle.targetUnit.maxHp + 2, 6);
			graphics.setColor(2312057);
			graphics.fillRect(x, y, Battle.targetUnit.maxHp, 4);
			graphics.setColor(15539236);
			graphics.fillRect(x, y, Battle.targetUnit.hp, 4);
			this.drawNumber(graphics, x + (Battle.targetUnit.maxHp + 2), textY, new StringBuffer()
					.append(Battle.targetUnit.hp).append("/").append(Battle.targetUnit.maxHp).toString());
		}

		short change = effect[4];
		short targetHp = effect[5];
		// Each frame moves hp by a quarter of the change. For example, -10 gives -2 per frame over
		// 5 frames. Changes of size 1 to 3 use a step of 1 so hp still moves.
		int delta = change / 4;
		if (change > 0 && change < 4) {
			delta = 1;
		}

		if (change < 0 && change > -4) {
			delta = -1;
		}

		if (effect[6] != 0) {
			if (change > 0) {
				// The fixed step takes the sign of change.
				delta = effect[6];
			} else {
				delta = -effect[6];
			}
		}

		// Clamping to targetHp stops the rounded step from overshooting.
		Battle.targetUnit.hp += delta;
		if (delta > 0) {
			if (Battle.targetUnit.hp >= targetHp) {
				Battle.targetUnit.hp = (byte) targetHp;
			}
		} else if (Battle.targetUnit.hp <= targetHp) {
			Battle.targetUnit.hp = (byte) targetHp;
		}

		if (Battle.targetUnit.hp == targetHp) {
			effect[3]++;
			// Frame 1 at the target handles a kill once: the stage check runs only for an enemy on
			// screen 11, then phase 10 is set. The effect lasts 5 more frames before removal.
			if (effect[3] == 1) {
				if (targetHp == 0) {
					if (screenState == 11
							&& Battle.targetUnit.variant == 2) {
						this.checkStageAdvance(Battle.targetUnit, Battle.actingUnit);
					}

					Battle.setPhase((byte) 10);
				}
			}

			if (effect[3] == 6) {
				Battle.effects.removeElement(effect);
			}
		}

	}

	/**
	 * Runs the stage script for filterMode after a unit falls. eventActive is cleared even when
	 * nothing matches, and most modes react only to one unitId.
	 */
	public final void checkStageAdvance(Unit unit, Unit other) {
		Battle.eventActive = false;
		if (filterMode == 1) {
			if (unit.unitId != 97) {
				return;
			}

			Battle.addDialogLine(97, 20, 0);
			Battle.addDialogLine(0, 21, 1);
			Battle.addDialogLine(97, 22, 2);
			Battle.addDialogLine(0, 23, 3);
			Battle.addDialogLine(97, 24, 4);
			Battle.setUnitAction(other, (byte) 15);
		} else if (filterMode == 2) {
			if (unit.unitId != 100) {
				return;
			}

			this.showDialog(100, 42);
			Battle.setUnitAction(other, (byte) 27);
		} else {
			if (filterMode == 3) {
				// Fires only when exactly one variant-2 unit is alive. lastId then holds its id,
				// so the 110 default never reaches showDialog.
				int count = 0;
				byte lastId = 110;

				for (int index = 0; index < Unit.allUnits.size(); index++) {
					Unit candidate = (Unit) Unit.allUnits.elementAt(index);
					if (candidate.variant == 2 && candidate.alive) {
						count++;
						lastId = candidate.unitId;
					}
				}

				if (count != 1) {
					return;
				}

				this.showDialog(lastId, 55);
				return;
			}

			if (filterMode == 4) {
				if (unit.unitId != 98) {
					return;
				}

				Battle.setUnitAction(other, (byte) 52);
			} else if (filterMode == 6) {
				if (unit.unitId != 31) {
					return;
				}

				this.showDialog(31, 87);
			} else if (filterMode == 7) {
				// Same one-survivor rule as mode 3, but this mode also sets the action of other.
				int count = 0;
				byte lastId = 24;

				for (int index = 0; index < Unit.allUnits.size(); index++) {
					Unit candidate = (Unit) Unit.allUnits.elementAt(index);
					if (candidate.variant == 2 && candidate.alive) {
						count++;
						lastId = candidate.unitId;
					}
				}

				if (count != 1) {
					return;
				}

				this.showDialog(lastId, 93);
				Battle.setUnitAction(other, (byte) 35);
			} else if (filterMode == 8) {
				if (unit.unitId != 100) {
					return;
				}

				this.showDialog(100, 96);
				Battle.setUnitAction(other, (byte) 14);
			} else if (filterMode == 9) {
				if (unit.unitId != 100) {
					return;
				}

				Battle.addDialogLine(100, 100, 0);
				Battle.addDialogLine(0, 101, 1);
				Battle.addDialogLine(100, 102, 2);
				Battle.addDialogLine(3, 103, 3);
				Battle.addDialogLine(100, 104, 4);
			}
		}

	}

	/**
	 * shakeTimer drives the color: it fades in over 0 to 9, stays white from 10 to 49 and fades
	 * out from 50.
	 */
	public final void drawInfoLines(Graphics graphics) {
		int length = Text.infoLines.length;
		int height = lineHeight * length;
		int top = screenHeight - tileSize - height >> 1;
		this.drawPanel(graphics, top - 4, height + 8);
		int color;
		if (shakeTimer < 10) {
			color = blendColor(4879773, 16777215, shakeTimer, 10);
		} else if (shakeTimer < 50) {
			color = 16777215;
		} else {
			color = blendColor(16777215, 4879773, shakeTimer - 50, 10);
		}

		graphics.setColor(color);
		int y = top;

		for (int line = 0; line < Text.infoLines.length; line++) {
			graphics.drawString(Text.infoLines[line], centerX, y, 17);
			y += lineHeight;
		}

	}

	/**
	 * Anchor 10 is VCENTER|RIGHT, so the tile ends 12 pixels inside the box. The bonus number ends
	 * 28 pixels left of the tile, and the icon sits 13 pixels left of the number.
	 */
	public final void drawCountBadge(Graphics graphics, int x, int y, int width, int height) {
		this.drawBox(graphics, x, y, width, height, 1);
		int tileX = x + width - 12;
		int tileY = y + (height >> 1);
		byte tile = map[Unit.cursor.gridY][Unit.cursor.gridX];
		graphics.drawImage(tileImages[tile], tileX, tileY, 10);
		String bonus = String.valueOf(this.terrainBonus(this.terrainAt(Unit.cursor.gridX, Unit.cursor.gridY)));
		int textX = tileX - (28 + this.textWidth(bonus));
		// The number ends up 1 pixel below center and the icon 1 pixel above.
		tileY--;
		this.drawNumber(graphics, textX, tileY + 2, bonus);
		textX -= 13;
		this.drawIcon(graphics, textX, tileY, 4);
	}

	public final void drawTitleBox(Graphics graphics, int x, int y, int width, int height) {
		this.drawBox(graphics, x, y, width, height, 1);
		int textY = y + (height >> 1) - (lineHeight >> 1);
		graphics.setColor(16777215);
		// There is one title string per filterMode, starting at index 112.
		graphics.drawString(Text.getString(112 + filterMode), centerX, textY, 17);
	}

	/**
	 * Slot 10 always shows the hint. Slot 0 shows it only once battlePhase is nonzero and
	 * actionState is past 2.
	 */
	public final boolean isHintVisible() {
		if (Unit.lastSlot == 10) {
			return true;
		} else {
			return Unit.lastSlot == 0 && battlePhase != 0 && actionState > 2;
		}
	}

	/**
	 * Map cells are a fixed 24 pixels. tileSize only sets the height of the bottom strip left
	 * undrawn.
	 */
	private final void drawGrid(Graphics graphics) {
		// Rows are clamped to the map but columns are not, so the camera must keep
		// firstCol..lastCol inside each map row. With cameraX -50, firstCol is 2 and startX is -2,
		// the screen x of column 2.
		int firstCol = -cameraX / 24;
		int lastCol = (screenWidth - cameraX - 1) / 24;
		int firstRow;
		if ((firstRow = -cameraY / 24) < 0) {
			firstRow = 0;
		}

		int lastRow;
		if ((lastRow = (screenHeight - tileSize - cameraY - 1) / 24) >= mapRows) {
			lastRow = mapRows - 1;
		}

		int startX = cameraX < 0 ? cameraX % 24 : cameraX;
		int drawY = cameraY < 0 ? cameraY % 24 : cameraY;
		boolean hint = this.isHintVisible();

		for (int row = firstRow; row <= lastRow; row++) {
			int drawX = startX;

			for (int col = firstCol; col <= lastCol; col++) {
				byte tile = map[row][col];
				// Anchor 0 is treated as TOP|LEFT.
				graphics.drawImage(tileImages[tile], drawX, drawY, 0);
				if (hint && Unit.pendingAction[row][col] > 0) {
					graphics.drawImage(bgImage, drawX, drawY, 0);
				}

				drawX += 24;
			}

			drawY += 24;
		}

		// In slot 16 the cursor cell is filled with 1868533 when walkable and 0xFF0000 otherwise.
		if (Unit.lastSlot == 16) {
			if (this.isWalkable(Unit.cursor.gridX, Unit.cursor.gridY)) {
				graphics.setColor(1868533);
			} else {
				graphics.setColor(16711680);
			}

			graphics.fillRect(Unit.cursor.pixelX + cameraX, Unit.cursor.pixelY + cameraY, 24, 24);
		}

	}

	/**
	 * Draws head, body and an optional overlay. y is the bottom edge of a 24 by 37 sprite. Enemies
	 * face the other way, so their head and overlay offsets are subtracted.
	 */
	public final void drawUnit(Graphics graphics, int x, int y, int frame, Unit unit, boolean showStatus) {
		if (!unit.alive) {
			return;
		}

		// enemies are anchored on their right edge, everyone else on the left edge
		if (unit.variant == 2) {
			if (x - 24 >= screenWidth) {
				return;
			}

			if (x <= 0) {
				return;
			}
		} else {
			if (x >= screenWidth) {
				return;
			}

			if (x + 24 <= 0) {
				return;
			}
		}

		if (y - 37 >= screenHeight - tileSize) {
			return;
		}

		if (y <= 0) {
			return;
		}

		Image overlayImage = null;
		int jobIndex = Unit.getJobIndex(unit);
		byte overlayOffsetX = 0;
		int overlayY = 0;
		// partOffsets and weaponSprite hold an x,y pair per frame at frame*2 and frame*2+1.
		byte headOffsetX = partOffsets[jobIndex][frame << 1];
		int headY = y - 37 + 13 + partOffsets[jobIndex][(frame << 1) + 1];
		if (unit.bodySprite != null) {
			overlayImage = badgeImages[unit.bodySprite[frame]];
			byte[] offsets;
			overlayOffsetX = (offsets = unit.weaponSprite)[frame << 1];
			overlayY = y - 37 + offsets[(frame << 1) + 1];
		}

		int anchor;
		int headX;
		int overlayX;
		Image headImage;
		Image bodyImage;
		if (unit.variant == 2) {
			// 40 is RIGHT|BOTTOM; the other side uses 36, LEFT|BOTTOM.
			anchor = 40;
			headX = x - headOffsetX;
			overlayX = x - overlayOffsetX;
			// With showStatus and status 7, the alternate images replace every frame.
			if (showStatus && unit.hasStatus((byte) 7)) {
				headImage = animFramesB[unit.iconId];
				bodyImage = npcImages[unit.jobType];
			} else {
				headImage = animFramesA[unit.iconId];
				switch (frame) {
				case 0:
					bodyImage = effectImages[unit.jobType];
					break;
				case 1:
					bodyImage = iconImages2[unit.jobType];
					break;
				case 2:
					bodyImage = this.attack1EnemyImages[unit.jobType];
					break;
				case 3:
					bodyImage = this.attack2EnemyImages[unit.jobType];
					break;
				// Frames outside 0 to 3 reuse the frame 0 body.
				default:
					bodyImage = effectImages[unit.jobType];
					break;
				}
			}
		} else {
			anchor = 36;
			headX = x + headOffsetX;
			overlayX = x + overlayOffsetX;
			if (showStatus && unit.hasStatus((byte) 7)) {
				headImage = animFramesB[unit.iconId];
				bodyImage = eastAltImages[unit.jobType];
			} else {
				headImage = animFramesA[unit.iconId];
				switch (frame) {
				case 0:
					bodyImage = animFramesC[unit.jobType];
					break;
				case 1:
					bodyImage = eastSideImages[unit.jobType];
					break;
				case 2:
					bodyImage = this.animTiles[unit.jobType];
					break;
				case 3:
					bodyImage = this.attack2Images[unit.jobType];
					break;
				default:
					bodyImage = animFramesC[unit.jobType];
					break;
				}
			}
		}

		graphics.drawImage(headImage, headX, headY, anchor);
		graphics.drawImage(bodyImage, x, y, anchor);
		if (unit.bodySprite == null) {
			return;
		}

		if (unit.variant == 2) {
			// The overlay y is measured from the sprite top, so it uses TOP with RIGHT (24) or
			// LEFT (20).
			graphics.drawImage(overlayImage, overlayX, overlayY, 24);
			return;
		}

		graphics.drawImage(overlayImage, overlayX, overlayY, 20);
	}

}
