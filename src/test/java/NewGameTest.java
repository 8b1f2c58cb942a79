import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    /** New game: loading, character creation (gender changed), start, the first place. */
    @Test
    public void newGameReachesPlayWithTheChosenGender() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the loading", () -> GameDriver.screenState() == 6);
        GameDriver.await("the end of loading", () -> GameDriver.intField("GameCanvas", "frameCounter") == 9);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("character creation", () -> GameDriver.screenState() == 18);
        Thread.sleep(500);
        GameDriver.press(GameDriver.RIGHT);
        Object player = ((Object[]) GameDriver.get("GameCanvas", "units"))[0];
        int[] stats = (int[]) GameDriver.member(player, "stats");
        assertEquals(1, stats[0]);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.await("the start dialog", () -> GameDriver.get("Unit", "nameText") != null);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("play", () -> GameDriver.screenState() == 7);
        GameDriver.await("the first place", () -> GameDriver.phase() == 0);
        assertEquals(1, GameDriver.intField("GameCanvas", "currentPage"));
        assertEquals(1, stats[0]);
        assertEquals(GameDriver.call("GLoftLVNI", "decodeString", new Class<?>[] {int.class}, 507),
                GameDriver.get("GameCanvas", "playerName"));
    }
}
