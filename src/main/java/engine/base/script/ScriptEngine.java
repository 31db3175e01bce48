package engine.base.script;

import java.io.DataInputStream;
import java.util.Vector;

import engine.base.item.Equipment;
import engine.base.item.Gem;
import engine.base.item.Item;
import engine.base.item.Material;
import engine.base.sprite.Player;
import engine.base.system.Billing;
import engine.base.system.Dialog;
import engine.base.system.TextBank;
import game.GameScreen;
import game.Story;
import game.World;

/**
 * Runs the script's scenes, one command a line; a line holding only a number starts that scene.
 * A command either acts at once or hands over to a GameScreen hook and waits for it.
 */
public class ScriptEngine {
    private String[] commandNames = {"talk", "text", "banner", "overlay", "notice", "page", "mark", "state",
            "quest", "give", "wear", "music", "scene", "pay", "end"};
    private GameScreen screen;
    private int scene = -1;
    private int pc;
    // The stop() calls not yet matched by resume(): a hook's wait plus a hidden canvas can stack.
    private int stops;
    // What the last command waits on: 0 nothing, 1 its typed text, 2 its banner, 3 the notice.
    private int wait;

    public ScriptEngine(GameScreen screen) {
        this.screen = screen;
    }

    public void load(DataInputStream in) {
        TextBank text = new TextBank(in);
        Vector commands = null;
        int number = -1;
        for(int i = 0; i <= text.count; i++) {
            String line = i < text.count ? text.get(i).trim() : "";
            if(line.length() > 0 && line.charAt(0) == '#') {
                continue;
            }
            boolean header = line.length() > 0 && isNumber(line);
            if((header || i == text.count) && commands != null) {
                String[][] scene = new String[commands.size()][];
                commands.copyInto(scene);
                ScriptData.put(number, scene);
            }
            if(header) {
                number = Integer.parseInt(line);
                commands = new Vector();
            } else if(line.length() > 0 && commands != null) {
                commands.addElement(TextBank.split(line, " "));
            }
        }
    }

