import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.media.Manager;

/**
 * The queued events of a battle or a story scene, the running effects and the timed on-screen
 * messages.
 *
 * An instance is one event in eventQueue. Game runs the head of that queue once per frame
 * through process(...): on the fight screen 12 (updateBattleScene) and on the map (the pending-events
 * check). An event removes itself from the queue when it has finished, so the next one starts on
 * the next frame. Kinds: 28 and 29 are one blow of a fight (Game.resolveAttack fills in
 * attacker, defender, damage, hit, critical and attackType), the others are script steps: a line
 * of dialogue, a unit that blinks or joins, an item given to a unit.
 *
 * Effects are short[] entries whose index 0 is the type. Game's draw code runs them and removes
 * them when they end; this class only creates them and waits on them.
 * effectQueue holds the screen effects, run one at a time from the head by paintScreenEffects:
 * 1 phase banner, 2 stat gains, 3 a unit's defeat on the map {3, x, y, frame, unitId}, 5 energy
 * bar, 6 a message popup {6, duration, flag, frame, colour1, colour2}, 8 the hp bar
 * {8, x, y, frame, change, targetHp, step}.
 * effects holds the animations, all run at once by drawEffects: 0 and 1 a hit, 2 and 11
 * sparkles, 3 a double slash, 4 to 8 and 12 spells, 9 a flash, 10 a unit's defeat on the fight
 * screen; each {type, x, y, frame, ...}.
 */
public class Effects {

    /** A blow that may be answered, or critical. */
    private static final byte ATTACK = 28;
    /** An extra blow on one of several targets; never critical. */
    private static final byte EXTRA_ATTACK = 29;
    /** A unit blinks, then stays shown. */
    private static final byte BLINK = 4;
    /** A unit comes onto the board with sparkles. */
    private static final byte JOIN = 5;
    /** A line of dialogue. */
    private static final byte DIALOG = 1;
    /** An item given to a unit. */
    private static final byte ITEM = 2;

    /** Phase of a blow: the target's hp has reached 0. */
    private static final byte DEFEATED = 10;

    /** The first magic weapon's id, and the animation of each magic weapon (see spellOf). */
    private static final int FIRST_SPELL = 29;
    private static final byte[] SPELLS = { 4, 5, 7, 6, 8, 4, 9 };

    /** The events, run one at a time from the head. */
    public static Vector eventQueue = new Vector();
    /** The screen effects and messages, run one at a time from the head. */
    public static Vector effectQueue = new MessageQueue();
    /** The animations, all run at once. */
    public static Vector effects = new Vector();
    /** Lines of each message in effectQueue, by its entry. */
    private static Hashtable texts = new Hashtable();

    /** The blow being run. */
    private static Effects current;
    /** The party's unit in the fight being run (it earns the experience), the unit it fought, and whether that one fell. */
    private static Unit learner;
    private static Unit foe;
    private static boolean foeDefeated;

    /** Who strikes in the current blow, and the one struck; both stay set after the fight. */
    public static Unit actingUnit;
    public static Unit targetUnit;
    /** From a fight's first blow until the fight has been closed. */
    public static boolean fightActive;
    /** Whether the current blow lands. */
    public static boolean hitLanded;
    /** The current blow's attack type. */
    public static byte curHitType;
    /** The struck unit shakes (a hit) or steps aside (a miss) while this is set. */
    public static boolean impact;
    /** The acting unit stands left of its target. */
    public static boolean fromLeft;
    /** The weapon flash at the acting unit. */
    public static boolean showSpark;
    /** Set while animations run. */
    public static boolean effectsActive;
    /** The last applied hit took the target's hp to 0. */
    public static boolean targetDefeated;
    /** Random offsets of a spell's impact marks. */
    public static int hitOffsetX;
    public static int hitOffsetY;
    /** Where Game.resolveAttack places the fighters; originY is also the fight screen's ground line. */
    public static int originX;
    public static int originY;
    /** The tone of a hit, and whether a hit shakes the screen. */
    public static int hitSound = 76;
    public static boolean shakeEnabled = true;

