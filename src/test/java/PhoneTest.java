import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The phone from play: its tabs, a new contact, the contact actions, the one-time choice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneTest {
    static int[] contacts() throws Exception {
        return (int[]) GameDriver.get("Unit", "slotIds");
    }

    static int cursor() throws Exception {
        return GameDriver.intField("GameCanvas", "cursorIndex");
    }

    /** From beside a person: walks up, takes the first icon (group 0), then its talk icon (right). */
    static void talk() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the person's menu", () -> GameDriver.phase() == 4);
        GameDriver.await("the group's options", () -> {
            if (GameDriver.phase() == 4) {
                GameDriver.press(GameDriver.FIRE);
            }
            return GameDriver.phase() == 4 && GameDriver.intField("GameCanvas", "lives") == 1;
        });
        Thread.sleep(300);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
    }

    /** After a talk that makes a contact: fire through the result panel and lines to the contacts tab. */
    static void toTheContactsTab() throws Exception {
        GameDriver.await("the contacts tab", () -> {
            if (GameDriver.screenState() == 7 && (GameDriver.phase() == 7 || GameDriver.phase() == 15)) {
                GameDriver.press(GameDriver.FIRE);
            }
            return GameDriver.screenState() == 16 && GameDriver.phase() == 29;
        });
    }

    /** At a place, talks to the person right of a cell; their refusal sets a bit of Unit.flags. */
    static void refusedBy(int page, int x, int y, int bit) throws Exception {
        TravelTest.arrive(page);
        GameDriver.settledPlay();
        TravelTest.reach(x, y, '9', "activeIndex");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the flag", () -> (GameDriver.intField("Unit", "flags") & bit) != 0);
        GameDriver.settledPlay();
    }

    @Test
    public void aTheTabsSwitchAndTheRightSoftKeyCloses() throws Exception {
        GameDriver.toPlay();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await("the phone", () -> GameDriver.screenState() == 16 && GameDriver.phase() == 26);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.await("the stats tab", () -> GameDriver.phase() == 28);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("scrolled two rows", 2, ((int[]) GameDriver.get("GameCanvas", "screenVars"))[0]);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.await("the contacts tab", () -> GameDriver.phase() == 29);
        assertTrue("no contacts yet", (Boolean) GameDriver.get("GameCanvas", "emptyList"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await("play", () -> GameDriver.screenState() == 7 && GameDriver.phase() == 0);
    }

    /** Talking with a contact person makes them a contact and shows the contacts tab. */
    @Test
    public void bTalkingMakesAContact() throws Exception {
        TravelTest.arrive(10);
        GameDriver.settledPlay();
        TravelTest.walkTo(5, 3);
        int person = GameDriver.intField("MapRenderer", "activeIndex");
        talk();
        toTheContactsTab();
        assertEquals(person, contacts()[0]);
        assertEquals(false, GameDriver.get("GameCanvas", "emptyList"));
    }

    static int[] stats(int unit) throws Exception {
        return (int[]) GameDriver.member(((Object[]) GameDriver.get("GameCanvas", "units"))[unit], "stats");
    }

    /** In the contacts tab, opens the first contact's actions and chooses one (0 invite, 1, 2, 3 remove). */
    static void contactAction(int position) throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the contact's actions", () -> GameDriver.phase() == 77);
        GameDriver.choose(position);
    }

    /** The talk (menu kinds 100 and 112) gave the partner a point in stat 51; the stat action spends it. */
    @Test
    public void cAStatActionSpendsThePartnersPoint() throws Exception {
        int partner = contacts()[0];
        int before = stats(0)[45];
        int regard = stats(partner)[48];
        contactAction(1);
        GameDriver.await("the contacts tab", () -> GameDriver.phase() == 29);
        assertEquals(before + 1, stats(0)[45]);
        assertEquals(0, stats(partner)[51]);
        assertEquals(regard - 50, stats(partner)[48]);
    }

    @Test
    public void dRemovingAContactEmptiesTheList() throws Exception {
        contactAction(3);
        GameDriver.await("the question", () -> GameDriver.phase() == 78);
        Thread.sleep(300);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the contacts tab", () -> GameDriver.phase() == 29);
        assertEquals(0, contacts()[0]);
        GameDriver.await("the empty list", () -> (Boolean) GameDriver.get("GameCanvas", "emptyList"));
    }

    /** Invited to place 11, the partner is recorded there and the player travels to it. */
    @Test
    public void eAnInvitationTravelsToThePlace() throws Exception {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.settledPlay();
        TravelTest.walkTo(5, 3);
        talk();
        toTheContactsTab();
        int partner = contacts()[0];
        contactAction(0);
        GameDriver.await("the places", () -> ((int[]) GameDriver.get("GameCanvas", "historyX"))[0] == 123);
        GameDriver.choose(0);
        Thread.sleep(300);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.settledPlay();
        assertEquals(11, TravelTest.place());
        short[] variables = (short[]) GameDriver.get("MapRenderer", "scriptFlags");
        assertEquals(11, variables[24]);
        assertEquals(partner, variables[25]);
    }

    /** A person who finds stat 18 too low flags the choice; closing the phone then asks it once. */
    @Test
    public void fTheOneTimeChoiceGrantsItsItem() throws Exception {
        refusedBy(6, 5, 1, 0x200);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await("the phone", () -> GameDriver.screenState() == 16 && GameDriver.phase() == 26);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await("the choice", () -> GameDriver.phase() == 27);
        GameDriver.await("the list of three", () -> {
            GameDriver.press(GameDriver.FIRE);
            return ((int[]) GameDriver.get("GameCanvas", "screenVars"))[1] == 1;
        });
        GameDriver.choose(1);
        GameDriver.await("play", () -> GameDriver.screenState() == 7);
        assertEquals(2, ((short[]) GameDriver.get("MapRenderer", "scriptFlags"))[11]);
    }

    /** A person who finds stat 38 too low sets the alarm; play rings it until the phone opens. */
    @Test
    public void gThePhoneRingsUntilItIsOpened() throws Exception {
        refusedBy(18, 5, 3, 0x100);
        GameDriver.await("the ringing", () -> (Long) GameDriver.get("GameCanvas", "lastAlertTime") > 0);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await("the phone", () -> GameDriver.screenState() == 16 && GameDriver.phase() == 26);
        assertEquals(0, GameDriver.intField("Unit", "flags") & 0x100);
    }
}
