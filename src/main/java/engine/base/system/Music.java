package engine.base.system;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI track, resource /<file>.mid, played through the MIDP media player.
 */
public class Music {
    public Player player;
    private String file;

    public Music(String file) {
        this.file = file;
    }

    /**
     * Creates, realizes and prefetches the player; false when any of it fails.
     */
    public boolean load() {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/").append(file).append(".mid").toString()), "audio/midi");
            player.realize();
            player.prefetch();
            applyVolume();
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void play() throws Exception {
        player.start();
    }

    public void applyVolume() {
        // A track that failed to load has no player and stays silent.
        if(player == null) {
            return;
        }
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if(control != null) {
            control.setLevel(GameCanvas.volume);
        }
    }

    public void close() {
        player.close();
    }
}
