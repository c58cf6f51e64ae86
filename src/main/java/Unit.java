import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A unit on the board, and the unit rules that Game does not hold itself.
 *
 * The statics are the board: every unit of the stage (allUnits, with an index by id and a copy
 * sorted for drawing), the cursor (a unit of kind KIND_CURSOR that walks the cells like any
 * other), the selected unit, the camera's unit, the movement grid and the state of the map
 * screen's menu. They also hold the party's stock of entries and money, and the arena fight of
 * the camp (opponent, fee, prize, result).
 *
 * Game holds the board rules that read the map: movement costs and the reach (moveCost,
 * floodFill, markReach, findPath), who may attack whom (canAttack, isValidTarget), the order of
 * a fight (runBattleRound, resolveAttack, rollCritical, isInAttackRange), the enemy's choices
 * (chooseTarget), the terrain (terrainType, surfaceBonus) and the save format (saveState,
 * loadState). This class holds the numbers those rules ask for: the unit's stats, the weapon and
 * item tables, hit, critical and damage, experience and level gains, and where a unit stands.
 *
 * Entries are byte[2] {id, uses}. Ids 1..40 are weapons and go to weaponEntries (the one held is
 * weaponId, kept first), ids 41..55 are items and go to itemEntries. Id 0 is no weapon.
 * A cell is 24 pixels; pixelX, pixelY is the top-left corner of the unit's cell.
 */
public class Unit {

    /** A unit on the board. */
    public static final byte KIND_UNIT = 0;
    /** The map cursor. */
    public static final byte KIND_CURSOR = 1;
    /** A story figure that only speaks (see spawnSpecialUnit). */
    public static final byte KIND_SPECIAL = 2;

    /** The player's side; side 1 fights beside it, side 2 is the enemy. */
    public static final byte SIDE_PLAYER = 0;
    public static final byte SIDE_ALLY = 1;
    public static final byte SIDE_ENEMY = 2;

    /** Status bits of statusBits (hasStatus, addStatus, removeStatus take the bit number). */
    public static final byte STATUS_SLEEP = 1;
    public static final byte STATUS_STUN = 2;
    /** The enemy was woken by a stage rule (Game.alertUnits). */
    public static final byte STATUS_ALERTED = 4;
    public static final byte STATUS_GUARD = 5;
    /** The unit has acted in this phase. */
    public static final byte STATUS_ACTED = 7;

    /** Weapon groups: bits of equipMask. Items (ids 41 and up) are group ANY. */
    public static final byte GROUP_SWORD = 1;
    public static final byte GROUP_LANCE = 2;
    public static final byte GROUP_AXE = 4;
    public static final byte GROUP_BOW = 8;
    public static final byte GROUP_MAGIC = 16;
    public static final byte GROUP_STAFF = 32;
    public static final byte GROUP_ANY = 64;

    /** Attack types: 0 close, 1 bow, 2 staff (heals or helps an ally), 3 magic. */
    public static final byte TYPE_CLOSE = 0;
    public static final byte TYPE_BOW = 1;
    public static final byte TYPE_STAFF = 2;
    public static final byte TYPE_MAGIC = 3;

    /** First item id; lower ids are weapons. */
    public static final int FIRST_ITEM = 41;
    /**
     * Length of every per-id table: ids 0..55.
     */
    public static final int ITEM_COUNT = 56;

    /**
     * Bits of FLAGS; one id may carry several.
     */
    private static final byte TWICE = 1;
    private static final byte AREA = 2;
    private static final byte GLOBAL = 4;

