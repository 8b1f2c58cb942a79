import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The casino's tables (place 5): slot machine, blackjack and card duel, each to its end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CasinoTest {
    static int money() throws Exception {
        return PlayTest.stats()[42];
    }

    static int field(String name) throws Exception {
        return GameDriver.intField("GameCanvas", name);
    }

    /** From play by the tables: the action menu, the game's icon (0 up, 1 left, 2 right), fire. */
    static void play(int icon, int phase) throws Exception {
        GameDriver.settledPlay();
        TravelTest.walkTo(4, 4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the tables' menu", () -> GameDriver.phase() == 3);
        Thread.sleep(300);
        if (icon > 0) {
            GameDriver.press(icon == 1 ? GameDriver.LEFT : GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the game", () -> GameDriver.phase() == phase);
        Thread.sleep(300);
    }

    /** Leaves a game through its "play on?" question, then waits for play and the money to settle. */
    static void leave(int expectedMoney) throws Exception {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await("the question", () -> field("messageHead") != field("messageTail"));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.settledPlay();
        GameDriver.await("the money", () -> money() == expectedMoney);
    }

    @Test
    public void aTheSlotMachinePaysByItsReels() throws Exception {
        GameDriver.toPlay();
        TravelTest.arrive(5);
        play(0, 88);
        int before = money();
        int bet = field("betAmount");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the spin", () -> field("slotStage") == 2);
        GameDriver.await("the reels stopped", () -> {
            if (field("slotStage") == 2) {
                GameDriver.press(GameDriver.FIRE);
            }
            return field("slotStage") == 4;
        });
        int[] stops = (int[]) GameDriver.get("GameCanvas", "reelPositions");
        int expected = before - bet;
        if (stops[0] == stops[1] && stops[1] == stops[2]) {
            int symbol = (field("reelTop") - (stops[0] >> 8)) / field("symbolHeight");
            expected = before + bet * ((int[]) GameDriver.get("GameCanvas", "rewardTable"))[symbol];
        }
        leave(expected);
    }

    /** Hits until the hand is bust or full, then the dealer plays; the bet is settled by the rules. */
    @Test
    public void bBlackjackSettlesTheBet() throws Exception {
        PlayTest.stats()[35] = 0; // no second chance on a bust
        play(1, 89);
        int before = money();
        int bet = field("betAmount");
        GameDriver.await("the end of the hand", () -> {
            if (field("menuStage") == 1) {
                GameDriver.press(GameDriver.FIRE);
            }
            return field("menuStage") >= 3;
        });
        byte[] player = (byte[]) GameDriver.get("GameCanvas", "priceData");
        byte[] dealer = (byte[]) GameDriver.get("GameCanvas", "dealerHand");
        int p = value(player);
        int d = value(dealer);
        int factor;
        if (p > 21) {
            factor = d > 21 ? 0 : -1;
        } else if (p == 21 && count(player) == 2) {
            factor = d == 21 && count(dealer) == 2 ? 0 : 2;
        } else if (d > 21 || p > d) {
            factor = 1;
        } else if (p == d) {
            factor = d == 21 && count(dealer) == 2 ? -1 : 0;
        } else {
            factor = -1;
        }
        leave(before + bet * factor);
    }

    static int count(byte[] hand) {
        int n = 0;
        while (n < hand.length && hand[n] != -1) {
            n++;
        }
        return n;
    }

    /** Card value: rank (card % 13) 0 is an ace (11, or 1 over 21), 10 and up count 10. */
    static int value(byte[] hand) {
        int total = 0;
        int aces = 0;
        for (int i = 0; i < count(hand); i++) {
            int rank = hand[i] % 13;
            total += rank == 0 ? 11 : Math.min(rank + 1, 10);
            aces += rank == 0 ? 1 : 0;
        }
        for (; aces > 0 && total > 21; aces--) {
            total -= 10;
        }
        return total;
    }

    /** In the card duel, on to its deal. */
    static void deal() throws Exception {
        GameDriver.await("the deal", () -> {
            if (field("menuStage") == 1) {
                GameDriver.press(GameDriver.FIRE);
            }
            return field("menuStage") == 3;
        });
    }

    /** A call wins or loses the stake as the deal fell; leaving pays the points won or lost. */
    @Test
    public void cTheCardDuelPaysThePointsWon() throws Exception {
        play(2, 97);
        int before = money();
        int start = field("targetPointsOrLevel");
        deal();
        boolean win = (Boolean) GameDriver.get("GameCanvas", "leftFirst");
        int stake = field("minBet") * field("betMultiplier");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the outcome", () -> field("menuStage") == 8);
        assertEquals(start + (win ? stake : -stake), field("playerPoints"));
        leave(before + (field("playerPoints") - start) / 5 * 5);
    }

    /** A side holding less than the stake (times the multiplier) gives up what it holds, and the duel ends. */
    @Test
    public void cbTheLastStakeIsWhatTheLoserHolds() throws Exception {
        play(2, 97);
        deal();
        int held = field("minBet") * field("betMultiplier") - 100;
        assertTrue("a multiplier", field("betMultiplier") > 1);
        GameDriver.set("GameCanvas", "playerPoints", held);
        GameDriver.set("GameCanvas", "dealerPoints", held);
        boolean win = (Boolean) GameDriver.get("GameCanvas", "leftFirst");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the outcome", () -> field("playerPoints") != held);
        assertEquals(win ? 2 * held : 0, field("playerPoints"));
        assertEquals(win ? 0 : 2 * held, field("dealerPoints"));
        GameDriver.settledPlay();
    }

    @Test
    public void dAStakeAboveTheMoneyIsRefused() throws Exception {
        PlayTest.stats()[42] = 50;
        GameDriver.settledPlay();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the tables' menu", () -> GameDriver.phase() == 3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the refusal", () -> PlayTest.messages().size() > 0);
        assertEquals("1:538", PlayTest.messages().elementAt(0).toString());
        GameDriver.frames(15);
        assertEquals("no game", 15, GameDriver.phase());
        assertEquals(50, money());
    }
}
