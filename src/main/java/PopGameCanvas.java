/*
 * Runs a complete phone game on a single full-screen canvas. The constructor starts a thread on
 * run(), which plays the intro, loads the resource packs and then loops at about twelve frames a
 * second. Each frame calls repaint and serviceRepaints, and paint hands the frame to one
 * draw-and-input routine chosen by screenState. Menus are rows of menuLayouts, and the screens
 * they lead to are nested with pushState and popState. Play goes from loadLevel and parseLevel,
 * which build the tile map and objects, to updateEnvironment, updateScroll and drawHud each frame,
 * with a small script interpreter for cut-scenes. Almost all state is static and shared between
 * these paths, and settings and scores are saved in one record of an RMS store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The class is its own Runnable. The thread started in the constructor both runs the intro and
 * paces every later frame. paint and the key callbacks come in from the platform's side, and the
 * two sides meet only through the static fields below.
 */
public final class PopGameCanvas extends GameCanvas implements Runnable {
    public static Random random = new Random();
    /**
     * Application property read by drawAbout on its first page, so the version can be printed
     * beside the text.
     */
    public static String versionKey = "MIDlet-Version";
    /**
     * Name of the one record store that persistRecords opens; it is created when absent.
     */
    private static String recordStoreName = "POPWW";
    /**
     * Selects what paint does: 1, 2 and 22 are intro screens, 4 is loading, 5 waits for a key, 6
     * is the main menu, 7 shows scores, 8 help pages, 9 and 10 text pages, 12 the level chooser,
     * 15 level start, 16 play, 17 the in-game menu, 18 story, 19 results, 20 a timed message and
     * 21 a message that waits for a key. Setting it to 0 ends run's loop.
     */
    public static int screenState;
    /**
     * Screen that drawMessageScreen or drawMessageWait switch to when their message ends.
     */
    public static int returnState;
    /**
     * Frame counter for the current screen. Most screens do their one-time work, such as drawing
     * into backBuffer, when it reaches 1, and set it back to 1 to force that redraw. Story and
     * results start from -1, so their setup runs at 0.
     */
    public static int stepCounter = 0;
    /**
     * Set by pause(). While it is true, run skips refreshFrame and paint returns right after
     * taking the key snapshot.
     */
    public static boolean paused = false;
    /**
     * Re-entry guard: a paint that starts while another is running returns at once.
     */
    public static boolean painting = false;
    /**
     * Intro sheets loaded from /d1 entries 0 to 2. runIntro drops each one once its screen is
     * over, and paint checks for null before drawing them.
     */
    public static SpriteSheet titleSprites;
    public static SpriteSheet splashSprites;
    public static SpriteSheet logoSprites;
    /**
     * Loaded from /s0. Index 0 is the large picture behind menus and the loading screen. Index 2
     * holds the frame pieces: frames 0, 1 and 2 are drawn at the top, at the bottom and as a
     * divider. Index 1 is the sheet drawHud draws the status bars from.
     */
    public static SpriteSheet[] menuSprites;
    /**
     * Base sheet (0) and mask sheet (1) for the current level's tiles. They exist only while
     * loadLevel builds tile images, and buildTiles sets both to null when it is done.
     */
    public static SpriteSheet[] tileSheets;
    /**
     * Fifteen sheets from /s2. Sheet 6 supplies HUD item icons and the page arrows, and sheet 12
     * the animated item icon.
     */
    public static SpriteSheet[] sceneSprites;
    /**
     * Its x and y are the scroll position in 8-bit fixed point. updateScroll eases them toward
     * viewX and viewY each frame and snaps them to whole screen pixels.
     */
    public static GameObject camera;
    /**
     * The one player object. It is built once in loadGameData and reused by every level, and
     * parseLevel adds it to the lists again on each parse.
     */
    public static GameObject hero;
    /**
     * 0 during normal play. drawPlayField sets it to 1 once the hero is in state 9 and its
     * animation has finished, which shows the retry panel and stops the clock and the in-game menu
     * key.
     */
    public static int endState = 0;
    /**
     * Frame length multiplier: run waits gameSpeed * 1000 / 12 ms per frame, which is 83 ms at 1
     * because of integer division. resetState puts it back to 1.
     */
    public static int gameSpeed = 1;
    /**
     * When not null, updateCamera follows this object instead of the hero, with the fixed 35840
     * offset and no facing or flag adjustments.
     */
    public static GameObject cameraTarget = null;
    /**
     * Saved setting flipped by menu item 16; getLabel shows string 16 when on and 17 when off.
     */
    public static boolean hintsOn = true;
    /**
     * Repaint request bits for the current screen, where -1 means everything. Each screen reads
     * bits 1 and 2 its own way. On the loading screen they mean the full background and the bar,
     * in drawSceneBars the top and bottom bars, and in drawMessageScreen the text band and a full
     * clear.
     */
    public static int redrawFlags = -1;
    /**
     * Each row is one menu. Entry 0 is the title string, where 42 means no title. Entries 1 to
     * length-3 are items, whose low 16 bits are both the label string and the action number. Bit
     * 65536 marks an item that is shown but cannot be picked, and bit 131072 hides it. The last
     * two entries are the actions for key masks 0x8000 and 0x10000, whose labels drawLabels shows
     * at the right and the left. In row 2, {1, 9, 8, 34, 35}, the title is string 1, the items are
     * 9 and 8, and 34 and 35 are the soft-key actions.
     */
    public static int[][] menuLayouts = {{42, 42, 39}, {42, 1, 3, 4, 5, 6, 7, 42, 35}, {1, 9, 8, 34, 35},
            {3, 12, 14, 16, 34, 35}, {5, 20, 21, 22, 18, 19, 23, 34, 35}, {42, 25, 3, 5, 26, 27, 7, 34, 35},
            {28, 29, 30, 34, 35}, {31, 32, 33, 42, 35}, {5, 18, 19, 22, 23, 34, 35}};
    /**
     * Face 0, style 0, size 8 are the MIDP constants for the system face, plain style and small
     * size. drawText sets this font before every string.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    /**
     * Entries of the pack last read by loadResource, one array per entry. Another load or
     * clearResources replaces the whole table, so callers keep any entry they still need in a
     * field of their own.
     */
    public static byte[][] resourceData;
    /**
     * Built over /d1 entries 3 to 5. A ByteArrayInputStream shares its array rather than copying
     * it, so the music data stays alive after clearResources.
     */
    public static ByteArrayInputStream[] midiStreams;
    /**
     * One slot per stream, but stopMusic closes the open player before another starts, so at most
     * one is in use.
     */
    public static Player[] players = new Player[3];
    /**
     * Index of the open player, or -1 when none is open.
     */
    public static int currentMidi = -1;
    /**
     * Time of the last vibration; playSound(-1) vibrates again only after more than 500 ms.
     */
    public static long lastVibrateTime = 0L;
    /**
     * Saved setting. While it is false, playSound ignores every index except -1.
     */
    public static boolean musicOn = true;
    public static boolean vibrateOn = true;
    /**
     * Advanced once per pass of run's loop. Blinking text uses frameTick / 5 % 2, so it changes
     * every five frames, and restoreObjects rewinds it to the value saved at the checkpoint.
     */
    public static int frameTick;
    /**
     * Start time of the current frame in ms; waitUntil measures its delay from here.
     */
    public static long frameStart;
    public static boolean pendingReset;
    /**
     * Graphics passed to the running paint, stored so the static draw helpers can reach it. It is
     * valid only during paint and is set to null when paint returns.
     */
    public static Graphics gfx;
    /**
     * -1 when no loading is in progress, so advanceLoading does nothing. loadGameData counts it
     * from 0 to 35, one step per advanceLoading call, and drawLoading maps that onto 17 bar cells.
     */
    public static int loadingProgress = -1;
    /**
     * Number of bar cells already lit, so drawLoading fills only the cells added since the last
     * frame.
     */
    public static int lastBarValue = 0;
    /**
     * Three parallel stacks of screen, layout row and cursor, eight deep, with stackTop at -1 when
     * empty. pushState and popState move all three together.
     */
    public static int[] stackState = new int[8];
    public static int[] stackLayout = new int[8];
    public static int[] stackCursor = new int[8];
    public static int stackTop = -1;
    /**
     * Row of menuLayouts that is open. drawResults pops the stack until this is 1 again.
     */
    public static int layoutIndex;
    /**
     * Index into currentLayout of the highlighted item, kept between 1 and currentLayout.length -
     * 3. openLayout and handleMenuInput move it off hidden or locked entries.
     */
    public static int cursor;
    public static int[] currentLayout;
    /**
     * Items not hidden by bit 131072. selectableCount also leaves out items with bit 65536; when
     * it is 0, no cursor is drawn and up, down and fire are ignored.
     */
    public static int itemCount;
    public static int selectableCount;
    /**
     * Page range and current page for the help, text and about screens. runIntro also uses menuSel
     * to pick string 88 or 89 on screen 2.
     */
    public static int menuFirst = 0;
    public static int menuLast = 1;
    public static int menuSel;
    /**
     * False while the help page being drawn is locked; drawHelpPage then shows string 69 and skips
     * the animated panel.
     */
    private static boolean panelOk;
    /**
     * Number of levels that can be chosen. persistRecords keeps it between 1 and 8, and
     * drawResults raises it to selectedLevel + 2 after a win.
     */
    public static int unlockedLevels = 1;
    /**
     * Level being played or chosen, counted from 0. It indexes highScores and both threshold
     * tables, and string 1 + selectedLevel in bank 1 is the level's name.
     */
    public static int selectedLevel = 0;
    /**
     * Frames of the current attempt, counted in drawPlayField outside tasks and while endState is
     * 0. drawResults takes off one point per 10 frames, at most 999.
     */
    public static int timeTicks;
    /**
     * extraMoves earns 50 points each. combo earns 100 each and is increased by every showBanner
     * call.
     */
    public static int extraMoves;
    public static int combo;
    /**
     * Increased each time the player retries from the endState 1 panel; every one costs 500
     * points.
     */
    public static int hintsUsed;
    /**
     * Result computed on the first results frame; drawResults never lets it fall below 1.
     */
    public static int score;
    /**
     * Best score per level for the 8 levels, saved as four bytes each by persistRecords.
     */
    public static int[] highScores = new int[8];
    /**
     * drawScores and drawResults pick string 71 for a score below goldThresholds, 72 for a score
     * below silverThresholds, and 73 otherwise. For level 0, 100 gives 71, 500 gives 72 and 700
     * gives 73.
     */
    public static short[] goldThresholds = {110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750};
    public static short[] silverThresholds = {610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250};
    /**
     * Makes the next play frame fill the screen black and mark the whole HUD dirty before endState
     * is checked.
     */
    public static boolean clearScreen = false;
    /**
     * storyState is -1 when the finished level has no story, and 0 when it does.
     */
    public static int storyState = 0;
    public static int story = 0;
    public static int storyPage = 0;
    /**
     * Story s shows storyPageCount[s] strings of bank 1, starting at storyFirstString[s]. Story 3,
     * for example, shows strings 19 to 24.
     */
    public static final int[] storyFirstString = {10, 13, 16, 19, 25};
    public static final int[] storyPageCount = {3, 3, 3, 6, 5};
    /**
     * Set on the results frame that records a better score; drawResults then prints string 40
     * under the table.
     */
    public static boolean newHighScore;
    /**
     * Set after the last level's win. drawMessageWait clears it and follows the waiting message
     * with string 45, shown for 1000 ms.
     */
    public static boolean unlockedNext = false;
    /**
     * Text shown by the two message screens; drawMultiline splits it at newlines.
     */
    private static String message;
    /**
     * Time in ms after which drawMessageScreen leaves. A value below zero means showMessage chose
     * the key-wait screen instead.
     */
    private static long messageDuration;
    /**
     * -1 until drawMessageScreen draws its first frame, which also draws the dotted backdrop once.
     * The time of that frame is stored here.
     */
    private static long messageStart;
    /**
     * HUD dirty bits read by drawHud: 1 the top bar, 2 the banner text, 65536 the bottom panel,
     * 131072 the health bar, 262144 the second bar and 524288 the indicator. -65536 sets every bit
     * from 65536 up, and -1 sets all of them.
     */
    public static int dirtyFlags = -1;
    /**
     * Item drawn in each of the three HUD slots, so a slot is redrawn only when its item changes.
     * Item 1 is stored as -1 so its animation is redrawn every frame.
     */
    public static int[] hudCache = {0, 0, 0};
    /**
     * Medal bits per level (2, 4, 8, 16 and 64 for levels 0 to 4), saved with the settings. A bit
     * newly set in drawResults opens the matching help page.
     */
    public static int stars = 0;
    /**
     * Bank 1 string shown in the HUD banner, or -1. showBanner keeps it for 30 frames through
     * bannerTimer, and lastBanner is what was last drawn.
     */
    public static int bannerValue = -1;
    public static int lastBanner = -1;
    public static int bannerTimer = 0;
    /**
     * Health bar length last drawn, or -1 before the first draw. The first value therefore draws
     * without the flash animation.
     */
    public static int lastBarX = -1;
    /**
     * Frames left in the health bar flash; odd values draw the white overlay from barAnimFrom to
     * barAnimTo.
     */
    public static int barAnimTimer = 0;
    public static int barAnimFrom;
    public static int barAnimTo;
    /**
     * Same scheme for the second bar, which flashes only when its length changes by more than 4
     * pixels.
     */
    public static int lastBar2 = -1;
    public static int bar2AnimTimer = 0;
    public static int bar2From;
    public static int bar2To;
    public static boolean lastPlayerType = false;
    /**
     * shakeState 1 grows shakeAmount by one per frame up to 4, and 3 shrinks it back to 0, where
     * the state returns to 0 and the HUD is redrawn. Other states leave the amount unchanged. Each
     * step of the amount is a 6-pixel black band at the top and bottom of the play area.
     */
    public static int shakeAmount = 0;
    public static int shakeState = 0;
    /**
     * Bank 3 string shown in the bottom panel instead of the bars, or -1. While it is set, play
     * drawing is also cut off at y 156.
     */
    public static int hintIndex = -1;
    /**
     * Objects with layer -1, at most 48; they are drawn first.
     */
    public static GameObject[] tempObjs;
    public static int tempCount;
    /**
     * Objects with layer 0, at most 48. They are animated and drawn, but not stepped.
     */
    public static GameObject[] layer0Objs;
    public static int layer0Count;
    /**
     * Objects on any layer other than -1, 0 and 3, at most 128. They are stepped in
     * updateEnvironment and drawn in two passes, layer 1 first and then layer 2.
     */
    public static GameObject[] mainObjList;
    public static int mainObjCount;
    /**
     * Objects with layer 3, at most 128; they are drawn last, above all others.
     */
    public static GameObject[] layer3Objs;
    public static int layer3Count;
    /**
     * Subset of the main list with kind 458754. updateEnvironment clears params[0] on each of them
     * every frame, and task start and end set and clear their flag 0x800000.
     */
    public static GameObject[] guardObjs;
    public static int guardCount;
    /**
     * Count of main-list objects with kind 196621, kept by addObject and removeObject.
     */
    public static int sandCount;
    /**
     * Subset of the main list with kind 10; saveObjects leaves these out of the checkpoint
     * snapshot.
     */
    public static GameObject[] checkpointObjs;
    public static int checkpointCount;
    /**
     * Tile type for each base tile id, from /d1 entry 10 and kept for the whole run. buildTiles
     * copies from it into tileTypes.
     */
    public static byte[] tileTypeTable = null;
    /**
     * Map size in tiles, read from the first two bytes of the level's base table.
     */
    public static int mapW = 0;
    public static int mapH = 0;
    /**
     * mapW * mapH, the number of cells in every per-cell array.
     */
    public static int mapSize = 0;
    /**
     * Per-level table turning the one-byte indices in tileIndexMap into base tile ids. It lives
     * only while buildTiles runs.
     */
    public static short[] tileIds = null;
    /**
     * One byte per cell, indexing tileIds; maskIndexMap does the same for maskTileIds.
     */
    public static byte[] tileIndexMap = null;
    /**
     * Mask tile ids for the level, indexed by maskIndexMap; a negative id is treated as mask 0
     * when building images.
     */
    public static short[] maskTileIds = null;
    public static byte[] maskIndexMap = null;
    /**
     * Slot in tileImages and tileTypes for each cell, or -1 when the cell's pair matched no slot.
     */
    public static short[] tileImageIdx = null;
    /**
     * Type for each slot; slots whose base id is negative keep type 0.
     */
    public static byte[] tileTypes = null;
    /**
     * Number of slots that get an image: the distinct base and mask pairs, capped at 256.
     */
    public static int uniqueTiles;
    /**
     * Slot keys of the form base | mask << 16, used to match cells to slots; dropped once the
     * images exist.
     */
    public static int[] tileKeys;
    /**
     * One 10x10 image per slot. Slots from uniqueTiles up, and slots with a negative base, stay
     * null.
     */
    public static Image[] tileImages;
    /**
     * Level now loaded, or -1. Level 8 is the map used by the help pages, and buildTileImage tints
     * its tiles red.
     */
    public static int levelNo = -1;
    /**
     * Entry number of each level within the /m, /lm and /l packs. /l holds five tables in blocks
     * of nine, at offsets 0, 9, 18, 27 and 36.
     */
    public static byte[] levelIdx = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Snapshots from saveState for up to 128 main-list objects. Element 0 of each must be the
     * object's id, since restoreObjects matches on it.
     */
    public static int[][] savedObjs;
    public static int savedCount;
    /**
     * Level the snapshot belongs to, or -1. resetLevel keeps the checkpoint only while this equals
     * selectedLevel.
     */
    public static int savedLevel = -1;
    /**
     * frameTick when the checkpoint was taken; restoreObjects puts it back.
     */
    public static int savedTick;
    /**
     * Hero start position in 8-bit fixed point, or -1 and -1 when unset. The first parse then
     * takes it from the level's start record.
     */
    public static int respawnX = -1;
    public static int respawnY = -1;
    public static boolean respawnFacingLeft = false;
    /**
     * Event number parseLevel replays with value 1 after restoring a checkpoint; 0 means none.
     */
    public static int checkpointEvent = 0;
    /**
     * True only inside parseLevel's object loop, so addObject hands out ids and skips objects
     * already removed.
     */
    public static boolean parsing;
    /**
     * Next id for parsed objects. Every parse reads the same records in the same order, so an
     * object gets the same id each time and a saved id finds it again.
     */
    public static int objectCounter;
    /**
     * Ids of parsed objects removed since the level or the checkpoint began, capped at the array's
     * 128 slots.
     */
    public static int savedIdsCount;
    public static int[] objIds = new int[128];
    /**
     * Copy of the removed ids taken at the last checkpoint. addObject skips these ids on a
     * reparse, and restoreObjects copies them back into objIds.
     */
    public static int savedIdsLen;
    public static int[] savedIds = new int[128];
    /**
     * Set to 1 by parseLevel when the level's object list holds the hero's start record (type 0).
     */
    public static int levelStarted = 0;
    /**
     * Object records of the level: a count byte, then that many 16-bit values per record.
     */
    public static byte[] levelObjects = null;
    /**
     * Script blocks of the level; enterTask skips byte 0 and then walks blocks that each start
     * with a 16-bit length.
     */
    public static byte[] scriptData;
    /**
     * True while a script block runs. During a task, play stepping is replaced by runScript, and
     * the bars, camera and drawing change mode.
     */
    public static boolean inTask = false;
    /**
     * Task phase. enterTask sets 14, and drawSceneBars lowers it by 2 each frame to 0 while
     * opening the bars. runScript runs commands only once it is below 8.
     */
    public static int scriptMode;
    /**
     * Index of the running block; runScript's skip rule checks it against the level.
     */
    public static int scriptStep;
    /**
     * Bytes of the running block lie from scriptStart to scriptEnd, exclusive, with its length
     * prefix already passed.
     */
    public static int scriptStart;
    public static int scriptEnd;
    /**
     * Offset of the next command byte.
     */
    public static int scriptPos;
    /**
     * Commands run in the current block. A wait that has to block is taken back off.
     */
    public static int scriptCount;
    /**
     * Frames left before the next command runs, set by command 42.
     */
    public static int scriptWait;
    /**
     * Camera position used during a task in place of viewX and viewY. It moves toward camStepX and
     * camStepY, reaching them when camSteps runs out.
     */
    public static int camTargetX;
    public static int camTargetY;
    public static int camStepX;
    public static int camStepY;
    public static int camSteps;
    /**
     * Up to 16 objects created by command 21. Slot 0 stands for the hero: skipping needs it, and
     * exitTask places the real hero at its position.
     */
    public static GameObject[] taskObjs;
    /**
     * Variables set by command 46 and added to animation numbers by command 27.
     */
    public static int[] scriptVars;
    /**
     * x of the caret drawn with a caption; negative hides it. Set by event 1.
     */
    public static int caretX;
    /**
     * Frames left before the caption clears, set by event 2 and counted down in runScript.
     */
    public static int captionTicks;
    /**
     * Bank 3 string shown as the task caption, or -1.
     */
    public static int captionIndex;
    /**
     * Set by event 254. While true, updateCamera walks the view toward the fixed point -camOffsetX
     * and -camOffsetY instead of following an object.
     */
    public static boolean autoCamera = false;
    public static int camOffsetX;
    public static int camOffsetY;
    /**
     * Frames each direction has been held; updateCamera uses them to ramp the panning up over six
     * frames.
     */
    public static int holdLeft = 0;
    public static int holdRight = 0;
    public static int holdUp = 0;
    public static int holdDown = 0;
    /**
     * Target camera position worked out by updateCamera: the negated view offset in 8-bit fixed
     * point. updateScroll clamps it to the map.
     */
    public static int viewX;
    public static int viewY;
    /**
     * World position, in 16 units per tile, last passed to setCamera; drawBackground takes the
     * sub-tile offset from it.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Map tile at the left and top of the area held in backBuffer.
     */
    public static int viewTileX = 0;
    public static int viewTileY = 0;
    /**
     * Ring column and row where tile viewTileX and viewTileY sit, so backBuffer never has to be
     * shifted.
     */
    public static int wrapX = 0;
    public static int wrapY = 0;
    /**
     * Makes the next setCamera redraw all 19 by 21 tiles instead of only the rows and columns
     * newly exposed.
     */
    public static boolean viewDirty = false;
    /**
     * At 190 by 220 it holds the 19 by 21 tile ring at 10 pixels per tile. Menu screens reuse its
     * top-left 176 by 220 as a backing page, so they redraw it from scratch when they start.
     */
    public static Image backBuffer = Image.createImage(190, 220);
    /**
     * Graphics of backBuffer, kept for the whole run; setBufferClip changes its clip.
     */
    public static Graphics backGfx = backBuffer.getGraphics();
    /**
     * Colour table per mask palette entry, then per base palette entry. It is built once and kept
     * across levels, because buildColorMaps returns when it is already set.
     */
    public static int[][] colorMaps;
    /**
     * Scratch arrays for one 10 by 10 tile: palette indices copied from the base sheet, then the
     * resulting ARGB pixels.
     */
    public static byte[] tileScratch = new byte[100];
    public static int[] tileRgb = new int[100];
    /**
     * Frames of vertical camera jitter left; updateScroll alternates the sign of shakeTicks << 7
     * and counts it down.
     */
    public static int shakeTicks = 0;
    /**
     * Camera position in whole units seen on the last update, used to decide whether objects that
     * do not move need a new screen position.
     */
    public static int lastTileX = -1;
    public static int lastTileY = -1;
    /**
     * True when the camera moved to another whole unit this frame.
     */
    public static boolean scrolled = true;
    /**
     * Key bits as of the start of the current paint.
     */
    public static int keysHeld = 0;
    /**
     * Keys whose bits are set this frame and were clear the frame before. Screens act on these, so
     * one press gives one action.
     */
    public static int keysNewlyPressed = 0;
    /**
     * Bits from the latest key event; keyPressed and keyRepeated replace it with one key's mask.
     */
    public static int keyState = 0;
    /**
     * Keys released before paint saw them held. paint then clears keyState after the frame, so a
     * quick tap still counts for one frame.
     */
    public static int releasedKeys = 0;
    /**
     * Frames during which key presses are ignored; resetInput sets it and run counts it down.
     */
    public static int inputLock = 0;
    /**
     * Double-tap state: 1, 3 and 5 mark a first tap up, left or right, and 2, 4 and 6 a second tap
     * of the same direction within 500 ms.
     */
    public static int tapState = 0;
    public static long lastTapTime = 0L;
    /**
     * Five string banks. Bank 0 holds menu labels, bank 1 screen text, and bank 3 the level's
     * captions and hints; banks 0 and 1 come from /d1.
     */
    public static byte[][] bankData = new byte[5][];
    /**
     * End offset of every string in each bank; getString takes a string's bytes from the previous
     * end to its own end minus one.
     */
    public static short[][] bankIndex = new short[5][];

