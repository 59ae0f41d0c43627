/*
 * Tests the falling-block game end to end: each test picks game 0, seats players and sends the
 * start message with a seed, then reshapes the screen's board and flags directly and checks the
 * client's outgoing messages and state. The board is read as rows 0 to 17 by columns 1 to 10, with
 * 9 written for empty cells and 1 to 7 counted as blocks. Together, lay and gapsForThePiece set up
 * a bottom row that the current piece completes when dropped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// falling blocks (GameScreen3), played through the client as the server's messages and the keys reach it
public class BlocksTest extends Hall {
    static final String ME = record("me", 150, 1, 0), OTHER = record("other", 80, 2, 0), THIRD = record("third", 60, 3, 0);

    // seed 155 deals all seven pieces among the first eight; no items
    static void play(int seed) throws Exception {
        play(seed, 0, 0);
    }

    /**
     * The start body is seed, item limit and item chance as chars, then the phrases; the fourth
     * seat is "0", the value GameClient stores for a seat whose action is 2.
     */
    static void play(int seed, int itemLimit, int itemChance) throws Exception {
        choose(0);
        seat(0, ME, OTHER, THIRD, "0");
        send(140000, chars(seed, itemLimit, itemChance) + phrases("hello", "thanks"));
        started();
    }

    static byte[][] board() throws Exception {
        return (byte[][]) shown("board");
    }

    // empties the well, then fills row 17 but for the given columns
    static void lay(int... gaps) throws Exception {
        // lay(1) leaves row 17 filled in columns 2 to 10 and open in column 1; resetting pieceY
        // puts the piece back at the top of the emptied well.
        byte[][] board = board();
        boolean[] full = (boolean[]) shown("rowFull");
        for (int row = 0; row < 18; row++) {
            for (int col = 1; col < 11; col++) {
                board[row][col] = 9;
            }
            full[row] = false;
        }
        for (int col = 1; col < 11; col++) {
            board[17][col] = 1;
        }
        for (int gap : gaps) {
            board[17][gap] = 9;
        }
        full[17] = true;
        set("pieceY", 0);
        set("redrawBoard", true);
    }

    // the columns of row 17 that the falling piece fills, dropped as it stands upright
    static int[] gapsForThePiece() throws Exception {
        // The lowest non-empty row of the upright shape lands on row 17, so its cells, shifted by
        // pieceX, are the gaps: cells in shape columns 1 and 2 with pieceX 4 give gaps 5 and 6.
        waitFor(() -> number("pieceY") <= 1);
        byte[][] upright = ((byte[][][]) shown("pieceSet" + number("curPiece")))[0];
        int lowest = 3;
        while (upright[lowest][0] + upright[lowest][1] + upright[lowest][2] + upright[lowest][3] == 0) {
            lowest--;
        }
        int[] gaps = new int[0];
        for (int col = 0; col < 4; col++) {
            if (upright[lowest][col] == 1) {
                gaps = java.util.Arrays.copyOf(gaps, gaps.length + 1);
                gaps[gaps.length - 1] = number("pieceX") + col;
            }
        }
        return gaps;
    }

    static int blocks() throws Exception {
        int n = 0;
        for (byte[] row : board()) {
            for (int col = 1; col < 11; col++) {
                // Only values 1 to 7 count, so empty cells (9) and 8 are left out.
                n += row[col] > 0 && row[col] < 8 ? 1 : 0;
            }
        }
        return n;
    }

    static void hold(int gameAction, int frames) throws Exception {
        GameCanvas.canvas.keyPressed(action(gameAction));
        frames(frames);
        GameCanvas.canvas.keyReleased(action(gameAction));
        // The extra frame follows the release before the caller checks anything.
        frames(1);
    }

    @Test
    public void eachPieceFallsRotatesAndFillsALineThatClears() throws Exception {
        play(155);
        Set<Integer> seen = new HashSet<>();
        // With seed 155, eight pieces cover all seven kinds; each gets a row it completes, four UP
        // presses must show four rotation values, and the drop must report one cleared line.
        for (int n = 0; n < 8; n++) {
            int[] gaps = gapsForThePiece();
            int piece = number("curPiece");
            lay(gaps);
            Set<Integer> rotations = new HashSet<>();
            for (int turn = 0; turn < 4; turn++) {
                press(Canvas.UP);
                rotations.add(number("rotation"));
            }
            assertEquals("piece " + piece + " turns", 4, rotations.size());
            fire();
            assertEquals("piece " + piece + " clears a line", "40030" + (char) 1, next("40030"));
            seen.add(piece);
        }
        assertEquals(7, seen.size());
    }

    @Test
    public void thePieceMovesDropsFasterAndDrops() throws Exception {
        play(155);
        lay(1);
        int x = number("pieceX");
        hold(Canvas.LEFT, 5);
        assertTrue(number("pieceX") < x);
        x = number("pieceX");
        hold(Canvas.RIGHT, 5);
        assertTrue(number("pieceX") > x);
        int y = number("pieceY");
        hold(Canvas.DOWN, 8);
        // Holding DOWN for eight frames must gain at least four rows.
        assertTrue(number("pieceY") >= y + 4);
        fire();                         // the piece lands at once, and locks within eight frames
        frames(10);
        int landed = 0;
        for (int col = 1; col < 11; col++) {
            // With row 17 full but for column 1, a locked piece rests at least partly on row 16.
            landed += board()[16][col] != 9 ? 1 : 0;
        }
        assertTrue(landed > 0);
    }

    @Test
    public void linesClearedElsewhereSendGarbageRowsThatRiseFromTheBottom() throws Exception {
        play(155);
        lay(1);
        // Seat 1 reports three cleared lines; scoreBoard[1] shows 3, and once garbageLines falls
        // to 0 the three bottom rows each hold nine blocks, one gap per row.
        send(140030, chars(1, 3, 2));
        waitFor(() -> ((int[]) shown("scoreBoard"))[1] == 3);
        waitFor(() -> number("garbageLines") == 0);
        frames(2);
        byte[][] board = board();
        for (int row = 15; row < 18; row++) {
            int filled = 0;
            for (int col = 1; col < 11; col++) {
                filled += board[row][col] == 1 ? 1 : 0;
            }
            assertEquals("row " + row, 9, filled);
        }
    }

    @Test
    public void toppingOutPutsMeOutAndTheLastOneInWins() throws Exception {
        play(155);
        lay(1);
        byte[][] board = board();
        boolean[] full = (boolean[]) shown("rowFull");
        for (int row = 1; row < 17; row++) {
            for (int col = 2; col < 11; col++) {
                board[row][col] = 2;
            }
            full[row] = true;
        }
        // Rows 1 to 16 filled in columns 2 to 10 leave no room for a new piece, so the client
        // sends an empty message and state becomes 2.
        assertEquals("", next(""));
        assertEquals(2, number("state"));
        send(140012, chars(0));
        send(140012, chars(1));
        waitFor(() -> ((boolean[]) shown("eliminatedSlots"))[1]);
        // Seats 0 and 1 are out; the result message then moves state to 3.
        send(140010, chars(2, 0, 10) + RECORD + chars(0, 1, 10) + RECORD + chars(1, 1, 10) + RECORD + FIELD + FIELD);
        waitFor(() -> number("state") == 3);
    }

    @Test
    public void automaticMagicSkipsAPlayerWhoIsOut() throws Exception {
        play(155);
        send(140030, chars(1, 5, 0));
        send(140030, chars(2, 1, 0));
        send(140012, chars(1));
        waitFor(() -> ((boolean[]) shown("eliminatedSlots"))[1]);
        ((byte[]) shown("magicSlots"))[0] = 3;
        // Seat 1 reported more lines than seat 2 but is out, so the cast made with -6 and fire
        // goes to seat 2, with item 3.
        keys(-6, action(Canvas.FIRE));
        assertEquals("40040" + chars(2, 3), next("40040"));
    }

    @Test
    public void anItemAppearsOnTheStackWhenALineClears() throws Exception {
        // Item limit 5 and chance 100 make the clearing leave an item mark of 1 in cellType.
        play(155, 5, 100);
        lay(gapsForThePiece());
        fire();
        assertEquals("40030" + (char) 1, next("40030"));
        waitFor(() -> marked("cellType") == 1);
    }

    @Test
    public void anItemInAClearedLineIsCollectedAndCastAtTheChosenSeat() throws Exception {
        play(155);
        int[] gaps = gapsForThePiece();
        lay(gaps);
        // An edge column that is not the first gap, so row 17 holds a block there to carry item 4.
        int col = gaps[0] == 1 ? 10 : 1;
        ((byte[][]) shown("cellType"))[17][col] = 4;
        fire();
        waitFor(() -> ((byte[]) shown("magicSlots"))[0] == 4);
        // Digit keys pick the seat one below the digit: '2' casts at seat 1.
        keys(-6, '2');
        assertEquals("40040" + chars(1, 4), next("40040"));
    }

    @Test
    public void aClearThatEmptiesTheWellLeavesNoBlockForAnItemAndPlayGoesOn() throws Exception {
        play(4, 5, 100);                        // seed 4 deals the long bar, then piece 3
        waitFor(() -> number("pieceY") <= 1);
        press(Canvas.UP);                       // lying flat
        int x = number("pieceX");
        // The flat bar fills the four open columns and empties the well entirely, so chance 100
        // finds no block to mark, and the next piece, 3, still falls.
        lay(x, x + 1, x + 2, x + 3);
        fire();
        assertEquals("40030" + (char) 1, next("40030"));
        waitFor(() -> number("curPiece") == 3 && number("pieceY") >= 2);
    }

    @Test
    public void atATableOfTwoTheKeysOfTheMissingSeatsPickNoTarget() throws Exception {
        choose(0);
        seat(0, ME, OTHER);
        send(140000, chars(155, 0, 0) + phrases("hello"));
        started();
        ((byte[]) shown("magicSlots"))[0] = 4;
        // With two seats, '3' and '4' send nothing and '2' still casts at seat 1.
        keys(-6, '3', '4', '2');
        assertEquals("40040" + chars(1, 4), next("40040"));
    }

    @Test
    public void eachMagicCastAtMeTakesEffect() throws Exception {
        play(155);
        // Five gaps leave columns 6 to 10 holding five blocks; the add-a-block magic later makes
        // that six.
        lay(1, 2, 3, 4, 5);
        send(140040, chars(1, 0, 0));          // no drop
        waitFor(() -> (Boolean) shown("leftHeld"));
        int y = number("pieceY");
        fire();
        assertTrue(number("pieceY") <= y + 1);

        lay(1, 2, 3, 4, 5);
        // A block at row 16, column 7 drops to row 17 when the bottom row is removed.
        board()[16][7] = 3;
        ((boolean[]) shown("rowFull"))[16] = true;
        send(140040, chars(1, 0, 1));          // the bottom row goes
        waitFor(() -> board()[17][7] == 3);

        lay(1, 2, 3, 4, 5);
        send(140040, chars(1, 0, 2));          // a block is added on the stack
        waitFor(() -> blocks() == 6);

        lay(1, 2, 3, 4, 5);
        send(140040, chars(1, 0, 4));          // blocks are blown away
        waitFor(() -> blocks() < 5);

        lay(1, 2, 3, 4, 5);
        send(140040, chars(1, 0, 3));          // the piece falls faster
        waitFor(() -> (Boolean) shown("rightHeld"));
        y = number("pieceY");
        frames(12);
        assertTrue(number("pieceY") >= y + 3);
    }

    @Test
    public void phrasesAndTheResultPagesLeadToTheWaitingRoom() throws Exception {
        play(155);
        // -7 opens the phrase list; RIGHT then fire sends phrase 1.
        keys(-7, action(Canvas.RIGHT), action(Canvas.FIRE));
        assertEquals("40100" + (char) 1, next("40100"));
        send(140100, chars(2) + "thanks");
        waitFor(() -> "thanks".equals(Overlay.newsText));
        assertEquals(2, Overlay.newsArrow);

        int losses = GameClient.losses;
        send(140011, chars(1, 0, 10) + RECORD + chars(0, 1, 10) + RECORD + chars(2, 1, 10) + RECORD + FIELD
                + chars(1, 0, 4, 0, 0) + RECORD + FIELD + "");
        // The result message brings state 4 and these result scores, and it counts one more loss
        // in GameClient's statistics.
        waitFor(() -> number("state") == 4);
        assertArrayEquals(new int[]{140, 94, 50, 0}, (int[]) shown("resultScores"));
        assertEquals(losses + 1, GameClient.losses);
        fire();                        // no note: the statistics, then the seats
        press(Canvas.UP);
        assertEquals(2, number("selectedIndex"));
        fire();
        waitFor(() -> number("state") == 5);
        key(-7);
        assertEquals("", next());
    }
}
