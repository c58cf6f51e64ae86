import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable, CommandListener {

   public static short screenWidth = 128;
   public static short screenHeight = 128;
   public static int tileSize = 32;
   static Image frameImage;
   static Image backgroundImage;
   static Image[] tileImages;
   static Image[] bgFrames;
   static Image[] barImages = new Image[6];
   static Image cursorImage;
   static Image[] buttonImages = new Image[2];
   static Image[] arrowImages2 = new Image[2];
   static Image[] arrowImages3 = new Image[2];
   static Image bannerImage3;
   static Image[] buttonImages3 = new Image[2];
   public static final byte[][] animFrames = new byte[][]{{3, 3, 1, 9}, {2, 2, 0, 8}, {7, 7, 5, 9}, {6, 6, 4, 8}, {14, 14, 10, 12}, {13, 13, 10, 11}};
   public static final byte[][] cellLayouts = new byte[][]{{4, 15, 4, 16, 0, 1, 24, 6}, {3, 14, 4, 15, 0, 1, 26, 9}, {0, 9, 0, 10, 0, 0, 24, 4}, {2, 16, 2, 17, 2, 3, 25, 7}};
   public Image[] attack2Images = new Image[13];
   public Image[] attack1EnemyImages = new Image[13];
   public int frameTick;
   public int menuIndex;
   public static boolean canvasReady;
   public static boolean hintsEnabled = true;
   public static boolean isLoading = false;
   public static boolean[] flags;
   public static int selectedIndex2 = -1;
   public static Text resources;
   public static final int lineHeight = ((Game) null).font.getHeight() + 1;
   public static final int baselineOffset = ((Game) null).font.getBaselinePosition() + 6;
   public static int listBottom;
   public static int listTop;
   public static int firstLine;
   public static byte cancelScreen;
   public static byte screenState;
   public static byte selectedIndex;
   public static int shakeTimer;
   public static boolean confirmPending = false;
   public static boolean needsRedraw;
   public static boolean hasSave;
   public static boolean cameraLocked;
   public static byte filterMode;
   public static byte battlePhase;
   public static byte difficulty = 1;
   public static int cameraX;
   public static int cameraY;
   public static Vector pathCells;
   public static Vector candidateCells = new Vector();
   public static byte candidateIndex = 0;
   public static Vector actionQueue = new Vector();
   public static int shakeY = 0;
   public static int scrollX = 0;
   public static int cursorCol;
   public static int cursorRow;
   public static int listViewHeight;
   public static int listMaxScroll;
   public static boolean hasIcons;
   public static boolean hasLabels;
   public static int scrollDirection = 0;
   public static boolean scrollActive;
   public static int battleResult;
   public static Vector availableItems = new Vector();
   public static byte chosenItem;
   public static boolean hintVisible;
   public static byte level = 0;
   public static short score = 0;
   public static int lastKey = -1;
   public static int battleRound;
   public static boolean dirty;
   public static boolean needsRedraw2;
   public static boolean quickSave;
   public static byte playerIndex;
   public static int moveDelay;
   public static byte actionState;
   public static int lastCellX = -1;
   public static int lastCellY = -1;
   public static boolean firstFrame = true;

   // Scrolls the list view: keys 4/8 move vertically, keys 1/2 switch pages, 2048 leaves the view.
   public final void handleScrolling() {
      // New scroll input is read only while no animation runs, so one key press moves exactly one
      // step.
      if (!scrollActive) {
         if (this.keyHeld(4)) {
            if (scrollX > 0) {
               hasIcons = true;
               scrollDirection = -1;
               scrollActive = true;
            }
         } else if (this.keyHeld(8)) {
            // Scrolls down only while the bottom of the view is still above listMaxScroll.
            if (scrollX + listViewHeight < listMaxScroll) {
               hasIcons = true;
               scrollDirection = 1;
               scrollActive = true;
            }
         } else if (this.keyHeld(1)) {
            // Pages change only from the top of the list (scrollX 0). The target page is one below
            // the current one, clamped at 0; with cursorRow 40 and shakeY 40 it is page 0.
            if (shakeY > 0 && scrollX == 0) {
               int page = shakeY / cursorRow - 1;
               if (page < 0) {
                  page = 0;
               }

               this.initScrollLimit(-1, screenHeight - cursorCol, page);
               hasLabels = true;
               scrollDirection = -1;
               scrollActive = true;
            }
         } else if (this.keyHeld(2)) {
            // Allows moving down only while the next offset stays under three pages, so pages run
            // 0 to 2. With cursorRow 40 the last allowed start is shakeY 40, which goes to page 2.
            if (shakeY + cursorRow < 3 * cursorRow && scrollX == 0) {
               int page = shakeY / cursorRow + 1;
               this.initScrollLimit(-1, screenHeight - cursorCol, page);
               hasLabels = true;
               scrollDirection = 1;
               scrollActive = true;
            }
         } else if (this.keyHeld(2048)) {
            // Offsets are cleared before leaving, so the view reopens at its first page and top
            // line.
            scrollX = 0;
            shakeY = 0;
            this.changeScreen(cancelScreen);
            // Screen 7 gets its commands back, and screen 11 gets the unit state saved in
            // Unit.lastSlot.
            if (screenState == 7) {
               setCommands(Text.get(6), Text.get(9));
            } else if (screenState == 11) {
               setState(Unit.lastSlot);
            }

            // The return skips the animation steps below for this frame.
            scrollActive = false;
            return;
         }
      }

      // Moves a quarter of listViewHeight per frame and takes back the overshoot on the last
      // frame. With listViewHeight 50 the step is 12; after 5 frames 60 has been moved, so 10 is
      // taken back for a net 50. The step is nonzero only when listViewHeight is at least 4.
      // battleResult is the progress counter shared by both animations.
      if (hasIcons) {
         scrollX += scrollDirection * (listViewHeight >> 2);
         battleResult += listViewHeight >> 2;
         if (battleResult >= listViewHeight) {
            scrollX += -scrollDirection * (battleResult - listViewHeight);
            battleResult = 0;
            hasIcons = false;
            scrollActive = false;
         }
      }

      // Page changes use the same scheme with a quarter of cursorRow per frame; with cursorRow 40
      // that is 4 frames of 10.
      if (hasLabels) {
         shakeY += scrollDirection * (cursorRow >> 2);
         battleResult += cursorRow >> 2;
         if (battleResult >= cursorRow) {
            shakeY += -scrollDirection * (battleResult - cursorRow);
            battleResult = 0;
            hasLabels = false;
            scrollActive = false;
         }
      }

   }

   /**
    * Shows the first queued dialog and returns true while any are queued, which holds back the
    * rest of updateGame. With the queue empty and dialogsFinished set, it runs the closing steps
    * and returns false.
    */
   public final boolean processPendingDialogs() {
      if (Display.pending.size() <= 0) {
         if (Display.dialogsFinished) {
            // The flag is cleared first, so the closing steps run once per batch of dialogs.
            Display.dialogsFinished = false;
            needsRedraw = true;
            Unit.highlight(Unit.selected);
            Display.closeDialogs();
            this.applyItem(Unit.selected);
         }

         return false;
      }

      Display.showDialog((Display) Display.pending.firstElement());
      return true;
   }

   /**
    * Full restart: resets every unit, the message count and the progress counters, then the
    * per-map state through resetState.
    */
   public final void restartLevel() {
      Unit.resetAll(true);
      Display.messageCount = 0;
      firstFrame = true;
      filterMode = 0;
      score = 0;
      level = 0;
      this.resetState();
   }

   /**
    * Bar images from index 1 on are dropped before the collector is asked to run, so their memory
    * can be reclaimed; index 0 stays loaded.
    */
   public final void resetState() {
      Display.clear();

      for (int index = 1; index < barImages.length; ++index) {
         barImages[index] = null;
      }

      System.gc();
      battleRound = 0;
      dirty = false;
      difficulty = 1;
      cameraX = 0;
      cameraY = 0;
      candidateCells.removeAllElements();
      candidateIndex = 0;
      actionQueue.removeAllElements();
      playerIndex = 0;
      moveDelay = 0;
      actionState = 0;
      lastCellX = -1;
      lastCellY = -1;
      battlePhase = 0;
      setState((byte) 0);
   }

   /**
    * Shows the notice while filterMode is 6. confirmPending blocks repeats, and neither
    * restartLevel nor resetState clears it.
    */
   public final void showTutorial() {
      if (!confirmPending && filterMode == 6) {
         confirmPending = true;
         Display.showMessage(6, Text.get(82), 2, 0, 16776960, 16776960);
      }

   }

   /**
    * Each early return blocks all later work for the frame, in this order: an open text box,
    * queued dialogs, messages, effects, then the needsRedraw2 pause. The hint and dirty checks
    * come next, then the handler for the state held in Unit.lastSlot.
    */
   public final void updateGame() {
      if (Unit.textShown) {
         // The text box slides in by 5 per frame and takes no input until shakeY reaches 0; from
         // 12 that takes 3 frames.
         if (shakeY > 0) {
            shakeY -= 5;
            if (shakeY < 0) {
               shakeY = 0;
            }

            return;
         }

         if (this.keyHeld(16)) {
            // Key 16 advances two lines. When no further pair is left, the box closes instead.
            if (firstLine + 2 >= Text.lines.length) {
               Unit.textShown = false;
               this.endScrollList();
               return;
            }

            firstLine += 2;
         }

         return;
      }

      if (this.processPendingDialogs()) {
         return;
      }

      if (Display.messages.size() > 0) {
         return;
      }

      if (Display.effects.size() > 0) {
         return;
      }

      if (needsRedraw2) {
         // This is a pause of 60 frames. Key 16 with quickSave jumps the counter to 50, which
         // leaves 10 more frames.
         ++shakeTimer;
         if (quickSave && this.keyHeld(16)) {
            shakeTimer = 50;
            quickSave = false;
         }

         if (shakeTimer >= 60) {
            needsRedraw2 = false;
            shakeTimer = 0;
         }

         return;
      }

      this.updateScript();
      if (lastKey != -1) {
         if (hintsEnabled) {
            Unit.text = null;
            this.setScrollOffsets(0, lineHeight);
            this.showTextBox(Text.getText(279 + lastKey, true), screenWidth - 10, 0, 0, 2);
            Unit.textShown = true;
         }

         // lastKey is used up even when hints are off, so a skipped hint never shows later.
         lastKey = -1;
      }

      if (!dirty) {
         return;
      }

      // Checked again because the hint above may have just opened a text box.
      if (Unit.textShown) {
         return;
      }

      if (Unit.lastSlot == 0) {
         // The checks run from the latest tip backwards. A tip opened by one check is never tested
         // by a check listed above it in the same pass.
         if (Display.isTipShown(6)) {
            Display.showTip(7);
         }

         if (Display.isTipShown(5)) {
            Display.showTip(6);
         }

         if (Display.isTipShown(2)) {
            Display.showTip(5);
         }

         if (battlePhase == 2) {
            this.updateState();
            centerView(Unit.focusCol(), Unit.focusRow());
            return;
         }

         // The player phase ends only when every active unit with kind 0 and side 0 has unit state
         // 7.
         boolean allActed = true;
         int count = Unit.units.size();

         for (int index = 0; index < count; ++index) {
            Unit unit = (Unit) Unit.units.elementAt(index);
            if (unit.kind == 0 && unit.active && unit.side == 0) {
               if (!unit.hasState((byte) 7)) {
                  allActed = false;
               } else {
                  // This runs every frame for each finished unit. On a special tile the event runs
                  // first, and the unit is focused only if the event returns false.
                  if (!isSpecialTile(unit.col, unit.row)) {
                     if (unit.col == 13 && unit.row == 19) {
                        this.showTutorial();
                     }

                     Display.focusUnit(unit);
                  } else if (!Display.runTileEvent(unit.col, unit.row, true)) {
                     Display.focusUnit(unit);
                  }

                  Display.showTip(2);
               }
            }
         }

         if (allActed) {
            setState((byte) 13);
            Display.showTip(4);
            return;
         }

         boolean selectCursorUnit = false;
         // With the camera unlocked, key 16 opens menu state 1. With it locked, key 16 picks the
         // unit under the cursor.
         if (this.keyHeld(16)) {
            if (!cameraLocked) {
               setState((byte) 1);
            } else {
               Unit.selected = Unit.unitAt(Unit.cursor.col, Unit.cursor.row);
               selectCursorUnit = true;
            }
         } else if (this.keyHeld(1024)) {
            setState((byte) 1);
         } else if (this.keyHeld(524288)) {
            if (cameraLocked) {
               Unit.selected = Unit.unitAt(Unit.cursor.col, Unit.cursor.row);
               this.changeScreen((byte) 17);
            }
         } else if (this.keyHeld(262144)) {
            this.selectNextUnit(true);
         }

         // Only a unit without unit state 7 enters move state 10.
         if (selectCursorUnit && !Unit.selected.hasState((byte) 7)) {
            Display.showTip(1);
            this.checkDefeat(Unit.moveMap, 0);
            this.setUnitPosition(Unit.moveMap, Unit.cursor.col, Unit.cursor.row, Unit.selected.moveRange + 1, -1, Unit.selected.moveType, false);
            setState((byte) 10);
         }
      } else if (Unit.lastSlot == 13) {
         // After phase 0 the difficulty and score counters rise and every unit not on side 2 gets
         // a fresh turn. After phase 2 only units on side 2 are reset.
         this.showStageMessage();
         setState((byte) 0);
         if (battlePhase == 0) {
            ++difficulty;
            ++score;

            for (int index = 0; index < Unit.units.size(); ++index) {
               Unit unit = (Unit) Unit.units.elementAt(index);
               if (unit.side != 2) {
                  Unit.resetTurn(unit);
               }
            }
         } else if (battlePhase == 2) {
            for (int index = 0; index < Unit.units.size(); ++index) {
               Unit unit = (Unit) Unit.units.elementAt(index);
               if (unit.side == 2) {
                  Unit.resetTurn(unit);
               }
            }
         }

         Display.showPhase(1);
         return;
      } else if (Unit.lastSlot == 18) {
         if (!this.keyHeld(1024) && !this.keyHeld(16)) {
            if (this.keyHeld(1)) {
               scrollMenuUp();
            } else if (this.keyHeld(2)) {
               scrollMenuDown();
            }
         } else {
            Unit.selected.setGuard(true);
            setState((byte) 0);
         }
      } else if (Unit.lastSlot == 1) {
         if (!this.keyHeld(1024) && !this.keyHeld(16)) {
            if (this.keyHeld(2048)) {
               setState((byte) 0);
            } else if (this.keyHeld(1)) {
               scrollMenuUp();
            } else if (this.keyHeld(2)) {
               scrollMenuDown();
            }
         } else if (this.isMenuItem(29)) {
            // Menu item 29 ends the phase, the same as the all-acted case in state 0.
            setState((byte) 13);
            Display.showTip(4);
         } else {
            if (this.isMenuItem(33)) {
               this.runMenuCommand();
               setState((byte) 0);
               return;
            }

            if (this.isMenuItem(2)) {
               this.changeScreen((byte) 23);
            } else if (this.isMenuItem(1)) {
               this.changeScreen((byte) 22);
            } else if (this.isMenuItem(3)) {
               this.changeScreen((byte) 18);
            } else if (this.isMenuItem(22)) {
               setState((byte) 9);
               return;
            }
         }
      } else if (Unit.lastSlot == 19) {
         // Unit state 7 is added only when the event opened no text box. Otherwise the state stays
         // 19 and the event runs again once the box closes.
         Display.runTileEvent(Unit.selected.col, Unit.selected.row, false);
         if (!Unit.textShown) {
            Unit.selected.addState((byte) 7);
            setState((byte) 0);
         }
      } else if (Unit.lastSlot == 2) {
         if (this.keyHeld(1)) {
            scrollMenuUp();
            hintVisible = false;
         } else if (this.keyHeld(2)) {
            scrollMenuDown();
            hintVisible = false;
         } else if (this.keyHeld(16) || this.keyHeld(1024)) {
            // Menu items 24 and 41 both open the action list in state 3.
            if (!this.isMenuItem(24) && !this.isMenuItem(41)) {
               if (this.isMenuItem(23)) {
                  setState((byte) 19);
               } else if (this.isMenuItem(25)) {
                  if (cameraLocked) {
                     Unit.selected = Unit.unitAt(Unit.cursor.col, Unit.cursor.row);
                     if (Unit.selected != null) {
                        this.changeScreen((byte) 17);
                     }
                  }
               } else if (this.isMenuItem(26)) {
                  setState((byte) 4);
               } else if (this.isMenuItem(27)) {
                  Unit.selected.addState((byte) 7);
                  setState((byte) 0);
               }
            } else {
               setState((byte) 3);
            }
         } else if (this.keyHeld(2048)) {
            // Cancel puts a moved unit back before returning to move selection.
            if (Unit.hasMoved()) {
               Unit.undoMove(Unit.selected);
            }

            setState((byte) 10);
         }
      } else if (Unit.lastSlot == 3) {
         if (!scrollActive) {
            if (this.keyHeld(1)) {
               scrollMenuUp();
               this.adjustListScroll();
            } else if (this.keyHeld(2)) {
               scrollMenuDown();
               this.adjustListScroll();
            } else if (this.keyHeld(2048)) {
               setState((byte) 2);
            } else if (this.keyHeld(1024) || this.keyHeld(16)) {
               Unit attacker = Unit.selected;
               // applyAction decides whether the chosen entry can be used. Area actions resolve on
               // every found target at once; the others go on to target choice in state 12.
               if (Unit.applyAction((byte[]) availableItems.elementAt(selectedIndex), attacker)) {
                  if (attacker.hasAreaEffect()) {
                     candidateCells = this.findTargets(attacker, true);
                     this.processTargets(Unit.selected, candidateCells);
                     setState((byte) 0);
                  } else {
                     setState((byte) 12);
                  }
               }
            }
         }

         // This runs every frame, also while a scroll animation is in progress.
         this.updateListScroll();
      } else if (Unit.lastSlot == 17) {
         if (this.keyHeld(2048)) {
            setState((byte) 3);
            return;
         }

         if (!this.keyHeld(1024) && this.keyHeld(16)) {
         }
      } else if (Unit.lastSlot == 4) {
         if (this.keyHeld(1)) {
            scrollMenuUp();
            hintVisible = false;
         } else if (this.keyHeld(2)) {
            scrollMenuDown();
            hintVisible = false;
         } else if (this.keyHeld(2048)) {
            setState((byte) 2);
         } else if (this.keyHeld(1024) || this.keyHeld(16)) {
            if (this.isMenuItem(17)) {
               // The usable list is rebuilt on each entry. Equipment ids 51 to 53 need rank 7 or
               // more and canEquip; all other entries need canUse.
               availableItems.removeAllElements();

               for (int index = 0; index < Unit.selected.items.size(); ++index) {
                  byte[] entry = (byte[]) Unit.selected.items.elementAt(index);
                  if (Unit.selected.canUse(entry[0])) {
                     availableItems.addElement(entry);
                  }
               }

               for (int index = 0; index < Unit.selected.equipment.size(); ++index) {
                  byte[] entry = (byte[]) Unit.selected.equipment.elementAt(index);
                  if (entry[0] >= 51 && entry[0] <= 53) {
                     if (Unit.selected.rank >= 7 && Unit.selected.canEquip((int) entry[0])) {
                        availableItems.addElement(entry);
                     }
                  } else if (Unit.selected.canUse(entry[0])) {
                     availableItems.addElement(entry);
                  }
               }

               (new StringBuffer()).append("ST_MENU_GOODS=").append(availableItems.size()).toString();
               // An empty list shows a notice and leaves the menu in state 4.
               if (availableItems.size() <= 0) {
                  hintVisible = true;
                  this.showTextBox(Text.get(106), screenWidth - 18, -1, -1, 2);
               } else {
                  setState((byte) 5);
               }
            } else if (this.isMenuItem(31)) {
               setState((byte) 20);
            } else if (this.isMenuItem(30)) {
               if (Unit.selected.items.size() > 0) {
                  setState((byte) 6);
               } else {
                  hintVisible = true;
                  this.showTextBox(Text.get(111), screenWidth - 18, -1, -1, 2);
               }
            } else if (this.isMenuItem(32)) {
               if (Unit.selected.items.size() + Unit.selected.equipment.size() > 0) {
                  setState((byte) 8);
               } else {
                  hintVisible = true;
                  this.showTextBox(Text.get(106), screenWidth - 18, -1, -1, 2);
               }
            }
         }
      } else if (Unit.lastSlot == 8) {
         if (!scrollActive) {
            if (this.keyHeld(1)) {
               scrollMenuUp();
               this.adjustListScroll();
            } else if (this.keyHeld(2)) {
               scrollMenuDown();
               this.adjustListScroll();
            } else if (this.keyHeld(2048)) {
               setState((byte) 4);
            } else if (this.keyHeld(1024) || this.keyHeld(16)) {
               // The index is kept in chosenItem because state 9 has its own menu moved by the
               // same keys.
               chosenItem = selectedIndex;
               setState((byte) 9);
            }
         }

         this.updateListScroll();
      } else if (Unit.lastSlot == 7) {
         if (!scrollActive) {
            if (this.keyHeld(1)) {
               scrollMenuUp();
               this.adjustListScroll();
            } else if (this.keyHeld(2)) {
               scrollMenuDown();
               this.adjustListScroll();
            } else if (this.keyHeld(2048)) {
               setState((byte) 4);
            } else if (this.keyHeld(1024) || this.keyHeld(16)) {
               Unit receiver = Unit.selected.target;
               if (receiver == null) {
                  return;
               }

               if (availableItems != null && availableItems.size() > 0) {
                  // Types below 41 go to the receiver's items and the rest to its equipment. Each
                  // holds at most 3, and a full one shows a notice and keeps the state.
                  if (this.getListItemType(selectedIndex) < 41) {
                     if (receiver.items.size() >= 3) {
                        Display.showMessage(6, Text.get(57), 2, 0, 16776960, 16776960);
                        return;
                     }

                     byte[] entry = (byte[]) availableItems.elementAt(selectedIndex);
                     Unit.selected.removeItem(entry);
                     receiver.addItem(entry);
                     // Giving adds unit state 7 to the giver, which counts as having acted in
                     // state 0.
                     Unit.selected.addState((byte) 7);
                     setState((byte) 0);
                     Unit.highlight(Unit.selected);
                  } else {
                     if (receiver.equipment.size() >= 3) {
                        Display.showMessage(6, Text.get(57), 2, 0, 16776960, 16776960);
                        return;
                     }

                     byte[] entry = (byte[]) availableItems.elementAt(selectedIndex);
                     Unit.selected.removeItem(entry);
                     receiver.addEquipment(entry);
                     Unit.selected.addState((byte) 7);
                     setState((byte) 0);
                     Unit.highlight(Unit.selected);
                  }
               }
            }
         }

         this.updateListScroll();
      } else if (Unit.lastSlot == 5) {
         if (!scrollActive) {
            if (this.keyHeld(1)) {
               scrollMenuUp();
               this.adjustListScroll();
            } else if (this.keyHeld(2)) {
               scrollMenuDown();
               this.adjustListScroll();
            } else if (this.keyHeld(2048)) {
               setState((byte) 4);
            } else if ((this.keyHeld(1024) || this.keyHeld(16)) && Unit.selected.useItem((byte[]) availableItems.elementAt(selectedIndex))) {
               Unit.selected.addState((byte) 7);
               setState((byte) 0);
            }
         }

         this.updateListScroll();
      } else if (Unit.lastSlot == 6) {
         if (!scrollActive) {
            if (this.keyHeld(1)) {
               scrollMenuUp();
               this.adjustListScroll();
            } else if (this.keyHeld(2)) {
               scrollMenuDown();
               this.adjustListScroll();
            } else if (this.keyHeld(2048)) {
               setState((byte) 4);
            } else if ((this.keyHeld(1024) || this.keyHeld(16)) && Unit.applyAction((byte[]) availableItems.elementAt(selectedIndex), Unit.selected)) {
               Unit.selected.addState((byte) 7);
               setState((byte) 0);
            }
         }

         this.updateListScroll();
      } else if (Unit.lastSlot == 9) {
         if (this.keyHeld(1)) {
            scrollMenuUp();
         } else if (this.keyHeld(2)) {
            scrollMenuDown();
         } else if (this.keyHeld(2048)) {
            setState(Unit.spareCode);
         } else if (this.keyHeld(1024) || this.keyHeld(16)) {
            // Menu item 7 leaves like the back key, returning to the state in Unit.spareCode.
            if (this.isMenuItem(7)) {
               setState(Unit.spareCode);
               return;
            }

            // spareCode 1 restarts the level, and spareCode 8 removes the entry saved in
            // chosenItem. Any other code only returns.
            if (Unit.spareCode == 1) {
               this.restartLevel();
               this.changeScreen((byte) 24);
               return;
            }

            if (Unit.spareCode == 8) {
               Unit.selected.removeItem((byte[]) availableItems.elementAt(chosenItem));
               setState((byte) 4);
            }

            return;
         }
      } else if (Unit.lastSlot == 10) {
         Display.showTip(3);
         if (!this.keyHeld(16) && !this.keyHeld(1024)) {
            if (this.keyHeld(2048)) {
               setState((byte) 0);
               Unit.highlight(Unit.selected);
            }
         } else {
            Unit mover = Unit.selected;
            // For a unit not on side 0, confirming only calls checkDefeat and returns to state 0.
            if (mover.side != 0) {
               this.checkDefeat(Unit.moveMap, 0);
               setState((byte) 0);
               return;
            }

            byte targetCol = Unit.cursor.col;
            byte targetRow = Unit.cursor.row;
            // Confirming on the unit's own cell skips walking. A cell that is not free floor does
            // nothing.
            if (mover.col == targetCol && mover.row == targetRow) {
               Unit.confirmMove();
               setState((byte) 2);
            } else if (this.isFreeFloor(targetCol, targetRow)) {
               Unit.placeAt(Unit.cursor, targetCol, targetRow);
               Unit.markOrigin(Unit.selected.col, Unit.selected.row);
               pathCells = this.findPath(Unit.selected.col, Unit.selected.row, targetCol, targetRow);
               setState((byte) 11);
            }
         }
      } else if (Unit.lastSlot == 11) {
         // Both steps run every frame; the move ends once the path and the final position are done.
         boolean pathDone = this.stepAlongPath(Unit.selected, pathCells);
         boolean arrived = this.moveToward(Unit.selected, Unit.selected.col, Unit.selected.row);
         if (pathDone && arrived) {
            setState((byte) 2);
         }
      } else if (Unit.lastSlot == 14) {
         if (screenHeight > 150) {
            Display.showTip(8);
         }

         if (!this.keyHeld(1024) && !this.keyHeld(16)) {
            if (this.keyHeld(2048)) {
               setState((byte) 12);
            }
         } else {
            if (canvasReady) {
               this.changeScreen((byte) 19);
               this.startScrollDown();
            } else {
               setState((byte) 0);
            }

            this.runBattleRound(false, Unit.selected, Unit.selected.target);
         }

         // The panel slides in by a quarter of screenWidth per frame and stops at 0; at width 128
         // it takes 4 frames from -128. The return skips the shared tail at the end of the method.
         scrollX += screenWidth >> 2;
         if (scrollX > 0) {
            scrollX = 0;
         }

         return;
      } else if (Unit.lastSlot == 12) {
         int count = candidateCells.size();
         // Tip 9 appears only when there is more than one target and moveType is neither 1 nor 4.
         if (count > 1 && Unit.selected.moveType != 1 && Unit.selected.moveType != 4) {
            Display.showTip(9);
         }

         Unit attacker = Unit.selected;
         // This state needs candidateCells to hold at least one entry, or elementAt throws.
         Unit target = (Unit) candidateCells.elementAt(candidateIndex);
         attacker.target = target;
         // Attacker and target point at each other for the battle round.
         target.target = Unit.selected;
         Unit.highlight(Unit.selected.target);
         if (!this.keyHeld(2) && !this.keyHeld(8)) {
            if (!this.keyHeld(4) && !this.keyHeld(1)) {
               if (this.keyHeld(1024) || this.keyHeld(16)) {
                  if (Unit.selected != null && Unit.selected.getSkillType() == 2) {
                     switch (Unit.selected.skill) {
                        case 36:
                        case 37:
                           setState((byte) 0);
                           this.runBattleRound(false, Unit.selected, Unit.selected.target);
                           return;
                        case 38:
                           this.runBattleRound(false, Unit.selected, Unit.selected.target);
                           // The bonus of 10 is added to the target's power after the battle round
                           // has run.
                           target.bonus = 10;
                           target.power += target.bonus;
                           Display.showMessage(6, (new StringBuffer()).append(target.name).append(Text.get(83)).toString(), 2, 0, 16777215, 16776960);
                           setState((byte) 0);
                           return;
                        case 39:
                           setState((byte) 15);
                           return;
                        case 40:
                           setState((byte) 16);
                           break;
                        default:
                           break;
                     }

                     return;
                  }

                  // Area hits resolve at once on the units findNeighbors returns for the target's
                  // cell.
                  if (Unit.selected.hitsArea()) {
                     candidateCells = this.findNeighbors(Unit.selected, Unit.selected.target.col, Unit.selected.target.row);
                     this.processTargets(Unit.selected, candidateCells);
                     setState((byte) 0);
                     return;
                  }

                  setState((byte) 14);
                  return;
               }

               if (this.keyHeld(2048)) {
                  Unit.highlight(Unit.selected);
                  setState((byte) 3);
               }
            } else {
               // Adding count before the modulo keeps the index non-negative; with 3 targets,
               // index 0 goes back to 2.
               candidateIndex = (byte) ((candidateIndex + count - 1) % count);
            }
         } else {
            // Going forward wraps as well; with 3 targets, index 2 goes to 0.
            candidateIndex = (byte) ((candidateIndex + count + 1) % count);
         }
      } else if (Unit.lastSlot == 20) {
         int count = candidateCells.size();
         Unit giver = Unit.selected;
         // As in state 12, candidateCells must hold at least one entry here.
         Unit receiver = (Unit) candidateCells.elementAt(candidateIndex);
         giver.target = receiver;
         receiver.target = Unit.selected;
         Unit.highlight(Unit.selected.target);
         if (!this.keyHeld(2) && !this.keyHeld(8)) {
            if (!this.keyHeld(4) && !this.keyHeld(1)) {
               if (this.keyHeld(1024) || this.keyHeld(16)) {
                  setState((byte) 7);
                  return;
               }

               if (this.keyHeld(2048)) {
                  Unit.highlight(Unit.selected);
                  setState((byte) 4);
               }
            } else {
               candidateIndex = (byte) ((candidateIndex + count - 1) % count);
            }
         } else {
            candidateIndex = (byte) ((candidateIndex + count + 1) % count);
         }
      } else if (Unit.lastSlot == 16) {
         if (this.keyHeld(2048)) {
            setState((byte) 12);
            return;
         }

         if (this.keyHeld(1024) || this.keyHeld(16)) {
            // Placement needs a walkable cursor cell. Otherwise a notice shows and the state stays
            // 16.
            if (this.isWalkable(Unit.cursor.col, Unit.cursor.row)) {
               this.runBattleRound(false, Unit.selected, Unit.selected.target);
               this.placeUnit((int) Unit.selected.target.id, (int) Unit.cursor.col, (int) Unit.cursor.row);
               Unit.markTile(Unit.selected.target.col, Unit.selected.target.row);
               setState((byte) 0);
            } else {
               Display.showMessage(6, Text.get(84), 2, 0, 16776960, 16776960);
            }
         }
      } else if (Unit.lastSlot == 15) {
         if (!scrollActive) {
            if (this.keyHeld(1)) {
               scrollMenuUp();
               this.adjustListScroll();
            } else if (this.keyHeld(2)) {
               scrollMenuDown();
               this.adjustListScroll();
            } else if (this.keyHeld(2048)) {
               setState((byte) 12);
            } else if (this.keyHeld(1024) || this.keyHeld(16)) {
               this.runBattleRound(false, Unit.selected, Unit.selected.target);
               byte[] entry = (byte[]) availableItems.elementAt(selectedIndex);
               // This writes into the array held by availableItems, so any list holding the same
               // array sees the reset count. Item names sit at text 166 plus the item id.
               entry[1] = (byte) Unit.defaultUses(entry[0]);
               Display.showMessage(6, (new StringBuffer()).append(Text.get(entry[0] + 166)).append("\n").append(Text.get(85)).toString(), 2, 0, 16776960, 16777215);
               setState((byte) 0);
            }
         }

         this.updateListScroll();
      }

      // This is the shared tail for every state that does not return early.
      if (hasSave) {
         this.updatePlayerMove();
      }

      this.checkItemUnderPlayer();
      centerView(Unit.focusCol(), Unit.focusRow());
   }

   public final boolean rollSuccess(Unit attacker, Unit defender) {
      // The roll is drawn before the skill check, so it is used up even when the result is fixed.
      int roll = this.randomInRange(1, 100);
      if (attacker.getSkillType() == 2) {
         return true;
      }
      // With rolls from 1 to 100 and a hit rate of 75, exactly 75 of the 100 values pass.
      if (roll <= Unit.getHitRate(attacker, defender)) {
         return true;
      }
      return false;
   }

   /**
    * Only the first carried item is checked. Unit.selected changes only when the unit has items,
    * but resetTurn runs in every case.
    */
   public final void applyItem(Unit unit) {
      if (unit != null && unit.items.size() > 0) {
         Unit.selected = unit;
         byte[] entry;
         // An item whose remaining uses dropped to zero is removed with a notice.
         if ((entry = (byte[]) unit.items.elementAt(0)) != null && entry[1] <= 0) {
            Display.showMessage(6, (new StringBuffer()).append(Text.get(entry[0] + 166)).append(Text.get(86)).toString(), 2, 0, 16777215, -1);
            unit.removeItem(entry);
         }
      }

      Unit.resetTurn(unit);
   }
}