    /**
     * super(false) keeps key events flowing to keyPressed. The canvas then makes itself the
     * current display and starts the thread that runs the whole game.
     */
    public PopGameCanvas() {
        super(false);
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Makes the canvas current again only when it was paused; the repaint happens in any case.
     */
    public final void resumeDisplay() {
        if (paused) {
            paused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public final void pause() {
        paused = true;
    }

    /**
     * Stops the music and hands the display back, leaving no current displayable.
     */
    public final void releaseDisplay() {
        stopMusic();
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    /**
     * On losing the screen, the music stops and every cached part of the screen is marked for
     * redraw. Play (screen 16) is pushed and replaced by the in-game menu with layout 5, so play
     * does not run on unseen when the canvas returns.
     */
    public final void hideNotify() {
        stopMusic();
        redrawFlags = -1;
        dirtyFlags = -1;
        switch (screenState) {
            case 16: {
                pushState();
                screenState = 17;
                openLayout(5, 1);
                break;
            }
        }
    }

    /**
     * Music is stopped on return as well; it is not restarted here.
     */
    public final void showNotify() {
        stopMusic();
    }

    // Resource pack: entry count, then 32-bit offsets, then the raw entries
    private static final boolean loadResource(String name) {
        clearResources();
        try {
            System.gc();
            // Class.getResourceAsStream with a name starting with "/" looks the name up from the
            // root of the class path.
            InputStream is = "a".getClass().getResourceAsStream(name);
            System.gc();
            int[] offsets = new int[(is.read() & 255) + ((is.read() & 255) << 8)];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = is.read() & 255;
                offsets[i] += (is.read() & 255) << 8;
                offsets[i] += (is.read() & 255) << 16;
                offsets[i] += (is.read() & 255) << 24;
            }
            resourceData = new byte[offsets.length][];
            // The loop stops one short because the last offset only closes the entry before it.
            for (int i = 0; i < offsets.length - 1; i++) {
                if ((offsets[i + 1] - offsets[i]) <= 0) continue;
                resourceData[i] = new byte[offsets[i + 1] - offsets[i]];
                // One read may return fewer bytes than asked (a compressed jar entry); fill it whole.
                new DataInputStream(is).readFully(resourceData[i]);
            }
            is.close();
        }
        catch (Exception e) {
            return false;
        }
        System.gc();
        return true;
    }

    /**
     * Drops the table of entries. Arrays already handed out through getResource stay alive
     * wherever a field still refers to them.
     */
    private static final void clearResources() {
        resourceData = null;
        System.gc();
    }

    /**
     * Frees one large entry early, while the rest of the pack is still being processed.
     */
    private static final void releaseResource(int i) {
        resourceData[i] = null;
    }

    private static final byte[] getResource(int i) {
        return resourceData[i];
    }

    /**
     * Expects the current pack to be /d1, whose entries 3 to 5 hold the three tunes. A failure on
     * one entry leaves only that slot empty.
     */
    public static final void loadMidiStreams() {
        midiStreams = new ByteArrayInputStream[3];
        for (int i = 0; i < 3; i++) {
            try {
                byte[] b = getResource(3 + i);
                midiStreams[i] = new ByteArrayInputStream(b);
            }
            catch (Exception e2) {}
        }
    }

    /**
     * -1 vibrates for 500 ms, at most once per 500 ms and only while vibrateOn is set. Other
     * negative values, such as the -2 the menus pass, return without any sound. Values 0 to 2 stop
     * the current tune and restart that stream from its first byte. Any failure while creating or
     * starting the player is ignored and leaves currentMidi unchanged.
     */
    public static final void playSound(int i) {
        if (i == -1) {
            if (vibrateOn && System.currentTimeMillis() - lastVibrateTime > 500L) {
                Display.getDisplay(cMIDlet.instance).vibrate(500);
                lastVibrateTime = System.currentTimeMillis();
            }
            return;
        }
        if (!musicOn || i < 0) {
            return;
        }
        try {
            stopMusic();
            // The stream was read to the end by the previous player, so it is rewound before a new
            // player reads it.
            midiStreams[i].reset();
            players[i] = Manager.createPlayer(midiStreams[i], "audio/midi");
            players[i].realize();
            players[i].prefetch();
            players[i].start();
            currentMidi = i;
        }
        catch (Exception e2) {}
    }

    /**
     * Closes only the player recorded in currentMidi, then always marks no tune as playing, even
     * when closing failed.
     */
    public static final void stopMusic() {
        if (currentMidi < 0) {
            return;
        }
        try {
            if (players[currentMidi] != null) {
                players[currentMidi].close();
                players[currentMidi] = null;
            }
        }
        catch (Exception e2) {}
        currentMidi = -1;
    }

    /**
     * /d1 layout: entries 0 to 2 are the intro sheets, 3 to 5 the tunes, 6 and 7 bank 0 as data
     * and index, 8 and 9 bank 1, 10 the tile type table, and 11 the angle table. Every entry kept
     * beyond this method is held in a field before clearResources runs.
     */
    private static final void loadStartup() {
        try {
            SpriteSheet.loadState[0] = 0;
            System.gc();
            loadResource("/d1");
            titleSprites = new SpriteSheet();
            titleSprites.load(getResource(0));
            splashSprites = new SpriteSheet();
            splashSprites.load(getResource(1));
            logoSprites = new SpriteSheet();
            logoSprites.load(getResource(2));
            loadMidiStreams();
            loadBank(0, getResource(6), getResource(7));
            releaseResource(6);
            releaseResource(7);
            loadBank(1, getResource(8), getResource(9));
            releaseResource(8);
            releaseResource(9);
            // tileTypeTable keeps resource 10 alive through clearResources below.
            tileTypeTable = getResource(10);
            // 181 little-endian shorts, entries 0 to 180, so resource 11 must hold at least 362
            // bytes.
            GameObject.trigTable = new short[181];
            byte[] temp2 = getResource(11);
            for (int i = 0; i <= 180; i++) {
                GameObject.trigTable[i] = (short)(((temp2[i * 2 + 1] & 255) << 8) | (temp2[i * 2] & 255));
            }
            clearResources();
        }
        catch (Exception e2) {}
    }

    /**
     * Shows screen 22 for 1 s, screen 1 for 2 s, and screen 2 with string 88 for 2 s and then
     * string 89 for 1 s, dropping each intro sheet after its screen. It then loads on screen 4 and
     * ends on the main menu screen with layout 7. The waits spin on Thread.yield because this
     * thread also drives painting.
     */
    public final void runIntro() {
        setFullScreenMode(true);
        loadStartup();
        long time = System.currentTimeMillis();
        screenState = 22;
        refreshFrame();
        while (System.currentTimeMillis() - time < 1000L) {
            Thread.yield();
        }
        splashSprites = null;
        time = System.currentTimeMillis();
        screenState = 1;
        refreshFrame();
        while (System.currentTimeMillis() - time < 2000L) {
            Thread.yield();
        }
        screenState = 2;
        titleSprites = null;
        logoSprites = null;
        time = System.currentTimeMillis();
        menuSel = 0;
        refreshFrame();
        while (System.currentTimeMillis() - time < 2000L) {
            Thread.yield();
        }
        time = System.currentTimeMillis();
        menuSel = 1;
        refreshFrame();
        while (System.currentTimeMillis() - time < 1000L) {
            Thread.yield();
        }
        screenState = 4;
        loadGameData();
        // Repaints every 50 ms for as long as frameTick stays positive, advancing it on each pass.
        while (frameTick > 0) {
            time = System.currentTimeMillis();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - time < 50L);
            refreshFrame();
            ++frameTick;
        }
        System.gc();
        screenState = 6;
        // Layout 7 is {31, 32, 33, 42, 35}, so cursor 1 starts on item 32 when music was on and
        // cursor 2 on item 33. musicOn stays false until one of them is picked.
        int temp = musicOn ? 1 : 2;
        musicOn = false;
        openLayout(7, temp);
        // Keys held through the intro are dropped for 10 frames so they cannot pick a menu item at
        // once.
        resetInput(10);
    }

    /**
     * Loads the saved record first, so musicOn and the rest are known before any music plays.
     * advanceLoading is called 35 times in all: 3 for /s0, 1 more, 15 for the /s2 sheets, 1 after
     * the palettes, 14 for the other sheets and 1 at the end. This matches the 35 steps
     * drawLoading expects.
     */
    private final void loadGameData() {
        persistRecords(false);
        System.gc();
        loadingProgress = 0;
        try {
            loadResource("/s0");
            menuSprites = new SpriteSheet[3];
            menuSprites[0] = new SpriteSheet();
            menuSprites[0].load(getResource(0));
            // redrawFlags -1 after each of the first sheets makes drawLoading repaint its
            // background, so the picture and frame appear as soon as they exist.
            releaseResource(0);
            redrawFlags = -1;
            advanceLoading();
            menuSprites[2] = new SpriteSheet();
            menuSprites[2].load(getResource(2));
            releaseResource(2);
            redrawFlags = -1;
            advanceLoading();
            menuSprites[1] = new SpriteSheet();
            menuSprites[1].load(getResource(1));
            releaseResource(1);
            advanceLoading();
            clearResources();
        }
        catch (Exception e2) {}
        advanceLoading();
        menuSprites[1].prepare(0, 0, -1, -1);
        try {
            loadResource("/s2");
            // Entries 0 to 14 of /s2 are the fifteen sheets and entries 15 to 18 are four palettes
            // for sheet 0. The palettes are taken out before clearResources drops the table.
            sceneSprites = new SpriteSheet[15];
            for (int i = 0; i < 15; i++) {
                sceneSprites[i] = new SpriteSheet();
                sceneSprites[i].load(getResource(i));
                releaseResource(i);
                advanceLoading();
            }
            byte[][] temp = new byte[4][];
            for (int i = 0; i < 4; i++) {
                temp[i] = getResource(15 + i);
            }
            clearResources();
            SpriteSheet temp2 = sceneSprites[0];
            // paletteCount is set to 5 before palettes 1 to 4 of sheet 0 are prepared from entries
            // 15 to 18.
            temp2.paletteCount = 5;
            temp2.prepare(0, 0, -1, -1);
            for (int i = 0; i < 4; i++) {
                temp2.prepare(i + 1, 0, -1, 0);
                temp2.applyPalette(i + 1, 0, temp[i]);
            }
            // The source pixels, offsets and palettes are dropped once prepare has run, so nothing
            // may prepare these sheets again after this point.
            temp2.pixels = null;
            temp2.frameOffsets = null;
            temp2.palettes = null;
            System.gc();
            advanceLoading();
            for (int i = 1; i < 15; i++) {
                sceneSprites[i].prepare(0, 0, -1, -1);
                sceneSprites[i].pixels = null;
                sceneSprites[i].frameOffsets = null;
                sceneSprites[i].palettes = null;
                System.gc();
                advanceLoading();
            }
        }
        catch (Exception e2) {}
        // These sizes must match the limits in addObject and the loops in clearObjects: 48 for the
        // first two lists and 128 for the rest.
        tempObjs = new GameObject[48];
        layer0Objs = new GameObject[48];
        mainObjList = new GameObject[128];
        layer3Objs = new GameObject[128];
        guardObjs = new GameObject[128];
        checkpointObjs = new GameObject[128];
        camera = new GameObject();
        // The camera's x/y hold the negated view offset.
        GameObject.camera = camera;
        // The hero is built with kind 262145, which saveObjects leaves out of checkpoint
        // snapshots.
        hero = new GameObject(262145, 0, 0, 0, null);
        GameObject.hero = hero;
        // resetLevel needs camera and the object arrays, so it can only run after they are created
        // above.
        resetLevel();
        advanceLoading();
        loadingProgress = -1;
        frameStart = System.currentTimeMillis();
        System.gc();
        // Keeps the loading screen up until at least 400 ms after frameStart.
        waitUntil(400L);
    }

    /**
     * Spins with Thread.yield until delayMs has passed since frameStart.
     */
    private static final void waitUntil(long delayMs) {
        while (true) {
            if (System.currentTimeMillis() - frameStart < delayMs) {
                Thread.yield();
            } else {
                break;
            }
        }
    }

    /**
     * Runs the intro, then one frame per pass until screenState is 0, which menu action 29 sets.
     * It then saves the record and closes the application. Each frame lasts at least gameSpeed *
     * 1000 / 12 ms, measured from the time taken at its start.
     */
    public final void run() {
        Thread.yield();
        runIntro();
        frameTick = 0;
        while (screenState != 0) {
            Thread.yield();
            // inputLock counts frames, not time, so resetInput(10) blocks keys for ten frames.
            if (inputLock > 0) {
                --inputLock;
            }
            long t = System.currentTimeMillis();
            if (pendingReset) {
                pendingReset = false;
            }
            frameStart = t;
            if (!paused) {
                refreshFrame();
            }
            while (System.currentTimeMillis() - t < gameSpeed * 1000 / 12) {
                Thread.yield();
            }
            ++frameTick;
        }
        persistRecords(true);
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so each frame is fully drawn
     * before this thread goes on.
     */
    private final void refreshFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * Takes the key snapshot once per frame before the screen routine runs. For example, with
     * keysHeld 0 and keyState 0x20, keysNewlyPressed becomes 0x20 and keysHeld 0x20. If the key is
     * still down next frame, keysNewlyPressed is 0. A paused frame still updates the snapshot but
     * draws nothing.
     */
    public final void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        keysNewlyPressed = ~keysHeld & keyState;
        keysHeld = keyState;
        if (paused) {
            painting = false;
            return;
        }
        gfx = g;
        setScreenClip(0, 0, 176, 220);
        switch (screenState) {
            case 1: {
                gfx.setColor(-1);
                gfx.fillRect(0, 0, 176, 220);
                if (titleSprites != null && logoSprites != null) {
                    titleSprites.drawFrame(gfx, 0, 88, 70, 0, 0, 0);
                    logoSprites.drawFrame(gfx, 0, 88, 150, 0, 0, 0);
                }
                gfx.setColor(0xFF0000);
                drawText(gfx, getString(1, 86), 88, 110, 33);
                break;
            }
            case 2: {
                gfx.setColor(-16777216);
                gfx.fillRect(0, 0, 176, 220);
                gfx.setColor(0xFFFFFF);
                drawMultiline(gfx, getString(1, 88 + menuSel), 88, 110, 3);
                break;
            }
            case 4: {
                drawLoading();
                break;
            }
            // Waits for a key: the first frame after a redraw request draws the picture and frame,
            // then blinking string 85 follows. Any held key opens the main menu (layout 1) and
            // blocks input for 10 frames.
            case 5: {
                if (redrawFlags != 0) {
                    redrawFlags = 0;
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 176, 220);
                    menuSprites[0].drawFrame(gfx, 0, 88, 90, 0, 0, 0);
                    menuSprites[2].drawFrame(gfx, 0, 88, 0, 0, 0, 0);
                    menuSprites[2].drawFrame(gfx, 1, 88, 220, 0, 0, 0);
                    menuSprites[2].drawFrame(gfx, 2, 88, 15, 0, 0, 0);
                }
                int col = frameTick / 5 % 2 == 0 ? 0xFFFFFF : 8947848;
                gfx.setColor(col);
                drawText(gfx, getString(1, 85), 88, 188, 33);
                if (keysHeld != 0) {
                    screenState = 6;
                    openLayout(1, 1);
                    stepCounter = 0;
                    redrawFlags = -1;
                    resetInput(10);
                }
                break;
            }
            case 6: {
                drawMenuScreen();
                break;
            }
            case 7: {
                drawScores();
                break;
            }
            case 8: {
                drawHelpPage();
                break;
            }
            case 9: {
                drawTextPages();
                break;
            }
            case 10: {
                drawAbout();
                break;
            }
            case 12: {
                drawLevelChooser();
                break;
            }
            case 15: {
                drawLevelStart();
                break;
            }
            case 16: {
                drawPlayField();
                break;
            }
            case 17: {
                drawInGameMenu();
                break;
            }
            case 18: {
                drawStory();
                break;
            }
            case 19: {
                drawResults();
                break;
            }
            case 20: {
                drawMessageScreen();
                break;
            }
            case 21: {
                drawMessageWait();
                break;
            }
            case 22: {
                gfx.setColor(-1);
                gfx.fillRect(0, 0, 176, 220);
                if (splashSprites != null) {
                    splashSprites.drawFrame(gfx, 0, 88, 100, 0, 0, 0);
                }
                gfx.setColor(0xFF0000);
                drawText(gfx, getString(1, 87), 88, 140, 33);
                break;
            }
        }
        // A key released before paint saw it stays in keyState for exactly this one frame and is
        // then cleared, together with any other key bits.
        if (releasedKeys != 0) {
            keyState = 0;
        }
        releasedKeys = 0;
        gfx = null;
        painting = false;
    }

    /**
     * Does nothing outside loading. While loading, it paints a frame at once on the calling
     * thread, because the main loop is not running yet.
     */
    public final void advanceLoading() {
        if (loadingProgress >= 0) {
            ++loadingProgress;
            refreshFrame();
        }
    }

    /**
     * temp is the number of lit cells: 17 * loadingProgress / 35, kept between 0 and 17, so
     * progress 20 gives 9. Bit 1 redraws the whole screen with 17 dark cells and resets the lit
     * count. Bit 2 uncovers 20 * progress / 35 rows of the picture at y 90, which is 11 rows at
     * progress 20, and lights only the cells from lastBarValue up to temp.
     */
    private static final void drawLoading() {
        int i;
        int temp;
        if ((temp = 17 * loadingProgress / 35) < 0) {
            temp = 0;
        }
        if (temp > 17) {
            temp = 17;
        }
        if (lastBarValue != temp) {
            redrawFlags |= 2;
        }
        if ((redrawFlags & 1) != 0) {
            setScreenClip(0, 0, 176, 220);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 176, 220);
            if (menuSprites != null) {
                if (menuSprites[0] != null) {
                    menuSprites[0].drawFrame(gfx, 0, 88, 90, 0, 0, 0);
                }
                if (menuSprites[2] != null) {
                    menuSprites[2].drawFrame(gfx, 0, 88, 0, 0, 0, 0);
                    menuSprites[2].drawFrame(gfx, 2, 88, 15, 0, 0, 0);
                    menuSprites[2].drawFrame(gfx, 1, 88, 220, 0, 0, 0);
                }
            }
            gfx.setColor(7798784);
            gfx.drawRect(44, 179, 87, 7);
            gfx.setColor(3342336);
            for (i = 0; i < 17; i++) {
                gfx.fillRect(46 + i * 5, 181, 4, 4);
            }
            lastBarValue = 0;
        }
        if ((redrawFlags & 2) != 0) {
            if (menuSprites != null && menuSprites[0] != null) {
                setScreenClip(0, 90, 176, 20 * loadingProgress / 35);
                menuSprites[0].drawFrame(gfx, 0, 88, 90, 0, 0, 0);
                setScreenClip(0, 0, 176, 220);
            }
            gfx.setColor(0xCC0000);
            for (i = lastBarValue; i < temp; i++) {
                gfx.fillRect(46 + i * 5, 181, 4, 4);
            }
            lastBarValue = temp;
        }
        redrawFlags = 0;
    }

