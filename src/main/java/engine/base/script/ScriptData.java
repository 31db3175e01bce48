package engine.base.script;

/**
 * The parsed script: the commands of each scene, each split at its spaces.
 */
public final class ScriptData {
    static String[][][] scenes = new String[0][][];

    public static void init() {
        scenes = new String[0][][];
    }

    static void put(int scene, String[][] commands) {
        if(scene >= scenes.length) {
            String[][][] grown = new String[scene + 1][][];
            System.arraycopy(scenes, 0, grown, 0, scenes.length);
            scenes = grown;
        }
        scenes[scene] = commands;
    }
}
