import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// link pairs (GameScreen2), played through the client as the server's messages and the keys reach it
public class LinkTest extends Hall {
    static final String ME = record("me", 150, 1, 1), OTHER = record("other", 80, 2, 2);

    static void play(int seed) throws Exception {
        play(seed, 0);
    }

    static void play(int seed, int items) throws Exception {
        choose(2);
        seat(0, ME, OTHER, "0", "0");
        // 142000 starts game 2 with a seed and an item count, then the phrases.
        send(142000, chars(seed, items) + phrases("hello", "thanks"));
        started();
        ready();
    }

    static void ready() throws Exception {
        // These flags change inside the frame loop, so every one has to stay clear over two frames
        // before keys are sent.
        settled(() -> (Boolean) shown("inputEnabled") && !(Boolean) shown("introPlaying") && !(Boolean) shown("animating")
                && number("pendingRemovals") == 0 && !(Boolean) shown("blockActive"));
    }

    static byte[][] grid() throws Exception {
        return (byte[][]) shown("grid");
    }

    // a full board of side-by-side pairs (kinds 0..27), so that a pair can always be linked
    static void layPairs() throws Exception {
        byte[][] g = grid();
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                // Row and column 0 and 9 stay empty as the outer ring that paths may use. Each
                // kind fills two neighbouring cells: row 1 holds 0,0,1,1,2,2,3,3 and row 8 wraps
                // to 28..31 % 28 = 0..3, giving 32 pairs and 64 tiles.
                g[r][c] = r == 0 || r == 9 || c == 0 || c == 9 ? -1 : (byte) (((r - 1) * 4 + (c - 1) / 2) % 28);
            }
        }
        set("gridDirty", true);
    }

    // the tile under board cell (row, col), as the cursor counts them
    static void tile(int row, int col, int kind) throws Exception {
        // The board inside the ring starts at grid[1][1], so tile(0, 0) writes grid[1][1].
        grid()[row + 1][col + 1] = (byte) kind;
    }

    // picks two tiles; true when they went
    static boolean link(int r1, int c1, int r2, int c2) throws Exception {
        moveTo(r1, c1);
        fire();
        moveTo(r2, c2);
        fire();
        frames(2);
        ready();
        // Both cells have to be empty; a tile left behind counts as no link.
        return grid()[r1 + 1][c1 + 1] == -1 && grid()[r2 + 1][c2 + 1] == -1;
    }

    static int progress(int seat) throws Exception {
        return ((int[]) shown("seatProgress"))[seat];
    }

    @Test
    public void tilesJoinedByAPathOfAtMostTwoTurnsGoAndTheOthersStay() throws Exception {
        play(21);
        layPairs();
        // Kinds 28 to 31 lie outside the kinds layPairs uses, so each of these is the only pair of
        // its kind.
        tile(0, 0, 28);                 // straight along a row
        tile(0, 1, -1);
        tile(0, 2, -1);
        tile(0, 3, 28);
        tile(2, 2, 29);                 // one turn
        tile(2, 3, -1);
        tile(3, 3, 29);
        tile(4, 4, 30);                 // two turns, over row 3
        tile(3, 4, -1);
        tile(3, 5, -1);
        tile(3, 6, -1);
        tile(4, 6, 30);
        tile(7, 0, 31);                 // two turns round the outer ring
        tile(7, 7, 31);
        tile(5, 1, 27);                 // enclosed: no path
        tile(5, 3, 27);

        assertFalse(link(5, 1, 5, 3));
        assertEquals(0, progress(0));
        assertTrue(link(0, 0, 0, 3));
        assertTrue(link(3, 3, 2, 2));
        assertTrue(link(4, 4, 4, 6));
        assertTrue(link(7, 0, 7, 7));
        // Progress counts tiles: four pairs give 8.
        assertEquals(8, progress(0));
        // Progress reports are "42030" plus the value; earlier ones are drained until 8 comes.
        while (!next("42030").equals("42030" + (char) 8)) {
            // a report from before
        }
        // The other seat's progress arrives as seat 1 with value 12.
        send(142030, chars(1, 12));
        waitFor(() -> progress(1) == 12);
    }

    @Test
    public void aBoardWithNoPairLeftToLinkIsShuffled() throws Exception {
        play(22);
        byte[][] g = grid();
        for (byte[] row : g) {
            java.util.Arrays.fill(row, (byte) -1);
        }
        tile(0, 0, 1);
        tile(0, 1, 1);
        tile(3, 3, 0);                  // a pair, each walled in by single tiles
        tile(5, 5, 0);
        int kind = 2;
        // Kinds 2 to 9 each occur once, so only kinds 0 and 1 have a partner.
        for (int[] at : new int[][]{{2, 3}, {4, 3}, {3, 2}, {3, 4}, {4, 5}, {6, 5}, {5, 4}, {5, 6}}) {
            tile(at[0], at[1], kind++);
        }
        // The board as it would be if only the pair went, without a shuffle.
        byte[][] left = new byte[10][];
        for (int i = 0; i < 10; i++) left[i] = grid()[i].clone();
        left[1][1] = left[1][2] = -1;
        link(0, 0, 0, 1);
        assertEquals(2, progress(0));           // the pair went, then the board was shuffled
        assertFalse(java.util.Arrays.deepEquals(left, grid()));
    }

    @Test
    public void theClearedBoardEndsTheRound() throws Exception {
        play(23);
        layPairs();
        set("seatProgress", new int[]{62, 0, 0, 0});
        // 62 plus the pair's 2 reaches 64, every tile of the board.
        assertTrue(link(0, 0, 0, 1));
        // The first text after the last pair is empty; next("") takes whatever comes.
        assertEquals("", next(""));
        assertEquals(2, number("state"));
    }

    @Test
    public void itemsAppearOnTheBoardAsPairsGo() throws Exception {
        play(27, 8);
        layPairs();
        for (int col = 0; col < 8; col += 2) {
            // Pairs along row 0; the items that appear come from the item count 8 given at the
            // start.
            assertTrue(link(0, col, 0, col + 1));
        }
        assertTrue(marked("bonusItems") > 0);
    }

    @Test
    public void noItemIsPlacedWhenEveryTileLeftCarriesOne() throws Exception {
        play(28, 32);                           // an item is due at every pair
        for (byte[] row : grid()) {
            java.util.Arrays.fill(row, (byte) -1);
        }
        tile(0, 0, 1);
        tile(0, 1, 1);
        tile(3, 3, 2);
        tile(3, 4, 2);
        byte[][] items = (byte[][]) shown("bonusItems");
        // bonusItems is indexed like the cursor, without the ring: [3][3] is the tile at (3, 3).
        // Both tiles of the last pair carry an item.
        items[3][3] = 0;
        items[3][4] = 3;
        set("seatProgress", new int[]{60, 0, 0, 0});
        assertTrue(link(0, 0, 0, 1));
        moveTo(3, 3);                           // the last pair still goes, and ends the round
        fire();
        moveTo(3, 4);
        fire();
        waitFor(() -> number("state") == 2);
        // 60 + 2 + 2.
        assertEquals(64, progress(0));
    }

    @Test
    public void aCollectedItemIsCastAtTheChosenSeat() throws Exception {
        play(24);
        layPairs();
        ((byte[][]) shown("bonusItems"))[0][0] = 2;
        assertTrue(link(0, 0, 0, 1));
        assertEquals(2, ((byte[]) shown("magicSlots"))[0]);
        key(-6);
        key('2');
        // Left soft key, then '2' targets seat 1: "42040" carries the target seat and the item.
        assertEquals("42040" + chars(1, 2), next("42040"));
    }

    @Test
    public void atATableOfTwoTheKeysOfTheMissingSeatsPickNoTarget() throws Exception {
        choose(2);
        seat(0, ME, OTHER);
        send(142000, chars(24, 0) + phrases("hello"));
        started();
        ready();
        ((byte[]) shown("magicSlots"))[0] = 2;
        // '3' and '4' point at absent seats and send nothing, so the first cast text comes from
        // '2'.
        keys(-6, '3', '4', '2');
        assertEquals("42040" + chars(1, 2), next("42040"));
    }

    @Test
    public void eachMagicCastAtMeTakesEffect() throws Exception {
        play(25);
        layPairs();
        set("seatProgress", new int[]{10, 0, 0, 0});
        // A 142040 body is sender seat, target seat, magic kind; kind 0 takes a pair, moving
        // progress from 10 to 12.
        send(142040, chars(1, 0, 0));          // a pair goes by itself
        waitFor(() -> progress(0) == 12);

        tile(4, 4, -1);
        send(142040, chars(1, 0, 1));          // the first and the last empty cell are blocked
        // On the laid board (4, 4) is the only empty cell, so it is grid[5][5] that turns into 32;
        // progress does not change.
        waitFor(() -> grid()[5][5] == 32);
        assertEquals(10, progress(0));

        send(142040, chars(1, 0, 2));          // a row is covered
        waitFor(() -> (Boolean) shown("sweepActive"));

        byte[][] before = new byte[10][];
        for (int i = 0; i < 10; i++) before[i] = grid()[i].clone();
        send(142040, chars(1, 0, 3));          // the board is shuffled
        waitFor(() -> !java.util.Arrays.deepEquals(before, grid()));
        ready();

        layPairs();
        tile(5, 1, 27);
        tile(5, 3, 27);
        send(142040, chars(1, 0, 4));          // any two equal tiles go
        waitFor(() -> (Boolean) shown("anyPairMode"));
        ready();
        assertTrue(link(5, 1, 5, 3));
    }

    @Test
    public void phrasesAndTheResultPagesLeadToTheWaitingRoom() throws Exception {
        play(26);
        keys(-7, action(Canvas.RIGHT), action(Canvas.FIRE));
        assertEquals("42100" + (char) 1, next("42100"));
        send(142100, chars(1) + "thanks");
        waitFor(() -> "thanks".equals(Overlay.newsText));
        assertEquals(1, Overlay.newsArrow);

        int wins = GameClient.wins;
        // Result entries are a seat, a sign and points: 150 + 10 = 160 for me and 80 - 10 = 70 for
        // the other.
        send(142010, chars(0, 0, 10) + RECORD + chars(1, 1, 10) + RECORD + FIELD + FIELD);
        waitFor(() -> number("state") == 3);
        assertArrayEquals(new int[]{160, 70, 0, 0}, (int[]) shown("resultTeams"));
        // My side gained, which counts as a win.
        assertEquals(wins + 1, GameClient.wins);
        fire();                                 // no note: the statistics, then the seats
        assertTrue((Boolean) shown("inResultView"));
        fire();
        waitFor(() -> number("state") == 5);
        fire();
        assertEquals("20302" + (char) 1, next());
        key(-7);
        // No text within 300 ms: the client waits for the server's answer.
        assertEquals(null, nextOrNull(300));    // waiting for the answer
        synchronized (GameCanvas.frameLock) {   // it comes at once, while a frame is still in the screen's update
            send(120301, chars(0, 4) + ME);
            // 300 ms is six frames' time; the ready flag must still be unset while the lock is
            // held.
            Thread.sleep(300);
            assertFalse((Boolean) shown("selfReady")); // and is handed on after that frame
        }
        waitFor(() -> (Boolean) shown("selfReady"));
        key(-7);
        assertEquals("", next());
    }
}
