import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The level packs as the canvas reads them, in play and on the help pages. */
public class LevelTest {
    // Kinds parseLevel builds: guard, trigger, spikes, door, switch, checkpoint, hint, camera
    // zone, pit, power, health, sand, decoration.
    static final int[] KINDS = {458754, 5, 6, 131080, 9, 10, 11, 524304, 524305, 524306, 19, 196621, 15};
    // Blocks each level needs: opening or ending block 0, level 4's ending block 2, level 7's
    // hint block 1.
    static final int[] BLOCKS = {1, 1, 1, 1, 3, 1, 0, 2};

    @Test
    public void everyLevelLoadsWithItsObjectsAndScenes() throws Exception {
        Emulator.startToMenu();
        // The game loop stops painting, so this thread alone drives the canvas.
        Emulator.set("paused", true);
        Thread.sleep(300);
        Set<Integer> kinds = new HashSet<>();
        for (int n = 0; n <= 8; n++) {
            String level = "level " + n + ": ";
            // As drawLevelStart does: reset, load, then parse (resetFlags 2).
            Emulator.set("selectedLevel", n);
            Emulator.run("resetLevel");
            Emulator.run("loadLevel", n);
            int w = i("mapW");
            int h = i("mapH");
            int blocks = blockCount();
            if (n == 8) {
                assertEquals("help map", "13x14, 13 blocks", w + "x" + h + ", " + blocks + " blocks");
                for (int b = 0; b < blocks; b++) {
                    runBlock(b);
                }
                continue;
            }
            assertTrue(level + "map " + w + "x" + h, w >= 19 && h >= 21);
            assertTrue(level + "its scene blocks", blocks >= BLOCKS[n]);
            Emulator.run("resetFlags", 2);
            Object hero = Emulator.get("hero");
            int hx = num(hero, "x") >> 8;
            int hy = num(hero, "y") >> 8;
            assertTrue(level + "hero on a floor with headroom", standsAt(hx, hy));
            boolean exit = false;
            boolean opening = false;
            Set<Integer> here = new HashSet<>();
            Set<Integer> doors = new HashSet<>();
            Set<Integer> switches = new HashSet<>();
            int c = i("mainObjCount");
            for (int k = 0; k < c + i("layer0Count"); k++) {
                Object o = ((Object[])Emulator.get(k < c ? "mainObjList" : "layer0Objs"))[k < c ? k : k - c];
                int kind = num(o, "kind");
                here.add(o == hero ? -1 : kind);
                int x = num(o, "x") >> 8;
                int y = num(o, "y") >> 8;
                assertTrue(level + "object inside the map", x >= 0 && x < w * 16 && y >= 0 && y <= h * 16);
                int[] p = (int[])Emulator.field(o.getClass(), "params").get(o);
                if (kind == 5 || kind == 11 || kind == 524304 || kind == 524305) {
                    assertTrue(level + "zone size", p[0] > 0 && p[1] > 0);
                }
                if (kind == 5) {
                    int e = p[2];
                    assertTrue(level + "trigger event " + e, e == 254 || e == 255 || e == 500 || e >= 400 && e < 400 + blocks);
                    exit |= e == 255 || e == 500 || e == 400 + endingBlock(n);
                    boolean inside = hx >= x && hx <= x + p[0] * 8 / 5 && hy >= y && hy <= y + p[1] * 8 / 5;
                    opening |= inside && p[3] == 0 && (e == 400 || e == 251);
                } else if (kind == 11) {
                    assertFalse(level + "hint string " + p[2], Emulator.string(3, p[2]).isEmpty());
                } else if (kind == 131080) {
                    assertTrue(level + "door event", p[0] >= 100 && p[0] <= 199 && doors.add(p[0]));
                } else if (kind == 9 && p[1] == 1) {
                    switches.add(p[0]);
                }
            }
            assertTrue(level + "hero placed in the list", here.contains(-1));
            assertTrue(level + "a checkpoint and a hint", here.contains(10) && here.contains(11));
            assertTrue(level + "an exit", exit);
            assertTrue(level + "a switch opens each door", switches.containsAll(doors));
            assertEquals(level + "an opening scene at the start", n == 0 || n == 2 || n == 5, opening);
            kinds.addAll(here);
            for (int b = 0; b < blocks; b++) {
                Emulator.set("screenState", 6);
                runBlock(b);
                // exitTask put the hero 2048 above where puppet 0 ended.
                int y = (num(hero, "y") + 2048) >> 8;
                assertTrue(level + "block " + b + " ends on a floor", standsAt(num(hero, "x") >> 8, y));
                assertEquals(level + "block " + b + " ends the level", b == endingBlock(n) ? 18 : 6, i("screenState"));
            }
        }
        for (int kind : KINDS) {
            assertTrue("kind " + kind + " appears in some level", kinds.contains(kind));
        }
    }

