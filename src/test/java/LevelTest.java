import static org.junit.Assert.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The level packs as the canvas reads them: every level loads and parses, its objects are the
 * kinds the play field needs, and the scene blocks the canvas enters by level number run to
 * their end; the help pages play their demos.
 */
public class LevelTest {
    // Kinds parseLevel builds, by type: guard, trigger, spikes, door, switch, checkpoint, hint,
    // camera zone, pit, power, health, sand, decoration.
    static final int[] KINDS = {458754, 5, 6, 131080, 9, 10, 11, 524304, 524305, 524306, 19, 196621, 15};

    @Test
    public void everyLevelLoadsWithItsObjectsAndScenes() throws Throwable {
        toMenu();
        // The game loop stops painting, so this thread alone drives the canvas.
        Emulator.set("paused", true);
        Thread.sleep(300);
        Set<Integer> kinds = new HashSet<>();
        for (int n = 0; n <= 8; n++) {
            String level = "level " + n + ": ";
            // As drawLevelStart does: reset, load, then parse with the round counters zeroed.
            Emulator.set("selectedLevel", n);
            call("resetLevel");
            call("loadLevel", n);
            int w = (int)Emulator.get("mapW");
            int h = (int)Emulator.get("mapH");
            int blocks = blockCount();
            if (n == 8) {
                assertEquals("help map width", 13, w);
                assertEquals("help map height", 14, h);
                assertEquals("one block a help page", 13, blocks);
                for (int b = 0; b < blocks; b++) {
                    runBlock(b);
                }
                continue;
            }
            assertTrue(level + "map " + w + "x" + h, w >= 19 && h >= 21);
            call("resetFlags", 2);
            Object hero = Emulator.get("hero");
            int hx = num(hero, "x") >> 8;
            int hy = num(hero, "y") >> 8;
            assertTrue(level + "hero on a floor with headroom", standsAt(hx, hy));
            boolean found = false;
            boolean exit = false;
            boolean opening = false;
            int checkpoints = 0;
            int hints = 0;
            Object[] list = (Object[])Emulator.get("mainObjList");
            Object[] back = (Object[])Emulator.get("objsB");
            int count = (int)Emulator.get("countC");
            int countB = (int)Emulator.get("countB");
            for (int i = 0; i < count + countB; i++) {
                Object o = i < count ? list[i] : back[i - count];
                found |= o == hero;
                int kind = num(o, "kind");
                kinds.add(kind);
                int x = num(o, "x") >> 8;
                int y = num(o, "y") >> 8;
                assertTrue(level + "object inside the map", x >= 0 && x < w * 16 && y >= 0 && y <= h * 16);
                int[] p = (int[])Emulator.field(o.getClass(), "params").get(o);
                if (kind == 5 || kind == 11 || kind == 524304 || kind == 524305) {
                    assertTrue(level + "zone size", p[0] > 0 && p[1] > 0);
                }
                if (kind == 5) {
                    int event = p[2];
                    assertTrue(level + "trigger event " + event, event == 254 || event == 255 || event == 500
                            || event >= 400 && event < 400 + blocks);
                    exit |= event == 255 || event == 500 || event == 400 + endingBlock(n);
                    boolean inside = hx >= x && hx <= x + p[0] * 8 / 5 && hy >= y && hy <= y + p[1] * 8 / 5;
                    opening |= inside && p[3] == 0 && (event == 400 || event == 251);
                } else if (kind == 11) {
                    hints++;
                    assertFalse(level + "hint string " + p[2], Emulator.string(3, p[2]).isEmpty());
                } else if (kind == 10) {
                    checkpoints++;
                } else if (kind == 131080) {
                    assertTrue(level + "door event", p[0] >= 100 && p[0] <= 199 && hasSwitch(list, count, p[0]));
                }
            }
            assertTrue(level + "hero placed in the list", found);
            assertTrue(level + "an exit", exit);
            assertTrue(level + "a checkpoint", checkpoints > 0);
            assertTrue(level + "a hint", hints > 0);
            assertEquals(level + "an opening scene at the start", n == 0 || n == 2 || n == 5, opening);
            for (int b = 0; b < blocks; b++) {
                Emulator.set("screenState", 6);
                runBlock(b);
                int sx = num(hero, "x") >> 8;
                int sy = (num(hero, "y") + 2048) >> 8;
                assertTrue(level + "block " + b + " ends with the figure on a floor", standsAt(sx, sy));
                int ending = b == endingBlock(n) ? 18 : 6;
                assertEquals(level + "block " + b + " ends the level", ending, (int)Emulator.get("screenState"));
            }
            if (n == 7) {
                assertTrue("level 7: the hint scene after the second retry", blocks > 1);
            }
        }
        for (int kind : KINDS) {
            assertTrue("kind " + kind + " appears in some level", kinds.contains(kind));
        }
        Emulator.set("screenState", 6);
    }

