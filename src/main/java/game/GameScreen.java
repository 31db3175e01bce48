/*
 * Runs the game's screen state machine and its save system. Each render call draws the screen
 * named by currentScreen and reads GameCanvas.key for that screen's input. A screen asks to leave
 * with requestScreen, and the next changeScreen call tears down the old screen and sets up the new
 * one between controller.beginTransition and endTransition. loadStage builds shared resources in
 * numbered stages, and stage 1 must run before stages 2 and 6 because it creates rawPack, which
 * the script, item table, text and popups all read from. saveSlot and loadSaveSlot copy World,
 * player, Story and records state to and from GameCanvas save records, each value kept under a
 * record id plus a per-slot index. Static helpers manage a single music player and the dialogue
 * popup, which drawDialogue steps through before it resumes scriptEngine.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.base.graphics.DrawUtil;
import engine.base.item.Equipment;
import engine.base.item.Gem;
import engine.base.item.Item;
import engine.base.item.Material;
import engine.base.map.MapRegistry;
import engine.base.resource.ImagePack;
import engine.base.resource.Palette;
import engine.base.script.ScriptData;
import engine.base.script.ScriptEngine;
import engine.base.sprite.Animation;
import engine.base.sprite.Effects;
import engine.base.sprite.Npc;
import engine.base.sprite.RoleManager;
import engine.base.sprite.SpriteButton;
import engine.base.system.Billing;
import engine.base.system.Dialog;
import engine.base.system.GameCanvas;
import engine.base.system.Music;
import engine.base.system.TextBank;

/**
 * 处理游戏界面的绘制逻辑，当前游戏场景或动作场景都在这类中管理
 */
public final class GameScreen {
    static int sharedCounter;
    /**
     * Created in the constructor with this screen as owner. render calls its update and two paint
     * layers at the end of every frame, and changeScreen brackets each full switch with its
     * transition calls.
     */
    public ScreenController controller;
    private GameCanvas host;
    /**
     * Created when screen 6 is entered and disposed when screen 6 is left. loadSaveSlot, saveSlot,
     * handleTouch and the scene methods all dereference it, so they need screen 6 to have been set
     * up first.
     */
    public World world;
    /**
     * Pack of numbered raw resources, created in loadStage stage 1. Text banks, the script
     * (resource 0), the item table (resource 4) and popup text are all opened from it by number,
     * so stages 2 and 6 and every popup call need stage 1 to have run.
     */
    public static ImagePack rawPack;
    /**
     * Id of the screen that render draws. render has branches for 0, 2, 6, 9, 11, 15 and 120 to
     * 125, and any other id draws only the controller layers and the stars. wrapIndex and
     * drawSelector also behave differently on screen 2. The constructor starts it at -1.
     */
    public static int currentScreen;
    /**
     * -1 means no switch is waiting. requestScreen stores an id here and changeScreen consumes it,
     * so a request made while drawing takes effect at the next changeScreen call. If several
     * requests arrive before then, only the last one is applied.
     */
    private static int pendingScreen = -1;
    /**
     * changeScreen sets it just before installing the new id and uses it to pick the teardown.
     * Leaving 0 frees kcImages, leaving 2 unloads the menu packs, and leaving 6 disposes the
     * world.
     */
    public static int previousScreen = -1;
    /**
     * Per-screen tick counter. changeScreen zeroes it on each full switch, and screens 0 and 2
     * increment it once per render. The opening cut-scene also zeroes it at most step changes, so
     * each step's timings count from the start of that step.
     */
    public static int stateTicks;
    /**
     * Pixel width of one sample glyph, measured lazily by getCharWidth. A value of 0 means it has
     * not been measured yet. Characters per line are computed elsewhere as 200 divided by this
     * width.
     */
    private static int charWidth;
    /**
     * Track name that pauseMusic remembers and resumeMusic replays. An empty name makes the replay
     * do nothing, because playMusic ignores empty names.
     */
    private static String pausedMusic = "";
    private static Music musicPlayer;
    /**
     * Name of the looping track now playing, or empty when none is. playMusic compares against it
     * so it does not restart the same track. stopMusic and playMusicOnce leave it empty.
     */
    private static String currentMusic = "";
    /**
     * These map tables are handed as they stand to MapRegistry.setup in stage 1. The first three
     * arrays have nine entries each, mapLevels and mapOrders have seven, and mapExtra has none.
     * MapRegistry decides how the entries are matched up.
     */
    private String mapDataDir = "mapdata";
    private String[] mapNames = {"map01", "map02", "map03", "mapzhucheng", "mapsnow", "mapfire", "maptian", "mapdiyu",
            "mapselect"};
    private int[] mapIndexes = {0, 1, 4, 3, 5, 6, 7, 8, 9};
    private int[] mapCosts = {19, 52, 37, 203, 91, 179, 202, 157, 20};
    private int[] mapLevels = {10, 13, 11, 9, 8, 7, 12};
    private int[] mapOrders = {3, 6, 4, 2, 1, 0, 5};
    private int[] mapExtra = new int[0];
    /**
     * Cover images. Stage 1 loads them, leaving screen 2 disposes and nulls the pack, and entering
     * screen 2 again recreates it.
     */
    public static ImagePack titleImages;
    private static ImagePack storyImages;
    /**
     * Main menu images. Stage 1 creates this pack with arguments 30 and 60, but the lazy
     * re-creations in drawMenuAnim and changeScreen use 30 and 30. Leaving screen 2 calls unload
     * without nulling the field, so those null checks do not rebuild it.
     */
    public static ImagePack mainMenuImages;
    /**
     * Leaving screen 0 disposes and nulls this pack. startScene 4 recreates it when it is missing.
     */
    public static ImagePack kcImages;
    public static ImagePack mapHeadImages;
    public static ImagePack sideImage;
    private static ImagePack dialogImages;
    /**
     * Small UI images. Every draw site that uses the pack checks for null and loads it there
     * rather than in a loading stage. drawSaveSlots and handleTouch read images 0 to 7 from it.
     */
    public static ImagePack cleanImages;
    /**
     * Cut-scene and menu animation, created on entering screen 0 or 2. Frames are chosen by
     * passing bgPos, bgTimer or bgTransition to setAction, so those fields hold animation action
     * ids, not screen positions.
     */
    public Animation storyAnim;
    /**
     * State for drawMenuAnim. animFrame counts frames since startMenuAnim. animAlpha is the
     * percent the covering rectangle has faded, rising by 10 per frame.
     */
    private int animFrame = 0;
    private int animAlpha = 0;
    private int animIndex;
    private boolean menuActive;
    /**
     * changeScreen reads this on entering screen 6. The first menu row and a confirmed empty save
     * slot set it true, which makes changeScreen run world.update, set mode 10, update again and
     * reset playTime and the Story kill tables. A filled slot sets it false, which selects mode 4
     * with sub-mode 1 instead.
     */
    public boolean fromSavedGame;
    /**
     * Per-slot summaries for the three save slots, which drawSaveSlots shows. Stage 1 fills all of
     * them except slotGold. loadSaveSlot and saveSlot refresh the entries for one slot.
     */
    private static int[] playSeconds;
    private static int[] levelExp;
    private static int[] slotGold;
    private static int[] slotLevels;
    /**
     * loadSaveSlot sets it to the saved seconds times 1000. Entering screen 6 on the fromSavedGame
     * path sets it to 0.
     */
    public static int playTime;
    /**
     * True where save record 54017 for that slot equals 1. saveSlot writes that 1, so a slot
     * counts as filled from its first save on.
     */
    public static boolean[] savedFlags;
    /**
     * Scratch lists that loadSaveSlot clears and refills with one entry per item position, 0 to
     * 68. They hold the fields unpacked from the saved item words before the items are rebuilt as
     * objects.
     */
    private IntList itemKinds = new IntList();
    private IntList itemIds = new IntList();
    private IntList itemGrades = new IntList();
    private IntList itemSlotCounts = new IntList();
    private IntList itemValues = new IntList();
    private IntList itemQualities = new IntList();
    private IntList firstGemIds = new IntList();
    private IntList firstGemLevels = new IntList();
    private IntList secondGemIds = new IntList();
    private IntList secondGemLevels = new IntList();
    private IntList specialGemIds = new IntList();
    /**
     * Packed save date per slot, as saveSlot builds it: the year shifted left 12, the month in
     * bits 8 to 11 and the day in the low byte.
     */
    private int[] slotDates = new int[3];
    /**
     * When false, changeScreen swaps the ids but skips teardown and setup, then sets this back to
     * true. requestScreen always sets it true, so a request made through it gets the full switch.
     */
    private static boolean stateInit = true;
    /**
     * 100 ints. They are zeroed by the constructor and on each entry to screen 6, saved under
     * record 3185 and restored by loadSaveSlot. Calls in this class pass IntList.set the value
     * first and the position second, so markRecord(5) stores 1 at position 5.
     */
    public static IntList records;
    /**
     * Mode chosen by openMenuPage, initOverlay and setScrollMode. openMenuPage sets values such as
     * 1, 12, 25 or 31 depending on the page.
     */
    public int scrollMode;
    /**
     * World play time when the current touch hold began. handleTouch subtracts it from the current
     * play time to get the elapsed units.
     */
    private int touchStartTime;
    /**
     * Cleared on pause, on entering screens 2 and 6, and when the hold countdown runs out, so a
     * hold never carries over a screen change.
     */
    public static boolean touchHeld = false;
    public int cursorX;
    public int cursorY;
    public int uiOffsetX;
    public int uiOffsetY;
    /**
     * Typing-text state. setText fills it, and drawText reveals textLen characters, then sets
     * textDone once the whole string has shown.
     */
    private String textToShow;
    private int textX;
    private int textY;
    private int textTicks;
    private int textLen;
    public boolean textDone;
    /**
     * Calls per revealed character in drawText. A value of 2 reveals one more character every
     * second call.
     */
    private int textSpeed;
    private Weather.Layer overlayEffect;
    /**
     * Sixteen rising-star slots, allocated in stage 0. A value of -100 marks a free slot.
     * drawEffects skips free slots when drawing and refills them one at a time.
     */
    private int[] starX;
    private int[] starY;
    private int[] starVX;
    private int[] starVY;
    private int[] starLife;
    private Image starImage;
    private String[] keyNames;
    /**
     * Counts the render calls on screen 11 in which GameCanvas.rawKey is 53.
     */
    private int keyPressCount;
    private int volumeMax;
    private int baseY;
    /**
     * Value of GameCanvas.key that screen 0 treats as no key pressed. Any other value skips to the
     * main menu once the title has arrived.
     */
    private int idleKey;
    private boolean loading;
    private boolean busy;
    private int effectIndex;
    /**
     * Stage 0 uses this as the length of the scroll and flash arrays, which is 5.
     */
    private int volumeStep;
    private int[] scrollOffsets;
    private int[] scrollSpeeds;
    private int[] flashColors;
    private int[] flashSteps;
    private int fadeLimit;
    private boolean[] clearFlags;
    private boolean scrollDone;
    private int levelTitleX;
    private int levelTitleY;
    private int fadeStep;
    private boolean clearing;
    /**
     * Horizontal offset of the title background while it slides in. It starts at -320 and goes
     * back to -320 whenever the cut-scene ends or is skipped.
     */
    private int bgOffsetX;
    /**
     * Step index for whichever sequence screen 0 is running: 0 to 16 for the cut-scene while bgSet
     * is true, then 0 to 4 for the title slide-in. The two sequences share this field, so the end
     * of the cut-scene resets it to 0.
     */
    private int bgCount;
    /**
     * Horizontal shake applied to the background in the second title step. It is indexed by
     * stateTicks / 2 % 2, so the offset flips every two ticks.
     */
    private int[] shakeOffsets;
    private int[] jitterOffsets;
    /**
     * When true, storyAnim is drawn at action bgPos this frame. On screen 2 it also gates the menu
     * entry animation.
     */
    private boolean bgFlag;
    /**
     * In the cut-scene it draws RoleManager.roleAnim at frame bgTimer. In the title sequence it
     * draws storyAnim at action bgTimer.
     */
    private boolean bgOn;
    /**
     * Title-sequence flag that draws storyAnim at action bgTransition from the third title step
     * on.
     */
    private boolean bgShown;
    private int bgPos;
    private int bgTimer;
    private int bgTransition;
    /**
     * True while the opening cut-scene of screen 0 is still playing. It starts true and turns
     * false when step 16 finishes or the -7 key skips the scene, after which screen 0 runs the
     * title sequence instead.
     */
    private boolean bgSet;
    /**
     * When true, a full-screen fade rectangle of colour bgAlpha at opacity bgSteps is drawn over
     * the cut-scene frame.
     */
    private boolean bgDone;
    /**
     * Colour of the fade rectangle, not an alpha value: 0 gives black and 16777215 gives white.
     */
    private int bgAlpha;
    /**
     * Opacity percent of the fade rectangle. Fade steps change it by 20 per frame, so a full fade
     * takes five frames.
     */
    private int bgSteps;
    /**
     * Letterbox bars drawn after the cut-scene frame. letterboxTop is the height of the top bar,
     * and letterboxBottom is the y where the bottom bar starts.
     */
    private boolean letterboxOn;
    private int letterboxTop;
    private int letterboxBottom;
    /**
     * Help and about pages. Stage 1 lays them out in a 145 by 197 area, split at '|' characters,
     * which is the same box screen 2 draws behind them.
     */
    private TextBank helpText;
    private TextBank aboutText;
    public static TextBank levelTitle;
    public static TextBank rawText21;
    public static TextBank rawText22;
    public static TextBank rawText18;
    public static TextBank rawText17;
    /**
     * Help page count: helpLines / 16, rounded up. 35 lines give 3 pages and 32 lines give 2.
     */
    private int helpPages;
    private int helpLines;
    /**
     * Selected main menu row, 0 to 6. It is -1 while the entry animation plays, so no row is
     * highlighted.
     */
    public static int mainMenuRow;
    /**
     * slideFrame steps the three-frame slide that plays after the selection moves. slideDirection
     * is 1 after a down key, -1 after an up key, and 0 once the slide finishes.
     */
    private int slideFrame;
    private int slideDirection;
    /**
     * Counts render calls on screen 2. Its parity makes two animation layers jitter in opposite
     * directions on the sub-pages.
     */
    private int menuTicks;
    /**
     * Selected save slot on the load page, kept in 0 to 2 as a ring.
     */
    public int loadCursor;
    /**
     * True while the row list on screen 2 takes input. False while the page of the chosen row
     * handles the keys instead; those pages set it back to true when they exit.
     */
    public static boolean inMainMenu = true;
    /**
     * Number of the slot last chosen to continue. It is set when a filled slot is confirmed.
     */
    public static int lastSlot = 0;
    /**
     * Entry-animation state for the row list. menuStep 0 starts the animation, 1 plays it and 2
     * accepts input. rowsY is the list's y anchor taken from rowsYSteps, and rowsShown turns on
     * drawing of the rows.
     */
    private boolean rowsShown;
    private int menuStep;
    private int selectTicks;
    private int rowsY;
    private int[] rowsYSteps;
    /**
     * True while the empty-slot question dialog is open. While it is set, the load page waits for
     * the dialog's answer instead of reading keys.
     */
    private static boolean askingNewGame = false;
    /**
     * Frame counter for the volume selector marker. Frames 0 to 4 step a hop between levels, and
     * while idle selectorFrame / 2 % 8 picks the idle frame.
     */
    private static int selectorFrame = 0;
    /**
     * Volume level 0 to 3, chosen by the selector. GameCanvas.volume is set to level * 100 / 3,
     * giving 0, 33, 66 or 100.
     */
    public static int volumeLevel = 0;
    /**
     * Height of the marker above the base line for each of the four volume icons, indexed by
     * level.
     */
    private int[] selectorHeights;
    /**
     * Extra y offset for each volume icon. The landing icon gets 2 during a hop and goes back to 0
     * a frame later.
     */
    private int[] selectorOffsets;
    private boolean selectorMoving;
    private boolean selectorForward;
    /**
     * Values adjusted on size test screen 9. screenHeight is clamped to 0..1000, and fontHeight is
     * kept at 0 or above.
     */
    private int screenHeight;
    private int fontHeight;
    /**
     * Row edited on screen 9: 0 for screen height, 1 for font height. sizeStep is the amount per
     * key press: 1, 10 or 100.
     */
    private int sizeTestRow;
    private int sizeStep;
    private int blinkTick;
    public static int extraState = 0;
    /**
     * Palette table built once at class load. Some entries come from a single colour and others
     * from two colour arrays. Callers reach entries by position, so existing entries keep their
     * order and new ones go at the end.
     */
    public static Palette[] palettes = {new Palette(16777215),
            new Palette(new int[]{5523029, 6120567, 5728911, 5995671, 6257828, 7310773, 7378878, 5073259, 5008021,
            5468549, 5142687, 5144735, 6261171, 8829132, 6192573, 4078165, 6120567, 6257828, 6261171, 7378878, 15367221,
            15712875, 5468549, 9611960},
            new int[]{4152657, 4488311, 4031376, 4167833, 4428965, 5416124, 5418436, 4351836, 4294559, 4753546, 4230604,
            4431531, 4433835, 5813714, 5811154, 2576981, 4152657, 4031376, 4428965, 5418436, 5811154, 963423, 4031376,
            10209995}),
            new Palette(new int[]{5523029, 6120567, 5728911, 5995671, 6257828, 7310773, 7378878, 5073259, 5008021,
            5468549, 5142687, 5144735, 6261171, 8829132, 6192573, 4078165, 6120567, 6257828, 6261171, 7378878, 15367221,
            15712875, 5468549, 9611960},
            new int[]{6569549, 8798535, 11090232, 10372918, 11948091, 13527114, 14116169, 7225678, 9848388, 771059,
            12340026, 11227974, 11491129, 15168591, 5811154, 7620180, 10242122, 11883837, 13656127, 15563600, 15563600,
            15712875, 10242122, 16167598}), new Palette(16773120), new Palette(16772613),
            new Palette(new int[]{9572995, 6754907}, new int[]{10641151, 12422139}),
            new Palette(new int[]{3844227, 411176, 10285422}, new int[]{13720025, 6162796, 14793983}),
            new Palette(new int[]{3741992, 7031950, 5347778, 4564679, 10189760, 2973295, 9328815, 3318688, 4018799,
            5845107, 11499455, 9499125, 13220337, 6603987, 12558303, 6258344, 13816049, 12167137, 6728403, 8819658,
            3254456},
            new int[]{1653034, 7310924, 12745297, 13067845, 10535035, 7290413, 7974744, 4879152, 7297597, 10695221,
            8896375, 16094352, 14807481, 12574623, 13857636, 11045215, 15725008, 13623719, 13864806, 13286790, 12075313}),
            new Palette(new int[]{1126169, 2462843, 614231, 4246980, 544289},
            new int[]{1774907, 8794043, 6097784, 14504447, 1837666}),
            new Palette(new int[]{1126169, 2462843, 614231, 4246980, 544289},
            new int[]{4198912, 12161536, 6840064, 16773902, 5644288}),
            new Palette(new int[]{8455749, 11606554, 14429228, 4000556, 15355715, 16777215, 3670016, 8463951, 2229509,
            8706527}, new int[]{426306, 1749169, 2939868, 736540, 4447978, 16777215, 14392, 2523480, 336418, 8706527}),
            new Palette(new int[]{1379871, 4071251, 7284580, 10565735, 13857162, 13064583},
            new int[]{2428949, 6628392, 8870445, 12957505, 15990665, 15919465}),
            new Palette(new int[]{1879983, 4447719, 936027, 1609111, 928555, 8257506, 942947, 5602379, 975329},
            new int[]{13511783, 16735116, 7739426, 11937358, 4134950, 16751588, 8329278, 8283546, 16717934}),
            new Palette(new int[]{12471685, 16751805, 15102885, 8662103, 16768444, 12415925},
            new int[]{12482381, 16765340, 15115379, 8670508, 15204284, 12415861}),
            new Palette(new int[]{14307593, 13644096, 15174469}, new int[]{14923776, 15033883, 16639791}),
            new Palette(new int[]{4881738, 1195569, 10371099, 11427602, 13007901, 8071979, 7716725, 14198631,
            15722109, 12837847, 16640701},
            new int[]{9255309, 4981528, 11340844, 12583424, 14227721, 8659537, 14114263, 15033690, 16559472, 15579340,
            16763579}),
            new Palette(new int[]{12108771, 5747373, 5733016, 7835569, 14735865, 8166081, 4482165, 4814189},
            new int[]{14071127, 4726279, 11489536, 12941844, 13098105, 14516747, 8925440, 8848413}),
            new Palette(new int[]{607532, 4161831, 12048485, 8298818, 5280056, 9811799, 15004080, 8492611, 4478228,
            10602078},
            new int[]{5442318, 10104720, 13859327, 10702785, 11420579, 12282075, 16765951, 9326772, 4790374, 13267437}),
            new Palette(new int[]{5445432, 4200484, 14429228, 6828602, 8860256, 11236130, 15494766},
            new int[]{1528626, 1785880, 2939868, 3303478, 3311449, 2272144, 7269612}),
            new Palette(new int[]{16170580, 15962913, 14118944, 8726797}, new int[]{5568244, 2276538, 881008, 862597}),
            new Palette(new int[]{16241998, 3746373, 13002570, 14718756, 8669764, 16776081, 13862144},
            new int[]{11119017, 4473924, 8092282, 9079434, 5855320, 13355979, 7566195}),
            new Palette(new int[]{8463951, 14429228, 15355715, 11606554, 4000556, 8455749, 3670016, 2229509},
            new int[]{8731169, 14985764, 15910971, 12092947, 4131336, 8853760, 3680000, 2300163}),
            new Palette(new int[]{8463951, 14429228, 15355715, 11606554, 4000556, 8455749, 3670016, 2229509},
            new int[]{3546505, 11148524, 13054969, 8785087, 525889, 1441927, 2490424, 1638948}),
            new Palette(new int[]{8463951, 14429228, 15355715, 11606554, 4000556, 8455749, 3670016, 2229509},
            new int[]{7633963, 8311604, 8839499, 6400290, 3814157, 7895564, 1717506, 1187590}),
            new Palette(new int[]{12471685, 16751805, 8662103, 15102885, 16768444, 10840168, 16514256, 16376249,
            12550029, 16105893, 15128988, 13998990, 16231395, 14117251, 4980736, 7948114, 5775360, 9405561, 16748197,
            16759233, 11567718},
            new int[]{7911506, 15857061, 4751152, 11722873, 16775386, 11968875, 16775672, 16774621, 12827521, 16773310,
            16769747, 16765081, 14152623, 12374382, 3753223, 7697993, 7163678, 12553603, 15987864, 16775359, 15117438}),
            new Palette(new int[]{12471685, 16751805, 8662103, 15102885, 16768444, 10840168, 16514256, 16376249,
            12550029, 16105893, 15128988, 13998990, 16231395, 14117251, 4980736, 7948114, 5775360, 9405561, 16748197,
            16759233, 11567718},
            new int[]{573691, 6941691, 370640, 3135483, 13169147, 1541371, 15596022, 13757947, 2012155, 10871291,
            15258875, 6603515, 7471099, 2012923, 489096, 357888, 15597563, 361434, 1341074, 7052521, 6086139, 9367803,
            6130683}),
            new Palette(new int[]{12471685, 16751805, 8662103, 15102885, 16768444, 10840168, 16514256, 16376249,
            12550029, 16105893, 15128988, 13998990, 16231395, 14117251, 4980736, 7948114, 5775360, 9405561, 16748197,
            16759233, 11567718},
            new int[]{811263, 10268415, 15536, 5933567, 15187199, 3280639, 16764406, 15578111, 4148479, 13474815,
            16483327, 9921791, 10738175, 4280831, 720972, 3520, 2949208, 10300635, 9344255, 12302847, 9443327}),
            new Palette(new int[]{16777216, 9534518, 16773485, 12164155, 14991169, 15845444, 12821565, 7364912,
            16772705}, new int[]{8287567, 8287567, 16762854, 9011054, 9011054, 16365541, 9011054, 2694148, 16761572}),
            new Palette(new int[]{9534518, 12164155, 16773485, 14991169, 15845444, 12821565, 7364912, 16772705},
            new int[]{9078862, 15121123, 16698869, 16104946, 16104946, 9078862, 2958336, 16756720}),
            new Palette(new int[]{4853001, 8066056, 16727064, 16743704, 11421192, 12348680, 5911609, 16777216,
            9312266, 2688008, 16754184, 7028549, 16764680, 16772872, 13270794, 4136769},
            new int[]{4865288, 16777215, 16777215, 16777215, 16777215, 16772863, 5917492, 4865288, 4865288, 2694148,
            16759540, 2694148, 16744930, 16728267, 16777216, 16777216})};
    /**
     * Long message text built from two text pieces with the number 12 between them. Screen 122
     * wraps it into packedData on entry and draws it each frame, scrolling when it does not fit.
     */
    private String portraitName;
    /**
     * Images loaded lazily for screen 2 and screen 123. A failed load leaves them null, and the
     * screen 123 drawing checks for that.
     */
    private Image bgImageA2;
    private Image bgImageB2;
    /**
     * Screen 120 reads this value. 2 sends the confirm key back to screen 2, and any other value
     * sends it to screen 6.
     */
    private static byte portraitIndex = -1;
    /**
     * Line table for drawWrappedText. Byte 0 holds the line count and byte n holds the length of
     * line n - 1. TextBank.wrap builds it on entering screen 120 or 122.
     */
    private byte[] packedData;
    /**
     * On screen 121 it cycles through 0 to 29 and selects how many progress dots to draw.
     */
    private int packedPos;
    /**
     * Vertical scroll of the screen 122 text. 0 shows the top, the lowest value is 270 - lines *
     * 18, and it moves in 18-pixel steps.
     */
    private int textScroll;
    private boolean exitConfirmed;
    private boolean urlOpened;
    public SpriteButton menuButtons;
    public SpriteButton optionButtons;
    /**
     * Created in stage 2 and loaded with resource 0. Entering screen 6 calls reset on it, so stage
     * 2 must have run before the first game starts.
     */
    public ScriptEngine scriptEngine;
    /**
     * startScene sets it and endScene clears it. While it is set, startScene ignores a request for
     * the scene already running, and restartScript acts only while it is set.
     */
    private boolean sceneRunning;
    /**
     * True when the running scene number is below 6.
     */
    public boolean scriptLocked;
    /**
     * Reset to 0 by most openMenuPage branches and by initOverlay.
     */
    public int menuCursor;
    /**
     * openMenuPage sets this position to 287, 220 for pages 24 and 78.
     */
    int menuX;
    int menuY;
    /**
     * Text bank for popup and dialogue lines. loadPopup or showPopupMessage opens it on demand,
     * and clearPopup releases it. Whichever resource was opened first stays loaded until
     * clearPopup, so a later call with a different resource id reuses the loaded bank.
     */
    public static TextBank popupBank;
    /**
     * Dialogue cursor. popupIndex is the line being shown, popupLast is the last line of the run,
     * popupFrame counts frames since the line began, and popupOn decides whether drawDialogue
     * draws at all.
     */
    private static int popupIndex;
    private static int popupLast;
    private static int popupFrame;
    private static boolean popupOn;
    /**
     * Parsed form of the current line, rebuilt on its first frame: the speaker prefix, the
     * remaining text, the number of wrapped lines and the first visible line.
     */
    private static String popupSpeaker;
    private static String popupText;
    private static int popupLines;
    private static int popupPos;
    /**
     * Characters per dialogue line, 200 / getCharWidth, fixed when loadPopup is called.
     */
    private static int popupSpan;
    /**
     * Portrait for the current speaker, with its size. It is null when the speaker prefix matches
     * no portrait, and then no face is drawn.
     */
    private static Image popupFace;
    private static int popupFaceW;
    private static int popupFaceH;
    private static int[] badgeTicks;
    private static int[] badgeOffsets;

