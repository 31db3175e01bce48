package game;

/**
 * The story state the script changes and the save carries.
 */
public final class Story {
    public static int[] states = new int[100];
    public static int[] values = new int[100];
    public static IntList flags = new IntList();
    public static int[] killCounts = new int[10];
    public static int[] killTargets = new int[10];

    static {
        for(int i = 0; i < 100; i++) {
            flags.add(0);
        }
    }

    /**
     * Starts the story of a new world from nothing.
     */
    public static void bind(World w) {
        for(int i = 0; i < 100; i++) {
            states[i] = 0;
            values[i] = 0;
            flags.set(0, i);
        }
    }
}
