import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The skill games, each started by talking to its person (whose script starts it), played by keys
 * to its end. Long timers are shortened through the game's own fields.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {
    static int field(String name) throws Exception {
        return GameDriver.intField("GameCanvas", name);
    }

    /** Goes to a place, stands by the person at (x + 1, y) and talks: the game's phase starts. */
    static void start(int place, int x, int y, int phase) throws Exception {
        if (GameDriver.midlet() == null) {
            GameDriver.toPlay();
        }
        TravelTest.arrive(place);
        GameDriver.settledPlay();
        TravelTest.reach(x, y, '9', "activeIndex");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the game", () -> {
            if (GameDriver.phase() == 16 && field("messageHead") != field("messageTail")) {
                GameDriver.press(GameDriver.FIRE);
            }
            return GameDriver.phase() == phase;
        });
    }

    /** Back in play with no script running, a key for each overlay, notice or panel on the way. */
    static void backToPlay() throws Exception {
        GameDriver.settledPlay();
        assertEquals(false, GameDriver.get("GameCanvas", "levelActive"));
    }

    /** The reward an overlay message announces ("!" label amount label). */
    static int announced() throws Exception {
        String line = PlayTest.messages().elementAt(0).toString();
        return Integer.parseInt(line.substring(line.indexOf("1142") + 4, line.lastIndexOf("1:1143")).trim());
    }

    /** State 96: the help pages turn with fire, then the script that showed them ends. */
    @Test
    public void aHelpPagesTurnAndHandBack() throws Exception {
        start(9, 5, 3, 96);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the second page", () -> field("helpPage") == 1);
        GameDriver.press(GameDriver.FIRE);
        backToPlay();
        assertEquals(-1, field("currentLevel"));
    }

    /** Three lanes: the song's end pays 500 + 5 x meter, then the game returns to its place. */
    @Test
    public void bTheThreeLaneGamePaysItsMeter() throws Exception {
        start(9, 5, 5, 90);
        int before = PlayTest.stats()[42];
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the reward", () -> {
            if (GameDriver.phase() == 90 && field("currentTime") < field("nextEventTime") - 500) {
                GameDriver.set("GameCanvas", "currentTime", field("nextEventTime") - 500);
            }
            return GameDriver.phase() == 19;
        });
        int reward = announced();
        backToPlay();
        assertEquals(9, TravelTest.place());
        assertEquals(before + reward, PlayTest.stats()[42]);
    }

    /** Five keys, none pressed: every round ends at its limit, the worst grade is applied. */
    @Test
    public void cTheFiveKeyPerformanceGradesTheRounds() throws Exception {
        start(3, 5, 3, 94);
        int tiredness = PlayTest.stats()[24];
        GameDriver.await("the end of the rounds", () -> {
            if (GameDriver.phase() == 94 && field("phase") == 0 && !(Boolean) GameDriver.get("GameCanvas", "introPlaying")) {
                GameDriver.set("GameCanvas", "songPosition", 20001);
            } else if (GameDriver.phase() == 94 && field("messageHead") != field("messageTail")) {
                GameDriver.press(GameDriver.FIRE);
            }
            return GameDriver.phase() != 94;
        });
        backToPlay();
        assertEquals(3, TravelTest.place());
        assertEquals(tiredness + 25, PlayTest.stats()[24]);
    }

    /** Fifteen shots end the round; the score goes to the money and the player back to the range. */
    @Test
    public void dTheShootingGalleryPaysItsScore() throws Exception {
        start(4, 5, 5, 91);
        int before = PlayTest.stats()[42];
        GameDriver.await("the last shot", () -> {
            GameDriver.press(GameDriver.FIRE);
            return GameDriver.phase() != 91;
        });
        int score = field("score");
        backToPlay();
        assertEquals(4, TravelTest.place());
        assertEquals(before + score, PlayTest.stats()[42]);
    }

    /** A chaser who reaches the player fires script event 30, which ends the chase. */
    @Test
    public void eTheChaseEndsWhenCaught() throws Exception {
        start(6, 5, 3, 92);
        GameDriver.hold('7', 15);
        GameDriver.await("being caught", () -> {
            GameDriver.hold('9', 4);
            return field("currentLevel") == 30;
        });
        backToPlay();
        assertEquals(6, TravelTest.place());
    }

    /** Searching the marked object finds it: the found script pays 300, five times over as money. */
    @Test
    public void fTheSearchFindsTheObject() throws Exception {
        start(7, 4, 4, 93);
        int before = PlayTest.stats()[42];
        short[] target = ((short[][]) GameDriver.get("MapRenderer", "unitTable"))[field("targetEntityType")];
        int sum = target[3] / 11;
        int difference = (target[2] - 154) / 22;
        TravelTest.walkTo((sum + difference) / 2, (sum - difference) / 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the find", () -> GameDriver.phase() == 19);
        backToPlay();
        assertEquals(before + 5 * 300, PlayTest.stats()[42]);
    }

    /** Touching an obstacle puts the player back with a penalty; the time limit ends the trial. */
    @Test
    public void gTheObstacleTrialPenalisesATouch() throws Exception {
        start(8, 5, 5, 95);
        int[] safe = PlayTest.cell();
        GameDriver.await("the touch", () -> {
            GameDriver.hold('3', 2);
            return (Long) GameDriver.get("GameCanvas", "_px") > 0;
        });
        GameDriver.await("the knock-back", () -> PlayTest.cell()[1] == safe[1]);
        GameDriver.set("GameCanvas", "oldCooldown", 300L);
        GameDriver.await("the end script", () -> field("currentLevel") == 14);
        backToPlay();
        assertTrue(field("currentLevel") == -1);
    }
}
