package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.base.graphics.DrawUtil;
import engine.base.resource.ImagePack;
import engine.base.sprite.RoleManager;
import engine.base.sprite.SpriteButton;
import engine.base.system.GameCanvas;

/**
 * The interface packs and the number and background drawing the screens share.
 */
public final class Hud {
    public static ImagePack numberPack;
    public static ImagePack uiPack;

    public static void init() {
        numberPack = new ImagePack("number", 46, 0);
        numberPack.load();
        uiPack = new ImagePack("ui", 46, 8);
        uiPack.load();
        SpriteButton.anim = RoleManager.roleAnim;
    }

    /**
     * The cover, with its left edge at x.
     */
    public static void drawBackground(Graphics g, int x) {
        g.drawImage(GameScreen.titleImages.getImage(0), x, 0, 20);
    }

    /**
     * The value in digits cut from a strip of 0..9, each digitWidth px wide.
     */
    public static void drawNumber(Image digits, int x, int y, int value, int anchor, int digitWidth) {
        drawDigits(digits, x, y, String.valueOf(value), anchor, digitWidth);
    }

    /**
     * The same with two digits at least.
     */
    public static void drawPaddedNumber(Image digits, int x, int y, int value, int anchor, int digitWidth) {
        drawDigits(digits, x, y,
                value < 10 && value >= 0 ? new StringBuffer("0").append(value).toString() : String.valueOf(value),
                anchor, digitWidth);
    }

    private static void drawDigits(Image digits, int x, int y, String s, int anchor, int digitWidth) {
        int w = s.length() * digitWidth;
        // 1 centres the digits on x, 8 ends them there; 16, 2 and 32 place them vertically.
        if((anchor & 1) != 0) {
            x -= w / 2;
        } else if((anchor & 8) != 0) {
            x -= w;
        }
        int v = anchor & (16 | 2 | 32);
        if(v == 0) {
            v = 16;
        }
        for(int i = 0; i < s.length(); i++) {
            int d = s.charAt(i) - '0';
            if(d >= 0 && d <= 9) {
                DrawUtil.drawRegion(digits, x + i * digitWidth, y, d * digitWidth, 0, digitWidth, digits.getHeight(),
                        v | 4);
            }
        }
    }

    /**
     * A line w px long centred on x.
     */
    public static void drawUnderline(int x, int y, int w) {
        GameCanvas.graphics.setColor(472913);
        GameCanvas.graphics.drawLine(x - w / 2, y, x + w / 2, y);
    }
}
