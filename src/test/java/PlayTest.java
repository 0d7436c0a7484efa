/*
 * Drives level 0 in the shared emulator, reached once through the menus before any test runs. Most
 * tests call level to swap in their own object records: it pauses the game loop, rebuilds the
 * objects through the canvas's parser, and resumes. The tests then press keys through the canvas's
 * keyPressed and keyReleased and read the hero's fields by reflection. All tests share one canvas
 * and one hero. That is why the as-authored run reloads the level when it ends, since its story
 * screen drops the level.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play on level 0, reached through the menus. Each test rebuilds the level's objects from its own
 * records (level units, as in levels.txt: type, x, y, params) through the canvas's parser.
 */
public class PlayTest {
    // Level 0: a flat floor with its top at level y 140 from x 10 up to a low wall (one tile) at
    // x 150, with room above.
    static final int FLOOR = 140, WALL = 150;
    /**
     * Key codes are the keypad digits' ASCII values: 54 '6', 52 '4', 50 '2', 56 '8', 53 '5'. The
     * tests also use 51 ('3', jump right) and 42 ('*').
     */
    static final int RIGHT = 54, LEFT = 52, UP = 50, DOWN = 56, FIRE = 53;

    /**
     * Each fire press moves one step: main menu, play menu (layout 2), level choice (screen 12),
     * level 0 loaded, then play (screen 16). Waiting between presses keeps a press from landing on
     * the previous screen.
     */
    @BeforeClass
    public static void startLevel0() throws Exception {
        Emulator.startToMenu();
        Emulator.key(FIRE);
        Emulator.waitFor("play menu", () -> (int)Emulator.get("layoutIndex") == 2);
        Emulator.key(FIRE);
        Emulator.waitFor("level choice", () -> (int)Emulator.get("screenState") == 12);
        Emulator.key(FIRE);
        Emulator.waitFor("level 0 loaded", () -> (int)Emulator.get("levelNo") == 0 && (int)Emulator.get("stepCounter") > 2);
        Emulator.key(FIRE);
        Emulator.waitFor("play", () -> (int)Emulator.get("screenState") == 16);
    }

