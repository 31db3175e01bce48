/*
 * Calls static helpers directly on one phone booted with its loop stopped. It covers item-table
 * parsing from a substituted raw pack, the int list and record marks, text wrapping and splitting,
 * key-code and menu-index mappings, one-off music and the cached character width. The tests share
 * the same statics, so rawPack is put back in a finally block even if loading throws.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.media.Player;

import engine.base.resource.ImagePack;
import engine.base.system.GameCanvas;
import engine.base.system.Music;
import engine.base.system.TextBank;

public class RulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootStill();
    }

    @Test
    public void badItemRowKeepsTheRowsBeforeIt() throws Exception {
        ImagePack raw = GameScreen.rawPack;
        final String table = "a|0|1|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0\n"
                + "b|1|2|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0\n"
                + "c|1|999|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0\n"
                + "d|2|3|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0\n";
        // The fake pack returns the same four-row table from every openStream call, whatever index
        // is asked. loadStage(60) reads its item rows from it.
        GameScreen.rawPack = new ImagePack("raw", 1, 0) {
            public DataInputStream openStream(int i, boolean flag) {
                return new DataInputStream(new ByteArrayInputStream(table.getBytes()));
            }
        };
        try {
            Phone.screen.loadStage(60);
        } finally {
            GameScreen.rawPack = raw;
        }
        // The arrays are sized by all four rows even though parsing stops at the third.
        assertEquals(4, ItemTable.names.length);
        assertEquals("b", ItemTable.names[1]);
        assertEquals(2, ItemTable.grades[1]);
        // The grade 999 does not fit a byte: that row stops the parse, and later rows stay empty.
        assertEquals("c", ItemTable.names[2]);
        assertEquals(0, ItemTable.grades[2]);
        assertNull(ItemTable.names[3]);
    }

    @Test
    public void intListSetsValueThenIndexAndGrows() {
        IntList list = new IntList();
        for(int i = 0; i < 6; i++) {
            list.add(1);
        }
        // set takes the value first and the index second, so 9 lands at index 2.
        list.set(9, 2);
        assertEquals(9, list.get(2));
        // markRecord(7) stores 1 at index 7 of the shared records list.
        GameScreen.markRecord(7);
        assertEquals(1, GameScreen.records.get(7));
        for(int i = 0; i < 40; i++) {
            list.add(i);
        }
        // Six adds and then forty more give 46 values, and index 45 holds the last one added, 39.
        assertEquals(39, list.get(45));
        list.clear();
        assertEquals(0, list.size());
    }

    @Test
    public void wrapGivesTheLineTableDrawWrappedTextReads() {
        String s = "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341";
        int glyph = GameCanvas.font.stringWidth("\u4e00");
        // The width fits four glyphs but not five. The table is the line count followed by each
        // line's length: ten characters give 3 lines of 4, 4 and 2. An empty string gives just
        // {0}.
        byte[] table = TextBank.wrap(s, glyph * 4 + 6, 3);
        assertArrayEquals(new byte[]{3, 4, 4, 2}, table);
        assertArrayEquals(new byte[]{0}, TextBank.wrap("", 100, 0));
        // Empty fields are kept, including the one after a trailing separator.
        assertArrayEquals(new String[]{"a", "", "b", ""}, TextBank.split("a||b|", "|"));
    }

    @Test
    public void keyTypeAndMenuIndexMappingsOnTheirEdges() {
        // Digit keys 48 to 57 map to 0 to 9, -6 maps to 12 and -2 to 18, while -8 has no mapping
        // and gives -1.
        assertEquals(0, GameScreen.mapKeyCode(48));
        assertEquals(9, GameScreen.mapKeyCode(57));
        assertEquals(12, GameScreen.mapKeyCode(-6));
        assertEquals(18, GameScreen.mapKeyCode(-2));
        assertEquals(-1, GameScreen.mapKeyCode(-8));
        // Type 0 maps to 6 and 28 to 20, while 12 and 15 have no index and give -1.
        assertEquals(6, GameScreen.mapTypeIndex((byte) 0));
        assertEquals(-1, GameScreen.mapTypeIndex((byte) 12));
        assertEquals(20, GameScreen.mapTypeIndex((byte) 28));
        assertEquals(-1, GameScreen.mapTypeIndex((byte) 15));
        // wrapIndex depends on the current screen. On screen 6 it wraps a plain ring: -1 becomes
        // 6, 7 becomes 0, and 2 is unchanged.
        GameScreen.currentScreen = 6;
        assertEquals(6, GameScreen.wrapIndex(-1, 6));
        assertEquals(0, GameScreen.wrapIndex(7, 6));
        assertEquals(2, GameScreen.wrapIndex(2, 6));
        // On the main menu entry 2 is shown last and the ones after it move up.
        GameScreen.currentScreen = 2;
        assertEquals(6, GameScreen.wrapIndex(2, 6));
        assertEquals(2, GameScreen.wrapIndex(3, 6));
        // Past either end the ring of rows wraps first: row 6 is entry 5, row 0 entry 0.
        assertEquals(5, GameScreen.wrapIndex(-1, 6));
        assertEquals(0, GameScreen.wrapIndex(7, 6));
    }

    @Test
    public void musicOncePlaysWithoutBecomingTheCurrentTrack() throws Exception {
        // At volume 0, playMusicOnce starts nothing and musicPlayer stays null.
        GameCanvas.volume = 0;
        GameScreen.playMusicOnce("open");
        assertNull(Phone.field(GameScreen.class, "musicPlayer"));
        GameCanvas.volume = 66;
        GameScreen.playMusicOnce("open");
        Music once = (Music) Phone.field(GameScreen.class, "musicPlayer");
        assertEquals(Player.STARTED, once.player.getState());
        // The one-off track plays in musicPlayer but leaves currentMusic empty. playMusic then
        // records its own name and closes the one-off player.
        assertEquals("", Phone.field(GameScreen.class, "currentMusic"));
        GameScreen.playMusic("open");
        assertEquals("open", Phone.field(GameScreen.class, "currentMusic"));
        assertEquals(Player.CLOSED, once.player.getState());
    }

    @Test
    public void charWidthIsMeasuredOnceAndRemeasuredAfterReset() {
        // Setting 0 clears the cached width, so the next get measures it again and gets the same
        // value as before. A non-zero set is returned as it is.
        GameScreen.setCharWidth(0);
        int w = GameScreen.getCharWidth();
        assertTrue(w > 0);
        GameScreen.setCharWidth(3);
        assertEquals(3, GameScreen.getCharWidth());
        GameScreen.setCharWidth(0);
        assertEquals(w, GameScreen.getCharWidth());
    }
}
