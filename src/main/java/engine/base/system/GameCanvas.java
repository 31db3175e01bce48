package engine.base.system;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import game.GameScreen;
import game.STA;

/**
 * The game's canvas: owns the frame loop, the keys of the frame, the save table and the shared
 * drawing state every screen reads.
 */
public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    public static Graphics graphics;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    public static int screenWidth = 240;
    // 268435455 is the "no key" value GameScreen compares against.
    public static int key = 268435455;
    public static int rawKey;
    public static int keyBits;
    public static int volume = 0;
    public GameScreen screen;
    private static boolean alive;
    private static boolean running;
    // While hidden and running no frames run, so nothing restarts the paused clock or script.
    private static boolean hidden;
    private static Random rand = new Random();
    // The game's whole save; GameScreen's highest base is 54017 + 2.
    private static int[] save = new int[54020];

    public GameCanvas() {
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        graphics.setFont(font);
        screen = new GameScreen(this);
    }

    public void run() {
        alive = true;
        for(int id = 0; id <= 100 && alive; id += 10) {
            screen.loadStage(id);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawRect(40, 200, 160, 8);
            graphics.fillRect(40, 200, 160 * id / 100, 8);
            flushGraphics();
        }
        int start = 0;
        String s = STA.instance.getAppProperty("Start-Screen");
        if(s != null) {
            try {
                start = Integer.parseInt(s.trim());
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }
        GameScreen.requestScreen(start);
        running = true;
        while(alive) {
            long begin = System.currentTimeMillis();
            if(hidden) {
                pause(80);
                continue;
            }
            // A key that arrives while the frame runs is kept for the next frame.
            int seen = key;
            screen.changeScreen();
            screen.render(graphics);
            flushGraphics();
            if(key == seen) {
                key = 268435455;
                rawKey = 0;
            }
            pause(80 - (System.currentTimeMillis() - begin));
        }
    }

    private static void pause(long ms) {
        if(ms > 0) {
            try {
                Thread.sleep(ms);
            } catch(InterruptedException e) {
            }
        }
    }

    public static void shutdown() {
        alive = false;
    }

    public static void setRunning(boolean on) {
        running = on;
    }

    public void keyPressed(int code) {
        rawKey = key = code;
        int bit = GameScreen.mapKeyCode(code);
        if(bit >= 0) {
            keyBits |= 1 << bit;
        }
    }

    public void keyReleased(int code) {
        int bit = GameScreen.mapKeyCode(code);
        if(bit >= 0) {
            keyBits &= ~(1 << bit);
        }
    }

    public static void resetInput() {
        key = 268435455;
        rawKey = 0;
        keyBits = 0;
    }

    /**
     * A tap becomes the key code the current screen reads: the bottom corners are the soft keys,
     * the slot list and the size test have their own areas, elsewhere it is fire.
     */
    public void pointerPressed(int x, int y) {
        int code = -5;
        if(y >= 290 && x < 60) {
            code = -6;
        } else if(y >= 290 && x >= 180) {
            code = -7;
        } else if(GameScreen.currentScreen == 2 && slotAt(x, y) >= 0) {
            code = 6000 + slotAt(x, y);
        } else if(GameScreen.currentScreen == 6) {
            code = 1001;
            screen.startTouchHold();
        } else if(GameScreen.currentScreen == 9) {
            code = sizeTestCode(x, y);
        }
        rawKey = key = code;
    }

    public void pointerReleased(int x, int y) {
        if(GameScreen.currentScreen == 6) {
            GameScreen.stopTouchHold();
        }
    }

    /**
     * The slot row under a tap while the load panel lists the slots, as drawSaveSlots(155, 108, ..)
     * lays them out: 28 px apart, the selected one 60 px tall when saved and the rows below it
     * 36 px lower; -1 elsewhere.
     */
    int slotAt(int x, int y) {
        if(GameScreen.inMainMenu || GameScreen.mainMenuRow != 1 || x < 85 || x >= 221) {
            return -1;
        }
        int k = screen.loadCursor;
        for(int i = 0; i < 3; i++) {
            int top = 108 + i * 28 + (i > k && GameScreen.savedFlags[k] ? 36 : 0);
            if(y >= top && y < top + (i == k && GameScreen.savedFlags[k] ? 60 : 24)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The size test's areas: rows at y 0 and 30, steps at y 100..160, "-" and "+" boxes.
     */
    static int sizeTestCode(int x, int y) {
        int mid = screenWidth / 2;
        if(x >= mid - 30 && x <= mid + 30) {
            if(y <= 50) {
                return 50;
            }
            if(y >= 110 && y <= 160) {
                return 56;
            }
        }
        if(x >= screenWidth - font.stringWidth("\u5c4f\u5e55") && y < 60) {
            return y < 30 ? 100 : 101;
        }
        if(x >= screenWidth - font.stringWidth("100")) {
            if(y >= 100 && y < 190) {
                return 1000 + (y - 100) / 30;
            }
        }
        return -5;
    }

    public void hideNotify() {
        if(running && !hidden) {
            hidden = true;
            GameScreen.pauseMusic();
            screen.pauseScript();
        }
    }

    public void showNotify() {
        if(running && hidden) {
            GameScreen.resumeMusic();
            screen.resumeScript();
        }
        hidden = false;
    }

    public static void flash(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static int random(int a, int b) {
        return a + (rand.nextInt() >>> 1) % (b - a + 1);
    }

    public static int nextIndex(int i, int n, boolean wrap) {
        if(i + 1 < n) {
            return i + 1;
        }
        return wrap ? 0 : n - 1;
    }

    public static int prevIndex(int i, int n, boolean wrap) {
        if(i > 0) {
            return i - 1;
        }
        return wrap ? n - 1 : 0;
    }

    /**
     * Reads the save table from the record store; with no store every value is 0.
     */
    public static void loadSave() {
        save = new int[save.length];
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if(rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                int n = in.readInt();
                for(int i = 0; i < n && i < save.length; i++) {
                    save[i] = in.readInt();
                }
            }
            rs.closeRecordStore();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static int readSave(int base, int index) {
        return save[base + index];
    }

    public static void writeSave(int value, int base, int index) {
        save[base + index] = value;
    }

    public static void commitSave() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(save.length);
            for(int i = 0; i < save.length; i++) {
                out.writeInt(save[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if(rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
