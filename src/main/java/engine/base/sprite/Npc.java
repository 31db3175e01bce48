package engine.base.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * A character on the map, drawn from role set type / 10 with the image its state picks.
 */
public class Npc {
    /**
     * While true no Npc moves.
     */
    public static boolean frozen;
    public int posX;
    public int posY;
    private byte type;
    private byte state;
    private boolean facingRight;
    private int speed;
    // The position below the pixel, in 1/100 px.
    private int fraction;

    public Npc(byte type, int x, int y, boolean facingRight) {
        this.type = type;
        posX = x;
        posY = y;
        this.facingRight = facingRight;
    }

    public void setState(byte s) {
        state = s;
    }

    public byte getState() {
        return state;
    }

    /**
     * True faces right.
     */
    public void setFacing(boolean right) {
        facingRight = right;
    }

    public boolean isFacing() {
        return facingRight;
    }

    /**
     * 1/100 px a frame.
     */
    public void setSpeed(int s) {
        speed = s;
    }

    /**
     * One frame of movement at its speed.
     */
    public void move() {
        if(frozen) {
            return;
        }
        fraction += speed;
        posX += fraction / 100;
        fraction %= 100;
    }

    /**
     * Drawn standing on posY, centred on posX, camX being the map x at the screen's left.
     */
    public void paint(Graphics g, int camX) {
        Image img = RoleManager.roleImage(type, state);
        if(img == null) {
            return;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), facingRight ? 0 : 2,
                posX - camX, posY, 33);
    }
}
