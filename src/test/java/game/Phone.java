package game;

import java.util.Iterator;
import java.util.Map;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import engine.base.system.GameCanvas;

/**
 * Boots game.STA in MicroEmulator's headless host, as the start command does in a window, and
 * drives frames the way GameCanvas's loop does.
 */
final class Phone {
    static GameCanvas canvas;
    static GameScreen screen;

    /**
     * Starts the MIDlet and waits until loading has run and the start screen is up.
     */
    static void boot() throws Exception {
        boot(new String[0]);
    }

    /**
     * The same with more emulator arguments, such as a JAD of application properties.
     */
    static void boot(String[] more) throws Exception {
        String[] args = {"--device", "device/phone240x320.xml", "--rms", "memory", "--appclassloader", "system"};
        String[] all = new String[args.length + more.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        all[all.length - 1] = "game.STA";
        Headless.main(all);
        waitFor(new Check() {
            public boolean ok() {
                return GameScreen.currentScreen >= 0;
            }
        }, 30000);
        canvas = (GameCanvas) Display.getDisplay(STA.instance).getCurrent();
        screen = canvas.screen;
    }

    /**
     * Boots, then stops the loop so the test runs the frames itself.
     */
    static void bootStill() throws Exception {
        boot();
        stopLoop();
    }

    /**
     * Stops the frame loop and waits until the thread STA started to run the canvas, the one in
     * GameCanvas.run, has ended.
     */
    static void stopLoop() throws Exception {
        Thread loop = null;
        Iterator threads = Thread.getAllStackTraces().entrySet().iterator();
        while(threads.hasNext()) {
            Map.Entry e = (Map.Entry) threads.next();
            StackTraceElement[] stack = (StackTraceElement[]) e.getValue();
            for(int i = 0; i < stack.length; i++) {
                if(stack[i].getClassName().equals(GameCanvas.class.getName())
                        && stack[i].getMethodName().equals("run")) {
                    loop = (Thread) e.getKey();
                }
            }
        }
        GameCanvas.shutdown();
        loop.join(10000);
        if(loop.isAlive()) {
            throw new AssertionError("the frame loop did not end");
        }
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(Check check, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while(!check.ok()) {
            if(System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * One frame with key pressed in it (268435455, the "no key" value, for none), as the loop runs it.
     */
    static void frame(int key) {
        if(key != 268435455) {
            canvas.keyPressed(key);
        }
        screen.changeScreen();
        screen.render(GameCanvas.graphics);
        canvas.keyReleased(key);
        GameCanvas.key = 268435455;
        GameCanvas.rawKey = 0;
    }

    static void frames(int n) {
        for(int i = 0; i < n; i++) {
            frame(268435455);
        }
    }

    /**
     * From the opening: skips it, keys until the title gives way, then the menu's entry animation.
     */
    static void toMenu() {
        frame(-7);
        for(int i = 0; i < 200 && GameScreen.currentScreen != 2; i++) {
            frame(50);
        }
        frames(20);
    }

    /**
     * The main menu's row list, opened afresh, with row selected.
     */
    static void menuAt(int row) {
        GameScreen.requestScreen(2);
        frames(20);
        frame(-7);
        while(GameScreen.mainMenuRow != row) {
            frame(-2);
        }
    }

    /**
     * A private field, read for the checks the screens draw but do not expose.
     */
    static Object field(Object owner, String name) throws Exception {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /**
     * Frames until screen is current.
     */
    static void to(int target) {
        for(int i = 0; i < 400 && GameScreen.currentScreen != target; i++) {
            frame(268435455);
        }
        if(GameScreen.currentScreen != target) {
            throw new AssertionError("screen " + target + " not reached, at " + GameScreen.currentScreen);
        }
    }
}
