/*
 * Drives the client through the table-level steps its games share, with Hall playing the server:
 * joining, seat updates before and after the round start, a scrolling server line, the table menu,
 * a popup in its place, and leaving. Each test picks a game, seats the player, sends a start body,
 * waits for started(), then sends messages or keys. It then checks the statics of GameCanvas,
 * GameClient and Overlay, or the screen's own fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

// the platform's jobs: joining a table, seats, lines, the table menu, popups, leaving
public class GameClientTest extends Hall {
    /**
     * A seat record with score 120, avatar 1 and team 1; the tests put "0" in the other seats.
     */
    static final String ME = record("me", 120, 1, 1);

    /**
     * Built as Match3Test.play builds it: seed 7, then 1 and 25, then a phrase list of count 2 and
     * a zero char, each phrase ended by FIELD.
     */
    static String match3Start() {
        return chars(7, 1, 25, 2, 0) + "hello" + FIELD + "bye" + FIELD;
    }

    @Test
    public void joiningLoadsTheChosenScreenAndTheRoundStartShowsIt() throws Exception {
        choose(1);
        seat(0, ME, "0", "0", "0");
        waitFor(() -> GameCanvas.seatInfos != null && GameCanvas.resource != null);
        assertTrue(GameCanvas.screen instanceof GameScreen);
        // Four records were seated, and seat() always writes 2 as its second char, so the table
        // reads as 4 seats in 2 teams.
        assertEquals(4, GameCanvas.tableSize);
        assertEquals(2, GameCanvas.teamCount);
        // The canvas is not on the display until a round start arrives.
        assertFalse(current() == GameCanvas.canvas);

        send(141000, match3Start());
        started();
        assertArrayEquals(new String[]{"0.hello", "1.bye"}, Overlay.phrases);
    }

    @Test
    public void seatChangesBeforeTheRoundStartAreReadAtTheStart() throws Exception {
        choose(2);
        seat(1, "0", ME, "0", "0");
        // Three seat updates arrive after seating but before the start, and the asserts below read
        // them only from the screen the start builds.
        send(120301, chars(2, 0) + record("guest", 50, 2, 2));
        send(120301, chars(3, 0) + record("gone", 50, 3, 0));
        send(120301, chars(3, 2) + "0");
        send(142000, chars(9, 4, 1, 0) + "hi" + FIELD);
        started();
        assertArrayEquals(new boolean[]{true, false, false, true}, (boolean[]) shown("seatClosed"));
        assertEquals("guest", ((String[]) shown("seatNames"))[2]);
        // Once the start has run, the held seat list is null.
        assertEquals(null, GameCanvas.seatInfos);
    }

    @Test
    public void seatChangesAfterTheStartReachTheScreen() throws Exception {
        choose(1);
        seat(0, ME, "0", "0", "0");
        send(141000, match3Start());
        started();
        // After the start, second char 4 with a record fills seat 2 and marks it ready; second
        // char 2 with "0" empties it again.
        send(120301, chars(2, 4) + record("guest", 50, 2, 2));
        waitFor(() -> "guest".equals(((String[]) shown("seatNames"))[2]));
        assertTrue(((boolean[]) shown("seatReady"))[2]);
        send(120301, chars(2, 2) + "0");
        waitFor(() -> ((boolean[]) shown("seatEmpty"))[2]);
    }

    @Test
    public void aPlatformLineScrollsInTheBottomBar() throws Exception {
        choose(0);
        seat(0, ME, "0", "0", "0");
        send(140000, chars(5, 3, 20, 1, 0) + "hi" + FIELD);
        started();
        send(120302, chars(0, 0, 1) + HEADER + "welcome to the table");
        waitFor(() -> Overlay.chatActive && "welcome to the table".equals(Overlay.chatText));
        assertEquals(1, Overlay.chatColor);
        // chatX is read once, and to show the text scrolling it must later drop below that value.
        int x = Overlay.chatX;
        waitFor(() -> Overlay.chatX < x);
    }

    @Test
    public void theLeftSoftKeyOpensTheTableMenuAndItReturns() throws Exception {
        choose(3);
        seat(0, ME, record("b", 10, 2, 0), record("c", 10, 3, 0));
        send(143000, chars(1, 15, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 1, 0) + "hi" + FIELD);
        started();
        key(-6);
        waitFor(() -> current() instanceof List && GameClient.sceneId == 22);
        List menu = (List) current();
        // soundOn is a static that outlives this test, so it is read first and written back at the
        // end.
        boolean sound = GameClient.soundOn;
        menu.setSelectedIndex(1, true);
        ((CommandListener) MIDletBridge.getCurrentMIDlet()).commandAction(List.SELECT_COMMAND, menu);
        started();
        assertEquals(!sound, GameClient.soundOn);
        key(-6);
        waitFor(() -> current() instanceof List);
        menu.setSelectedIndex(0, true);
        ((CommandListener) MIDletBridge.getCurrentMIDlet()).commandAction(List.SELECT_COMMAND, menu);
        started();
        GameClient.soundOn = sound;
    }

    @Test
    public void aPopupShowsItsTextThenTheTableAgain() throws Exception {
        choose(1);
        seat(0, ME, "0", "0", "0");
        send(141000, match3Start());
        started();
        frames(20); // the board rises first
        // With autoMagic on, key -6 brings up an Alert rather than the menu; the finally resets
        // the static for later tests.
        GameClient.autoMagic = true;
        try {
            key(-6);
            waitFor(() -> current() instanceof Alert);
            assertEquals("当前设置为自动发送魔法！不能手动发送！", ((Alert) current()).getString());
            started();
        } finally {
            GameClient.autoMagic = false;
        }
    }

    @Test
    public void leavingTheTableReturnsToTheList() throws Exception {
        choose(2);
        seat(0, ME, "0", "0", "0");
        send(142000, chars(9, 4, 1, 0) + "hi" + FIELD);
        started();
        // Seat 0 is mine here, so emptying it takes the client back to the game list with the loop
        // stopped.
        send(120301, chars(0, 2) + "0");
        waitFor(() -> current() instanceof List && GameClient.sceneId == 0);
        assertEquals(null, GameCanvas.screen);
        assertFalse(GameCanvas.running);
    }
}