    /** Set by Game.checkDefeat for the blow being queued. */
    public static boolean playerSafe;
    public static boolean enemyKilled;
    /** Cleared by Game.onEnemyDefeated. */
    public static boolean eventActive;
    /** Read by Game's drawing; nothing here sets them. */
    public static boolean lightShake;
    public static boolean hudHidden;
    public static String message;
    /** Saved with the game: savedScriptStep holds the stage script's step (Game.scriptStep), usedTileEvents a bit per tile event used in the stage. */
    public static int savedScriptStep;
    public static int usedTileEvents;
    public static int zoom;
    /** One bit per tip already shown. */
    public static int tipsShown;

    /** Kind of event, one of the constants above. */
    public byte type;
    /** Blow: the hp change (negative for damage), who strikes, who is struck, and how. */
    public int damage;
    public Unit attacker;
    public Unit defender;
    public boolean hit;
    public boolean critical;
    public byte attackType;
    /** Dialogue: the speaking unit's id and the line (text 300 + textIndex). */
    private int speaker;
    private int textIndex;
    /** Script steps: the unit, frames to wait first, and a count (blinks, frames to hold, item id). */
    private Unit unit;
    private int delay;
    private int count;
    /** Progress: frames so far and, for a blow, the phase. */
    private int step;
    private byte phase;
    /** The hp bar of this blow, once queued, and the hp it ends at. */
    private short[] bar;
    private int targetHp;
    /** The defeat effect of this blow, once spawned. */
    private short[] death;

    public Effects(byte type) {
        this.type = type;
    }

    public Effects(byte type, int delay, int count, Unit unit) {
        this.type = type;
        this.delay = delay;
        this.count = count;
        this.unit = unit;
    }

    // ---- messages and screen effects ----

    /**
     * Queues a message popup of the given type (6) showing text for duration frames, between an
     * opening and a closing of 3 frames. A nonzero flag enters mode 18 when it closes. colour1 is
     * the first line's colour, colour2 the others', -1 for white.
     */
    public static void showMessage(int type, String text, int duration, int flag, int colour1, int colour2) {
        // Index 3 is the frame counter, starting at 0. The array itself is the key in texts, so a
        // lookup finds the entry by identity, not by its contents.
        short[] entry = new short[] { (short) type, (short) duration, (short) flag, 0, (short) colour1, (short) colour2 };
        // The text is wrapped once here, 16 px narrower than the screen. showHeadText later only
        // swaps these stored lines in.
        texts.put(entry, Text.wrapText(text, Game.screenWidth - 16, Game.font));
        // The lines are stored before the entry is added, because MessageQueue.addElement calls
        // showHeadText, which looks the entry up in texts.
        effectQueue.addElement(entry);
    }

    /** Queues a screen effect {type, x, y, frame, id}; type 3 is a unit's defeat on the map. */
    public static void spawnEffect(int type, int x, int y, int frame, int id) {
        // Each value is cast to short, so numbers outside -32768..32767 wrap.
        effectQueue.addElement(new short[] { (short) type, (short) x, (short) y, (short) frame, (short) id });
    }

    /** Queues the banner that opens a phase, and hands the turn to the next side (Game.buildActionList). */
    public static void showPhase(int phase) {
        effectQueue.addElement(new short[] { 1, (short) phase, 0, 0 });
        Game game = game();
        if (game != null) {
            // The turn passes as soon as the banner is queued, not once it has shown. Without a
            // running Game the banner still queues but no list is built.
            game.buildActionList();
        }
    }

    /** Makes the message at the head of effectQueue the popup's text. */
    static void showHeadText() {
        if (effectQueue.isEmpty()) {
            return;
        }
        Object head = effectQueue.elementAt(0);
        String[] lines = (String[]) texts.get(head);
        // Entries other than messages have no lines, so a non-message at the head keeps the last
        // popup text.
        if (lines != null) {
            Text.popupLines = lines;
        }
    }

    /** effectQueue: keeps Text.popupLines on the message at its head. */
    static final class MessageQueue extends Vector {

        /**
         * Only these four methods keep texts and Text.popupLines in step with the queue. Any other
         * change, such as removeElementAt, updates neither.
         */
        public synchronized void addElement(Object entry) {
            super.addElement(entry);
            showHeadText();
        }

        public synchronized void insertElementAt(Object entry, int index) {
            super.insertElementAt(entry, index);
            showHeadText();
        }

        public synchronized boolean removeElement(Object entry) {
            boolean found = super.removeElement(entry);
            // The entry's lines are dropped even when it was not in the queue. The popup then
            // follows the new head.
            texts.remove(entry);
            showHeadText();
            return found;
        }