    /**
     * 42 means no label. The right label is anchored TOP|RIGHT at x 176 and the left one TOP|LEFT
     * at x 0, both at y 200.
     */
    private static final void drawLabels(Graphics g, int right, int left) {
        if (right != 42) {
            g.setColor(10855762);
            drawText(g, getString(0, right), 176, 200, 24);
        }
        if (left != 42) {
            g.setColor(10855762);
            drawText(g, getString(0, left), 0, 200, 20);
        }
    }

    /**
     * Saves screen, layout and cursor on the eight-deep stack. It then resets cursor to 1 and
     * stepCounter to 0, so the next screen starts with its one-time setup.
     */
    public static final void pushState() {
        ++stackTop;
        stackState[stackTop] = screenState;
        stackLayout[stackTop] = layoutIndex;
        stackCursor[stackTop] = cursor;
        cursor = 1;
        stepCounter = 0;
    }

    /**
     * Returns to the saved screen through openLayout, which also recounts the items and moves the
     * saved cursor off hidden or locked entries. stepCounter 0 makes the screen redraw.
     */
    public static final void popState() {
        screenState = stackState[stackTop];
        openLayout(stackLayout[stackTop], stackCursor[stackTop]);
        --stackTop;
        stepCounter = 0;
    }

    private static final void pushAndOpen(int i) {
        pushState();
        openLayout(i, 1);
    }

    /**
     * Counts items, then moves cursor forward, wrapping from the last item to 1, until it rests on
     * an entry with neither bit 65536 nor bit 131072 (196608 is both). Example: layout 2 is {1, 9,
     * 8, 34, 35}, and item 9 has bit 65536 while unlockedLevels is 1. Opening it at entry 1 then
     * moves the cursor to entry 2, item 8. The loop runs only when selectableCount > 0, which
     * guarantees it stops.
     */
    private static final void openLayout(int layout, int entry) {
        layoutIndex = layout;
        cursor = entry;
        currentLayout = menuLayouts[layout];
        itemCount = 0;
        selectableCount = 0;
        for (int j = 1; j <= currentLayout.length - 3; j++) {
            if ((currentLayout[j] & 131072) != 0) continue;
            ++itemCount;
            if ((currentLayout[j] & 65536) != 0) continue;
            ++selectableCount;
        }
        if (selectableCount <= 0) {
            return;
        }
        while ((currentLayout[cursor] & 196608) != 0) {
            ++cursor;
            if (cursor <= currentLayout.length - 3) continue;
            cursor = 1;
        }
    }

    /**
     * Items 12, 14 and 16 are on/off toggles: the label is string n while the setting is on and n
     * + 1 while it is off. Any other n is bank 0 string n.
     */
    public static final String getLabel(int n) {
        if (n == 12) {
            return getString(0, musicOn ? n : n + 1);
        }
        if (n == 14) {
            return getString(0, vibrateOn ? n : n + 1);
        }
        if (n == 16) {
            return getString(0, hintsOn ? n : n + 1);
        }
        return getString(0, n);
    }

    /**
     * With a title, the title goes at y n and a divider at n + 22, and items start at n + 26.
     * Without one, the first item is at n itself. Items are 20 pixels apart, and hidden items take
     * no row. Locked items other than 9 show bank 1 string 9 in place of their label. Item 9 keeps
     * its own label, drawn grey while only one level is unlocked.
     */
    private static final void drawLayout(Graphics g, int n) {
        setGfxClip(g, 0, 0, 176, 220);
        if ((currentLayout[0] & 65535) != 42) {
            g.setColor(0xFFFFFF);
            drawText(g, getLabel(currentLayout[0] & 65535), 88, n, 17);
            menuSprites[2].drawFrame(backGfx, 2, 88, n + 22, 0, 0, 0);
            n += 6;
        } else {
            n -= 20;
        }
        backGfx.setColor(0xFFFFFF);
        int row = 1;
        for (int i = 1; i <= currentLayout.length - 3; i++) {
            int entry = currentLayout[i];
            int y = n + row * 20;
            if ((entry & 131072) != 0) continue;
            if ((entry & 65536) != 0 && (entry & 65535) != 9) {
                drawText(backGfx, getString(1, 9), 88, y, 17);
            } else {
                if (unlockedLevels <= 1 && (entry & 65535) == 9) {
                    backGfx.setColor(8947848);
                }
                drawText(backGfx, getLabel(entry & 65535), 88, y, 17);
            }
            ++row;
        }
    }

    /**
     * The row is cursor minus the hidden entries before it, using the same title offset as
     * drawLayout. For layout 1 at n 58 there is no title, so n becomes 38 and cursor 3 draws at y
     * 98. The highlight is two divider frames under the text, with the label blinking every five
     * frames.
     */
    private static final void drawCursor(Graphics g, int n) {
        int i;
        if (selectableCount <= 0) {
            return;
        }
        if ((currentLayout[0] & 65535) != 42) {
            n += 6;
        } else {
            n -= 20;
        }
        int row = cursor;
        for (i = 1; i < cursor; i++) {
            if ((currentLayout[i] & 131072) == 0) continue;
            --row;
        }
        gfx.setColor(0xFFFFFF);
        menuSprites[2].drawFrame(gfx, 2, 88, n + row * 20 + 7, 0, 0, 0);
        menuSprites[2].drawFrame(gfx, 2, 88, n + row * 20 + 9, 0, 0, 0);
        i = frameTick / 5 % 2 == 0 ? 0xFFFFFF : 8947848;
        g.setColor(i);
        drawText(g, getLabel(currentLayout[cursor] & 65535), 88, n + row * 20, 17);
        setGfxClip(g, 0, 0, 176, 220);
    }

    /**
     * Up (0x404) and down (0x900) move the cursor, wrapping at both ends and skipping hidden or
     * locked entries. Key 0x8000 runs the row's second-to-last action and 0x10000 its last one.
     * Fire (0x4020) runs the item under the cursor only when there is something to select.
     */
    private static final void handleMenuInput() {
        if (selectableCount > 0) {
            if ((keysNewlyPressed & 0x404) != 0) {
                playSound(-2);
                do {
                    --cursor;
                    if (cursor > 0) continue;
                    cursor = currentLayout.length - 3;
                } while ((currentLayout[cursor] & 196608) != 0);
            } else if ((keysNewlyPressed & 0x900) != 0) {
                playSound(-2);
                do {
                    ++cursor;
                    if (cursor <= currentLayout.length - 3) continue;
                    cursor = 1;
                } while ((currentLayout[cursor] & 196608) != 0);
            }
        }
        if ((keysNewlyPressed & 0x8000) != 0) {
            playSound(2);
            runMenuAction(currentLayout[currentLayout.length - 2]);
        } else if ((keysNewlyPressed & 0x10000) != 0) {
            playSound(2);
            runMenuAction(currentLayout[currentLayout.length - 1]);
        } else if ((keysNewlyPressed & 0x4020) != 0 && selectableCount > 0) {
            playSound(2);
            runMenuAction(currentLayout[cursor]);
        }
    }

    /**
     * Actions carrying bit 65536, locked items, do nothing. Actions that open a sub-screen push
     * the current one first, so 30 and 34 (back) can pop to it.
     */
    private static final void runMenuAction(int n) {
        if ((n & 65536) != 0) {
            return;
        }
        switch (n &= 65535) {
            case 0:
            case 39: {
                pushAndOpen(1);
                break;
            }
            case 1: {
                // Item 9 in layout 2 is locked while only one level is unlocked, and unlocked
                // otherwise. This changes the shared table itself.
                if (unlockedLevels <= 1) {
                    menuLayouts[2][1] |= 65536;
                } else {
                    menuLayouts[2][1] &= -65537;
                }
                pushAndOpen(2);
                break;
            }
            case 3: {
                pushAndOpen(3);
                break;
            }
            case 4: {
                pushState();
                screenState = 7;
                break;
            }
            case 5: {
                // Inside the in-game menu, help opens layout 8 instead of layout 4.
                pushAndOpen(screenState == 17 ? 8 : 4);
                break;
            }
            case 6: {
                pushState();
                screenState = 10;
                menuFirst = 0;
                menuLast = 7;
                menuSel = 0;
                break;
            }
            case 7: {
                pushAndOpen(6);
                // pushAndOpen starts at entry 1; entry 2 of layout 6 is item 30.
                cursor = 2;
                break;
            }
            case 8: {
                pushState();
                screenState = 12;
                break;
            }
            case 9: {
                pushState();
                screenState = 15;
                break;
            }
            case 12: {
                // playSound(2) here starts tune 2 only when music was just turned on. The new
                // setting is saved at once.
                musicOn = !musicOn;
                if (musicOn) {
                    playSound(2);
                } else {
                    stopMusic();
                }
                persistRecords(true);
                stepCounter = 0;
                break;
            }
            case 14: {
                vibrateOn = !vibrateOn;
                if (vibrateOn) {
                    playSound(-1);
                }
                persistRecords(true);
                stepCounter = 0;
                break;
            }
            case 16: {
                hintsOn = !hintsOn;
                persistRecords(true);
                stepCounter = 0;
                break;
            }
            case 18: {
                pushState();
                screenState = 10;
                menuFirst = 8;
                menuLast = 8;
                menuSel = 8;
                break;
            }
            case 19: {
                pushState();
                screenState = 10;
                menuFirst = 9;
                menuLast = 9;
                menuSel = 9;
                break;
            }
            case 20: {
                pushState();
                openHelpPages(0, -1);
                break;
            }
            case 21: {
                pushState();
                openHelpPages(1, -1);
                break;
            }
            case 22: {
                pushState();
                screenState = 9;
                menuFirst = 0;
                menuLast = 2;
                menuSel = 0;
                break;
            }
            case 23: {
                pushState();
                screenState = 10;
                menuFirst = 10;
                menuLast = 10;
                menuSel = 10;
                break;
            }
            // Resume: pops back to play, marks the whole HUD dirty and asks for both bars to be
            // redrawn. The 10-frame key lock keeps the select press from reaching the game.
            case 25: {
                resetInput(10);
                dirtyFlags = -1;
                popState();
                redrawFlags |= 1;
                redrawFlags |= 2;
                break;
            }
            // Restart: pops back to play, then resetFlags(255) clears the checkpoint and objects,
            // parses the level again, zeroes the score counters and enters play.
            case 26: {
                resetInput(10);
                popState();
                resetFlags(255);
                break;
            }
            // Quit: the first pop leaves the in-game menu for play, and the second returns to the
            // screen pushed when the level was entered. From the level chooser, level 7 pops once
            // more. The message has duration 0, so it is shown for one frame before returning.
            case 27: {
                resetInput(10);
                resetLevel();
                popState();
                popState();
                if (selectedLevel == 7 && screenState == 12) {
                    popState();
                }
                showMessage(getString(1, 45), 0L, screenState);
                break;
            }
            case 29: {
                // Screen 0 ends run's loop, which then saves and exits.
                screenState = 0;
                break;
            }
            case 30:
            case 34: {
                redrawFlags |= 1;
                redrawFlags |= 2;
                popState();
                break;
            }
            // The choice in layout 7 sets music for good, saves it, and moves to the press-a-key
            // screen with frameTick 1.
            case 32: {
                musicOn = true;
                playSound(0);
                persistRecords(true);
                screenState = 5;
                redrawFlags = -1;
                frameTick = 1;
                break;
            }
            case 33: {
                musicOn = false;
                persistRecords(true);
                screenState = 5;
                redrawFlags = -1;
                frameTick = 1;
                break;
            }
            // Soft-key form of fire: runs the item under the cursor when one can be selected.
            case 35: {
                if (selectableCount <= 0) break;
                runMenuAction(currentLayout[cursor]);
                break;
            }
        }
    }

