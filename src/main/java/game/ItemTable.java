package game;

/**
 * The item table, raw text 4, one row an item; GameScreen fills it in loadStage step 6. An item's
 * id is its row.
 */
public final class ItemTable {
    public static String[] names;
    public static byte[] kinds;
    public static byte[] grades;
    public static short[] attacks;
    public static short[] defenses;
    public static int[] prices;
    public static int[] sellPrices;
    public static short[] hpBonus;
    public static short[] mpBonus;
    public static byte[] levels;
    public static byte[] slots;
    public static byte[] elements;
    public static byte[] targets;
    public static byte[] effects;
    public static byte[] ranges;
    public static short[] powers;
    public static byte[] icons;
    public static byte[] colors;
    public static short[] speeds;
    public static byte[] rarities;
    public static byte[] flags;
}
