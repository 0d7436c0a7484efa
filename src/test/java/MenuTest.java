import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;


/**
 * The start, the menus, options, high scores, help text pages, about and exit, driven by keys in
 * the emulator. Keys: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft, -7 right soft.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    // Named to run first: it starts the MIDlet.
    @Test
    public void aStartRunsTheIntroAndTheMusicQuestion() throws Exception {
        Emulator.start();
        List<Integer> seen = new ArrayList<>();
        Emulator.waitFor("music question", () -> {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != Emulator.screen()) {
                seen.add(Emulator.screen());
            }
            return Emulator.screen() == 6 && Emulator.layout() == 7;
        });
        assertEquals(Arrays.asList(22, 1, 2, 4, 6), seen.subList(seen.indexOf(22), seen.size()));
        // The loading bar filled all 17 cells.
        assertEquals(17, Emulator.get("lastBarValue"));
        // No stays silent. A short tap, so "press a key" waits for the next one.
        Emulator.key(-2);
        Emulator.tap(-6);
        assertFalse((boolean)Emulator.get("musicOn"));
        assertEquals(-1, Emulator.get("currentMidi"));
        Emulator.waitFor("press a key", () -> Emulator.screen() == 5);
        Emulator.key(53);
        Emulator.waitFor("main menu", () -> Emulator.screen() == 6 && Emulator.layout() == 1);
        // Yes, asked again as at the start, plays the theme.
        Emulator.set("screenState", 6);
        Emulator.run("openLayout", 7, 1);
        Emulator.key(-6);
        assertTrue((boolean)Emulator.get("musicOn"));
        Emulator.waitFor("theme playing", () -> (int)Emulator.get("currentMidi") == 0);
    }

    @Test
    public void menusWrapSelectLockAndGoBack() throws Exception {
        Emulator.startToMenu();
        Emulator.key(-1);
        assertEquals(6, Emulator.get("cursor"));
        Emulator.key(-2);
        assertEquals(1, Emulator.get("cursor"));
        // Play: Continue is locked before a level is won, so the cursor rests on Select level.
        Emulator.key(-6);
        assertEquals(2, Emulator.layout());
        assertEquals(2, Emulator.get("cursor"));
        assertNotEquals(0, ((int[][])Emulator.get("menuLayouts"))[2][1] & 0x10000);
        Emulator.key(-1);
        assertEquals(2, Emulator.get("cursor"));
        Emulator.key(-6);
        assertEquals(12, Emulator.screen());
        // Only the first level is open.
        Emulator.key(-2);
        assertEquals(0, Emulator.get("selectedLevel"));
        Emulator.key(-7);
        assertEquals(6, Emulator.screen());
        assertEquals(2, Emulator.layout());
        Emulator.key(-7);
        assertEquals(1, Emulator.layout());
    }

    @Test
    public void optionsFlipAndAreSaved() throws Exception {
        Emulator.startToMenu();
        Emulator.choose(1);
        assertEquals(3, Emulator.layout());
        boolean music = (boolean)Emulator.get("musicOn");
        String label = (String)Emulator.run("getLabel", 12);
        Emulator.key(-6);
        assertNotEquals(label, Emulator.run("getLabel", 12));
        Emulator.choose(1);
        Emulator.choose(1);
        assertEquals(!music, Emulator.get("musicOn"));
        assertEquals("Vibration: off", Emulator.run("getLabel", 14));
        assertEquals("Hints: off", Emulator.run("getLabel", 16));
        // A new start reads the record store POPWW back.
        Emulator.set("musicOn", music);
        Emulator.set("vibrateOn", true);
        Emulator.set("hintsOn", true);
        Emulator.run("persistRecords", false);
        assertEquals(!music, Emulator.get("musicOn"));
        assertFalse((boolean)Emulator.get("vibrateOn"));
        assertFalse((boolean)Emulator.get("hintsOn"));
    }

    @Test
    public void highScoresShowEightRanks() throws Exception {
        Emulator.startToMenu();
        Emulator.choose(2);
        assertEquals(7, Emulator.screen());
        int[] scores = (int[])Emulator.get("highScores");
        assertEquals(8, scores.length);
        for (int i = 71; i <= 73; i++) {
            assertTrue(Emulator.string(1, i).startsWith("Rank"));
        }
        Emulator.key(-7);
        assertEquals(1, Emulator.layout());
    }

    @Test
    public void helpTextPagesTurn() throws Exception {
        Emulator.startToMenu();
        Emulator.choose(3);
        assertEquals(4, Emulator.layout());
        // Tips: three pages, left and right wrap.
        Emulator.choose(2);
        assertEquals(9, Emulator.screen());
        Emulator.key(-3);
        assertEquals(2, Emulator.get("menuSel"));
        Emulator.key(-4);
        assertEquals(0, Emulator.get("menuSel"));
        assertFalse(Emulator.string(1, 47).isEmpty());
        Emulator.key(-7);
        // The single pages 8, 9 and 10.
        int[] pages = {8, 9, 10};
        int[] downs = {1, 1, 1};
        for (int i = 0; i < 3; i++) {
            Emulator.choose(downs[i]);
            assertEquals(10, Emulator.screen());
            assertEquals(pages[i], Emulator.get("menuSel"));
            assertFalse(Emulator.string(1, 74 + pages[i]).isEmpty());
            Emulator.key(-7);
        }
    }

    @Test
    public void aboutPagesShowTheVersion() throws Exception {
        Emulator.startToMenu();
        Emulator.choose(4);
        assertEquals(10, Emulator.screen());
        assertEquals("1.0.0", Emulator.midlet.getAppProperty("MIDlet-Version"));
        for (int i = 1; i < 9; i++) {
            Emulator.key(-5);
        }
        assertEquals(7, Emulator.get("menuSel"));
        Emulator.key(-7);
        assertEquals(1, Emulator.layout());
    }

    // Named to run last: it ends the MIDlet.
    @Test
    public void zExitAsksThenEndsTheMIDlet() throws Exception {
        Emulator.startToMenu();
        Emulator.choose(5);
        assertEquals(6, Emulator.layout());
        Emulator.key(-6);
        assertEquals(1, Emulator.layout());
        Emulator.choose(5);
        Emulator.key(-1);
        Emulator.key(-6);
        Emulator.waitFor("MIDlet ended", () -> Thread.getAllStackTraces().values().stream().noneMatch(
                t -> t.length > 0 && t[t.length - 1].getClassName().equals("PopGameCanvas")));
    }
}
