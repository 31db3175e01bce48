package game;

import javax.microedition.lcdui.Graphics;

import engine.base.system.GameCanvas;

/**
 * Text drawing helpers and the frame counter their caret blinks by.
 */
public final class TextUtil {
    private static int ticks;

    public static void tick() {
        ticks++;
    }

    /**
     * Draws s in color over a one-pixel outline in outline.
     */
    public static void drawOutlined(String s, int color, int outline, int x, int y, int anchor) {
        Graphics g = GameCanvas.graphics;
        g.setFont(GameCanvas.font);
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * The first len characters of s, perLine a line, 18 px apart and centred on x; a caret blinks
     * after them while the text is still being typed.
     */
    public static void drawTyped(Graphics g, String s, int len, int x, int y, int perLine) {
        if(len > s.length()) {
            len = s.length();
        }
        g.setFont(GameCanvas.font);
        g.setColor(16777215);
        int line = 0;
        for(int start = 0; start < len; start += perLine) {
            int end = start + perLine < len ? start + perLine : len;
            g.drawString(s.substring(start, end), x, y + line * 18, 17);
            line++;
        }
        if(len < s.length() && ticks / 3 % 2 == 0) {
            int last = len % perLine;
            g.fillRect(x + GameCanvas.font.substringWidth(s, len - last, last) / 2 + 1,
                    y + (len - last) / perLine * 18 + GameCanvas.fontHeight - 2, 6, 2);
        }
    }
}