    /** Level 0 with the hero at level x and these objects, rebuilt between two frames. */
    static void level(int heroX, int[]... records) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The hero's record comes first, type 0 standing at FLOOR. The extra records follow in the
        // order given.
        record(b, new int[] {0, heroX, FLOOR, 0});
        for (int[] r : records) {
            record(b, r);
        }
        // Pausing and sleeping lets the loop finish its current frame before the objects are
        // replaced under it.
        Emulator.set("paused", true);
        Thread.sleep(200);
        Emulator.run("exitTask");
        // Drops any checkpoint left by an earlier test before the new records are installed and
        // parsed.
        Emulator.run("clearCheckpoint");
        Emulator.set("levelObjects", b.toByteArray());
        Emulator.run("clearObjects");
        Emulator.run("parseLevel");
        Emulator.run("resetInput", 0);
        Emulator.set("paused", false);
    }

    /**
     * Writes a record as a count byte, then each value as two little-endian bytes, so only the low
     * 16 bits are kept. For example, {1, 70, 140, 2} becomes 4, 1,0, 70,0, 140,0, 2,0.
     */
    static void record(ByteArrayOutputStream b, int[] r) {
        b.write(r.length);
        for (int v : r) {
            b.write(v & 255);
            b.write(v >> 8 & 255);
        }
    }

    static int hero(String field) throws Exception {
        return (int)Emulator.get("hero", field);
    }

    static void setHero(String field, int v) throws Exception {
        Object h = Emulator.get("hero");
        Emulator.field(h.getClass(), field).set(h, v);
    }

    static int[] heroParams() throws Exception {
        return (int[])Emulator.get("hero", "params");
    }

    /** Holds a key until the check holds, then lets it go. */
    static void holdUntil(int code, String what, Emulator.Check check) throws Exception {
        // Waits until inputLock is 0, so the press reaches the canvas while it takes input.
        Emulator.waitFor("input", () -> (int)Emulator.get("inputLock") == 0);
        Emulator.call(Emulator.canvas, "keyPressed", code);
        Emulator.waitFor(what, check);
        Emulator.call(Emulator.canvas, "keyReleased", code);
        // Two frames after the release let the hero react before the next check.
        Emulator.frames(2);
    }

    /** World units, fixed point, of a level coordinate. */
    static int world(int level) {
        // Scales by 8/5 with integer division, then shifts 8 for the fixed point. For example, 140
        // gives 224, then 57344; WALL 150 gives 240, then 61440.
        return level * 8 / 5 << 8;
    }

    /** The main-list objects of a kind. */
    static int count(int kind) throws Exception {
        // Counts only the main list, not the layer-0 objects.
        Object[] list = (Object[])Emulator.get("mainObjList");
        int n = 0;
        for (int i = 0; i < (int)Emulator.get("mainObjCount"); i++) {
            n += (int)Emulator.field(list[i].getClass(), "kind").get(list[i]) == kind ? 1 : 0;
        }
        return n;
    }

    /** Loads level 0 afresh and enters play, as drawLevelStart does. */
    static void reload() throws Exception {
        Emulator.set("paused", true);
        Thread.sleep(200);
        Emulator.run("resetLevel");
        Emulator.run("loadLevel", 0);
        Emulator.run("resetFlags", 7);
        Emulator.set("paused", false);
    }

    @Test
    public void level0AsAuthoredPlaysToItsEnd() throws Exception {
        reload();
        Emulator.waitFor("opening scene", () -> (boolean)Emulator.get("inTask"));
        Emulator.key(FIRE);
        Emulator.waitFor("scene skipped", () -> !(boolean)Emulator.get("inTask"));
        // Walk right; whenever a wall stops the hero, jump right (3) over it.
        long end = System.currentTimeMillis() + 60000;
        int last = -1;
        int still = 0;
        Emulator.call(Emulator.canvas, "keyPressed", RIGHT);
        while ((int)Emulator.get("screenState") == 16) {
            assertTrue("stuck at x " + (last >> 8), System.currentTimeMillis() < end);
            Emulator.frames(1);
            int x = hero("x");
            still = x == last && hero("state") == 1 ? still + 1 : 0;
            last = x;
            if (still == 3) {
                Emulator.call(Emulator.canvas, "keyReleased", RIGHT);
                Emulator.key(51);
                Emulator.call(Emulator.canvas, "keyPressed", RIGHT);
            }
        }
        Emulator.call(Emulator.canvas, "keyReleased", RIGHT);
        assertEquals("level end", 18, Emulator.get("screenState"));
        // savedObjs is set only once a checkpoint has been taken on the way.
        assertNotNull("checkpoint taken", Emulator.get("savedObjs"));
        // Back to the play field for the other tests: the story screen dropped the level.
        reload();
    }

    @Test
    public void heroWalksToTheWallJumpsOntoItAndRolls() throws Exception {
        level(120);
        // The hero's x plus 6 pixels is taken as its front edge. The key is held until that edge
        // is within 5 level units of the wall.
        holdUntil(RIGHT, "hero at the wall", () -> hero("x") + (6 << 8) > world(WALL - 5));
        Emulator.frames(4);
        assertTrue("stopped by the wall", hero("x") + (6 << 8) <= world(WALL));
        assertEquals(world(FLOOR), hero("y"));
        Emulator.key(UP);
        Emulator.waitFor("in the air", () -> hero("y") < world(FLOOR));
        Emulator.waitFor("landed", () -> hero("state") == 1 && hero("y") == world(FLOOR));
        Emulator.key(51);
        // FLOOR - 10 is the wall's top: 10 level units are 16 world units, one tile.
        Emulator.waitFor("on the wall", () -> hero("state") == 1 && hero("y") == world(FLOOR - 10));
        assertEquals("short jumps do not hurt", 100, hero("health"));
        int moves = (int)Emulator.get("extraMoves");
        int x = hero("x");
        // Two quick taps of LEFT, 120 ms apart, count as one roll and add 1 to extraMoves.
        for (int i = 0; i < 2; i++) {
            Emulator.call(Emulator.canvas, "keyPressed", LEFT);
            Thread.sleep(120);
            Emulator.call(Emulator.canvas, "keyReleased", LEFT);
            Thread.sleep(120);
        }
        Emulator.waitFor("roll", () -> (int)Emulator.get("extraMoves") == moves + 1);
        Emulator.waitFor("roll done", () -> hero("state") == 1);
        assertTrue("rolled left", hero("x") < x - (24 << 8));
    }

    @Test
    public void aLongFallHurts() throws Exception {
        level(100);
        // Drops the hero from 60 level units (96 world units) above the floor. That landing costs
        // 20 health and sets animation 9.
        setHero("y", world(FLOOR - 60));
        Emulator.waitFor("hard landing", () -> hero("y") == world(FLOOR));
        assertEquals(80, hero("health"));
        assertEquals(9, hero("animation"));
    }

    @Test
    public void guardFightsAndAComboFinishesIt() throws Exception {
        // A guard record, type 1, at level x 70 on the floor, 40 units ahead of the hero.
        level(30, new int[] {1, 70, FLOOR, 2});
        Object guard = ((Object[])Emulator.get("guardObjs"))[0];
        // The fight has begun when both flag bits 0xC0000 are set and the static linkedSecond
        // holds this guard.
        Emulator.waitFor("fight", () -> (hero("flags") & 0xC0000) == 0xC0000 && Emulator.field(guard.getClass(), "linkedSecond").get(null) == guard);
        Emulator.waitFor("guard blow", () -> hero("health") < 100);
        int combos = (int)Emulator.get("combo");
        Emulator.key(RIGHT);
        Emulator.key(FIRE);
        Emulator.key(FIRE);
        // Right, fire, fire is read as a combo: the banner shows 57 and the combo count goes up by
        // one.
        assertEquals(57, Emulator.get("bannerValue"));
        assertEquals(combos + 1, Emulator.get("combo"));
        Emulator.waitFor("guard removed", () -> (int)Emulator.get("guardCount") == 0);
        Emulator.waitFor("fight over", () -> (hero("flags") & 0xC0000) == 0);
    }

    @Test
    public void crouchingDucksTheGuardsBlows() throws Exception {
        // This guard stands only 15 units away. Holding DOWN through two blows (guard state 3)
        // leaves health at 100.
        level(30, new int[] {1, 45, FLOOR, 1});
        Object guard = ((Object[])Emulator.get("guardObjs"))[0];
        Emulator.call(Emulator.canvas, "keyPressed", DOWN);
        for (int i = 0; i < 2; i++) {
            Emulator.waitFor("blow", () -> (int)Emulator.field(guard.getClass(), "state").get(guard) == 3);
            Emulator.waitFor("blow done", () -> (int)Emulator.field(guard.getClass(), "state").get(guard) != 3);
        }
        Emulator.call(Emulator.canvas, "keyReleased", DOWN);
        assertEquals(100, hero("health"));
    }

    @Test
    public void switchOpensDoorWhichStaysOpenAfterCheckpointRetry() throws Exception {
        // The records are a switch at 15 tied to event 101, its door at 80, a checkpoint at 105
        // and spikes at 135. The hero is blocked, goes back to open the door, then dies past the
        // checkpoint.
        level(40, new int[] {8, 15, FLOOR, 101, 1}, new int[] {7, 80, FLOOR, 101}, new int[] {9, 105, FLOOR, 0},
                new int[] {6, 135, FLOOR, 100});
        holdUntil(RIGHT, "at the door", () -> hero("x") > world(70));
        Emulator.frames(6);
        // 12 pixels short of the door's x is as far as the closed door lets the hero go.
        assertTrue("the closed door blocks", hero("x") <= world(80) - (12 << 8));
        holdUntil(LEFT, "door open", () -> Emulator.get("cameraTarget") != null);
        holdUntil(RIGHT, "dead on the spikes", () -> hero("state") == 9);
        Emulator.waitFor("retry panel", () -> (int)Emulator.get("endState") == 1);
        Emulator.key(FIRE);
        Emulator.waitFor("alive", () -> hero("state") == 1 && hero("health") == 100);
        assertEquals("back at the checkpoint", world(105), hero("x"));
        Object[] list = (Object[])Emulator.get("mainObjList");
        for (int i = 0; i < (int)Emulator.get("mainObjCount"); i++) {
            int kind = (int)Emulator.field(list[i].getClass(), "kind").get(list[i]);
            // Door (131080) and switch (9) keep state 1 after the retry rebuilds the checkpoint's
            // objects.
            if (kind == 131080 || kind == 9) {
                assertEquals(1, Emulator.field(list[i].getClass(), "state").get(list[i]));
            }
        }
    }

    @Test
    public void triggerFiresOnceAndIsNotRebuiltByARetry() throws Exception {
        // A trigger zone, type 4, 20 by 40 units over x 50, with event 241 and argument 10.
        // Walking through costs 10 health and removes the zone. The same event with 100 brings up
        // the retry panel.
        level(30, new int[] {4, 50, FLOOR - 40, 20, 40, 241, 10}, new int[] {9, 100, FLOOR, 0});
        holdUntil(RIGHT, "checkpoint", () -> hero("x") >= world(100));
        assertEquals(90, hero("health"));
        assertEquals(0, count(5));
        Emulator.run("handleEvent", 241, 100);
        Emulator.waitFor("retry panel", () -> (int)Emulator.get("endState") == 1);
        Emulator.key(FIRE);
        Emulator.waitFor("alive", () -> hero("state") == 1);
        holdUntil(LEFT, "back past the trigger", () -> hero("x") < world(40));
        assertEquals(100, hero("health"));
        assertEquals(0, count(5));
    }

    @Test
    public void hintsShowOnlyWhileOnAndInside() throws Exception {
        Emulator.set("hintsOn", false);
        // A hint zone, type 10, from x 20 to 60 with string 0, so the hero at 30 starts inside it.
        level(30, new int[] {10, 20, FLOOR - 40, 40, 40, 0});
        Emulator.frames(4);
        assertEquals(-1, Emulator.get("hintIndex"));
        Emulator.set("hintsOn", true);
        Emulator.waitFor("hint", () -> (int)Emulator.get("hintIndex") == 0);
        holdUntil(RIGHT, "out of the zone", () -> hero("x") > world(70));
        assertEquals(-1, Emulator.get("hintIndex"));
    }

    @Test
    public void pickupsFillHealthAndEnergyAndUnlockAPower() throws Exception {
        // Sand at 50 sets energy (params[5]) to 25, health at 70 adds 50, and the power at 90 sets
        // unlock bit 4 and fills energy to 100.
        level(30, new int[] {15, 50, FLOOR}, new int[] {14, 70, FLOOR}, new int[] {13, 90, FLOOR, 4});
        heroParams()[5] = 0;
        setHero("health", 40);
        holdUntil(RIGHT, "sand", () -> heroParams()[5] == 25);
        holdUntil(RIGHT, "health", () -> hero("health") == 90);
        holdUntil(RIGHT, "power", () -> heroParams()[5] == 100);
        assertEquals(4, (int)Emulator.field(Emulator.get("hero").getClass(), "unlockFlags").get(null) & 4);
        // A count of 1 means only the hero is left in the main list.
        assertEquals("all taken", 1, (int)Emulator.get("mainObjCount"));
    }

    @Test
    public void powerSlowsTheGameForAWhile() throws Exception {
        level(30);
        // With 30 energy, the power key costs 25 and doubles gameSpeed. The 5 that is left is too
        // little for a second use.
        heroParams()[5] = 30;
        Emulator.key(42);
        assertEquals(2, Emulator.get("gameSpeed"));
        assertEquals(5, heroParams()[5]);
        Emulator.waitFor("power over", () -> (int)Emulator.get("gameSpeed") == 1);
        Emulator.waitFor("bars gone", () -> (int)Emulator.get("shakeState") == 0);
        Emulator.key(42);
        assertEquals("too little energy", 1, Emulator.get("gameSpeed"));
    }
}