    /**
     * On its first frame it draws the picture, frame pieces, items and labels into backBuffer.
     * After that each frame only copies backBuffer, draws the blinking cursor over it and reads
     * keys.
     */
    private static final void drawMenuScreen() {
        ++stepCounter;
        if (stepCounter == 1) {
            System.gc();
            setBufferClip(0, 0, 176, 220);
            backGfx.setColor(0);
            backGfx.fillRect(0, 0, 176, 220);
            if (menuSprites[0] != null) {
                menuSprites[0].drawFrame(backGfx, 0, 88, 0, 0, 0, 0);
            }
            menuSprites[2].drawFrame(backGfx, 2, 88, 45, 0, 0, 0);
            menuSprites[2].drawFrame(backGfx, 0, 88, 48, 0, 0, 0);
            menuSprites[2].drawFrame(backGfx, 1, 88, 220, 0, 0, 0);
            drawLayout(backGfx, 58);
            setBufferClip(0, 0, 176, 220);
            drawLabels(backGfx, currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1]);
        }
        setScreenClip(0, 0, 176, 220);
        gfx.drawImage(backBuffer, 0, 0, 20);
        drawCursor(gfx, 58);
        handleMenuInput();
    }

    /**
     * Key 0x8000 goes back. The first frame draws the table into backBuffer: a row label from i /
     * 8 + 1 and i % 8 + 1, giving "1.1" to "1.8", the score, and the threshold string for that
     * level.
     */
    private static final void drawScores() {
        ++stepCounter;
        if ((keysNewlyPressed & 0x8000) != 0) {
            playSound(2);
            popState();
            redrawFlags = -1;
            return;
        }
        if (stepCounter == 1) {
            setBufferClip(0, 0, 176, 220);
            backGfx.setColor(-16777216);
            backGfx.fillRect(0, 0, 176, 220);
            menuSprites[2].drawFrame(backGfx, 2, 88, 22, 0, 0, 0);
            backGfx.setColor(10855762);
            drawText(backGfx, getString(0, 4), 88, 1, 17);
            backGfx.setColor(0xFFFFFF);
            for (int i = 0; i < 8; ++i) {
                drawText(backGfx, "" + (i / 8 + 1) + "." + (i % 8 + 1), 4, 24 + i * 20, 20);
                drawText(backGfx, "" + highScores[i], 68, 24 + i * 20, 17);
                int n = highScores[i] < goldThresholds[i] ? 71 : (highScores[i] < silverThresholds[i] ? 72 : 73);
                drawText(backGfx, getString(1, n), 172, 24 + i * 20, 24);
            }
            menuSprites[2].drawFrame(backGfx, 2, 88, 197, 0, 0, 0);
            drawLabels(backGfx, 34, 42);
        }
        gfx.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Pages run their script blocks on level 8's map, which is loaded only when not already
     * present. The view is placed at a fixed spot on it.
     */
    private static final void openHelpPages(int list, int page) {
        // Level 8 is the help map and is loaded only when not already present.
        if (levelNo != 8) {
            resetLevel();
            loadLevel(8);
        }
        viewX = 0;
        viewY = -13516;
        // In a task, updateScroll copies camTargetX and camTargetY into camera, and enterTask
        // reads camera, so the camera must be placed before the task starts.
        camera.x = viewX;
        camera.y = viewY;
        // List 0 covers pages 0 to 6 and list 1 pages 7 to 12. A page other than -1 shows just that
        // page.
        if (list == 0) {
            menuFirst = 0;
            menuLast = 6;
        } else {
            menuFirst = 7;
            menuLast = 12;
        }
        // Single-page mode shows page page alone. drawHelpPage then has key 0x10000 go on to the
        // next level instead of paging.
        if (page != -1) {
            menuFirst = page;
            menuLast = page;
            playSound(-2);
        }
        backGfx.setColor(0);
        setBufferClip(0, 0, 176, 220);
        backGfx.fillRect(0, 0, 176, 220);
        menuSel = menuFirst;
        screenState = 8;
        stepCounter = 0;
        enterTask(menuSel);
    }

    /**
     * Restarts the page's script whenever it has ended, so the panel keeps looping. In list mode
     * left (0x1010) and right (0x2040) change pages with wrap-around, ending one script and
     * starting the next; 0x8000 ends the task and goes back. In single-page mode only key 0x10000
     * works, starting the level after selectedLevel.
     */
    private static final void drawHelpPage() {
        ++stepCounter;
        if (!inTask) {
            enterTask(menuSel);
        }
        if (menuFirst == menuLast) {
            if ((keysNewlyPressed & 0x10000) != 0) {
                playSound(2);
                exitTask();
                ++selectedLevel;
                screenState = 15;
                stepCounter = 0;
                return;
            }
        } else {
            if ((keysNewlyPressed & 0x8000) != 0) {
                playSound(2);
                exitTask();
                popState();
                return;
            }
            if ((keysNewlyPressed & 0x1010) != 0) {
                playSound(-2);
                backGfx.setColor(0);
                setBufferClip(0, 0, 176, 220);
                backGfx.fillRect(0, 0, 176, 220);
                exitTask();
                if (--menuSel < menuFirst) {
                    menuSel = menuLast;
                }
                enterTask(menuSel);
                stepCounter = 1;
            } else if ((keysNewlyPressed & 0x2040) != 0) {
                playSound(-2);
                backGfx.setColor(0);
                setBufferClip(0, 0, 176, 220);
                backGfx.fillRect(0, 0, 176, 220);
                exitTask();
                if (++menuSel > menuLast) {
                    menuSel = menuFirst;
                }
                enterTask(menuSel);
                stepCounter = 1;
            }
        }
        if (inTask) {
            // Mode 0 skips the bar animation, which play uses but these pages do not.
            scriptMode = 0;
            runScript();
        }
        if (stepCounter == 1) {
            panelOk = true;
            int n4;
            // The help map is drawn from row 3 at 10 pixels per tile, shifted 23 right so it
            // sits inside the frame drawn below.
            if (levelNo == 8) {
                for (n4 = 3; n4 < mapH - 2; n4++) {
                    int i = n4 * mapW;
                    int j = n4 * 10;
                    for (int k = 0; k < mapW; k++) {
                        drawTile(backGfx, i, k * 10 + 23, j - 10);
                        i++;
                    }
                }
            }
            backGfx.setColor(10855762);
            backGfx.drawRect(22, 19, 132, 92);
            backGfx.drawRect(20, 17, 136, 96);
            menuSprites[2].drawFrame(backGfx, 0, 88, 0, 0, 0, 0);
            menuSprites[2].drawFrame(backGfx, 2, 88, 12, 0, 0, 0);
            // Pages 0 to 6 always show strings 50 to 56. Pages 7 to 12 show strings 63 to 68 only
            // when their unlockFlags bit is set (1, 2, 4, 8, 16 or 64); otherwise they fall back
            // to string 69.
            if (menuSel >= 0 && menuSel < 7) {
                backGfx.setColor(0xFFFFFF);
                drawMultiline(backGfx, getString(1, 50 + menuSel), 88, 140, 3);
            } else if (menuSel >= 7 && menuSel <= 12) {
                n4 = 0;
                switch (menuSel) {
                    case 7: {
                        n4 = 1;
                        break;
                    }
                    case 8: {
                        n4 = 2;
                        break;
                    }
                    case 9: {
                        n4 = 4;
                        break;
                    }
                    case 10: {
                        n4 = 8;
                        break;
                    }
                    case 11: {
                        n4 = 16;
                        break;
                    }
                    case 12: {
                        n4 = 64;
                    }
                }
                // endLevel sets bits 2 to 64 for levels 0 to 4, so finishing level 0 unlocks page
                // 8.
                if ((GameObject.unlockFlags & n4) == 0) {
                    panelOk = false;
                } else {
                    backGfx.setColor(0xFFFFFF);
                    drawMultiline(backGfx, getString(1, 63 + menuSel - 7), 88, 140, 3);
                }
            }
            if (!panelOk) {
                backGfx.setColor(0xFFFFFF);
                drawMultiline(backGfx, getString(1, 69), 88, 140, 3);
            }
            // Single-page mode has a fixed header (string 70) and only the left label 37; list
            // mode shows the page counter and arrows.
            if (menuFirst == menuLast) {
                backGfx.setColor(0xFFFFFF);
                drawText(backGfx, getString(1, 70), 88, 30, 17);
                drawLabels(backGfx, 42, 37);
            } else {
                drawPageNumber();
            }
        }
        gfx.drawImage(backBuffer, 0, 0, 20);
        setScreenClip(0, 48, 176, 172);
        if (inTask && panelOk) {
            // The animated objects are clipped to the inside of the frame, which starts at 22, 19.
            setScreenClip(23, 20, 130, 90);
            drawTasks();
            setScreenClip(0, 0, 176, 220);
        }
    }

    /**
     * Text pages, strings 47 + menuSel; menu item 22 sets pages 0 to 2, which gives strings 47 to
     * 49. Left and right wrap around, and 0x8000 goes back.
     */
    private static final void drawTextPages() {
        ++stepCounter;
        if ((keysNewlyPressed & 0x8000) != 0) {
            playSound(2);
            popState();
            redrawFlags = -1;
            return;
        }
        if ((keysNewlyPressed & 0x1010) != 0) {
            playSound(-2);
            if (--menuSel < menuFirst) {
                menuSel = menuLast;
            }
            stepCounter = 1;
        } else if ((keysNewlyPressed & 0x2040) != 0) {
            playSound(-2);
            if (++menuSel > menuLast) {
                menuSel = menuFirst;
            }
            stepCounter = 1;
        }
        if (stepCounter == 1) {
            setBufferClip(0, 0, 176, 220);
            backGfx.setColor(-16777216);
            backGfx.fillRect(0, 0, 176, 220);
            backGfx.setColor(0xFFFFFF);
            drawMultiline(backGfx, getString(1, 47 + menuSel), 88, 2, 17);
            drawPageNumber();
        }
        gfx.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Prints the page as position over count within the range: page 8 of 7 to 12 prints "2 / 6".
     */
    private static final void drawPageNumber() {
        setBufferClip(0, 0, 176, 220);
        sceneSprites[6].drawFrame(backGfx, 4, 68, 210, 0, 0, 0);
        sceneSprites[6].drawFrame(backGfx, 0, 108, 210, 0, 0, 0);
        backGfx.setColor(0xFFFFFF);
        drawText(backGfx, "" + (menuSel - menuFirst + 1) + " / " + (menuLast - menuFirst + 1), 88, 200, 33);
        drawLabels(backGfx, 34, 42);
    }

    /**
     * Fire and both soft-key masks (0x14020) step forward and stop at the last page, where the
     * left label disappears. Key 0x8000 still goes back first.
     */
    private static final void drawAbout() {
        ++stepCounter;
        if ((keysNewlyPressed & 0x8000) != 0) {
            playSound(2);
            popState();
            redrawFlags = -1;
            return;
        }
        if ((keysNewlyPressed & 0x14020) != 0) {
            playSound(2);
            if (++menuSel > menuLast) {
                menuSel = menuLast;
            }
            stepCounter = 1;
        }
        if (stepCounter == 1) {
            setBufferClip(0, 0, 176, 220);
            backGfx.setColor(-16777216);
            backGfx.fillRect(0, 0, 176, 220);
            backGfx.setColor(0xFFFFFF);
            drawMultiline(backGfx, getString(1, 74 + menuSel), 88, 2, 17);
            if (menuSel == 0) {
                drawText(backGfx, cMIDlet.instance.getAppProperty(versionKey), 113, 43, 17);
            }
            drawLabels(backGfx, 41, menuSel < menuLast ? 37 : 42);
        }
        gfx.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * n2 is the highest level that can be picked, unlockedLevels - 1 because unlockedLevels is at
     * most 8. With unlockedLevels 3, levels 0 to 2 can be picked and rows 3 to 7 show string 9.
     * selectedLevel is clamped into that range only on the first frame.
     */
    private static final void drawLevelChooser() {
        int n = 0;
        int n2 = 8;
        if (8 > unlockedLevels - 1) {
            n2 = unlockedLevels - 1;
        }
        if (stepCounter == 0) {
            if (selectedLevel < 0) {
                selectedLevel = 0;
            }
            if (selectedLevel > n2) {
                selectedLevel = n2;
            }
        }
        // Starting a level sets savedLevel to -1, so the resetLevel in drawLevelStart always
        // throws away an old checkpoint. Only "continue" (action 9) keeps one.
        if ((keysNewlyPressed & 0x14020) != 0) {
            playSound(2);
            pushState();
            savedLevel = -1;
            screenState = 15;
            return;
        }
        if ((keysNewlyPressed & 0x8000) != 0) {
            playSound(2);
            popState();
            return;
        }
        if ((keysNewlyPressed & 0x404) != 0) {
            playSound(-2);
            if (--selectedLevel < 0) {
                selectedLevel = n2;
            }
        }
        if ((keysNewlyPressed & 0x900) != 0) {
            playSound(-2);
            if (++selectedLevel > n2) {
                selectedLevel = 0;
            }
        }
        // stepCounter is advanced here rather than at the top, so keys are read before the
        // first-frame drawing.
        if (++stepCounter == 1) {
            setBufferClip(0, 0, 176, 220);
            backGfx.setColor(0);
            backGfx.fillRect(0, 0, 176, 220);
            backGfx.setColor(0xFFFFFF);
            drawText(backGfx, getString(1, 0), 88, 2, 17);
            menuSprites[2].drawFrame(backGfx, 2, 88, 24, 0, 0, 0);
            menuSprites[2].drawFrame(backGfx, 0, 88, 28, 0, 0, 0);
            menuSprites[2].drawFrame(backGfx, 1, 88, 220, 0, 0, 0);
            for (int i = 0; i < 8; ++i) {
                backGfx.setColor(0xFFFFFF);
                if (i + n > n2) {
                    drawText(backGfx, getString(1, 9), 88, 40 + 20 * i, 17);
                    continue;
                }
                drawText(backGfx, getString(1, 1 + i), 88, 40 + 20 * i, 17);
            }
        }
        gfx.drawImage(backBuffer, 0, 0, 20);
        menuSprites[2].drawFrame(gfx, 2, 88, 40 + 20 * selectedLevel + 7, 0, 0, 0);
        menuSprites[2].drawFrame(gfx, 2, 88, 40 + 20 * selectedLevel + 9, 0, 0, 0);
        gfx.setColor(frameTick / 5 % 2 == 0 ? 0xFFFFFF : 8947848);
        drawText(gfx, getString(1, 1 + selectedLevel), 88, 40 + 20 * selectedLevel, 17);
        drawLabels(gfx, 34, 35);
    }

    /**
     * Frame 1 frees the previous level. Frame 2 loads and parses the new one and saves the record
     * while the title text is shown. From frame 3 a blinking prompt waits, and any held key enters
     * play. resetLevel keeps the checkpoint when savedLevel still equals selectedLevel.
     */
    private static final void drawLevelStart() {
        ++stepCounter;
        if (stepCounter == 1) {
            resetLevel();
            System.gc();
        }
        if (stepCounter == 1 || redrawFlags != 0) {
            setScreenClip(0, 0, 176, 220);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 176, 220);
            gfx.setColor(0xFFFFFF);
            drawText(gfx, getString(1, 43), 136, 200, 40);
            gfx.setColor(0xFFFFFF);
            drawText(gfx, getString(1, 1 + selectedLevel), 88, 110, 3);
        }
        if (stepCounter == 2) {
            frameStart = System.currentTimeMillis();
            loadLevel(0 + selectedLevel);
            resetFlags(2);
            persistRecords(true);
            resetInput(10);
        }
        if (stepCounter > 2) {
            gfx.setColor(-16777216);
            gfx.fillRect(0, 200, 176, 20);
            if (stepCounter % 8 > 4) {
                gfx.setColor(0xFFFFFF);
                drawText(gfx, getString(1, 85), 88, 200, 33);
            }
            if (keysHeld != 0) {
                resetFlags(4);
            }
        }
    }

    /**
     * Bit 1 clears the checkpoint and all objects. Bit 2 parses the level again and zeroes the
     * score counters. Bit 4 blocks keys for 10 frames, forces a full redraw and switches to play.
     * The bits run in that order, so 255 does all three.
     */
    private static final void resetFlags(int n) {
        if ((n & 1) != 0) {
            clearCheckpoint();
            clearObjects();
        }
        if ((n & 2) != 0) {
            parseLevel();
            hintsUsed = 0;
            extraMoves = 0;
            combo = 0;
            timeTicks = 0;
        }
        if ((n & 4) != 0) {
            resetInput(10);
            viewDirty = true;
            clearScreen = true;
            screenState = 16;
        }
    }

    /**
     * Order matters here. updateEnvironment may end the level and change screenState, so the frame
     * stops before drawing. Camera and scroll run before the HUD so the HUD is drawn on top, and
     * objects are animated after the draw.
     */
    private static final void drawPlayField() {
        if (!inTask && endState == 0 && (keysNewlyPressed & 0x10000) != 0) {
            playSound(2);
            pushState();
            screenState = 17;
            openLayout(5, 1);
            redrawFlags = -1;
            return;
        }
        updateEnvironment();
        if (screenState != 16) {
            return;
        }
        updateCamera();
        updateScroll();
        if (inTask) {
            drawSceneBars();
        } else {
            drawHud();
            if (endState == 0) {
                ++timeTicks;
            }
        }
        updateObjects();
        if (clearScreen) {
            clearScreen = false;
            gfx.setColor(0);
            gfx.fillRect(0, 0, 176, 220);
            dirtyFlags = -1;
        }
        // The hero in state 9 with its animation finished ends the attempt and shows the retry
        // panel.
        if (endState == 0 && hero.state == 9 && hero.isAnimationDone()) {
            endState = 1;
            playSound(-2);
        }
        if (endState == 1) {
            gfx.setColor(0);
            gfx.fillRect(0, 156, 176, 64);
            gfx.setColor(7829367);
            gfx.drawLine(0, 155, 176, 155);
            gfx.setColor(10855762);
            gfx.drawLine(0, 154, 176, 154);
            gfx.setColor(0xFFFFFF);
            drawMultiline(gfx, getString(1, 46), 88, 166, 3);
            drawLabels(gfx, 27, 40);
            // Key 0x8000 quits as menu action 27 does.
            if ((keysNewlyPressed & 0x8000) != 0) {
                playSound(2);
                resetInput(10);
                resetLevel();
                popState();
                if (selectedLevel == 9 && screenState == 12) {
                    popState();
                }
                showMessage(getString(1, 45), 0L, screenState);
                return;
            }
            // Fire or either soft key retries. Objects are rebuilt from the level data, but the
            // checkpoint stays, so the hero starts at its respawn point and removed objects stay
            // removed.
            if ((keysNewlyPressed & 0x14020) != 0) {
                ++hintsUsed;
                clearObjects();
                parseLevel();
                resetFlags(4);
                if (selectedLevel == 7 && hintsUsed == 2) {
                    enterTask(1);
                }
            }
        }
    }

    /**
     * Animates only objects within range 1 of the view, except main-list objects with flag
     * 0x40000000, which always animate.
     */
    private static final void updateObjects() {
        int i;
        for (i = 0; i < layer0Count; i++) {
            if (!layer0Objs[i].isInRange(1)) continue;
            layer0Objs[i].animate();
        }
        for (i = 0; i < mainObjCount; i++) {
            if ((mainObjList[i].flags & 0x40000000) == 0 && !mainObjList[i].isInRange(1)) continue;
            mainObjList[i].animate();
        }
        for (i = 0; i < layer3Count; i++) {
            if (!layer3Objs[i].isInRange(1)) continue;
            layer3Objs[i].animate();
        }
    }

    /**
     * The first frame, or a redraw request, draws the playfield and HUD once under the panel.
     * drawHud fills the area below the top bar when screenState is 17. The items then go into
     * backBuffer at the panel. viewDirty and dirtyFlags -1 make play redraw everything when the
     * menu closes.
     */
    private static final void drawInGameMenu() {
        ++stepCounter;
        if (stepCounter == 1 || redrawFlags != 0) {
            System.gc();
            if (redrawFlags != 0) {
                redrawFlags = 0;
                updateScroll();
                redrawFlags |= 1;
                redrawFlags |= 2;
                if (inTask) {
                    drawSceneBars();
                } else {
                    drawHud();
                }
                redrawFlags = 0;
            }
            backGfx.setColor(0);
            backGfx.fillRect(43, 50, 90, 128);
            drawLayout(backGfx, 54);
            drawLabels(gfx, currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1]);
            viewDirty = true;
            dirtyFlags = -1;
        }
        setScreenClip(43, 50, 90, 128);
        gfx.drawImage(backBuffer, 0, 0, 20);
        drawCursor(gfx, 54);
        gfx.setColor(10855762);
        gfx.drawRect(43, 50, 90, 128);
        gfx.drawRect(41, 48, 94, 132);
        gfx.setColor(8553025);
        gfx.drawLine(42, 180, 135, 180);
        gfx.drawLine(135, 49, 135, 179);
        gfx.setColor(0);
        gfx.drawLine(42, 181, 136, 181);
        gfx.drawLine(136, 49, 136, 180);
        gfx.setColor(2562574);
        gfx.drawLine(43, 182, 137, 182);
        gfx.drawLine(137, 50, 137, 181);
        handleMenuInput();
    }

    /**
     * Sets the unlock bit for levels 0 to 4 (2, 4, 8, 16, 64), so their help pages open, saves it,
     * and starts the story screen. Any running task is ended first so its flags are cleared.
     */
    private static final void endLevel(int n) {
        if (inTask) {
            exitTask();
        }
        int n2 = 0;
        switch (selectedLevel) {
            case 0: {
                n2 = 2;
                break;
            }
            case 1: {
                n2 = 4;
                break;
            }
            case 2: {
                n2 = 8;
                break;
            }
            case 3: {
                n2 = 16;
                break;
            }
            case 4: {
                n2 = 64;
            }
        }
        GameObject.unlockFlags |= n2;
        persistRecords(true);
        screenState = 18;
        // stepCounter -1 makes drawStory's first frame step 0.
        stepCounter = -1;
    }

    /**
     * Each story page is drawn over the backBuffer picture. Fire or either soft key moves on, and
     * after the last page the results screen starts. resetLevel frees the level's data before the
     * story is drawn.
     */
    private static final void drawStory() {
        ++stepCounter;
        if (stepCounter == 0) {
            storyPage = 0;
            story = 0;
            storyState = -1;
            // Levels 0, 2, 3, 6 and 7 show storyPageCount pages starting at string storyFirstString;
            // story 3 shows strings 19 to 24. Other levels go straight to results.
            switch (selectedLevel) {
                case 0: {
                    storyState = 0;
                    story = 0;
                    break;
                }
                case 2: {
                    storyState = 0;
                    story = 1;
                    break;
                }
                case 3: {
                    storyState = 0;
                    story = 2;
                    break;
                }
                case 6: {
                    storyState = 0;
                    story = 3;
                    break;
                }
                case 7: {
                    storyState = 0;
                    story = 4;
                }
            }
            if (storyState < 0) {
                screenState = 19;
                stepCounter = -1;
                return;
            }
            setBufferClip(0, 0, 176, 220);
            backGfx.setColor(-16777216);
            backGfx.fillRect(0, 0, 176, 220);
            resetLevel();
            menuSprites[2].drawFrame(backGfx, 0, 88, 0, 0, 0, 0);
            menuSprites[2].drawFrame(backGfx, 1, 88, 220, 0, 0, 0);
        }
        if (stepCounter == 1) {
            playSound(0);
        }
        if ((keysNewlyPressed & 0x14020) != 0) {
            if (++storyPage >= storyPageCount[story]) {
                screenState = 19;
                stepCounter = -1;
                return;
            }
            stepCounter = 1;
        }
        if (stepCounter == 1 || redrawFlags != 0) {
            gfx.drawImage(backBuffer, 0, 0, 20);
            gfx.setColor(0xFFFFFF);
            drawMultiline(gfx, getString(1, storyFirstString[story] + storyPage), 88, 80, 17);
            drawLabels(gfx, 42, 37);
        }
    }

    private static final void drawResultRow(Graphics g, int y, String label, int points) {
        drawText(g, label, 15, y, 20);
        drawText(g, "" + points, 161, y, 24);
    }

    private static final void drawResults() {
        ++stepCounter;
        if (stepCounter == 0) {
            // Worked example for level 1 with 3 extra moves, 4 combos, 1200 frames and 1 retry:
            // 2000 + 150 + 400 - 120 - 500 gives 1930. Time counts at most 9990 frames, so its
            // penalty tops out at 999.
            score = 1000 * (1 + selectedLevel) + 50 * extraMoves + 100 * combo - (timeTicks > 9990 ? 9990 : timeTicks) / 10 - 500 * hintsUsed;
            if (score < 1) {
                score = 1;
            }
            newHighScore = false;
            if (score > highScores[selectedLevel]) {
                highScores[selectedLevel] = score;
                newHighScore = true;
                persistRecords(true);
            }
            // Beating a level makes the next one available, never beyond 8 levels.
            if (unlockedLevels <= selectedLevel + 1) {
                unlockedLevels = selectedLevel + 2;
            }
            if (unlockedLevels > 8) {
                unlockedLevels = 8;
            }
            setBufferClip(0, 0, 176, 220);
            backGfx.setColor(0);
            backGfx.fillRect(0, 0, 176, 220);
            menuSprites[2].drawFrame(backGfx, 0, 88, 0, 0, 0, 0);
            menuSprites[2].drawFrame(backGfx, 2, 88, 15, 0, 0, 0);
            backGfx.setColor(0xFFFFFF);
            drawText(backGfx, getString(1, 32), 88, 18, 17);
            drawResultRow(backGfx, 38, getString(1, 33), 1000 * (1 + selectedLevel));
            drawResultRow(backGfx, 58, getString(1, 34) + extraMoves, 50 * extraMoves);
            drawResultRow(backGfx, 78, getString(1, 35) + combo, 100 * combo);
            int n = timeTicks / 10;
            if (n > 999) {
                n = 999;
            }
            drawResultRow(backGfx, 98, getString(1, 36) + n + getString(1, 37), -n);
            drawResultRow(backGfx, 118, getString(1, 38) + hintsUsed, -500 * hintsUsed);
            drawResultRow(backGfx, 138, getString(1, 39), score);
            menuSprites[2].drawFrame(backGfx, 2, 88, 160, 0, 0, 0);
            if (newHighScore) {
                backGfx.setColor(0xFF0000);
                drawText(backGfx, getString(1, 40), 88, 162, 17);
            }
            n = score < goldThresholds[selectedLevel] ? 71 : (score < silverThresholds[selectedLevel] ? 72 : 73);
            drawText(backGfx, getString(1, n), 88, 200, 17);
            drawLabels(backGfx, 42, 37);
            redrawFlags = -1;
            resetInput(10);
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            gfx.drawImage(backBuffer, 0, 0, 20);
        }
        // On confirm, a medal first earned now opens its help page, which then leads on to the
        // next level. Level 7 unwinds to the main menu and shows string 44 until a key, then
        // string 45. Any other level goes straight on to the next one.
        if ((keysNewlyPressed & 0x14020) != 0) {
            int medal = 0;
            int n = 0;
            switch (selectedLevel) {
                case 0: {
                    medal = 2;
                    n = 8;
                    break;
                }
                case 1: {
                    medal = 4;
                    n = 9;
                    break;
                }
                case 2: {
                    medal = 8;
                    n = 10;
                    break;
                }
                case 3: {
                    medal = 16;
                    n = 11;
                    break;
                }
                case 4: {
                    medal = 64;
                    n = 12;
                }
            }
            // A medal already in stars is not shown again.
            if ((stars & medal) != 0) {
                medal = 0;
            }
            stars |= medal;
            persistRecords(true);
            if (medal != 0) {
                openHelpPages(1, n);
                return;
            }
            if (selectedLevel == 7) {
                while (layoutIndex != 1) {
                    popState();
                }
                stepCounter = -1;
                unlockedNext = true;
                showMessage(getString(1, 44), -1L, 6);
                return;
            }
            ++selectedLevel;
            screenState = 15;
            stepCounter = 0;
        }
    }

    // A negative duration waits for a key instead of timing out
    private static final void showMessage(String text, long duration, int next) {
        // The message is drawn on the next frames by screen 20 or 21, which return to next when
        // done.
        message = text;
        messageDuration = duration;
        messageStart = -1L;
        returnState = next;
        if (duration < 0L) {
            screenState = 21;
            redrawFlags = -1;
            return;
        }
        screenState = 20;
        redrawFlags = 1;
    }

    /**
     * Fills the band from y n to n2 across the screen and draws dark lines on both edges.
     */
    private static final void fillBar(int n, int n2) {
        gfx.setColor(-61167);
        gfx.fillRect(0, n, 176, n2 - n);
        gfx.setColor(-16777216);
        gfx.drawLine(0, n, 176, n);
        gfx.drawLine(0, n2, 176, n2);
    }

    /**
     * The first frame covers the screen with a dotted pattern of short diagonals every 2 pixels.
     * The text band is drawn whenever bit 1 is set. The screen ends when messageDuration has
     * passed since the first frame, or on a key once 10 s have passed. With duration 0 it ends on
     * the first frame, right after drawing the text once.
     */
    private static final void drawMessageScreen() {
        if ((redrawFlags & 2) != 0) {
            redrawFlags &= -3;
            gfx.setColor(0);
            gfx.fillRect(0, 0, 176, 220);
        }
        if (messageStart < 0L) {
            gfx.setColor(11154227);
            for (int i = 0; i < 220; i += 2) {
                for (int j = 0; j < 176; j += 2) {
                    gfx.drawLine(j, i, j + 1, i + 1);
                }
            }
        }
        if ((redrawFlags & 1) != 0) {
            redrawFlags &= -2;
            // The band is 80 pixels plus one line height tall, centred on y 110.
            fillBar(110 - SpriteSheet.lineHeight / 2 - 40, 110 + SpriteSheet.lineHeight / 2 + 40);
            gfx.setColor(0xFFFFFF);
            drawMultiline(gfx, message, 88, 110, 3);
        }
        long time = System.currentTimeMillis();
        if (messageStart < 0L) {
            messageStart = time;
        }
        if (keysNewlyPressed != 0 && time - messageStart >= 10000L || time - messageStart >= messageDuration) {
            screenState = returnState;
            redrawFlags = -1;
        }
    }

    /**
     * Draws once per redraw request into backBuffer and waits for fire or a soft key. When
     * unlockedNext is set, a 1000 ms message with string 45 follows on the same return screen.
     */
    private static final void drawMessageWait() {
        if (redrawFlags != 0) {
            setBufferClip(0, 0, 176, 220);
            backGfx.setColor(-16777216);
            backGfx.fillRect(0, 0, 176, 220);
            menuSprites[2].drawFrame(backGfx, 0, 88, 0, 0, 0, 0);
            menuSprites[2].drawFrame(backGfx, 1, 88, 220, 0, 0, 0);
            backGfx.setColor(0xFF0000);
            drawMultiline(backGfx, message, 88, 110, 3);
            drawLabels(backGfx, 42, 37);
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            gfx.drawImage(backBuffer, 0, 0, 20);
        }
        if ((keysNewlyPressed & 0x14020) != 0) {
            playSound(2);
            screenState = returnState;
            redrawFlags = -1;
            if (unlockedNext) {
                unlockedNext = false;
                showMessage(getString(1, 45), 1000L, screenState);
            }
        }
    }

    /**
     * Each banner also counts one combo, which is worth 100 points. playSound(-2) makes no sound.
     */
    public static final void showBanner(int n) {
        ++combo;
        playSound(-2);
        bannerValue = n;
        bannerTimer = 30;
    }

    /**
     * -65536 marks the panel and both bars dirty, so drawHud swaps the panel for the hint or back.
     */
    public static final void showHint(int index) {
        hintIndex = index;
        dirtyFlags |= -65536;
    }

    public static final void clearHint() {
        hintIndex = -1;
        dirtyFlags |= -65536;
    }

    /**
     * Works out what changed, then redraws only those parts, and clears dirtyFlags at the end.
     * Health maps onto 124 pixels: health 50 gives 62. A change flashes for 5 or 6 frames, chosen
     * by the current timer's parity so a restart keeps the on/off rhythm. The second bar flashes
     * only on changes over 4 pixels.
     */
    private static final void drawHud() {
        if (bannerTimer > 0) {
            --bannerTimer;
        } else {
            bannerValue = -1;
        }
        if (lastBanner != bannerValue) {
            dirtyFlags |= 3;
        }
        int healthBar;
        if ((healthBar = hero.health * 124 / 100) < 0) {
            healthBar = 0;
        }
        if (healthBar > 124) {
            healthBar = 124;
        }
        if (lastBarX != healthBar) {
            dirtyFlags |= 131072;
            if (lastBarX >= 0) {
                barAnimTimer = (barAnimTimer & 1) != 0 ? 5 : 6;
                barAnimFrom = 0;
                barAnimTo = healthBar;
            }
        }
        if (barAnimTimer > 0) {
            --barAnimTimer;
            dirtyFlags |= 131072;
        }
        int energyBar = hero.params[5] * 124 / 100;
        if (energyBar < 0) {
            energyBar = 0;
        }
        if (energyBar > 124) {
            energyBar = 124;
        }
        if (lastBar2 != energyBar) {
            dirtyFlags |= 262144;
            if (lastBar2 >= 0 && Math.abs(lastBar2 - energyBar) > 4) {
                bar2AnimTimer = (bar2AnimTimer & 1) != 0 ? 5 : 6;
                bar2From = 0;
                bar2To = energyBar;
            }
        }
        if (bar2AnimTimer > 0) {
            --bar2AnimTimer;
            dirtyFlags |= 262144;
        }
        if (lastPlayerType != GameObject.indicatorOn) {
            dirtyFlags |= 524288;
        }
        setScreenClip(0, 0, 176, 220);
        if (shakeState != 0) {
            // With amount 4 the top band covers y 23 to 47 and the bottom band starts at 206 - 24,
            // which is 182.
            if (shakeState == 1) {
                ++shakeAmount;
                if (shakeAmount >= 4) {
                    shakeState = 2;
                }
            }
            if (shakeState == 3) {
                --shakeAmount;
                if (shakeAmount <= 0) {
                    shakeState = 0;
                    dirtyFlags |= -65536;
                }
            }
            if (shakeAmount > 0) {
                int n3 = shakeAmount * 6;
                int n4 = 206 - n3;
                gfx.setColor(0);
                gfx.fillRect(0, 23, 176, n3);
                if (hintIndex >= 0) {
                    // With a hint, the bottom bar stops at y 156, where the panel starts. At
                    // amount 4 it would start at 182, so nothing is drawn.
                    n3 = 156 - n4;
                }
                if (n3 > 0) {
                    gfx.fillRect(0, n4, 176, n3);
                }
            }
        }
        SpriteSheet sprites = menuSprites[1];
        if ((dirtyFlags & 1) != 0) {
            sprites.drawFrame(gfx, 1, 64, 0, 0, 0, 0);
        }
        // A slot shows items[i] only up to GameObject.lastItemIndex and is empty otherwise. It is
        // repainted only when its item differs from hudCache, or after a full top-bar redraw.
        for (int i = 0; i < 3; i++) {
            int item = 0;
            if (GameObject.lastItemIndex >= i) {
                item = GameObject.items[i];
            }
            if ((dirtyFlags & 1) != 0) {
                hudCache[i] = -1;
            }
            if (item == hudCache[i]) continue;
            sprites.drawPiece(gfx, 1, 3 + i * 16, 0, 0);
            SpriteSheet sprites2 = sceneSprites[6];
            switch (item) {
                case 1: {
                    item = -1;
                    // Item 1 cycles frames 0, 1, 2, 1 with frameTick % 4. It is cached as -1 so it
                    // is redrawn every frame.
                    int frame = frameTick % 4;
                    if (frame > 2) {
                        frame = 4 - frame;
                    }
                    sceneSprites[12].drawFrame(gfx, frame, 12 + i * 16, 8, 0, 0, 0);
                    break;
                }
                case 2: {
                    sprites2.drawFrame(gfx, 2, 12 + i * 16, 8, 0, 0, 0);
                    break;
                }
                case 4: {
                    sprites2.drawFrame(gfx, 4, 12 + i * 16, 8, 0, 0, 0);
                    break;
                }
                case 5: {
                    sprites2.drawFrame(gfx, 8, 12 + i * 16, 8, 0, 0, 0);
                    break;
                }
                case 6: {
                    sprites2.drawFrame(gfx, 0, 12 + i * 16, 8, 0, 0, 0);
                    break;
                }
                case 8: {
                    sprites2.drawFrame(gfx, 6, 12 + i * 16, 8, 0, 0, 0);
                    break;
                }
                case 9: {
                    sprites2.drawFrame(gfx, 3, 12 + i * 16, 8, 0, 0, 0);
                    break;
                }
                case 10: {
                    sprites2.drawFrame(gfx, 1, 12 + i * 16, 8, 0, 0, 0);
                    break;
                }
            }
            hudCache[i] = item;
        }
        if ((dirtyFlags & 2) != 0) {
            // A full top-bar redraw already covers the banner area; otherwise the 40 by 11 area at
            // 103, 0 is cleared before new text.
            if ((dirtyFlags & 1) == 0) {
                gfx.setColor(2826511);
                gfx.fillRect(103, 0, 40, 11);
            }
            if (bannerValue >= 0) {
                gfx.setColor(10855762);
                drawText(gfx, getString(1, bannerValue), 113, 2, 17);
            }
            lastBanner = bannerValue;
        }
        sprites.drawFrame(gfx, 0, 63, 0, 0, 0, 0);
        // The hint panel replaces the bars. The bars are drawn only when no hint is shown, from x
        // 40 to 40 + length with the rest in a darker colour up to x 164.
        if (hintIndex >= 0) {
            if ((dirtyFlags & 65536) != 0) {
                gfx.setColor(2826511);
                gfx.fillRect(0, 156, 176, 64);
                gfx.setColor(6112796);
                gfx.drawLine(0, 157, 176, 157);
                gfx.setColor(10855762);
                gfx.drawLine(0, 156, 176, 156);
                gfx.setColor(0xFFFFFF);
                drawMultiline(gfx, getString(3, hintIndex), 88, 178, 3);
                sprites.drawPiece(gfx, 12, 1, 215, 0);
            }
        } else {
            if ((dirtyFlags & 65536) != 0) {
                sprites.drawFrame(gfx, 3, 64, 220, 0, 0, 0);
            }
            if (screenState == 17) {
                sprites.drawPiece(gfx, 11, 1, 215, 0);
            }
            if ((dirtyFlags & 131072) != 0) {
                if (healthBar > 0) {
                    gfx.setColor(12255232);
                    gfx.drawLine(40, 210, 40 + healthBar, 210);
                    gfx.setColor(16056320);
                    gfx.drawLine(40, 211, 40 + healthBar, 211);
                }
                gfx.setColor(5177344);
                gfx.drawLine(40 + healthBar, 210, 164, 210);
                gfx.setColor(8781824);
                gfx.drawLine(40 + healthBar, 211, 164, 211);
                if (barAnimTimer % 2 == 1) {
                    gfx.setColor(13421772);
                    gfx.drawLine(40 + barAnimFrom, 210, 40 + barAnimTo + 0, 210);
                    gfx.setColor(0xFFFFFF);
                    gfx.drawLine(40 + barAnimFrom, 211, 40 + barAnimTo + 0, 211);
                }
                lastBarX = healthBar;
            }
            if ((dirtyFlags & 262144) != 0) {
                if (energyBar > 0) {
                    gfx.setColor(47093);
                    gfx.drawLine(40, 214, 40 + energyBar, 214);
                    gfx.setColor(36027);
                    gfx.drawLine(40, 215, 40 + energyBar, 215);
                }
                gfx.setColor(18822);
                gfx.drawLine(40 + energyBar, 214, 164, 214);
                gfx.setColor(11087);
                gfx.drawLine(40 + energyBar, 215, 164, 215);
                if (bar2AnimTimer % 2 == 1) {
                    gfx.setColor(13421772);
                    gfx.drawLine(40 + bar2From, 214, 40 + bar2To + 0, 214);
                    gfx.setColor(0xFFFFFF);
                    gfx.drawLine(40 + bar2From, 215, 40 + bar2To + 0, 215);
                }
                lastBar2 = energyBar;
            }
            sprites.drawFrame(gfx, 2, 64, 220, 0, 0, 0);
        }
        // Screen 17 needs the play area covered so the in-game menu panel sits on a plain
        // background.
        if (screenState == 17) {
            gfx.setColor(2826511);
            gfx.setClip(0, 23, 176, 197);
            gfx.fillRect(0, 23, 176, 197);
            menuSprites[2].drawFrame(gfx, 0, 88, 24, 0, 0, 0);
            menuSprites[2].drawFrame(gfx, 1, 88, 220, 0, 0, 0);
        }
        dirtyFlags = 0;
    }

    /**
     * Writes s little-endian at n and returns the next free offset.
     */
    private static final int writeShort(byte[] data, int n, short s) {
        data[n++] = (byte)(s & 255);
        data[n++] = (byte)(s >>> 8 & 255);
        return n;
    }

    /**
     * Writes n2 little-endian at n and returns the next free offset.
     */
    private static final int writeInt(byte[] data, int n, int n2) {
        data[n++] = (byte)(n2 & 255);
        data[n++] = (byte)(n2 >>> 8 & 255);
        data[n++] = (byte)(n2 >>> 16 & 255);
        data[n++] = (byte)(n2 >>> 24 & 255);
        return n;
    }

    /**
     * Reads two bytes little-endian as a signed short, so bit 15 comes back negative.
     */
    private static final short readShort(byte[] data, int n) {
        return (short)((data[n++] & 255) | (data[n] & 255) << 8);
    }

    /**
     * Reads four bytes little-endian into an int.
     */
    private static final int readInt(byte[] data, int n) {
        return (data[n++] & 255) | (data[n++] & 255) << 8 | (data[n++] & 255) << 16 | (data[n] & 255) << 24;
    }

    /**
     * Keeps one record. Saving rewrites the first record found, or adds one if there is none. The
     * layout is music, hints and vibrate as one byte each, unlockFlags and stars as shorts,
     * unlockedLevels and selectedLevel as bytes, then eight ints of scores. That fills 41 of the
     * 57 bytes, and the rest stay zero. Loading with no record leaves every field as it was.
     */
    private static final void persistRecords(boolean save) {
        RecordStore recordStore = null;
        try {
            RecordEnumeration recordEnumeration;
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            if (save) {
                byte[] record = new byte[57];
                int n = 0;
                record[n++] = musicOn ? (byte)1 : (byte)0;
                record[n++] = hintsOn ? (byte)1 : (byte)0;
                record[n++] = vibrateOn ? (byte)1 : (byte)0;
                n = writeShort(record, n, (short)GameObject.unlockFlags);
                n = writeShort(record, n, (short)stars);
                record[n++] = (byte)unlockedLevels;
                record[n++] = (byte)selectedLevel;
                for (int i = 0; i < 8; i++) {
                    n = writeInt(record, n, highScores[i]);
                }
                if (recordEnumeration.hasNextElement()) {
                    recordStore.setRecord(recordEnumeration.nextRecordId(), record, 0, record.length);
                } else {
                    recordStore.addRecord(record, 0, record.length);
                }
            } else if (recordEnumeration.hasNextElement()) {
                byte[] record = recordStore.getRecord(recordEnumeration.nextRecordId());
                int n = 0;
                musicOn = record[n++] != 0;
                hintsOn = record[n++] != 0;
                vibrateOn = record[n++] != 0;
                GameObject.unlockFlags = readShort(record, n);
                n += 2;
                stars = readShort(record, n);
                n += 2;
                unlockedLevels = record[n++] & 255;
                selectedLevel = record[n++] & 255;
                for (int i = 0; i < 8; i++) {
                    highScores[i] = readInt(record, n);
                    n += 4;
                }
            }
            recordEnumeration.destroy();
        }
        catch (Exception exception) {
        }
        // Runs after both saving and loading, so unlockedLevels is always between 1 and 8
        // afterwards.
        if (unlockedLevels < 1) {
            unlockedLevels = 1;
        }
        if (unlockedLevels > 8) {
            unlockedLevels = 8;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception exception) {
        }
        System.gc();
    }

    /**
     * Layer -1 goes to tempObjs, 0 to layer0Objs, 3 to layer3Objs, and anything else to the main
     * list. The main list also feeds guardObjs, sandCount and checkpointObjs by kind. When a list
     * is full the object is not added anywhere. Objects added outside parsing get id -1, so
     * removing them is not recorded for checkpoints.
     */
    public static final void addObject(GameObject obj) {
        if (parsing) {
            obj.id = objectCounter++;
            // objects removed before the checkpoint are not spawned again
            for (int i = 0; i < savedIdsLen; i++) {
                if (obj.id != savedIds[i]) continue;
                return;
            }
        } else {
            obj.id = -1;
        }
        if (obj.layer == -1) {
            if (tempCount < 48) {
                tempObjs[tempCount] = obj;
                ++tempCount;
                return;
            }
        } else if (obj.layer == 0) {
            if (layer0Count < 48) {
                layer0Objs[layer0Count] = obj;
                ++layer0Count;
                return;
            }
        } else if (obj.layer == 3) {
            if (layer3Count < 128) {
                layer3Objs[layer3Count] = obj;
                ++layer3Count;
                return;
            }
        } else if (mainObjCount < 128) {
            mainObjList[mainObjCount] = obj;
            ++mainObjCount;
            if (obj.kind == 458754) {
                guardObjs[guardCount] = obj;
                ++guardCount;
            }
            if (obj.kind == 196621) {
                ++sandCount;
            }
            if (obj.kind == 10) {
                checkpointObjs[checkpointCount] = obj;
                ++checkpointCount;
            }
        }
    }

    /**
     * Records the id of a removed parsed object for checkpoint replay, up to 128 ids. guardObjs
     * and checkpointObjs remove by moving the last entry into the gap, so their order changes. The
     * layer lists shift entries down, which keeps drawing order.
     */
    public static final void removeObject(GameObject obj) {
        if (obj == null) {
            return;
        }
        if (obj.id != -1 && savedIdsCount < objIds.length) {
            objIds[savedIdsCount++] = obj.id;
        }
        if (obj.layer == -1) {
            tempCount = removeFrom(obj, tempObjs, tempCount);
            return;
        }
        if (obj.layer == 0) {
            layer0Count = removeFrom(obj, layer0Objs, layer0Count);
            return;
        }
        if (obj.layer == 3) {
            layer3Count = removeFrom(obj, layer3Objs, layer3Count);
            return;
        }
        int i;
        if (obj.kind == 458754) {
            for (i = 0; i < guardCount; i++) {
                if (guardObjs[i] != obj) continue;
                guardObjs[i] = guardObjs[guardCount - 1];
                guardObjs[guardCount - 1] = null;
                --guardCount;
                break;
            }
        }
        if (obj.kind == 196621) {
            --sandCount;
        }
        if (obj.kind == 10) {
            for (i = 0; i < checkpointCount; i++) {
                if (checkpointObjs[i] != obj) continue;
                checkpointObjs[i] = checkpointObjs[checkpointCount - 1];
                checkpointObjs[checkpointCount - 1] = null;
                --checkpointCount;
                break;
            }
        }
        mainObjCount = removeFrom(obj, mainObjList, mainObjCount);
    }

    /**
     * Removes every copy of obj, shifting later entries down and nulling the freed end, and
     * returns the new count. For [A, B, A] with n 3, removing A leaves [B] and returns 1. The --i
     * checks the entry that moved into the gap.
     */
    public static final int removeFrom(GameObject obj, GameObject[] list, int n) {
        for (int i = 0; i < n; i++) {
            if (list[i] != obj) continue;
            list[i] = null;
            for (int j = i + 1; j < n; j++) {
                list[j - 1] = list[j];
            }
            --n;
            list[n] = null;
            --i;
        }
        return n;
    }

    /**
     * Frees every per-level table and bank 3. The checkpoint is cleared only when it belongs to
     * another level, which lets "continue" and retries keep it.
     */
    private static final void resetLevel() {
        camera.x = 0;
        camera.y = 0;
        viewX = 0;
        viewY = 0;
        tileIds = null;
        tileIndexMap = null;
        maskTileIds = null;
        maskIndexMap = null;
        tileImageIdx = null;
        tileTypes = null;
        tileKeys = null;
        tileImages = null;
        scriptData = null;
        levelObjects = null;
        releaseBank(3);
        levelNo = -1;
        if (savedLevel != selectedLevel) {
            clearCheckpoint();
        }
        System.gc();
        clearObjects();
    }

    /**
     * Clears all six object lists up to their full sizes and then resets the per-attempt state.
     */
    private static final void clearObjects() {
        int i;
        for (i = 0; i < 48; i++) {
            tempObjs[i] = null;
        }
        tempCount = 0;
        for (i = 0; i < 48; i++) {
            layer0Objs[i] = null;
        }
        layer0Count = 0;
        for (i = 0; i < 128; i++) {
            mainObjList[i] = null;
        }
        mainObjCount = 0;
        for (i = 0; i < 128; i++) {
            layer3Objs[i] = null;
        }
        layer3Count = 0;
        for (i = 0; i < 128; i++) {
            guardObjs[i] = null;
        }
        guardCount = 0;
        sandCount = 0;
        for (i = 0; i < 128; i++) {
            checkpointObjs[i] = null;
        }
        checkpointCount = 0;
        resetState();
    }

    /**
     * Puts play back to its starting mode: no end panel, normal speed, hero-following camera, no
     * shake, no task, banner, caption or hint, and a full redraw.
     */
    private static final void resetState() {
        endState = 0;
        gameSpeed = 1;
        cameraTarget = null;
        shakeAmount = 0;
        shakeState = 0;
        dirtyFlags = -1;
        viewDirty = true;
        pendingReset = false;
        inTask = false;
        bannerTimer = 0;
        bannerValue = -1;
        captionIndex = -1;
        hintIndex = -1;
        autoCamera = false;
        System.gc();
    }

    /**
     * Each pack is loaded, its entries taken and the table cleared before the next, so only one
     * pack is in memory at a time. /m gives the cell indices into base ids and /lm the cell
     * indices into mask ids. /l gives the base table, mask table, script, object list and caption
     * bank at levelIdx[n] plus 0, 9, 18, 27 and 36.
     */
    private static final void loadLevel(int n) {
        levelNo = n;
        System.gc();
        loadResource("/m");
        tileIndexMap = getResource(levelIdx[n]);
        clearResources();
        loadResource("/lm");
        maskIndexMap = getResource(levelIdx[n]);
        clearResources();
        loadResource("/l");
        byte[] baseTable = getResource(levelIdx[n]);
        byte[] maskTable = getResource(levelIdx[n] + 9);
        scriptData = getResource(levelIdx[n] + 18);
        levelObjects = getResource(levelIdx[n] + 27);
        loadBank(3, getResource(levelIdx[n] + 36), null);
        clearResources();
        try {
            // Table layout: width, height and id count as single bytes, then that many 16-bit
            // little-endian ids.
            mapW = baseTable[0] & 255;
            mapH = baseTable[1] & 255;
            mapSize = mapW * mapH;
            int count;
            tileIds = new short[count = baseTable[2] & 255];
            int pos = 3;
            for (int i = 0; i < count; i++) {
                tileIds[i] = (short)((baseTable[pos++] & 255) + ((baseTable[pos++] & 255) << 8));
            }
            System.gc();
            maskTileIds = new short[count = maskTable[2] & 255];
            pos = 3;
            for (int i = 0; i < count; i++) {
                maskTileIds[i] = (short)((maskTable[pos++] & 255) + ((maskTable[pos++] & 255) << 8));
            }
            System.gc();
        }
        catch (Exception exception) {
        }
        camera.x = 0;
        camera.y = 0;
        tileSheets = new SpriteSheet[2];
        loadTileSheet(0);
        loadTileSheet(1);
        // The tile sheets must be loaded first, because both the colour maps and the images read
        // them.
        buildColorMaps();
        buildTiles();
    }

    private static final void loadTileSheet(int n) {
        try {
            loadResource("/" + n);
            tileSheets[n] = new SpriteSheet();
            tileSheets[n].load(getResource(0));
            clearResources();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Finds every distinct base and mask pair in the map and counts how many cells use each. The
     * most used pairs move to the front, so the 256-slot cap drops only the rarest pairs. The kept
     * keys are then sorted and turned into images. Each cell is finally matched to its slot by a
     * linear search over the keys.
     */
    private static final void buildTiles() {
        short[] baseIds = new short[mapSize];
        short[] maskIds = new short[mapSize];
        short[] counts = new short[mapSize];
        int n = 0;
        for (int i = 0; i < mapH; i++) {
            for (int j = 0; j < mapW; j++) {
                int cell = j + i * mapW;
                // Each cell has one byte indexing tileIds and one indexing maskTileIds.
                short s = tileIds[tileIndexMap[cell] & 255];
                short s2 = maskTileIds[maskIndexMap[cell] & 255];
                int n3 = -1;
                for (int k = 0; k < n; k++) {
                    if (baseIds[k] != s || maskIds[k] != s2) continue;
                    n3 = k;
                    break;
                }
                if (n3 < 0) {
                    n3 = n;
                    n++;
                    baseIds[n3] = s;
                    maskIds[n3] = s2;
                }
                counts[n3]++;
            }
        }
        // most used combinations first
        for (int i = 0; i < n; i++) {
            int n4 = i;
            for (int k = i; k < n; k++) {
                if (counts[k] <= counts[n4]) continue;
                n4 = k;
            }
            if (n4 == i) continue;
            short s = counts[i];
            counts[i] = counts[n4];
            counts[n4] = s;
            s = baseIds[i];
            baseIds[i] = baseIds[n4];
            baseIds[n4] = s;
            short s2 = maskIds[i];
            maskIds[i] = maskIds[n4];
            maskIds[n4] = s2;
        }
        uniqueTiles = n;
        for (int i = 0; i < n; i++) {
            // Caps uniqueTiles at 256: with 300 pairs it becomes 256, and slots 256 to 299 get no
            // image.
            if (i < 256) continue;
            uniqueTiles = i;
            break;
        }
        try {
            System.gc();
            tileKeys = new int[n];
            for (int i = 0; i < n; i++) {
                // The key mixes both ids; a negative base sign-extends into the mask half, exactly
                // as in the cell lookup below, so the two keys still match.
                tileKeys[i] = baseIds[i] | maskIds[i] << 16;
            }
            System.gc();
            // Only the first uniqueTiles keys are sorted by value. Keys beyond that keep their
            // count order and stay without images.
            for (int i = 0; i < uniqueTiles; i++) {
                int n5 = i;
                for (int k = i; k < uniqueTiles; k++) {
                    if (tileKeys[k] >= tileKeys[n5]) continue;
                    n5 = k;
                }
                if (n5 == i) continue;
                int n7 = tileKeys[i];
                tileKeys[i] = tileKeys[n5];
                tileKeys[n5] = n7;
            }
            tileImages = new Image[n];
        }
        catch (Exception exception) {
        }
        try {
            tileImageIdx = new short[mapSize];
            tileTypes = new byte[n];
            for (int cell = 0; cell < mapSize; cell++) {
                short base = tileIds[tileIndexMap[cell] & 255];
                int key = base | maskTileIds[maskIndexMap[cell] & 255] << 16;
                int slot = -1;
                for (int k = 0; k < n; k++) {
                    if (tileKeys[k] != key) continue;
                    slot = k;
                    // Cell types come from the global tileTypeTable by base id; a negative base
                    // leaves type 0.
                    if (base >= 0) {
                        tileTypes[k] = tileTypeTable[base];
                    }
                    break;
                }
                tileImageIdx[cell] = (short)slot;
            }
            tileIndexMap = null;
            maskIndexMap = null;
            tileIds = null;
            maskTileIds = null;
            System.gc();
        }
        catch (Exception exception) {
        }
        try {
            for (int i = 0; i < uniqueTiles; i++) {
                short temp = (short)(tileKeys[i] & 65535);
                short temp2 = (short)(tileKeys[i] >> 16);
                // A negative base gives no image, and a negative mask is drawn with mask tile 0.
                if (temp < 0) {
                    tileImages[i] = null;
                } else {
                    if (temp2 < 0) {
                        temp2 = 0;
                    }
                    tileImages[i] = buildTileImage(temp, temp2);
                }
            }
            tileKeys = null;
        }
        catch (Exception exception) {
        }
        tileSheets[0] = null;
        tileSheets[1] = null;
        System.gc();
    }

    /**
     * Returns -1 outside the map, 0 for a cell with no slot, and otherwise that cell's slot type.
     * tileAt(-1, 0) is -1.
     */
    public static final int tileAt(int n, int n2) {
        if (n < 0 || n >= mapW || n2 < 0 || n2 >= mapH) {
            return -1;
        }
        short index;
        if ((index = tileImageIdx[n + n2 * mapW]) < 0) {
            return 0;
        }
        return tileTypes[index];
    }

    /**
     * Forgets the respawn point, the replay event, the object snapshot and the removed-id lists,
     * so the next parse starts the level fresh.
     */
    public static final void clearCheckpoint() {
        respawnX = -1;
        respawnY = -1;
        respawnFacingLeft = false;
        checkpointEvent = 0;
        savedObjs = null;
        savedIdsCount = 0;
        savedCount = 0;
        savedIdsLen = 0;
    }

    /**
     * Snapshots every main-list object except kinds 458754, 10 and the hero's kind 262145; those
     * are always rebuilt from the level data. The ids removed so far are copied too, so a reparse
     * leaves them out.
     */
    public static final void saveObjects() {
        savedLevel = selectedLevel;
        savedCount = 0;
        savedObjs = new int[128][];
        System.gc();
        for (int i = 0; i < mainObjCount; i++) {
            if (mainObjList[i].kind == 458754 || mainObjList[i].kind == 10 || mainObjList[i].kind == 262145) continue;
            savedObjs[savedCount] = mainObjList[i].saveState();
            ++savedCount;
        }
        for (int i = 0; i < savedIdsCount; i++) {
            savedIds[i] = objIds[i];
        }
        savedIdsLen = savedIdsCount;
        savedTick = frameTick;
    }

    /**
     * Does nothing unless the snapshot is for the level being played. Each main-list object whose
     * id matches a snapshot takes its saved state back, and the clock returns to the saved frame.
     */
    public static final void restoreObjects() {
        if (savedLevel != selectedLevel) {
            return;
        }
        for (int i = 0; i < savedIdsLen; i++) {
            objIds[i] = savedIds[i];
        }
        savedIdsCount = savedIdsLen;
        for (int i = 0; i < mainObjCount; i++) {
            for (int j = 0; j < savedCount; j++) {
                if (savedObjs[j][0] != mainObjList[i].id) continue;
                mainObjList[i].restoreState(savedObjs[j]);
            }
        }
        frameTick = savedTick;
    }

    public static final void setCheckpoint(int x, int y, boolean facingLeft, int event) {
        // The checkpoint position is stored in 8-bit fixed point. The event is the one parseLevel
        // replays.
        respawnX = x << 8;
        respawnY = y << 8;
        respawnFacingLeft = facingLeft;
        checkpointEvent = event;
        saveObjects();
    }

    /**
     * Each record is a count byte, then that many signed 16-bit values: type, x, y, and up to 14
     * params. Positions come at 10 units per tile and are scaled by 8 / 5 to the 16 used by
     * objects, so 100 becomes 160. Types 2, 3 and 5, and any unknown type, are skipped. Type 0
     * places the hero, taking its first position and facing from the record only when no respawn
     * point is set.
     */
    public static final void parseLevel() {
        objectCounter = 0;
        parsing = true;
        int pos = 0;
        int[] values = new int[17];
        int[] params = new int[14];
        byte[] data = levelObjects;
        levelStarted = 0;
        while (pos < data.length) {
            for (int i = 0; i < 17; i++) {
                values[i] = 0;
            }
            int count = data[pos++] & 255;
            for (int i = 0; i < count; i++) {
                values[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
            int type = values[0];
            int x = values[1] * 8 / 5;
            int y = values[2] * 8 / 5;
            for (int i = 0; i < 14; i++) {
                params[i] = values[i + 3];
            }
            int kind = -1;
            int spriteIndex = -1;
            switch (type) {
                case 0: {
                    levelStarted = 1;
                    if (respawnX == -1 && respawnY == -1) {
                        respawnX = x << 8;
                        respawnY = y << 8;
                        respawnFacingLeft = params[0] != 0;
                    }
                    addObject(hero);
                    hero.place(respawnX, respawnY, respawnFacingLeft);
                    // The camera jumps to the hero here, so the level does not open with a scroll
                    // from the previous position.
                    updateCamera();
                    camera.x = viewX;
                    camera.y = viewY;
                    viewDirty = true;
                    break;
                }
                case 1: {
                    kind = 458754;
                    spriteIndex = 0;
                    break;
                }
                case 4: {
                    kind = 5;
                    spriteIndex = -1;
                    break;
                }
                case 6: {
                    kind = 6;
                    spriteIndex = 2;
                    break;
                }
                case 7: {
                    kind = 131080;
                    spriteIndex = 3;
                    break;
                }
                case 8: {
                    kind = 9;
                    spriteIndex = 8;
                    break;
                }
                case 9: {
                    kind = 10;
                    spriteIndex = 7;
                    break;
                }
                case 10: {
                    kind = 11;
                    spriteIndex = -1;
                    break;
                }
                case 11: {
                    kind = 524304;
                    spriteIndex = -1;
                    break;
                }
                case 12: {
                    kind = 524305;
                    spriteIndex = -1;
                    break;
                }
                case 13: {
                    kind = 524306;
                    spriteIndex = 6;
                    break;
                }
                case 14: {
                    kind = 19;
                    spriteIndex = 6;
                    break;
                }
                case 15: {
                    kind = 196621;
                    spriteIndex = 14;
                    break;
                }
                case 16: {
                    kind = 15;
                    spriteIndex = 13;
                }
            }
            if (kind < 0) continue;
            new GameObject(kind, spriteIndex, x, y, params);
        }
        parsing = false;
        // Must follow the loop: snapshots are matched to the objects by the ids just handed out.
        restoreObjects();
        if (checkpointEvent != 0) {
            handleEvent(checkpointEvent, 1);
        }
        System.gc();
    }

    /**
     * Block index is found by hopping over length-prefixed blocks from byte 1. With lengths 10 and
     * 5, block 1's length sits at 13 and its bytes run from 15 to 20. The camera target starts at
     * the current camera, snapped down to a multiple of 256. For block 0 on levels 0, 2 and 5,
     * mode 8 and then mode 7 run at once, so that task does not wait for the bars to close.
     */
    public static final void enterTask(int index) {
        inTask = true;
        // Mode 14 starts the bar animation in drawSceneBars. runScript runs no commands until
        // the mode falls below 8.
        scriptMode = 14;
        scriptStep = 0;
        scriptStart = 1;
        scriptEnd = (scriptData[scriptStart] & 255) + ((scriptData[scriptStart + 1] & 255) << 8);
        // each script block starts with its 16-bit length
        while (scriptStep < index) {
            scriptStep++;
            scriptStart += 2 + scriptEnd;
            scriptEnd = (scriptData[scriptStart] & 255) + ((scriptData[scriptStart + 1] & 255) << 8);
        }
        scriptStart += 2;
        scriptEnd += scriptStart;
        scriptPos = scriptStart;
        scriptCount = 0;
        scriptWait = 0;
        hero.flags |= 0x20000000;
        camTargetX = camera.x & -256;
        camTargetY = camera.y & -256;
        camStepX = 0;
        camStepY = 0;
        camSteps = 0;
        taskObjs = new GameObject[16];
        scriptVars = new int[32];
        dirtyFlags = -1;
        if (index == 0 && (levelNo == 0 || levelNo == 2 || levelNo == 5)) {
            scriptMode = 8;
            runScript();
            scriptMode = 7;
            runScript();
        }
    }

    /**
     * Calling it twice is harmless; the second call returns at once.
     */
    public static final void exitTask() {
        if (!inTask) {
            return;
        }
        inTask = false;
        captionIndex = -1;
        GameObject.lastItemIndex = -1;
        // This sets bit 31 and clears 0x20000000, 0x800000 and 0x80000 on the hero. It undoes what
        // enterTask and runScript's mode 8 set; guards lose 0x800000 below.
        hero.flags |= Integer.MIN_VALUE;
        hero.flags &= -536870913;
        hero.flags &= -8388609;
        hero.flags &= -524289;
        hero.state = 1;
        if ((hero.flags & 262144) != 0) {
            hero.setAnimation(32);
        } else {
            hero.setAnimation(0);
        }
        for (int i = 0; i < guardCount; i++) {
            guardObjs[i].flags &= -8388609;
        }
        if (taskObjs != null && taskObjs[0] != null) {
            int n;
            if ((taskObjs[0].flags & 1) != 0) {
                hero.flags |= 1;
            } else {
                hero.flags &= -2;
            }
            // The hero takes task slot 0's facing and position, placed 2048 units above it. Poses
            // 48 to 50 put the hero into state 27 with flag 524288.
            hero.x = taskObjs[0].x;
            hero.y = taskObjs[0].y - 2048;
            if ((n = taskObjs[0].pose) == 48 || n == 49 || n == 50) {
                hero.flags |= 524288;
                hero.state = 27;
                hero.animation = 48;
                hero.params[7] = -1;
                hero.params[6] = -1;
                hero.params[11] = -1;
                hero.params[12] = -1;
                hero.setAnimation(hero.animation);
            }
        }
        taskObjs = null;
        scriptVars = null;
    }

    /**
     * Once in mode 0 to 7, each frame counts down the caption, ends the task when the block is
     * done, and allows skipping with key 0x10000 or digit 5 (65568) when slot 0 exists. It then
     * eases the camera, animates task objects and runs commands until a wait or the end of the
     * block.
     */
    public static final void runScript() {
        // Mode 8 happens once, while the bars close. It clears bit 31 on the hero and sets
        // 0x800000 on the hero and every guard.
        if (scriptMode == 8) {
            hero.flags &= 0x7fffffff;
            hero.flags |= 8388608;
            for (int i = 0; i < guardCount; i++) {
                guardObjs[i].flags |= 8388608;
            }
        }
        if (scriptMode >= 8) {
            return;
        }
        if (scriptMode == 0 && captionTicks > 0) {
            captionTicks--;
            if (captionTicks == 0) {
                captionIndex = -1;
                redrawFlags |= 2;
            }
        }
        // The end is noticed one frame after the last command, and only once any wait has run out.
        if (scriptPos == scriptEnd && scriptWait == 0) {
            exitTask();
            return;
        }
        if ((keysHeld & 65568) != 0 && taskObjs[0] != null) {
            exitTask();
            // These level and block pairs fire event 255 when skipped, so skipping still reaches
            // endLevel.
            if (selectedLevel == 1 && scriptStep == 0 || selectedLevel == 3 && scriptStep == 0 || selectedLevel == 4 && scriptStep == 2 || selectedLevel == 7 && scriptStep == 0) {
                handleEvent(255, 0);
            }
            return;
        }
        // Moves one k-th of the remaining way each frame, which is linear over k frames. From 0
        // toward -2560 in 2 steps gives -1280 and then -2560.
        if (camSteps > 0) {
            camTargetX = ((camSteps - 1) * camTargetX + camStepX) / camSteps;
            camTargetY = ((camSteps - 1) * camTargetY + camStepY) / camSteps;
            --camSteps;
        }
        for (int i = 0; i < 16; i++) {
            GameObject obj;
            // Objects with 0x20000000 stay frozen. Objects with 0x8000000 restart their animation
            // whenever it ends.
            if ((obj = taskObjs[i]) == null || (obj.flags & 0x20000000) != 0) continue;
            if ((obj.flags & 134217728) != 0 && obj.isAnimationDone()) {
                obj.restartAnimation();
                obj.frameIndex = 0;
                obj.frameTime = 0;
            }
            obj.animate();
        }
        do {
            if (scriptWait > 0) {
                --scriptWait;
                return;
            }
            if (scriptPos >= scriptEnd) {
                return;
            }
            int start = scriptPos;
            // Unknown command bytes take only their own byte. Blocks must end exactly on a command
            // boundary, because the loop stops only when scriptPos equals scriptEnd.
            byte command = scriptData[scriptPos++];
            ++scriptCount;
            switch (command) {
                case 11: {
                    int rawX = (scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8);
                    int rawY = (scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8);
                    int x = rawX * 8 / 5;
                    int y = rawY * 8 / 5;
                    int steps = scriptData[scriptPos++] & 255;
                    // Camera goals are negated world positions in fixed point, matching
                    // camera.x/y. Zero steps jumps at once.
                    camStepX = -(x << 8);
                    camStepY = -(y << 8);
                    if (steps == 0) {
                        camTargetX = camStepX;
                        camTargetY = camStepY;
                    }
                    camSteps = steps;
                    break;
                }
                case 21: {
                    // Creates an object in the given slot, replacing any there, with a position
                    // scaled like level records. Sprite index 0 also gets flag 0x4000000.
                    int slot = scriptData[scriptPos++] & 255;
                    int kind = scriptData[scriptPos++] & 255;
                    int spriteIndex = scriptData[scriptPos++] & 255;
                    int rawX = (scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8);
                    int rawY = (scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8);
                    int x = rawX * 8 / 5;
                    int y = rawY * 8 / 5;
                    int arg = scriptData[scriptPos++] & 255;
                    taskObjs[slot] = new GameObject(kind, spriteIndex, x, y, arg);
                    if (spriteIndex == 0) {
                        taskObjs[slot].flags |= 0x4000000;
                    }
                    break;
                }
                case 22: {
                    System.out.println("task delete used");
                    int slot = scriptData[scriptPos++] & 255;
                    taskObjs[slot] = null;
                    break;
                }
                case 23: {
                    int slot = scriptData[scriptPos++] & 255;
                    int mask = (scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8) + ((scriptData[scriptPos++] & 255) << 16) + ((scriptData[scriptPos++] & 255) << 24);
                    taskObjs[slot].flags |= mask;
                    break;
                }
                case 24: {
                    int slot = scriptData[scriptPos++] & 255;
                    int mask = (scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8) + ((scriptData[scriptPos++] & 255) << 16) + ((scriptData[scriptPos++] & 255) << 24);
                    taskObjs[slot].flags &= ~mask;
                    break;
                }
                case 25: {
                    int slot = scriptData[scriptPos++] & 255;
                    int pose;
                    // 255 stands for -1. Both values at -1 only reset poseTimer; otherwise pose
                    // and frame are set and poseTimer becomes -1.
                    if ((pose = scriptData[scriptPos++] & 255) == 255) {
                        pose = -1;
                    }
                    int poseFrame;
                    if ((poseFrame = scriptData[scriptPos++] & 255) == 255) {
                        poseFrame = -1;
                    }
                    if (pose < 0 && poseFrame < 0) {
                        taskObjs[slot].poseTimer = 0;
                        break;
                    }
                    taskObjs[slot].pose = pose;
                    taskObjs[slot].poseFrame = poseFrame;
                    taskObjs[slot].poseTimer = -1;
                    break;
                }
                case 26: {
                    int slot = scriptData[scriptPos++] & 255;
                    int anim = scriptData[scriptPos++] & 255;
                    taskObjs[slot].setAnimation(anim);
                    break;
                }
                case 27: {
                    int slot = scriptData[scriptPos++] & 255;
                    int anim = scriptData[scriptPos++] & 255;
                    int var = scriptData[scriptPos++] & 255;
                    taskObjs[slot].setAnimation(anim + scriptVars[var]);
                    break;
                }
                case 29: {
                    int slot = scriptData[scriptPos++] & 255;
                    taskObjs[slot].restartAnimation();
                    break;
                }
                case 30: {
                    int slot = scriptData[scriptPos++] & 255;
                    int rawX = (scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8);
                    int rawY = (scriptData[scriptPos++] & 255) + ((scriptData[scriptPos++] & 255) << 8);
                    int x = rawX * 8 / 5;
                    int y = rawY * 8 / 5;
                    taskObjs[slot].x = x << 8;
                    taskObjs[slot].y = y << 8;
                    break;
                }
                case 33: {
                    int slot = scriptData[scriptPos++] & 255;
                    int anim = scriptData[scriptPos++] & 255;
                    // Sets the field directly, without setAnimation, so the current playback is
                    // not restarted.
                    taskObjs[slot].animation = anim;
                    break;
                }
                case 41: {
                    // wait until the object's animation has finished
                    int slot = scriptData[scriptPos++] & 255;
                    if (!taskObjs[slot].isAnimationDone()) {
                        scriptPos = start;
                        --scriptCount;
                        return;
                    }
                    break;
                }
                case 42: {
                    // The next pass of the loop starts the wait. A value of 3 holds the next
                    // command for three more frames.
                    scriptWait = scriptData[scriptPos++] & 255;
                    break;
                }
                case 43: {
                    // Reads two bytes, command then value, and passes them on; the event can end
                    // the task or the level.
                    handleEvent(scriptData[scriptPos++] & 255, scriptData[scriptPos++] & 255);
                    break;
                }
                case 46: {
                    int var = scriptData[scriptPos++] & 255;
                    int value = scriptData[scriptPos++] & 255;
                    scriptVars[var] = value;
                    break;
                }
            }
        } while (scriptPos != scriptEnd);
    }

    /**
     * Draws slot 15 first and slot 0 last, so lower slots appear on top. Nothing is drawn while
     * the bars are still closing (mode 8 or more).
     */
    public static final void drawTasks() {
        if (scriptMode >= 8) {
            return;
        }
        try {
            for (int i = 15; i >= 0; i--) {
                if (taskObjs[i] == null) continue;
                taskObjs[i].draw(gfx);
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Bar depth n2 (top) and n3 (bottom) start at 15 and 48. From mode 14 to 8 both grow by 18 per
     * frame, for example 18 at mode 12 and 54 at mode 8. From mode 6 down they shrink back, but
     * never below 15 and 48. The bars then rest with the top bar ending at y 38 and the bottom bar
     * starting at y 158.
     */
    public static final void drawSceneBars() {
        setScreenClip(0, 0, 176, 220);
        int n2 = 15;
        int n3 = 48;
        if (scriptMode > 0) {
            scriptMode -= 2;
            if (scriptMode < 0) {
                scriptMode = 0;
            }
            int n = scriptMode >= 8 ? 14 - scriptMode : scriptMode;
            n = n * 9;
            if (scriptMode >= 8) {
                n2 = n;
                n3 = n;
            } else {
                if (n > 15) {
                    n2 = n;
                }
                if (n > 48) {
                    n3 = n;
                }
            }
            redrawFlags |= 1;
            redrawFlags |= 2;
        }
        if ((redrawFlags & 1) != 0) {
            redrawFlags &= -2;
            gfx.setColor(0);
            gfx.fillRect(0, 0, 176, 23 + n2);
            gfx.setColor(-3407872);
            gfx.drawLine(0, 22 + n2, 176, 22 + n2);
            gfx.setColor(-8978432);
            gfx.fillRect(0, 20 + n2, 176, 2);
        }
        if ((redrawFlags & 2) != 0) {
            redrawFlags &= -3;
            gfx.setColor(0);
            gfx.fillRect(0, 206 - n3, 176, n3 + 14);
            gfx.setColor(-3407872);
            gfx.drawLine(0, 206 - n3, 176, 206 - n3);
            gfx.setColor(-8978432);
            gfx.fillRect(0, 207 - n3, 176, 1);
            // caretX is the x of the caret marker; a negative x draws the text without it.
            if (captionIndex != -1) {
                gfx.setColor(255);
                if (caretX >= 0) {
                    drawText(gfx, "^", caretX, 161, 17);
                }
                gfx.setColor(0xFFFFFF);
                drawMultiline(gfx, getString(3, captionIndex), 88, 160, 17);
            }
        }
        // The left label 38 appears only when the task can be skipped, that is when slot 0 exists,
        // and not under the in-game menu.
        if (taskObjs != null && taskObjs[0] != null && screenState != 17) {
            drawLabels(gfx, 42, 38);
        }
    }

    /**
     * Event numbers work as follows. 1 sets the caret x, 2 starts the caption timer and 3 picks
     * caption text from bank 3. 100 to 199 go to every main-list and layer-3 object with that
     * eventId. 241 takes health down to no less than 0. 251 and 400 to 450 enter a task block. 255
     * and 500 call endLevel, and 254 switches autoCamera. All other numbers do nothing.
     */
    public static final void handleEvent(int command, int value) {
        if (command == 1) {
            caretX = value;
            redrawFlags |= 2;
        } else if (command == 2) {
            captionTicks = value;
        } else if (command == 3) {
            captionIndex = value;
            redrawFlags |= 2;
        } else if (command >= 100 && command <= 199) {
            for (int i = 0; i < mainObjCount; i++) {
                if (mainObjList[i].eventId != command) continue;
                mainObjList[i].onEvent(value);
            }
            for (int i = 0; i < layer3Count; i++) {
                if (layer3Objs[i].eventId != command) continue;
                layer3Objs[i].onEvent(value);
            }
        } else if (command == 241) {
            hero.health -= value;
            if (hero.health < 0) {
                hero.health = 0;
            }
        } else if (command == 251) {
            enterTask(value);
        } else if (command == 255) {
            endLevel(value);
        } else if (command == 254) {
            autoCamera = value == 1;
        }
        // These ranges fall outside the chain above, so they are checked separately; event 403
        // runs block 3.
        if (command >= 400 && command <= 450) {
            enterTask(command - 400);
        }
        if (command == 500) {
            endLevel(0);
        }
    }

    /**
     * During a task only the script runs. Otherwise the hero's flag 0x100000 and the params[0] of
     * the hero and all guards are cleared every frame, before any object steps. Only main-list
     * objects in range 1, or with flag 0x40000000, step. An exception stops the rest of this
     * frame's stepping.
     */
    private static final void updateEnvironment() {
        try {
            if (inTask) {
                runScript();
                return;
            }
            hero.flags &= -1048577;
            hero.params[0] = 0;
            for (int n = 0; n < guardCount; n++) {
                guardObjs[n].params[0] = 0;
            }
            for (int n = 0; n < mainObjCount; ++n) {
                if ((mainObjList[n].flags & 0x40000000) == 0 && !mainObjList[n].isInRange(1)) continue;
                mainObjList[n].step();
            }
        }
        catch (Exception exception) {
        }
    }

    public static final void updateCamera() {
        // Walks viewX and viewY toward the fixed point by 1024 per frame and snaps once within
        // 1024. The early returns skip the hero-following and panning code below.
        if (autoCamera) {
            if (Math.abs(viewX + camOffsetX) > 1024) {
                if (viewX < -camOffsetX) {
                    viewX += 1024;
                } else {
                    viewX -= 1024;
                }
            } else {
                viewX = -camOffsetX;
            }
            if (Math.abs(viewY + camOffsetY) > 1024) {
                if (viewY < -camOffsetY) {
                    viewY += 1024;
                    return;
                }
                viewY -= 1024;
                return;
            }
            viewY = -camOffsetY;
            return;
        }
        GameObject target = hero;
        if (cameraTarget != null) {
            target = cameraTarget;
        }
        // Without a target, the horizontal offset depends on the hero's flag bit 1. The middle
        // offset 35840 is used when following cameraTarget, or when flag 524288 is set and both
        // linked objects exist.
        if (cameraTarget == null && ((target.flags & 524288) == 0 || GameObject.linkedFirst == null || GameObject.linkedSecond == null)) {
            viewX = -target.x + ((target.flags & 1) == 0 ? 23808 : 47872);
        } else {
            viewX = -target.x + 35840;
        }
        viewY = -target.y + 49664;
        if (cameraTarget == null && (target.flags & 131072) != 0) {
            viewY -= 8192;
        }
        if (!autoCamera && hero.health <= 0) {
            viewX = -target.x + 35840;
            viewY -= 12288;
        }
        // Each direction's hold count grows while its key group is held and drops to 0 on release.
        if ((keysHeld & 0x1010) != 0) {
            ++holdLeft;
        } else {
            holdLeft = 0;
        }
        if ((keysHeld & 0x2040) != 0) {
            ++holdRight;
        } else {
            holdRight = 0;
        }
        if ((keysHeld & 0x404) != 0) {
            ++holdUp;
        } else {
            holdUp = 0;
        }
        if ((keysHeld & 0x900) != 0) {
            ++holdDown;
        } else {
            holdDown = 0;
        }
        // held direction keys pan the view, ramping up over six frames
        viewX += holdLeft < 6 ? 12288 * holdLeft / 6 : 12288;
        viewX -= holdRight < 6 ? 12288 * holdRight / 6 : 12288;
        viewY += holdUp < 6 ? 4096 * holdUp / 6 : 4096;
        viewY -= holdDown < 6 ? 12288 * holdDown / 6 : 12288;
    }

    // The tile buffer is a 19x21 ring; only newly exposed rows and columns are redrawn
    public static final void setCamera(int n, int n2) {
        boolean bl = viewDirty;
        if (!bl) {
            int n3;
            if ((n3 = n - viewTileX * 16) < 0) {
                int n4;
                if ((n4 = (-n3 + 15) / 16) >= 19) {
                    bl = true;
                } else {
                    viewTileX -= n4;
                    wrapX -= n4;
                    if (wrapX < 0) {
                        wrapX += 19;
                    }
                    drawTiles(viewTileX, viewTileY, n4, 21);
                }
            } else if (n3 > 23) {
                int n4;
                if ((n4 = (n3 - 1) / 16) >= 19) {
                    bl = true;
                } else {
                    viewTileX += n4;
                    wrapX += n4;
                    if (wrapX >= 19) {
                        wrapX -= 19;
                    }
                    drawTiles(viewTileX + 19 - n4, viewTileY, n4, 21);
                }
            }
        }
        if (!bl) {
            int n3;
            if ((n3 = n2 - viewTileY * 16) < 0) {
                int n4;
                if ((n4 = (-n3 + 15) / 16) >= 21) {
                    bl = true;
                } else {
                    viewTileY -= n4;
                    wrapY -= n4;
                    if (wrapY < 0) {
                        wrapY += 21;
                    }
                    drawTiles(viewTileX, viewTileY, 19, n4);
                }
            } else if (n3 > 44) {
                int n4;
                if ((n4 = (n3 - 17) / 16) >= 21) {
                    bl = true;
                } else {
                    viewTileY += n4;
                    wrapY += n4;
                    if (wrapY >= 21) {
                        wrapY -= 21;
                    }
                    drawTiles(viewTileX, viewTileY + 21 - n4, 19, n4);
                }
            }
        }
        if (bl) {
            viewTileX = n / 16;
            viewTileY = n2 / 16;
            wrapX = 0;
            wrapY = 0;
            if (viewTileX > mapW - 19) {
                wrapX = viewTileX - (mapW - 19);
                viewTileX = mapW - 19;
            }
            if (viewTileY > mapH - 21) {
                wrapY = viewTileY - (mapH - 21);
                viewTileY = mapH - 21;
            }
            drawTiles(viewTileX, viewTileY, 19, 21);
        }
        viewDirty = false;
        scrollX = n;
        scrollY = n2;
    }

    /**
     * Redraws the tiles in the given rectangle, clipped to the window held in the ring. Ring x is
     * (tile + wrapX - viewTileX) % 19 * 10, and y works the same way over 21 rows. With viewTileX
     * 5 and wrapX 3, tile 20 lands at x 180 and the next one wraps to 0. The one-column and
     * one-row cases are shortened forms of the general loop.
     */
    public static final void drawTiles(int n, int n2, int n3, int n4) {
        int n5 = n + n3;
        int n6 = n2 + n4;
        if (n < viewTileX) {
            n = viewTileX;
        }
        if (n5 > viewTileX + 19) {
            n5 = viewTileX + 19;
        }
        if (n2 < viewTileY) {
            n2 = viewTileY;
        }
        if (n6 > viewTileY + 21) {
            n6 = viewTileY + 21;
        }
        if (n >= n5 || n2 >= n6) {
            return;
        }
        setBufferClip(0, 0, 190, 210);
        int n7 = n2 * mapW;
        int n8 = (n + (wrapX - viewTileX)) % 19 * 10;
        int n9 = (n2 + (wrapY - viewTileY)) % 21 * 10;
        if (n3 == 1) {
            int n10 = n9;
            for (int i = n2; i < n6; ++i) {
                if (n10 >= 210) {
                    n10 -= 210;
                }
                drawTile(backGfx, n + n7, n8, n10);
                n7 += mapW;
                n10 += 10;
            }
            return;
        }
        if (n4 == 1) {
            int n11 = n8;
            for (int i = n; i < n5; ++i) {
                if (n11 >= 190) {
                    n11 -= 190;
                }
                drawTile(backGfx, i + n7, n11, n9);
                n11 += 10;
            }
            return;
        }
        int n12 = n8;
        for (int i = n; i < n5; ++i) {
            if (n12 >= 190) {
                n12 -= 190;
            }
            int n13 = n7;
            int n14 = n9;
            for (int j = n2; j < n6; ++j) {
                if (n14 >= 210) {
                    n14 -= 210;
                }
                drawTile(backGfx, i + n13, n12, n14);
                n13 += mapW;
                n14 += 10;
            }
            n12 += 10;
        }
    }

    /**
     * Finds where the screen's left and top edges fall in the ring, adding the sub-tile offset
     * scaled by 5 / 8 to pixels. When the 176 by 183 view crosses the ring's seam, the copy is
     * split into 2 or 4 pieces. A start of at most 14 in x (190 - 176) or 27 in y (210 - 183)
     * needs no split.
     */
    public static final void drawBackground() {
        int n = wrapX * 10;
        int n2 = wrapY * 10;
        int n3 = wrapX * 10 + (scrollX - viewTileX * 16) * 5 / 8;
        int n4 = wrapY * 10 + (scrollY - viewTileY * 16) * 5 / 8;
        if (n3 > 190) {
            n3 -= 190;
        }
        if (n4 > 210) {
            n4 -= 210;
        }
        boolean singleX = !(n3 >= n && n3 > 14);
        boolean singleY = !(n4 >= n2 && n4 > 27);
        if (singleX) {
            if (singleY) {
                drawClipped(0, 23, 176, 183, 0 - n3, 23 - n4);
                return;
            }
            int n6 = 210 - n4;
            drawClipped(0, 23, 176, n6, 0 - n3, 23 - n4);
            drawClipped(0, 23 + n6, 176, 183 - n6, 0 - n3, 23 + n6);
            return;
        }
        if (singleY) {
            int n7 = 190 - n3;
            drawClipped(0, 23, n7, 183, 0 - n3, 23 - n4);
            drawClipped(0 + n7, 23, 176 - n7, 183, 0 + n7, 23 - n4);
            return;
        }
        int n7 = 190 - n3;
        int n6 = 210 - n4;
        drawClipped(0, 23, n7, n6, 0 - n3, 23 - n4);
        drawClipped(0 + n7, 23, 176 - n7, n6, 0 + n7, 23 - n4);
        drawClipped(0, 23 + n6, n7, 183 - n6, 0 - n3, 23 + n6);
        drawClipped(0 + n7, 23 + n6, 176 - n7, 183 - n6, 0 + n7, 23 + n6);
    }

    /**
     * Copies backBuffer so that the screen rectangle n, n2, n3 by n4 shows it at offset n5, n6.
     */
    public static final void drawClipped(int n, int n2, int n3, int n4, int n5, int n6) {
        // During a task with the bars fully open, only y 38 to 158 is drawn, matching the bar
        // edges set in drawSceneBars. A hint panel limits drawing to above y 156.
        if (inTask && scriptMode == 0) {
            if (n2 + n4 < 38) {
                return;
            }
            if (n2 < 38) {
                n4 -= 38 - n2;
                n2 = 38;
            }
            if (n2 > 158) {
                return;
            }
            if (n2 + n4 > 158) {
                n4 = 158 - n2;
            }
        }
        if (hintIndex >= 0) {
            if (n2 > 156) {
                return;
            }
            if (n2 + n4 > 156) {
                n4 = 156 - n2;
            }
        }
        setScreenClip(n, n2, n3, n4);
        gfx.drawImage(backBuffer, n5, n6, 0);
    }

    /**
     * Brightens channel n by mask value n2: n * 256 / (255 - n2), capped at 255. n 100 with n2 127
     * gives 200, and n2 255 always gives 255.
     */
    private static final int scaleColor(int n, int n2) {
        if (n2 == 255) {
            return 255;
        }
        int n3;
        if ((n3 = (n << 8) / (255 - n2)) > 255) {
            return 255;
        }
        return n3;
    }

    /**
     * Builds one table per mask palette entry, holding every base palette entry brightened channel
     * by channel by that mask colour, with the base alpha kept. It runs once for the whole run,
     * using the palettes of the first sheets loaded.
     */
    private static final void buildColorMaps() {
        if (colorMaps != null) {
            return;
        }
        int[] basePalette = tileSheets[0].palettes[0];
        int[] maskPalette = tileSheets[1].palettes[0];
        int n = basePalette.length;
        int n2 = maskPalette.length;
        colorMaps = new int[n2][];
        for (int i = 0; i < n2; ++i) {
            colorMaps[i] = new int[n];
        }
        for (int i = 0; i < n2; ++i) {
            for (int j = 0; j < n; ++j) {
                int n3 = basePalette[j] & -16777216;
                int n4 = scaleColor((basePalette[j] & 16711680) >> 16, (maskPalette[i] & 16711680) >> 16) << 16;
                int n5 = scaleColor((basePalette[j] & 65280) >> 8, (maskPalette[i] & 65280) >> 8) << 8;
                int n6 = scaleColor(basePalette[j] & 255, maskPalette[i] & 255);
                colorMaps[i][j] = n3 | n4 | n5 | n6;
            }
        }
    }

    /**
     * Takes the 100 palette indices of base frame n, then for each pixel the mask pixel's low 4
     * bits pick the colour table. Level 8 turns each pixel into the average of its channels,
     * placed in the red channel only: (90, 60, 30) becomes red 60. Transparency is turned on only
     * if some pixel is not fully opaque.
     */
    private static final Image buildTileImage(int n, int n2) {
        int n3;
        int n4 = tileSheets[0].frameOffsets[n] & 65535;
        System.arraycopy(tileSheets[0].pixels, n4, tileScratch, 0, 100);
        byte[] maskPixels = tileSheets[1].pixels;
        int n5 = tileSheets[1].frameOffsets[n2] & 65535;
        for (n3 = 0; n3 < 100; ++n3) {
            tileRgb[n3] = colorMaps[maskPixels[n5] & 15][tileScratch[n3] & 255];
            ++n5;
        }
        if (levelNo == 8) {
            for (n3 = 0; n3 < 100; ++n3) {
                int n6 = (((tileRgb[n3] & 16711680) >> 16) + ((tileRgb[n3] & 65280) >> 8) + (tileRgb[n3] & 255)) / 3;
                tileRgb[n3] = tileRgb[n3] & -16777216 | n6 << 16;
            }
        }
        boolean bl = false;
        for (n3 = 0; n3 < 100; ++n3) {
            if ((tileRgb[n3] & -16777216) == -16777216) continue;
            bl = true;
            break;
        }
        return Image.createRGBImage(tileRgb, 10, 10, bl);
    }

    /**
     * Cells with slot -1, or with no image, draw nothing.
     */
    private static final void drawTile(Graphics graphics, int n, int n2, int n3) {
        try {
            if (n < 0 || n > mapSize) {
                return;
            }
            if (n > tileImageIdx.length) {
                return;
            }
            short index;
            if ((index = tileImageIdx[n]) >= 0 && tileImages[index] != null) {
                graphics.drawImage(tileImages[index], n2, n3, 0);
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * n and n2 are the furthest scroll allowed: the map's size in pixels minus the screen, in
     * fixed point, scaled by 8 / 5 into world units. A 40-tile-wide map gives -(224 << 8) * 8 / 5,
     * which is -91750. Outside tasks, the camera moves a quarter of the way to the view each
     * frame: from 0 toward -4000 it reaches -1000.
     */
    private static final void updateScroll() {
        int n = -(mapW * 10 - 176 << 8) * 8 / 5;
        int n2 = -(mapH * 10 - 183 << 8) * 8 / 5;
        if (inTask) {
            camera.x = camTargetX;
            camera.y = camTargetY;
        } else {
            if (viewX > 0) {
                viewX = 0;
            }
            if (viewX < n) {
                viewX = n;
            }
            if (viewY > 0) {
                viewY = 0;
            }
            if (viewY < n2) {
                viewY = n2;
            }
            camera.x = 3 * camera.x + viewX >> 2;
            camera.y = 3 * camera.y + viewY >> 2;
            if (shakeTicks > 0) {
                camera.y += shakeTicks % 2 == 0 ? shakeTicks << 7 : -(shakeTicks << 7);
                --shakeTicks;
            }
        }
        // Rounds the camera to whole screen pixels: scale to screen (5 / 8), drop the fraction,
        // scale back (8 / 5). Tiles and objects then move in step.
        camera.x = camera.x * 5 / 8;
        camera.x &= -256;
        camera.x = camera.x * 8 / 5;
        camera.y = camera.y * 5 / 8;
        camera.y &= -256;
        camera.y = camera.y * 8 / 5;
        if (camera.x > 0) {
            camera.x = 0;
        }
        if (camera.x < n) {
            camera.x = n;
        }
        if (camera.y > 0) {
            camera.y = 0;
        }
        if (camera.y < n2) {
            camera.y = n2;
        }
        scrolled = camera.x >> 8 != lastTileX || camera.y >> 8 != lastTileY;
        if (scrolled) {
            lastTileX = camera.x >> 8;
            lastTileY = camera.y >> 8;
        }
        try {
            int i;
            // Objects in the other lists do not move on their own, so they need new screen
            // positions only when the camera moved. Main-list objects are updated every frame.
            if (scrolled) {
                for (i = 0; i < tempCount; i++) {
                    tempObjs[i].updateScreenPosition();
                }
            }
            if (scrolled) {
                for (i = 0; i < layer0Count; i++) {
                    layer0Objs[i].updateScreenPosition();
                }
            }
            for (i = 0; i < mainObjCount; i++) {
                mainObjList[i].updateScreenPosition();
            }
            if (scrolled) {
                for (i = 0; i < layer3Count; i++) {
                    layer3Objs[i].updateScreenPosition();
                }
            }
        }
        catch (Exception exception) {
        }
        // setCamera takes positive world coordinates, while camera.x/y hold the negated view
        // offset in fixed point.
        setCamera(-(camera.x >> 8), -(camera.y >> 8));
        drawBackground();
        try {
            int i;
            // Objects are clipped to the play area, y 23 to 206, or to the open bar gap, y 38 to
            // 158, during a task, and stop at y 156 under a hint. Draw order is tempObjs, layer 0,
            // main layers 1 then 2, task objects, and layer 3 on top. Objects with bit 31 are
            // drawn even when out of range.
            int n4 = 23;
            int n5 = 183;
            if (inTask && scriptMode == 0) {
                n4 = 38;
                n5 = 120;
            }
            if (hintIndex >= 0 && n4 + n5 > 156) {
                n5 = 156 - n4;
            }
            setScreenClip(0, n4, 176, n5);
            for (i = 0; i < tempCount; i++) {
                if (!tempObjs[i].isInRange(4)) continue;
                tempObjs[i].draw(gfx);
            }
            for (i = 0; i < layer0Count; i++) {
                if ((layer0Objs[i].flags & Integer.MIN_VALUE) == 0 && !layer0Objs[i].isInRange(4)) continue;
                layer0Objs[i].draw(gfx);
            }
            for (i = 1; i <= 2; i++) {
                for (int j = 0; j < mainObjCount; j++) {
                    if (mainObjList[j].layer == i && ((mainObjList[j].flags & Integer.MIN_VALUE) != 0 || mainObjList[j].isInRange(4))) {
                        mainObjList[j].draw(gfx);
                    }
                }
            }
            if (inTask) {
                drawTasks();
            }
            for (i = 0; i < layer3Count; i++) {
                if ((layer3Objs[i].flags & Integer.MIN_VALUE) == 0 && !layer3Objs[i].isInRange(4)) continue;
                layer3Objs[i].draw(gfx);
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Clears every key bit and ignores presses for n frames, so a key held across a screen change
     * does not act twice.
     */
    public static final void resetInput(int n) {
        inputLock = n;
        keysHeld = 0;
        keysNewlyPressed = 0;
        keyState = 0;
    }

    /**
     * One key is tracked at a time: keyState is replaced, not ORed. A press of up, left or right
     * within 500 ms of the same direction moves tapState to 2, 4 or 6, and any other press starts
     * a new first tap.
     */
    public final void keyPressed(int n) {
        long l;
        if (inputLock > 0) {
            return;
        }
        keyState = keyToMask(n);
        // double taps within 500 ms are tracked per direction
        if ((keyState & 0x404) != 0) {
            l = System.currentTimeMillis();
            if (tapState == 1 && l - lastTapTime < 500L) {
                tapState = 2;
                lastTapTime = 0L;
            } else {
                tapState = 1;
                lastTapTime = l;
            }
        }
        if ((keyState & 0x1010) != 0) {
            l = System.currentTimeMillis();
            if (tapState == 3 && l - lastTapTime < 500L) {
                tapState = 4;
                lastTapTime = 0L;
            } else {
                tapState = 3;
                lastTapTime = l;
            }
        }
        if ((keyState & 0x2040) != 0) {
            l = System.currentTimeMillis();
            if (tapState == 5 && l - lastTapTime < 500L) {
                tapState = 6;
                lastTapTime = 0L;
                return;
            }
            tapState = 5;
            lastTapTime = l;
        }
    }

    public final void keyRepeated(int n) {
        if (inputLock > 0) {
            return;
        }
        keyState = keyToMask(n);
    }

    /**
     * A key that paint has already seen held is cleared at once. One released before any paint saw
     * it stays set for one frame through releasedKeys.
     */
    public final void keyReleased(int n) {
        int n2 = keyToMask(n);
        if ((keysHeld & n2) != 0) {
            keyState &= ~n2;
            return;
        }
        releasedKeys |= n2;
    }

    /**
     * Maps codes onto bits shared with the digit keys: 1024 and digit 2 form up, 4096 and digit 4
     * left, 8192 and digit 6 right, 2048 and digit 8 down, 16384 and digit 5 fire. -7 and 21 give
     * 0x8000, -6 and 22 give 0x10000. Codes 48 to 57, the MIDP number keys, give bits 1 to 512,
     * and 42 and 35, star and pound, get their own bits. Unknown codes give 0.
     */
    private static final int keyToMask(int n) {
        switch (n) {
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 1:
                return 1024;
            case 2:
                return 4096;
            case 5:
                return 8192;
            case 6:
                return 2048;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 20:
                return 16384;
            case 21:
                return 32768;
            case 22:
                return 65536;
            case 23:
                return 131072;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * A bank that is already loaded keeps its data and the call returns false. An index array
     * holds a 16-bit count and then that many 16-bit end offsets; without one, the index is built
     * from zero separators. A bank outside 0 to 4, or null data, throws IllegalArgumentException.
     */
    public static final boolean loadBank(int bank, byte[] data, byte[] index) {
        if (bank >= 0 && bank < 5 && data != null) {
            if (bankData[bank] != null) {
                return false;
            }
            bankData[bank] = data;
            if (index != null) {
                int count = index[0] & 255 | (index[1] & 255) << 8;
                bankIndex[bank] = new short[count];
                for (int i = 0; i < count; i++) {
                    bankIndex[bank][i] = (short)((index[i * 2 + 2] & 255) + ((index[i * 2 + 3] & 255) << 8));
                }
                return true;
            }
            buildBankIndex(bank);
            return true;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Drops a bank's data and index; false means it held no data.
     */
    public static final boolean releaseBank(int bank) {
        if (bank >= 0 && bank < 5) {
            if (bankIndex[bank] != null) {
                bankIndex[bank] = null;
            }
            if (bankData[bank] == null) {
                return false;
            }
            bankData[bank] = null;
            return true;
        }
        throw new IllegalArgumentException();
    }

    // Without an index table, strings are separated by zero bytes
    public static final void buildBankIndex(int bank) {
        // Each zero byte ends a string, and its index entry is the offset just past it. For
        // "ab\0c\0" the index is {3, 5}: string 0 is "ab" and string 1 is "c".
        int count = 0;
        for (int i = 0; i < bankData[bank].length; i++) {
            if (bankData[bank][i] == 0) {
                count++;
            }
        }
        bankIndex[bank] = new short[count];
        int n = 0;
        for (int i = 0; i < bankData[bank].length; i++) {
            if (bankData[bank][i] == 0) {
                bankIndex[bank][n++] = (short)(i + 1);
            }
        }
    }

    /**
     * A string runs from the previous end offset, or 0 for index 0, up to one byte before its own
     * end offset, and is decoded as UTF-8. An unloaded bank, an index out of range or any failure
     * gives "".
     */
    public static final String getString(int bank, int index) {
        try {
            if (bank >= 0 && bank < 5 && bankData[bank] != null) {
                if (index >= 0 && index < bankIndex[bank].length) {
                    int start = index == 0 ? 0 : bankIndex[bank][index - 1] & 65535;
                    int length;
                    if ((length = (bankIndex[bank][index] & 65535) - start - 1) == 0) {
                        return "";
                    }
                    byte[] bytes = new byte[length];
                    int end = start + length;
                    for (int i = start; i < end; i++) {
                        bytes[i - start] = bankData[bank][i];
                    }
                    return new String(bytes, "UTF-8");
                }
                return "";
            }
            return "";
        }
        catch (Exception exception) {
            return "";
        }
    }

    private static final void setGfxClip(Graphics graphics, int n, int n2, int n3, int n4) {
        graphics.setClip(n, n2, n3, n4);
    }

    private static final void setScreenClip(int x, int y, int width, int height) {
        gfx.setClip(x, y, width, height);
    }

    private static final void setBufferClip(int x, int y, int width, int height) {
        backGfx.setClip(x, y, width, height);
    }

    /**
     * One leading newline is dropped, since drawMultiline's pieces after the first start with it.
     * Only anchors 20 and 24 are passed through. Any other anchor, including the 3, 33 and 40 some
     * callers pass, is drawn as TOP|HCENTER.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (text.length() > 0 && text.charAt(0) == '\n') {
            text = text.substring(1, text.length());
        }
        g.setFont(font);
        if (anchor == 20) {
            g.drawString(text, x, y, 20);
            return;
        }
        if (anchor == 24) {
            g.drawString(text, x, y, 24);
            return;
        }
        g.drawString(text, x, y, 17);
    }

    /**
     * Splits at each newline, up to 100 lines, 20 pixels apart. With the BOTTOM bit (0x20), y
     * moves up by 20 per extra line. With VCENTER (2) it moves up by half that, so three lines
     * centred at 110 start at 90 and are drawn at 90, 110 and 130. A start at or above 0 is pushed
     * down to 10.
     */
    public static final void drawMultiline(Graphics g, String text, int x, int y, int anchor) {
        int lines = 0;
        int length = text.length();
        int[] breaks = new int[100];
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '\n') {
                breaks[lines++] = i;
            }
        }
        breaks[lines++] = length;
        if ((anchor & 0x20) != 0) {
            if ((y -= 20 * (lines - 1)) <= 0) {
                y = 10;
            }
        } else if ((anchor & 2) != 0 && (y -= 20 * (lines - 1) >> 1) <= 0) {
            y = 10;
        }
        for (int i = 0; i < lines; i++) {
            drawText(g, text.substring(i > 0 ? breaks[i - 1] : 0, breaks[i]), x, y + i * 20, anchor);
        }
    }
}