    @Test
    public void helpPagesPlayTheirDemos() throws Throwable {
        toMenu();
        for (int i = 0; i < 3; i++) {
            key(56);
        }
        key(53); // Help
        Emulator.waitFor("help menu", () -> (int)Emulator.get("levelIndex") == 4);
        key(53); // Moves
        Emulator.waitFor("move pages", () -> (int)Emulator.get("screenState") == 8);
        for (int page = 0; page < 7; page++) {
            int p = page;
            Emulator.waitFor("page " + (p + 1) + " / 7", () -> (int)Emulator.get("menuSel") == p);
            Emulator.frames(2);
            assertEquals(7, (int)Emulator.get("menuLast") - (int)Emulator.get("menuFirst") + 1);
            assertTrue("page " + (page + 1) + " shows its demo", (boolean)Emulator.get("panelOk"));
            demoMoves();
            key(54);
        }
        Emulator.waitFor("back to page 1", () -> (int)Emulator.get("menuSel") == 0);
        key(-7);
        Emulator.waitFor("help menu", () -> (int)Emulator.get("levelIndex") == 4 && (int)Emulator.get("screenState") != 8);
        key(56);
        key(53); // Powers
        Emulator.waitFor("power pages", () -> (int)Emulator.get("screenState") == 8 && (int)Emulator.get("menuSel") == 7);
        Emulator.frames(3);
        assertFalse("a locked power page shows no demo", (boolean)Emulator.get("panelOk"));
        // With page 7's bit the same page plays its demo once it is entered again.
        Class<?> objects = Emulator.canvasClass.getClassLoader().loadClass("GameObject");
        Emulator.field(objects, "unlockFlags").set(null, 1);
        key(54);
        Emulator.waitFor("page 8", () -> (int)Emulator.get("menuSel") == 8);
        Emulator.frames(3);
        assertFalse("page 8 needs bit 2", (boolean)Emulator.get("panelOk"));
        key(52);
        Emulator.waitFor("page 7", () -> (int)Emulator.get("menuSel") == 7);
        Emulator.frames(3);
        assertTrue("page 7 unlocked", (boolean)Emulator.get("panelOk"));
        demoMoves();
    }

