import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void startsToTheMainMenu() throws Exception {
        Emulator.startToMenu();
        assertEquals("Play", Emulator.string(0, 1));
    }
}
