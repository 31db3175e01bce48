/*
 * An item of kind 0 holding a level fixed at construction.
 */
package engine.base.item;

public class Gem extends Item {
    private int level;

    public Gem(byte id, int level) {
        super(id, 0);
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
