package engine.base.sprite;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import engine.base.resource.ImagePack;
import engine.base.system.GameCanvas;
import engine.base.system.TextBank;

/**
 * Images /<name>/<i>.png and the actions of /<name>/anim.txt. Each line of that file is an action
 * number followed by its parts, four numbers a part: image, dx, dy, layer. An action the file does
 * not list draws nothing.
 */
public class Animation {
    private ImagePack images;
    // Each parts[action] holds image, dx, dy and layer of one part after another.
    private int[][] parts = new int[0][];
    private int action;

    public Animation(String name, int count) {
        images = new ImagePack(name, count, 16);
        TextBank data = new TextBank(new DataInputStream(getClass().getResourceAsStream(
                new StringBuffer().append('/').append(name).append("/anim.txt").toString())));
        for(int i = 0; i < data.count; i++) {
            String[] f = TextBank.split(data.get(i).trim(), " ");
            if(f[0].length() == 0 || f[0].charAt(0) == '#') {
                continue;
            }
            int a = Integer.parseInt(f[0]);
            if(a >= parts.length) {
                int[][] grown = new int[a + 1][];
                System.arraycopy(parts, 0, grown, 0, parts.length);
                parts = grown;
            }
            parts[a] = new int[(f.length - 1) / 4 * 4];
            for(int j = 0; j < parts[a].length; j++) {
                parts[a][j] = Integer.parseInt(f[j + 1]);
            }
        }
    }

    public void setAction(int a) {
        action = a;
    }

    public void setFrame(int f) {
        action = f;
    }

    /**
     * The parts of layer (-1 all); part -1 draws each of them, part >= 0 only that one.
     */
    public void drawLayer(int x, int y, int layer, int part, int alpha) {
        paint(x, y, layer, part, 0, alpha);
    }

    public void drawLayerAt(int x, int y, int layer, int transform, int alpha) {
        paint(x, y, layer, -1, transform, alpha);
    }

    public void draw(int x, int y, int transform, int alpha) {
        paint(x, y, -1, -1, transform, alpha);
    }

    // Transform 2 mirrors the action around x.
    private void paint(int x, int y, int layer, int part, int transform, int alpha) {
        if(action < 0 || action >= parts.length || parts[action] == null) {
            return;
        }
        int[] p = parts[action];
        int n = 0;
        for(int j = 0; j < p.length; j += 4) {
            if(layer != -1 && p[j + 3] != layer) {
                continue;
            }
            if(part < 0 || part == n) {
                Image img = images.getTinted(p[j], -1, alpha);
                int dx = transform == 2 ? -p[j + 1] - img.getWidth() : p[j + 1];
                GameCanvas.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x + dx,
                        y + p[j + 2], 20);
            }
            n++;
        }
    }
}
