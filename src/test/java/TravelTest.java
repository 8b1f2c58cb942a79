import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Leaving a place by its exit and by the world map, arrival offers, their renewal, the timed event. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TravelTest {
    static long clock() throws Exception {
        return (Long) GameDriver.get("MapRenderer", "rawFlagAcc");
    }

    static int place() throws Exception {
        return GameDriver.intField("GameCanvas", "currentPage");
    }

    /** Walks cell by cell: '9' and '1' step along x, '7' and '3' along y. */
    static void walkTo(int x, int y) throws Exception {
        GameDriver.await("cell " + x + "," + y, () -> {
            int[] cell = PlayTest.cell();
            if (cell[0] != x) {
                GameDriver.hold(cell[0] < x ? '9' : '1', 3);
            } else if (cell[1] != y) {
                GameDriver.hold(cell[1] < y ? '7' : '3', 3);
            }
            return cell[0] == x && cell[1] == y;
        });
    }

    /** Walks to a cell, then steps with a key until MapRenderer's selection field (activeIndex for
     *  a person, focusedActor for an object) holds something in reach. */
    static void reach(int x, int y, int key, String selection) throws Exception {
        walkTo(x, y);
        GameDriver.await(selection + " in reach", () -> {
            GameDriver.hold(key, 1);
            return GameDriver.intField("MapRenderer", selection) >= 0;
        });
    }

    /** From a place: walks to its world-map exit, takes it, steps right through the regions and
     *  opens the places of the region reached. */
    static void regionPlaces(int steps) throws Exception {
        walkTo(1, 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the world map", () -> GameDriver.screenState() == 15 && GameDriver.phase() == 30);
        GameDriver.await("the map drawn", () -> ((int[]) GameDriver.get("GameCanvas", "bubbleState"))[1] == 1);
        for (int k = 0; k < steps; k++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the region's places", () -> GameDriver.phase() == 31);
    }

    static void arrive(int page) throws Exception {
        GameDriver.call("GameCanvas", "enterScreen", new Class<?>[] {int.class}, page);
        GameDriver.await("the arrival", () -> place() == page && GameDriver.phase() != 22 && GameDriver.phase() != 21);
    }

    @Test
    public void aTheExitLeadsToTheNextPlace() throws Exception {
        GameDriver.toPlay();
        walkTo(8, 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the exit list", () -> GameDriver.phase() == 24);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.settledPlay();
        assertEquals(2, place());
    }

    @Test
    public void bTheWorldMapTravelsAndChargesTheTravelTime() throws Exception {
        regionPlaces(1);
        int region = GameDriver.intField("GameCanvas", "frameCounter");
        int destination = ((int[]) GameDriver.get("GameCanvas", "historyX"))[0] - 188;
        long travel = 1000L * (Integer) GameDriver.call("Unit", "distanceBetween",
                new Class<?>[] {int.class, int.class}, 2, region);
        long before = clock();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.settledPlay();
        assertEquals(destination, place());
        assertTrue(travel > 0 && clock() >= before + travel);
    }

    /** Place 12 asks 300 on arrival; without it the player is sent on to place 13. */
    @Test
    public void cAnOfferIsRefusedForWantOfMoney() throws Exception {
        PlayTest.stats()[42] = 100;
        arrive(12);
        GameDriver.await("the offer", () -> GameDriver.phase() == 105);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.settledPlay();
        assertEquals(13, place());
        assertEquals(100, PlayTest.stats()[42]);
    }

    /** Paid on arrival, the place is asked again when the day changes, and paid again. */
    @Test
    public void dAPaidOfferIsRenewedTheNextDay() throws Exception {
        PlayTest.stats()[42] = 1000;
        arrive(12);
        GameDriver.await("the offer", () -> GameDriver.phase() == 105);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.settledPlay();
        assertEquals(12, place());
        assertEquals(12, ((short[]) GameDriver.get("MapRenderer", "scriptFlags"))[27]);
        GameDriver.await("the payment", () -> PlayTest.stats()[42] == 700);

        GameDriver.set("MapRenderer", "rawFlagAcc", 1440000L * (1 + clock() / 1440000L) - 3000);
        GameDriver.await("the renewal", () -> GameDriver.phase() == 99);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.settledPlay();
        GameDriver.await("the second payment", () -> PlayTest.stats()[42] == 400);
        assertEquals(12, place());
    }

    /** Stat 24 reaching 100 runs eight hours of clock at speed, then takes its toll. */
    @Test
    public void eTheTimedEventRunsTheClockThenPenalises() throws Exception {
        arrive(2);
        GameDriver.settledPlay();
        PlayTest.stats()[24] = 70;
        PlayTest.stats()[19] = 50;
        walkTo(4, 4);
        PlayTest.chooseTheWorkout();
        GameDriver.await("the timed event", () -> {
            if (GameDriver.phase() == 15 || GameDriver.phase() == 16) {
                GameDriver.press(GameDriver.FIRE);
            }
            return GameDriver.phase() == 104;
        });
        long start = clock();
        GameDriver.settledPlay();
        assertTrue(clock() >= start + 470000);
        assertEquals(30, PlayTest.stats()[24]);
        assertEquals(25, PlayTest.stats()[19]);
    }

    /** The intro leaves place 0 closed: home's exit to it shows hint 760. Place 17 asks stat 26 at
     *  10: the world map refuses it with hint 761, and still travels to an open place. */
    @Test
    public void fAClosedPlaceAndAnUnmetRequirementRefuseTravel() throws Exception {
        arrive(1);
        GameDriver.settledPlay();
        walkTo(1, 6);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the exit list", () -> GameDriver.phase() == 24);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the closed place's hint", () -> PlayTest.messages().contains("1:760"));
        GameDriver.press(GameDriver.FIRE);
        regionPlaces(3);
        assertEquals(188 + 17, ((int[]) GameDriver.get("GameCanvas", "historyX"))[0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the requirement's hint", () -> PlayTest.messages().contains("1:761"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the region", () -> GameDriver.phase() == 30);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the region's places", () -> GameDriver.phase() == 31);
        GameDriver.choose(1);
        GameDriver.settledPlay();
        assertEquals(18, place());
    }

    /** Evaluates rule 255, which nothing asks, patched to one condition: operand codes read script
     *  variable 10 (10 << 3 | 7, 1 after the intro) or source 2 (always 0). */
    static boolean rule(int... condition) throws Exception {
        byte[] table = (byte[]) GameDriver.get("Unit", "lookupTable");
        byte[] patched = table.clone();
        int at = (patched[2 + 2 * 255] & 0xff | (patched[3 + 2 * 255] & 0xff) << 8) + 5;
        for (int k = 0; k < condition.length; k++) {
            patched[at + k] = (byte) condition[k];
        }
        GameDriver.set("Unit", "lookupTable", patched);
        try {
            return (Boolean) GameDriver.call("Unit", "evaluate",
                    new Class<?>[] {int.class, GameDriver.gameClass("Unit"), boolean.class}, 255, null, false);
        } finally {
            GameDriver.set("Unit", "lookupTable", table);
        }
    }

    /** Rules such as places' requirements: a not-equal comparison (kind 5) and a bit-mask test (kind 10). */
    @Test
    public void gRulesCompareNotEqualAndTestBits() throws Exception {
        assertTrue(rule(5, 2, 10 << 3 | 7));
        assertFalse(rule(5, 2, 2));
        assertTrue(rule(10, 10 << 3 | 7, 1, 0));
        assertFalse(rule(10, 10 << 3 | 7, 2, 0));
    }
}
