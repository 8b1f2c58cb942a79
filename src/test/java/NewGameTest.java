/*
 * Walks a new game from the main menu through loading and character creation into play, reading
 * frameCounter as the current row. Methods run in name order and share the running game. a starts
 * at the main menu and returns there. b enters character creation and is left on the name row, and
 * c continues from that row with no setup of its own.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game: loading, character creation, name entry, start, the first place. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    private static String text(int id) throws Exception {
        // Calls the game's decodeString by reflection to get text entry id, so the default name is
        // compared without copying it here.
        return (String) GameDriver.call("GLoftLVNI", "decodeString", new Class<?>[] {int.class}, id);
    }

    private static int row() throws Exception {
        return GameDriver.intField("GameCanvas", "frameCounter");
    }

    /**
     * Waits 1.3 s after each key. With these waits, keys '2', '3' and '4' give the name "ADG" that
     * c asserts.
     */
    private static void typeAfterPause(int key) throws Exception {
        GameDriver.press(key);
        Thread.sleep(1300);
    }

    /** From the main menu through the loading to character creation. */
    private static void toCharacterCreation() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the loading", () -> GameDriver.screenState() == 6);
        // Row 9 is awaited as the end of loading, before FIRE can go on to state 18.
        GameDriver.await("the end of loading", () -> row() == 9);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("character creation", () -> GameDriver.screenState() == 18);
        GameDriver.await("the first row", () -> row() == 0);
    }

    @Test
    public void aRightSoftKeyGoesBackThroughTheTitle() throws Exception {
        GameDriver.toMainMenu();
        toCharacterCreation();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // The right soft key goes back to the title (state 4), not to the menu. FIRE from there
        // reaches state 5.
        GameDriver.await("the title", () -> GameDriver.screenState() == 4);
        Thread.sleep(300);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the main menu", () -> GameDriver.screenState() == 5);
        GameDriver.await("the menu list", () -> row() == 0);
    }

    @Test
    public void bNameOfTwoLettersOrLessIsRefused() throws Exception {
        toCharacterCreation();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // DOWN selects the name row, and FIRE opens name entry, which the test detects as row 63.
        GameDriver.await("name entry", () -> row() == 63);
        typeAfterPause('2');
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.await("the name row", () -> row() == 1);
        // A one-letter name is refused: the row returns to 1, and playerName still equals text
        // 480.
        assertEquals(text(480), GameDriver.get("GameCanvas", "playerName"));
    }

    @Test
    public void cNewGameReachesPlayWithTheChosenNameAndGender() throws Exception {
        GameDriver.press(GameDriver.UP);
        // The test is still on row 1 from b. UP reaches row 0, where RIGHT changes the choice that
        // stats[0] shows.
        GameDriver.press(GameDriver.RIGHT);
        Object player = ((Object[]) GameDriver.get("GameCanvas", "units"))[0];
        int[] stats = (int[]) GameDriver.member(player, "stats");
        assertEquals(1, stats[0]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("name entry", () -> row() == 63);
        typeAfterPause('2');
        typeAfterPause('3');
        typeAfterPause('4');
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.await("the next row", () -> row() == 2);
        assertEquals("ADG", GameDriver.get("GameCanvas", "playerName"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.await("the start dialog", () -> GameDriver.get("Unit", "nameText") != null);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("play", () -> GameDriver.screenState() == 7);
        GameDriver.await("the first place", () -> GameDriver.phase() == 0);
        assertEquals(1, GameDriver.intField("GameCanvas", "currentPage"));
        // The same stats array is checked again after play starts, so the choice made before the
        // name must survive the start of the game.
        assertEquals(1, stats[0]);
        assertEquals("ADG", GameDriver.get("GameCanvas", "playerName"));
    }
}
