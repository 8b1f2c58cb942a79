import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scripts from the packs: the intro cutscene of a new game, the screen's transitions and overlay. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /** The intro walks the parent to the end of its path, sets variable 10 and opens every place but one. */
    @Test
    public void aTheIntroRunsToItsEnd() throws Exception {
        GameDriver.toPlay();
        assertEquals(-1, GameDriver.intField("GameCanvas", "currentLevel"));
        assertEquals(1, ((short[]) GameDriver.get("MapRenderer", "scriptFlags"))[10]);
        assertEquals("all but place 0", (1L << 25) - 2, (Long) GameDriver.get("Unit", "version") & ((1L << 25) - 1));
        Object parent = ((Object[]) GameDriver.get("GameCanvas", "units"))[1];
        int[] p = (int[]) GameDriver.member(parent, "position");
        assertEquals("the last path node", "4,2", (p[0] >> 8) + "," + (p[1] >> 8));
    }

    /** The screen's script plays the wave, wipe and fade, each back to the script, then its overlay and reward. */
    @Test
    public void bTransitionsHandBackToTheScript() throws Exception {
        TravelTest.arrive(9);
        GameDriver.settledPlay();
        TravelTest.reach(3, 4, '1', "focusedActor");
        int before = PlayTest.stats()[42];
        List<Integer> phases = new ArrayList<>();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the overlay", () -> {
            int phase = GameDriver.phase();
            if (phases.isEmpty() || phases.get(phases.size() - 1) != phase) {
                phases.add(phase);
            }
            Thread.sleep(5);
            return phase == 19;
        });
        assertTrue(phases.toString(), phases.containsAll(java.util.Arrays.asList(85, 86, 87)));
        for (int k = 0; k < phases.size() - 1; k++) {
            if (phases.get(k) >= 85 && phases.get(k) <= 87) {
                assertEquals("after " + phases.get(k) + " in " + phases, 16, (int) phases.get(k + 1));
            }
        }
        GameDriver.settledPlay();
        assertEquals(-1, GameDriver.intField("GameCanvas", "currentLevel"));
        assertEquals(before + 5 * 100, PlayTest.stats()[42]);
    }
}
