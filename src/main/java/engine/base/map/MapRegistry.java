package engine.base.map;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import engine.base.resource.ImagePack;
import engine.base.sprite.Npc;
import engine.base.system.TextBank;

/**
 * The table of maps, and one loaded map: /<dir>/<name>.txt gives its width, ground y, music, tile
 * row and actors; its tiles are /<dir>/<name>/<i>.png.
 */
public class MapRegistry {
    private static String dir;
    private static String[] names;
    private static int[] indexes;
    private static int[] costs;
    private static int[] levels;
    private static int[] orders;
    private static int[] extra;
    public int width;
    public int groundY;
    public String music = "";
    public Npc[] actors = new Npc[12];
    // The scene each actor starts when talked to, -1 for none.
    public int[] actorScenes = new int[12];
    private int tileWidth;
    private int[] tiles = new int[0];
    private ImagePack tileImages;
    private int[] actorTypes = new int[12];
    private int[] actorX = new int[12];

    public static void setup(String d, String[] n, int[] idx, int[] cost, int[] lvl, int[] ord, int[] ext) {
        dir = d;
        names = n;
        indexes = idx;
        costs = cost;
        levels = lvl;
        orders = ord;
        extra = ext;
    }

    /**
     * Loads map i of the table.
     */
    public MapRegistry(int i) {
        String path = new StringBuffer().append('/').append(dir).append('/').append(names[i]).toString();
        TextBank data = new TextBank(new DataInputStream(getClass().getResourceAsStream(
                new StringBuffer(path).append(".txt").toString())));
        for(int k = 0; k < 12; k++) {
            actorTypes[k] = -1;
        }
        int tileCount = 0;
        for(int l = 0; l < data.count; l++) {
            String[] f = TextBank.split(data.get(l).trim(), " ");
            if(f[0].equals("width")) {
                width = Integer.parseInt(f[1]);
            } else if(f[0].equals("ground")) {
                groundY = Integer.parseInt(f[1]);
            } else if(f[0].equals("music")) {
                music = f[1];
            } else if(f[0].equals("tiles")) {
                tileWidth = Integer.parseInt(f[1]);
                tiles = new int[f.length - 2];
                for(int k = 0; k < tiles.length; k++) {
                    tiles[k] = Integer.parseInt(f[k + 2]);
                    tileCount = Math.max(tileCount, tiles[k] + 1);
                }
            } else if(f[0].equals("actor")) {
                // A line reads actor slot type x scene.
                int k = Integer.parseInt(f[1]);
                actorTypes[k] = Integer.parseInt(f[2]);
                actorX[k] = Integer.parseInt(f[3]);
                actorScenes[k] = Integer.parseInt(f[4]);
            }
        }
        tileImages = new ImagePack(path.substring(1), tileCount, 0);
        tileImages.load();
        placeActors();
    }

    /**
     * Puts every actor where the map places it, standing and facing left.
     */
    public void placeActors() {
        for(int k = 0; k < 12; k++) {
            actors[k] = actorTypes[k] < 0 ? null : new Npc((byte) actorTypes[k], actorX[k], groundY, false);
        }
    }

    /**
     * The sky, the tile row from the ground down, and the actors; camX is the map x at the left.
     */
    public void paint(Graphics g, int camX) {
        g.setColor(8900331);
        g.fillRect(0, 0, 240, groundY);
        for(int k = 0; k < tiles.length; k++) {
            int x = k * tileWidth - camX;
            if(x > -tileWidth && x < 240) {
                g.drawImage(tileImages.getImage(tiles[k]), x, groundY, 20);
            }
        }
        for(int k = 0; k < 12; k++) {
            if(actors[k] != null) {
                actors[k].paint(g, camX);
            }
        }
    }
}
