package engine.base.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import engine.base.system.GameCanvas;

/**
 * Drawing helpers on GameCanvas.graphics.
 */
public final class DrawUtil {
    // one screen row of the translucent colour fillAlphaRect repeats
    private static int[] row;

    public static void init() {
        row = new int[GameCanvas.screenWidth];
    }

    public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
        GameCanvas.graphics.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }

    /** Fills a rectangle with color at percent opacity: 0 draws nothing, 100 is opaque. */
    public static void fillAlphaRect(int x, int y, int w, int h, int color, int percent) {
        if(percent <= 0) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        if(percent >= 100) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
            return;
        }
        if(row == null || row.length < w) {
            row = new int[w];
        }
        int argb = percent * 255 / 100 << 24 | color & 0xffffff;
        for(int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for(int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /** Draws img with its top-left at x, y: transform 0 plain, 2 mirrored. */
    public static void drawTransformed(Image img, int x, int y, int transform) {
        GameCanvas.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
