package engine.base.sprite;

/**
 * The selector sprite's holder; Hud.init sets the animation it is drawn from.
 */
public class SpriteButton {
    public static Animation anim;
}
