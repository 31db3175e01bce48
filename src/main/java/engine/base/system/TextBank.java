package engine.base.system;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lines of UTF-8 text, one entry a line, that can be laid out into display lines and drawn as a
 * scrolling panel.
 */
public class TextBank {
    public int count;
    private String[] lines;
    private int width;
    private int visible;
    private int scroll;
    private int color;

    public TextBank() {
    }

    public TextBank(DataInputStream in) {
        read(in);
    }

    public void read(DataInputStream in) {
        String text = "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            for(int n = in.read(buf); n > 0; n = in.read(buf)) {
                bytes.write(buf, 0, n);
            }
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is read to its end, so it is closed here for every caller.
            try {
                in.close();
            } catch(Exception e) {
            }
        }
        lines = split(text, "\n");
        count = lines.length;
        // A final line break ends the last entry; it does not start another.
        if(count > 0 && lines[count - 1].length() == 0) {
            count--;
        }
        for(int i = 0; i < count; i++) {
            if(lines[i].endsWith("\r")) {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
        }
    }

    public String get(int i) {
        return lines[i];
    }

    public void release() {
        lines = null;
        count = 0;
    }

    /**
     * Re-breaks the entries into display lines of at most width px; sep inside an entry starts a
     * new line. height sets how many lines draw shows at once.
     */
    public void layout(int width, int height, char sep) {
        Vector out = new Vector();
        for(int i = 0; i < count; i++) {
            String[] parts = split(lines[i], String.valueOf(sep));
            for(int j = 0; j < parts.length; j++) {
                int[] lengths = breakLines(parts[j], width);
                if(lengths.length == 0) {
                    out.addElement("");
                }
                int start = 0;
                for(int k = 0; k < lengths.length; k++) {
                    out.addElement(parts[j].substring(start, start + lengths[k]));
                    start += lengths[k];
                }
            }
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        count = lines.length;
        this.width = width;
        // A display line is 18 px high.
        visible = height / 18;
        scroll = 0;
    }

    public void scrollTo(int line) {
        scroll = line;
    }

    public void setColor(int c) {
        color = c;
    }

    /**
     * Draws the lines that fit from the scroll position, in the bank's colour, with arrows in
     * arrowColor while more lies above or below; up and down move the scroll one line.
     */
    public void draw(int x, int y, Graphics g, int arrowColor) {
        if(g == null) {
            g = GameCanvas.graphics;
        }
        int max = count > visible ? count - visible : 0;
        switch(GameCanvas.key) {
            case -1:
            case 50:
                scroll--;
                break;
            case -2:
            case 56:
                scroll++;
                break;
            default:
                break;
        }
        scroll = scroll < 0 ? 0 : scroll > max ? max : scroll;
        g.setFont(GameCanvas.font);
        g.setColor(color);
        for(int i = 0; i < visible && scroll + i < count; i++) {
            g.drawString(lines[scroll + i], x, y + i * 18, 20);
        }
        g.setColor(arrowColor);
        if(scroll > 0) {
            g.fillTriangle(x + width - 6, y - 6, x + width - 10, y - 2, x + width - 2, y - 2);
        }
        if(scroll < max) {
            int bottom = y + visible * 18;
            g.fillTriangle(x + width - 6, bottom + 4, x + width - 10, bottom, x + width - 2, bottom);
        }
    }

    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int start = 0;
        for(int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
            parts.addElement(s.substring(start, i));
            start = i + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * The line table drawWrappedText reads: [0] the line count, [n] the length of line n - 1, each
     * line at most width - 2 * margin px wide.
     */
    public static byte[] wrap(String s, int width, int margin) {
        int[] lengths = breakLines(s, width - 2 * margin);
        byte[] table = new byte[lengths.length + 1];
        table[0] = (byte) lengths.length;
        for(int i = 0; i < lengths.length; i++) {
            table[i + 1] = (byte) lengths[i];
        }
        return table;
    }

    // Greedy breaking by glyph width; each line holds at least one character.
    private static int[] breakLines(String s, int width) {
        Vector lengths = new Vector();
        int start = 0;
        while(start < s.length()) {
            int end = start + 1;
            while(end < s.length() && GameCanvas.font.substringWidth(s, start, end + 1 - start) <= width) {
                end++;
            }
            lengths.addElement(new Integer(end - start));
            start = end;
        }
        int[] out = new int[lengths.size()];
        for(int i = 0; i < out.length; i++) {
            out[i] = ((Integer) lengths.elementAt(i)).intValue();
        }
        return out;
    }
}
