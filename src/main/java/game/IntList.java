/*
 * Keeps ints in an array that starts with room for 16 and doubles whenever add finds it full; size
 * counts the used slots, and get and set check the index against size only.
 */
package game;

/**
 * A growable list of ints.
 */
public class IntList {
    private int[] items = new int[16];
    private int size;

    public void add(int value) {
        if(size == items.length) {
            int[] grown = new int[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = value;
    }

    public int get(int index) {
        if(index >= size) {
            throw new IndexOutOfBoundsException();
        }
        return items[index];
    }

    /**
     * Value first, index second.
     */
    public void set(int value, int index) {
        if(index >= size) {
            throw new IndexOutOfBoundsException();
        }
        items[index] = value;
    }

    public int size() {
        return size;
    }

    /**
     * The array and its capacity stay; later adds overwrite the old values.
     */
    public void clear() {
        size = 0;
    }
}
