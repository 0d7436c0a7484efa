import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Winning levels: story pages, results, the first-win power page, the next level, what is saved,
 * and the final message after the last level.
 */
public class LevelEndTest {
    /** Opens Play > Select level and starts the selected level; waits for play. */
    static void play() throws Exception {
        Emulator.startToMenu();
        Emulator.key(-6);
        Emulator.key(-6);
        assertEquals(12, Emulator.screen());
        Emulator.key(-6);
        Emulator.waitFor("level loaded", () -> Emulator.screen() == 15 && (int)Emulator.get("stepCounter") > 2);
        Emulator.key(53);
        Emulator.waitFor("play", () -> Emulator.screen() == 16);
    }

    /** Puts the hero into the level's trigger zone for an event: its exit or ending scene. */
    static void reachExit(int event) throws Exception {
        Object[] objects = (Object[])Emulator.get("mainObjList");
        Object exit = null;
        for (int i = 0; i < (int)Emulator.get("mainObjCount"); i++) {
            int[] p = (int[])Emulator.field(objects[i].getClass(), "params").get(objects[i]);
            if ((int)Emulator.field(objects[i].getClass(), "kind").get(objects[i]) == 5 && p[2] == event) {
                exit = objects[i];
            }
        }
        assertNotNull("exit zone", exit);
        Object hero = Emulator.get("hero");
        Emulator.field(hero.getClass(), "x").set(hero, (int)Emulator.field(exit.getClass(), "x").get(exit) + 256);
        Emulator.field(hero.getClass(), "y").set(hero, (int)Emulator.field(exit.getClass(), "y").get(exit) + 256);
    }

    @Test
    public void winningTheFirstLevelSavesAndGoesOn() throws Exception {
        play();
        assertEquals(0, Emulator.get("selectedLevel"));
        // The opening scene starts at once; its skip key ends it.
        Emulator.waitFor("opening scene", () -> (boolean)Emulator.get("inTask"));
        Emulator.key(-6);
        Emulator.waitFor("play again", () -> !(boolean)Emulator.get("inTask"));
        reachExit(500);
        Emulator.waitFor("story", () -> Emulator.screen() == 18);
        // Level 1 has three story pages.
        for (int i = 0; i < 3; i++) {
            assertEquals(18, Emulator.screen());
            Emulator.key(-5);
        }
        Emulator.waitFor("results", () -> Emulator.screen() == 19);
        assertTrue((boolean)Emulator.get("newHighScore"));
        int score = (int)Emulator.get("score");
        assertEquals(score, ((int[])Emulator.get("highScores"))[0]);
        assertEquals(2, Emulator.get("unlockedLevels"));
        // The first win opens its power page, whose key starts the next level.
        Emulator.key(-5);
        Emulator.waitFor("power page", () -> Emulator.screen() == 8);
        assertEquals(8, Emulator.get("menuSel"));
        assertNotEquals(0, (int)Emulator.field(Emulator.get("hero").getClass(), "unlockFlags").get(null) & 2);
        Emulator.key(-6);
        Emulator.waitFor("next level", () -> Emulator.screen() == 15 && (int)Emulator.get("levelNo") == 1
                && (int)Emulator.get("stepCounter") > 2);
        // What a restart reads back from the record store.
        Emulator.set("unlockedLevels", 1);
        Emulator.set("selectedLevel", 0);
        ((int[])Emulator.get("highScores"))[0] = 0;
        Emulator.run("persistRecords", false);
        assertEquals(2, Emulator.get("unlockedLevels"));
        assertEquals(1, Emulator.get("selectedLevel"));
        assertEquals(score, ((int[])Emulator.get("highScores"))[0]);
        assertEquals(2, Emulator.get("stars"));
    }

    @Test
    public void winningTheLastLevelShowsTheFinalMessage() throws Exception {
        Emulator.startToMenu();
        Emulator.set("unlockedLevels", 8);
        Emulator.set("selectedLevel", 7);
        // Play > Continue, open now, starts the selected level.
        Emulator.key(-6);
        Emulator.key(-6);
        Emulator.waitFor("level loaded", () -> Emulator.screen() == 15 && (int)Emulator.get("stepCounter") > 2);
        assertEquals(7, Emulator.get("levelNo"));
        Emulator.key(53);
        Emulator.waitFor("play", () -> Emulator.screen() == 16);
        // The ending scene plays and fires 255 at its end.
        reachExit(400);
        Emulator.waitFor("ending scene", () -> (boolean)Emulator.get("inTask"));
        for (int i = 0; i < 5; i++) {
            Emulator.waitFor("story", () -> Emulator.screen() == 18);
            Emulator.key(-5);
        }
        Emulator.waitFor("results", () -> Emulator.screen() == 19);
        Emulator.key(-5);
        Emulator.waitFor("final message", () -> Emulator.screen() == 21);
        assertEquals(Emulator.string(1, 44), Emulator.get("message"));
        Emulator.key(-5);
        Emulator.waitFor("main menu", () -> Emulator.screen() == 6 && (int)Emulator.get("layoutIndex") == 1);
    }
}
