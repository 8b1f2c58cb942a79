import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
    /** Boot, sound prompt, title, main menu: new game, link, options, help, about, exit. */
    @Test
    public void startReachesTheMainMenu() throws Exception {
        GameDriver.toMainMenu();
        int[] entries = (int[]) GameDriver.get("GameCanvas", "historyX");
        int count = ((int[]) GameDriver.get("GameCanvas", "lifeCounters"))[1];
        assertEquals(6, count);
        assertArrayEquals(new int[] {10, 12, 13, 14, 15, 16}, Arrays.copyOf(entries, count));
    }
}
