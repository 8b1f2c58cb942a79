/*
 * Checks the pause menu during play (phase 32) and the canvas's hide and show handling, by keys
 * and reflection through GameDriver. Methods run in name order on one running game. a starts play
 * and pauses, and b, c and d each begin where the previous test left off, so none of them stands
 * alone.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu at home: options, help, back; a hide and show of the MIDlet pauses play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * Looks up a public no-argument method on the canvas held by GLoftLVNI.gameCanvas and invokes
     * it, standing in for the platform's own calls.
     */
    private static void canvas(String method) throws Exception {
        Object canvas = GameDriver.get("GLoftLVNI", "gameCanvas");
        Method m = canvas.getClass().getMethod(method);
        m.invoke(canvas);
    }

    @Test
    public void aOptionsToggleSoundAndGoBackToThePauseMenu() throws Exception {
        GameDriver.toPlay();
        GameDriver.pause();
        boolean sound = (Boolean) GameDriver.get("GLoftLVNI", "soundEnabled");
        GameDriver.choose(1);
        GameDriver.await("the options", () -> GameDriver.phase() == 72);
        GameDriver.press(GameDriver.FIRE);
        // The sound toggle takes effect on FIRE, before the options screen is left.
        assertEquals(!sound, GameDriver.get("GLoftLVNI", "soundEnabled"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await("the pause menu", () -> GameDriver.phase() == 32 && GameDriver.intField("GameCanvas", "frameCounter") == 0);
    }

    @Test
    public void bHelpGoesBackToThePauseMenu() throws Exception {
        GameDriver.choose(2);
        GameDriver.await("the help", () -> GameDriver.screenState() == 23);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(1, GameDriver.intField("GameCanvas", "frameCounter"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Help from pause returns to play's screen (7) at the pause phase, not to the main menu.
        GameDriver.await("the pause menu", () -> GameDriver.screenState() == 7 && GameDriver.phase() == 32);
    }

    @Test
    public void cRightSoftKeyResumesPlay() throws Exception {
        GameDriver.await("the pause menu", () -> GameDriver.intField("GameCanvas", "frameCounter") == 0);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await("play", () -> GameDriver.phase() == 0);
    }

    @Test
    public void dHideAndShowPausePlay() throws Exception {
        canvas("hideNotify");
        assertEquals(true, GameDriver.get("GameCanvas", "hidden"));
        canvas("showNotify");
        GameDriver.await("the pause menu", () -> GameDriver.phase() == 32);
        // returnState 0 records the phase that was running when the canvas was hidden, which was
        // play.
        assertEquals(0, GameDriver.intField("GameCanvas", "returnState"));
        GameDriver.await("the list", () -> GameDriver.intField("GameCanvas", "frameCounter") == 0);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await("play", () -> GameDriver.phase() == 0);
    }
}
