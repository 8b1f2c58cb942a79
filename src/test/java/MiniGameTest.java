import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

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

    /**
     * Three lanes: the left soft key pauses with the game's entries, back resumes; the song's end
     * pays 500 + 5 x meter, then the game returns to its place.
     */
    @Test
    public void bTheThreeLaneGamePausesAndPaysItsMeter() throws Exception {
        start(9, 5, 5, 90);
        GameDriver.pause();
        int[] entries = (int[]) GameDriver.get("GameCanvas", "historyX");
        assertEquals("[789, 683, 684]", Arrays.toString(Arrays.copyOf(entries, 3)));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await("the game", () -> GameDriver.phase() == 90);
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

    /**
     * Aims at a target of the kind wanted (65, the forbidden one, or another) and fires, until the
     * condition holds. Shots fly along +x: a target 1.5 cells or more ahead, from 1 cell above the
     * player's row to 0.1 below, is in line; the sight moves to half a cell below its row and fires
     * when no other target is in line.
     */
    static void shoot(boolean forbidden, GameDriver.Condition until) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!until.holds()) {
            assertTrue("a hit in time", System.currentTimeMillis() < end);
            Object[] units = (Object[]) GameDriver.get("GameCanvas", "units");
            int[] p = (int[]) GameDriver.member(units[0], "position");
            int aim = -1;
            boolean clear = true;
            for (int id : (int[]) GameDriver.get("GameCanvas", "levelUnitPool")) {
                Object u = id == 0 ? null : units[id];
                int[] q = u == null ? p : (int[]) GameDriver.member(u, "position");
                if (q[0] - p[0] < 384) {
                    continue;
                }
                if ((((int[]) GameDriver.member(u, "stats"))[54] == 65) == forbidden) {
                    aim = aim < 0 ? q[1] + 115 : aim;
                } else if (q[1] - p[1] > -256 && q[1] - p[1] < 26) {
                    clear = false;
                }
            }
            if (aim >= 0 && Math.abs(p[1] - aim) > 100) {
                GameDriver.hold(p[1] > aim ? GameDriver.UP : GameDriver.DOWN, 1);
            } else if (aim >= 0 && clear) {
                GameDriver.press(GameDriver.FIRE);
            } else {
                GameDriver.frames(1);
            }
        }
    }

    /** A target hit scores; with no lives left the round ends and its score goes to the money. */
    @Test
    public void dTheShootingGalleryPaysItsScore() throws Exception {
        start(4, 5, 5, 91);
        int before = PlayTest.stats()[42];
        shoot(false, () -> field("score") > 0);
        int score = field("score");
        GameDriver.set("GameCanvas", "shotsLeft", 0);
        backToPlay();
        assertEquals(4, TravelTest.place());
        assertEquals(before + score, PlayTest.stats()[42]);
    }

    /** The forbidden target wipes the score; after its script the round is torn down at the range. */
    @Test
    public void dTheShootingGalleryWipesTheScoreOnTheForbiddenTarget() throws Exception {
        start(4, 5, 5, 91);
        int before = PlayTest.stats()[42];
        shoot(false, () -> field("score") > 0);
        shoot(true, () -> GameDriver.phase() != 91);
        assertEquals(0, field("score"));
        assertEquals(151, field("currentLevel"));
        backToPlay();
        assertEquals(4, TravelTest.place());
        assertEquals(before, PlayTest.stats()[42]);
        assertEquals(null, GameDriver.get("GameCanvas", "levelUnitPool"));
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
        GameDriver.set("GameCanvas", "trialTimeLeft", 300L);
        GameDriver.await("the end script", () -> field("currentLevel") == 14);
        backToPlay();
        assertTrue(field("currentLevel") == -1);
    }
}