    static {
        // badgeOffsets holds the badges' x offsets along the dialogue box. badgeTicks holds their
        // animation counters, each advanced once per drawn frame.
        badgeTicks = new int[]{1, 2, 3, 4};
        badgeOffsets = new int[]{40, 70, 170, 200};
    }

    /**
     * Measures once and caches the result, so GameCanvas.graphics must be set on the first call.
     * For example, a glyph 12 pixels wide gives 200 / 12 = 16 characters wherever this feeds a
     * line length.
     */
    public static int getCharWidth() {
        if(charWidth == 0) {
            charWidth = GameCanvas.graphics.getFont().stringWidth("\u5bbd");
        }
        return charWidth;
    }

    /**
     * Overrides the cached width. Passing 0 makes the next getCharWidth call measure again.
     */
    public static void setCharWidth(int i) {
        charWidth = i;
    }

    /**
     * Sets defaults only and loads no assets. currentScreen is -1, so render draws no screen
     * branch until a screen is requested and changeScreen applies it. loadStage must supply the
     * resources the screens use.
     */
    public GameScreen(GameCanvas host) {
        scrollMode = 0;
        touchStartTime = 0;
        cursorX = 0;
        cursorY = 0;
        textSpeed = 2;
        // Names for key bits 0 to 18, shown on screen 11, in the order mapKeyCode returns them:
        // digits 0 to 9, then '*' as 10, '#' as 11, three soft keys as 12 to 14 and four direction
        // labels as 15 to 18.
        keyNames = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#", "s1", "s2", "s3", "\u5de6",
                "\u53f3", "\u4e0a", "\u4e0b"};
        keyPressCount = 0;
        volumeMax = 100;
        baseY = 160;
        idleKey = 268435455;
        loading = false;
        busy = false;
        effectIndex = 0;
        volumeStep = 5;
        fadeLimit = 12;
        scrollDone = false;
        levelTitleX = 136;
        levelTitleY = 164;
        fadeStep = 0;
        clearing = false;
        bgOffsetX = -320;
        bgCount = 0;
        shakeOffsets = new int[]{-2, 2};
        jitterOffsets = new int[]{-1, 0};
        bgFlag = false;
        bgOn = false;
        bgShown = false;
        bgPos = 0;
        bgTimer = 0;
        bgTransition = 0;
        bgSet = true;
        bgDone = false;
        slideFrame = 0;
        slideDirection = 0;
        menuTicks = 0;
        loadCursor = 0;
        rowsShown = false;
        menuStep = 0;
        selectTicks = 0;
        rowsY = 0;
        // Successive y anchors of the menu rows while the entry animation plays, ending at 161.
        rowsYSteps = new int[]{-27, 90, 154, 166, 161};
        selectorHeights = new int[]{20, 15, 23, 32};
        selectorOffsets = new int[]{0, 0, 0, 0};
        selectorMoving = false;
        selectorForward = true;
        sizeStep = 10;
        portraitName = new StringBuffer()
                .append("\u54c6\u5566A\u68a62009\u5e74\u5ea6\u7535\u5f71\u540c\u540d\u624b\u6e38\u706b\u70ed\u4e0a\u5e02\uff0c\u83b7\u5f97\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u53ea\u987b\u6fc0\u6d3b\u8d39\u7528")
                .append(12)
                .append("\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff08\u9700\u8981\u4f7f\u7528CMWAP\u8054\u7f51\uff0c\u5982\u679c\u60a8\u4ee5\u524d\u6210\u529f\u6fc0\u6d3b\u4e86\u672c\u6e38\u620f\uff0c\u5219\u672c\u6b21\u6fc0\u6d3b\u4e0d\u4f1a\u6536\u8d39\uff09\uff01")
                .toString();
        packedPos = 0;
        textScroll = 0;
        sceneRunning = false;
        scriptLocked = false;
        menuCursor = 0;
        this.host = host;
        currentScreen = -1;
        controller = new ScreenController(this);
        // Filled with 100 zeros so that access by position works before any save is loaded.
        records = new IntList();
        for(int i = 0; i < 100; i++) {
            records.add(0);
        }
    }

    /**
     * Runs the loading stage selected by id / 10. Ids 10 to 19 all run stage 1 and ids 100 to 109
     * run stage 10, while stage 5 and ids of 110 or more do nothing. The stages share state: stage
     * 1 creates rawPack, which stages 2 and 6 read, and stage 0 allocates the star arrays that
     * drawEffects checks for null.
     */
    public final void loadStage(int id) {
        switch(id / 10) {
            case 0:
                starX = new int[16];
                starY = new int[16];
                starVX = new int[16];
                starVY = new int[16];
                starLife = new int[16];
                try {
                    if(starImage == null) {
                        // Loaded only once. A failed load is logged and leaves starImage null, but
                        // the star arrays are still set up.
                        starImage = Image.createImage("/star.png");
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
                // -100 in every field marks all sixteen slots free, so drawEffects starts spawning
                // from slot 0.
                for(int i = 0; i < 16; i++) {
                    starX[i] = -100;
                    starY[i] = -100;
                    starVX[i] = -100;
                    starVY[i] = -100;
                    starLife[i] = -100;
                }
                scrollOffsets = new int[volumeStep];
                scrollSpeeds = new int[volumeStep];
                flashColors = new int[volumeStep];
                flashSteps = new int[volumeStep];
                clearFlags = new boolean[volumeStep];
                return;
            case 1:
                // The map tables are registered before the save is read. Each slot's summary is
                // then read under fixed record ids: 212 for play seconds, 20 for experience, 54017
                // for the filled flag and 50708 for the packed date. The level shown for each slot
                // is derived from its experience with levelForExp.
                MapRegistry.setup(mapDataDir, mapNames, mapIndexes, mapCosts, mapLevels, mapOrders, mapExtra);
                GameCanvas.loadSave();
                playSeconds = new int[3];
                levelExp = new int[3];
                slotGold = new int[3];
                savedFlags = new boolean[3];
                slotLevels = new int[3];
                for(int i = 0; i < 3; i++) {
                    playSeconds[i] = GameCanvas.readSave(212, i);
                    levelExp[i] = GameCanvas.readSave(20, i);
                    savedFlags[i] = GameCanvas.readSave(54017, i) == 1;
                    slotDates[i] = GameCanvas.readSave(50708, i);
                    slotLevels[i] = levelForExp(levelExp[i]);
                }
                // Resource numbers inside rawPack: 1 is the about text, 5 the help text and 2 the
                // level titles, then 21, 22, 18 and 17 go into public banks. Stage 2 later opens 0
                // for the script, and stage 6 opens 4 for the item table.
                rawPack = new ImagePack("raw", 1, 0);
                aboutText = new TextBank(rawPack.openStream(1, false));
                aboutText.layout(145, 197, '|');
                helpText = new TextBank(rawPack.openStream(5, false));
                helpText.layout(145, 197, '|');
                levelTitle = new TextBank(rawPack.openStream(2, false));
                rawText21 = new TextBank(rawPack.openStream(21, false));
                rawText22 = new TextBank(rawPack.openStream(22, false));
                rawText18 = new TextBank(rawPack.openStream(18, false));
                rawText17 = new TextBank(rawPack.openStream(17, false));
                helpLines = helpText.count;
                helpPages = helpText.count / 16;
                if(helpLines % 16 != 0) {
                    helpPages++;
                }
                rawPack.load();
                titleImages = new ImagePack("fengmian", 17, 17);
                titleImages.load();
                storyImages = new ImagePack("juqingdata", 0, 0);
                storyImages.load();
                mainMenuImages = new ImagePack("mainmenu", 30, 60);
                mainMenuImages.load();
                kcImages = new ImagePack("kc", 23, 23);
                kcImages.load();
                // Requests each of the 23 images once during loading rather than first at draw
                // time. mapHeadImages gets the same treatment for its 16 images before trim.
                for(int i = 0; i < 23; i++) {
                    kcImages.getImage(i);
                }
                mapHeadImages = new ImagePack("mapdh", 16, 16);
                mapHeadImages.load();
                for(int i = 0; i < 16; i++) {
                    mapHeadImages.getImage(i);
                }
                mapHeadImages.trim();
                // Created once and shared. changeScreen also creates it if screen 0 is entered
                // first.
                if(RoleManager.roleAnim == null) {
                    RoleManager.roleAnim = new Animation("roledata", 40);
                }
                return;
            case 2:
                // Script data is initialised before the engine loads resource 0. The engine is
                // created once and reused, and a load failure is logged and leaves the engine
                // without that script.
                ScriptData.init();
                if(scriptEngine == null) {
                    scriptEngine = new ScriptEngine(this);
                }
                try {
                    scriptEngine.load(rawPack.openStream(0, false));
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return;
            case 3:
                // Sets up the drawing helpers and the HUD. Screen 0 draws Hud.uiPack and the title
                // draws Hud.drawBackground, so this stage has to run before those screens.
                DrawUtil.init();
                Hud.init();
                return;
            case 4:
                // Dialog is initialised here, before any screen calls Dialog.paint or Dialog.ask,
                // and role set 0 is loaded with it.
                Dialog.init();
                RoleManager.loadRoleSet(0);
                return;
            case 5:
                return;
            case 6:
                // Stage 6 loads role set 1, then reads the item table from resource 4. Every
                // parallel array in ItemTable is allocated with the row count before parsing
                // starts. A row that fails to parse stops the loop, leaving earlier rows filled
                // and later rows at zero or null, and table.release is then skipped.
                RoleManager.loadRoleSet(1);
                DataInputStream datainputstream = rawPack.openStream(4, false);
                try {
                    TextBank table = new TextBank();
                    table.read(datainputstream);
                    datainputstream.close();
                    int num = table.count;
                    ItemTable.names = new String[num];
                    ItemTable.kinds = new byte[num];
                    ItemTable.grades = new byte[num];
                    ItemTable.attacks = new short[num];
                    ItemTable.defenses = new short[num];
                    ItemTable.prices = new int[num];
                    ItemTable.sellPrices = new int[num];
                    ItemTable.hpBonus = new short[num];
                    ItemTable.mpBonus = new short[num];
                    ItemTable.levels = new byte[num];
                    ItemTable.slots = new byte[num];
                    ItemTable.elements = new byte[num];
                    ItemTable.targets = new byte[num];
                    ItemTable.effects = new byte[num];
                    ItemTable.ranges = new byte[num];
                    ItemTable.powers = new short[num];
                    ItemTable.icons = new byte[num];
                    ItemTable.colors = new byte[num];
                    ItemTable.speeds = new short[num];
                    ItemTable.rarities = new byte[num];
                    ItemTable.flags = new byte[num];
                    for(int i = 0; i < num; i++) {
                        // Each row is split on '|' into 21 fields, stored in the order shown. For
                        // a row starting 'Sword|1|2|30', the name becomes Sword, kind 1, grade 2
                        // and attack 30. Byte fields accept only -128 to 127, so a larger number
                        // throws and ends the parse through the catch below.
                        String args[] = TextBank.split(table.get(i), "|");
                        ItemTable.names[i] = args[0];
                        ItemTable.kinds[i] = Byte.parseByte(args[1]);
                        ItemTable.grades[i] = Byte.parseByte(args[2]);
                        ItemTable.attacks[i] = Short.parseShort(args[3]);
                        ItemTable.defenses[i] = Short.parseShort(args[4]);
                        ItemTable.prices[i] = Integer.parseInt(args[5]);
                        ItemTable.sellPrices[i] = Integer.parseInt(args[6]);
                        ItemTable.hpBonus[i] = Short.parseShort(args[7]);
                        ItemTable.mpBonus[i] = Short.parseShort(args[8]);
                        ItemTable.levels[i] = Byte.parseByte(args[9]);
                        ItemTable.slots[i] = Byte.parseByte(args[10]);
                        ItemTable.elements[i] = Byte.parseByte(args[11]);
                        ItemTable.targets[i] = Byte.parseByte(args[12]);
                        ItemTable.effects[i] = Byte.parseByte(args[13]);
                        ItemTable.ranges[i] = Byte.parseByte(args[14]);
                        ItemTable.powers[i] = Short.parseShort(args[15]);
                        ItemTable.icons[i] = Byte.parseByte(args[16]);
                        ItemTable.colors[i] = Byte.parseByte(args[17]);
                        ItemTable.speeds[i] = Short.parseShort(args[18]);
                        ItemTable.rarities[i] = Byte.parseByte(args[19]);
                        ItemTable.flags[i] = Byte.parseByte(args[20]);
                    }
                    table.release();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return;
            case 7:
                RoleManager.loadRoleSet(2);
                return;
            case 8:
                RoleManager.loadRoleSet(3);
                return;
            case 9:
                RoleManager.loadRoleSet(4);
                return;
            case 10:
                RoleManager.loadRoleSet(5);
                // Stage 10 ends with break rather than return, which has the same effect here.
                break;
            default:
                break;
        }
    }

    /**
     * Starts a looping track. Nothing happens at volume 0, for a null or empty name, or when the
     * same name is already current. Otherwise the old player is closed first. currentMusic is set
     * only after load succeeds, so a failed load leaves it empty and the next call tries again.
     * The loop count of 10000 keeps the track repeating.
     */
    public static void playMusic(String file) {
        if(GameCanvas.volume == 0) {
            return;
        }
        if(file != null && !file.equals("")) {
            if(currentMusic.equals(file)) {
                return;
            }
            stopMusic();
            try {
                musicPlayer = new Music(file);
                if(musicPlayer.load()) {
                    musicPlayer.player.setLoopCount(10000);
                    musicPlayer.player.start();
                    currentMusic = file;
                }
                return;
            } catch(Exception _ex) {
                return;
            }
        }
    }

    /**
     * Plays a track once, replacing any current one. currentMusic stays empty afterwards, so a
     * following playMusic call with any name, including this one, starts its track.
     */
    public static void playMusicOnce(String file) {
        if(GameCanvas.volume == 0) {
            return;
        }
        stopMusic();
        try {
            musicPlayer = new Music(file);
            if(musicPlayer.load()) {
                musicPlayer.play();
            }
            return;
        } catch(Exception _ex) {
            return;
        }
    }

    /**
     * Close errors are ignored, so the player reference is always dropped. Clearing currentMusic
     * lets the next playMusic start even the same track.
     */
    private static void stopMusic() {
        if(musicPlayer != null) {
            try {
                musicPlayer.close();
            } catch(Exception _ex) {
            }
            musicPlayer = null;
        }
        currentMusic = "";
    }

    /**
     * Starts the overlay that drawMenuAnim plays. index selects the row of the image strip.
     */
    public final void startMenuAnim(int index) {
        animIndex = index;
        menuActive = true;
        animFrame = 0;
        animAlpha = 0;
    }

    /**
     * Draws one frame of the overlay while menuActive is set, and needs storyAnim to exist. The
     * covering rectangle starts fully opaque and fades in steps of 10, reaching 0 after ten
     * frames. The overlay turns itself off on the first frame after the fade where animFrame is
     * past 25, so it is drawn for 27 frames.
     */
    public final void drawMenuAnim() {
        if(!menuActive) {
            return;
        }
        storyAnim.setAction(160);
        storyAnim.drawLayer(0, 0, -1, -1, 100);
        if(mainMenuImages == null) {
            try {
                mainMenuImages = new ImagePack("mainmenu", 30, 30);
                mainMenuImages.load();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // Source rows in sprite 27 are 21 pixels apart. Index 10 takes a 40-pixel-high region, and
        // later indexes start 20 pixels further down to skip its extra height: index 10 reads from
        // y 210 and index 11 from y 251.
        if(animIndex == 10) {
            DrawUtil.drawRegion(mainMenuImages.getTinted(27, (byte) -1, 100), 120, 160, 0, 21 * animIndex, 194, 40, 3);
        } else if(animIndex >= 11) {
            DrawUtil.drawRegion(mainMenuImages.getTinted(27, (byte) -1, 100), 120, 160, 0, (21 * animIndex) + 20, 194, 20, 3);
        } else {
            DrawUtil.drawRegion(mainMenuImages.getTinted(27, (byte) -1, 100), 120, 160, 0, 21 * animIndex, 194, 20, 3);
        }
        DrawUtil.fillAlphaRect(0, 0, 240, 320, 0, 100 - animAlpha);
        if(animAlpha < 100) {
            animAlpha += 10;
        } else if(animFrame > 25) {
            menuActive = false;
        }
        animFrame++;
    }

    /**
     * Returns the first level i for which exp is below 435 * (i + 1)^2, the loop bound after its
     * division by 2. Level 1 needs 435, level 2 needs 1740 and level 3 needs 3915. So exp 1739
     * gives 1, exp 1740 gives 2, and zero or negative exp gives 0.
     */
    public static int levelForExp(int exp) {
        int i;
        for(i = 0; exp >= ((i + 1) * (i + 1) * 870) / 2; i++) {
            ;
        }
        return i;
    }

    /**
     * Restores slot i into the current world, so world and world.player must already exist and the
     * summary arrays must come from stage 1. Each value is read from its record id at index i
     * times the per-slot width plus the element number; skills use width 6, so skill 2 of slot 1
     * is index 8. Items are unpacked into the scratch lists first, then rebuilt as objects. Item
     * counts are added onto whatever getItemTotal already returns.
     */
    public final void loadSaveSlot(int i) {
        Npc.frozen = false;
        playSeconds[i] = GameCanvas.readSave(212, i);
        playTime = GameCanvas.readSave(212, i) * 1000;
        levelExp[i] = GameCanvas.readSave(20, i);
        slotGold[i] = GameCanvas.readSave(404, i);
        slotDates[i] = GameCanvas.readSave(50708, i);
        world.player.setExp(levelExp[i]);
        slotLevels[i] = levelForExp(levelExp[i]);
        world.player.setLevel(slotLevels[i]);
        world.player.setGold(slotGold[i]);
        World.questStage = GameCanvas.readSave(53777, i);
        World.questStep = GameCanvas.readSave(53828, i);
        // A stored 0 means the skill is locked, the inverse of the boolean. This matches what
        // saveSlot writes.
        for(int j = 0; j < 6; j++) {
            World.skillLocked[j] = GameCanvas.readSave(50898, j + i * 6) == 0;
        }

        for(int j = 0; j < 6; j++) {
            World.skillLevels[j] = GameCanvas.readSave(51474, j + i * 6);
        }

        for(int j = 0; j < 6; j++) {
            World.skillExp[j] = GameCanvas.readSave(52050, j + i * 6);
        }

        for(int j = 0; j < 12; j++) {
            world.flags[j] = GameCanvas.readSave(52626, j + i * 12);
        }

        for(int j = 0; j < 8; j++) {
            // Potions and key items use shifts for the slot base: i << 3 is i * 8 and i << 2 is i
            // * 4, the widths of those arrays.
            world.player.potions[j] = GameCanvas.readSave(1169, j + (i << 3));
            world.player.setItemTotal(world.player.getItemTotal() + world.player.potions[j]);
        }

        for(int j = 0; j < 9; j++) {
            world.player.materials[j] = GameCanvas.readSave(1553, j + i * 9);
            world.player.setItemTotal(world.player.getItemTotal() + world.player.materials[j]);
        }

        for(int j = 0; j < 4; j++) {
            world.player.keyItems[j] = GameCanvas.readSave(1985, j + (i << 2));
            world.player.setItemTotal(world.player.getItemTotal() + world.player.keyItems[j]);
        }

        // A fresh switches array of 21 entries is made and its first 20 are loaded, so the last
        // entry stays 0.
        world.switches = new int[21];
        for(int j = 0; j < 20; j++) {
            world.switches[j] = GameCanvas.readSave(2177, j + i * 20);
        }

        // A stored 100 stands for no weapon and becomes -1, mirroring saveSlot.
        if(GameCanvas.readSave(3137, i) == 100) {
            world.player.setWeapon(-1);
        } else {
            world.player.setWeapon(GameCanvas.readSave(3137, i));
        }
        for(int j = 0; j < 12; j++) {
            world.shopStock[j] = GameCanvas.readSave(593, j + i * 12);
        }

        for(int j = 0; j < 100; j++) {
            records.set(GameCanvas.readSave(3185, j + i * 100), j);
        }

        // Story states are restored. A state of 3 also sets the matching Story flag to 1, and any
        // other state sets it to 0.
        for(int j = 0; j < 100; j++) {
            int k = GameCanvas.readSave(7985, j + i * 100);
            Story.states[j] = k;
            Story.flags.set(k == 3 ? 1 : 0, j);
        }

        for(int j = 0; j < 100; j++) {
            Story.values[j] = GameCanvas.readSave(12785, j + i * 100);
        }

        // The scratch lists are cleared before being refilled, so positions 0 to 68 line up with
        // the item slot numbers.
        itemValues.clear();
        itemKinds.clear();
        itemIds.clear();
        itemGrades.clear();
        itemSlotCounts.clear();
        itemQualities.clear();
        firstGemIds.clear();
        firstGemLevels.clear();
        secondGemIds.clear();
        secondGemLevels.clear();
        specialGemIds.clear();
        for(int j = 0; j < 69; j++) {
            itemValues.add(GameCanvas.readSave(44082, i * 69 + j));
        }

        // slots 0..62 are the bag, 63..68 the equipped items
        for(int j = 0; j < 69; j++) {
            if(j < 63) {
                world.bagCounts[j] = GameCanvas.readSave(17588, i * 69 + j) & 0xff;
            }
            // Packed word layout: bits 0-7 count, 8-11 kind, 12-15 id, 16-19 grade or gem level,
            // 20-23 slot count and 28-31 quality. For example, 0x10123105 unpacks to count 5, kind
            // 1, id 3, grade 2, slot count 1 and quality 1.
            itemKinds.add(GameCanvas.readSave(17588, i * 69 + j) >> 8 & 0xf);
            itemIds.add(GameCanvas.readSave(17588, i * 69 + j) >> 12 & 0xf);
            itemGrades.add(GameCanvas.readSave(17588, i * 69 + j) >> 16 & 0xf);
            itemSlotCounts.add(GameCanvas.readSave(17588, i * 69 + j) >> 20 & 0xf);
            itemQualities.add(GameCanvas.readSave(17588, i * 69 + j) >> 28 & 0xf);
        }

        for(int j = 0; j < 69; j++) {
            // Gem word layout: bits 0-3 first gem id, 4-7 its level, 8-11 second gem id, 12-15 its
            // level and 16-19 special gem id. An id of 0 means no gem.
            firstGemIds.add(GameCanvas.readSave(30836, i * 69 + j) & 0xf);
            firstGemLevels.add(GameCanvas.readSave(30836, i * 69 + j) >> 4 & 0xf);
            secondGemIds.add(GameCanvas.readSave(30836, i * 69 + j) >> 8 & 0xf);
            secondGemLevels.add(GameCanvas.readSave(30836, i * 69 + j) >> 12 & 0xf);
            specialGemIds.add(GameCanvas.readSave(30836, i * 69 + j) >> 16 & 0xf);
        }

        for(int j = 0; j < 69; j++) {
            if(j < 63) {
                // Bag positions with a count of 0 are not rebuilt, and any object already in
                // world.bag there is left as it was.
                if(world.bagCounts[j] > 0) {
                    switch(itemKinds.get(j)) {
                        case 0:
                            // Kind 0 is a gem; its level was stored in the grade bits.
                            world.bag[j] = new Gem((byte) itemIds.get(j), itemGrades.get(j));
                            break;
                        case 1:
                            world.bag[j] = new Equipment((byte) itemIds.get(j), itemSlotCounts.get(j), itemGrades.get(j));
                            ((Equipment) world.bag[j]).setQuality(itemQualities.get(j));
                            ((Equipment) world.bag[j]).setValue(itemValues.get(j));
                            // The pair from bits 0..7 is added first, so it stays the first gem.
                            // Equipped items below use the same order.
                            if((byte) firstGemIds.get(j) > 0) {
                                ((Equipment) world.bag[j]).addGem(new Gem((byte) firstGemIds.get(j), (byte) firstGemLevels.get(j)));
                            }
                            if((byte) secondGemIds.get(j) > 0) {
                                ((Equipment) world.bag[j]).addGem(new Gem((byte) secondGemIds.get(j), (byte) secondGemLevels.get(j)));
                            }
                            if((byte) specialGemIds.get(j) > 0) {
                                ((Equipment) world.bag[j]).setSpecialGem(new Gem((byte) specialGemIds.get(j), 0));
                            }
                            break;
                        case 2:
                            // Kind 2 takes the whole second word as the material id, not as gem
                            // fields.
                            world.bag[j] = new Material((byte) GameCanvas.readSave(30836, i * 69 + j));
                            break;
                        default:
                            break;
                    }
                }
            } else {
                int slot = j - 63;
                // Equipped positions keep no count byte, so an id of 1 or more marks the slot as
                // filled. Position 63 is equipment slot 0.
                if((byte) itemIds.get(j) >= 1) {
                    Equipment[] equipment = world.player.equipment;
                    equipment[slot] = new Equipment((byte) itemIds.get(j), itemSlotCounts.get(j), itemGrades.get(j));
                    world.player.equipment[slot].setQuality(itemQualities.get(j));
                    world.player.equipment[slot].setValue(itemValues.get(j));
                    if((byte) firstGemIds.get(j) > 0) {
                        world.player.equipment[slot].addGem(new Gem((byte) firstGemIds.get(j), (byte) firstGemLevels.get(j)));
                    }
                    if((byte) secondGemIds.get(j) > 0) {
                        world.player.equipment[slot].addGem(new Gem((byte) secondGemIds.get(j), (byte) secondGemLevels.get(j)));
                    }
                    if((byte) specialGemIds.get(j) > 0) {
                        world.player.equipment[slot].setSpecialGem(new Gem((byte) specialGemIds.get(j), 0));
                    }
                }
            }
        }

    }

    /**
     * Writes the current world into the given slot and marks it filled, using the same record ids
     * and per-slot widths that loadSaveSlot reads. The summary arrays are refreshed from the
     * values just written, so drawSaveSlots shows the new save at once. All writes happen before
     * the single commitSave at the end.
     */
    public final void saveSlot(int slot) {
        savedFlags[slot] = true;
        GameCanvas.writeSave(1, 54017, slot);
        GameCanvas.writeSave(world.player.getExp(), 20, slot);
        GameCanvas.writeSave(World.getPlayTime(), 212, slot);
        GameCanvas.writeSave(world.player.getGold(), 404, slot);
        // The date is packed as ((year << 4 | month) << 8) | day, with Calendar's zero-based
        // month. For year 100, month 4 and day 9 this gives 410633. drawSaveSlots reads it back as
        // 410633 >> 12 = 100, month (>> 8 & 0xf) + 1 = 5 and day & 0xff = 9.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int id = 0;
        id |= year;
        id <<= 4;
        id |= month;
        id <<= 8;
        id |= day;
        GameCanvas.writeSave(id, 50708, slot);
        playSeconds[slot] = GameCanvas.readSave(212, slot);
        levelExp[slot] = world.player.getExp();
        slotGold[slot] = GameCanvas.readSave(404, slot);
        slotDates[slot] = GameCanvas.readSave(50708, slot);
        slotLevels[slot] = levelForExp(levelExp[slot]);

        GameCanvas.writeSave(World.questStage, 53777, slot);
        GameCanvas.writeSave(World.questStep, 53828, slot);
        for(int i = 0; i < 6; i++) {
            // Locked skills are stored as 0 and unlocked skills as 1.
            GameCanvas.writeSave(World.skillLocked[i] ? 0 : 1, 50898, i + slot * 6);
        }

        for(int i = 0; i < 6; i++) {
            GameCanvas.writeSave(World.skillLevels[i], 51474, i + slot * 6);
        }

        for(int i = 0; i < 6; i++) {
            GameCanvas.writeSave(World.skillExp[i], 52050, i + slot * 6);
        }

        for(int i = 0; i < 12; i++) {
            GameCanvas.writeSave(world.flags[i], 52626, i + slot * 12);
        }

        for(int i = 0; i < 8; i++) {
            GameCanvas.writeSave(world.player.potions[i], 1169, i + (slot << 3));
        }

        for(int i = 0; i < 9; i++) {
            GameCanvas.writeSave(world.player.materials[i], 1553, i + slot * 9);
        }

        for(int i = 0; i < 4; i++) {
            GameCanvas.writeSave(world.player.keyItems[i], 1985, i + (slot << 2));
        }

        for(int i = 0; i < 20; i++) {
            GameCanvas.writeSave(world.switches[i], 2177, i + slot * 20);
        }

        // No weapon (-1) is stored as 100, which loadSaveSlot maps back to -1.
        if(world.player.getWeapon() == -1) {
            GameCanvas.writeSave(100, 3137, slot);
        } else {
            GameCanvas.writeSave(world.player.getWeapon(), 3137, slot);
        }

        for(int i = 0; i < 12; i++) {
            GameCanvas.writeSave(world.shopStock[i], 593, i + slot * 12);
        }

        for(int i = 0; i < 100; i++) {
            GameCanvas.writeSave(records.get(i), 3185, i + slot * 100);
        }

        for(int i = 0; i < 100; i++) {
            GameCanvas.writeSave(Story.states[i], 7985, i + slot * 100);
        }

        for(int i = 0; i < 100; i++) {
            GameCanvas.writeSave(Story.values[i], 12785, i + slot * 100);
        }

        // The value record is written only for equipment in the bag and for filled equipment
        // slots. Other positions keep whatever was stored there before.
        for(int i = 0; i < 69; i++) {
            if(i < 63) {
                if(world.bagCounts[i] > 0 && world.bag[i] != null && world.bag[i].getKind() == 1) {
                    GameCanvas.writeSave(((Equipment) world.bag[i]).getValue(), 44082, i + slot * 69);
                }
            } else if(world.player.equipment[i - 63] != null) {
                GameCanvas.writeSave(world.player.equipment[i - 63].getValue(), 44082, i + slot * 69);
            }
        }

        // packed item: count | kind << 8 | id << 12 | ... ; gems go to the second word
        for(int i = 0; i < 69; i++) {
            if(i < 63) {
                // The count byte is written even for an empty slot. When the count is above 0 and
                // the item is not null, kind and id are added in bits 8 to 15.
                int packed = 0 | world.bagCounts[i] & 0xff;
                if(world.bagCounts[i] > 0 && world.bag[i] != null) {
                    packed |= (world.bag[i].getKind() & 0xf) << 8;
                    packed |= (world.bag[i].getId() & 0xf) << 12;
                    switch(world.bag[i].getKind()) {
                        // Gems store their level in bits 16-19 and write a zero gem word.
                        case 0:
                            packed |= (((Gem) world.bag[i]).getLevel() & 0xf) << 16;
                            GameCanvas.writeSave(packed, 17588, i + slot * 69);
                            GameCanvas.writeSave(0, 30836, i + slot * 69);
                            break;
                        case 1:
                            packed |= (((Equipment) world.bag[i]).getGrade() & 0xf) << 16;
                            packed |= (((Equipment) world.bag[i]).getSlotCount() & 0xf) << 20;
                            packed |= (((Equipment) world.bag[i]).getQuality() & 0xf) << 28;
                            GameCanvas.writeSave(packed, 17588, i + slot * 69);
                            // Gem word: the first gem's id and level go in bits 0-7, the second
                            // gem's in bits 8-15 and the special gem's id in bits 16-19. Each
                            // field is masked to four bits, so values above 15 lose their high
                            // bits.
                            int gems = 0;
                            if(((Equipment) world.bag[i]).getFirstGem() != null) {
                                gems |= ((Equipment) world.bag[i]).getFirstGem().getId() & 0xf;
                                gems |= (((Equipment) world.bag[i]).getFirstGem().getLevel() & 0xf) << 4;
                            }
                            if(((Equipment) world.bag[i]).getSecondGem() != null) {
                                gems |= (((Equipment) world.bag[i]).getSecondGem().getId() & 0xf) << 8;
                                gems |= (((Equipment) world.bag[i]).getSecondGem().getLevel() & 0xf) << 12;
                            }
                            if(((Equipment) world.bag[i]).getSpecialGem() != null) {
                                gems |= (((Equipment) world.bag[i]).getSpecialGem().getId() & 0xf) << 16;
                            }
                            GameCanvas.writeSave(gems, 30836, i + slot * 69);
                            break;
                        // Materials store only kind and id in the packed word and repeat the id as
                        // the whole second word, which loadSaveSlot reads as the material id.
                        case 2:
                            GameCanvas.writeSave(packed, 17588, i + slot * 69);
                            GameCanvas.writeSave(world.bag[i].getId(), 30836, i + slot * 69);
                            break;
                        default:
                            break;
                    }
                } else {
                    GameCanvas.writeSave(0, 17588, i + slot * 69);
                    GameCanvas.writeSave(0, 30836, i + slot * 69);
                }
            } else if(world.player.equipment[i - 63] == null) {
                GameCanvas.writeSave(0, 17588, i + slot * 69);
                GameCanvas.writeSave(0, 30836, i + slot * 69);
            } else {
                // Equipped items keep no count byte. Their low 8 bits stay 0.
                int packed = 0 | (world.player.equipment[i - 63].getKind() & 0xf) << 8;
                packed |= (world.player.equipment[i - 63].getId() & 0xf) << 12;
                packed |= (world.player.equipment[i - 63].getGrade() & 0xf) << 16;
                packed |= (world.player.equipment[i - 63].getSlotCount() & 0xf) << 20;
                packed |= (world.player.equipment[i - 63].getQuality() & 0xf) << 28;
                GameCanvas.writeSave(packed, 17588, i + slot * 69);
                int gems = 0;
                if(world.player.equipment[i - 63].getFirstGem() != null) {
                    gems |= world.player.equipment[i - 63].getFirstGem().getId() & 0xf;
                    gems |= (world.player.equipment[i - 63].getFirstGem().getLevel() & 0xf) << 4;
                }
                if(world.player.equipment[i - 63].getSecondGem() != null) {
                    gems |= (world.player.equipment[i - 63].getSecondGem().getId() & 0xf) << 8;
                    gems |= (world.player.equipment[i - 63].getSecondGem().getLevel() & 0xf) << 12;
                }
                if(world.player.equipment[i - 63].getSpecialGem() != null) {
                    gems |= (world.player.equipment[i - 63].getSpecialGem().getId() & 0xf) << 16;
                }
                GameCanvas.writeSave(gems, 30836, i + slot * 69);
            }
        }

        GameCanvas.commitSave();
    }

    /**
     * Restarts the track saved by pauseMusic and resumes the world clock.
     */
    public static void resumeMusic() {
        playMusic(pausedMusic);
        World.resumeClock();
    }

    /**
     * Clears held keys and a held touch so none stays pressed across the pause. The current track
     * name is kept so resumeMusic can restart it, and an empty name makes that restart a no-op.
     */
    public static void pauseMusic() {
        GameCanvas.keyBits = 0;
        touchHeld = false;
        pausedMusic = currentMusic;
        stopMusic();
        World.pauseClock();
    }

    /**
     * Maps a raw key code to the bit index named in keyNames. '0' to '9' give 0 to 9, '*' gives 10
     * and '#' gives 11; -6 gives 12, -7 13, -5 14, -3 15, -4 16, -1 17 and -2 18. Any other code
     * returns -1.
     */
    public static int mapKeyCode(int keyCode) {
        switch(keyCode) {
            case 48: // '0'
                return 0;

            case 49: // '1'
                return 1;

            case 50: // '2'
                return 2;

            case 51: // '3'
                return 3;

            case 52: // '4'
                return 4;

            case 53: // '5'
                return 5;

            case 54: // '6'
                return 6;

            case 55: // '7'
                return 7;

            case 56: // '8'
                return 8;

            case 57: // '9'
                return 9;

            case 42: // '*'
                return 10;

            case 35: // '#'
                return 11;

            case -7:
                return 13;

            case -6:
                return 12;

            case -5:
                return 14;

            case -4:
                return 16;

            case -3:
                return 15;

            case -2:
                return 18;

            case -1:
                return 17;
        }
        return -1;
    }

    /**
     * Applies a pending screen request, and returns at once when none is pending. Otherwise it
     * records the old id, installs the new one and, unless stateInit is false, runs three passes
     * between the transition calls. The passes are teardown for the old screen, early setup for
     * screens 120 to 125, and full setup for screens 0, 2 and 6. Teardown runs before setup, so a
     * switch from 6 to 6 disposes the old world before building a new World.
     */
    public final void changeScreen() {
        if(pendingScreen < 0) {
            return;
        }
        previousScreen = currentScreen;
        currentScreen = pendingScreen;
        pendingScreen = -1;
        if(!stateInit) {
            stateInit = true;
            return;
        }
        stateTicks = 0;
        controller.beginTransition();
        switch(previousScreen) {
            case 0:
                // Leaving screen 0 frees the small cover images and resets the menu entry
                // animation, so the menu plays its entry again on the next visit.
                if(kcImages != null) {
                    kcImages.dispose();
                    kcImages = null;
                }
                sideImage = null;
                inMainMenu = true;
                menuStep = 0;
                menuTicks = 0;
                bgFlag = false;
                break;

            case 2:
                // Leaving screen 2 clears input before the next screen reads keys, then releases
                // the menu, number and cover packs.
                GameCanvas.resetInput();
                mainMenuImages.unload();
                Hud.numberPack.unload();
                titleImages.dispose();
                titleImages = null;
                busy = false;
                break;

            case 6:
                // Leaving screen 6 disposes the world and returns to the menu track.
                world.dispose();
                playMusic("open");
                break;

            default:
                break;
        }
        switch(currentScreen) {
            case 2:
                // Entering screen 2 drops the screen 123 image and loads its own image once. A
                // load failure leaves that image null.
                exitConfirmed = false;
                bgImageB2 = null;
                if(bgImageA2 == null) {
                    try {
                        bgImageA2 = Image.createImage("/logo/hotG.png");
                    } catch(Exception e) {}
                }
                break;

            case 6:
                bgImageA2 = null;
                break;

            case 120:
                packedData = TextBank.wrap(((Billing) null).getMessage(), 230, 6);
                break;

            case 121:
                ((Billing) null).reset();
                ((Billing) null).setParam("sender", "202");
                ((Billing) null).setParam("cpId", "YOUR_CP_ID");
                ((Billing) null).setParam("cpServiceId", "YOUR_CP_SERVICE_ID");
                ((Billing) null).setParam("channelId", "YOUR_CHANNEL_ID");
                ((Billing) null).send();
                packedPos = 0;
                break;

            case 122:
                // Builds the line table that screen 122 draws from portraitName.
                packedData = TextBank.wrap(portraitName, 230, 6);
                break;

            case 123:
                // Entering screen 123 stops the music and loads its image once. render draws the
                // image only if it loaded.
                GameCanvas.resetInput();
                stopMusic();
                if(bgImageB2 == null) {
                    try {
                        bgImageB2 = Image.createImage("/logo/last.png");
                    } catch(Exception e) {}
                }
                break;

            case 124:
                stopMusic();
                break;

            // Screen 125 stops the game loop and the music, then opens the external page and
            // closes the application, so it never returns to another screen.
            case 125:
                GameCanvas.resetInput();
                stopMusic();
                GameCanvas.setRunning(false);
                openUrlAndExit();
                break;

            default:
                break;
        }
        switch(currentScreen) {
            case 0:
                // Entering screen 0 creates the shared animations if they do not exist yet and
                // starts the menu track.
                stateTicks = 0;
                if(storyAnim == null) {
                    storyAnim = new Animation("juqingdata", 30);
                }
                if(RoleManager.roleAnim == null) {
                    RoleManager.roleAnim = new Animation("roledata", 40);
                }
                playMusic("open");
                break;

            // Entering screen 2 while a world still exists puts that world in mode 11. The cover
            // and menu packs are rebuilt if they were nulled, and load errors are ignored.
            case 2:
                playMusic("open");
                if(world != null) {
                    world.setMode(11);
                }
                touchHeld = false;
                if(storyAnim == null) {
                    storyAnim = new Animation("juqingdata", 30);
                }
                try {
                    if(mainMenuImages == null) {
                        mainMenuImages = new ImagePack("mainmenu", 30, 30);
                        mainMenuImages.load();
                    }
                    if(titleImages == null) {
                        titleImages = new ImagePack("fengmian", 17, 17);
                        titleImages.load();
                    }
                } catch(Exception _ex) {
                }
                inMainMenu = true;
                break;

            // Entering screen 6 builds a new World and points shared state at it. The enemy and
            // effect lists are cleared, Story and the controller are bound to the new world,
            // records are zeroed, the popup is cleared and the script is reset. scriptEngine must
            // already exist from stage 2.
            case 6:
                Effects.reset();
                world = new World(this);
                World.enemyList.clear();
                World.effectList.clear();
                Story.bind(world);
                controller.world = world;
                if(records != null) {
                    for(int i = 0; i < records.size(); i++) {
                        records.set(0, i);
                    }
                }
                touchHeld = false;
                clearPopup();
                scriptEngine.reset();
                if(fromSavedGame) {
                    world.update();
                    world.setMode(10);
                    world.update();
                    playTime = 0;
                    Story.killCounts = new int[10];
                    Story.killTargets = new int[10];
                } else {
                    world.setMode(4);
                    world.setSubMode(1);
                }
                // The clock is started and then paused at once, so game time does not advance
                // until World.resumeClock is called, as resumeMusic does.
                World.startClock();
                World.pauseClock();
                break;

            default:
                break;
        }
        controller.endTransition();
    }

    /**
     * Queues a switch for the next changeScreen call and forces the full teardown and setup path.
     * The id is not checked, so an id with no setup or drawing branch shows only the controller
     * layers.
     */
    public static void requestScreen(int j) {
        stateInit = true;
        pendingScreen = j;
    }

    /**
     * Draws a soft-key label at the bottom left, anchored TOP|LEFT (20) at y 301. drawRightLabel
     * uses TOP|RIGHT (24) at x 234.
     */
    public static void drawLeftLabel(String s, int j) {
        GameCanvas.graphics.setColor(j);
        GameCanvas.graphics.drawString(s, 6, 301, 20);
    }

    public static void drawRightLabel(String s, int j) {
        GameCanvas.graphics.setColor(j);
        GameCanvas.graphics.drawString(s, 234, 301, 24);
    }

    /**
     * Draws one frame and handles that frame's input for the current screen. A first switch covers
     * the message screens 120 to 124, TextUtil.tick runs, and a second switch covers screens 0, 2,
     * 6, 9, 11 and 15. The controller layers and the stars are drawn last for every screen, so
     * they appear on top. Screen changes requested here wait for changeScreen.
     */
    public final void render(Graphics g) {
        switch(currentScreen) {
            case 120:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                drawWrappedText(g, ((Billing) null).getMessage(), 120, 140, 17, 16777215, packedData);
                if(Billing.activated) {
                    drawLeftLabel("\u7ee7\u7eed", 16777215);
                } else {
                    drawLeftLabel("\u8fd4\u56de", 16777215);
                    drawRightLabel("\u9000\u51fa", 16777215);
                }
                switch(GameCanvas.key) {
                    case -7:
                        if(!Billing.activated) {
                            GameCanvas.shutdown();
                            STA.instance.notifyDestroyed();
                        }
                        break;

                    case -6:
                    case -5:
                    case 53:
                        if(Billing.activated) {
                            if(((Billing) null).needsSave) {
                                GameCanvas.commitSave();
                            }
                            GameCanvas.setRunning(true);
                            if(portraitIndex == 2) {
                                requestScreen(2);
                                break;
                            }
                            requestScreen(6);
                            world.setMode(1);
                            break;
                        }
                        requestScreen(122);
                        break;

                    default:
                        break;
                }
                break;

            // Progress display: packedPos cycles from 0 to 29, and packedPos / 5 dots are drawn 8
            // pixels apart. A value of 17 draws three dots, at x 103, 111 and 119.
            case 121: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                int i = GameCanvas.fontHeight;
                int i2 = 160 - i;
                g.drawString("\u6fc0\u6d3b\u4e2d", 120, i2, 17);
                packedPos++;
                packedPos %= 30;
                for(int k1 = 0; k1 < packedPos / 5; k1++) {
                    g.fillRect(103 + (k1 << 3), i2 + i + 5, 2, 2);
                }
                break;
            }

            // j is the line count from the line table. When (j + 1) * 18 is more than 320, the
            // text is drawn in a clipped band from y 18 to 288 and scrolls; otherwise it is
            // centred. With 10 lines, 198 fits and the top line sits at 160 - 5 * 18 = 70. With 20
            // lines, textScroll runs from 270 - 360 = -90 up to 0, and the arrows show which
            // direction still has text.
            case 122: {
                byte j = packedData[0];
                boolean flag = (j + 1) * 18 > 320;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                if(!flag) {
                    drawWrappedText(g, portraitName, 120, 160 - j / 2 * 18, 17, 16777215, packedData);
                } else {
                    g.setClip(0, 18, 240, 270);
                    drawWrappedText(g, portraitName, 120, 18 + textScroll, 17, 16777215, packedData);
                    g.setClip(0, 0, 240, 320);
                    if(textScroll < 0) {
                        g.fillTriangle(120, 2, 114, 6, 126, 6);
                    }
                    if(textScroll > 270 - j * 18) {
                        g.fillTriangle(120, 318, 114, 314, 126, 314);
                    }
                }
                drawLeftLabel("\u6fc0\u6d3b", 16777215);
                drawRightLabel("\u9000\u51fa", 16777215);
                switch(GameCanvas.key) {
                    case -7:
                        GameCanvas.shutdown();
                        STA.instance.notifyDestroyed();
                        break;

                    // Leaves the running state and goes to screen 121.
                    case -6:
                        GameCanvas.setRunning(false);
                        requestScreen(121);
                        break;

                    // The scroll keys move the text 18 pixels per press, clamped to the range
                    // described above.
                    case -2:
                    case 56:
                        textScroll -= 18;
                        if(textScroll < 270 - j * 18) {
                            textScroll = 270 - j * 18;
                        }
                        break;

                    case -1:
                    case 50:
                        textScroll += 18;
                        if(textScroll > 0) {
                            textScroll = 0;
                        }
                        break;

                    default:
                        break;
                }
                break;
            }

            // On screen 123, confirm goes to screen 125, which opens the external page and exits.
            // -7 exits directly.
            case 123: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if(bgImageB2 != null) {
                    g.drawImage(bgImageB2, 120, 160, 3);
                }
                g.setColor(16777215);
                String s = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
                String s1 = "\u5c3d\u5728\u6e38\u620f\u9891\u9053";
                g.drawString("wap.games.example", 120, 161, 17);
                g.drawString(s1, 120, 133, 17);
                g.drawString(s, 120, 115, 17);
                drawLeftLabel("\u786e\u8ba4", 16777215);
                drawRightLabel("\u9000\u51fa", 16777215);
                switch(GameCanvas.key) {
                    case -7:
                        GameCanvas.shutdown();
                        STA.instance.notifyDestroyed();
                        break;

                    case -6:
                    case -5:
                    case 53:
                        exitConfirmed = true;
                        requestScreen(125);
                        break;

                    default:
                        break;
                }
                break;
            }

            // Exit confirmation. -7 returns to the menu with its track, and the confirm keys
            // continue to screen 123.
            case 124:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 120, 151, 17);
                drawLeftLabel("\u662f", 16777215);
                drawRightLabel("\u5426", 16777215);
                switch(GameCanvas.key) {
                    case -7:
                        playMusic("open");
                        requestScreen(2);
                        break;

                    case -6:
                    case -5:
                    case 53:
                        requestScreen(123);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        TextUtil.tick();
        switch(currentScreen) {
            case 0:
                // The opening cut-scene runs first on screen 0. bgCount walks steps 0 to 16; each
                // step waits on stateTicks or on bgPos reaching a bound, then zeroes stateTicks
                // for the next step. Step 16 and the -7 skip both clear bgSet and restore bgCount
                // and bgOffsetX, so the title sequence below starts from its first step.
                if(bgSet) {
                    // opening cut-scene, one step per frame
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    switch(bgCount) {
                        case 0:
                            // Step 0 waits three ticks. Step 1 then plays actions 222 to 224, one
                            // per tick.
                            if(stateTicks > 2) {
                                stateTicks = 0;
                                bgCount++;
                                bgFlag = true;
                                bgPos = 222;
                            }
                            break;

                        case 1:
                            if(bgPos < 224) {
                                bgPos++;
                                break;
                            }
                            // Step 2 starts with an opaque black fade over action 225.
                            bgCount++;
                            bgDone = true;
                            bgAlpha = 0;
                            bgSteps = 100;
                            stateTicks = 0;
                            bgPos = 225;
                            break;

                        case 2:
                            // The fade drops by 20 per tick for ticks 0 to 4, reaching 0. Action
                            // 226 then shows without the fade until tick 7 ends the step.
                            if(stateTicks < 5) {
                                bgSteps -= 20;
                            } else {
                                bgDone = false;
                                bgPos = 226;
                            }
                            if(stateTicks == 7) {
                                bgCount++;
                                bgFlag = false;
                                stateTicks = 0;
                            }
                            break;

                        case 3:
                            // Step 3 waits three ticks. Step 4 then opens a letterbox from 65 to
                            // 130 over an opaque fade.
                            if(stateTicks > 2) {
                                stateTicks = 0;
                                bgCount++;
                                bgDone = true;
                                bgSteps = 100;
                                bgPos = 227;
                                bgFlag = true;
                                letterboxOn = true;
                                letterboxTop = 65;
                                letterboxBottom = 130;
                            }
                            break;

                        case 4:
                            // bgPos rises to 232 while the fade drops by 20 per tick: 100, 80, 60,
                            // 40, 20, 0, then -20 turns the fade off. The step ends once the fade
                            // is off and more than ten ticks have passed.
                            if(bgPos < 232) {
                                bgPos++;
                            }
                            bgSteps -= 20;
                            if(bgSteps < 0) {
                                if(stateTicks > 10) {
                                    bgCount++;
                                    stateTicks = 0;
                                    bgFlag = false;
                                    letterboxOn = false;
                                }
                                bgDone = false;
                            }
                            break;

                        case 5:
                            // Step 5 paints the screen white and closes black wedges in two-tick
                            // phases, narrow in phase 1 and wider in phase 2, with flashes in
                            // phases 0, 4 and 6. At tick 14, in phase 7, it moves on with a
                            // letterbox from 106 to 177.
                            GameCanvas.graphics.setColor(16777215);
                            GameCanvas.graphics.fillRect(0, 0, 240, 320);
                            if(stateTicks / 2 == 1) {
                                GameCanvas.graphics.setColor(0);
                                GameCanvas.graphics.fillTriangle(0, 0, 230, 0, 0, 320);
                                GameCanvas.graphics.fillTriangle(240, 320, 240, 20, 0, 320);
                            }
                            if(stateTicks / 2 == 2) {
                                GameCanvas.graphics.setColor(0);
                                GameCanvas.graphics.fillTriangle(0, 0, 190, 0, 0, 320);
                                GameCanvas.graphics.fillTriangle(240, 320, 240, 80, 0, 320);
                            }
                            if(stateTicks / 2 == 0 || stateTicks / 2 == 4 || stateTicks / 2 == 6) {
                                GameCanvas.flash(0);
                            }
                            if(stateTicks / 2 > 6) {
                                bgCount++;
                                stateTicks = 0;
                                letterboxTop = 106;
                                letterboxBottom = 177;
                                letterboxOn = true;
                            }
                            break;

                        case 6:
                            // On ticks 0 and 1, bgPos keeps rising from its earlier value. Tick 2
                            // snaps it to 233 and shows the animation, which then advances to 248,
                            // with the letterbox widened at 240.
                            if(stateTicks == 2) {
                                bgPos = 233;
                                bgFlag = true;
                            } else {
                                bgPos++;
                            }
                            if(bgPos == 240) {
                                letterboxTop = 66;
                                letterboxBottom = 221;
                            }
                            if(bgPos > 248) {
                                bgCount++;
                                stateTicks = 0;
                                bgFlag = false;
                            }
                            break;

                        case 7:
                            // Step 7 follows the same pattern from action 250 to 255, after which
                            // the letterbox is removed.
                            if(stateTicks == 2) {
                                bgPos = 250;
                                bgFlag = true;
                            } else {
                                bgPos++;
                            }
                            if(bgPos > 255) {
                                bgCount++;
                                stateTicks = 0;
                                bgFlag = false;
                                letterboxOn = false;
                            }
                            break;

                        case 8:
                            // Steps 8 and 9 flash white at tick 2 and jump to actions 256 and 266
                            // at tick 3. From tick 3, the second switch below draws black wedges
                            // over them.
                            if(stateTicks == 2) {
                                GameCanvas.flash(16777215);
                            } else {
                                bgPos++;
                            }
                            if(stateTicks == 3) {
                                bgPos = 256;
                                bgFlag = true;
                            }
                            if(bgPos > 265) {
                                bgCount++;
                                stateTicks = 0;
                                bgFlag = false;
                            }
                            break;

                        case 9:
                            if(stateTicks == 2) {
                                GameCanvas.flash(16777215);
                            } else {
                                bgPos++;
                            }
                            if(stateTicks == 3) {
                                bgPos = 266;
                                bgFlag = true;
                            }
                            if(bgPos > 276) {
                                bgCount++;
                                stateTicks = 0;
                                bgFlag = false;
                            }
                            break;

                        case 10:
                            // Action 277 appears at tick 2 and holds until tick 11, then advances
                            // one per tick. It passes 310 at tick 45, which ends the step with a
                            // coloured flash.
                            if(stateTicks == 2) {
                                bgPos = 277;
                                bgFlag = true;
                            }
                            if(stateTicks > 11) {
                                bgPos++;
                            }
                            if(bgPos > 310) {
                                bgCount++;
                                stateTicks = 0;
                                bgFlag = false;
                                GameCanvas.flash(16713760);
                            }
                            break;

                        case 11:
                            // Two white flashes, then at tick 4 action 311 shows under an opaque
                            // fade in white, since bgAlpha holds a colour.
                            if(stateTicks == 2 || stateTicks == 3) {
                                GameCanvas.flash(16777215);
                            }
                            if(stateTicks == 4) {
                                bgPos = 311;
                                bgFlag = true;
                                bgAlpha = 16777215;
                                bgDone = true;
                                bgSteps = 100;
                                bgCount++;
                            }
                            break;

                        case 12:
                            // The white fade drops by 20 per tick and is turned off when it
                            // reaches exactly 0, after five ticks. bgPos runs on to 325, where a
                            // black fade starts at opacity 0.
                            bgSteps -= 20;
                            if(bgSteps == 0) {
                                bgDone = false;
                            }
                            bgPos++;
                            if(bgPos > 325) {
                                bgCount++;
                                bgPos = 325;
                                bgAlpha = 0;
                                bgDone = true;
                                bgSteps = 0;
                            }
                            break;

                        case 13:
                            // The black fade rises by 20 per tick, and the step ends when it
                            // reaches 100.
                            bgSteps += 20;
                            if(bgSteps >= 100) {
                                bgCount++;
                                bgFlag = false;
                                stateTicks = 0;
                            }
                            break;

                        case 14:
                            // bgTimer is incremented before the tick test, so it is set to 596 at
                            // tick 2 and reaches 606 ten ticks later. Each value is a roleAnim
                            // frame, drawn while bgOn is set.
                            bgTimer++;
                            if(stateTicks == 2) {
                                bgOn = true;
                                bgTimer = 596;
                            }
                            if(bgTimer == 606) {
                                bgCount++;
                                stateTicks = 0;
                            }
                            break;

                        case 15:
                            // Frames 634 to 645, starting at tick 1. Reaching 645 ends the step
                            // and hides the role animation.
                            bgTimer++;
                            if(stateTicks == 1) {
                                bgTimer = 634;
                            }
                            if(bgTimer == 645) {
                                bgCount++;
                                stateTicks = 0;
                                bgOn = false;
                            }
                            break;

                        case 16:
                            // Step 16 flashes a colour on tick 1, then grows white wedges from
                            // each side in two-tick phases and flashes white from phase 5 on. At
                            // tick 12, in phase 6, the cut-scene ends.
                            if(stateTicks == 1) {
                                GameCanvas.flash(16713760);
                            } else {
                                if(stateTicks / 2 == 1) {
                                    GameCanvas.graphics.setColor(16777215);
                                    GameCanvas.graphics.fillTriangle(240, 320, 0, -30, 0, 30);
                                }
                                if(stateTicks / 2 >= 2) {
                                    GameCanvas.graphics.setColor(16777215);
                                    GameCanvas.graphics.fillTriangle(240, 320, 0, -60, 0, 60);
                                }
                                if(stateTicks / 2 == 3) {
                                    GameCanvas.graphics.setColor(16777215);
                                    GameCanvas.graphics.fillTriangle(0, 320, 240, -30, 240, 30);
                                }
                                if(stateTicks / 2 >= 4) {
                                    GameCanvas.graphics.setColor(16777215);
                                    GameCanvas.graphics.fillTriangle(0, 320, 240, -60, 240, 60);
                                }
                                if(stateTicks / 2 >= 5) {
                                    GameCanvas.flash(16777215);
                                }
                            }
                            if(stateTicks / 2 == 6) {
                                bgSet = false;
                                stateTicks = 0;
                                bgCount = 0;
                                bgOffsetX = -320;
                            }
                            break;

                        default:
                            break;
                    }
                    if(bgOn) {
                        RoleManager.roleAnim.setFrame(bgTimer);
                        RoleManager.roleAnim.drawLayerAt(120, 200, 3, 0, 100);
                    }
                    if(bgFlag) {
                        storyAnim.setAction(bgPos);
                        storyAnim.drawLayer(0, 0, -1, -1, 100);
                        storyAnim.drawLayer(0, 0, 3, -1, 50);
                        // Layer 1 is drawn after the fade rectangle, so it stays on top of the
                        // fade.
                        if(bgDone) {
                            DrawUtil.fillAlphaRect(0, 0, 240, 320, bgAlpha, bgSteps);
                            storyAnim.drawLayer(0, 0, 1, -1, 100);
                        }
                    }
                    // Black wedges frame the animation in steps 8 to 10. Step 10 switches to a
                    // different shape at tick 11, the tick on which its animation starts moving.
                    switch(bgCount) {
                        case 8:
                            if(stateTicks >= 3) {
                                GameCanvas.graphics.setColor(0);
                                GameCanvas.graphics.fillRect(0, 0, 240, 50);
                                GameCanvas.graphics.fillRect(0, 290, 240, 30);
                                GameCanvas.graphics.fillTriangle(0, 50, 240, 0, 240, 160);
                                GameCanvas.graphics.fillTriangle(0, 160, 0, 320, 240, 290);
                            }
                            break;

                        case 9:
                            if(stateTicks >= 3) {
                                GameCanvas.graphics.setColor(0);
                                GameCanvas.graphics.fillRect(0, 0, 240, 20);
                                GameCanvas.graphics.fillRect(0, 260, 240, 60);
                                GameCanvas.graphics.fillTriangle(0, 120, 0, 0, 240, 20);
                                GameCanvas.graphics.fillTriangle(0, 260, 240, 75, 240, 320);
                            }
                            break;

                        case 10:
                            if(stateTicks >= 2 && stateTicks < 11) {
                                GameCanvas.graphics.setColor(0);
                                GameCanvas.graphics.fillRect(0, 0, 240, 51);
                                GameCanvas.graphics.fillRect(0, 260, 240, 60);
                                GameCanvas.graphics.fillTriangle(0, 120, 0, 0, 240, 51);
                                GameCanvas.graphics.fillTriangle(0, 256, 240, 75, 240, 320);
                            }
                            if(stateTicks == 11) {
                                GameCanvas.graphics.setColor(0);
                                GameCanvas.graphics.fillRect(0, 0, 240, 51);
                                GameCanvas.graphics.fillRect(0, 254, 240, 80);
                                GameCanvas.graphics.fillTriangle(0, 126, 0, 0, 240, 51);
                                GameCanvas.graphics.fillTriangle(0, 254, 240, 320, 240, 184);
                            }
                            break;

                        // Step 12 draws layer 1 again, over the fade.
                        case 12:
                            if(bgFlag) {
                                storyAnim.drawLayer(0, 0, 1, -1, 100);
                            }
                            break;

                        default:
                            break;
                    }
                    if(letterboxOn) {
                        // Letterbox bars: black above letterboxTop and from letterboxBottom down.
                        // They use the colour left set by earlier drawing this frame.
                        GameCanvas.graphics.fillRect(0, 0, 240, letterboxTop);
                        GameCanvas.graphics.fillRect(0, letterboxBottom, 240, 320);
                    }
                    // -7 skips the cut-scene with the same reset as step 16 and also hides both
                    // animations.
                    if(GameCanvas.key == -7) {
                        bgSet = false;
                        stateTicks = 0;
                        bgCount = 0;
                        bgOffsetX = -320;
                        bgOn = false;
                        bgFlag = false;
                    }
                    GameCanvas.graphics.drawImage(Hud.uiPack.getImage(12), 235, 315, 40);
                    // stateTicks advances after all the tests, so a step that zeroes it sees 0 on
                    // its next frame.
                    stateTicks++;
                    break;
                }
                // After the cut-scene, screen 0 runs the title sequence. bgCount 0 slides the
                // background in, 1 shakes it and plays actions 161 to 174, 2 plays frames 175 to
                // 184, 3 plays 185 to 207, and 4 holds.
                try {
                    if(cleanImages == null) {
                        cleanImages = new ImagePack("canclean", 8, 8);
                        cleanImages.load();
                    }
                } catch(Exception e) {}
                // Any key jumps to the main menu, but only once the title has fully arrived
                // (bgCount > 3).
                if(GameCanvas.key != idleKey && bgCount > 3) {
                    requestScreen(2);
                }
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.fillRect(0, 0, 240, 320);
                switch(bgCount) {
                    case 0:
                        // The background slides right 53 pixels per tick from -320 and reaches 0
                        // on the seventh tick. Meanwhile a white veil fades from 100 in steps of
                        // 20 over the first five ticks.
                        Hud.drawBackground(GameCanvas.graphics, bgOffsetX);
                        if(stateTicks < 5) {
                            DrawUtil.fillAlphaRect(0, 0, 240, 320, 16777215, 100 - stateTicks * 20);
                        }
                        bgOffsetX += 53;
                        if(bgOffsetX >= 0) {
                            bgOffsetX = 0;
                            bgCount++;
                            stateTicks = 0;
                        }
                        break;

                    case 1:
                        // For the first ten ticks the background shakes by the two shakeOffsets.
                        // Action 161 appears at tick 7 and advances to 174 by tick 20, and at tick
                        // 22 bgTimer takes over at 175.
                        Hud.drawBackground(GameCanvas.graphics, bgOffsetX + (stateTicks < 10 ? shakeOffsets[stateTicks / 2 % 2] : 0));
                        if(stateTicks == 7) {
                            bgFlag = true;
                            bgPos = 161;
                        }
                        if(stateTicks > 7 && stateTicks < 21) {
                            bgPos++;
                        }
                        if(stateTicks > 21) {
                            bgCount++;
                            stateTicks = 0;
                            bgOn = true;
                            bgTimer = 175;
                        }
                        break;

                    case 2:
                        Hud.drawBackground(GameCanvas.graphics, bgOffsetX);
                        bgTimer++;
                        if(bgTimer >= 184) {
                            bgCount++;
                            stateTicks = 0;
                            bgShown = true;
                            bgTransition = 185;
                        }
                        break;

                    case 3:
                        Hud.drawBackground(GameCanvas.graphics, bgOffsetX);
                        bgTransition++;
                        if(bgTransition >= 207) {
                            bgCount++;
                            stateTicks = 0;
                        }
                        break;

                    case 4:
                        Hud.drawBackground(GameCanvas.graphics, bgOffsetX);
                        break;

                    default:
                        break;
                }
                // bgTimer 181 flashes black and 183 flashes white. At 184 only layer 1 is drawn,
                // with a one-pixel jitter.
                if(bgOn) {
                    if(bgTimer == 181) {
                        GameCanvas.flash(0);
                    }
                    if(bgTimer == 183) {
                        GameCanvas.flash(16777215);
                    }
                    if(bgTimer == 184) {
                        storyAnim.setAction(bgTimer);
                        // jitterOffsets alternates 0 and -1 px every two ticks, giving a
                        // one-pixel jitter on this frame.
                        storyAnim.drawLayer(0, 0 + jitterOffsets[stateTicks / 2 % 2], 1, -1, 100);
                    } else {
                        storyAnim.setAction(bgTimer);
                        storyAnim.drawLayer(0, 0, -1, -1, 100);
                    }
                }
                if(bgShown) {
                    // Action 189 first draws layer 1, with 0 as the fourth argument, under the
                    // full frame. At 207, layer 1 is redrawn on alternate two-tick phases, so it
                    // blinks.
                    if(bgTransition == 189) {
                        storyAnim.setAction(bgTransition);
                        storyAnim.drawLayer(0, 0, 1, 0, 100);
                    }
                    storyAnim.setAction(bgTransition);
                    storyAnim.drawLayer(0, 0, -1, -1, 100);
                    if(bgTransition == 207 && stateTicks / 2 % 2 == 0) {
                        storyAnim.setAction(bgTransition);
                        storyAnim.drawLayer(0, 0, 1, -1, 100);
                    }
                }
                if(bgFlag) {
                    // Actions 170 and 172 are replaced by a white flash. Action 174 jitters layers
                    // 2 and 1 out of phase, because their indexes are one tick apart.
                    if(bgPos != 170 && bgPos != 172) {
                        if(bgPos == 174) {
                            storyAnim.setAction(bgPos);
                            storyAnim.drawLayer(0, 0 + jitterOffsets[(stateTicks + 1) / 2 % 2], 2, -1, 100);
                            storyAnim.drawLayer(0, 0 + jitterOffsets[stateTicks / 2 % 2], 1, -1, 100);
                        } else {
                            storyAnim.setAction(bgPos);
                            storyAnim.drawLayer(0, 0, -1, -1, 100);
                        }
                    } else {
                        GameCanvas.flash(16777215);
                    }
                }
                // The prompt image blinks in two-tick phases once the title has arrived.
                if(bgCount > 3 && stateTicks / 2 % 2 == 1) {
                    GameCanvas.graphics.drawImage(cleanImages.getImage(2), 120, 290, 33);
                }
                GameCanvas.graphics.drawImage(cleanImages.getImage(1), 120, 320, 33);
                stateTicks++;
                break;

            // Menu screen. While inMainMenu is true it plays the entry animation and reads keys
            // for the row list; otherwise it draws the chosen row's page further down.
            case 2: {
                Hud.drawBackground(g, 0);
                if(inMainMenu) {
                    switch(menuStep) {
                        case 0:
                            // Runs once per visit: it starts the menu entry animation at frame 208
                            // with no row selected (mainMenuRow -1).
                            menuStep++;
                            menuTicks = 0;
                            bgFlag = true;
                            bgPos = 208;
                            mainMenuRow = -1;
                            break;

                        case 1:
                            if(menuStep > 0 && menuStep / 2 % 2 == 0) {
                                bgPos++;
                            }
                            // bgPos advances one per frame. From 214 to 218 the menu's y anchor
                            // takes rowsYSteps[0..4] in turn (-27, 90, 154, 166, 161), and at 218
                            // input is enabled.
                            if(bgPos >= 214) {
                                rowsShown = true;
                                rowsY = rowsYSteps[bgPos - 214];
                            }
                            if(bgPos >= 218) {
                                menuStep++;
                                menuTicks = 0;
                                mainMenuRow = 0;
                            }
                            break;

                        case 2: {
                            // While a dialog is open it takes all input. Only a confirmed dialog
                            // is acted on here, and that quits the application.
                            if(Dialog.isOpen()) {
                                if(Dialog.isConfirmed()) {
                                    GameCanvas.shutdown();
                                    STA.instance.notifyDestroyed();
                                }
                                break;
                            }
                            int choice = -1;
                            switch(GameCanvas.key) {
                                case -6:
                                case -5:
                                case 53:
                                    // The confirm keys pick the highlighted row. The list stays
                                    // active only for row 6; any other row hands input to its page
                                    // below.
                                    choice = mainMenuRow;
                                    loadCursor = 0;
                                    inMainMenu = choice == 6;
                                    break;

                                case -2:
                                case 56:
                                    // Moving the selection restarts the slide and the highlight
                                    // timing.
                                    mainMenuRow = GameCanvas.nextIndex(mainMenuRow, 7, true);
                                    slideDirection = 1;
                                    slideFrame = 0;
                                    selectTicks = 0;
                                    break;

                                case -1:
                                case 50:
                                    mainMenuRow = GameCanvas.prevIndex(mainMenuRow, 7, true);
                                    slideDirection = -1;
                                    slideFrame = 0;
                                    selectTicks = 0;
                                    break;

                                default:
                                    break;
                            }
                            // Row 0 starts a game through screen 6, and row 2 goes to screen 125,
                            // which leaves the application. Rows 3 to 5 rewind the help and about
                            // text, and row 6 asks to exit through screen 124. Row 1 has no action
                            // here, because its save page below handles the keys.
                            switch(choice) {
                                case 0:
                                    requestScreen(6);
                                    fromSavedGame = true;
                                    break;

                                case 2:
                                    requestScreen(125);
                                    break;

                                case 3:
                                    helpText.scrollTo(0);
                                    aboutText.scrollTo(0);
                                    break;

                                case 4:
                                    helpText.scrollTo(0);
                                    aboutText.scrollTo(0);
                                    break;

                                case 5:
                                    helpText.scrollTo(0);
                                    aboutText.scrollTo(0);
                                    break;

                                case 6:
                                    requestScreen(124);
                                    break;

                                default:
                                    break;
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    if(bgFlag) {
                        storyAnim.setAction(bgPos);
                        storyAnim.drawLayer(0, 0, -1, -1, 100);
                    }
                    if(rowsShown) {
                        // Rows are 30 pixels apart, starting 40 above rowsY. With rowsY at 161,
                        // the first row is at 121 and the seventh at 301.
                        int top = rowsY - 20 - 20;
                        int selected = mainMenuRow;
                        for(int row = 0; row < 7; row++) {
                            if(selected == row) {
                                // selectTicks counts frames since the selection last moved. The
                                // highlight sprite appears from the second frame and the badges
                                // from the fifth.
                                if(selectTicks > 1) {
                                    // Frame 220 on the second tick of a selection, then 221 from
                                    // the third tick on.
                                    storyAnim.setFrame(220 + (selectTicks > 2 ? 1 : 0));
                                    storyAnim.draw(120, top + row * 30, 0, 70);
                                    if(selectTicks > 4) {
                                        if(Hud.uiPack.getImage(17) != null) {
                                            g.drawImage(Hud.uiPack.lastImage, 58, top + row * 30, 3);
                                        }
                                        drawBadge(30, top - 9 + row * 30, selectTicks + 2);
                                        drawBadge(180, top - 9 + row * 30, selectTicks + 5);
                                        drawBadge(220, top - 9 + row * 30, selectTicks + 6);
                                    }
                                }
                                g.drawImage(mainMenuImages.getTinted(20, (byte) -1, 70), 120, top + row * 30, 3);
                                g.drawImage(mainMenuImages.getTinted(21, (byte) -1, 70), 120, top + row * 30, 3);
                                mainMenuImages.getImage(26);
                                // Label rows in the strip are 18 pixels high. Row 2's label sits
                                // at strip position 6 (y 108), so rows 3 to 6 read positions 2 to
                                // 5: row 3 takes y 36 and row 6 takes y 90. The strip for
                                // unselected rows below follows the same order with 13-pixel rows.
                                DrawUtil.drawRegion(mainMenuImages.lastImage, 120, top + row * 30, 0,
                                        row < 2 ? row * 18 : row == 2 ? 108 : (row - 1) * 18, 66, 18, 3);
                                // selectTicks advances only while the selected row is drawn, so
                                // once per frame.
                                selectTicks++;
                            } else {
                                g.drawImage(mainMenuImages.getTinted(14, (byte) -1, 70), 120, top + row * 30, 3);
                                mainMenuImages.getImage(25);
                                DrawUtil.drawRegion(mainMenuImages.lastImage, 120, top + row * 30, 0,
                                        row < 2 ? row * 13 : row == 2 ? 78 : (row - 1) * 13, 49, 13, 3);
                            }
                        }
                    }
                    // The dialog and the footer image are drawn last, so they cover the rows.
                    Dialog.paint(g);
                    try {
                        if(cleanImages == null) {
                            cleanImages = new ImagePack("canclean", 8, 8);
                            cleanImages.load();
                        }
                    } catch(Exception exception) {
                        exception.printStackTrace();
                    }
                    GameCanvas.graphics.drawImage(cleanImages.getImage(1), 120, 320, 33);
                    menuTicks++;
                    break;
                }
                // Page background for a chosen row: action 219 with a translucent panel at 81, 96,
                // sized 145 by 197, the area the help and about text were laid out for. Layers 1
                // and 2 are offset in opposite directions on alternate ticks.
                storyAnim.setAction(219);
                storyAnim.drawLayer(0, 0, 3, -1, 50);
                DrawUtil.fillAlphaRect(81, 96, 145, 197, 12844543, 50);
                storyAnim.drawLayer(0, 0, -1, -1, 100);
                storyAnim.drawLayer(0, -menuTicks % 2, 1, -1, 100);
                storyAnim.drawLayer(0, menuTicks % 2, 2, -1, 100);
                // Up or down sets slideDirection and plays a three-frame slide (slideFrame 0..2).
                // On frame 2 it returns to 0, the static layout.
                int i1 = mainMenuRow;
                // At rest, three labels are drawn: the selected row in the middle and its
                // neighbours above and below, each index mapped through wrapIndex. With row 0
                // selected, the upper label reads entry 1, and the lower one wraps -1 to 6 and
                // then to 5 for the menu strip.
                if(slideDirection == 0) {
                    g.drawImage(mainMenuImages.getImage(19), 58, 51, 33);
                    DrawUtil.drawRegion(mainMenuImages.getImage(25), 58, 38, 0, 13 * wrapIndex(i1 + 1, 6), 49, 13, 3);
                    g.drawImage(mainMenuImages.getImage(19), 58, 63, 17);
                    DrawUtil.drawRegion(mainMenuImages.getImage(25), 58, 76, 0, 13 * wrapIndex(i1 - 1, 6), 49, 13, 3);
                    g.drawImage(mainMenuImages.getImage(20), 46, 57, 3);
                    if(slideFrame / 2 % 2 == 0 && inMainMenu) {
                        g.drawImage(mainMenuImages.getImage(21), 46, 57, 3);
                    }
                    DrawUtil.drawRegion(mainMenuImages.getImage(26), 46, 57, 0, 18 * wrapIndex(i1, 6), 66, 18, 3);
                } else if(slideDirection == 1) {
                    // After a down key the middle slot shows the previous row (i1 - 1) tinted, and
                    // the new row is drawn above it, shifting a few pixels each frame. Frame 2
                    // resets slideDirection to 0.
                    switch(slideFrame) {
                        case 0:
                            g.drawImage(mainMenuImages.getImage(19), 58, 61, 17);
                            DrawUtil.drawRegion(mainMenuImages.getImage(25), 58, 74, 0, 13 * wrapIndex(i1 - 2, 6), 49, 13, 3);
                            g.drawImage(mainMenuImages.getTinted(20, (byte) -1, 70), 46, 61, 3);
                            DrawUtil.drawRegion(mainMenuImages.getImage(26), 46, 61, 0, 18 * wrapIndex(i1 - 1, 6), 66, 18, 3);
                            g.drawImage(mainMenuImages.getImage(19), 54, 55, 33);
                            DrawUtil.drawRegion(mainMenuImages.getImage(25), 54, 42, 0, 13 * wrapIndex(i1, 6), 49, 13, 3);
                            break;

                        case 1:
                            g.drawImage(mainMenuImages.getImage(19), 58, 57, 17);
                            DrawUtil.drawRegion(mainMenuImages.getImage(25), 58, 72, 0, 13 * wrapIndex(i1 - 2, 6), 49, 13, 3);
                            g.drawImage(mainMenuImages.getTinted(20, (byte) -1, 70), 49, 64, 3);
                            DrawUtil.drawRegion(mainMenuImages.getImage(26), 49, 64, 0, 18 * wrapIndex(i1 - 1, 6), 66, 18, 3);
                            g.drawImage(mainMenuImages.getImage(19), 50, 61, 33);
                            DrawUtil.drawRegion(mainMenuImages.getImage(25), 50, 48, 0, 13 * wrapIndex(i1, 6), 49, 13, 3);
                            break;

                        case 2:
                            g.drawImage(mainMenuImages.getImage(19), 58, 57, 33);
                            DrawUtil.drawRegion(mainMenuImages.getImage(25), 58, 76, 0, 13 * wrapIndex(i1 - 2, 6), 49, 13, 3);
                            g.drawImage(mainMenuImages.getTinted(20, (byte) -1, 70), 52, 67, 3);
                            DrawUtil.drawRegion(mainMenuImages.getImage(26), 52, 67, 0, 18 * wrapIndex(i1 - 1, 6), 66, 18, 3);
                            g.drawImage(mainMenuImages.getImage(19), 46, 69, 33);
                            DrawUtil.drawRegion(mainMenuImages.getImage(25), 58, 38, 0, 13 * wrapIndex(i1, 6), 49, 13, 3);
                            slideDirection = 0;
                            break;

                        default:
                            break;
                    }
                } else if(slideDirection == -1) {
                    // The mirror case after an up key uses i1 + 1 for the middle slot and i1 + 2
                    // for the label below.
                    switch(slideFrame) {
                        case 0:
                            g.drawImage(mainMenuImages.getImage(19), 58, 53, 33);
                            DrawUtil.drawRegion(mainMenuImages.getImage(25), 58, 40, 0, 13 * wrapIndex(i1 + 2, 6), 49, 13, 3);
                            g.drawImage(mainMenuImages.getTinted(20, (byte) -1, 70), 46, 53, 3);
                            DrawUtil.drawRegion(mainMenuImages.getImage(26), 46, 53, 0, 18 * wrapIndex(i1 + 1, 6), 66, 18, 3);
                            g.drawImage(mainMenuImages.getImage(19), 54, 59, 17);
                            DrawUtil.drawRegion(mainMenuImages.getImage(25), 54, 72, 0, 13 * wrapIndex(i1, 6), 49, 13, 3);
                            break;

                        case 1:
                            g.drawImage(mainMenuImages.getImage(19), 58, 57, 33);
                            DrawUtil.drawRegion(mainMenuImages.getImage(25), 58, 44, 0, 13 * wrapIndex(i1 + 2, 6), 49, 13, 3);
                            g.drawImage(mainMenuImages.getTinted(20, (byte) -1, 70), 49, 50, 3);
                            DrawUtil.drawRegion(mainMenuImages.getImage(26), 46, 50, 0, 18 * wrapIndex(i1 + 1, 6), 66, 18, 3);
                            g.drawImage(mainMenuImages.getImage(19), 50, 53, 17);
                            DrawUtil.drawRegion(mainMenuImages.getImage(25), 50, 66, 0, 13 * wrapIndex(i1, 6), 49, 13, 3);
                            break;

                        case 2:
                            g.drawImage(mainMenuImages.getImage(19), 58, 57, 17);
                            DrawUtil.drawRegion(mainMenuImages.getImage(25), 58, 38, 0, 13 * wrapIndex(i1 + 2, 6), 49, 13, 3);
                            g.drawImage(mainMenuImages.getTinted(20, (byte) -1, 70), 52, 47, 3);
                            DrawUtil.drawRegion(mainMenuImages.getImage(26), 52, 47, 0, 18 * wrapIndex(i1 + 1, 6), 66, 18, 3);
                            g.drawImage(mainMenuImages.getImage(19), 46, 45, 17);
                            DrawUtil.drawRegion(mainMenuImages.getImage(25), 46, 58, 0, 13 * wrapIndex(i1, 6), 49, 13, 3);
                            slideDirection = 0;
                            break;

                        default:
                            break;
                    }
                }
                // slideFrame keeps counting after the slide ends, but the slide reads only values
                // 0 to 2.
                slideFrame++;
                // Page content for the selected row, drawn while inMainMenu is false.
                switch(mainMenuRow) {
                    case 0:
                        g.setColor(15466463);
                        break;

                    case 1:
                        try {
                            if(cleanImages == null) {
                                cleanImages = new ImagePack("canclean", 8, 8);
                                cleanImages.load();
                            }
                        } catch(Exception _ex) {
                        }
                        // Save page: the slot list is drawn at 155, 108 with loadCursor
                        // highlighted before the keys are handled.
                        drawSaveSlots(g, 155, 108, loadCursor);
                        if(!inMainMenu) {
                            if(askingNewGame) {
                                // Cancel just closes the question. Confirm starts a game through
                                // screen 6 on the fromSavedGame true path.
                                if(Dialog.isCancelled()) {
                                    askingNewGame = false;
                                }
                                if(Dialog.isConfirmed()) {
                                    askingNewGame = false;
                                    fromSavedGame = true;
                                    requestScreen(6);
                                }
                                break;
                            }
                            switch(GameCanvas.key) {
                                case -7:
                                    inMainMenu = true;
                                    break;

                                case 6000:
                                case 6001:
                                case 6002:
                                    // Touch codes 6000 to 6002 pick slots 0 to 2.
                                    if(loadCursor != GameCanvas.key - 6000) {
                                        loadCursor = GameCanvas.key - 6000;
                                        break;
                                    }
                                    // tapping the selected slot again confirms it
                                case -6:
                                case -5:
                                case 53:
                                    // An empty slot asks before starting a new game, and
                                    // the askingNewGame branch above handles the answer. A filled
                                    // slot continues through the fromSavedGame false path and
                                    // records which slot in lastSlot.
                                    if(!savedFlags[loadCursor]) {
                                        askingNewGame = true;
                                        Dialog.ask("\u5b58\u6863\u4e3a\u7a7a\uff0c\u5f00\u59cb\u65b0\u6e38\u620f\uff1f",
                                                "\u662f", "\u5426");
                                    } else {
                                        fromSavedGame = false;
                                        requestScreen(6);
                                        lastSlot = loadCursor;
                                    }
                                    break;

                                case -2:
                                case 56:
                                    loadCursor++;
                                    break;

                                case -1:
                                case 50:
                                    loadCursor--;
                                    break;

                                default:
                                    break;
                            }
                            // This keeps loadCursor in 0..2 as a ring: -1 gives 2 and 3 gives 0.
                            loadCursor = loadCursor < 0 ? loadCursor + 1 + 2 : loadCursor > 2 ? loadCursor - 2 - 1 : loadCursor;
                        }
                        break;

                    case 3:
                        // Volume page: the selector draws four icons around x 155 and handles the
                        // volume keys itself.
                        storyAnim.drawLayer(0, 0, 5, -1, 100);
                        drawSelector(g, 155, 200);
                        break;

                    case 4:
                        helpText.setColor(6948343);
                        helpText.draw(81, 96, null, 6948343);
                        // The help and about pages return to the list on -7 or -6.
                        if(GameCanvas.key != -7 && GameCanvas.key != -6) {
                            break;
                        }
                        inMainMenu = true;
                        break;

                    case 5:
                        aboutText.setColor(6948343);
                        aboutText.draw(81, 96, null, 6948343);
                        if(GameCanvas.key != -7 && GameCanvas.key != -6) {
                            break;
                        }
                        inMainMenu = true;
                        break;

                    case 6: {
                        if(GameCanvas.key == -7) {
                            inMainMenu = true;
                        }
                        // -6 quits the application and -7 returns to the list.
                        if(GameCanvas.key == -6) {
                            GameCanvas.shutdown();
                            STA.instance.notifyDestroyed();
                        }
                        g.setColor(15466463);
                        // A box sized to the text plus 5 pixels on each side, centred on x 157.
                        // For a 48-pixel text it starts at 128 and is 58 wide.
                        int width = g.getFont().stringWidth("\u9000\u51fa\u6e38\u620f");
                        g.fillRect(157 - width / 2 - 5, 160, width + 10, 28);
                        TextUtil.drawOutlined("\u9000\u51fa\u6e38\u620f", 472913, 13630463, 157, 165, 17);
                        break;
                    }

                    default:
                        break;
                }
                Dialog.paint(g);
                GameCanvas.graphics.setColor(16777215);
                menuTicks++;
                break;
            }

            // Game screen: the world updates, the camera follows, and then everything is painted,
            // so the drawing reflects this frame's update.
            case 6:
                world.update();
                world.updateCamera();
                world.paint(g);
                break;

            case 9:
                drawSizeTest(g);
                break;

            // Key test: shows the last raw key, the number of render calls that saw it as 53, and
            // the names of all set bits in GameCanvas.keyBits. Key 48 returns to the menu.
            case 11: {
                GameCanvas.flash(0);
                g.setColor(16777215);
                if(GameCanvas.rawKey == 53) {
                    keyPressCount++;
                }
                g.drawString((new StringBuffer()).append("\u952e\u503c\uff1a").append(GameCanvas.rawKey).toString(), 120, 20, 17);
                g.drawString((new StringBuffer()).append("\u6b21\u6570\uff1a").append(keyPressCount).toString(), 120, 40, 17);
                String s4 = "";
                for(int j = 0; j < 20; j++) {
                    // Bits 0 to 19 are tested, but only bits that have a name in keyNames (0 to
                    // 18) are listed.
                    if((GameCanvas.keyBits >> j & 1) > 0 && j < keyNames.length) {
                        s4 = (new StringBuffer()).append(s4).append(keyNames[j]).append(",").toString();
                    }
                }
                g.drawString(s4, 120, 160, 17);
                switch(GameCanvas.key) {
                    case 48:
                        requestScreen(2);
                        break;

                    default:
                        break;
                }
                break;
            }

            // Screen 15 immediately requests screen 6 on the fromSavedGame false path.
            case 15:
                GameCanvas.flash(0);
                fromSavedGame = false;
                requestScreen(6);
                break;

            default:
                break;
        }
        // Every screen ends with the controller's update and its two layers, then the stars.
        controller.update();
        controller.paintMask();
        controller.paintTop();
        drawEffects(g);
    }

    public final void setScrollMode(int mode) {
        scrollMode = mode;
    }

    /**
     * Starts a timed hold. handleTouch counts ten play-time units from now.
     */
    public final void startTouchHold() {
        touchHeld = true;
        touchStartTime = World.getPlayTime();
    }

    public static void stopTouchHold() {
        touchHeld = false;
    }

    /**
     * Draws the countdown for a touch hold and ends the hold after ten units. It acts only while a
     * hold is on, on screen 6, in world mode 1. At elapsed 0 it shows 10; at 3 it shows a 0
     * followed by 7; at 10 or more it shows 00, clears the hold and switches the world to mode 4,
     * sub-mode 1.
     */
    public final void handleTouch(int i, int j) {
        if(!touchHeld) {
            return;
        }
        if(currentScreen != 6) {
            return;
        }
        if(world.getMode() != 1) {
            return;
        }
        int k = World.getPlayTime() - touchStartTime;
        if(10 - k < 10) {
            if(10 < k) {
                k = 10;
            }
            Hud.drawNumber(Hud.numberPack.getImage(24), 50, 100, 0, 6, 11);
            Hud.drawNumber(Hud.numberPack.getImage(24), 63, 100, 10 - k, 6, 11);
        } else {
            Hud.drawNumber(Hud.numberPack.getImage(24), 50, 100, 10 - k, 6, 11);
        }
        try {
            if(cleanImages == null) {
                cleanImages = new ImagePack("canclean", 8, 8);
                cleanImages.load();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        GameCanvas.graphics.drawImage(cleanImages.getImage(0), 80, 100, 6);
        if(k >= 10) {
            touchHeld = false;
            world.setMode(4);
            world.setSubMode(1);
        }
    }

    /**
     * Starts typing s at x 120, y k, with no characters shown yet.
     */
    public final void setText(String s, int j, int k) {
        textToShow = s;
        textX = 120;
        textY = k;
        textDone = false;
        textTicks = 0;
        textLen = 0;
    }

    /**
     * Draws the first textLen characters at 200 / getCharWidth characters per line and reveals one
     * more every textSpeed calls. textDone turns true one step after the whole string is visible:
     * a 4-character string reveals on calls 0, 2, 4, 6 and 8 and finishes on call 8. setText must
     * run first, because textDone starts false.
     */
    public final void drawText() {
        if(textDone) {
            return;
        }
        TextUtil.drawTyped(GameCanvas.graphics, textToShow, textLen, textX, textY, 200 / getCharWidth());
        if(textTicks % textSpeed == 0) {
            textLen++;
        }
        if(textLen > textToShow.length()) {
            textDone = true;
        }
        textTicks++;
    }

    /**
     * Draws nothing until initOverlay has created the layer.
     */
    public final void drawOverlay() {
        if(overlayEffect == null) {
            return;
        }
        overlayEffect.paint(GameCanvas.graphics, 0, 0);
    }

    /**
     * This needs world, its player, scriptEngine and Hud.uiPack to exist. It also stops the
     * running script and sets scroll mode 15.
     */
    public final void initOverlay() {
        // The layer covers the full 240 by 320 screen and uses UI images 45 and 44.
        overlayEffect = new Weather.Layer();
        overlayEffect.setSize(240, 320);
        overlayEffect.setSpeed(6);
        overlayEffect.setDuration(60);
        overlayEffect.setColor(16777215);
        overlayEffect.setImages(Hud.uiPack.getImage(45), Hud.uiPack.getImage(44));
        scriptEngine.stop();
        scrollMode = 15;
        world.player.setState((byte) 25);
        menuCursor = 0;
    }

    /**
     * Moves and draws the rising stars over everything else. It does nothing before stage 0 has
     * allocated the arrays, and nothing on screen 5. Each active star moves by Trig.stepX and
     * Trig.stepY of its two stored values and is freed when its x or y drops below 0. Then the
     * first free slot, if any, respawns at y 320 with a random x taken from the 120 to 360 range.
     */
    private void drawEffects(Graphics g) {
        if(starX == null) {
            return;
        }
        if(currentScreen == 5) {
            return;
        }
        for(int i = 0; i < starX.length; i++) {
            if(starX[i] == -100) {
                continue;
            }
            g.drawImage(starImage, starX[i], starY[i], 3);
            starX[i] += Trig.stepX(starVX[i], starVY[i]);
            starY[i] += Trig.stepY(starVX[i], starVY[i]);
            if(starX[i] < 0 || starY[i] < 0) {
                starX[i] = -100;
                starY[i] = -100;
                starVX[i] = -100;
                starVY[i] = -100;
                starLife[i] = -100;
            }
        }

        // respawn at most one star per frame
        for(int j = 0; j < 16; j++) {
            if(starX[j] == -100) {
                starX[j] = GameCanvas.random(120, 360);
                starY[j] = 320;
                starVX[j] = GameCanvas.random(190, 260);
                starVY[j] = GameCanvas.random(4, 10);
                starLife[j] = GameCanvas.random(0, 1);
                return;
            }
        }

    }

    public final void clearBusy() {
        busy = false;
    }

    /**
     * Wraps i into 0..j for an inclusive ring of j + 1 entries, correcting only one lap out: -1
     * becomes j and j + 1 becomes 0. On screen 2 it then remaps for the menu strip, so with j 6
     * an input of 3 gives 2, 2 gives 6, and -1 gives 5.
     */
    public static int wrapIndex(int i, int j) {
        if(i < 0) {
            i = i + 1 + j;
        } else if(i > j) {
            i = i - j - 1;
        }
        // the main menu skips entry 2 and shows it last
        if(currentScreen == 2) {
            if(i > 2) {
                i--;
            } else if(i == 2) {
                i = 6;
            }
        }
        return i;
    }

    /**
     * Draws the three save slots, with x centre i, top j and selected slot k. Rows are 28 pixels
     * apart; the selected slot grows to 60 pixels when filled (24 when empty), and the rows below
     * a filled selection move down 36. For a filled selection it shows the level, the packed date
     * and the play time as hours, minutes and seconds, so 3725 seconds show 1, 2 and 5.
     */
    public final void drawSaveSlots(Graphics g, int i, int j, int k) {
        try {
            if(cleanImages == null) {
                cleanImages = new ImagePack("canclean", 8, 8);
                cleanImages.load();
            }
        } catch(Exception _ex) {
        }
        for(int i2 = 0; i2 < 3; i2++) {
            g.setColor(i2 == k ? 15466463 : 290198);
            if(i2 == k) {
                g.fillRect(i - 65 - 5, j + i2 * 28, 136, savedFlags[i2] ? 60 : 24);
                if(savedFlags[i2]) {
                    g.drawImage(Hud.numberPack.getImage(45), i - 65, j + i2 * 28 + 14, 6);
                    Hud.drawNumber(Hud.numberPack.getImage(21), i - 65 + 26, j + i2 * 28 + 14, slotLevels[i2], 6, 12);
                    Hud.drawNumber(Hud.numberPack.getImage(21), i - 65, j + i2 * 28 + 18 + 14, slotDates[i2] >> 12, 6, 12);
                    DrawUtil.drawRegion(cleanImages.getImage(3), i - 65 + 29, j + i2 * 28 + 18 + 14, 0, 0, 10, 10, 6);
                    Hud.drawPaddedNumber(Hud.numberPack.getImage(21), i - 65 + 30 + 10, j + i2 * 28 + 18 + 14, (slotDates[i2] >> 8 & 0xf) + 1, 6, 12);
                    DrawUtil.drawRegion(cleanImages.getImage(3), i - 65 + 45 + 10, j + i2 * 28 + 18 + 14, 10, 0, 10, 10, 6);
                    Hud.drawPaddedNumber(Hud.numberPack.getImage(21), i - 65 + 66, j + i2 * 28 + 18 + 14, slotDates[i2] & 0xff, 6, 12);
                    DrawUtil.drawRegion(cleanImages.getImage(3), i - 65 + 81, j + i2 * 28 + 18 + 14, 20, 0, 10, 10, 6);
                    g.drawImage(cleanImages.getImage(7), i - 65, j + i2 * 28 + 14 + 36, 6);
                    Hud.drawPaddedNumber(Hud.numberPack.getImage(21), i - 65 + 54, j + i2 * 28 + 14 + 36, playSeconds[i2] / 3600, 6, 12);
                    DrawUtil.drawRegion(cleanImages.getImage(7), i - 65 + 54 + 15, j + i2 * 28 + 14 + 36, 49, 0, 4, 13, 6);
                    Hud.drawPaddedNumber(Hud.numberPack.getImage(21), i - 65 + 54 + 20, j + i2 * 28 + 14 + 36, playSeconds[i2] % 3600 / 60, 6, 12);
                    DrawUtil.drawRegion(cleanImages.getImage(7), i - 65 + 74 + 15, j + i2 * 28 + 14 + 36, 49, 0, 4, 13, 6);
                    Hud.drawPaddedNumber(Hud.numberPack.getImage(21), i - 65 + 73 + 21, j + i2 * 28 + 14 + 36, playSeconds[i2] % 60, 6, 12);
                    Hud.drawUnderline(i - 3, j + i2 * 28 + 27, 140);
                } else {
                    TextUtil.drawOutlined("-\u7a7a-", 472913, 13630463, i, j + i2 * 28 + 3, 17);
                    Hud.drawUnderline(i - 3, j + i2 * 28 + 9, 140);
                }
            } else {
                // Slots below a filled selection are pushed down by its extra 36 pixels. With slot
                // 0 selected and filled, slot 1 starts at j + 64.
                int k1 = i2 > k && savedFlags[k] ? i2 * 28 + j + 36 : i2 * 28 + j;
                g.fillRect(i - 65 - 5, k1, 136, 24);
                TextUtil.drawOutlined(savedFlags[i2] ? (new StringBuffer()).append("-\u5b58\u6863").append(i2 + 1).append("-").toString()
                        : "-\u7a7a-", 472913, 13630463, i, k1 + 3, 17);
            }
        }
    }

    /**
     * Draws the four volume icons 34 pixels apart, starting at i - 51, with a marker above the
     * icon for volumeLevel at j + 23 - selectorHeights[level]. After a level change the marker
     * hops over five frames from the old icon to the new one. It then idles through frames 161 to
     * 168, changing every second frame. Keys are read only when inMainMenu is false.
     */
    public final void drawSelector(Graphics g, int i, int j) {
        g.drawImage(mainMenuImages.getImage(6), i - 51, j + selectorOffsets[0], 33);
        g.drawImage(mainMenuImages.getImage(7), i - 17, j + selectorOffsets[1], 33);
        g.drawImage(mainMenuImages.getImage(16), i + 17, j + selectorOffsets[2], 33);
        g.drawImage(mainMenuImages.getImage(8), i + 51, j + selectorOffsets[3], 33);
        if(selectorMoving) {
            int k = 0;
            int l = 0;
            switch(selectorFrame) {
                case 0:
                    // Frames 0 to 2 move the marker 11 pixels per frame from the previous icon
                    // towards the new one. Moving forward to level 2, frame 1 places it at i - 51
                    // + 34 + 11. Frame 2 presses the landing icon down 2 pixels, and frame 3
                    // restores it.
                    k = (i - 51) + (selectorForward ? (volumeLevel - 1) * 34 : (volumeLevel + 1) * 34);
                    l = j + 23 - selectorHeights[selectorForward ? volumeLevel - 1 : volumeLevel + 1] + 2;
                    break;

                case 1:
                    k = (i - 51) + (selectorForward ? (volumeLevel - 1) * 34 + 11 : (volumeLevel + 1) * 34 - 11);
                    l = j + 23 - selectorHeights[selectorForward ? volumeLevel - 1 : volumeLevel + 1] - 20;
                    break;

                case 2:
                    k = (i - 51) + (selectorForward ? (volumeLevel - 1) * 34 + 22 : (volumeLevel + 1) * 34 - 22);
                    l = j + 23 - selectorHeights[selectorForward ? volumeLevel - 1 : volumeLevel + 1] - 15;
                    selectorOffsets[volumeLevel] = 2;
                    break;

                case 3:
                    k = (i - 51) + volumeLevel * 34;
                    l = j + 23 - selectorHeights[volumeLevel] + 2;
                    selectorOffsets[volumeLevel] = 0;
                    break;

                case 4:
                    k = (i - 51) + volumeLevel * 34;
                    l = j + 23 - selectorHeights[volumeLevel];
                    selectorMoving = false;
                    break;

                default:
                    break;
            }
            SpriteButton.anim.setFrame(161);
            // Transform 0 faces the marker forward, and transform 2 mirrors it when it moves back.
            SpriteButton.anim.draw(k, l, selectorForward ? 0 : 2, 100);
            selectorFrame++;
            return;
        }
        SpriteButton.anim.setFrame(161 + selectorFrame / 2 % 8);
        SpriteButton.anim.draw((i - 51) + volumeLevel * 34, j + 23 - selectorHeights[volumeLevel], selectorForward ? 0 : 2, 100);
        selectorFrame++;
        if(inMainMenu) {
            return;
        }
        // Right keys raise the level up to 3 and left keys lower it to 0; the level does not wrap
        // at the ends.
        switch(GameCanvas.key) {
            case -7:
            case -6:
                if(currentScreen == 2) {
                    inMainMenu = true;
                }
                break;

            case -4:
            case 54:
                if(volumeLevel != 3) {
                    selectorForward = true;
                    volumeLevel++;
                    selectorMoving = true;
                    selectorFrame = 0;
                }
                break;

            case -3:
            case 52:
                if(volumeLevel != 0) {
                    selectorForward = false;
                    volumeLevel--;
                    selectorMoving = true;
                    selectorFrame = 0;
                }
                break;

            default:
                break;
        }
        volumeLevel = volumeLevel < 0 ? volumeLevel + 1 + 3 : volumeLevel > 3 ? volumeLevel - 3 - 1 : volumeLevel;
        // After any volume key, even at a limit, the new volume is applied: level 2 gives 2 * 100
        // / 3 = 66. The menu track or the area track is requested, the live player takes the new
        // volume, and volume 0 stops playback.
        switch(GameCanvas.key) {
            case -4:
            case -3:
            case 52:
            case 54:
                GameCanvas.volume = volumeLevel * 100 / 3;
                if(currentScreen == 2) {
                    playMusic("open");
                } else {
                    // Outside screen 2 this reads world.areaMusic, so a world must exist there.
                    World.playAreaMusic(world.areaMusic);
                }
                if(musicPlayer != null) {
                    musicPlayer.applyVolume();
                }
                if(GameCanvas.volume == 0) {
                    stopMusic();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Adjusts a test screen height and font height. 50 lowers and 56 raises the selected value by
     * sizeStep, codes 100 and 101 pick the row, 1000 to 1002 pick a step of 1, 10 or 100, and -7
     * returns to the menu. Font changes are capped at 10 per press, so a step of 100 changes
     * fontHeight by 10.
     */
    private void drawSizeTest(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, 1000);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, 1000);
        g.setColor(16777215);
        g.fillRect(0, 0, GameCanvas.screenWidth, screenHeight);
        if(screenHeight > 0) {
            g.setColor(16711935);
            // The line marking screenHeight shows on six of every ten frames.
            if(blinkTick % 10 <= 5) {
                g.drawLine(0, screenHeight - 1, GameCanvas.screenWidth, screenHeight - 1);
            }
            blinkTick++;
        }
        int i = GameCanvas.font.stringWidth("\u5c4f\u5e55");
        g.setColor(1868026);
        g.fillRect(GameCanvas.screenWidth - i, 30 * sizeTestRow, i, GameCanvas.fontHeight);
        g.setColor(16711680);
        g.drawString("\u5c4f\u5e55", GameCanvas.screenWidth, 0, 24);
        g.drawString("\u5b57\u4f53", GameCanvas.screenWidth, 30, 24);
        int j = GameCanvas.font.stringWidth("100");
        g.setColor(1868026);
        g.fillRect(GameCanvas.screenWidth - j, 100 + 30 * (sizeStep == 1 ? 0 : sizeStep == 10 ? 1 : 2), j,
                GameCanvas.fontHeight);
        g.setColor(16711680);
        g.drawString("\u5355\u4f4d", GameCanvas.screenWidth, 70, 24);
        g.drawString("1", GameCanvas.screenWidth - j / 2, 100, 17);
        g.drawString("10", GameCanvas.screenWidth - j / 2, 130, 17);
        g.drawString("100", GameCanvas.screenWidth - j / 2, 160, 17);
        g.setColor(65535);
        g.fillRect(GameCanvas.screenWidth / 2 - 80, 80, 160, fontHeight);
        g.setColor(16711935);
        g.drawString((new StringBuffer()).append("\u5c4f\u5e55H:").append(screenHeight).toString(), GameCanvas.screenWidth / 2, 50, 17);
        g.drawString((new StringBuffer()).append("\u5b57\u4f53H:").append(fontHeight).toString(), GameCanvas.screenWidth / 2, 80, 17);
        g.setColor(16739328);
        g.drawRect(GameCanvas.screenWidth / 2 - 30, 0, 60, 50);
        g.drawRect(GameCanvas.screenWidth / 2 - 30, 110, 60, 50);
        g.drawString("-", GameCanvas.screenWidth / 2, 15, 17);
        g.drawString("+", GameCanvas.screenWidth / 2, 125, 17);
        switch(GameCanvas.key) {
            case -7:
                requestScreen(2);
                return;

            case 50:
                switch(sizeTestRow) {
                    case 0:
                        screenHeight -= sizeStep;
                        if(screenHeight < 0) {
                            screenHeight = 0;
                        }
                        break;

                    case 1:
                        fontHeight -= Math.min(10, sizeStep);
                        if(fontHeight < 0) {
                            fontHeight = 0;
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 56:
                switch(sizeTestRow) {
                    case 0:
                        screenHeight += sizeStep;
                        if(screenHeight > 1000) {
                            screenHeight = 1000;
                        }
                        break;

                    case 1:
                        fontHeight += Math.min(10, sizeStep);
                        break;

                    default:
                        break;
                }
                return;

            case 100:
                sizeTestRow = 0;
                return;

            case 101:
                sizeTestRow = 1;
                return;

            case 1000:
                sizeStep = 1;
                return;

            case 1001:
                sizeStep = 10;
                return;

            case 1002:
                sizeStep = 100;
                break;

            default:
                break;
        }
    }

    /**
     * Table lookup from an item kind to an index. For example, kind 0 gives 6 and kind 28 gives
     * 20. Kind 12 and any kind not listed give -1.
     */
    public static int mapTypeIndex(byte kind) {
        switch(kind) {
            case 0:
                return 6;
            case 1:
                return 7;
            case 2:
                return 5;
            case 3:
                return 13;
            case 4:
                return 10;
            case 5:
                return 8;
            case 6:
                return 12;
            case 7:
                return 19;
            case 8:
                return 18;
            case 9:
                return 17;
            case 10:
                return 16;
            case 11:
                return 11;
            case 12:
                return -1;
            case 13:
                return 14;
            case 14:
                return 15;
            case 28:
                return 20;
            default:
                return -1;
        }
    }

    private static void drawWrappedText(Graphics g, String s, int i, int j, int k, int l, byte abyte0[]) {
        g.setFont(GameCanvas.font);
        g.setColor(l);
        int i1 = 0;
        for(int j1 = 0; j1 < abyte0[0]; j1++) {
            if(j1 == 0) {
                i1 = 0;
            } else {
                i1 += abyte0[j1];
            }
            int k1 = j1 + 1 >= abyte0[0] ? s.length() : i1 + abyte0[j1 + 1];
            if(k1 >= s.length()) {
                k1 = s.length();
            }
            if(i1 < k1) {
                g.drawString(s.substring(i1, k1), 120, j + j1 * 18, 17);
            }
        }

    }

    /**
     * Requests the external page, then shuts down whether or not the request succeeded. urlOpened
     * ends up true either way.
     */
    private void openUrlAndExit() {
        urlOpened = false;
        stopMusic();
        try {
            STA.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch(Exception _ex) {
        }
        urlOpened = true;
        GameCanvas.shutdown();
        STA.instance.notifyDestroyed();
    }

    /**
     * Cancels script playback and the popup and leaves script mode. world must exist, and
     * isSceneRunning reads false afterwards.
     */
    public final void endScene() {
        sceneRunning = false;
        if(scriptEngine != null) {
            scriptEngine.stop();
        }
        world.setScriptMode(false);
        clearPopup();
    }

    /**
     * Stops the script without changing sceneRunning, so restartScript still acts afterwards.
     */
    public final void pauseScript() {
        scriptEngine.stop();
    }

    public final void resumeScript() {
        scriptEngine.resume();
    }

    /**
     * Starts or resumes script scene flag and puts the world in script mode. A request for the
     * scene already running is ignored. Scenes 2 to 4 reset the roles, scene 4 also reloads
     * kcImages if screen 0 freed them, and scene 53 puts the player in state 0. Errors in this
     * setup are swallowed after the scene has already started.
     */
    public final void startScene(int flag, boolean restart) {
        if(flag == scriptEngine.getScene() && sceneRunning) {
            return;
        }
        scriptLocked = flag < 6;
        scriptEngine.setScene(flag);
        scriptEngine.resume();
        sceneRunning = true;
        if(restart) {
            scriptEngine.restart();
        }
        world.setScriptMode(true);
        try {
            switch(flag) {
                case 0:
                case 1:
                    return;

                case 2:
                    RoleManager.resetRoles();
                    return;

                case 3:
                    RoleManager.resetRoles();
                    return;

                case 4:
                    RoleManager.resetRoles();
                    if(kcImages == null) {
                        kcImages = new ImagePack("kc", 23, 23);
                        kcImages.load();
                    }
                    break;

                case 53:
                    world.player.setState((byte) 0);
                    return;

                default:
                    break;
            }
        } catch(Exception _ex) {
        }
    }

    public final void restartScript() {
        if(sceneRunning) {
            scriptEngine.restart();
        }
    }

    /**
     * Switches the game into a scripted page chosen by id. Each branch stops the script and sets
     * scrollMode, and many also set the player or an actor to state 1 or place a guest. Ids
     * without a case do nothing. Several branches need World.scene.actors or world.guests entries
     * to exist.
     */
    public final void openMenuPage(int id) {
        switch(id) {
            case 0:
                scriptEngine.stop();
                menuCursor = 0;
                if(world.player.getState() != 1) {
                    world.player.setState((byte) 1);
                    world.player.setFacing(true);
                }
                for(int k = 0; k < World.scene.actors.length; k++) {
                    if(World.scene.actors[k] != null && World.scene.actors[k].getState() != 1) {
                        World.scene.actors[k].setState((byte) 1);
                    }
                }
                scrollMode = 1;
                return;

            case 1:
                scriptEngine.stop();
                menuCursor = 0;
                if(World.scene.actors[2] != null && World.scene.actors[2].getState() != 1) {
                    World.scene.actors[2].setState((byte) 1);
                }
                scrollMode = 12;
                break;

            case 5:
                scriptEngine.stop();
                menuCursor = 0;
                if(world.player.getState() != 1) {
                    world.player.setState((byte) 1);
                    world.player.setFacing(true);
                }
                scrollMode = 25;
                return;

            case 6:
            case 25:
            case 31:
            case 36:
            case 40:
            case 49:
            case 52:
            case 55:
            case 63:
            case 74:
            case 94:
                world.setScriptMode(true);
                scriptEngine.stop();
                world.player.setState((byte) 1);
                scrollMode = 31;
                return;

            case 7:
                World.scene.actors[11].setFacing(!World.scene.actors[11].isFacing());
                scriptEngine.stop();
                scrollMode = 33;
                menuCursor = 0;
                return;

            case 24:
            case 78:
                world.setScriptMode(true);
                scriptEngine.stop();
                world.player.setState((byte) 1);
                scrollMode = 35;
                menuX = 287;
                menuY = 220;
                return;

            case 32:
                scriptEngine.stop();
                world.guests[0].setState((byte) 13);
                scrollMode = 36;
                menuCursor = 0;
                return;

            case 41:
                // Page 41 replaces guests[0] with a new guest 8 pixels above the player. Its
                // facing depends on whether the player is at or left of x 360.
                world.guests[0] = new Npc((byte) 10, world.player.posX, world.player.posY - 8, false);
                world.guests[0].setState((byte) 14);
                world.guests[0].setSpeed(-150);
                world.guests[0].setFacing(world.player.posX <= 360);
                scrollMode = 38;
                scriptEngine.stop();
                menuCursor = 0;
                return;

            case 44:
                scriptEngine.stop();
                scrollMode = 40;
                menuCursor = 0;
                return;

            case 45:
                scriptEngine.stop();
                scrollMode = 43;
                menuCursor = 0;
                return;

            case 46:
                scriptEngine.stop();
                scrollMode = 44;
                world.player.setState((byte) 1);
                return;

            case 50:
                world.guests = new Npc[1];
                // The guest is placed on the far side of x 360 from the player: at 200 when the
                // player is right of 360, otherwise at 520.
                world.guests[0] = new Npc((byte) 27, world.player.posX > 360 ? 200 : 520, 230, false);
                world.guests[0].setFacing(world.player.posX > 360);
                world.player.setState((byte) 1);
                scriptEngine.stop();
                scrollMode = 45;
                return;

            case 51:
            case 53:
                world.guests = new Npc[1];
                // Pages 51 and 53 place the guest 130 pixels towards x 360. With the player at 500
                // the guest goes to 370, and with the player at 200 it goes to 330.
                world.guests[0] = new Npc((byte) 10, world.player.posX > 360 ? world.player.posX - 130 : world.player.posX + 130, 230, false);
                world.guests[0].setFacing(world.player.posX > 360);
                world.guests[0].setState((byte) 0);
                world.player.setFacing(world.player.posX <= 360);
                scriptEngine.stop();
                scrollMode = 46;
                return;

            case 58:
            case 62:
                world.player.setState((byte) 1);
                menuCursor = 0;
                scrollMode = 49;
                scriptEngine.stop();
                return;

            case 61:
                world.player.setState((byte) 1);
                menuCursor = 0;
                scrollMode = 48;
                scriptEngine.stop();
                return;

            case 95:
                world.guests[0].setFacing(false);
                world.guests[0].setState((byte) 1);
                scrollMode = 64;
                scriptEngine.stop();
                menuCursor = 0;
                return;

            default:
                break;
        }
    }

    public static void showPopupMessage(int j, int k) {
        try {
            if(popupBank == null) {
                popupBank = new TextBank(rawPack.openStream(18, false));
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        Dialog.showMessage(popupBank.get(26), -1);
    }

    /**
     * Starts a dialogue run from firstLine to lastLine for drawDialogue. resId is used only when
     * no bank is loaded. The line length is fixed here from getCharWidth, so GameCanvas.graphics
     * must be set.
     */
    public static void loadPopup(int resId, int firstLine, int lastLine) {
        try {
            if(popupBank == null) {
                popupBank = new TextBank(rawPack.openStream(resId, false));
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        popupIndex = firstLine;
        popupLast = lastLine;
        popupFrame = 0;
        popupOn = true;
        popupSpan = 200 / getCharWidth();
    }

    /**
     * The text bank is released and nulled so the next loadPopup or showPopupMessage opens its
     * resource again. An open dialogue line closes with it, since drawDialogue reads the bank.
     */
    private static void clearPopup() {
        if(popupBank != null) {
            popupBank.release();
            popupBank = null;
        }
        popupOn = false;
    }

    /**
     * Picks a dialogue portrait by speaker prefix. Two prefixes map to image 1, three single
     * prefixes to images 3, 2 and 4, and two more to image 5; any other speaker, including an
     * empty one, gives null. The dialog pack is loaded on first use.
     */
    private static Image getPortrait(String s) {
        try {
            if(dialogImages == null) {
                dialogImages = new ImagePack("dialog", 6, 6);
                dialogImages.load();
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        if(!s.startsWith("\u5170\u7279") && !s.startsWith("\u963f\u5c14\u897f\u65af")) {
            if(s.startsWith("\u59ae\u96c5")) {
                return dialogImages.getImage(3);
            }
            if(s.startsWith("\u7ea2\u6708")) {
                return dialogImages.getImage(2);
            }
            if(s.startsWith("\u8def\u897f\u6cd5")) {
                return dialogImages.getImage(4);
            }
            if(!s.startsWith("\u5927\u5929\u4f7f") && !s.startsWith("\u8482\u5a03")) {
                return null;
            }
            return dialogImages.getImage(5);
        }
        return dialogImages.getImage(1);
    }

    /**
     * Draws s in k-character lines, at most two of them, starting at line l and placing line n at
     * j + n * 18. The caller shifts j up by l * 18 to bring that window to the top. With k 10, 25
     * characters and l 2, only characters 20 to 24 are drawn, at j + 36. A string of k characters
     * or fewer is drawn once at j.
     */
    private static void drawWrapped(String s, int i, int j, int k, int l) {
        if(s.length() <= k) {
            TextUtil.drawOutlined(s, 16580607, 19010, i, j, 20);
            return;
        }
        // at most two lines, starting at line l
        for(int i1 = l; i1 < s.length() / k + 1 && i1 - l <= 1; i1++) {
            if(s.substring(i1 * k).length() <= k) {
                TextUtil.drawOutlined(s.substring(i1 * k), 16580607, 19010, i, j + i1 * 18, 20);
                return;
            }
            TextUtil.drawOutlined(s.substring(i1 * k, (i1 + 1) * k), 16580607, 19010, i, j + i1 * 18, 20);
        }
    }

    /**
     * Picks icon 5 - index % 4, so rising indexes cycle through icons 5, 4, 3 and 2. Index 6 gives
     * icon 3.
     */
    private static void drawBadge(int x, int y, int index) {
        GameCanvas.graphics.drawImage(RoleManager.iconPack.getImage(5 - index % 4), x, y, 3);
    }

    /**
     * Draws one frame of the current dialogue line. popupFrame counts frames since the line began:
     * frames 0..2 slide the box in, frames 3..5 shake it, text shows from frame 3, and input is
     * accepted from frame 6.
     */
    public final void drawDialogue() {
        if(!popupOn) {
            return;
        }
        // On the first frame the line is split. The speaker keeps the colon, and popupLines is the
        // text length divided by popupSpan, rounded up, so 35 characters at 16 per line give 3
        // lines.
        String s = popupBank.get(popupIndex);
        int k = popupFrame;
        int boxHeight = 72;
        int boxX = 0;
        // Odd lines enter from the right side with the face at the left edge; even lines mirror
        // this.
        boolean fromLeft = popupIndex % 2 == 1;
        int faceX = fromLeft ? 0 : 240 - popupFaceW;
        if(k == 0) {
            // the speaker is everything up to the full-width colon
            String s1 = "";
            for(int i1 = 0; i1 < s.length(); i1++) {
                if((new StringBuffer()).append(s.charAt(i1)).append("").toString().equals("\uff1a")) {
                    s1 = s.substring(0, i1 + 1);
                    break;
                }
            }
            popupSpeaker = s1;
            popupText = s.substring(popupSpeaker.length());
            popupLines = popupText.length() / popupSpan + (popupText.length() % popupSpan == 0 ? 0 : 1);
            popupPos = 0;
            popupFace = getPortrait(popupSpeaker);
            if(popupFace != null) {
                popupFaceW = popupFace.getWidth();
                popupFaceH = popupFace.getHeight();
            }
        }
        if(k < 2) {
            boxHeight = 18;
        }
        if(k == 2) {
            boxHeight = 36;
        }
        // For frames 0 to 2 the box is offset by one quarter-screen less each frame: 180, 120 and
        // 60 pixels for odd lines, and the negatives for even lines. The height floor below makes
        // frames 0 to 2 53 pixels high and later frames 72.
        if(k < 3) {
            boxX = fromLeft ? 240 - (k + 1) * 240 / 4 : (k + 1) * 240 / 4 - 240;
            faceX = fromLeft ? -(3 - k) * popupFaceW / 4 : 240 + (3 - k) * popupFaceW / 4 - popupFaceW;
        }
        // Frames 3 to 5 shake the box by 3 pixels, left on frames 3 and 5 and right on frame 4,
        // and the face follows the box.
        if(k >= 3 && k <= 5) {
            boxX += k % 2 == 0 ? 3 : -3;
            faceX = fromLeft ? -boxX : boxX + 240 - popupFaceW;
        }
        if(boxHeight < 53) {
            boxHeight = 53;
        }
        if(popupFace != null) {
            DrawUtil.drawTransformed(popupFace, faceX, 248 - popupFaceH, fromLeft ? 0 : 2);
            if(popupSpeaker.startsWith("\u5170\u7279")) {
                DrawUtil.drawTransformed(dialogImages.getImage(0), faceX, 248 - popupFaceH, fromLeft ? 0 : 2);
            }
        }
        Dialog.drawFrame(GameCanvas.graphics, Dialog.frameImage, Dialog.frameColor, 70, boxX, 248, 240, boxHeight);
        if(Hud.uiPack.getImage(17) != null) {
            DrawUtil.drawTransformed(Hud.uiPack.getImage(17), boxX + 240 - 34, 226, 0);
        }
        for(int j1 = 0; j1 < 4; j1++) {
            drawBadge(badgeOffsets[j1] + boxX, 248, badgeTicks[j1]);
            badgeTicks[j1]++;
        }

        // The speaker and text are drawn from frame 3 on. The text window starts one line below
        // the speaker and is shifted up by popupPos lines to match drawWrapped.
        if(k > 2) {
            TextUtil.drawOutlined(popupSpeaker, 16580607, 19010, boxX + 20, 320 - boxHeight + 9, 20);
            drawWrapped(popupText, boxX + 20, 320 - boxHeight + 9 + 18 - popupPos * 18, popupSpan, popupPos);
        }
        // Each confirm shows the next two lines. When no lines remain the line ends, the next line
        // of the run starts at frame 0, and after popupLast the script resumes.
        if(k > 5 && (GameCanvas.key == 53 || GameCanvas.key == -5 || GameCanvas.key == 1001)) {
            if(popupPos + 2 >= popupLines) {
                popupOn = false;
            } else {
                popupPos += 2;
            }
        }
        if(!popupOn) {
            if(popupIndex < popupLast) {
                popupIndex++;
                popupFrame = 0;
                popupOn = true;
                return;
            }
            scriptEngine.resume();
        }
        popupFrame++;
    }

    /**
     * Sets the records entry at index to 1; index must be in 0 to 99.
     */
    public static void markRecord(int index) {
        records.set(1, index);
    }

    /**
     * This returns the same flag startScene sets and endScene clears.
     */
    public final boolean isSceneRunning() {
        return sceneRunning;
    }

    /**
     * True while drawMenuAnim is still playing its overlay.
     */
    public final boolean isMenuAnimating() {
        return menuActive;
    }
}
