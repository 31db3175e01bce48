/*
 * Checks the main menu on a phone booted and taken to the menu once, with its loop stopped. It
 * covers row movement wrapping at both ends, the volume steps of row 3, and the text pages of rows
 * 4 and 5, which scroll and close on either soft key.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import engine.base.system.GameCanvas;
import engine.base.system.Music;
import engine.base.system.TextBank;

public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootStill();
        Phone.toMenu();
    }

    @Test
    public void rowsWrapAtBothEnds() {
        Phone.menuAt(0);
        Phone.frame(-1);
        assertEquals(6, GameScreen.mainMenuRow);
        // From row 6, 56 wraps forward to 0. Two presses of 50 then go 0 to 6 to 5, moving the
        // other way.
        Phone.frame(56);
        assertEquals(0, GameScreen.mainMenuRow);
        Phone.frame(50);
        Phone.frame(50);
        assertEquals(5, GameScreen.mainMenuRow);
    }

    @Test
    public void volumeStepsSetTheVolumeAndMusicStopsAtZero() throws Exception {
        Phone.menuAt(3);
        Phone.frame(-5);
        assertFalse(GameScreen.inMainMenu);
        // Each -4 raises the volume one step through 33, 66 and 100, and a fourth press stays at
        // 100. Six frames pass before each read.
        int[] volumes = {33, 66, 100, 100};
        for(int i = 0; i < volumes.length; i++) {
            Phone.frame(-4);
            Phone.frames(6);
            assertEquals(volumes[i], GameCanvas.volume);
        }
        Music music = (Music) Phone.field(GameScreen.class, "musicPlayer");
        assertEquals(Player.STARTED, music.player.getState());
        // Three -3 presses step the volume from 100 down to 0, and at zero the music player field
        // is left null.
        for(int i = 0; i < 3; i++) {
            Phone.frame(-3);
            Phone.frames(6);
        }
        assertEquals(0, GameCanvas.volume);
        assertNull(Phone.field(GameScreen.class, "musicPlayer"));
        Phone.frame(-6);
        assertTrue(GameScreen.inMainMenu);
    }

    @Test
    public void helpTextScrollsAndEitherSoftKeyClosesIt() throws Exception {
        Phone.menuAt(4);
        Phone.frame(53);
        TextBank help = (TextBank) Phone.field(Phone.screen, "helpText");
        assertTrue(help.count > 10);
        // After -2 and 56 the scroll is 2, and -1 takes it back to 1.
        Phone.frame(-2);
        Phone.frame(56);
        assertEquals(2, Phone.field(help, "scroll"));
        Phone.frame(-1);
        assertEquals(1, Phone.field(help, "scroll"));
        Phone.frame(-6);
        assertTrue(GameScreen.inMainMenu);
        Phone.menuAt(5);
        Phone.frame(53);
        assertFalse(GameScreen.inMainMenu);
        Phone.frame(-7);
        assertTrue(GameScreen.inMainMenu);
    }
}
