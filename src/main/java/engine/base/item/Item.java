package engine.base.item;

/**
 * A thing the bag holds. Ids start at 1 and are rows of the item table; 0 means absent.
 */
public class Item {
    private byte id;
    private int kind;

    protected Item(byte id, int kind) {
        this.id = id;
        this.kind = kind;
    }

    /**
     * 0 gem, 1 equipment, 2 material.
     */
    public int getKind() {
        return kind;
    }

    public int getId() {
        return id;
    }
}