        public synchronized void removeAllElements() {
            // No showHeadText here: with nothing at the head, Text.popupLines keeps its old lines.
            super.removeAllElements();
            texts.clear();
        }
    }

    // ---- tips ----

    public static boolean isTipShown(int tip) {
        // tip must be 0..31. Java uses only the low 5 bits of a shift count, so tip 32 would test
        // bit 0 again.
        return (tipsShown & (1 << tip)) != 0;
    }

    /** Shows tip (text 279 + tip) once per game, when no other tip is waiting. */
    public static void showTip(int tip) {
        // Only one tip waits at a time. A tip refused here is not marked, so a later call can
        // still show it.
        if (isTipShown(tip) || Game.pendingTip != -1) {
            return;
        }
        // The tip is marked before it is displayed, so asking for it again while it waits does
        // nothing.
        tipsShown |= 1 << tip;
        Game.pendingTip = tip;
    }

    /** Sets the shown tips (0: all of them show again). */
    public static void setTipsShown(int tips) {
        tipsShown = tips;
    }

    // ---- tiles ----

    /** The stage whose tile events are read, and its events: {column, row, visit, line, item} each. */
    private static int eventStage = -1;
    /**
     * This is an empty array, never null, so lookups loop zero times for a stage without events.
     */
    private static byte[][] tileEvents = new byte[0][];

    /**
     * Reads the tile events of the stage in play from resource "e" + stage, once per stage. A
     * stage without that resource has none.
     *
     * Format, as DataInputStream reads it:
     * <pre>
     * byte count                  number of events (at most 32: usedTileEvents holds one bit each)
     * count records of:
     *   byte x, byte y            the special tile (map value 5) it belongs to
     *   byte visit                1 runs when a unit visits (text 23), 0 by itself when a unit
     *                             has acted on the tile
     *   byte line                 dialogue line (text 300 + line) that the unit on the tile speaks
     *   byte item                 the item or weapon id it gives to that unit, 0 none
     * </pre>
     */
    private static byte[][] stageEvents() {
        // The table is re-read only when the stage number changes.
        if (eventStage != Game.currentStage) {
            eventStage = Game.currentStage;
            // It is emptied before reading, so a failed read leaves no events rather than the
            // previous stage's.
            tileEvents = new byte[0][];
            // Any exception here, such as a missing resource or too few bytes, leaves the empty
            // table. eventStage is already set, so the read is not retried for this stage.
            try {
                DataInputStream in = new DataInputStream(Game.openResource("e" + eventStage));
                // The count is read unsigned (0..255), and each record is 5 bytes. Example: a
                // count of 2 followed by 10 bytes gives two events.
                byte[][] read = new byte[in.readUnsignedByte()][5];
                for (int i = 0; i < read.length; i++) {
                    in.readFully(read[i]);
                }
                in.close();
                // The table is assigned only after every record was read, so a truncated file
                // gives no events at all.
                tileEvents = read;
            } catch (Exception e) {
            }
        }
        return tileEvents;
    }

