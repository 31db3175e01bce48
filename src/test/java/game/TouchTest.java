/*
 * Drives the game's touch and key handling in-process, with the boot loop stopped so that only the
 * tests' Phone.frame calls advance the game. tap presses and releases one point and returns the
 * key code the touch produced. The tests then feed those codes back as frames and read the effect
 * from private fields through intField. Screens and held state are static in GameScreen and
 * GameCanvas, so each test requests its own screen first.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import engine.base.system.GameCanvas;

public class TouchTest {
    @BeforeClass
    public static void boot() throws Exception {
        // The jad holds the single property Start-Screen 11, and the assertion below checks that
        // boot used it.
        File jad = File.createTempFile("start", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("Start-Screen: 11\n");
        out.close();
        Phone.boot(new String[]{"--propertiesjad", jad.getPath()});
        assertEquals(11, GameScreen.currentScreen);
        Phone.stopLoop();
    }

    private static int tap(int x, int y) {
        Phone.canvas.pointerPressed(x, y);
        Phone.canvas.pointerReleased(x, y);
        // A press and release at one point count as one tap, and GameCanvas.key then holds its
        // code: (120, 20) on screen 9 gives 50.
        return GameCanvas.key;
    }

    private static int intField(String name) throws Exception {
        return ((Integer) Phone.field(Phone.screen, name)).intValue();
    }

    @Test
    public void startScreenOpensTheKeyTestWhichCountsFivesAndListsHeldKeys() throws Exception {
        GameScreen.requestScreen(11);
        // Key 53 is counted and 52 is not, so these three frames give keyPressCount 2.
        Phone.frame(53);
        Phone.frame(52);
        Phone.frame(53);
        assertEquals(2, intField("keyPressCount"));
        Phone.canvas.keyPressed(-3);
        Phone.canvas.keyPressed(35);
        // Each held key sets its own bit; both are released below so no bit stays set for later
        // tests.
        assertEquals(1 << 15 | 1 << 11, GameCanvas.keyBits);
        Phone.canvas.keyReleased(-3);
        Phone.canvas.keyReleased(35);
        Phone.frame(48);
        Phone.to(2);
    }

    @Test
    public void sizeTestTapsAndClamps() throws Exception {
        GameScreen.requestScreen(9);
        Phone.frames(1);
        // Every region's code is checked before any is acted on; the lower right corner, (230,
        // 310), gives -7.
        assertEquals(50, tap(120, 20));
        assertEquals(56, tap(120, 130));
        assertEquals(100, tap(235, 10));
        assertEquals(101, tap(235, 40));
        assertEquals(1000, tap(235, 105));
        assertEquals(1002, tap(235, 165));
        assertEquals(-7, tap(230, 310));
        // After code 50 screenHeight reads 0; code 1002 then eleven frames of 56 end at 1000, the
        // bound the test name calls a clamp.
        Phone.frame(50);
        assertEquals(0, intField("screenHeight"));
        Phone.frame(1002);
        for(int i = 0; i < 11; i++) {
            Phone.frame(56);
        }
        assertEquals(1000, intField("screenHeight"));
        // After code 101 the same codes work on fontHeight: 50 gives 0 and two frames of 56 give
        // 20.
        Phone.frame(101);
        Phone.frame(50);
        assertEquals(0, intField("fontHeight"));
        Phone.frame(56);
        Phone.frame(56);
        assertEquals(20, intField("fontHeight"));
        Phone.frame(-7);
        Phone.to(2);
    }

    @Test
    public void slotRowsCornersAndTheHoldThatReloadsTheLastSlot() throws Exception {
        World world = WorldTest.newGame();
        Phone.screen.endScene();
        // Slot 0 holds 300 gold, so the reload below can be told apart from the 5 gold set before
        // the hold.
        world.player.setGold(300);
        Phone.screen.saveSlot(0);
        GameScreen.lastSlot = 0;
        // A tap on the game screen advances dialogue and starts the hold; release stops it.
        assertEquals(1001, tap(100, 100));
        assertFalse(GameScreen.touchHeld);
        // Hiding the game ends a hold, since the release may go to what covers it.
        Phone.canvas.pointerPressed(100, 100);
        Phone.canvas.hideNotify();
        Phone.canvas.showNotify();
        assertFalse(GameScreen.touchHeld);
        world.player.setGold(5);
        Phone.canvas.pointerPressed(100, 100);
        assertTrue(GameScreen.touchHeld);
        // The hold lasts 20 s of the clock; after the reload the play time counts on from the saved one.
        Field start = World.class.getDeclaredField("clockStart");
        start.setAccessible(true);
        // Moving the static clockStart 20000 ms back makes the hold's 20 s pass at once; two
        // frames let it end and reload slot 0.
        start.setLong(null, start.getLong(null) - 20000);
        Phone.frames(2);
        assertFalse(GameScreen.touchHeld);
        assertEquals(300, Phone.screen.world.player.getGold());
        assertEquals(1, Phone.screen.world.getMode());
        // Play time equals what readSave(212, 0) returns for slot 0, so it comes from the save.
        assertEquals(GameCanvas.readSave(212, 0), World.getPlayTime());

        // In the load panel the selected saved slot is 60 px tall and pushes the rows below.
        Phone.menuAt(1);
        assertEquals(-5, tap(150, 150));
        Phone.frame(-5);
        GameScreen.savedFlags[2] = false;
        Phone.screen.loadCursor = 0;
        // With cursor 0, y 180 and 205 give slots 1 and 2; with cursor 1 the same codes come 30 px
        // higher, at 150 and 175.
        assertEquals(6000, tap(150, 150));
        assertEquals(6001, tap(150, 180));
        assertEquals(6002, tap(150, 205));
        Phone.screen.loadCursor = 1;
        assertEquals(6001, tap(150, 150));
        assertEquals(6002, tap(150, 175));
        assertEquals(-6, tap(10, 310));
        assertEquals(-7, tap(230, 310));
        // The first tap selects, the second on the same slot continues it.
        Phone.screen.loadCursor = 1;
        // A press at y 120 from cursor 1 selects slot 0; a second press there reaches screen 6
        // with 300 gold.
        Phone.canvas.pointerPressed(150, 120);
        Phone.frames(1);
        assertEquals(0, Phone.screen.loadCursor);
        Phone.canvas.pointerPressed(150, 120);
        Phone.frames(2);
        assertEquals(6, GameScreen.currentScreen);
        assertEquals(300, Phone.screen.world.player.getGold());
    }
}
