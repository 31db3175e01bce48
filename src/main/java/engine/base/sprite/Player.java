/*
 * Holds the player's character, an Npc of type 0 facing right, with its carried counts, six
 * equipment slots, gold, experience and level. The accessors store values as given without checks,
 * so callers such as the script's give command keep related values like level and item total in
 * step themselves.
 */
package engine.base.sprite;

import engine.base.item.Equipment;

/**
 * The player's character and what it carries.
 */
public class Player extends Npc {
    public int[] potions = new int[8];
    public int[] materials = new int[9];
    public int[] keyItems = new int[4];
    /**
     * The script's wear command fills the first null slot of these six.
     */
    public Equipment[] equipment = new Equipment[6];
    private int exp;
    private int level;
    private int gold;
    private int itemTotal;
    private int weapon = -1;

    public Player(int x, int y) {
        super((byte) 0, x, y, true);
    }

    public int getExp() {
        return exp;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getGold() {
        return gold;
    }

    public void setGold(int gold) {
        this.gold = gold;
    }

    public int getItemTotal() {
        return itemTotal;
    }

    public void setItemTotal(int total) {
        itemTotal = total;
    }

    /**
     * -1 when none.
     */
    public int getWeapon() {
        return weapon;
    }

    public void setWeapon(int weapon) {
        this.weapon = weapon;
    }
}