    /** Index of the event of the tile at col, row, or -1. */
    private static int findEvent(int col, int row) {
        byte[][] events = stageEvents();
        for (int i = 0; i < events.length; i++) {
            // The first event on a cell wins; a second event on the same cell is never found.
            if (events[i][0] == col && events[i][1] == row) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isUsed(int event) {
        // As in isTipShown, only the low 5 bits of the shift count are used, so event 32 would
        // read bit 0.
        return (usedTileEvents & (1 << event)) != 0;
    }

    /** A unit that has acted where no tile event ran: an event of its cell that needs no visit runs. */
    public static void runActedTileEvent(Unit unit) {
        runTileEvent(unit.gridX, unit.gridY, true);
    }

    /**
     * Runs the unused event of the tile at col, row: the unit on it speaks the event's line (a
     * text box, which menu state 19 waits on) and gets its item. The automatic call runs only an
     * event that needs no visit. Returns whether an event ran; it is used from then on.
     */
    public static boolean runTileEvent(int col, int row, boolean automatic) {
        int event = findEvent(col, row);
        Unit unit = Unit.findUnitAt(col, row);
        // findEvent runs first because it loads the table that the later tileEvents reads use. The
        // short-circuit keeps tileEvents[event] from being read when event is -1. An automatic run
        // skips events that need a visit (byte 2 nonzero).
        if (event < 0 || isUsed(event) || unit == null || automatic && tileEvents[event][2] != 0) {
            return false;
        }
        // The event is marked used before anything is shown, so it cannot run twice.
        usedTileEvents |= 1 << event;
        Game game = game();
        if (game != null) {
            game.showDialog(unit.unitId, tileEvents[event][3]);
        }
        if (tileEvents[event][4] != 0) {
            // The line shows at once, while the item arrives through eventQueue on a later frame.
            giveItem(unit, tileEvents[event][4]);
        }
        return true;
    }

    /** The tile at col, row has an event to visit (with unusedOnly, one not used yet). */
    public static boolean hasVisitEvent(int col, int row, boolean unusedOnly) {
        int event = findEvent(col, row);
        // findEvent runs first so that tileEvents belongs to the current stage.
        return event >= 0 && tileEvents[event][2] != 0 && !(unusedOnly && isUsed(event));
    }

    // ---- script events ----

    /**
     * Queues a line of dialogue: speaker (a unit id) says text 300 + textIndex. position -1 puts it
     * at the end of the queue, 0, 1, ... at that place, so the lines of a scene queued while a
     * fight runs come before the fight's remaining events.
     */
    public static void addDialogLine(int speaker, int textIndex, int position) {
        Effects line = new Effects(DIALOG);
        line.speaker = speaker;
        line.textIndex = textIndex;
        // A position past the end appends instead of throwing.
        if (position < 0 || position > eventQueue.size()) {
            eventQueue.addElement(line);
        } else {
            eventQueue.insertElementAt(line, position);
        }
    }

    /** Queues: unit blinks count times after delay frames, then stays shown. */
    public static void addBlink(int delay, int count, Unit unit) {
        eventQueue.addElement(new Effects(BLINK, delay, count, unit));
    }

    /** Queues: after delay frames unit comes onto the board with sparkles, then hold frames pass. */
    public static void addUnitEntry(int delay, int hold, Unit unit) {
        eventQueue.addElement(new Effects(JOIN, delay, hold, unit));
    }

    /** Queues: unit gets item itemId, with a popup. */
    public static void giveItem(Unit unit, byte itemId) {
        // count carries the item id; delay is unused for this kind.
        eventQueue.addElement(new Effects(ITEM, 0, itemId, unit));
    }

    // ---- running the events ----

    /** Runs event, the head of eventQueue, for one frame. */
    public static void process(Effects event) {
        // Each branch removes its event when done. An event that stays at the head runs again next
        // frame and holds back everything behind it.
        switch (event.type) {
            case ATTACK:
            case EXTRA_ATTACK:
                event.runBlow();
                break;
            case DIALOG:
                // The next line waits until the box of the last one is closed.
                if (!Unit.textShown) {
                    eventQueue.removeElement(event);
                    Game game = game();
                    if (game != null) {
                        game.showDialog(event.speaker, event.textIndex);
                    }
                }
                break;
            case BLINK:
            case JOIN:
                event.runUnitEvent();
                break;
            case ITEM:
                eventQueue.removeElement(event);
                if (event.unit != null) {
                    // The new entry holds the id and that id's default number of uses.
                    byte[] entry = new byte[] { (byte) event.count, (byte) Unit.defaultUses(event.count) };
                    // Ids below Unit.FIRST_ITEM are weapons; the rest are items.
                    if (event.count < Unit.FIRST_ITEM) {
                        event.unit.addWeaponEntry(entry);
                    } else {
                        event.unit.addItemEntry(entry);
                    }
                    // The unit's name is on the first line and the item name (text 166 + id) on
                    // the second, shown for 20 frames in 0xFFFFFF, then 0xFFFF00.
                    showMessage(6, event.unit.name + "\n" + Text.get(166 + event.count), 20, 0, 16777215, 16776960);
                }
                break;
            default:
                // Unknown kinds are dropped so they cannot hold up the queue.
                eventQueue.removeElement(event);
                break;
        }
    }

    /**
     * Runs a blink or a join for one frame. step counts frames from the first call, and frames
     * 1..delay only wait.
     */
    private void runUnitEvent() {
        if (unit == null) {
            eventQueue.removeElement(this);
            return;
        }
        if (step == 0) {
            // The view centres on the unit once, on the first frame, before the wait.
            Game.centerView(unit.pixelX, unit.pixelY);
        }
        step++;
        if (step <= delay) {
            return;
        }
        // frame 0 is the first frame after the wait. Example: delay 3 gives frame 0 at step 4.
        int frame = step - delay - 1;
        if (type == BLINK) {
            // Hidden for 2 frames, shown for 2, count times.
            if (frame < count * 4) {
                // (frame & 2) is 0 for frames 0 and 1 and nonzero for 2 and 3, so each blink hides
                // and then shows the unit. count 3 takes 12 frames.
                unit.alive = (frame & 2) != 0;
                return;
            }
            // The unit always ends shown; count 0 just shows it.
            unit.alive = true;
        } else {
            if (frame == 0) {
                unit.alive = true;
                // Sparkles (animation 2) appear at the unit's feet, 24 px below its map position.
                spawn(new short[] { 2, (short) unit.pixelX, (short) (unit.pixelY + 24), 0 });
                return;
            }
            // The event holds until every animation has ended and more than count frames have
            // passed.
            if (!effects.isEmpty() || frame <= count) {
                return;
            }
        }
        eventQueue.removeElement(this);
    }

    /**
     * One blow: the attacker winds up, the attack's animation plays, the hp bar takes the target's
     * hp to its new value and, if that is 0, the target's defeat plays.
     */
    private void runBlow() {
        // A blow missing either fighter is dropped at once.
        if (attacker == null || defender == null) {
            eventQueue.removeElement(this);
            return;
        }
        // Screen 12 is the fight screen; on any other screen the blow is drawn on the map.
        boolean onMap = Game.screenState != 12;
        switch (phase) {
            case 0:
                // A blow queued after one of the two has fallen is dropped.
                if (attacker.currentHp <= 0 || defender.currentHp <= 0) {
                    eventQueue.removeElement(this);
                    return;
                }
                // From here on, applyHit and setPhase act on this blow.
                current = this;
                fightActive = true;
                actingUnit = attacker;
                targetUnit = defender;
                hitLanded = hit;
                curHitType = attackType;
                // On the map, side follows position. On the fight screen, an enemy always stands
                // on the right.
                fromLeft = onMap ? attacker.pixelX <= defender.pixelX : attacker.side != Unit.SIDE_ENEMY;
                // The arena fight of the camp earns nothing.
                if (!Game.campActive && (attacker.side == Unit.SIDE_PLAYER || defender.side == Unit.SIDE_PLAYER)) {
                    // learner and foe are set again on each blow, so the last blow of a fight with
                    // a party unit decides who earns.
                    learner = attacker.side == Unit.SIDE_PLAYER ? attacker : defender;
                    foe = learner == attacker ? defender : attacker;
                }
                impact = false;
                targetDefeated = false;
                phase = 1;
                // step restarts at 0 so that case 1 counts the wind-up from 1.
                step = 0;
                // fall through: the wind-up starts on this frame
            case 1:
                step++;
                // Frame -1 is a unit without a sprite; 2 and 3 are the attack poses.
                if (attacker.frame != -1) {
                    // Pose 2 is held for steps 1..3 and pose 3 from step 4.
                    attacker.frame = (byte) (step < 4 ? 2 : 3);
                }
                // The spark is on from step 2 until the animation spawns at step 6.
                showSpark = step >= 2;
                if (step >= 6) {
                    showSpark = false;
                    int kind;
                    if (attackType == Unit.TYPE_STAFF) {
                        kind = 11;
                    } else if (attackType == Unit.TYPE_MAGIC) {
                        // The extra blows of an area spell land at once; a spell applies its hit itself.
                        kind = type == EXTRA_ATTACK ? 12 : spellOf(attacker.weaponId);
                    } else if (critical) {
                        // Only melee and bow blows can use the double slash, because staff and
                        // magic are tested first.
                        kind = 3;
                    } else if (attackType == Unit.TYPE_BOW) {
                        kind = 1;
                    } else {
                        kind = 0;
                    }
                    // The animation is placed at the target. Phase 2 waits until it and every
                    // other animation have ended.
                    spawn(new short[] { (short) kind, (short) effectX(defender, onMap), (short) effectY(defender, onMap), 0 });
                    phase = 2;
                }
                return;
            case 2:
                // A spell applies its hit itself, part way through.
                if (!effects.isEmpty()) {
                    return;
                }
                standUp(attacker);
                impact = false;
                // A spell has already applied its hit and set bar, so here the hit is applied only
                // for the other attacks. A miss queues no bar and ends the blow.
                if (hit && bar == null) {
                    applyHit(defender);
                }
                if (bar == null) {
                    finish();
                    return;
                }
                // Phase 3 waits for the hp bar, which may switch this blow to phase 10 meanwhile.
                phase = 3;
                return;
            case 3:
                // The hp bar calls setPhase(10) when it reaches 0.
                if (!effectQueue.contains(bar)) {
                    finish();
                }
                return;
            case DEFEATED:
                if (death == null) {
                    // The defeat waits until the hp bar and all animations are gone.
                    if (effectQueue.contains(bar) || !effects.isEmpty()) {
                        return;
                    }
                    if (onMap) {
                        // On the map the defeat goes to the head of effectQueue, ahead of queued
                        // messages.
                        death = new short[] { 3, (short) defender.pixelX, (short) (defender.pixelY + 24), 0, defender.unitId };
                        effectQueue.insertElementAt(death, 0);
                    } else {
                        // On the fight screen the defeat is an animation placed 6 px above the
                        // unit.
                        death = new short[] { 10, (short) effectX(defender, false), (short) (defender.pixelY - 6), 0, defender.unitId };
                        spawn(death);
                    }
                    if (defender == foe) {
                        // Only the foe's fall counts for experience.
                        foeDefeated = true;
                    }
                    return;
                }
                // The blow ends once Game's draw code has removed the defeat from whichever list
                // holds it.
                if (!effectQueue.contains(death) && !effects.contains(death)) {
                    finish();
                }
                return;
            default:
                // Any other phase ends the blow.
                finish();
                return;
        }
    }

    private void finish() {
        if (bar != null) {
            // The blow writes the final hp itself, from the value the bar ends at.
            defender.currentHp = (byte) targetHp;
        }
        standUp(attacker);
        // A miss leaves the target in its dodge pose.
        standUp(defender);
        impact = false;
        showSpark = false;
        // current is cleared only if no other blow has taken over.
        if (current == this) {
            current = null;
        }
        eventQueue.removeElement(this);
    }

    /**
     * The spell animation of magic weapon id (29..35): fire, wind, thunder, triple wind, the
     * area blast of 33 (which hits the cells around its target), fire, and the flash of 35
     * (which strikes every enemy).
     */
    private static int spellOf(int id) {
        // Example: id 31 gives SPELLS[2]. Any id outside 29..35 falls back to 4.
        return id >= FIRST_SPELL && id < FIRST_SPELL + SPELLS.length ? SPELLS[id - FIRST_SPELL] : 4;
    }

    private static void standUp(Unit unit) {
        // Frame -1 (no sprite) and frame 0 are left as they are.
        if (unit.frame > 0) {
            unit.frame = 0;
        }
    }

    /** Left edge of unit's sprite: enemies on the fight screen are drawn from their right edge. */
    private static int effectX(Unit unit, boolean onMap) {
        if (!onMap && unit.side == Unit.SIDE_ENEMY) {
            // Example: an enemy at pixelX 120 gets its effects at 96.
            return unit.pixelX - 24;
        }
        return unit.pixelX;
    }

    /** A little above the feet of unit's sprite, which stand 24 px below its map position. */
    private static int effectY(Unit unit, boolean onMap) {
        // Example: pixelY 40 gives 56 on the map and 32 on the fight screen.
        return (onMap ? unit.pixelY + 24 : unit.pixelY) - 8;
    }

    private static void spawn(short[] effect) {
        effects.addElement(effect);
        effectsActive = true;
    }

    /**
     * Applies the current blow's hp change to unit: queues the hp bar ahead of every other screen
     * effect and sets targetDefeated. Once per blow; a spell calls it at its impact.
     */
    public static void applyHit(Unit unit) {
        // Only the current blow is changed. With no blow running, the call just reports whether
        // unit is at 0 hp.
        Effects blow = current;
        // A second call within one blow (bar already set) changes nothing, so a blow never lowers
        // hp twice.
        if (blow == null || blow.bar != null || unit == null) {
            targetDefeated = unit != null && unit.currentHp <= 0;
            return;
        }
        // damage is negative for harm. Example: 12 hp and damage -15 give -3, which is held at 0,
        // so the blow goes on to the defeat.
        int hp = unit.currentHp + blow.damage;
        if (hp < 0) {
            hp = 0;
        }
        blow.targetHp = hp;
        targetDefeated = hp == 0;
        // The bar is {8, x, y, frame 0, change, end hp, step 0}, placed 26 px below the unit's map
        // position.
        blow.bar = new short[] { 8, (short) unit.pixelX, (short) (unit.pixelY + 26), 0, (short) blow.damage, (short) hp, 0 };
        // At the head, the bar shows before any queued message. The bar has no text, so the popup
        // keeps its last lines.
        effectQueue.insertElementAt(blow.bar, 0);
    }

    /** Sets the current blow's phase; the hp bar sets 10 when the target's hp reaches 0. */
    public static void setPhase(byte phase) {
        if (current != null) {
            current.phase = phase;
        }
    }

    public static void playSound(int note) {
        if (!Game.soundEnabled) {
            return;
        }
        try {
            // The tone lasts 80 ms at volume 60. Any failure of the tone player is caught so that
            // sound can never stop a fight.
            Manager.playTone(note, 80, 60);
        } catch (Throwable e) {
        }
    }

    /**
     * Ends a fight: the fighters stay in actingUnit and targetUnit, queued events stay. The
     * party's unit that fought and still stands gets its experience (showExperience).
     */
    public static void reset() {
        // reset leaves eventQueue alone, so the fight's remaining events still run.
        fightActive = false;
        impact = false;
        showSpark = false;
        current = null;
        if (learner != null) {
            Unit unit = learner;
            // learner is cleared before the award, so a second reset gives nothing more.
            learner = null;
            // A party unit that fell earns nothing.
            if (unit.currentHp > 0) {
                showExperience(unit, Unit.getExperience(unit, foe, foeDefeated));
            }
        }
        // foe stays set; only foeDefeated is cleared for the next fight.
        foeDefeated = false;
    }

    /**
     * Queues what unit's experience does on the map: the energy bar counts amount up (type 5
     * {5, experience at the end, amount, frame, step}) and, if the level rose, a message and the
     * stat gains (type 2, in Game.drawLevelUpEffect's slots: [1] strength, [2] defense, [3] speed,
     * [4] skill, [5] luck, [6] magic, [7] hp, [8] move, [9] frame). Both show the fighter that is
     * not an enemy, as actingUnit and targetUnit name it.
     */
    static void showExperience(Unit unit, int amount) {
        // An amount of zero or less queues nothing.
        if (amount <= 0) {
            return;
        }
        // The old level is kept to tell whether addExperience raised it.
        int level = unit.level;
        int value = unit.addExperience(amount);
        effectQueue.addElement(new short[] { 5, (short) value, (short) amount, 0, 2 });
        if (unit.level > level) {
            byte[] gains = unit.rollLevelGains();
            // The message is queued between the energy bar and the gains, so the three show in
            // that order.
            showMessage(6, unit.name + "\n" + Text.get(53), 10, 0, 16777215, 16776960);
            // rollLevelGains' order is mapped to the draw slots: gains[1] strength, [6] defense,
            // [4] speed, [3] skill, [5] luck, [2] magic, [0] hp. Move and frame start at 0.
            effectQueue.addElement(new short[] { 2, gains[1], gains[6], gains[4], gains[3], gains[5], gains[2], gains[0], 0, 0 });
        }
    }

    /** Drops every event and effect, and the marks of used tile events, for a new stage. */
    public static void clear() {
        // learner is cleared before reset, so a fight cut off by a new stage awards nothing.
        learner = null;
        // Only the used tile events are forgotten; tipsShown and savedScriptStep stay.
        usedTileEvents = 0;
        eventQueue.removeAllElements();
        effectQueue.removeAllElements();
        effects.removeAllElements();
        effectsActive = false;
        targetDefeated = false;
        reset();
    }

    /** Drops the running animations and, when all is set, the queued screen effects and messages. */
    public static void clearEffects(boolean all) {
        effects.removeAllElements();
        effectsActive = false;
        if (all) {
            effectQueue.removeAllElements();
        }
    }

    /** Ends any fight and, when all is set, drops the queued events. */
    public static void endFight(boolean all) {
        // learner is cleared before reset, so an ended fight awards no experience.
        learner = null;
        reset();
        if (all) {
            eventQueue.removeAllElements();
        }
    }

    /** The running Game, or null before the MIDlet has started. */
    private static Game game() {
        return GameMIDlet.instance == null ? null : GameMIDlet.instance.game;
    }
}
