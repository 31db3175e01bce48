package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import engine.base.system.GameCanvas;

/**
 * The MIDlet: creates the canvas and its thread on the first start and hands the later
 * pause/resume/destroy calls on to it.
 */
public class STA extends MIDlet {
    public static STA instance;
    private GameCanvas canvas;

    protected void startApp() {
        if(instance == null) {
            instance = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.shutdown();
    }
}
