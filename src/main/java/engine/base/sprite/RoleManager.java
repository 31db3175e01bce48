package engine.base.sprite;

import javax.microedition.lcdui.Image;

import engine.base.resource.ImagePack;
import game.World;

/**
 * The role sets characters are drawn with, the role animation and the icon pack.
 */
public final class RoleManager {
    public static Animation roleAnim;
    public static ImagePack iconPack;
    private static ImagePack[] roleSets = new ImagePack[6];

    /**
     * Loads role set i, /role<i>/0..3.png; set 0 brings the icon pack too.
     */
    public static void loadRoleSet(int i) {
        if(i == 0 && iconPack == null) {
            iconPack = new ImagePack("icon", 6, 0);
            iconPack.load();
        }
        roleSets[i] = new ImagePack(new StringBuffer().append("role").append(i).toString(), 4, 0);
        roleSets[i].load();
    }

    /**
     * The image of a character of type in state, null while its set is not loaded.
     */
    static Image roleImage(byte type, byte state) {
        ImagePack set = roleSets[type / 10 < 6 ? type / 10 : 5];
        return set == null ? null : set.getImage(state % 4);
    }

    /**
     * Puts the scene's actors back where their map placed them.
     */
    public static void resetRoles() {
        if(World.scene != null) {
            World.scene.placeActors();
        }
    }
}
