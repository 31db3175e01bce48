package engine.base.system;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.base.graphics.DrawUtil;
import game.Hud;

/**
 * One modal box at a time: a yes/no question or a message.
 */
public final class Dialog {
    public static Image frameImage;
    public static int frameColor;
    private static String text;
    private static String yes;
    private static String no;
    private static boolean question;
    // The frames the open box has been drawn; keys count from the second one.
    private static int shown = -1;
    private static int time;
    // The answer: 0 none yet, 1 yes, 2 no.
    private static int answer;

    public static void init() {
        frameImage = Hud.uiPack.getImage(16);
        frameColor = 1191249;
    }

    public static void ask(String s, String yesLabel, String noLabel) {
        text = s;
        yes = yesLabel;
        no = noLabel;
        question = true;
        answer = 0;
        shown = 0;
    }

    /**
     * The time is the number of frames to show it, -1 until a key.
     */
    public static void showMessage(String s, int frames) {
        text = s;
        question = false;
        time = frames;
        shown = 0;
    }

    public static boolean isOpen() {
        return shown >= 0;
    }

    public static boolean isConfirmed() {
        return answer == 1;
    }

    public static boolean isCancelled() {
        return answer == 2;
    }

    public static void paint(Graphics g) {
        if(shown < 0) {
            return;
        }
        byte[] table = TextBank.wrap(text, 200, 0);
        int h = table[0] * 18 + (question ? 44 : 24);
        int y = 160 - h / 2;
        drawFrame(g, frameImage, frameColor, 80, 10, y, 220, h);
        g.setFont(GameCanvas.font);
        g.setColor(16777215);
        int start = 0;
        for(int i = 1; i <= table[0]; i++) {
            g.drawString(text.substring(start, start + table[i]), 120, y + 12 + (i - 1) * 18, 17);
            start += table[i];
        }
        if(question) {
            g.drawString(yes, 30, y + h - 24, 20);
            g.drawString(no, 210, y + h - 24, 24);
        }
        int key = GameCanvas.key;
        shown++;
        if(shown == 1) {
            return;
        }
        if(question) {
            if(key == -6 || key == -5 || key == 53) {
                answer = 1;
                shown = -1;
            } else if(key == -7) {
                answer = 2;
                shown = -1;
            }
        } else if(key != 268435455 || time >= 0 && shown > time) {
            shown = -1;
        }
    }

    /**
     * A box filled with color at alpha percent, outlined, with image at its top-left.
     */
    public static void drawFrame(Graphics g, Image image, int color, int alpha, int x, int y, int w, int h) {
        DrawUtil.fillAlphaRect(x, y, w, h, color, alpha);
        g.setColor(color);
        g.drawRect(x, y, w - 1, h - 1);
        if(image != null) {
            g.drawImage(image, x, y, 20);
        }
    }
}
