/*
 * Plays a new game at home through GameDriver: moving, talking, a paid timed action, text wrapping
 * and a stat band rule. Helpers read the player's unit 0 (stats, position in cells, the message
 * queue). Tests run in name order on one game. a starts play, b walks from where a stopped, and c
 * moves to place 2 and writes stats directly to set up its cases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play in a place, from a new game at home: moving, talking, a paid and timed action, notices. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static int[] stats() throws Exception {
        return (int[]) GameDriver.member(((Object[]) GameDriver.get("GameCanvas", "units"))[0], "stats");
    }

    static int[] cell() throws Exception {
        int[] p = (int[]) GameDriver.member(((Object[]) GameDriver.get("GameCanvas", "units"))[0], "position");
        // A position is kept in 1/256ths of a cell: x = 1300 gives cell 1300 >> 8 = 5.
        return new int[] {p[0] >> 8, p[1] >> 8};
    }

    static Vector<?> messages() throws Exception {
        return (Vector<?>) GameDriver.get("Unit", "messages");
    }

    /** Fire until the phase is reached. */
    static void fireUntil(int phase) throws Exception {
        GameDriver.await("phase " + phase, () -> {
            // FIRE is pressed only while the phase differs, so once it is reached no extra key
            // leaves it again.
            if (GameDriver.phase() != phase) {
                GameDriver.press(GameDriver.FIRE);
            }
            return GameDriver.phase() == phase;
        });
    }

    static void chooseTheWorkout() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the action menu", () -> GameDriver.phase() == 3);
        // The second FIRE takes the action menu's first entry, which these tests use as the
        // workout.
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void bDirectionKeysMoveAndTheWallStops() throws Exception {
        int[] start = cell();
        GameDriver.hold(GameDriver.DOWN, 5);
        // Five frames of DOWN are expected to move the player one cell in both x and y.
        assertEquals(start[0] + 1, cell()[0]);
        assertEquals(start[1] + 1, cell()[1]);
        GameDriver.hold(GameDriver.LEFT, 60);
        int[] atTheWall = cell();
        GameDriver.hold(GameDriver.LEFT, 20);
        assertEquals(java.util.Arrays.toString(atTheWall), java.util.Arrays.toString(cell()));
        // The left walk stops at a wall: 20 more frames leave the cell unchanged, and the stop is
        // on row 6.
        assertEquals("the wall row", 7, atTheWall[1] + 1);
    }

    /** Fire by the parent walks up to them and opens their menu; talking queues a line. */
    @Test
    public void aTalkingOpensTheMenuAndQueuesALine() throws Exception {
        GameDriver.toPlay();
        // activeIndex 1 at the start of play is the person beside the player, so FIRE goes to
        // them.
        assertEquals(1, GameDriver.intField("MapRenderer", "activeIndex"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the person's menu", () -> GameDriver.phase() == 4);
        GameDriver.await("a line", () -> {
            GameDriver.press(GameDriver.FIRE);
            return messages().size() > 0;
        });
        fireUntil(4);
        GameDriver.settledPlay();
    }

    /** The gym next door: paid, timed, its stats applied; then refused by its cooldown and for money. */
    @Test
    public void cAPaidActionChargesRunsAndThenRefuses() throws Exception {
        GameDriver.call("GameCanvas", "enterScreen", new Class<?>[] {int.class}, 2);
        GameDriver.settledPlay();
        // Tiredness is set to 50 so the workout's effect can be checked exactly: 50 + 30 = 80.
        stats()[24] = 50;
        int money = stats()[42];
        long clock = (Long) GameDriver.get("MapRenderer", "rawFlagAcc");
        GameDriver.hold('7', 6);
        chooseTheWorkout();
        GameDriver.await("the workout", () -> GameDriver.phase() == 5);
        GameDriver.await("its end", () -> GameDriver.phase() != 5);
        // The workout must advance the game clock rawFlagAcc by at least 5000.
        assertTrue((Long) GameDriver.get("MapRenderer", "rawFlagAcc") >= clock + 5000);
        assertEquals(5, stats()[20]);
        assertEquals(80, stats()[24]);
        fireUntil(106);
        assertEquals("the first notice", 2, GameDriver.intField("GameCanvas", "firstNoticeStage"));
        GameDriver.settledPlay();
        // The 50 charged shows up only after play settles, so it is awaited and not asserted at
        // once.
        GameDriver.await("the money change", () -> stats()[42] == money - 50);

        chooseTheWorkout();
        GameDriver.await("the cooldown refusal", () -> messages().size() > 0);
        // A second workout right away is refused by its cooldown, shown as a queued message ending
        // in "1138".
        assertTrue(messages().elementAt(0).toString().endsWith("1138"));
        GameDriver.settledPlay();

        // With money 10, below the 50 cost, the workout is refused: money and stat 20 stay
        // unchanged.
        stats()[42] = 10;
        chooseTheWorkout();
        GameDriver.await("the refusal", () -> messages().size() > 0);
        assertEquals("1:538", messages().elementAt(0).toString());
        GameDriver.settledPlay();
        assertEquals(10, stats()[42]);
        assertEquals(5, stats()[20]);
    }

    /** A message's word wider than the line, after a word that fits, is cut where the line is full. */
    @Test
    public void dAWordWiderThanTheLineIsCut() throws Exception {
        String word = new String(new char[80]).replace('\0', 'x');
        String wrapped = (String) GameDriver.call("Unit", "wrapText",
                new Class<?>[] {String.class, int.class}, "ab " + word, 100);
        // Text "ab " plus 80 x's at width 100 must break after "ab" and again inside the long
        // word.
        assertTrue(wrapped, wrapped.startsWith("ab\nx") && wrapped.indexOf('\n', 4) > 0);
        // With the breaks removed only the space is missing, so no other character is dropped or
        // added.
        assertEquals("ab" + word, wrapped.replace("\n", ""));
    }

    /** A partner's stat 48 falling through two bands (50-79 to 30-49, then 10-29) takes one from
     *  the player's stat 43, once. */
    @Test
    public void eStat48FallingTwoBandsCountsOnce() throws Exception {
        Object[] units = (Object[]) GameDriver.get("GameCanvas", "units");
        Object partner = null;
        // Scans from the last unit down to the first one present, taking that as the partner.
        for (int k = units.length - 1; partner == null; k--) {
            partner = units[k];
        }
        int[] s = (int[]) GameDriver.member(partner, "stats");
        Method adjust = partner.getClass().getDeclaredMethod("adjustStat", int.class, int.class);
        adjust.setAccessible(true);
        // 60 lies in band 50-79. Two steps of -20 give 40 (band 30-49) and then 20 (band 10-29).
        // The player's stat 43 starts at 5 and must end at 4, not 3.
        s[48] = 60;
        s[51] = 0;
        stats()[43] = 5;
        int lives = GameDriver.intField("GameCanvas", "lives");
        GameDriver.set("GameCanvas", "lives", 2);
        adjust.invoke(partner, 48, -20);
        adjust.invoke(partner, 48, -20);
        // lives is set to 2 only for the two calls and then restored, so play goes on with its
        // earlier value.
        GameDriver.set("GameCanvas", "lives", lives);
        assertEquals(4, stats()[43]);
    }
}
