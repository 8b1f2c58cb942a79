/*
 * Drives the main menu's entries by key presses through GameDriver and checks the game's fields
 * after each screen, starting with no save. The @Before step brings the game to screen state 5,
 * which the tests await as the main menu, and waits for frameCounter 0, which these tests read as
 * the menu's row or page. Each test chooses an entry, awaits its screen state, presses keys and
 * waits to return to state 5. Methods run in name order, so zExitAsksFirstThenEndsTheMidlet, which
 * ends the MIDlet, comes last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's entries, without a save: new game, link, options, help, about, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @Before
    public void atTheMainMenu() throws Exception {
        // A missing MIDlet, for example after the exit test of an earlier class, or any screen
        // other than 5 needs a fresh trip to the menu.
        if (GameDriver.midlet() == null || GameDriver.screenState() != 5) {
            GameDriver.toMainMenu();
        }
        GameDriver.await("the menu list", () -> GameDriver.intField("GameCanvas", "frameCounter") == 0);
    }

    @Test
    public void optionsToggleSoundAndVibrationAndGoBack() throws Exception {
        // Sound and vibration are read before toggling so the test works from either starting
        // value.
        boolean sound = (Boolean) GameDriver.get("GLoftLVNI", "soundEnabled");
        int vibration = GameDriver.intField("GameCanvas", "vibrateState");
        // Options is menu entry 2. Its rows are toggled by FIRE: first sound, then DOWN and
        // vibration, then DOWN and the row that returns to state 5.
        GameDriver.choose(2);
        GameDriver.await("the options", () -> GameDriver.screenState() == 21);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the main menu", () -> GameDriver.screenState() == 5);
        assertEquals(!sound, GameDriver.get("GLoftLVNI", "soundEnabled"));
        // vibrateState is expected to flip between 0 and 1: from 0 the expected value is 1 - 0 =
        // 1, from 1 it is 0.
        assertEquals(1 - vibration, GameDriver.intField("GameCanvas", "vibrateState"));
    }

    @Test
    public void helpTurnsPagesAndGoesBack() throws Exception {
        GameDriver.choose(3);
        GameDriver.await("the help", () -> GameDriver.screenState() == 23);
        GameDriver.await("the first page", () -> GameDriver.intField("GameCanvas", "frameCounter") == 0);
        // The left soft key turns from page 0 to 1, and a second press brings frameCounter back to
        // 0.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(1, GameDriver.intField("GameCanvas", "frameCounter"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(0, GameDriver.intField("GameCanvas", "frameCounter"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await("the main menu", () -> GameDriver.screenState() == 5);
    }

    @Test
    public void aboutScrollsAndGoesBack() throws Exception {
        GameDriver.choose(4);
        GameDriver.await("the credits", () -> GameDriver.screenState() == 22);
        // No key is pressed, so a change in frameCounter alone shows the credits moving.
        int start = GameDriver.intField("GameCanvas", "frameCounter");
        GameDriver.await("the credits to scroll", () -> GameDriver.intField("GameCanvas", "frameCounter") != start);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await("the main menu", () -> GameDriver.screenState() == 5);
    }

    /** The stand-in's link screen closes on confirm, which the release of fire already is. */
    @Test
    public void linkScreenRunsAndGoesBack() throws Exception {
        // Checking that active is false first makes the later await prove the link screen ran
        // during this test.
        assertEquals(false, GameDriver.get("GameCanvas", "active"));
        GameDriver.choose(1);
        GameDriver.await("the link screen's visit", () -> (Boolean) GameDriver.get("GameCanvas", "active"));
        GameDriver.await("the main menu", () -> GameDriver.screenState() == 5);
    }

    @Test
    public void zExitAsksFirstThenEndsTheMidlet() throws Exception {
        GameDriver.choose(5);
        GameDriver.await("the quit dialog", () -> GameDriver.get("Unit", "nameText") != null);
        // FIRE on the dialog's default answer only closes it: nameText goes back to null and the
        // menu stays at state 5.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the menu again", () -> GameDriver.get("Unit", "nameText") == null
                && GameDriver.intField("GameCanvas", "frameCounter") == 0);
        assertEquals(5, GameDriver.screenState());
        GameDriver.choose(5);
        GameDriver.await("the quit dialog", () -> GameDriver.get("Unit", "nameText") != null);
        assertNotNull(GameDriver.get("GLoftLVNI", "gameCanvas"));
        // UP selects the other answer, and its FIRE ends the loop (state -1), clears the MIDlet
        // and leaves LinkConfig.platformUrl null.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the game loop to end", () -> GameDriver.screenState() == -1);
        GameDriver.await("the MIDlet to be destroyed", () -> GameDriver.midlet() == null);
        assertNull(GameDriver.get("LinkConfig", "platformUrl"));
    }
}
