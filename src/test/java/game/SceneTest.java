/*
 * Drives the scene script engine on one phone booted and taken to the menu once, starting each
 * scene from a fresh new game. pc and stops read the engine's private program counter and stop
 * count by reflection, so the tests can see where a scene stands and whether it is held. The tests
 * cover the full opening scene and its rewards, restarting, dialogue paging, a page step that
 * moves a guest, and pausing on hideNotify.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import engine.base.item.Equipment;
import engine.base.item.Gem;
import engine.base.system.Dialog;
import engine.base.system.GameCanvas;

public class SceneTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootStill();
        Phone.toMenu();
    }

    private static int pc() throws Exception {
        return ((Integer) Phone.field(Phone.screen.scriptEngine, "pc")).intValue();
    }

    private static int stops() throws Exception {
        return ((Integer) Phone.field(Phone.screen.scriptEngine, "stops")).intValue();
    }

    /**
     * A new game in free play, its opening ended.
     */
    private static World freePlay() {
        // endScene cuts the new game's opening short, and two frames then run in free play.
        World world = WorldTest.newGame();
        Phone.screen.endScene();
        Phone.frames(2);
        return world;
    }

    /**
     * Played as a new user would, with 5 only on dialogue lines and the notice: every cut-scene
     * step runs its frames, those of pages 41 and 50 among them.
     */
    @Test
    public void theOpeningSceneRunsToItsEndWithItsRewards() throws Exception {
        World world = WorldTest.newGame();
        StringBuffer steps = new StringBuffer();
        int mode = 0;
        int frames = 0;
        // The run is capped at 3000 frames. 5 is pressed only while a dialog is open or once a
        // popup line has been up for more than 5 frames, so no cut-scene step is cut short.
        for(int i = 0; i < 3000 && Phone.screen.isSceneRunning(); i++) {
            boolean line = Phone.field(GameScreen.class, "popupOn") == Boolean.TRUE
                    && ((Integer) Phone.field(GameScreen.class, "popupFrame")).intValue() > 5;
            Phone.frame(line || Dialog.isOpen() ? 53 : 268435455);
            // On each change of scrollMode, the previous non-zero mode and its frame count are
            // appended, for example " 1:30". Stretches of mode 0 between steps are not recorded.
            if(Phone.screen.scrollMode != mode) {
                if(mode != 0) {
                    steps.append(' ').append(mode).append(':').append(frames);
                }
                mode = Phone.screen.scrollMode;
                frames = 0;
            }
            frames++;
        }
        assertFalse(Phone.screen.isSceneRunning());
        // Five steps ran in this order, modes 1, 15, 38, 45 and 33, each lasting 30 frames.
        assertEquals(" 1:30 15:30 38:30 45:30 33:30", steps.toString());
        assertEquals(1, Phone.screen.scriptEngine.getScene());
        // The opening's rewards: a level-2 gem 1 first in the bag, sword 5 holding gems 3 and 4
        // second, and two of item 9 third.
        Gem gem = (Gem) world.bag[0];
        assertEquals(1, gem.getId());
        assertEquals(2, gem.getLevel());
        Equipment sword = (Equipment) world.bag[1];
        assertEquals(5, sword.getId());
        assertEquals(3, sword.getSecondGem().getId());
        assertEquals(4, sword.getSpecialGem().getId());
        assertEquals(9, world.bag[2].getId());
        assertEquals(2, world.bagCounts[2]);
        assertEquals(6, world.player.equipment[0].getId());
        assertEquals(500, world.player.getGold());
        assertEquals(500, world.player.getExp());
        assertEquals(1, world.player.getLevel());
        assertEquals(3, world.player.potions[0]);
        assertEquals(1, GameScreen.records.get(1));
        assertEquals(1, GameScreen.records.get(2));
        assertEquals(3, Story.states[1]);
        assertEquals(5, Story.values[1]);
        assertEquals(1, Story.flags.get(1));
        assertEquals(1, Story.states[2]);
        assertEquals(1, World.questStage);
        assertNotNull(world.guests[0]);
        assertEquals(0, Phone.screen.scrollMode);
    }

    @Test
    public void aRunningSceneIsNotRestartedByItsOwnStartButRestartGoesBackToTheTop() throws Exception {
        freePlay();
        // After one frame pc is 1. A second start of the same running scene leaves pc where it is,
        // while restartScript sets it back to 0, and does so again after endScene.
        Phone.screen.startScene(10, true);
        Phone.frames(1);
        assertEquals(1, pc());
        Phone.screen.startScene(10, true);
        assertEquals(1, pc());
        Phone.screen.restartScript();
        assertEquals(0, pc());
        Phone.screen.endScene();
        Phone.screen.restartScript();
        assertEquals(0, pc());
        assertTrue(stops() > 0);
    }

    @Test
    public void dialoguePagesTwoLinesAtATimeThenChainsToTheNextLine() throws Exception {
        freePlay();
        Phone.screen.startScene(10, true);
        Phone.frames(1);
        GameScreen.loadPopup(18, 12, 13);
        Phone.frames(6);
        assertTrue(((Integer) Phone.field(GameScreen.class, "popupLines")).intValue() > 2);
        Phone.frame(53);
        assertEquals(2, Phone.field(GameScreen.class, "popupPos"));
        assertEquals(12, Phone.field(GameScreen.class, "popupIndex"));
        Phone.frame(53);
        assertEquals(13, Phone.field(GameScreen.class, "popupIndex"));
        assertEquals(0, Phone.field(GameScreen.class, "popupFrame"));
        assertEquals(1, stops());
        Phone.frames(6);
        // After key 1001 the popup is off and stops is back to 0, so the script is no longer held.
        Phone.frame(1001);
        assertEquals(Boolean.FALSE, Phone.field(GameScreen.class, "popupOn"));
        assertEquals(0, stops());
    }

    @Test
    public void aPageStepMovesItsGuestAndResumesTheScriptAfterItsFrames() throws Exception {
        World world = freePlay();
        Phone.screen.startScene(10, true);
        Phone.screen.endScene();
        Phone.screen.startScene(11, true);
        // Page 41 starts step 38. Over its 30 frames, guest 0's posX drops by 45 and the script
        // stays stopped. One frame later scrollMode is 0 and stops is 0.
        Phone.screen.openMenuPage(41);
        assertEquals(38, Phone.screen.scrollMode);
        int x = world.guests[0].posX;
        Phone.frames(30);
        assertEquals(1, stops());
        assertEquals(x - 45, world.guests[0].posX);
        Phone.frames(1);
        assertEquals(0, Phone.screen.scrollMode);
        assertEquals(0, stops());
        // A 5 ends a running step early, but not in the frame in which the step starts.
        Phone.screen.openMenuPage(41);
        Phone.frame(53);
        assertEquals(38, Phone.screen.scrollMode);
        Phone.frame(53);
        assertEquals(0, Phone.screen.scrollMode);
    }

    @Test
    public void hidingPausesMusicClockAndScriptOnlyWhileRunning() throws Exception {
        World world = freePlay();
        GameCanvas.volume = 33;
        World.playAreaMusic("bgm1");
        Phone.screen.startScene(10, true);
        Phone.frames(2);
        // While the canvas is running, hideNotify releases musicPlayer, stops the world clock and
        // raises stops to 2. showNotify restores all three.
        Phone.canvas.hideNotify();
        assertNull(Phone.field(GameScreen.class, "musicPlayer"));
        assertEquals(Boolean.FALSE, Phone.field(World.class, "clockRunning"));
        assertEquals(2, stops());
        Phone.canvas.showNotify();
        assertNotNull(Phone.field(GameScreen.class, "musicPlayer"));
        assertEquals(Boolean.TRUE, Phone.field(World.class, "clockRunning"));
        assertEquals(1, stops());
        // With the canvas marked not running, hideNotify leaves the music and stops untouched.
        // After setRunning(true) the world is still in mode 1.
        GameCanvas.setRunning(false);
        Phone.canvas.hideNotify();
        assertNotNull(Phone.field(GameScreen.class, "musicPlayer"));
        assertEquals(1, stops());
        GameCanvas.setRunning(true);
        assertEquals(1, world.getMode());
    }
}
