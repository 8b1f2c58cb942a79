import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class SaveTest {
    private static Object lead() throws Exception {
        return ((Object[]) GameDriver.get("GameCanvas", "units"))[0];
    }

    /**
     * Waits for play at rest: phase 0 with no script running, two seconds on end. The intro script
     * runs first; fire goes through its messages.
     */
    private static void settledPlay() throws Exception {
        long[] since = {System.currentTimeMillis()};
        GameDriver.await("play at rest", () -> {
            if (GameDriver.screenState() != 7 || GameDriver.phase() != 0 || (Boolean) GameDriver.get("GameCanvas", "gameActionKey")) {
                since[0] = System.currentTimeMillis();
                if (GameDriver.screenState() == 7 && GameDriver.phase() != 0) {
                    GameDriver.press(GameDriver.FIRE);
                }
            }
            return System.currentTimeMillis() - since[0] > 2000;
        });
    }

    /** From the pause menu at home: 3 main menu, 4 quit; "yes" in the dialog, fire after the save. */
    private static void leaveThroughThePauseMenu(int position) throws Exception {
        GameDriver.choose(position);
        GameDriver.await("the dialog", () -> GameDriver.phase() == 74);
        Thread.sleep(300);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the save before leaving", () -> GameDriver.phase() == 83);
        Thread.sleep(800);
        GameDriver.press(GameDriver.FIRE);
    }

    /** Save from the pause menu, quit, start the MIDlet again on the same store and continue. */
    @Test
    public void savedGameContinuesWithItsValues() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        GameDriver.recordStores = "file";
        GameDriver.toMainMenu();
        assertEquals("no continue without a record", 10, ((int[]) GameDriver.get("GameCanvas", "historyX"))[0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the end of loading", () -> GameDriver.screenState() == 6
                && GameDriver.intField("GameCanvas", "frameCounter") == 9);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("character creation", () -> GameDriver.screenState() == 18);
        Thread.sleep(500);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.await("the start dialog", () -> GameDriver.get("Unit", "nameText") != null);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        settledPlay();
        int[] stats = (int[]) GameDriver.member(lead(), "stats");
        stats[42] = 4321;
        short[] variables = ((short[]) GameDriver.get("MapRenderer", "scriptFlags")).clone();
        int place = GameDriver.intField("GameCanvas", "currentPage");

        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.await("the pause menu", () -> GameDriver.phase() == 32 && GameDriver.intField("GameCanvas", "frameCounter") == 0);
        GameDriver.choose(0);
        GameDriver.await("the save", () -> GameDriver.phase() == 35);
        long clock = (Long) GameDriver.get("MapRenderer", "rawFlagAcc");
        Thread.sleep(800);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the pause menu", () -> GameDriver.phase() == 32 && GameDriver.intField("GameCanvas", "frameCounter") == 0);
        leaveThroughThePauseMenu(4);
        GameDriver.await("the MIDlet to end", () -> GameDriver.midlet() == null);

        GameDriver.toMainMenu();
        int[] entries = (int[]) GameDriver.get("GameCanvas", "historyX");
        assertEquals(11, entries[0]);
        GameDriver.press(GameDriver.FIRE);
        settledPlay();
        assertEquals(place, GameDriver.intField("GameCanvas", "currentPage"));
        assertEquals(4321, ((int[]) GameDriver.member(lead(), "stats"))[42]);
        assertArrayEquals(variables, Arrays.copyOf((short[]) GameDriver.get("MapRenderer", "scriptFlags"), variables.length));
        long restored = (Long) GameDriver.get("MapRenderer", "rawFlagAcc");
        assertEquals(clock, restored, 60000);

        // Main menu from the pause menu: saves, then reloads to the title.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.await("the pause menu", () -> GameDriver.phase() == 32 && GameDriver.intField("GameCanvas", "frameCounter") == 0);
        leaveThroughThePauseMenu(3);
        GameDriver.await("the title", () -> GameDriver.screenState() == 4);
    }
}
