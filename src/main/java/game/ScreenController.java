package game;

import engine.base.graphics.DrawUtil;
import engine.base.system.GameCanvas;

/**
 * The layers GameScreen.render draws after a screen: the fade after a screen change, the script
 * and cut-scene step of the game screen, and the overlay, banner, dialogue and touch countdown.
 */
public class ScreenController {
    public World world;
    private GameScreen screen;
    private int mask;
    private boolean fading;
    // The scroll mode of the cut-scene step that ran last frame, 0 when none ran.
    private int step;

    public ScreenController(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * The screen goes black while the change is set up.
     */
    public void beginTransition() {
        fading = false;
        mask = 100;
    }

    /**
     * From the next frame the black fades out.
     */
    public void endTransition() {
        fading = true;
    }

    public void paintMask() {
        if(mask <= 0) {
            return;
        }
        DrawUtil.fillAlphaRect(0, 0, 240, 320, 0, mask);
        if(fading) {
            mask -= 25;
        }
    }

    /**
     * On the game screen: one script step, and while a cut-scene step runs (scrollMode not 0) the
     * guests move; after 30 frames, or on 5/fire, the step ends and the script goes on.
     */
    public void update() {
        if(GameScreen.currentScreen != 6) {
            return;
        }
        screen.scriptEngine.update();
        if(screen.scrollMode == 0) {
            step = 0;
            return;
        }
        for(int i = 0; i < world.guests.length; i++) {
            if(world.guests[i] != null) {
                world.guests[i].move();
            }
        }
        // A step that starts this frame counts from 0, and the key that let the script go on does
        // not end it.
        boolean fresh = screen.scrollMode != step;
        if(fresh) {
            step = screen.scrollMode;
            screen.menuCursor = 0;
        }
        screen.menuCursor++;
        if(screen.menuCursor > 30 || !fresh && (GameCanvas.key == 53 || GameCanvas.key == -5)) {
            screen.setScrollMode(0);
            step = 0;
            screen.scriptEngine.resume();
        }
    }

    public void paintTop() {
        screen.drawOverlay();
        screen.drawMenuAnim();
        screen.drawDialogue();
        screen.handleTouch(0, 0);
    }
}
