package game;

/**
 * A growable list of ints.
 */
public class IntList {
    private int[] items = new int[16];
    private int size;

    public IntList() {
    }

    /**
     * Parses signed numbers written one after another: "+1+1+5-2" gives 1, 1, 5, -2.
     */
    public IntList(String s) {
        int start = 0;
        for(int i = 1; i <= s.length(); i++) {
            if(i == s.length() || s.charAt(i) == '+' || s.charAt(i) == '-') {
                String n = s.substring(start, i);
                add(Integer.parseInt(n.charAt(0) == '+' ? n.substring(1) : n));
                start = i;
            }
        }
    }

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

    public void clear() {
        size = 0;
    }
}
