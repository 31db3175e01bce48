package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import engine.base.system.GameCanvas;

public class ExitTest {
    @Test
    public void exitConfirmsThenMoreGamesOpensTheUrlAndEnds() throws Exception {
        final Vector messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.addElement(text);
            }
        });
        Phone.bootStill();
        // The loop runs as after a start, so its end can be seen.
        Field alive = GameCanvas.class.getDeclaredField("alive");
        alive.setAccessible(true);
        alive.setBoolean(null, true);
        Phone.toMenu();
        Phone.frame(-1);
        assertEquals(6, GameScreen.mainMenuRow);
        Phone.frame(-5);
        Phone.to(124);
        // No goes back to the menu, yes to the more-games page, whose confirm opens the URL.
        Phone.frame(-7);
        Phone.to(2);
        Phone.frame(-5);
        Phone.to(124);
        Phone.frame(-6);
        Phone.to(123);
        Phone.frame(-6);
        Phone.frames(2);
        assertEquals(125, GameScreen.currentScreen);
        // The headless host shows the URL's message from a thread of its own.
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return messages.toString().indexOf("http://portal.example/gamecms/go/jpgd") >= 0;
            }
        }, 5000);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof STA);
        assertFalse(alive.getBoolean(null));
    }
}
