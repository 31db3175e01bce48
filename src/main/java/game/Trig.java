package game;

/**
 * Steps along an angle in degrees.
 */
public final class Trig {
    public static int stepX(int angle, int speed) {
        return (int) (speed * Math.cos(Math.toRadians(angle)));
    }

    public static int stepY(int angle, int speed) {
        return (int) (speed * Math.sin(Math.toRadians(angle)));
    }
}
