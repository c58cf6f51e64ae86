import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable, CommandListener {

    public static short screenWidth = 128; //屏幕宽 初始设定为128
    public static short screenHeight = 128; //屏幕高 初始设定为128
    public static short centerX; //屏幕中心 X点
    public static int tileSize = 32;
    static Image frameImage;
    static Image frameImage2;
    static Image[] tileImages;
    static Image[] bgFrames;
    static Image[] barImages = new Image[6];
    static Image bgImage;
    static Image cursorImage;
    static Image[] badgeImages;
    static Image backgroundImage2;

    public static final byte[][] animFrames = {{3, 3, 1, 9}, {2, 2, 0, 8}, {7, 7, 5, 9}, {6, 6, 4, 8}, {14, 14, 10, 12}, {13, 13, 10, 11}};
    public static final byte[][] cellLayouts = {{4, 15, 4, 16, 0, 1, 24, 6}, {3, 14, 4, 15, 0, 1, 26, 9}, {0, 9, 0, 10, 0, 0, 24, 4}, {2, 16, 2, 17, 2, 3, 25, 7}};

    public static byte[][] mapData = (byte[][]) null;
    public int frameTick;
    public int menuIndex;
    public int dialogState;
    public long lastTime;
    public static int shakeTimer;
    public static long currentTime;
    public static long flashStartMs;
    public static long flashDurationMs;
    public static boolean inputLocked;
    public static boolean cameraLocked;
    public static byte filterMode;

    public static byte[][] map = (byte[][]) (byte[][]) null;
    public static int mapRows;
    public static int mapCols;
    public static int mapPixelWidth;
    public static int bottomPadding;
    public static int cameraX;
    public static int cameraY;
    public static boolean bannerShaking;
    public static Vector pathCells;
    public static Vector candidateCells = new Vector();
    public static Vector actionQueue = new Vector();
    public static Vector availableItems = new Vector();
    public static boolean dirty;
    public static Vector effectList = new Vector();
    public static boolean isFlashing = false;
    public static byte playerIndex;
    public static int moveDelay;
    public static byte actionState;
    /**
     * -1 in lastCellX and lastCellY means no destination cell was chosen.
     */
    public static int lastCellX = -1;
    public static int lastCellY = -1;


    /**
     * An id of -1 means an empty slot and is ignored. A unit that cannot be found, is not alive,
     * or has HP at or below 0 counts as missing.
     */
    public final boolean anyItemMissing(int firstId, int secondId, int thirdId) {
        boolean missing = false;
        Unit first;
        if (firstId != -1 && ((first = Unit.findUnitById(firstId)) == null || !first.alive || first.currentHp <= 0)) {
            missing = true;
        }

        Unit second;
        if (secondId != -1 && ((second = Unit.findUnitById(secondId)) == null || !second.alive || second.currentHp <= 0)) {
            missing = true;
        }

        Unit third;
        if (thirdId != -1 && ((third = Unit.findUnitById(thirdId)) == null || !third.alive || third.currentHp <= 0)) {
            missing = true;
        }

        return missing;
    }

    /**
     * dirty is cleared only when no living variant-2 unit remains.
     */
    public final boolean allDelivered() {
        int size = Unit.allUnits.size();

        Unit unit;
        for (int idx = 0; idx < size; ++idx) {
            unit = (Unit) Unit.allUnits.elementAt(idx);
            if (unit.alive && unit.variant == 2) {
                return false;
            }
        }

        dirty = false;
        return true;
    }

    /**
     * dirty is cleared only when the unit is gone.
     */
    public final boolean isItemGone(int unitId) {
        Unit unit;
        if ((unit = Unit.findUnitById(unitId)) != null && unit.alive && unit.currentHp > 0) {
            return false;
        } else {
            dirty = false;
            return true;
        }
    }

    public final boolean isFreeFloor(int x, int y) {
        if (Unit.moveUnit.gridX == x && Unit.moveUnit.gridY == y) {
            return true;
        } else {
            // The moving unit's own cell always counts. Any other cell must have a movement value,
            // not the 127 range mark, and be empty.
            return Unit.pendingAction[y][x] > 0 && Unit.pendingAction[y][x] != 127 && Unit.findUnitAt(x, y) == null;
        }
    }

    public final boolean isWalkable(int x, int y) {
        return Unit.findUnitAt(x, y) == null && terrainType(x, y) != 8;
    }


    public final void updatePlayerMove() {
        // Direction keys are read only when the cursor is on a 24-pixel boundary, and one
        // direction is taken per step in the order up, down, left, right. Each move is bounded by
        // the map edges.
        if (Unit.cursor.pixelX % 24 == 0 && Unit.cursor.pixelY % 24 == 0) {
            if (this.isKeyHeld(1) || this.isKeyPressed(1)) { //上
                if (Unit.cursor.gridY > 0) {
                    --Unit.cursor.gridY;
                    inputLocked= true;
                }
            } else if (this.isKeyHeld(2) || this.isKeyPressed(2)) { //下
                if (Unit.cursor.gridY < mapRows - 1) {
                    ++Unit.cursor.gridY;
                    inputLocked= true;
                }
            } else if (this.isKeyHeld(4) || this.isKeyPressed(4)) { //左
                if (Unit.cursor.gridX > 0) {
                    --Unit.cursor.gridX;
                    inputLocked= true;
                }
            } else if ((this.isKeyHeld(8) || this.isKeyPressed(8)) && Unit.cursor.gridX < mapCols - 1) { //右
                ++Unit.cursor.gridX;
                inputLocked= true;
            }
            // inputLocked is always false again by the time this method returns.
            if (inputLocked) {
                inputLocked = false;
            }
        }

        moveToward(Unit.cursor, Unit.cursor.gridX, Unit.cursor.gridY);
    }

    public final void checkItemUnderPlayer() {
        Unit unit;
        if ((unit = Unit.findUnitAt(Unit.cursor.gridX, Unit.cursor.gridY)) != null) {
            Unit.targetUnit = unit;
            cameraLocked = true;
        } else {
            cameraLocked = false;
        }
    }

    public final boolean stepAlongPath(Unit unit, Vector path) {
        if (path != null && path.size() != 0 && unit != null) {
            // The next cell is only taken once the unit sits exactly on a 24-pixel boundary, so a
            // unit never switches cells mid-step. It still returns false after taking the last
            // cell; the caller must also wait for moveToward.
            if (unit.pixelX % 24 == 0 && unit.pixelY % 24 == 0) {
                short[] cell = (short[]) path.firstElement();
                unit.gridX = (byte) cell[0];
                unit.gridY = (byte) cell[1];
                path.removeElement(cell);
                short[] effect;
                (effect = new short[3])[0] = (short) (cell[0] * 24 + 12);
                effect[1] = (short) (cell[1] * 24 + 12);
                effect[2] = 0;
                effectList.addElement(effect);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Moves 12 pixels per call on each axis, so one cell takes two calls. Pixel positions must
     * stay multiples of 12 or the unit will step back and forth around the target. Returns true
     * only if the unit was already on the target when called.
     */
    public final boolean moveToward(Unit unit, int gridX, int gridY) {
        int targetX = gridX * 24;
        int targetY = gridY * 24;

        boolean arrived = true;
        if (targetX != unit.pixelX) {
            if (targetX > unit.pixelX) {
                unit.pixelX += 12;
            } else {
                unit.pixelX -= 12;
            }
            Unit.activeUnit = unit;
            arrived = false;
        }
        if (targetY != unit.pixelY) {
            if (targetY > unit.pixelY) {
                unit.pixelY += 12;
            } else {
                unit.pixelY -= 12;
            }
            Unit.activeUnit = unit;
            arrived = false;
        }
        // Side-0 units are re-sorted on every step while moving.
        if (!arrived && unit.side == 0) {
            Unit.sortUnitHeap();
        }
        return arrived;
    }

    /**
     * Each axis is clamped at the target, so any speed works. The view is recentred on every call.
     */
    public final boolean moveTowardSpeed(Unit unit, int gridX, int gridY, int speedX, int speedY) {
        int targetX = gridX * 24;
        int targetY = gridY * 24;
        boolean arrived = true;
        if (targetX != unit.pixelX) {
            if (targetX > unit.pixelX) {
                unit.pixelX += speedX;
                if (unit.pixelX > targetX) {
                    unit.pixelX = targetX;
                }
            } else {
                unit.pixelX -= speedX;
                if (unit.pixelX < targetX) {
                    unit.pixelX = targetX;
                }
            }
            Unit.activeUnit = unit;
            arrived = false;
        }
        if (targetY != unit.pixelY) {
            if (targetY > unit.pixelY) {
                unit.pixelY += speedY;
                if (unit.pixelY > targetY) {
                    unit.pixelY = targetY;
                }
            } else {
                unit.pixelY -= speedY;
                if (unit.pixelY < targetY) {
                    unit.pixelY = targetY;
                }
            }
            Unit.activeUnit = unit;
            arrived = false;
        }
        centerView(unit.pixelX, unit.pixelY);
        return arrived;
    }

    /**
     * The start time is taken from currentTime, so currentTime must be up to date before this is
     * called.
     */
    public final void startDelay(int duration) {
        bannerShaking = true;
        flashStartMs = currentTime;
        flashDurationMs = duration;
    }


    public static final void showMessage(int sfx) {
        isFlashing = true;
        shakeTimer = sfx;

    }

    /**
     * When the map is wider than the screen, the offset centres on x and is clamped to
     * [screenWidth - mapPixelWidth, 0]. Otherwise the map is centred. For example, with screen
     * 128, map 240, centerX 64 and x 200: 64 - 200 = -136 is clamped to -112.
     */
    public static final int clampViewX(int x)
    {
        int nx;
        if (mapPixelWidth > screenWidth) {
            nx = centerX - x;
            if (nx > 0) {
                nx = 0;
            } else if (nx < screenWidth - mapPixelWidth) {
                nx = screenWidth - mapPixelWidth;
            }
        } else {
            nx = (screenWidth - mapPixelWidth) / 2;
        }
        return (int) nx;
    }

    public static final int clampViewY(int y)
    {
        // The bottom tileSize pixels are left out of the visible height. For example, 128 - 32
        // leaves 96, centred at 48.
        int ah = screenHeight - tileSize;
        int ny;
        if (bottomPadding > ah) {
            ny = (ah >> 1) - y;
            if (ny > 0) {
                ny = 0;
            } else if (ny < ah - bottomPadding) {
                ny = ah - bottomPadding;
            }
        } else {
            ny = (ah - bottomPadding) / 2;
        }
        return (int) ny;
    }

    public static final void centerView(int cx, int cy) {
        cameraX = clampViewX(cx);
        cameraY = clampViewY(cy);
    }

    public static final void fillMap(byte[][] grid, int value) {
        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                grid[row][col] = (byte) value;
            }
        }

    }

    /**
     * Turns range marks back to 0 and keeps movement values. Both loops use mapRows × mapCols, so
     * the grid must be at least that size.
     */
    public static final void clearMarks(byte[][] grid) {
        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                if (grid[row][col] == 127) {
                    grid[row][col] = 0;
                }
            }
        }

    }

    /**
     * Spreads remaining movement outward from (x, y), storing it in the grid. A cell is only
     * rewritten when the new energy is higher, so each cell ends up with the best remaining
     * movement from any route. fromDir is the direction just come from; that neighbour is skipped.
     * Off-map neighbours cost 10000 and blocked ones 1000, so the cost check stops the spread
     * there.
     */
    public static final boolean floodFill(byte[][] grid, int x, int y, int energy, int fromDir, byte bt, boolean isAI) {
        if (energy > grid[y][x]) {
            grid[y][x] = (byte) energy;
            // In AI mode the search stops at the first cell with no unit on it. Otherwise the
            // whole reachable area is filled and false is returned.
            if (isAI && Unit.findUnitAt(x, y) == null) {
                return true;
            } else {
                int cost;
                if (fromDir != 1 && (cost = energy - moveCost(x, y - 1, bt)) >= 0 && floodFill(grid, x, y - 1, cost, 2, bt, isAI) && isAI) {
                    return true;
                } else if (fromDir != 2 && (cost = energy - moveCost(x, y + 1, bt)) >= 0 && floodFill(grid, x, y + 1, cost, 1, bt, isAI) && isAI) {
                    return true;
                } else if (fromDir != 4 && (cost = energy - moveCost(x - 1, y, bt)) >= 0 && floodFill(grid, x - 1, y, cost, 8, bt, isAI) && isAI) {
                    return true;
                } else if (fromDir != 8 && (cost = energy - moveCost(x + 1, y, bt)) >= 0 && floodFill(grid, x + 1, y, cost, 4, bt, isAI) && isAI) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Off-map cells cost 10000 and cells holding a unit the mover can attack cost 1000. Both are
     * more than any byte-held energy, so these cells are never entered. Movement types 8 and 12
     * pay 3 on terrain 6, and types 7 and 11 pay 1 there.
     */
    public static final int moveCost(int x, int y, byte bt) {
        if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
            Unit unit;
            if ((unit = Unit.findUnitAt(x, y)) != null && canAttack(Unit.moveUnit, unit)) {
                return 1000;
            } else {
                byte tt = terrainType(x, y);
                if ((bt == 8 || bt == 12) && tt == 6) {
                    return 3;
                } else {
                    return (bt == 7 || bt == 11) && tt == 6 ? 1 : tileWeight(tt);
                }
            }
        } else {
            return 10000;
        }
    }

    public static final boolean isSpecialTile(int x, int y) {
        return terrainType(x, y) == 7;
    }

    public static final byte terrainType(int gridX, int gridY) {
        byte tile = map[gridY][gridX];
        if (tile == 0) {
            return 4;
        } else if (tile < 3) {
            return 5;
        } else if (tile < 5) {
            return 6;
        } else if (tile == 5) {
            return 7;
        } else if (tile < 10) {
            return 8;
        } else if (tile < 12) {
            return 8;
        } else if (tile < 21) {
            return 8;
        } else if (tile < 30) {
            return 3;
        } else if (tile < 32) {
            return 1;
        } else {
            return (byte) (tile < 35 ? 2 : 8);
        }
    }

    /**
     * Same mapping as terrainType, except that values 10 and 11 give 2 here instead of 8.
     */
    public static final byte terrainTypeOf(int mapData) {
        if (mapData == 0) {
            return 4;
        } else if (mapData < 3) {
            return 5;
        } else if (mapData < 5) {
            return 6;
        } else if (mapData == 5) {
            return 7;
        } else if (mapData < 10) {
            return 8;
        } else if (mapData < 12) {
            return 2;
        } else if (mapData < 21) {
            return 8;
        } else if (mapData < 30) {
            return 3;
        } else if (mapData < 32) {
            return 1;
        } else {
            return (byte) (mapData < 35 ? 2 : 8);
        }
    }

    public static final int surfaceBonus(int bonus) {
        switch (bonus) {
            case 1:
            case 2:
            case 3:
                return 0;
            case 4:
                return 20;
            case 5:
                return 20;
            case 6:
                return 10;
            case 7:
                return 15;
            case 8:
                return 0;
            // Unlisted terrain gives 1, not 0.
            default:
                return 1;
        }
    }

    public static final int tileWeight(byte surface) {
        switch (surface) {
            case 1:
            case 2:
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 2;
            case 7:
                return 2;
            case 8:
                // Terrain 8 costs more than any energy a byte can hold, so it is never entered.
                return 1000;
            default:
                return 1;
        }
    }

    public static final boolean isSpecialStage() {
        return filterMode == 6 || filterMode == 8;
    }

    // 从终点沿可达值最大的相邻格回溯到起点
    public final Vector findPath(int startX, int startY, int endX, int endY) {
        short[] t = new short[] { (short) endX, (short)endY };
        byte b1 = 0;
        byte b2 = 0;
        byte b3 = 0;
        byte b4 = 0;
        Vector p;
        if (startX == endX && startY == endY) {
            (p = new Vector()).addElement(t);
            return p;
        }

        int max;
        if (endY > 0) {
            b1 = Unit.pendingAction[endY - 1][endX];
        }
        if (endY < mapRows - 1) {
            b2 = Unit.pendingAction[endY + 1][endX];
        }

        if (endX > 0) {
            b3 = Unit.pendingAction[endY][endX - 1];
        }

        if (endX < mapCols - 1) {
            b4 = Unit.pendingAction[endY][endX + 1];
        }
        max = Math.max(Math.max(b1, b2), Math.max(b3, b4));
        p = null;
        if (max == b1) {
            p = this.findPath(startX, startY, endX, endY - 1);
        } else if (max == b2) {
            p = this.findPath(startX, startY, endX, endY + 1);
        } else if (max == b3) {
            p = this.findPath(startX, startY, endX - 1, endY);
        } else if (max == b4) {
            p = this.findPath(startX, startY, endX + 1, endY);
        }

        p.addElement(t);
        return p;
    }

    public final boolean hasReachableGoods(Unit unit) { //寻找可使用的物品
        if (unit == null) {
            return false;
        }
        // Both lists are rebuilt from scratch. candidateCells is replaced for each slot, so it
        // ends holding the last slot's result.
        candidateCells.removeAllElements();
        availableItems.removeAllElements();

        for (int slotIdx = 0; slotIdx < unit.actions.size(); slotIdx++) {
            byte[] slot = (byte[]) unit.actions.elementAt(slotIdx);
            if (unit.hasEquipFlag((int) Unit.getWeaponGroup(slot[0])))
               {
                // Spear-type slots ignore range and are available only when isEveryThirdTurn
                // holds.
                if (unit.isSpearType(slot[0])) {
                    if (Unit.isEveryThirdTurn()) {
                        availableItems.addElement(slot);
                    }
                } else {
                    new StringBuffer().append("goodsList=").append(slotIdx).toString();
                    int minRange = Unit.getBaseDefense(slot[0]);
                    int maxRange = Unit.getBaseSpeed(slot[0]);  //记录初始范围信息
                    int weaponType;
                    // Weapon type 2 looks at the same side; everything else looks at the opposite
                    // side.
                    if((weaponType=unit.getWeaponType())==2)
                    {
                        candidateCells = findTargetsInRange(unit, minRange, maxRange, false);//寻找友军
                    }
                    else
                    {
                        candidateCells = findTargetsInRange(unit, minRange, maxRange, true); //寻找敌军
                    }
                    if (candidateCells != null && candidateCells.size() > 0) {
                        availableItems.addElement(slot);
                    }
                }
            }
        }

        return availableItems.size() > 0;
    }

    public final Vector findNeighbors(Unit unit, int gridX, int gridY) {
        Vector ret = new Vector();
        int size = Unit.allUnits.size();

        for (int idx = 0; idx < size; ++idx) {
            Unit other = (Unit) Unit.allUnits.elementAt(idx);
            // Uses Chebyshev distance 1, so diagonal neighbours count.
            if (this.isValidTarget(unit, other, true) && other.alive && Math.abs(other.gridX - gridX) <= 1 && Math.abs(other.gridY - gridY) <= 1) {
                ret.addElement(other);
            }
        }
        return ret;
    }

    public final Vector findTargetsInRange(Unit unit, int minRange, int maxRange, boolean includeEnemies) {
        Vector ret = new Vector();
        int size = Unit.allUnits.size();

        for (int idx = 0; idx < size; ++idx) {
            Unit target = (Unit) Unit.allUnits.elementAt(idx);
            int dist;
            // Uses Manhattan distance, with both ends of the range included.
            if (this.isValidTarget(unit, target, includeEnemies) && target.alive && (dist = Math.abs(target.gridX - unit.gridX) + Math.abs(target.gridY - unit.gridY)) >= minRange && dist <= maxRange) {
                ret.addElement(target);
            }
        }

        return ret;
    }

    /**
     * Variants 0 and 1 are one side and variant 2 is the other. With isAttack the opposite side is
     * matched, otherwise the same side. Any other variant matches nothing.
     */
    public final boolean isValidTarget(Unit from, Unit to, boolean isAttack) {
        if (isAttack) {
            switch (from.variant) {
                case 0:
                    return to.variant == 2;
                case 1:
                    return to.variant == 2;
                case 2:
                    return to.variant != 2;
            }
        } else {
            switch (from.variant) {
                case 0:
                    return to.variant != 2;
                case 1:
                    return to.variant != 2;
                case 2:
                    return to.variant == 2;
            }
        }

        return false;
    }

    /**
     * Same result as isValidTarget with isAttack true.
     */
    public static final boolean canAttack(Unit from, Unit to) {
        switch (from.variant) {
            case 0:
                return to.variant == 2;
            case 1:
                return to.variant == 2;
            case 2:
                return to.variant != 2;
            default:
                return false;
        }
    }

    /**
     * Same result as isValidTarget with isAttack false.
     */
    public static final boolean canRetreat(Unit from, Unit to) {
        switch (from.variant) {
            case 0:
                return to.variant != 2;
            case 1:
                return to.variant != 2;
            case 2:
                return to.variant == 2;
            default:
                return false;
        }
    }

    /**
     * Marks every cell whose Manhattan distance from the centre is between minRange and maxRange
     * with 127. The loops only scan the square clipped to the map. For example, centre (5,5) with
     * range 1..2 marks 12 cells. Cells already above 0 keep their movement value.
     */
    public static final void markRange(byte[][] grid, int centerX, int centerY, int minRange, int maxRange) {
        int left;
        if ((left = centerX - maxRange) < 0) {
            left = 0;
        }
        int top;
        if ((top = centerY - maxRange) < 0) {
            top = 0;
        }
        int right;
        if ((right = centerX + maxRange) >= mapCols) {
            right = mapCols - 1;
        }
        int bottom;
        if ((bottom = centerY + maxRange) >= mapRows) {
            bottom = mapRows - 1;
        }
        for (int x = left; x <= right; ++x) {
            for (int y = top; y <= bottom; ++y) {
                int dist;
                if ((dist = Math.abs(x - centerX) + Math.abs(y - centerY)) >= minRange && dist <= maxRange && grid[y][x] <= 0) {
                    grid[y][x] = 127;
                }
            }
        }

    }

    public final void markReach(byte[][] grid, Unit unit) {
        int minRange = Unit.getBaseDefense(unit.weaponId);
        int maxRange = Unit.getBaseSpeed(unit.weaponId);
        // With statusTimer 2 the unit does not move. Only its own cell and the weapon range around
        // it are marked.
        if(unit.statusTimer == 2) {
            grid[unit.gridY][unit.gridX] = unit.currentMp;
            markRange(grid, unit.gridX, unit.gridY, minRange, maxRange);
        } else {
            // Starting at currentMp + 1 means a cell reached with no movement left still holds 1,
            // which tests as reachable (> 0). For example, with currentMp 3 and three steps of
            // cost 1, the cells hold 3, 2 and 1. A fourth step would leave 0 and is not marked.
            floodFill(grid,unit.gridX,unit.gridY, unit.currentMp+1,-1,unit.jobType,false); //当前移动力范围
          // Weapon range is then marked from every cell the unit can stand on, so the grid shows
          // everything it could hit after moving.
          for (int x = 0; x < mapCols; ++x) {
              for (int y = 0; y < mapRows; ++y) {
                    if (grid[y][x] > 0 && grid[y][x] != 127 && this.isFreeFloor(x, y)) {
                        markRange(grid, x, y, minRange, maxRange);
                    }
                }
            }
        }
    }

    public final Vector findAllies(Unit unit, boolean isAttackOrSide) {
        Vector ret = new Vector();
        int size = Unit.allUnits.size();

        for (int idx = 0; idx < size; ++idx) {
            Unit other = (Unit) Unit.allUnits.elementAt(idx);
            if (this.isValidTarget(unit, other, isAttackOrSide) && other.alive) {
                ret.addElement(other);
            }
        }
        return ret;
    }

    public final void chooseTarget(Unit unit) {
        Unit.moveUnit = unit;
        unit.linkedUnit = null;
        fillMap(Unit.pendingAction, 0);
        this.markReach(Unit.pendingAction, Unit.moveUnit); //记录可移动范围状态
        Vector enemies = findAllies(unit, true);
        Vector allies = findAllies(unit, false);

        // A unit with weapon type 2 picks a damaged ally other than itself. The unit with id 100
        // takes priority; otherwise the one with the lowest current HP is chosen.
        if (unit.getWeaponType() == 2) {
            int lowestHp = 10000;
            int n = allies.size();
            for (int idx = 0; idx < n; ++idx) {
                Unit candidate = (Unit) allies.elementAt(idx);
                if (candidate.unitId != unit.unitId && candidate.currentHp != candidate.maxHp) {
                    if (candidate.unitId == 100) {
                        unit.linkedUnit = candidate;
                        break;
                    }
                    if (candidate.currentHp < lowestHp) {
                        lowestHp = candidate.currentHp;
                        unit.linkedUnit = candidate;
                    }
                }
            }
        } else {
            int found = 0;
            int bestPower = 10000;
            if (!unit.isSpearWeapon()) {
                int n = enemies.size();
                for (int eIdx = 0; eIdx < n; ++eIdx) {
                    Unit enemy = (Unit) enemies.elementAt(eIdx);
                    int power;
                    // A value above 0 here includes the 127 marks, so an enemy counts if it can be
                    // reached by moving or is within weapon range. The enemy with the lowest
                    // computeTotalPower is chosen.
                    if (Unit.pendingAction[enemy.gridY][enemy.gridX] > 0 && (power = Unit.computeTotalPower(enemy)) < bestPower) {
                        bestPower = power;
                        unit.linkedUnit = enemy;
                    }
                }
            }
        }

        // Strips the 127 range marks so only movement values remain for the cell search and
        // findPath.
        clearMarks(Unit.pendingAction);
        // A unit that does not move skips the cell search. It only sets moveDelay when it has a
        // target.
        if (unit.statusTimer == 2)
        {
            fillMap(Unit.pendingAction, 0);
            actionState += 2;
            if (unit.linkedUnit != null) {
                moveDelay = 6;
            }
            return;
        }
        if (unit.linkedUnit == null && unit.getWeaponType() != 2 && !unit.isSpearWeapon())
        {
            // Given the enclosing test, only a nonzero statusTimer gets here.
            if (unit.statusTimer != 0 || unit.getWeaponType() == 2 || unit.isSpearWeapon()) {
                fillMap(Unit.pendingAction, 0);
                return;
            }
            // 无可攻击目标时，向最近的敌人靠近
            int nearestDist = 10000;
            int n = enemies.size();
            for (int eIdx = 0; eIdx < n; ++eIdx) {
                Unit enemy = (Unit) enemies.elementAt(eIdx);
                int dist;
                if ((dist = Math.abs(enemy.gridX - unit.gridX) + Math.abs(enemy.gridY - unit.gridY)) < nearestDist) {
                    nearestDist = dist;
                    unit.linkedUnit = enemy;
                }
            }
            if (unit.linkedUnit == null) {
                return;
            }
            lastCellX = -1;
            lastCellY = -1;
            int closest = 10000;
            for (int x = 0; x < mapCols; ++x) {
                for (int y = 0; y < mapRows; ++y) {
                    int dist;
                    if (Unit.pendingAction[y][x] > 0 && (Unit.moveUnit.gridX == x && Unit.moveUnit.gridY == y || this.isFreeFloor(x, y))
                            && (dist = Math.abs(unit.linkedUnit.gridX - x) + Math.abs(unit.linkedUnit.gridY - y)) < closest) {
                        closest = dist;
                        lastCellX = x;
                        lastCellY = y;
                    }
                }
            }
            unit.linkedUnit = null;
        }
        else
        {
            lastCellX = -1;
            lastCellY = -1;
            int minRange = Unit.getBaseDefense(unit.weaponId);
            int maxRange = Unit.getBaseSpeed(unit.weaponId);
            // Every free cell within weapon range of the target is scored, or every free cell if
            // there is no target. The highest evaluateTileThreat score wins. If no cell qualifies,
            // lastCellX and lastCellY stay at -1.
            int bestScore = -6666;
            int bestMinRange = 0;

            for (int y = 0; y < mapRows; ++y) {
                for (int x = 0; x < mapCols; ++x) {
                    int dist;
                    int score;
                    if (this.isFreeFloor(x, y) && (unit.linkedUnit == null || (dist = Math.abs(x - unit.linkedUnit.gridX) + Math.abs(y - unit.linkedUnit.gridY)) <= maxRange && dist >= minRange)
                            && (score = Unit.evaluateTileThreat(unit, x, y)) > bestScore) {
                        bestScore = score;
                        lastCellX = x;
                        lastCellY = y;
                    }
                }
            }
            new StringBuffer().append("target_gx=").append(lastCellX).toString();
            new StringBuffer().append("target_gy=").append(lastCellY).toString();
        }
        moveDelay = 6;
    }



    public final boolean tryFinishMove() {
        int dx = 0;
        int dy = 0;
        boolean pathDone = this.stepAlongPath(Unit.moveUnit, pathCells); //单位格子格子移动
        // Both the path step and the pixel step run every call. The move is finished only when the
        // path is empty and the unit sits on its cell.
        boolean arrived = this.moveToward(Unit.moveUnit, Unit.moveUnit.gridX, Unit.moveUnit.gridY);
        if (pathDone && arrived) {
            fillMap(Unit.pendingAction, 0);
            return true;
        } else {
            return false;
        }
    }

    public final void selectPlayer(int delay) {
        // An empty queue ends the phase through state 13. Otherwise playerIndex must be a valid
        // index into actionQueue.
        if (actionQueue.size() <= 0) { //数组元素大于防止越界
            this.setState((byte) 13);
            actionState = 0;
        } else {
            Unit.moveUnit = (Unit) actionQueue.elementAt(playerIndex);
            Unit.setActiveUnit(Unit.moveUnit);
            moveDelay = delay;
        }
    }
}
