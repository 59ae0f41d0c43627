/*
 * Plays whole match-3 rounds through the client as game 1. Each test seats the player with one
 * opponent, sends a start body with a seed and an item chance, and waits for an idle board. Moves
 * go in as arrow and fire keys: a swap is found by searching a copy of the board, or the board is
 * laid out first by editing the screen's arrays. The client's outgoing gauge reports and casts are
 * read back by prefix, while messages sent to it drive casts at the player, phrases, results and
 * the waiting room.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// match-3 (GameScreen), played through the client as the server's messages and the keys reach it
public class Match3Test extends Hall {
    /**
     * Two filled seats, with scores 150 and 80 in teams 1 and 2; play() leaves seats 2 and 3 as
     * "0".
     */
    static final String ME = record("me", 150, 1, 1), OTHER = record("other", 80, 2, 2);

    static void play(int seed) throws Exception {
        play(seed, 25);
    }

    // items come when a combo reaches 1, with the chance % for each refill
    static void play(int seed, int itemChance) throws Exception {
        choose(1);
        seat(0, ME, OTHER, "0", "0");
        send(141000, chars(seed, 1, itemChance) + phrases("hello", "thanks"));
        started();
        idle();
    }

    static void idle() throws Exception {
        // Idle means no scroll, swap, cascade or refill under way and no rows waiting to arrive;
        // settled() requires that it still holds a frame later.
        settled(() -> !(Boolean) shown("scrolling") && !(Boolean) shown("swapping") && !(Boolean) shown("cascading")
                && !(Boolean) shown("refilling") && number("pendingRows") == 0);
    }

    static byte[][] gems() throws Exception {
        return (byte[][]) shown("gems");
    }

    static int gauge(int seat) throws Exception {
        return ((int[]) shown("seatGauge"))[seat];
    }

    static boolean lineAt(byte[][] g, int r, int c) {
        // Counts the run of equal gems through (r, c) in each direction, the cell itself included:
        // row 7 with 0 in columns 1 to 3 gives h = 3. Assumes an 8 by 8 board.
        int h = 1, v = 1;
        for (int i = c - 1; i >= 0 && g[r][i] == g[r][c]; i--) h++;
        for (int i = c + 1; i < 8 && g[r][i] == g[r][c]; i++) h++;
        for (int i = r - 1; i >= 0 && g[i][c] == g[r][c]; i--) v++;
        for (int i = r + 1; i < 8 && g[i][c] == g[r][c]; i++) v++;
        return h >= 3 || v >= 3;
    }

    // a swap of neighbours that makes a line, or one that makes none
    static int[] findSwap(byte[][] board, boolean matching) {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                for (int[] d : new int[][]{{0, 1}, {1, 0}}) {
                    int r2 = r + d[0], c2 = c + d[1];
                    if (r2 < 8 && c2 < 8) {
                        byte[][] g = new byte[8][];
                        for (int i = 0; i < 8; i++) g[i] = board[i].clone();
                        byte t = g[r][c];
                        g[r][c] = g[r2][c2];
                        g[r2][c2] = t;
                        // Each try works on a fresh copy, so the board passed in is left
                        // unchanged. Only lines through the two swapped cells are checked, which
                        // is enough while the board had no line before. The first hit in row order
                        // is returned, trying the right neighbour before the lower one; null means
                        // none.
                        if ((lineAt(g, r, c) || lineAt(g, r2, c2)) == matching) {
                            return new int[]{r, c, r2, c2};
                        }
                    }
                }
            }
        }
        return null;
    }

    static void swap(int[] s) throws Exception {
        moveTo(s[0], s[1]);
        fire();
        moveTo(s[2], s[3]);
        fire();
        // Gives the swap time to begin, so idle() does not pass on the board as it was before the
        // swap.
        frames(2);
        idle();
    }

    // a board with no line where swapping (6,2) and (7,2) lines up three 0s in row 7,
    // and the gems that fall then line up three 1s: a cascade
    static void layCascade() throws Exception {
        byte[][] g = gems();
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                // Values run from 2 to 6 and differ by 2 along a row and by 1 down a column, mod
                // 5, so no neighbours match; the 0s and 1s below cannot join this fill.
                g[r][c] = (byte) ((r + 2 * c) % 5 + 2);
            }
        }
        // Swapping (6,2) and (7,2) puts a 0 at (7,2), so row 7 holds 0 in columns 1 to 3, and the
        // 1 from (7,2) moves up to (6,2).
        g[7][1] = g[6][2] = g[7][3] = 0;
        // When those three clear, (6,1) and (6,2) fall to (7,1) and (7,2), both 1, beside the 1 at
        // (7,0): three 1s in row 7, the cascade's second line.
        g[7][0] = g[6][1] = g[7][2] = 1;
        set("boardDirty", true);
    }

    @Test
    public void aSwapThatLinesUpClearsAndFillsTheGaugeOneThatDoesNotGoesBack() throws Exception {
        play(4321);
        byte[][] board = gems();
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                assertFalse("a fresh board has no line", lineAt(board, r, c));
            }
        }
        int[] miss = findSwap(board, false);
        byte[][] before = new byte[8][];
        for (int i = 0; i < 8; i++) before[i] = board[i].clone();
        // A swap that forms no line must be undone, leaving the board and the gauge unchanged.
        swap(miss);
        assertArrayEquals(before, gems());
        assertEquals(0, gauge(0));

        int[] hit = findSwap(gems(), true);
        assertNotNull("a fresh board has a move", hit);
        swap(hit);
        assertTrue(gauge(0) >= 3);
    }

    @Test
    public void fallingGemsThatLineUpCascadeAndTheGaugeAtTwoHundredEndsTheRound() throws Exception {
        play(99);
        layCascade();
        set("seatGauge", new int[]{195, 0, 0, 0});
        // Starting at 195 leaves the cascade to push the gauge to 200, after which the first text
        // the client sends is empty.
        swap(new int[]{6, 2, 7, 2});
        assertTrue(number("maxCombo") >= 2);
        assertTrue(gauge(0) >= 200);
        assertEquals("", next(""));
    }

    @Test
    public void theGaugeReachesTheOtherScreenBothWays() throws Exception {
        play(7);
        send(141030, chars(1, 120));
        waitFor(() -> gauge(1) == 120);
        swap(findSwap(gems(), true));
        int mine = gauge(0);
        assertTrue(mine > 0);
        // Earlier reports are skipped until one carries the current gauge as a single char.
        while (!next("41030").equals("41030" + (char) mine)) {
            // a report from before the swap
        }
    }

    @Test
    public void itemsAppearOnTheBoardOnlyWithMagicItemsOn() throws Exception {
        play(31, 100);
        GameCanvas.magicEnabled = false;
        try {
            swap(findSwap(gems(), true));
            assertEquals(0, marked("gemEffects"));
        } finally {
            GameCanvas.magicEnabled = true;
        }
        swap(findSwap(gems(), true));
        assertTrue(marked("gemEffects") > 0);
    }

    @Test
    public void aCollectedItemIsCastAtTheChosenSeat() throws Exception {
        play(11);
        layCascade();
        ((byte[][]) shown("gemEffects"))[7][1] = 3;
        // The item put at (7,1) sits on a gem that the first line clears, so the cascade hands it
        // to slot 0.
        swap(new int[]{6, 2, 7, 2});
        assertEquals(3, ((byte[]) shown("magicSlots"))[0]);
        key(-6);
        // Key -6 and then '2' send a cast with target 1 and item 3, after which the slot reads -1.
        key('2');
        assertEquals("41040" + chars(1, 3), next("41040"));
        assertEquals(-1, ((byte[]) shown("magicSlots"))[0]);
    }

    @Test
    public void atATableOfTwoTheKeysOfTheMissingSeatsPickNoTarget() throws Exception {
        choose(1);
        seat(0, ME, OTHER);
        send(141000, chars(11, 1, 25) + phrases("hello"));
        started();
        idle();
        ((byte[]) shown("magicSlots"))[0] = 3;
        // At a table of two, '3' and '4' send nothing, so the first cast seen comes from '2'.
        keys(-6, '3', '4', '2');
        assertEquals("41040" + chars(1, 3), next("41040"));
    }

    @Test
    public void withAutoMagicAnItemCastsItselfAtTheLeader() throws Exception {
        play(12);
        GameClient.autoMagic = true;
        try {
            ((byte[]) shown("magicSlots"))[0] = 2;
            // With autoMagic on, filling slot 0 sends a cast with target 1 and item 2 without any
            // key being pressed.
            assertEquals("41040" + chars(1, 2), next("41040"));
        } finally {
            GameClient.autoMagic = false;
        }
    }

    @Test
    public void eachMagicCastAtMeTakesEffect() throws Exception {
        play(13);
        // Each cast at me comes from seat 1 to seat 0 with the kind last; kinds 1, 2, 3, 0 and 4
        // follow in that order, five in all.
        send(141040, chars(1, 0, 1));
        waitFor(() -> (Boolean) shown("pendingActive"));
        assertEquals(1, number("pendingFrom"));
        waitFor(() -> gauge(0) == 10);

        send(141040, chars(1, 0, 2));
        waitFor(() -> (Boolean) shown("reverseActive"));
        int col = number("cursorCol");
        press(Canvas.RIGHT);
        // Under kind 2, RIGHT moves left with wrapping, so from column 0 it lands on 7.
        assertEquals((col + 7) % 8, number("cursorCol"));

        send(141040, chars(1, 0, 3));
        waitFor(() -> (Boolean) shown("freezeActive"));
        int row = number("cursorRow");
        press(Canvas.DOWN);
        assertEquals(row, number("cursorRow"));

        send(141040, chars(1, 0, 0));
        waitFor(() -> (Boolean) shown("lockActive"));
        frames(2);
        int locked = 0;
        for (byte[] line : gems()) {
            for (byte gem : line) {
                // Gems of 7 or more are counted as locked, and kind 0 is expected to lock 5.
                locked += gem >= 7 ? 1 : 0;
            }
        }
        assertEquals(5, locked);

        byte[][] old = new byte[8][];
        for (int i = 0; i < 8; i++) old[i] = gems()[i].clone();
        send(141040, chars(1, 0, 4));
        waitFor(() -> number("pendingRows") > 0);
        idle();
        assertFalse(java.util.Arrays.deepEquals(old, gems()));
        assertEquals(5, number("receivedMagicCount"));
    }

    @Test
    public void aPhraseGoesOutAndOneComesInOverItsSpeaker() throws Exception {
        play(14);
        // Keys -7, RIGHT and FIRE send phrase index 1, the second of hello and thanks.
        keys(-7, action(Canvas.RIGHT), action(Canvas.FIRE));
        assertEquals("41100" + (char) 1, next("41100"));
        send(141100, chars(1) + "thanks");
        waitFor(() -> Overlay.newsActive && "thanks".equals(Overlay.newsText));
        assertEquals(1, Overlay.newsArrow);
    }

    @Test
    public void theResultPagesLeadToTheWaitingRoomAndTheNextRound() throws Exception {
        play(15);
        int games = GameClient.gamesPlayed, losses = GameClient.losses, coins = GameClient.coins;
        // A result body: two entries each ended by RECORD, then FIELD, a second list of two
        // entries, FIELD, and a note.
        send(141011, chars(0, 1, 10) + RECORD + chars(1, 0, 10) + RECORD + FIELD
                + chars(1, 0, 3, 0, 5) + RECORD + chars(0, 0, 0, 0, 2) + RECORD + FIELD + "well played");
        waitFor(() -> number("state") == 4);
        // 140 and 93 equal 150 less 10 and 80 plus 10 plus 3.
        assertArrayEquals(new int[]{140, 93, 0, 0}, (int[]) shown("resultScores"));
        assertEquals(games + 1, GameClient.gamesPlayed);
        assertEquals(losses + 1, GameClient.losses);
        assertEquals(coins + 2, GameClient.coins);
        assertTrue(((String[]) shown("resultLabels"))[1].startsWith("other 得分10(+3)"));

        fire();                       // the note, then the statistics
        fire();                       // the seats
        assertTrue((Boolean) shown("resultShown"));
        press(Canvas.DOWN);
        assertEquals(1, number("selectedSeat"));
        fire();
        waitFor(() -> number("state") == 5);
        press(Canvas.RIGHT);
        fire();
        assertEquals("20301" + (char) 2, next());
        // Second char 4 marks me ready and 5 unready, as selfReady shows.
        send(120301, chars(0, 4) + record("me", 140, 1, 2));
        waitFor(() -> (Boolean) shown("selfReady"));
        fire();
        assertEquals("", next());     // ready again cancels it
        send(120301, chars(0, 5) + record("me", 140, 1, 2));
        waitFor(() -> !(Boolean) shown("selfReady"));
        fire();
        assertEquals("20301" + (char) 2, next());
        // A fresh start body with no phrases puts the screen back in state 1.
        send(141000, chars(16, 1, 25, 0, 0));
        waitFor(() -> number("state") == 1);
    }
}
