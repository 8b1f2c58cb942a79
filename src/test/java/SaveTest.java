/*
 * Checks that game state survives saving by driving the running game through GameDriver. It covers
 * a pause-menu save kept across quitting and restarting the MIDlet, the save made when the clock
 * passes 1440000, and the save the '0' key makes before the link page. Each test marks values
 * (stat 42, script variables, unit flags, the notice stage), saves, comes back through the title
 * and main menu, and reads them again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests share one game session, so name order matters: b starts on the title that a ends on,
 * and c starts in the play that b leaves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Returns the first entry of GameCanvas.units; stat 42 of this unit carries the marker values
     * the tests check after reloading.
     */
    private static Object lead() throws Exception {
        return ((Object[]) GameDriver.get("GameCanvas", "units"))[0];
    }

    /** Save from the pause menu, quit, start the MIDlet again on the same store and continue. */
    @Test
    public void aSavedGameContinuesWithItsValues() throws Exception {
        // A fresh temporary home and the file store make the record store start empty, yet it
        // outlives the MIDlet's restart.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        GameDriver.recordStores = "file";
        GameDriver.toMainMenu();
        // With no record the first main-menu entry is 10; after the save it becomes 11, as checked
        // below.
        assertEquals("no continue without a record", 10, ((int[]) GameDriver.get("GameCanvas", "historyX"))[0]);
        GameDriver.toPlay();
        int[] stats = (int[]) GameDriver.member(lead(), "stats");
        stats[42] = 4321;
        // Cloned so that play before the save cannot change the snapshot.
        short[] variables = ((short[]) GameDriver.get("MapRenderer", "scriptFlags")).clone();
        int place = GameDriver.intField("GameCanvas", "currentPage");

        GameDriver.pause();
        GameDriver.choose(0);
        GameDriver.await("the save", () -> GameDriver.phase() == 35);
        // Read once the save phase is reached, then compared after reloading with a 60000
        // tolerance, since the clock keeps running.
        long clock = (Long) GameDriver.get("MapRenderer", "rawFlagAcc");
        Thread.sleep(800);
        GameDriver.press(GameDriver.FIRE);
        // Waits for phase 32 with frameCounter back at 0 before leaving through entry 4.
        GameDriver.await("the pause menu", () -> GameDriver.phase() == 32 && GameDriver.intField("GameCanvas", "frameCounter") == 0);
        GameDriver.leaveThroughThePauseMenu(4);
        GameDriver.await("the MIDlet to end", () -> GameDriver.midlet() == null);

        GameDriver.toMainMenu();
        int[] entries = (int[]) GameDriver.get("GameCanvas", "historyX");
        assertEquals(11, entries[0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.settledPlay();
        assertEquals(place, GameDriver.intField("GameCanvas", "currentPage"));
        assertEquals(4321, ((int[]) GameDriver.member(lead(), "stats"))[42]);
        // Only the saved length is compared, because copyOf cuts the reloaded array or pads it
        // with zeros.
        assertArrayEquals(variables, Arrays.copyOf((short[]) GameDriver.get("MapRenderer", "scriptFlags"), variables.length));
        long restored = (Long) GameDriver.get("MapRenderer", "rawFlagAcc");
        assertEquals(clock, restored, 60000);

        // Main menu from the pause menu: saves, then reloads to the title.
        GameDriver.pause();
        GameDriver.leaveThroughThePauseMenu(3);
        GameDriver.await("the title", () -> GameDriver.screenState() == 4);
    }

    /** The clock passing midnight in play saves the game by itself, then play goes on. */
    @Test
    public void bTheNewDaySavesTheGame() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the main menu", () -> GameDriver.screenState() == 5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.settledPlay();
        // Puts the clock 3000 short of 1440000, so its passing that value triggers the automatic
        // save.
        GameDriver.set("MapRenderer", "rawFlagAcc", 1440000L - 3000);
        GameDriver.await("the automatic save", () -> GameDriver.phase() == 35);
        Thread.sleep(800);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("play", () -> GameDriver.phase() == 0);
        assertEquals(1, GameDriver.intField("MapRenderer", "pendingCount"));
    }

    /**
     * '0' in play saves, shows the notice and opens the link page, which the release of fire
     * already closes (as from the main menu); it goes back through the title. Continuing loads
     * the money, the warnings shown and the notice stage saved.
     */
    @Test
    public void cTheBackKeyOfPlayOpensTheLink() throws Exception {
        ((int[]) GameDriver.member(lead(), "stats"))[42] = 1234;
        GameDriver.set("Unit", "flags", (short) 0x418);
        GameDriver.set("GameCanvas", "firstNoticeStage", (byte) 2);
        GameDriver.press('0');
        GameDriver.await("the save", () -> GameDriver.phase() == 107);
        Thread.sleep(800);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the title", () -> GameDriver.screenState() == 4);
        assertEquals(true, GameDriver.get("GameCanvas", "active"));
        Thread.sleep(300);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the main menu", () -> GameDriver.screenState() == 5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.settledPlay();
        assertEquals(1234, ((int[]) GameDriver.member(lead(), "stats"))[42]);
        assertEquals("the warnings shown", (short) 0x418, GameDriver.get("Unit", "flags"));
        assertEquals("the first notice", (byte) 2, GameDriver.get("GameCanvas", "firstNoticeStage"));
    }
}