    private static boolean isNumber(String s) {
        for(int i = 0; i < s.length(); i++) {
            if(s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Selects scene n from its first command.
     */
    public void setScene(int n) {
        scene = n;
        restart();
    }

    public int getScene() {
        return scene;
    }

    public void restart() {
        pc = 0;
        wait = 0;
        stops = 0;
    }

    public void stop() {
        if(stops < 2) {
            stops++;
        }
    }

    public void resume() {
        if(stops > 0) {
            stops--;
        }
    }

    public void reset() {
        scene = -1;
        restart();
    }

    /**
     * One frame: waits on the hook of the last command, else runs commands until one waits.
     */
    public void update() {
        if(scene < 0 || stops > 0) {
            return;
        }
        switch(wait) {
            case 1:
                screen.drawText();
                if(!screen.textDone) {
                    return;
                }
                break;
            case 2:
                if(screen.isMenuAnimating()) {
                    return;
                }
                break;
            case 3:
                if(Dialog.isOpen()) {
                    return;
                }
                break;
            default:
                break;
        }
        wait = 0;
        while(stops == 0 && wait == 0 && scene >= 0 && scene < ScriptData.scenes.length
                && ScriptData.scenes[scene] != null && pc < ScriptData.scenes[scene].length) {
            run(ScriptData.scenes[scene][pc++]);
        }
    }

    private void run(String[] c) {
        int command = 0;
        while(command < commandNames.length && !commandNames[command].equals(c[0])) {
            command++;
        }
        World world = screen.world;
        Player player = world.player;
        switch(command) {
            case 0:
                GameScreen.loadPopup(arg(c, 1), arg(c, 2), arg(c, 3));
                stop();
                break;
            case 1: {
                StringBuffer s = new StringBuffer(c[2]);
                for(int i = 3; i < c.length; i++) {
                    s.append(' ').append(c[i]);
                }
                screen.setText(s.toString(), 0, arg(c, 1));
                wait = 1;
                break;
            }
            case 2:
                screen.startMenuAnim(arg(c, 1));
                wait = 2;
                break;
            case 3:
                screen.initOverlay();
                break;
            case 4:
                GameScreen.showPopupMessage(0, 0);
                wait = 3;
                break;
            case 5:
                screen.openMenuPage(arg(c, 1));
                break;
            case 6:
                GameScreen.markRecord(arg(c, 1));
                break;
            case 7:
                // The command is state index state value; state 3 sets the story flag, as loading a save does.
                Story.states[arg(c, 1)] = arg(c, 2);
                Story.values[arg(c, 1)] = arg(c, 3);
                Story.flags.set(arg(c, 2) == 3 ? 1 : 0, arg(c, 1));
                break;
            case 8:
                World.questStage = arg(c, 1);
                World.questStep = arg(c, 2);
                break;
            case 9:
                give(world, player, c);
                break;
            case 10:
                for(int i = 0; i < player.equipment.length; i++) {
                    if(player.equipment[i] == null) {
                        player.equipment[i] = new Equipment((byte) arg(c, 1), arg(c, 2), arg(c, 3));
                        break;
                    }
                }
                break;
            case 11:
                world.areaMusic = c[1];
                World.playAreaMusic(c[1]);
                break;
            case 12:
                screen.startScene(arg(c, 1), true);
                break;
            case 13:
                // The activation gate: unpaid, the scene stops here and the offer opens.
                if(!Billing.activated) {
                    stop();
                    GameScreen.requestScreen(122);
                }
                break;
            case 14:
                screen.endScene();
                break;
            default:
                break;
        }
    }

    /**
     * Adds what a give command names: give gem id level count | give equip id slots grade gem1 level1
     * gem2 level2 special count | give material id count | give gold n | give exp n | give potion index n.
     */
    private static void give(World world, Player player, String[] c) {
        if(c[1].equals("gold")) {
            player.setGold(player.getGold() + arg(c, 2));
        } else if(c[1].equals("exp")) {
            player.setExp(player.getExp() + arg(c, 2));
            player.setLevel(GameScreen.levelForExp(player.getExp()));
        } else if(c[1].equals("potion")) {
            player.potions[arg(c, 2)] += arg(c, 3);
            player.setItemTotal(player.getItemTotal() + arg(c, 3));
        } else if(c[1].equals("gem")) {
            addToBag(world, new Gem((byte) arg(c, 2), arg(c, 3)), arg(c, 4));
        } else if(c[1].equals("material")) {
            addToBag(world, new Material((byte) arg(c, 2)), arg(c, 3));
        } else if(c[1].equals("equip")) {
            Equipment e = new Equipment((byte) arg(c, 2), arg(c, 3), arg(c, 4));
            if(arg(c, 5) > 0) {
                e.addGem(new Gem((byte) arg(c, 5), arg(c, 6)));
            }
            if(arg(c, 7) > 0) {
                e.addGem(new Gem((byte) arg(c, 7), arg(c, 8)));
            }
            if(arg(c, 9) > 0) {
                e.setSpecialGem(new Gem((byte) arg(c, 9), 0));
            }
            addToBag(world, e, arg(c, 10));
        }
    }

    // Gems and materials stack on a slot holding the same; equipment takes a free slot.
    private static void addToBag(World world, Item item, int count) {
        int free = -1;
        for(int i = 0; i < world.bag.length; i++) {
            Item b = world.bagCounts[i] > 0 ? world.bag[i] : null;
            if(b == null) {
                if(free < 0) {
                    free = i;
                }
            } else if(item.getKind() != 1 && b.getKind() == item.getKind() && b.getId() == item.getId()
                    && (item.getKind() != 0 || ((Gem) b).getLevel() == ((Gem) item).getLevel())) {
                world.bagCounts[i] += count;
                return;
            }
        }
        if(free >= 0) {
            world.bag[free] = item;
            world.bagCounts[free] = count;
        }
    }

    private static int arg(String[] c, int i) {
        return Integer.parseInt(c[i]);
    }
}