    // Per id: group, attack type, might, hit, critical, minimum and maximum range, uses, flags
    // and the first stage whose shop sells it (-1: never). A maximum range of 100 reaches the
    // whole map.
    private static final byte[] GROUP = {
        0, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 8, 8, 8, 8, 8, 8, 8,
        16, 16, 16, 16, 16, 16, 16, 32, 32, 32, 32, 32,
        64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64 };
    private static final byte[] TYPE = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1,
        3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] MIGHT = {
        0, 5, 3, 8, 12, 9, 9, 7, 7, 4, 10, 14, 10, 6, 12, 8, 11, 15, 11, 10, 7, 13, 6, 9, 13, 9,
        10, 5, 5, 5, 8, 10, 13, 12, 13, 11, 10, 20, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] HIT = {
        0, 90, 100, 75, 80, 75, 75, 95, 80, 85, 70, 75, 70, 65, 70, 75, 65, 70, 65, 65, 60, 65,
        85, 70, 75, 75, 70, 85, 65, 90, 80, 85, 80, 60, 90, 70, 100, 100, 100, 100, 100,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] CRIT = {
        0, 0, 5, 0, 0, 0, 30, 10, 0, 5, 0, 0, 0, 0, 5, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 30, 0,
        10, 0, 0, 5, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] MIN_RANGE = {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] MAX_RANGE = {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3,
        2, 2, 2, 2, 2, 2, 100, 1, 1, 1, 1, 1,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] USES = {
        0, 46, 30, 30, 20, 30, 20, 40, 45, 30, 30, 20, 30, 20, 15, 45, 30, 20, 20, 30, 20, 15,
        45, 30, 20, 20, 30, 22, 20, 40, 35, 30, 20, 5, 25, 5, 30, 20, 15, 3, 5,
        3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3 };
    private static final byte[] FLAGS = {
        0, 0, 0, 0, 0, TWICE, 0, 0, 0, 0, 0, 0, TWICE, 0, 0, 0, 0, 0, 0, TWICE, 0, 0, 0, 0, 0,
        0, TWICE, 0, 0, 0, 0, 0, 0, AREA, 0, GLOBAL, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] SHOP_STAGE = {
        -1, 0, 1, 2, 5, -1, 6, -1, 0, 1, 2, 5, -1, 1, 6, 0, 2, 5, 6, -1, 1, -1, 0, 2, 5, 6, -1,
        3, 4, 0, 1, 3, 5, -1, -1, -1, 0, 2, 4, -1, -1,
        0, 3, -1, -1, -1, -1, -1, -1, -1, -1, 5, 5, 6, 1, 2 };
    private static final short[] PRICE = {
        0, 460, 480, 600, 1500, 3000, 1300, 0, 360, 450, 480, 1200, 3000, 400, 1800, 270, 360,
        1000, 1000, 3000, 300, 2000, 540, 720, 1600, 1400, 3000, 1760, 2000, 560, 700, 1200,
        1800, 2500, 0, 0, 600, 1000, 1500, 0, 0,
        300, 900, 2500, 2500, 2500, 2500, 2500, 2500, 2500, 2500, 2500, 2500, 2500, 450, 600 };

    // Items 41..55: 41 heals 10, 42 heals fully, 43..48 add 2 to strength, magic, skill, speed,
    // luck, defense, 49 adds 7 hp, 50 adds 1 move, 51..53 promote (see PROMOTE_ITEM), 54 cures
    // sleep and stun, 55 heals 20.
    private static final int HEAL_SMALL = 41;
    private static final int HEAL_FULL = 42;
    private static final int FIRST_BOOST = 43;
    private static final int HP_BOOST = 49;
    private static final int MOVE_BOOST = 50;
    private static final int FIRST_PROMOTION = 51;
    private static final int LAST_PROMOTION = 53;
    private static final int CURE = 54;
    private static final int HEAL_MEDIUM = 55;
    /** The zero-based level from which a promotion item works. */
    public static final int PROMOTE_LEVEL = 7;
    public static final int MAX_LEVEL = 19;

    /** Staffs: 36 heals 10 plus magic, 37 heals 20 plus magic, 38 cheers (+10 attack, see Game), 39
     * restores an entry's uses, 40 moves an ally. */
    private static final int STAFF_HEAL = 36;
    private static final int STAFF_MEND = 37;

    // Jobs 0..12 (the body sprites): 0 swordsman, 1 lancer, 2 sword master, 3 archer, 4 soldier,
    // 5 axe fighter, 6 mage, 7 winged rider, 8 horseman, 9 priest, 10 thief, 11 winged knight,
    // 12 heavy horseman. Game's moveCost treats jobs 7 and 11 as fliers and 8 and 12 as riders.
    // Base stats at level 0: hp, strength, magic, skill, speed, luck, defense, move.
    private static final byte[][] BASE = {
        { 18, 5, 1, 6, 7, 7, 5, 5 }, { 20, 6, 0, 5, 5, 5, 6, 5 }, { 20, 6, 0, 7, 6, 3, 5, 5 },
        { 17, 5, 0, 6, 5, 4, 4, 5 }, { 20, 6, 0, 3, 3, 2, 6, 5 }, { 24, 7, 0, 3, 4, 2, 4, 5 },
        { 16, 1, 6, 4, 5, 4, 2, 5 }, { 16, 4, 2, 5, 8, 6, 3, 6 }, { 22, 6, 0, 5, 5, 3, 6, 7 },
        { 16, 0, 5, 3, 5, 6, 1, 5 }, { 16, 3, 0, 4, 9, 5, 2, 6 }, { 24, 7, 3, 8, 11, 7, 6, 7 },
        { 28, 9, 1, 8, 8, 5, 9, 8 } };
    // Growth in percent per level: hp, strength, magic, skill, speed, luck, defense.
    private static final byte[][] GROWTH = {
        { 80, 45, 10, 50, 55, 60, 25 }, { 85, 50, 5, 40, 40, 40, 35 }, { 80, 45, 5, 45, 45, 30, 30 },
        { 70, 40, 5, 50, 40, 35, 20 }, { 80, 45, 0, 30, 30, 25, 35 }, { 90, 55, 0, 30, 35, 25, 20 },
        { 55, 10, 55, 40, 40, 30, 15 }, { 60, 35, 15, 45, 60, 50, 15 }, { 80, 45, 5, 40, 40, 30, 30 },
        { 50, 5, 50, 30, 40, 50, 10 }, { 60, 30, 5, 40, 65, 45, 15 }, { 70, 40, 20, 50, 60, 50, 20 },
        { 85, 50, 10, 45, 45, 35, 35 } };
    private static final byte[] JOB_GROUPS = {
        GROUP_SWORD, GROUP_LANCE, GROUP_SWORD, GROUP_BOW, GROUP_LANCE, GROUP_AXE, GROUP_MAGIC,
        GROUP_LANCE, GROUP_SWORD | GROUP_LANCE, GROUP_STAFF, GROUP_SWORD,
        GROUP_LANCE | GROUP_SWORD, GROUP_SWORD | GROUP_LANCE | GROUP_AXE };
    /** The item that promotes a job (0: none) and the job it becomes. */
    private static final byte[] PROMOTE_ITEM = { 51, 0, 0, 0, 53, 0, 0, 52, 51, 0, 0, 0, 0 };
    private static final byte[] PROMOTE_JOB = { 2, 0, 0, 0, 12, 0, 0, 11, 12, 0, 0, 0, 0 };
    /** Row of Game's head-offset table for each job (0..3). */
    private static final byte[] SPRITE_TYPE = { 0, 1, 0, 2, 1, 2, 3, 1, 0, 3, 2, 1, 0 };
    /** Jobs an arena opponent may have: those with an enemy sprite. */
    private static final byte[] ARENA_JOBS = { 2, 4, 5, 6, 7, 8, 10 };
    /** The weapon an arena opponent of each job carries. */
    private static final byte[] JOB_WEAPON = { 1, 8, 1, 22, 8, 15, 29, 8, 1, 36, 1, 8, 1 };

    /** Text.strings index of the party's names (ids 0..8) and of the job titles. */
    public static final int NAME_TEXT = 132;
    public static final int PARTY_SIZE = 9;
    public static final int JOB_TEXT = 141;
    /** Heads head_0..head_7 belong to the party; 8..12 are the generic heads. */
    private static final int OWN_HEADS = 8;
    private static final int PORTRAITS = 6;

    /** Ids from here on are given to units spawned during a stage (cloneUnitAt). */
    private static final int FIRST_CLONE_ID = 111;
    /**
     * The largest byte, so any unitId of 0 or more indexes byId.
     */
    private static final int MAX_ID = 127;
    /** The story figure that spawnSpecialUnit puts in. */
    private static final byte SPECIAL_ID = 19;
    private static final int START_FUNDS = 1000;
    public static final int CELL = 24;

    // ---- the board ----

    /** Every unit of the stage, in load order; saved by Game.saveState. */
    public static Vector allUnits = new Vector();
    /** allUnits sorted by pixelY for drawing (sortUnits). */
    public static Unit[] sortedUnits = new Unit[0];
    /**
     * Index by id, filled by rebuildUnitIndex. It may lag behind allUnits; findUnitById checks it
     * against the list.
     */
    private static Unit[] byId = new Unit[MAX_ID + 1];
    public static Unit cursor = new Unit(KIND_CURSOR);
    /** The unit being moved or acting: the player's choice, or the enemy's unit on its turn. */
    public static Unit selectedUnit;
    /** The unit the camera follows (focusX, focusY); the cursor while it moves. */
    public static Unit cameraUnit;
    /** The unit under the cursor. */
    public static Unit hoveredUnit;
    /** The unit whose line the dialogue box shows, or null for a plain text box. */
    public static Unit speaker;
    /** Remaining movement per cell, [row][column], sized like the map by Game.loadMap. */
    public static byte[][] moveMap;
    /** The map screen's state (Game.setState), and the one it left. */
    public static byte menuMode;
    public static byte previousMenuMode;
    /** A dialogue or text box is open over the board. */
    public static boolean textShown;
    /** Music played when a phase other than the player's begins (Game.buildActionList). */
    public static int phaseMusic = 3;

    // ---- the party ----

    /** The stock: entries held by the party, not by a unit (at most 40, Game checks). */
    public static Vector partyItems = new Vector();
    public static int funds = START_FUNDS;

    // ---- the arena fight of the camp ----

    /** The opponent (createArenaOpponent). */
    public static Unit arenaOpponent;
    /** What the fight costs, what it pays, and the funds to count up to after it. */
    public static int arenaFee;
    public static int arenaPrize;
    public static int fundsTarget;
    /** The party's fighter won. */
    public static boolean arenaWon;

    /**
     * The start of the selected unit's walk, for undoMove; moved says whether there is one to take
     * back.
     */
    private static boolean moved;
    private static int originX;
    private static int originY;

    // ---- one unit ----

    public byte kind;
    public byte unitId;
    public byte side;
    public byte jobType;
    public byte level;
    /** Experience towards the next level, 0..99. */
    public byte experience;
    public short totalExperience;
    public String name = "";
    public String jobTitle = "";
    public byte maxHp;
    public byte currentHp;
    public byte strength;
    public byte magic;
    public byte skill;
    public byte speed;
    public byte luck;
    public byte defense;
    /** The move stat, and the move left this turn (moveRange + 1 feeds Game.floodFill). */
    public byte maxMp;
    public byte moveRange;
    /** Saved with the unit; no rule reads it. */
    public byte moveLeft;
    /** Added to attack until the stage ends; bonus is the last amount added (Game sets both). */
    public byte tempAttack;
    public byte bonus;
    /** The enemy's manner: 0 attacks, 1 waits until something is in reach, 2 holds its cell,
     * 3 never acts (Game.chooseTarget, updateState, alertUnits). */
    public byte aiMode;
    public byte statusBits;
    /** On the board: drawn, blocks cells, can be found and fought. */
    public boolean alive;
    public int equipMask;
    public byte weaponId;
    public Vector weaponEntries = new Vector();
    public Vector itemEntries = new Vector();
    /** The unit this one fights, heals or gives to. */
    public Unit target;
    public byte gridX;
    public byte gridY;
    public int pixelX;
    public int pixelY;
    /** Pose on the fight screen: 0, 1 standing, 2, 3 attacking; -1 no sprite. */
    public byte frame;
    /** Head image (head_N), portrait (portraitsN, -1 none). */
    public byte headId;
    public byte portrait = -1;
    /** The held weapon's image per frame and its x, y offset per frame (Game's tables). */
    public byte[] weaponFrames;
    public byte[] weaponOffsets;

    /**
     * Every other field starts at zero, false or empty; portrait starts at -1.
     */
    public Unit(byte kind) {
        this.kind = kind;
    }

    // ---- the stage's units ----

    /**
     * Reads the stage's units from resource "p" + stage (Game.loadUnitData).
     *
     * Format, big-endian as DataInputStream reads it:
     * <pre>
     * byte count                  number of records
     * count records of:
     *   byte id                   unit id 0..110 (0..8 the party, 0 the hero)
     *   byte side                 0 party, 1 ally, 2 enemy
     *   byte job                  0..12
     *   byte level                zero-based (0 shows as Lv 1)
     *   byte x, byte y            cell: column, row
     *   byte shown                1 on the board from the start, 0 hidden until the stage's
     *                             script shows it (a template for clones stays 0)
     *   byte manner               aiMode: 0 attacks, 1 waits, 2 holds its cell, 3 idle
     *   byte weapons              count, then that many weapon ids (1..40); the first is held
     *   byte items                count, then that many item ids (41..55)
     * </pre>
     * Stats come from the job and the level; uses from the weapon and item tables. A record
     * whose id is already on the list (a party member kept from the last stage) only moves it
     * to x, y and sets shown; the rest of that record is read and ignored.
     */
    public static void readRecordsFrom(DataInputStream in) throws IOException {
        // Unsigned, so 0..255 records. With 0 the index and the drawing order are still rebuilt.
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            byte id = in.readByte();
            byte side = in.readByte();
            byte job = in.readByte();
            byte level = in.readByte();
            byte x = in.readByte();
            byte y = in.readByte();
            // Any nonzero byte means shown.
            boolean shown = in.readByte() != 0;
            byte manner = in.readByte();
            byte[] weapons = new byte[in.readUnsignedByte()];
            // The lists are read in full even when the record's unit already exists, so the stream
            // stays at the start of the next record.
            in.readFully(weapons);
            byte[] items = new byte[in.readUnsignedByte()];
            in.readFully(items);

            // Searched in the list, not the index: the index is only rebuilt after the loop, so
            // units added by earlier records of this call are not in it yet.
            Unit unit = findInList(id);
            if (unit == null) {
                unit = create(id, side, job, level);
                unit.aiMode = manner;
                for (int k = 0; k < weapons.length; k++) {
                    unit.weaponEntries.addElement(newEntry(weapons[k]));
                }
                for (int k = 0; k < items.length; k++) {
                    unit.itemEntries.addElement(newEntry(items[k]));
                }
                // weaponId is still 0, so the first weapon the job may use is held and moved to
                // the front.
                chooseWeapon(unit, false);
                allUnits.addElement(unit);
            }
            // For a unit kept from the last stage this is all the record changes: shown and the
            // cell below.
            unit.alive = shown;
            setUnitPosition(unit, x, y);
        }
        // One rebuild for all records. setUnitPosition has already sorted after each unit.
        rebuildUnitIndex();
        sortUnits();
    }

    /** A new unit of the board with the stats of job at level. */
    private static Unit create(byte id, byte side, byte job, byte level) {
        Unit unit = new Unit(KIND_UNIT);
        unit.unitId = id;
        unit.side = side;
        // An out-of-range job becomes job 0, so the table rows below always exist. level is taken
        // as read.
        unit.jobType = job(job);
        unit.level = level;
        unit.frame = 0;
        byte[] base = BASE[unit.jobType];
        byte[] growth = GROWTH[unit.jobType];
        unit.maxHp = grown(base[0], growth[0], level);
        unit.strength = grown(base[1], growth[1], level);
        unit.magic = grown(base[2], growth[2], level);
        unit.skill = grown(base[3], growth[3], level);
        unit.speed = grown(base[4], growth[4], level);
        unit.luck = grown(base[5], growth[5], level);
        unit.defense = grown(base[6], growth[6], level);
        unit.maxMp = base[7];
        // The unit starts with its full move.
        unit.moveRange = unit.maxMp;
        unit.currentHp = unit.maxHp;
        // GROUP_ANY is always added, so items count as equippable by group.
        unit.equipMask = JOB_GROUPS[unit.jobType] | GROUP_ANY;
        unit.alive = true;
        unit.updateName();
        unit.updateJobName(unit.jobType);
        assignIcons(unit);
        return unit;
    }

    private static byte grown(int base, int growth, int level) {
        // Integer division truncates. Job 0's hp at level 5: 18 + 80 * 5 / 100 = 22. Values above
        // 127 are held at 127 so the byte cast cannot wrap.
        int value = base + growth * level / 100;
        return (byte) (value > 127 ? 127 : value);
    }

    private static byte job(int job) {
        // Clamps so that BASE, GROWTH and the per-job tables are never indexed out of range.
        return (byte) (job < 0 || job >= BASE.length ? 0 : job);
    }

    private static byte[] newEntry(int id) {
        // Uses come from the table; an unknown id gets 0 uses.
        return new byte[] { (byte) id, (byte) defaultUses(id) };
    }

    /** Rebuilds the index by id after units were added to or removed from allUnits. */
    public static void rebuildUnitIndex() {
        // Cleared first, so a unit that left allUnits keeps no slot.
        for (int i = 0; i < byId.length; i++) {
            byId[i] = null;
        }
        for (int i = 0; i < allUnits.size(); i++) {
            Unit unit = (Unit) allUnits.elementAt(i);
            // The arena opponent has id -1 and is skipped. A byte id is at most 127 = MAX_ID, so
            // the slot is always in range. With duplicate ids, the later unit in the list wins.
            if (unit.unitId >= 0) {
                byId[unit.unitId] = unit;
            }
        }
    }

    /** The unit of the stage with this id, or null. */
    public static Unit findUnitById(int id) {
        if (id < 0 || id > MAX_ID) {
            return null;
        }
        Unit unit = byId[id];
        // The id check catches a slot whose unit has since taken another id. The list scan finds
        // units added after the last rebuild, such as clones.
        if (unit != null && unit.unitId == id) {
            return unit;
        }
        return findInList(id);
    }

    private static Unit findInList(int id) {
        for (int i = 0; i < allUnits.size(); i++) {
            Unit unit = (Unit) allUnits.elementAt(i);
            if (unit.unitId == id) {
                return unit;
            }
        }
        return null;
    }

    /** The unit on the board at cell x, y, or null. Hidden units do not count. */
    public static Unit findUnitAt(int x, int y) {
        for (int i = 0; i < allUnits.size(); i++) {
            Unit unit = (Unit) allUnits.elementAt(i);
            // Hidden units, the cursor and story figures never block a cell or get found. The
            // first match in list order wins.
            if (unit.alive && unit.kind == KIND_UNIT && unit.gridX == x && unit.gridY == y) {
                return unit;
            }
        }
        return null;
    }

    /** Sorts the units into sortedUnits by their feet, so lower units are drawn over higher. */
    public static void sortUnits() {
        int count = allUnits.size();
        // Reallocated only when the count changes; otherwise overwritten in place.
        if (sortedUnits.length != count) {
            sortedUnits = new Unit[count];
        }
        for (int i = 0; i < count; i++) {
            Unit unit = (Unit) allUnits.elementAt(i);
            int j = i - 1;
            // Insertion sort over the part of sortedUnits filled this pass. drawsAfter is strict,
            // so units on the same pixel keep their list order.
            while (j >= 0 && drawsAfter(sortedUnits[j], unit)) {
                sortedUnits[j + 1] = sortedUnits[j];
                j--;
            }
            sortedUnits[j + 1] = unit;
        }
    }

    private static boolean drawsAfter(Unit a, Unit b) {
        // On the same row the unit further left is drawn first.
        return a.pixelY > b.pixelY || a.pixelY == b.pixelY && a.pixelX > b.pixelX;
    }

    /**
     * Puts a copy of template on cell x, y with a free id, shown and unhurt, and returns it
     * (null when template is null or no id is free). Game rebuilds the index afterwards.
     */
    public static Unit cloneUnitAt(Unit template, int x, int y) {
        if (template == null) {
            return null;
        }
        int id = freeCloneId();
        if (id < 0) {
            return null;
        }
        Unit unit = new Unit(KIND_UNIT);
        unit.unitId = (byte) id;
        unit.side = template.side;
        unit.jobType = template.jobType;
        unit.level = template.level;
        unit.maxHp = template.maxHp;
        // A clone starts unhurt whatever the template's hp, with full move rather than the
        // template's move left.
        unit.currentHp = template.maxHp;
        unit.strength = template.strength;
        unit.magic = template.magic;
        unit.skill = template.skill;
        unit.speed = template.speed;
        unit.luck = template.luck;
        unit.defense = template.defense;
        unit.maxMp = template.maxMp;
        unit.moveRange = template.maxMp;
        unit.aiMode = template.aiMode;
        unit.equipMask = template.equipMask;
        unit.name = template.name;
        unit.jobTitle = template.jobTitle;
        unit.headId = template.headId;
        unit.portrait = template.portrait;
        // Fresh entries at full uses, so a clone's uses are its own and wear nothing from the
        // template.
        for (int i = 0; i < template.weaponEntries.size(); i++) {
            unit.weaponEntries.addElement(newEntry(((byte[]) template.weaponEntries.elementAt(i))[0]));
        }
        for (int i = 0; i < template.itemEntries.size(); i++) {
            unit.itemEntries.addElement(newEntry(((byte[]) template.itemEntries.elementAt(i))[0]));
        }
        chooseWeapon(unit, false);
        unit.alive = true;
        // Added before positioning, so the sort in setUnitPosition includes it. The index is left
        // to the caller.
        allUnits.addElement(unit);
        setUnitPosition(unit, x, y);
        return unit;
    }

    /** A free id from FIRST_CLONE_ID up; a fallen clone gives its id back. */
    private static int freeCloneId() {
        // From the top down: the first unused id from MAX_ID towards FIRST_CLONE_ID.
        for (int id = MAX_ID; id >= FIRST_CLONE_ID; id--) {
            if (findInList(id) == null) {
                return id;
            }
        }
        // Every id from FIRST_CLONE_ID to MAX_ID is taken, so old is never null here. A unit off
        // the board gives up its id and leaves allUnits; until the index is rebuilt, findUnitById
        // can still return the removed unit for that id.
        for (int id = MAX_ID; id >= FIRST_CLONE_ID; id--) {
            Unit old = findInList(id);
            if (!old.alive) {
                allUnits.removeElement(old);
                return id;
            }
        }
        return -1;
    }

    /**
     * Puts the story figure (id 19, kind) in at cell x, y unless it is there. It only speaks:
     * it is not shown, and Game.showDialog lets id 19 speak while not shown.
     */
    public static void spawnSpecialUnit(int x, int y, byte kind) {
        Unit unit = findUnitById(SPECIAL_ID);
        if (unit == null) {
            unit = create(SPECIAL_ID, SIDE_ALLY, (byte) 0, (byte) 0);
            allUnits.addElement(unit);
            // Rebuilt so the next findUnitById hits the slot at once.
            rebuildUnitIndex();
        }
        // kind is set after create, which made a board unit. With any kind but KIND_UNIT,
        // findUnitAt skips it and it is not sorted.
        unit.kind = kind;
        // create showed it; the figure is put back off the board.
        unit.alive = false;
        setUnitPosition(unit, x, y);
    }

    /**
     * An opponent for the arena fight of the camp, near fighter's level, not on the board. Sets
     * the fee (stage) and the prize (arenaPrize).
     */
    public static Unit createArenaOpponent(Unit fighter) {
        // The fighter's level plus Game's random offset, kept in 0..MAX_LEVEL.
        int level = (fighter == null ? 0 : fighter.level) + Game.randomInRange(-1, 2);
        if (level < 0) {
            level = 0;
        } else if (level > MAX_LEVEL) {
            level = MAX_LEVEL;
        }
        byte job = ARENA_JOBS[Game.randomInRange(0, ARENA_JOBS.length - 1)];
        // Id -1: named by its job, a generic head, no portrait, and never in allUnits or the
        // index.
        Unit unit = create((byte) -1, SIDE_ENEMY, job, (byte) level);
        unit.weaponEntries.addElement(newEntry(JOB_WEAPON[job]));
        // Without this weaponId stays 0. Every job in ARENA_JOBS may use the weapon JOB_WEAPON
        // gives it.
        chooseWeapon(unit, true);
        // Levels are zero-based, hence the +1: level 4 costs 500 and pays 1000.
        arenaFee = 100 * (level + 1);
        arenaPrize = 2 * arenaFee;
        return unit;
    }

    /** Back to full hp and on the board (after the arena fight). */
    public static void revive(Unit unit) {
        if (unit == null) {
            return;
        }
        unit.currentHp = unit.maxHp;
        unit.alive = true;
        unit.frame = 0;
    }

    // ---- positions, cursor and camera ----

    /** Recomputes the pixel position from the cell. */
    public static void updateScreenPosition(Unit unit) {
        // Cell 3 is at pixel 72.
        unit.pixelX = unit.gridX * CELL;
        unit.pixelY = unit.gridY * CELL;
    }

    /** Puts unit on cell x, y at once. */
    public static void setUnitPosition(Unit unit, int x, int y) {
        if (unit == null) {
            return;
        }
        // Cells are stored as bytes, so x and y must stay within -128..127.
        unit.gridX = (byte) x;
        unit.gridY = (byte) y;
        updateScreenPosition(unit);
        // Only board units change the drawing order.
        if (unit.kind == KIND_UNIT) {
            sortUnits();
        }
    }

    /** Puts the cursor on cell x, y at once. */
    public static void moveCursor(int x, int y) {
        setUnitPosition(cursor, x, y);
    }

    /** Gives the camera to unit and puts the cursor on it (a unit on the board only). */
    public static void setCameraUnit(Unit unit) {
        cameraUnit = unit;
        // The camera takes unit even when it is null or hidden; the cursor moves only to a unit on
        // the board.
        if (unit != null && unit.kind == KIND_UNIT && unit.alive) {
            moveCursor(unit.gridX, unit.gridY);
        }
    }

    /** The pixel the camera centres on: the middle of the active unit's cell, else the cursor's. */
    public static int focusX() {
        Unit unit = cameraUnit != null ? cameraUnit : cursor;
        // Cell 2 gives 48 + 12 = 60, the middle of the cell.
        return unit.pixelX + CELL / 2;
    }

    public static int focusY() {
        Unit unit = cameraUnit != null ? cameraUnit : cursor;
        return unit.pixelY + CELL / 2;
    }

    /** The selected unit starts walking from x, y; undoMove takes it back there. */
    public static void markOrigin(int x, int y) {
        // One step of undo: a second markOrigin overwrites the first.
        originX = x;
        originY = y;
        moved = true;
    }

    /** The selected unit stays where it is: nothing to take back. */
    public static void confirmMove() {
        moved = false;
    }

    public static boolean hasMoved() {
        return moved;
    }

    /** Takes unit back to where its walk started. */
    public static void undoMove(Unit unit) {
        if (moved && unit != null) {
            setUnitPosition(unit, originX, originY);
            moveCursor(originX, originY);
        }
        // Cleared even without a unit, so a second undo does nothing.
        moved = false;
    }

    // ---- stages, battles and phases ----

    /** Ready for a battle (Game's screen 10): every unit rested, the cursor on the hero. */
    public static void prepare(boolean newBattle) {
        for (int i = 0; i < allUnits.size(); i++) {
            Unit unit = (Unit) allUnits.elementAt(i);
            // Only a new battle clears statuses; a resumed one keeps sleep, stun, acted and
            // alerted. Hp is left as it is.
            if (newBattle) {
                unit.statusBits = 0;
            }
            unit.moveRange = unit.maxMp;
            unit.target = null;
            unit.frame = 0;
            // Snaps any unit caught between cells back onto its cell.
            updateScreenPosition(unit);
        }
        clearSelection();
        // Id 0 is the hero.
        Unit hero = findUnitById(0);
        if (hero != null) {
            setCameraUnit(hero);
        } else {
            moveCursor(0, 0);
        }
        sortUnits();
    }

    private static void clearSelection() {
        selectedUnit = null;
        cameraUnit = null;
        hoveredUnit = null;
        speaker = null;
        textShown = false;
        menuMode = 0;
        previousMenuMode = 0;
        moved = false;
    }

    /**
     * Ends a battle (Game.advanceStage, restartStage): every unit healed and rested, and the
     * selection dropped. With clearAll (Game.loadState) the units and the stock go too.
     */
    public static void resetWorld(boolean clearAll) {
        if (clearAll) {
            // With the list emptied, the loop below touches nothing.
            allUnits.removeAllElements();
            partyItems.removeAllElements();
        }
        for (int i = 0; i < allUnits.size(); i++) {
            Unit unit = (Unit) allUnits.elementAt(i);
            unit.currentHp = unit.maxHp;
            unit.moveRange = unit.maxMp;
            unit.statusBits = 0;
            unit.tempAttack = 0;
            unit.bonus = 0;
            unit.target = null;
            unit.frame = 0;
            // Every unit left in the list comes back on the board, including those hidden until
            // now.
            unit.alive = true;
        }
        clearSelection();
        arenaOpponent = null;
        // Needed after the list was emptied, or the index would keep the old units.
        rebuildUnitIndex();
        sortUnits();
    }

    /** A new game: no units, no stock, the starting funds (Game.resetGame). */
    public static void resetAll(boolean newGame) {
        resetWorld(true);
        // Without newGame the funds are left as they are.
        if (newGame) {
            funds = START_FUNDS;
        }
        arenaFee = 0;
        arenaPrize = 0;
        fundsTarget = 0;
        arenaWon = false;
        // After resetWorld, so the cursor starts at the map's corner with nothing selected.
        moveCursor(0, 0);
    }

    /** A phase begins (Game.buildActionList): with newPhase, no unit counts as having acted. */
    public static void clearActed(boolean newPhase) {
        // With newPhase false nothing changes.
        if (!newPhase) {
            return;
        }
        for (int i = 0; i < allUnits.size(); i++) {
            ((Unit) allUnits.elementAt(i)).removeStatus(STATUS_ACTED);
        }
    }

    /**
     * After the unit's side ends its phase, or after the unit fought: its move is back, and
     * sleep, stun and guard wear off. Whether it has acted stays as it is.
     */
    public static void resetTurn(Unit unit) {
        if (unit == null) {
            return;
        }
        // STATUS_ACTED and STATUS_ALERTED are not touched.
        unit.moveRange = unit.maxMp;
        unit.removeStatus(STATUS_SLEEP);
        unit.removeStatus(STATUS_STUN);
        unit.removeStatus(STATUS_GUARD);
    }

    /** True on every third turn (Game.stageTurn counts the turns). */
    public static boolean isEveryThirdTurn() {
        // True when stageTurn is 0, 3, 6 and so on.
        return Game.stageTurn % 3 == 0;
    }

    // ---- statuses ----

    public boolean hasStatus(int status) {
        // status is a bit number, not a mask: STATUS_GUARD (5) tests the value 32. Only numbers
        // 0..7 fit in statusBits.
        return (statusBits & (1 << status)) != 0;
    }

    public void addStatus(int status) {
        statusBits = (byte) (statusBits | (1 << status));
    }

    public void removeStatus(int status) {
        // Bit 7 (STATUS_ACTED) is the byte's sign bit. The int mask and the cast back still leave
        // the other seven bits as they were.
        statusBits = (byte) (statusBits & ~(1 << status));
    }

    public boolean isAsleep() {
        return hasStatus(STATUS_SLEEP);
    }

    public boolean isStunned() {
        return hasStatus(STATUS_STUN);
    }

    /** Guarding adds 3 to defense until the unit's side ends its phase. */
    public void setGuard(boolean on) {
        if (on) {
            addStatus(STATUS_GUARD);
        } else {
            removeStatus(STATUS_GUARD);
        }
    }

    /** The stage's named enemies (ids 96..100), whose first fight starts a line of dialogue. */
    public boolean isStoryUnit() {
        return unitId >= 96 && unitId <= 100;
    }

    public void setAnimFrame(int frame) {
        this.frame = (byte) frame;
    }

    // ---- names and pictures ----

    /** The party's own names; every other unit is called by its job. */
    public void updateName() {
        // Ids 0..8 map to text 132..140; the job titles follow at JOB_TEXT = 141.
        if (unitId >= 0 && unitId < PARTY_SIZE) {
            name = text(NAME_TEXT + unitId);
        } else {
            name = text(JOB_TEXT + job(jobType));
        }
    }

    public void updateJobName(int job) {
        jobTitle = text(JOB_TEXT + job(job));
    }

    private static String text(int index) {
        // A missing table or entry gives "" instead of an exception.
        if (Text.strings == null || index < 0 || index >= Text.strings.length || Text.strings[index] == null) {
            return "";
        }
        return Text.strings[index];
    }

    /** Head: the party's own heads, else a generic one by job. Portrait: ids 0..5 only. */
    public static void assignIcons(Unit unit) {
        // Id 8 is in the party by name but not by head, so it gets a generic head.
        if (unit.unitId >= 0 && unit.unitId < OWN_HEADS) {
            unit.headId = unit.unitId;
        } else {
            // Generic heads 8..12 repeat every five jobs: job 7 gets 8 + 2 = 10.
            unit.headId = (byte) (OWN_HEADS + job(unit.jobType) % 5);
        }
        unit.portrait = unit.unitId >= 0 && unit.unitId < PORTRAITS ? unit.unitId : -1;
    }

    /** The row of Game's head-offset table for the unit's body (0..3). */
    public static int getSpriteType(Unit unit) {
        return SPRITE_TYPE[job(unit.jobType)];
    }

    /** The held weapon's frames and offsets from Game's tables; none for magic, staffs, no weapon. */
    public static void updateWeaponSprites(Unit unit) {
        int frames;
        int offsets;
        // Magic, staffs, items and id 0 fall to default and draw no weapon.
        switch (getWeaponGroup(unit.weaponId)) {
            case GROUP_SWORD:
                frames = 0;
                offsets = 0;
                break;
            case GROUP_LANCE:
                frames = 2;
                offsets = 1;
                break;
            case GROUP_AXE:
                frames = 1;
                offsets = 2;
                break;
            case GROUP_BOW:
                frames = 4;
                offsets = 3;
                break;
            default:
                unit.weaponFrames = null;
                unit.weaponOffsets = null;
                return;
        }
        unit.weaponFrames = Game.weaponFrameSets[frames];
        unit.weaponOffsets = Game.weaponOffsetSets[offsets];
    }

    // ---- the weapon and item tables ----

    private static boolean known(int id) {
        // Ids 0..55; id 0 is a real row of zeros. Each getter gives 0 for any other id, so callers
        // need no range check.
        return id >= 0 && id < ITEM_COUNT;
    }

    public static int getPrice(int id) {
        return known(id) ? PRICE[id] : 0;
    }

    public static int defaultUses(int id) {
        return known(id) ? USES[id] : 0;
    }

    public static byte getWeaponGroup(int id) {
        return known(id) ? GROUP[id] : 0;
    }

    public static int minRange(int id) {
        return known(id) ? MIN_RANGE[id] : 0;
    }

    public static int maxRange(int id) {
        return known(id) ? MAX_RANGE[id] : 0;
    }

    public static int getMight(int id) {
        return known(id) ? MIGHT[id] : 0;
    }

    public static int getWeaponHit(int id) {
        return known(id) ? HIT[id] : 0;
    }

    public static int getWeaponCrit(int id) {
        return known(id) ? CRIT[id] : 0;
    }

    private static boolean hasFlag(int id, int flag) {
        return known(id) && (FLAGS[id] & flag) != 0;
    }

    /** The shop's goods for a stage: each entry sold from that stage on, or every entry. */
    public static Vector getShopGoods(int stageIndex, boolean everything) {
        Vector goods = new Vector();
        // Starts at 1, so id 0 is never sold. A stage of -1 sells only with everything set. Each
        // good is a new entry at full uses.
        for (int id = 1; id < ITEM_COUNT; id++) {
            if (everything || SHOP_STAGE[id] >= 0 && SHOP_STAGE[id] <= stageIndex) {
                goods.addElement(newEntry(id));
            }
        }
        return goods;
    }

    /** Buys one entry of id into the stock (Game takes the price). */
    public static void buyEntry(int id) {
        // No limit or price here.
        partyItems.addElement(newEntry(id));
    }

    /** Puts entry back into the stock and returns its row there, or -1 for none. */
    public static byte returnToStock(byte[] entry) {
        if (entry == null) {
            return -1;
        }
        // The same array goes into the stock, not a copy. The row fits in a byte while the stock
        // stays small.
        partyItems.addElement(entry);
        return (byte) (partyItems.size() - 1);
    }

    // ---- the unit's weapons and items ----

    public boolean hasEquipFlag(int group) {
        return (equipMask & group) != 0;
    }

    /** 0 close, 1 bow, 2 staff, 3 magic: the held weapon's kind of attack. */
    public int getAttackType() {
        // With no weapon (id 0) the type is close.
        return known(weaponId) ? TYPE[weaponId] : TYPE_CLOSE;
    }

    /** The held weapon strikes twice. */
    public boolean attacksTwice() {
        return hasFlag(weaponId, TWICE);
    }

    /** The held weapon also strikes the cells around its target. */
    public boolean hitsArea() {
        return hasFlag(weaponId, AREA);
    }

    /** The held weapon strikes every enemy at once (every third turn, see Game). */
    public boolean hasGlobalWeapon() {
        return isGlobalWeapon(weaponId);
    }

    /** Weapon id strikes every enemy at once. */
    public boolean isGlobalWeapon(int id) {
        return hasFlag(id, GLOBAL);
    }

    /**
     * Holds entry's weapon: it must be a weapon of a group the unit may use, with uses left.
     * The entry moves to the front of weaponEntries. Returns whether it is held.
     */
    public static boolean equipWeapon(byte[] entry, Unit unit) {
        if (entry == null || unit == null) {
            return false;
        }
        int id = entry[0];
        // entry[0] is signed, so an id above 127 reads negative and is refused along with 0, items
        // and used-up weapons.
        if (id <= 0 || id >= FIRST_ITEM || entry[1] <= 0 || !unit.hasEquipFlag(getWeaponGroup(id))) {
            return false;
        }
        // Only an entry already among the unit's weapons is moved to the front. An entry from
        // elsewhere is held by its id but not added to weaponEntries.
        if (unit.weaponEntries.removeElement(entry)) {
            unit.weaponEntries.insertElementAt(entry, 0);
        }
        unit.weaponId = (byte) id;
        updateWeaponSprites(unit);
        return true;
    }

    /**
     * Picks the weapon to hold: the held one while it still may be held, else the first that
     * may. For a fight, a staff gives way to a weapon that attacks.
     */
    public static void chooseWeapon(Unit unit, boolean forFight) {
        if (unit == null) {
            return;
        }
        byte[] held = null;
        byte[] first = null;
        byte[] firstAttack = null;
        for (int i = 0; i < unit.weaponEntries.size(); i++) {
            byte[] entry = (byte[]) unit.weaponEntries.elementAt(i);
            // Same test as equipWeapon, so any pick passes it: id 1..40, uses left, and a group
            // the unit may use.
            if (entry[0] <= 0 || entry[0] >= FIRST_ITEM || entry[1] <= 0
                    || !unit.hasEquipFlag(getWeaponGroup(entry[0]))) {
                continue;
            }
            // The held weapon is matched by id; with two entries of that id, the first counts.
            if (held == null && entry[0] == unit.weaponId) {
                held = entry;
            }
            if (first == null) {
                first = entry;
            }
            if (firstAttack == null && TYPE[entry[0]] != TYPE_STAFF) {
                firstAttack = entry;
            }
        }
        byte[] pick = held != null ? held : first;
        // A staff gives way only if a weapon that attacks exists; a unit with nothing but staffs
        // keeps its staff.
        if (forFight && firstAttack != null && (pick == null || TYPE[pick[0]] == TYPE_STAFF)) {
            pick = firstAttack;
        }
        // With nothing the unit may hold, it fights bare: weaponId 0 has no might, hit or sprite.
        if (pick == null || !equipWeapon(pick, unit)) {
            unit.weaponId = 0;
            updateWeaponSprites(unit);
        }
    }

    public void addWeaponEntry(byte[] entry) {
        weaponEntries.addElement(entry);
        // Only when nothing is held. A new weapon never replaces the one held.
        if (weaponId == 0) {
            chooseWeapon(this, false);
        }
    }

    public void addItemEntry(byte[] entry) {
        itemEntries.addElement(entry);
    }

    /** Takes entry (weapon or item) off the unit; a held weapon is replaced by the next. */
    public void removeItem(byte[] entry) {
        // removeElement compares arrays by identity, so entry must be the very array held in the
        // list; an equal copy is not found. An entry in neither list is ignored.
        if (!weaponEntries.removeElement(entry)) {
            itemEntries.removeElement(entry);
            return;
        }
        // Removing any entry with the held id chooses again; another entry with the same id is
        // held again if it may be.
        if (entry[0] == weaponId) {
            chooseWeapon(this, false);
        }
    }

    /** Item id would do something now (weapons are held, not used). */
    public boolean canUse(int id) {
        // Healing items only work on a hurt unit.
        if (id == HEAL_SMALL || id == HEAL_FULL || id == HEAL_MEDIUM) {
            return currentHp < maxHp;
        }
        if (id >= FIRST_BOOST && id <= MOVE_BOOST) {
            return true;
        }
        if (id >= FIRST_PROMOTION && id <= LAST_PROMOTION) {
            // Level 7 is zero-based (shown as Lv 8), and the item must match the unit's job.
            return level >= PROMOTE_LEVEL && canEquip(id);
        }
        if (id == CURE) {
            return isAsleep() || isStunned();
        }
        return false;
    }

    /** A weapon of a group the unit may use, or the promotion item of the unit's job. */
    public boolean canEquip(int id) {
        if (id > 0 && id < FIRST_ITEM) {
            return hasEquipFlag(getWeaponGroup(id));
        }
        // Jobs without a promotion have 0 here, and 0 is never in 51..53.
        return id >= FIRST_PROMOTION && id <= LAST_PROMOTION && PROMOTE_ITEM[job(jobType)] == id;
    }

    /** Uses entry: a weapon is held, an item takes effect and loses a use. */
    public boolean useItem(byte[] entry) {
        if (entry == null) {
            return false;
        }
        int id = entry[0];
        // Weapons and id 0 go to equipWeapon; holding spends no use.
        if (id < FIRST_ITEM) {
            return equipWeapon(entry, this);
        }
        // canUse is asked again, so a call made without checking first does nothing.
        if (entry[1] <= 0 || !canUse(id)) {
            return false;
        }
        switch (id) {
            case HEAL_SMALL:
                heal(10);
                break;
            case HEAL_MEDIUM:
                heal(20);
                break;
            case HEAL_FULL:
                heal(maxHp);
                break;
            case FIRST_BOOST:
                strength += 2;
                break;
            case FIRST_BOOST + 1:
                magic += 2;
                break;
            case FIRST_BOOST + 2:
                skill += 2;
                break;
            case FIRST_BOOST + 3:
                speed += 2;
                break;
            case FIRST_BOOST + 4:
                luck += 2;
                break;
            case FIRST_BOOST + 5:
                defense += 2;
                break;
            case HP_BOOST:
                // maxHp rises before the heal so the 7 can fill the new room. At 20/20 the unit
                // ends at 27/27.
                maxHp += 7;
                heal(7);
                break;
            case MOVE_BOOST:
                maxMp += 1;
                moveRange += 1;
                break;
            case CURE:
                removeStatus(STATUS_SLEEP);
                removeStatus(STATUS_STUN);
                break;
            // Only 51..53 get here, since canUse refuses every other id.
            default:
                promote();
                break;
        }
        // The use is spent after the effect, and the entry leaves the list at 0 uses.
        entry[1]--;
        if (entry[1] <= 0) {
            itemEntries.removeElement(entry);
        }
        return true;
    }

    private void heal(int amount) {
        int hp = currentHp + amount;
        // Never above maxHp: heal(maxHp) fills to the top.
        currentHp = (byte) (hp > maxHp ? maxHp : hp);
    }

    /** The promoted job: its title, its weapons added, a little stronger. */
    private void promote() {
        int job = job(jobType);
        if (PROMOTE_ITEM[job] == 0) {
            return;
        }
        jobType = PROMOTE_JOB[job];
        // Adds the new job's groups to the old ones. The held weapon stays, and level and stats
        // are not recomputed from BASE.
        equipMask |= JOB_GROUPS[jobType];
        // Same order as the hp boost: the new maximum first, then the heal into it.
        maxHp += 5;
        heal(5);
        strength += 2;
        magic += 1;
        skill += 2;
        speed += 2;
        defense += 2;
        maxMp += 1;
        // Move left rises too, so the extra cell counts this turn.
        moveRange += 1;
        updateJobName(jobType);
        updateWeaponSprites(this);
    }

    /** After a level-up a sword master (job 2) may take a guard; else a promotion item held at its level acts by itself. */
    public boolean hasLevelUpAction(boolean afterLevelUp) {
        // && binds before ||: this is (after a level-up and a sword master) or (a usable promotion
        // item is held), and the second part holds with or without a level-up.
        return afterLevelUp && jobType == 2 || findPromotionItem() >= 0;
    }

    /** Index in itemEntries of the item hasLevelUpAction found, or -1. */
    public int findPromotionItem() {
        for (int i = 0; i < itemEntries.size(); i++) {
            byte[] entry = (byte[]) itemEntries.elementAt(i);
            // canUse also checks level and job, so this finds only an item the unit can use now.
            if (entry[0] >= FIRST_PROMOTION && entry[0] <= LAST_PROMOTION && entry[1] > 0 && canUse(entry[0])) {
                return i;
            }
        }
        return -1;
    }

    // ---- fighting numbers ----

    /** Defense bonus of the unit's cell on the map; none in the arena or off the map. */
    private static int terrainBonus(Unit unit) {
        // In the camp's arena, or off the map, there is no terrain to read.
        if (Game.campActive || Game.map == null || unit.gridY < 0 || unit.gridY >= Game.map.length
                || unit.gridX < 0 || unit.gridX >= Game.map[unit.gridY].length) {
            return 0;
        }
        return Game.surfaceBonus(Game.terrainType(unit.gridX, unit.gridY));
    }

    /** Strength, weapon and bonus; doubled for a critical blow. */
    public static int getAttack(Unit unit, boolean critical) {
        int attack = unit.strength + getMight(unit.weaponId) + unit.tempAttack;
        // The whole sum doubles: strength 5, might 5, no bonus gives 10, or 20 for a critical,
        // before defense is subtracted.
        return critical ? attack * 2 : attack;
    }

    /** Magic, weapon and bonus; doubled for a critical blow. */
    public static int getMagicAttack(Unit unit, boolean critical) {
        int attack = unit.magic + getMight(unit.weaponId) + unit.tempAttack;
        return critical ? attack * 2 : attack;
    }

    /** getMagicAttack for magic, else getAttack. */
    public static int getAttackPower(Unit unit, boolean critical) {
        return unit.getAttackType() == TYPE_MAGIC ? getMagicAttack(unit, critical) : getAttack(unit, critical);
    }

    /** Against close blows and arrows. */
    public static int getDefense(Unit unit) {
        return unit.defense + (unit.hasStatus(STATUS_GUARD) ? 3 : 0);
    }

    /** Against magic. */
    public static int getResistance(Unit unit) {
        // Integer division: magic 6 and luck 4 give 5, or 8 when guarding.
        return (unit.magic + unit.luck) / 2 + (unit.hasStatus(STATUS_GUARD) ? 3 : 0);
    }

    public static int getAccuracy(Unit unit) {
        // Weapon 1 (hit 90), skill 6 and luck 7 give 90 + 12 + 3 = 105.
        return getWeaponHit(unit.weaponId) + unit.skill * 2 + unit.luck / 2;
    }

    public static int getEvasionScore(Unit unit) {
        // Speed 7 and luck 7 give 21 plus the cell's bonus.
        return unit.speed * 2 + unit.luck + terrainBonus(unit);
    }

    public static int getSpeedScore(Unit unit) {
        return unit.speed;
    }

    /** Percent chance that attacker's blow reaches defender; a staff always does. */
    public static int getHitRate(Unit attacker, Unit defender) {
        if (attacker.getAttackType() == TYPE_STAFF) {
            return 100;
        }
        // Accuracy 105 against evasion 21 gives 84; the result is held in 0..100.
        return percent(getAccuracy(attacker) - getEvasionScore(defender));
    }

    /** Percent chance of a critical blow (a staff's is its magic, see Game.rollCritical). */
    public static int getCritRate(Unit unit) {
        if (unit.getAttackType() == TYPE_STAFF) {
            return 0;
        }
        // Weapon 6 (critical 30) with skill 7 gives 30 + 3 = 33.
        return percent(getWeaponCrit(unit.weaponId) + unit.skill / 2);
    }

    private static int percent(int value) {
        return value < 0 ? 0 : value > 100 ? 100 : value;
    }

    /** Attacker strikes again after the exchange: 4 speed or more ahead, not with a staff. */
    public static boolean isMuchFaster(Unit attacker, Unit defender) {
        // Speed 9 against 5 strikes again (9 >= 9); against 6 it does not.
        return attacker.getAttackType() != TYPE_STAFF && getSpeedScore(attacker) >= getSpeedScore(defender) + 4;
    }

    /**
     * The hp change of a blow that reached defender: negative for damage (at least 1), positive
     * for a staff's healing (up to defender's missing hp), 0 for a staff that does not heal. The
     * held weapon loses a use.
     */
    public static int calcDamage(Unit attacker, Unit defender, boolean critical) {
        // The use is spent before the outcome, so a staff that does not heal still loses one.
        useWeapon(attacker);
        int type = attacker.getAttackType();
        if (type == TYPE_STAFF) {
            int heal = 0;
            if (attacker.weaponId == STAFF_HEAL || attacker.weaponId == STAFF_MEND) {
                heal = attacker.magic + getMight(attacker.weaponId);
                if (critical) {
                    heal *= 2;
                }
                // A target at full hp gets 0.
                if (heal > defender.maxHp - defender.currentHp) {
                    heal = defender.maxHp - defender.currentHp;
                }
            }
            return heal;
        }
        int damage;
        if (type == TYPE_MAGIC) {
            damage = getMagicAttack(attacker, critical) - getResistance(defender);
        } else {
            damage = getAttack(attacker, critical) - getDefense(defender);
        }
        // Every blow that reaches does at least 1. Attack 10 against defense 12 gives -1; attack
        // 15 against defense 6 gives -9.
        return damage < 1 ? -1 : -damage;
    }

    private static void useWeapon(Unit unit) {
        for (int i = 0; i < unit.weaponEntries.size(); i++) {
            byte[] entry = (byte[]) unit.weaponEntries.elementAt(i);
            // The first entry with the held id loses the use, and uses never go below 0.
            if (entry[0] == unit.weaponId) {
                if (entry[1] > 0) {
                    entry[1]--;
                }
                return;
            }
        }
    }

    // ---- experience and levels ----

    /**
     * Experience unit earns from one fight with other: 10, or 30 when other fell, plus 2 (or 5
     * when it fell) for each level other stands above unit, less for each below; at least 1, at
     * most 100. Helping one's own side (a staff) earns 10. Nothing from MAX_LEVEL on.
     */
    public static int getExperience(Unit unit, Unit other, boolean defeated) {
        if (unit.level >= MAX_LEVEL) {
            return 0;
        }
        // When Game.canAttack does not allow unit to attack other, the level gap does not matter.
        if (!Game.canAttack(unit, other)) {
            return 10;
        }
        int gap = other.level - unit.level;
        // Gap 2: 30 + 10 = 40 when other fell, 10 + 4 = 14 when not. Gap -12 without a fall is
        // -14, raised to 1.
        int amount = defeated ? 30 + 5 * gap : 10 + 2 * gap;
        return amount < 1 ? 1 : amount > 100 ? 100 : amount;
    }

    /**
     * Gives the unit amount experience: totalExperience grows, and when experience would reach
     * 100 the level rises by one. Returns the experience it ends at (0..99); experience itself
     * is left for Game.drawExperienceBar to count up to that value.
     */
    public int addExperience(int amount) {
        totalExperience += amount;
        // One subtraction is enough while amount is at most 100 and experience at most 99
        // (getExperience keeps to that): 90 + 30 = 120 returns 20 with one level up. level is not
        // capped at MAX_LEVEL here.
        int value = experience + amount;
        if (value >= 100) {
            value -= 100;
            level++;
        }
        return value;
    }

    /**
     * The gains of one level, rolled from the job's growth: hp, strength, magic, skill, speed,
     * luck, defense, each 1 with its growth in percent, else 0; when none grows, the stat with the
     * highest growth gains 1. The caller adds them (Game.drawLevelUpEffect).
     */
    public byte[] rollLevelGains() {
        byte[] growth = GROWTH[job(jobType)];
        // One gain per stat, in the order of GROWTH's row; move never grows.
        byte[] gains = new byte[growth.length];
        int best = 0;
        boolean any = false;
        for (int i = 0; i < growth.length; i++) {
            if (Game.randomInRange(1, 100) <= growth[i]) {
                gains[i] = 1;
                any = true;
            }
            // Strict >, so on a tie the earlier stat stays best. For job 0 that is hp (80).
            if (growth[i] > growth[best]) {
                best = i;
            }
        }
        // Every level gains at least one stat.
        if (!any) {
            gains[best] = 1;
        }
        return gains;
    }

    /** Hp and the six fighting stats: the ending's summary, and the enemy picks the lowest. */
    public static int computeTotalPower(Unit unit) {
        // Job 0 at level 0 totals 18 + 5 + 1 + 6 + 7 + 7 + 5 = 49.
        return unit.maxHp + unit.strength + unit.magic + unit.skill + unit.speed + unit.luck + unit.defense;
    }

    /**
     * How good cell x, y is for unit to end its move on (Game.chooseTarget takes the highest):
     * the terrain's bonus and the move it saves, less 3 for each enemy within 2 cells other
     * than the one it goes for.
     */
    public static int scoreMoveCell(Unit unit, int x, int y) {
        int score = 0;
        // Cells off the map or off moveMap add nothing, so scoring never indexes out of range.
        if (Game.map != null && y >= 0 && y < Game.map.length && x >= 0 && x < Game.map[y].length) {
            score += Game.surfaceBonus(Game.terrainType(x, y));
        }
        if (moveMap != null && y >= 0 && y < moveMap.length && x >= 0 && x < moveMap[y].length) {
            // More move left on the cell scores higher.
            score += moveMap[y][x];
        }
        for (int i = 0; i < allUnits.size(); i++) {
            Unit other = (Unit) allUnits.elementAt(i);
            // Counts other units on the board that unit may attack, within 2 steps along rows and
            // columns. A cell with bonus 1, 2 move left and one such unit beside it scores 1 + 2 -
            // 3 = 0.
            if (other != unit.target && other.alive && other.kind == KIND_UNIT && Game.canAttack(unit, other)
                    && Math.abs(other.gridX - x) + Math.abs(other.gridY - y) <= 2) {
                score -= 3;
            }
        }
        return score;
    }
}
