/*
 * Runs the game screen as a state machine that update drives once a frame. Mode 10 resets quest
 * and skills and enters map 0 before starting scene 0. Mode 4 with subMode 1 restores
 * GameScreen.lastSlot. Mode 1 keeps the play clock running and, outside script mode, walks the
 * player and opens scenes or the pause menu. Mode 2 runs that menu. paint draws the map, guests
 * and player at the offset updateCamera keeps, with the menu and the dialog over them.
 */
package game;

import javax.microedition.lcdui.Graphics;

import engine.base.item.Equipment;
import engine.base.item.Item;
import engine.base.map.MapRegistry;
import engine.base.sprite.Npc;
import engine.base.sprite.Player;
import engine.base.system.Dialog;
import engine.base.system.GameCanvas;

/**
 * The game screen: the map, the player walking on it, the actors whose scenes start on 5/fire,
 * and the pause menu.
 */
public class World {
    /**
     * In menu, index 0 closes the menu and 4 requests screen 2; 1, 2 and 3 open the save, selector
     * and bag pages.
     */
    private String[] menuRows = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u97f3\u91cf",
            "\u80cc\u5305", "\u56de\u4e3b\u83dc\u5355"};
    public Player player;
    public int[] flags = new int[12];
    public int[] switches = new int[21];
    public Item[] bag = new Item[63];
    public int[] bagCounts = new int[63];
    public int[] shopStock = new int[12];
    /**
     * ScreenController moves these during cut-scene steps and paint draws them; both skip null
     * entries.
     */
    public Npc[] guests = new Npc[1];
    public String areaMusic = "";
    /**
     * These statics outlive any one World; only mode 10 resets them, and dispose leaves them.
     */
    public static int questStage;
    public static int questStep;
    public static boolean[] skillLocked = new boolean[6];
    public static int[] skillLevels = new int[6];
    public static int[] skillExp = new int[6];
    public static IntList enemyList = new IntList();
    public static IntList effectList = new IntList();
    public static MapRegistry scene;
    /**
     * clockStart counts only while clockRunning; getPlayTime and pauseClock add its elapsed time
     * only then.
     */
    private static long clockStart;
    private static boolean clockRunning;
    private GameScreen screen;
    // 1 play, 2 the pause menu, 4 restore a slot, 10 a new game, 11 idle.
    private int mode;
    /**
     * Read only in mode 4, where 1 lets the restore run this frame.
     */
    private int subMode;
    /**
     * While true, mode 1 still keeps the clock running but ignores walking, actor and menu keys.
     */
    private boolean scriptMode;
    private int cameraX;
    // The pause menu's row, its open page (-1 the rows) and the slot chosen on the save page.
    private int menuRow;
    private int menuPage = -1;
    private int saveCursor;

    public World(GameScreen screen) {
        this.screen = screen;
    }

    public void setMode(int m) {
        mode = m;
    }

    public int getMode() {
        return mode;
    }

    public void setSubMode(int m) {
        subMode = m;
    }

    public void setScriptMode(boolean on) {
        scriptMode = on;
    }

    // A new player and bag on map 0, with its music.
    private void enterMap() {
        // bag and guests are replaced here, so a restore has to load its slot after this call, as
        // mode 4 does.
        scene = new MapRegistry(0);
        player = new Player(60, scene.groundY);
        bag = new Item[63];
        bagCounts = new int[63];
        guests = new Npc[1];
        // Clears the freeze the pause menu may have left on.
        Npc.frozen = false;
        areaMusic = scene.music;
        playAreaMusic(areaMusic);
    }

    public void update() {
        switch(mode) {
            case 10:
                // A new game starts its quest and skills from nothing, as Story.bind does the story.
                questStage = 0;
                questStep = 0;
                skillLocked = new boolean[6];
                skillLevels = new int[6];
                skillExp = new int[6];
                enterMap();
                mode = 1;
                screen.startScene(0, true);
                break;
            case 4:
                if(subMode == 1) {
                    enterMap();
                    // The clock stops before the saved time replaces the time played; play starts it again.
                    pauseClock();
                    screen.loadSaveSlot(GameScreen.lastSlot);
                    screen.endScene();
                    mode = 1;
                }
                break;
            case 1:
                // Calling this every frame restarts the clock only when it was stopped, as after a
                // restore.
                resumeClock();
                if(!scriptMode) {
                    play();
                }
                break;
            case 2:
                menu();
                break;
            default:
                break;
        }
    }

    /**
     * key holds only the press of this frame, while keyBits stays set until release; checking both
     * lets one press or a held key move the player.
     */
    private boolean held(int code, int digit, int bit) {
        return GameCanvas.key == code || GameCanvas.key == digit || (GameCanvas.keyBits >> bit & 1) != 0
                || (GameCanvas.keyBits >> GameScreen.mapKeyCode(digit) & 1) != 0;
    }

    private void play() {
        if(held(-3, 52, 15)) {
            // 6 px a frame each way; holding left wins over right.
            player.posX -= 6;
            player.setFacing(false);
        } else if(held(-4, 54, 16)) {
            player.posX += 6;
            player.setFacing(true);
        }
        // With a map 480 px wide, posX stays within 12..468.
        player.posX = Math.max(12, Math.min(scene.width - 12, player.posX));
        switch(GameCanvas.key) {
            case 53:
            case -5:
                // The first actor in array order with a scene (index >= 0) that is under 40 px
                // away wins; the player turns toward it, and the frame ends there.
                for(int k = 0; k < scene.actors.length; k++) {
                    if(scene.actors[k] != null && scene.actorScenes[k] >= 0
                            && Math.abs(scene.actors[k].posX - player.posX) < 40) {
                        player.setFacing(scene.actors[k].posX > player.posX);
                        screen.startScene(scene.actorScenes[k], true);
                        return;
                    }
                }
                break;
            // Opens the row list at row 0 and freezes the NPCs until closeMenu.
            case -6:
                mode = 2;
                menuRow = 0;
                menuPage = -1;
                Npc.frozen = true;
                break;
            default:
                break;
        }
    }

    private void menu() {
        int key = GameCanvas.key;
        // While Dialog reports an open dialog, the menu takes no key, not even -7.
        if(Dialog.isOpen()) {
            return;
        }
        // -7 steps back one level: from a page to the rows, from the rows back to play.
        if(key == -7) {
            if(menuPage < 0) {
                closeMenu();
            } else {
                menuPage = -1;
            }
            return;
        }
        boolean fire = key == 53 || key == -5 || key == -6;
        switch(menuPage) {
            case -1:
                if(key == -1 || key == 50) {
                    // Wraps: from row 0, up goes to row 4.
                    menuRow = GameCanvas.prevIndex(menuRow, menuRows.length, true);
                } else if(key == -2 || key == 56) {
                    menuRow = GameCanvas.nextIndex(menuRow, menuRows.length, true);
                } else if(fire) {
                    if(menuRow == 0) {
                        closeMenu();
                    } else if(menuRow == 4) {
                        GameScreen.requestScreen(2);
                    } else {
                        menuPage = menuRow;
                        // A page opens on the slot used last.
                        saveCursor = GameScreen.lastSlot;
                        // The selector takes its keys only outside the main menu's row list.
                        GameScreen.inMainMenu = false;
                    }
                }
                break;
            case 1:
                if(key == -1 || key == 50) {
                    // Three slots, wrapping at both ends.
                    saveCursor = GameCanvas.prevIndex(saveCursor, 3, true);
                } else if(key == -2 || key == 56) {
                    saveCursor = GameCanvas.nextIndex(saveCursor, 3, true);
                } else if(fire) {
                    screen.saveSlot(saveCursor);
                    // Becomes the slot mode 4 restores and the one this page opens on next.
                    GameScreen.lastSlot = saveCursor;
                    Dialog.showMessage("\u4fdd\u5b58\u6210\u529f", 15);
                }
                break;
            default:
                break;
        }
    }

    private void closeMenu() {
        mode = 1;
        Npc.frozen = false;
    }

    /**
     * Keeps the player in view, clamped to the map.
     */
    public void updateCamera() {
        if(scene == null || player == null) {
            return;
        }
        // With a map 480 px wide and posX 400, posX - 120 = 280 is held to 240; at posX 60 it
        // gives -60 and is held to 0. A map narrower than 240 px also gives 0.
        cameraX = Math.max(0, Math.min(scene.width - 240, player.posX - 120));
    }

    public void paint(Graphics g) {
        if(scene == null || player == null) {
            return;
        }
        // Drawn back to front, so the player covers guests, and the menu and dialog cover both.
        scene.paint(g, cameraX);
        for(int i = 0; i < guests.length; i++) {
            if(guests[i] != null) {
                guests[i].paint(g, cameraX);
            }
        }
        player.paint(g, cameraX);
        if(mode == 2) {
            paintMenu(g);
        }
        Dialog.paint(g);
    }

    private void paintMenu(Graphics g) {
        Dialog.drawFrame(g, Dialog.frameImage, Dialog.frameColor, 85, 10, 20, 220, 280);
        g.setFont(GameCanvas.font);
        switch(menuPage) {
            case 1:
                screen.drawSaveSlots(g, 155, 108, saveCursor);
                break;
            case 2:
                screen.drawSelector(g, 155, 200);
                break;
            case 3:
                paintBag(g);
                break;
            default:
                for(int i = 0; i < menuRows.length; i++) {
                    // Rows are 36 px apart from y 70, and the selected row is drawn in a second
                    // colour.
                    TextUtil.drawOutlined(menuRows[i], i == menuRow ? 16776960 : 16777215, 0, 120, 70 + i * 36, 17);
                }
                break;
        }
        GameScreen.drawRightLabel("\u8fd4\u56de", 16777215);
    }

    // The bag and the equipment as text: name and count a line, then gold, level and exp.
    private void paintBag(Graphics g) {
        g.setColor(16777215);
        int y = 28;
        for(int i = 0; i < bag.length; i++) {
            // Only slots that hold an item with a count above 0 take a line, 18 px each from y 28.
            if(bagCounts[i] > 0 && bag[i] != null) {
                g.drawString(new StringBuffer().append(ItemTable.names[bag[i].getId()]).append(" x")
                        .append(bagCounts[i]).toString(), 20, y, 20);
                y += 18;
            }
        }
        for(int i = 0; i < player.equipment.length; i++) {
            Equipment e = player.equipment[i];
            if(e != null) {
                g.drawString(new StringBuffer().append("[\u88c5\u5907] ").append(ItemTable.names[e.getId()]).toString(),
                        20, y, 20);
                y += 18;
            }
        }
        StringBuffer potions = new StringBuffer("\u836f\u6c34");
        for(int i = 0; i < player.potions.length; i++) {
            potions.append(' ').append(player.potions[i]);
        }
        g.drawString(potions.toString(), 20, y, 20);
        // Gold, level and exp sit on a fixed line at y 270, whatever the lists above take.
        g.drawString(new StringBuffer().append("\u91d1\u5e01 ").append(player.getGold()).append("  \u7b49\u7ea7 ")
                .append(player.getLevel()).append("  \u7ecf\u9a8c ").append(player.getExp()).toString(), 20, 270, 20);
    }

    public void dispose() {
        scene = null;
        player = null;
        guests = new Npc[1];
        // Mode 0 falls to update's default case, so nothing runs until a mode is set.
        mode = 0;
    }

    /**
     * Play time in seconds: GameScreen.playTime plus the running clock.
     */
    public static int getPlayTime() {
        // For example, playTime 61000 with the clock started 2500 ms ago gives 63500 ms, reported
        // as 63 s.
        long ms = GameScreen.playTime;
        if(clockRunning) {
            ms += System.currentTimeMillis() - clockStart;
        }
        return (int) (ms / 1000);
    }

    public static void startClock() {
        // Starts from now without adding the time already run, so while running it goes through
        // resumeClock, which calls this only when the clock is stopped.
        clockStart = System.currentTimeMillis();
        clockRunning = true;
    }

    /**
     * Adds the time run so far to GameScreen.playTime.
     */
    public static void pauseClock() {
        // A second call adds nothing, since clockRunning is already false.
        if(clockRunning) {
            GameScreen.playTime += System.currentTimeMillis() - clockStart;
            clockRunning = false;
        }
    }

    public static void resumeClock() {
        if(!clockRunning) {
            startClock();
        }
    }

    public static void playAreaMusic(String name) {
        GameScreen.playMusic(name);
    }
}