    @Test
    public void helpPagesPlayTheirDemos() throws Exception {
        Emulator.startToMenu();
        for (int k = 0; k < 3; k++) {
            Emulator.key(56);
        }
        Emulator.key(53); // Help
        Emulator.waitFor("help menu", () -> i("layoutIndex") == 4);
        Emulator.key(53); // Moves
        Emulator.waitFor("move pages", () -> i("screenState") == 8);
        for (int page = 0; page < 7; page++) {
            int p = page;
            Emulator.waitFor("page " + (p + 1) + " / 7", () -> i("menuSel") == p);
            Emulator.frames(2);
            assertEquals(7, i("menuLast") - i("menuFirst") + 1);
            assertTrue("page " + (page + 1) + " shows its demo", panel());
            demoMoves();
            Emulator.key(54);
        }
        Emulator.waitFor("back to page 1", () -> i("menuSel") == 0);
        Emulator.key(-7);
        Emulator.waitFor("help menu", () -> i("layoutIndex") == 4 && i("screenState") != 8);
        Emulator.key(56);
        Emulator.key(53); // Powers
        Emulator.waitFor("power pages", () -> i("screenState") == 8 && i("menuSel") == 7);
        Emulator.frames(3);
        assertFalse("a locked power page shows no demo", panel());
        // With page 7's bit the page plays its demo once it is entered again.
        Class<?> objects = Emulator.canvasClass.getClassLoader().loadClass("GameObject");
        Emulator.field(objects, "unlockFlags").set(null, 1);
        Emulator.key(54);
        Emulator.key(52);
        Emulator.waitFor("page 7", () -> i("menuSel") == 7);
        Emulator.frames(3);
        assertTrue("page 7 unlocked", panel());
        demoMoves();
    }

    /** The slot-0 figure changes place within 96 frames; every figure stays in the frame. */
    static void demoMoves() throws Exception {
        String first = null;
        for (int f = 0; f < 96; f++, Emulator.frames(1)) {
            Object[] slots = (Object[])Emulator.get("taskObjs");
            Object view = Emulator.get("camera");
            for (int k = 0; slots != null && k < 16; k++) {
                if (slots[k] != null) {
                    // GameObject's screen position under the help screen's fixed view.
                    int sx = ((num(slots[k], "x") + num(view, "x")) >> 8) * 5 / 8;
                    int sy = ((num(slots[k], "y") + num(view, "y")) >> 8) * 5 / 8 + 23;
                    assertTrue("figure at " + sx + "," + sy, sx >= 23 && sx <= 153 && sy >= 48 && sy <= 110);
                }
            }
            String at = slots == null || slots[0] == null ? null : num(slots[0], "x") + "," + num(slots[0], "y");
            if (first == null) {
                first = at;
            } else if (at != null && !at.equals(first)) {
                return;
            }
        }
        fail("the demo figure did not move");
    }

    /** The block whose end finishes level n: 0 for levels 1, 3 and 7, 2 for level 4. */
    static int endingBlock(int n) {
        return n == 1 || n == 3 || n == 7 ? 0 : n == 4 ? 2 : -1;
    }

    /** Enters a block and runs it frame by frame, as the play field does, to its end. */
    static void runBlock(int b) throws Exception {
        Emulator.run("enterTask", b);
        for (int k = 0; (boolean)Emulator.get("inTask"); k++) {
            assertTrue("block " + b + " ends", k < 3000);
            Emulator.set("scriptMode", 0);
            Emulator.run("runScript");
        }
    }

    /** Blocks of the loaded script: byte 0, then each a u16 length and its body. */
    static int blockCount() throws Exception {
        byte[] data = (byte[])Emulator.get("scriptData");
        int n = 0;
        for (int pos = 1; pos + 1 < data.length; n++) {
            pos += 2 + (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
        }
        return n;
    }

    /** A solid tile under the feet (world units) and three air tiles above it. */
    static boolean standsAt(int x, int y) throws Exception {
        boolean ok = (int)Emulator.run("tileAt", x / 16, y / 16) == 1;
        for (int k = 1; k <= 3; k++) {
            ok &= (int)Emulator.run("tileAt", x / 16, y / 16 - k) == 0;
        }
        return ok;
    }

    static boolean panel() throws Exception {
        return (boolean)Emulator.get("panelOk");
    }

    static int i(String name) throws Exception {
        return (int)Emulator.get(name);
    }

    static int num(Object o, String name) throws Exception {
        return Emulator.field(o.getClass(), name).getInt(o);
    }
}
