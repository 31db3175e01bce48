package engine.base.sprite;

import game.World;

/**
 * The running effects, kept in World.effectList.
 */
public final class Effects {
    public static void reset() {
        World.effectList.clear();
    }
}