    /** The slot-0 figure changes place within a few seconds, and every figure stays in the frame. */
    static void demoMoves() throws Throwable {
        int[] first = null;
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            Object[] slots = (Object[])Emulator.get("taskObjs");
            if (slots != null && slots[0] != null) {
                for (Object o : slots) {
                    if (o != null) {
                        // GameObject's screen position, with the help screen's fixed view.
                        int sx = ((num(o, "x") + num(Emulator.get("player"), "x")) >> 8) * 5 / 8;
                        int sy = ((num(o, "y") + num(Emulator.get("player"), "y")) >> 8) * 5 / 8 + 23;
                        assertTrue("figure at " + sx + "," + sy + " inside the frame", sx >= 23 && sx <= 153 && sy >= 48 && sy <= 110);
                    }
                }
                int[] at = {num(slots[0], "x"), num(slots[0], "y")};
                if (first == null) {
                    first = at;
                } else if (at[0] != first[0] || at[1] != first[1]) {
                    return;
                }
            }
            Emulator.frames(1);
        }
        fail("the demo figure did not move");
    }

    /** The block whose end finishes level n: 0 for levels 1, 3 and 7, 2 for level 4. */
    static int endingBlock(int n) {
        return n == 1 || n == 3 || n == 7 ? 0 : n == 4 ? 2 : -1;
    }

    /** Enters a block and runs it frame by frame, as the play field does, to its end. */
    static void runBlock(int b) throws Throwable {
        call("enterTask", b);
        for (int i = 0; (boolean)Emulator.get("inLevel"); i++) {
            assertTrue("block " + b + " ends", i < 3000);
            Emulator.set("scriptMode", 0);
            call("runScript");
        }
    }

    /** Script blocks of the loaded level: byte 0, then blocks of u16 length and body. */
    static int blockCount() throws Throwable {
        byte[] data = (byte[])Emulator.get("scriptData");
        int n = 0;
        for (int pos = 1; pos + 1 < data.length; n++) {
            pos += 2 + (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
        }
        return n;
    }

    /** A solid tile under the feet (world units) and three air tiles above it. */
    static boolean standsAt(int x, int y) throws Throwable {
        int tx = x / 16;
        int ty = y / 16;
        boolean ok = tile(tx, ty) == 1;
        for (int i = 1; i <= 3; i++) {
            ok &= tile(tx, ty - i) == 0;
        }
        return ok;
    }

    static int tile(int x, int y) throws Throwable {
        return (int)call("tileAt", x, y);
    }

    static boolean hasSwitch(Object[] list, int count, int event) throws Throwable {
        for (int i = 0; i < count; i++) {
            int[] p = (int[])Emulator.field(list[i].getClass(), "params").get(list[i]);
            if (num(list[i], "kind") == 9 && p[0] == event && p[1] == 1) {
                return true;
            }
        }
        return false;
    }

    static final Map<String, MethodHandle> METHODS = new HashMap<>();

    /**
     * Calls a canvas method through a method handle: repeated reflective calls would make
     * the JDK define an accessor class in the emulator's loader, which that loader refuses.
     */
    static Object call(String name, Object... args) throws Throwable {
        MethodHandle h = METHODS.get(name + Emulator.canvasClass.hashCode());
        if (h == null) {
            for (Method m : Emulator.canvasClass.getDeclaredMethods()) {
                // An instance method takes its receiver as the first argument.
                int receiver = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? 0 : 1;
                if (m.getName().equals(name) && m.getParameterCount() + receiver == args.length) {
                    m.setAccessible(true);
                    h = MethodHandles.lookup().unreflect(m);
                }
            }
            METHODS.put(name + Emulator.canvasClass.hashCode(), h);
        }
        return h.invokeWithArguments(args);
    }

    /**
     * Emulator.startToMenu, tolerating a "press a key" screen that a key still held from the
     * music question passes before it is seen.
     */
    static void toMenu() throws Throwable {
        Emulator.start();
        Emulator.waitFor("music question", () -> (int)Emulator.get("screenState") == 6 && (int)Emulator.get("levelIndex") == 7);
        key(-6);
        Emulator.waitFor("press a key", () -> (int)Emulator.get("screenState") == 5 || (int)Emulator.get("levelIndex") == 1);
        if ((int)Emulator.get("screenState") == 5) {
            key(53);
        }
        Emulator.waitFor("main menu", () -> (int)Emulator.get("screenState") == 6 && (int)Emulator.get("levelIndex") == 1);
    }

    /** Emulator.key through method handles, for the same reason. */
    static void key(int code) throws Throwable {
        Emulator.waitFor("input", () -> (int)Emulator.get("inputLock") == 0);
        call("keyPressed", Emulator.canvas, code);
        Thread.sleep(250);
        call("keyReleased", Emulator.canvas, code);
        Thread.sleep(250);
    }

    static int num(Object o, String name) throws Throwable {
        return Emulator.field(o.getClass(), name).getInt(o);
    }
}
