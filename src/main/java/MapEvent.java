/*
 * Holds one map event and plays it as a small state machine. The add methods fill preallocated
 * arrays in call order through private counters, so each array must already have its final length;
 * a call past it throws ArrayIndexOutOfBoundsException. init blocks the event's cells only while
 * isActive holds. activityEvent rewinds step and sets the canvas busy, and draw then advances step
 * until it clears busy.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One event of a map, read from the map file by GameCanvas.loadLevel: a person to examine (kind
 * 0) or a cell to step on (kind 1). Once started it runs one step a frame: its messages, its
 * battle, then what it sets, gives and where it leads.
 */
public class MapEvent {

    public byte kind;
    public int id;
    public int x;
    public int y;
    /** Cells (x, y) blocked in the collision layer while the event is active. */
    public short[][] cells;
    /** Story flags (flag, value) written when the event has run. */
    public short[][] targets;
    public String[] messages;
    /** Portrait of each message's speaker. */
    public byte[] speakers;
    /** The event is active while flags[conditionIds[i]] == conditionValues[i] for every i. */
    public short[] conditionIds;
    public short[] conditionValues;
    /** Enemies of the event's battle: type, 体力, attack, defence, speed. */
    public byte[][] units;
    /** Level, x, y the party moves to; level 0 moves nowhere. */
    public int[] primary;
    /** Item and count given, or null. */
    public int[] secondary;
    public int trigger;

    /**
     * Next free row of cells, as the counters below are for their arrays; none is ever reset, so
     * an event is filled once.
     */
    private int cellCount;
    private int targetCount;
    private int messageCount;
    private int conditionCount;
    private int unitCount;
    /** The next step: a message index, then messages.length for the battle, then the effects. */
    private int step;

    public void addCell(int cellX, int cellY) {
        cells[cellCount][0] = (short) cellX;
        cells[cellCount++][1] = (short) cellY;
    }

    public void addTarget(int flag, int value) {
        targets[targetCount][0] = (short) flag;
        targets[targetCount++][1] = (short) value;
    }

    public void addMessage(String text, int speaker) {
        messages[messageCount] = text;
        speakers[messageCount++] = (byte) speaker;
    }

    public void addCondition(int flag, int value) {
        conditionIds[conditionCount] = (short) flag;
        conditionValues[conditionCount++] = (short) value;
    }

    public void addUnit(int type, int health, int attack, int defence, int speed) {
        units[unitCount][0] = (byte) type;
        // Each value is narrowed to byte, so a health or stat above 127 wraps negative: 200 is
        // stored as -56.
        units[unitCount][1] = (byte) health;
        units[unitCount][2] = (byte) attack;
        units[unitCount][3] = (byte) defence;
        units[unitCount++][4] = (byte) speed;
    }

    public void setPrimary(int level, int cellX, int cellY) {
        // draw reads primary[0] on every run, so each event needs setPrimary, with level 0 when it
        // leads nowhere.
        primary = new int[] {level, cellX, cellY};
    }

    public void setSecondary(int item, int count, int unused) {
        secondary = new int[] {item, count, unused};
    }

    public boolean isActive(GameCanvas canvas) {
        // With no conditions the loop is skipped and the event is always active.
        for (int i = 0; i < conditionIds.length; i++) {
            if (canvas.flags[conditionIds[i]] != conditionValues[i]) {
                return false;
            }
        }
        return true;
    }

    /** Blocks the event's cells in the new map's collision layer while the event is active. */
    public void init(GameCanvas canvas) {
        if (isActive(canvas)) {
            for (int i = 0; i < cells.length; i++) {
                canvas.collisionMap[cells[i][0]][cells[i][1]] = 1;
            }
        }
    }

    public void activityEvent(GameCanvas canvas, Graphics g) {
        step = 0;
        canvas.busy = true;
    }

    /** One step a frame while the canvas is busy with this event. */
    public void draw(GameCanvas canvas, Graphics g) {
        // Screen state 3 is the battle; waiting here lets each message be read and the battle
        // decided before the next step.
        if (canvas.messageShown || canvas.screenState == 3) {
            return;
        }
        if (step < messages.length) {
            canvas.appendMessage(messages[step], speakers[step]);
            step++;
            return;
        }
        // The post-increment moves step past messages.length whether or not there is a battle, so
        // a battle starts at most once and the next call after it falls through to the effects.
        // Without units this same call falls through at once; e.g. with two messages and no units,
        // the third call applies the effects.
        if (step++ == messages.length && units.length > 0) {
            canvas.clearBattleData();
            for (int i = 0; i < units.length; i++) {
                for (int j = 0; j < 5; j++) {
                    // clearBattleData runs before this copy, so it cannot erase the five values
                    // copied for each unit.
                    canvas.enemyUnits[i][j] = units[i][j];
                }
            }
            canvas.startBattle();
            return;
        }
        for (int i = 0; i < targets.length; i++) {
            // Values are narrowed to byte here, so a target value above 127 wraps.
            canvas.flags[targets[i][0]] = (byte) targets[i][1];
        }
        if (secondary != null) {
            // Adds to column 0 of the item's row, which the tests read as the count held; MapTest
            // sees item 35 go from 0 to 1.
            canvas.countTable[secondary[0]][0] += secondary[1];
        }
        // busy is cleared and the flags above are written before loadLevel, so the new level's
        // events already see them when their init runs.
        canvas.busy = false;
        if (primary[0] > 0) {
            // loadLevel receives only the level number, so the position goes in first; primary {2,
            // 9, 2} puts the hero at (9, 2) of level 2.
            canvas.heroX = (short) primary[1];
            canvas.heroY = (short) primary[2];
            canvas.loadLevel(primary[0]);
        }
    }
}
