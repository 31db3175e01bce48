package engine.base.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.base.system.GameCanvas;

/**
 * Drawing helpers on GameCanvas.graphics.
 */
public final class DrawUtil {
    // One screen row of the translucent colour that fillAlphaRect repeats, and its image.
    private static int[] row;
    private static Image rowImage;
    private static int rowColor;

    public static void init() {
        row = new int[GameCanvas.screenWidth];
    }

    public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
        GameCanvas.graphics.drawRegion(img, sx, sy, w, h, 0, x, y, anchor);
    }

    /**
     * Fills a rectangle with color at percent opacity: 0 draws nothing, 100 is opaque.
     */
    public static void fillAlphaRect(int x, int y, int w, int h, int color, int percent) {
        if(percent <= 0 || w <= 0) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        if(percent >= 100) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
            return;
        }
        // The emulator's drawRGB replaces pixels, so the colour goes through a translucent image.
        int argb = percent * 255 / 100 << 24 | color & 0xffffff;
        if(rowImage == null || rowColor != argb || rowImage.getWidth() < w) {
            if(row.length < w) {
                row = new int[w];
            }
            for(int i = 0; i < row.length; i++) {
                row[i] = argb;
            }
            rowImage = Image.createRGBImage(row, row.length, 1, true);
            rowColor = argb;
        }
        for(int j = 0; j < h; j++) {
            g.drawRegion(rowImage, 0, 0, w, 1, 0, x, y + j, 20);
        }
    }

    /**
     * Draws img with its top-left at x, y: transform 0 plain, 2 mirrored.
     */
    public static void drawTransformed(Image img, int x, int y, int transform) {
        GameCanvas.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 20);
    }
}
