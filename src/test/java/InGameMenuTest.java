import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The in-game menu on level 1: opened by the left soft key or by losing the display; resume,
 * options, help, restart, exit and quit.
 */
public class InGameMenuTest {
    @Test
    public void inGameMenuDoesWhatItSays() throws Exception {
        LevelEndTest.play();
        Emulator.waitFor("opening scene", () -> (boolean)Emulator.get("inTask"));
        Emulator.key(-6);
        Emulator.waitFor("play", () -> !(boolean)Emulator.get("inTask"));
        // The level's first record places the hero: type, then x in level units.
        byte[] objects = (byte[])Emulator.get("levelObjects");
        int startX = ((objects[3] & 255) + (objects[4] << 8)) * 8 / 5 << 8;
        // Losing the display opens the menu; resume goes back to play.
        Emulator.call(Emulator.canvas, "hideNotify");
        assertEquals(17, Emulator.screen());
        assertEquals(5, Emulator.layout());
        Emulator.choose(0);
        assertEquals(16, Emulator.screen());
        // The left soft key opens it too. Options and help open their in-game layouts.
        Emulator.key(-6);
        Emulator.choose(1);
        assertEquals(3, Emulator.layout());
        Emulator.key(-7);
        assertEquals(5, Emulator.layout());
        Emulator.choose(1);
        assertEquals(8, Emulator.layout());
        Emulator.key(-7);
        // Restart rebuilds the level from its start.
        Emulator.field(Emulator.get("hero").getClass(), "x").set(Emulator.get("hero"), startX + (40 << 8));
        Emulator.choose(1);
        Emulator.waitFor("restarted", () -> Emulator.screen() == 16);
        assertEquals(startX, Emulator.get("hero", "x"));
        // Its opening scene plays again; skip it.
        Emulator.waitFor("opening scene", () -> (boolean)Emulator.get("inTask"));
        Emulator.key(-6);
        Emulator.waitFor("play", () -> !(boolean)Emulator.get("inTask"));
        // Exit asks first; No comes back.
        Emulator.key(-6);
        Emulator.choose(5);
        assertEquals(6, Emulator.layout());
        Emulator.key(-5);
        assertEquals(5, Emulator.layout());
        // Quit, just above Exit, leaves the level for the level choice.
        Emulator.key(-1);
        Emulator.key(-5);
        Emulator.waitFor("level choice", () -> Emulator.screen() == 12);
        assertEquals(-1, Emulator.get("levelNo"));
    }
}
