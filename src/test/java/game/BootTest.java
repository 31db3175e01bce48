/*
 * Boots the phone with its own frame loop still running and checks that loading filled the item
 * table, level titles and image packs. It then sends real key presses until the title gives way to
 * screen 2, the menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.base.sprite.RoleManager;
import engine.base.system.GameCanvas;

public class BootTest {
    @Test
    public void loadsEveryStageThenTitleOpensMenuOnAKey() throws Exception {
        Phone.boot();
        // Loading filled what the screens read.
        assertEquals(12, ItemTable.names.length);
        assertEquals("\u5934\u76d4", ItemTable.names[8]);
        assertEquals(1, ItemTable.kinds[8]);
        assertEquals(11, ItemTable.icons[11]);
        assertTrue(GameScreen.levelTitle.count > 0);
        assertNotNull(Hud.uiPack);
        assertNotNull(RoleManager.iconPack);
        assertNotNull(GameScreen.kcImages);
        assertEquals(0, GameScreen.currentScreen);
        // The right soft key skips the cut-scene; once the title has arrived a key opens the menu.
        Phone.canvas.keyPressed(-7);
        // The loop runs on its own thread here, so the test sleeps instead of calling Phone.frame.
        // A second after the skip the screen is still 0.
        Thread.sleep(1000);
        assertEquals(0, GameScreen.currentScreen);
        for(int i = 0; i < 100 && GameScreen.currentScreen != 2; i++) {
            Phone.canvas.keyPressed(50);
            Thread.sleep(200);
        }
        assertEquals(2, GameScreen.currentScreen);
        GameCanvas.shutdown();
    }
}
