/*
 * Checks a new game, the walking limits, a save-and-load round trip and the empty-slot prompt by
 * sending key codes to the booted game through Phone. boot leaves the game at the menu. From there
 * newGame confirms row 0, waits for screen 6 and returns that screen's World, which TouchTest also
 * starts from. Much of the checked state is static in World, Story and GameScreen. Tests therefore
 * plant stale values first, so that a new game or a load is seen to overwrite them.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

import engine.base.item.Equipment;
import engine.base.item.Gem;
import engine.base.item.Material;
import engine.base.sprite.Player;
import engine.base.system.Dialog;

public class WorldTest {
    @BeforeClass
    public static void boot() throws Exception {
        // One boot for the class, stopped at the menu that newGame and the last test begin from.
        Phone.bootStill();
        Phone.toMenu();
    }

    /**
     * Row 0 of the main menu, then the opening scene ended so the player walks.
     */
    static World newGame() {
        // -5 confirms the row, and Phone.to(6) reaches screen 6 before the world is read, so the
        // caller gets that screen's World.
        Phone.menuAt(0);
        Phone.frame(-5);
        Phone.to(6);
        return Phone.screen.world;
    }

    @Test
    public void newGameStartsTheOpeningSceneOnMapZero() {
        // Skills as a loaded slot leaves them; a new game starts from none.
        World.skillLocked[5] = true;
        World.skillLevels[0] = 8;
        World world = newGame();
        assertFalse(World.skillLocked[5]);
        assertEquals(0, World.skillLevels[0]);
        // Mode 1, area music "bgm1" and a running scene 0 show the opening scene has begun.
        assertEquals(1, world.getMode());
        assertNotNull(World.scene);
        assertEquals("bgm1", world.areaMusic);
        assertEquals(0, Phone.screen.scriptEngine.getScene());
        assertTrue(Phone.screen.isSceneRunning());
    }

    @Test
    public void walkingStopsAtTheMapEnds() throws Exception {
        World world = newGame();
        // The scene is ended first so the key frames below move the player.
        Phone.screen.endScene();
        // Thirty frames of -3 go past the left end: posX stops at 12, the camera at 0, and
        // isFacing reads false after the leftward walk.
        for(int i = 0; i < 30; i++) {
            Phone.frame(-3);
        }
        assertEquals(12, world.player.posX);
        assertEquals(0, Phone.field(world, "cameraX"));
        assertFalse(world.player.isFacing());
        // At the right end posX stops 12 short of scene.width and cameraX 240 short of it.
        for(int i = 0; i < 150; i++) {
            Phone.frame(54);
        }
        assertEquals(World.scene.width - 12, world.player.posX);
        assertEquals(World.scene.width - 240, Phone.field(world, "cameraX"));
        // Keypad 4 and 6 walk while held, as the arrows do.
        Phone.canvas.keyPressed(52);
        // 52 held for 10 frames moves 60 px, 6 px a frame. 54 held 5 frames moves 30 px back, and
        // the 5 frames after release add nothing: width - 72 + 30 = width - 42.
        Phone.frames(10);
        Phone.canvas.keyReleased(52);
        assertEquals(World.scene.width - 72, world.player.posX);
        assertFalse(world.player.isFacing());
        Phone.canvas.keyPressed(54);
        Phone.frames(5);
        Phone.canvas.keyReleased(54);
        Phone.frames(5);
        assertEquals(World.scene.width - 42, world.player.posX);
        assertTrue(world.player.isFacing());
    }

    @Test
    public void aSlotSavedFromTheGameLoadsBackEveryField() throws Exception {
        World world = newGame();
        Phone.screen.endScene();
        // Each value set here differs from a new game's, so each assertion after the load passes
        // only if slot 1 carried it.
        Player p = world.player;
        world.bag[0] = new Gem((byte) 3, 5);
        world.bagCounts[0] = 2;
        Equipment sword = new Equipment((byte) 5, 2, 3);
        sword.setQuality(9);
        sword.setValue(77);
        sword.addGem(new Gem((byte) 2, 1));
        sword.addGem(new Gem((byte) 3, 4));
        sword.setSpecialGem(new Gem((byte) 4, 0));
        world.bag[1] = sword;
        world.bagCounts[1] = 1;
        world.bag[2] = new Material((byte) 10);
        world.bagCounts[2] = 3;
        Equipment armour = new Equipment((byte) 6, 1, 2);
        armour.addGem(new Gem((byte) 1, 2));
        p.equipment[1] = armour;
        p.potions[2] = 4;
        p.materials[8] = 1;
        p.keyItems[3] = 2;
        p.setGold(1234);
        p.setExp(2000);
        p.setWeapon(3);
        world.flags[11] = 5;
        world.switches[19] = 6;
        world.shopStock[0] = 7;
        World.questStage = 2;
        World.questStep = 3;
        World.skillLocked[5] = true;
        World.skillLevels[0] = 8;
        World.skillExp[5] = 9;
        GameScreen.markRecord(99);
        Story.states[4] = 3;
        Story.values[99] = 10;
        // The pause menu's save page, slot 1.
        Phone.frame(-6);
        Phone.frame(-2);
        Phone.frame(-5);
        Phone.frame(-2);
        Phone.frame(-5);
        assertTrue(GameScreen.savedFlags[1]);
        assertEquals(1, GameScreen.lastSlot);
        // The stamp packs year << 12 | zero-based month << 8 | day, so month index 2, day 5 of
        // year Y gives Y·4096 + 517.
        int stamp = ((int[]) Phone.field(Phone.screen, "slotDates"))[1];
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), stamp >> 12);
        // Both sides add 1, so this compares Calendar's zero-based month with bits 8–11 directly.
        assertEquals(now.get(Calendar.MONTH) + 1, (stamp >> 8 & 0xf) + 1);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), stamp & 0xff);

        // A fresh world continues the filled slot.
        World.questStage = 0;
        World.skillLocked[5] = false;
        Phone.screen.fromSavedGame = false;
        GameScreen.requestScreen(6);
        Phone.frames(2);
        World loaded = Phone.screen.world;
        assertTrue(loaded != world);
        Player q = loaded.player;
        assertEquals(5, ((Gem) loaded.bag[0]).getLevel());
        assertEquals(3, loaded.bag[0].getId());
        assertEquals(2, loaded.bagCounts[0]);
        Equipment e = (Equipment) loaded.bag[1];
        assertEquals(5, e.getId());
        assertEquals(2, e.getSlotCount());
        assertEquals(3, e.getGrade());
        assertEquals(9, e.getQuality());
        assertEquals(77, e.getValue());
        assertEquals(2, e.getFirstGem().getId());
        assertEquals(1, e.getFirstGem().getLevel());
        assertEquals(3, e.getSecondGem().getId());
        assertEquals(4, e.getSecondGem().getLevel());
        assertEquals(4, e.getSpecialGem().getId());
        // Kind 2 with id 10 is the material; row 3 was never filled and stays null.
        assertEquals(2, loaded.bag[2].getKind());
        assertEquals(10, loaded.bag[2].getId());
        assertEquals(3, loaded.bagCounts[2]);
        assertNull(loaded.bag[3]);
        assertEquals(6, q.equipment[1].getId());
        assertEquals(2, q.equipment[1].getGrade());
        assertEquals(1, q.equipment[1].getFirstGem().getId());
        assertEquals(2, q.equipment[1].getFirstGem().getLevel());
        assertNull(q.equipment[0]);
        assertEquals(4, q.potions[2]);
        assertEquals(1, q.materials[8]);
        assertEquals(2, q.keyItems[3]);
        // The total of 7 is the three counts set before saving: 4 potions, 1 material and 2 key
        // items.
        assertEquals(7, q.getItemTotal());
        assertEquals(1234, q.getGold());
        assertEquals(2000, q.getExp());
        assertEquals(2, q.getLevel());
        assertEquals(3, q.getWeapon());
        assertEquals(5, loaded.flags[11]);
        assertEquals(6, loaded.switches[19]);
        assertEquals(7, loaded.shopStock[0]);
        assertEquals(2, World.questStage);
        assertEquals(3, World.questStep);
        assertTrue(World.skillLocked[5]);
        assertEquals(8, World.skillLevels[0]);
        assertEquals(9, World.skillExp[5]);
        // markRecord(99) left a count of 1, and Story.flags entry 4 reads 1 once states[4] was set
        // to 3.
        assertEquals(1, GameScreen.records.get(99));
        assertEquals(3, Story.states[4]);
        assertEquals(1, Story.flags.get(4));
        assertEquals(10, Story.values[99]);
        assertEquals(1, loaded.getMode());
    }

    @Test
    public void anEmptySlotAsksBeforeANewGame() {
        // With cursor 0 on slot 0 marked unsaved, the second -5 opens a dialog rather than
        // loading.
        Phone.menuAt(1);
        Phone.frame(-5);
        Phone.screen.loadCursor = 0;
        GameScreen.savedFlags[0] = false;
        Phone.frame(-5);
        assertTrue(Dialog.isOpen());
        // -7 closes the dialog and leaves screen 2 with inMainMenu false; two -5 frames then start
        // scene 0 on screen 6.
        Phone.frame(-7);
        Phone.frames(2);
        assertFalse(Dialog.isOpen());
        assertEquals(2, GameScreen.currentScreen);
        assertFalse(GameScreen.inMainMenu);
        Phone.frame(-5);
        Phone.frame(-5);
        Phone.frames(2);
        assertEquals(6, GameScreen.currentScreen);
        assertEquals(0, Phone.screen.scriptEngine.getScene());
    }
}
