/*
 * Tests doudizhu end to end with me at seat 0: cards are written as short specs, turned into codes
 * and sent as chars inside server messages 143000 (deal), 143020 (landlord and bottom cards),
 * 143030 (a play) and others, and the outgoing bids (43010), plays (43030) and phrases are checked
 * along with the screen's state. The token field numbers each 143030 this test sends, and sent
 * checks that my play echoes the latest one. follow makes seat 2 the landlord who plays before me,
 * lead makes me the landlord to lead, and again hands the lead back to me.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

// doudizhu (DoudizhuTableScreen), played through the client as the server's messages and the keys reach it.
// I sit at seat 0; seat 2 plays before me, seat 1 after me.
public class DoudizhuTest extends Hall {
    static final String NONE = "3s 5h 9c";         // three cards that make no hand
    static final String HAND = "3d 4d 6d 7d 8d 10d Jd Qd Kd Ad 2d 3c 5c 6c 7c 8c 10c";   // a hand to follow with
    static final String SPADES = "3s 4s 5s 6s 7s 8s 9s 10s Js Qs Ks As 2s 3h 4h 5h 6h";  // a hand for bidding
    /**
     * Reset to 0 by deal and raised before every 143030 sent here.
     */
    int token;
    /**
     * The countdown put into each play message; the late-player test lowers it to 2.
     */
    int countdown = 20;

    @Before
    public void sit() throws Exception {
        // Game 3 is the doudizhu screen in GameClient.join.
        choose(3);
        seat(0, record("me", 200, 1, 0), record("east", 100, 2, 0), record("west", 100, 3, 0));
    }

    // "3s Kh 10d bj": face, then suit (s h c d); sj and bj the jokers
    static int[] cards(String spec) {
        // Code = suit index in shcd × 13 + face index counted from A: "3s" is 2, "10d" is 3 × 13 +
        // 9 = 48, and "bj" is 53. An empty spec gives no cards, and runs of spaces are allowed.
        if (spec.isEmpty()) {
            return new int[0];
        }
        String[] names = spec.trim().split(" +");
        int[] codes = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (name.equals("sj") || name.equals("bj")) {
                codes[i] = name.equals("sj") ? 52 : 53;
                continue;
            }
            String face = name.substring(0, name.length() - 1);
            int f = Arrays.asList("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K").indexOf(face);
            codes[i] = "shcd".indexOf(name.charAt(name.length() - 1)) * 13 + f;
        }
        return codes;
    }

    static String text(String spec) {
        return chars(cards(spec));
    }

    // a round starts: my 17 cards, the first bidder, the countdown
    void deal(int first, int countdown, String hand) throws Exception {
        // 143000 carries the first bidder, the countdown and a 0, then the 17 cards and the
        // phrases; the test waits for phase 2 before going on.
        assertEquals(17, cards(hand).length);
        token = 0;
        send(143000, chars(first, countdown, 0) + text(hand) + phrases("hello", "thanks"));
        started();
        waitFor(() -> ((Number) shown("phase")).intValue() == 2);
    }

    void landlord(int seat, String bottom) throws Exception {
        // 143020 names the landlord seat and gives the three bottom cards; phase 3 follows.
        send(143020, chars(1, 20, seat) + text(bottom));
        waitFor(() -> ((Number) shown("phase")).intValue() == 3);
    }

    // I lead: dealt the hand, then the landlord with NONE as the bottom cards; 7 on them gives a tip and clears them
    void lead(String hand) throws Exception {
        deal(0, 20, hand);
        landlord(0, NONE);
        key('7');
        assertEquals("不符合出牌规则", shown("tipMessage"));
    }

    // seat 2 is the landlord and plays; my turn to follow
    void follow(String hand, String play) throws Exception {
        deal(2, 20, hand);
        // Bottom cards 4s 4h 4c go to seat 2, which then plays with 10 cards left; since seat 2
        // plays before me, the turn becomes mine.
        landlord(2, "4s 4h 4c");
        played(2, play, 10);
    }

    void played(int seat, String play, int left) throws Exception {
        // The body is token, 1, countdown, 1, the seat and its cards left, then the cards, and an
        // empty play is a pass. The next turn is (seat + 1) % 3, so seat 2 hands it to me and seat
        // 0 hands it to seat 1.
        send(143030, chars(++token, 1, countdown, 1, seat, left) + (play.isEmpty() ? "" : text(play)));
        int turn = (seat + 1) % 3;
        waitFor(() -> number("currentTurn") == turn && !(Boolean) shown("waitingInput"));
    }

    @SuppressWarnings("unchecked")
    static Vector<String> hand() throws Exception {
        // The hand holds card codes as decimal strings, "53" being the big joker.
        return (Vector<String>) shown("handCards");
    }

    static void moveHand(int target) throws Exception {
        // The hand is laid out ten to a row: UP and DOWN move by ten, LEFT and RIGHT by one, so
        // going from 3 to 15 takes DOWN to 13 and then two RIGHTs. Twenty presses fail the test
        // rather than loop.
        for (int presses = 0; number("handIndex") != target; presses++) {
            assertTrue("the hand cursor does not move", presses < 20);
            int at = number("handIndex");
            if (at < 10 && target >= at + 10) {
                press(Canvas.DOWN);
            } else if (at >= 10 && target <= at - 10) {
                press(Canvas.UP);
            } else {
                press(target > at ? Canvas.RIGHT : Canvas.LEFT);
            }
        }
    }

    static void pick(String spec) throws Exception {
        Vector<String> hand = hand();
        // Indexes are visited in ascending order and fire toggles each card; a card not in the
        // hand maps to -1 and fails the assert.
        int[] indexes = Arrays.stream(cards(spec)).map(code -> hand.indexOf(String.valueOf(code))).sorted().toArray();
        for (int index : indexes) {
            assertTrue(spec, index >= 0);
            moveHand(index);
            fire();
        }
    }

    static String sorted(String text) {
        // Lets plays be compared regardless of card order.
        char[] chars = text.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    // the play that went out, with the token it echoes
    void sent(String play) throws Exception {
        // The outgoing play is 43030, then the token as char 5, then the cards from char 6.
        String message = next("43030");
        assertEquals((char) token, message.charAt(5));
        assertEquals(sorted(text(play)), sorted(message.substring(6)));
    }

    void refused(String tip) throws Exception {
        key('7');
        assertEquals(tip, shown("tipMessage"));
        // Nothing may go out while nextOrNull waits.
        assertEquals(null, nextOrNull(200));
    }

    // my play comes back and both others pass: I lead again
    void again(String play) throws Exception {
        sent(play);
        played(0, play, 10);
        played(1, "", 17);
        played(2, "", 10);
    }

    @Test
    public void biddingOffersTheBidsAndNoCallAndTheLandlordTakesTheBottomCards() throws Exception {
        deal(0, 15, SPADES);
        // Two RIGHTs reach the bid of 3, as the char 3 in 43010 shows; the landlord message then
        // adds bj 7h 8h for 20 cards, sorted with the big joker first.
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        fire();
        assertEquals("43010" + (char) 3, next());
        send(143010, chars(1, 15, 1, 0, 3));
        waitFor(() -> ((int[]) shown("seatCallScore"))[0] == 3);
        send(143020, chars(3, 20, 0) + text("bj 7h 8h"));
        waitFor(() -> hand().size() == 20);
        assertEquals(0, number("landlordSeat"));
        assertArrayEquals(cards("bj 7h 8h"), (int[]) shown("bottomCards"));
        assertEquals("53", hand().firstElement());

        deal(1, 15, SPADES);
        // Seat 1 bids 0 and seat 2 bids 2; both bids show in seatCallScore before my turn comes.
        send(143010, chars(1, 15, 1, 1, 0));
        send(143010, chars(1, 15, 2, 2, 2));
        waitFor(() -> number("currentTurn") == 0 && ((int[]) shown("seatCallScore"))[2] == 2);
        press(Canvas.LEFT);                      // from "3" to "no call"
        fire();
        assertEquals("43010" + (char) 0, next());
    }

    @Test
    public void nobodyBiddingBringsANewDeal() throws Exception {
        deal(1, 15, SPADES);
        send(143010, chars(1, 15, 1, 1, 0));
        // All three bids are 0, so 143050 deals a new hand with seat 2 first to bid, and the test
        // waits for the new cards.
        send(143010, chars(1, 15, 2, 2, 0));
        waitFor(() -> number("currentTurn") == 0);
        press(Canvas.LEFT);
        fire();
        assertEquals("43010" + (char) 0, next());
        send(143010, chars(1, 15, 3, 0, 0));
        send(143050, chars(2, 15, 0) + text("3d 4d 5d 6d 7d 8d 9d 10d Jd Qd Kd Ad 2d 3c 4c 5c 6c"));
        waitFor(() -> hand().contains(String.valueOf(cards("2d")[0])) && number("currentTurn") == 2
                && ((Number) shown("phase")).intValue() == 2);
    }

    @Test
    public void aPlayIsPickedWithTheCursorAndGoesOutWith7OrTheMenu() throws Exception {
        lead("3d 4d 6d 7d 8d 10d Jd Qd Kd Ad 2d 3c 4c 6c 7c 8c 10c");
        pick("Ad");
        key('7');
        sent("Ad");
        played(0, "Ad", 19);
        assertEquals(19, hand().size());
        assertEquals(19, ((int[]) shown("cardsLeft"))[0]);
        played(1, "", 17);
        played(2, "", 10);

        pick("8d 8c");
        moveHand(0);
        press(Canvas.UP);                        // from the first row into the menu: pass, hint, play
        assertTrue((Boolean) shown("inPlayMenu"));
        // The menu opens on its third entry, play, so fire sends the picked pair.
        assertEquals(2, number("playChoice"));
        fire();
        sent("8d 8c");
    }

    @Test
    public void theRulesRefuseNothingPickedNoHandAndAWeakerHand() throws Exception {
        follow(HAND, "9h");
        // Each refusal shows its tip and sends nothing: nothing picked, 8d below 9h, and 6d 7d,
        // which form no hand; 10d then beats 9h.
        refused("还没选要出的牌!");
        pick("8d");
        refused("没有上家牌大!");
        pick("6d 7d");
        refused("不符合出牌规则");
        pick("10d");
        key('7');
        sent("10d");
    }

    @Test
    public void passingIsForFollowingNotForLeading() throws Exception {
        follow(HAND, "9h");
        key('9');
        sent("");
        played(0, "", 17);
        played(1, "", 17);
        played(2, "3h", 9);                      // my turn again, following
        moveHand(0);
        press(Canvas.UP);
        press(Canvas.LEFT);
        press(Canvas.LEFT);                      // the menu's pass
        fire();
        sent("");

        lead(HAND);
        key('9');
        assertEquals(null, nextOrNull(300));
    }

    @Test
    public void eachHintPicksTheNextHandThatBeatsTheLastPlayAndWithNoneItPasses() throws Exception {
        follow(HAND, "Jh");
        // Each * moves on to the next single that beats Jh.
        key('*');
        key('*');
        key('7');
        sent("Kd");                              // Qd first, then Kd
        played(0, "Kd", 16);
        played(1, "", 17);
        played(2, "bj", 8);
        // With no hint to offer, * itself sends an empty play.
        key('*');
        sent("");                                // nothing beats the big joker
    }

    @Test
    public void aLatePlayerIsPlayedForAndFireEndsTrustee() throws Exception {
        deal(2, 20, HAND);
        landlord(2, "4s 4h 4c");
        countdown = 2;
        played(2, "9h", 10);                     // I have two seconds
        waitFor(() -> (Boolean) shown("waitingInput"));
        // Char 1 is 0 here, not the 1 that played uses; the client answers by entering trustee.
        send(143030, chars(++token, 0, 20, 1, 0, 17));   // the server passed for me
        waitFor(() -> (Boolean) shown("trustee"));
        assertEquals("出牌超时!进行系统托管!", shown("tipMessage"));
        // Fire while in trustee sends an empty message; 143080 for seat 0 then clears trustee.
        fire();
        assertEquals("", next());
        send(143080, chars(0));
        waitFor(() -> !(Boolean) shown("trustee"));
    }

    @Test
    public void theRoundEndsWithTheFinalTableTheResultPagesAndTheWaitingRoom() throws Exception {
        follow(HAND, "9h");
        key('9');
        sent("");
        played(0, "", 17);
        // Phase 4 follows once a seat reports 0 cards left.
        send(143030, chars(++token, 1, 20, 1, 1, 0) + text("bj"));    // east's hand is empty
        waitFor(() -> ((Number) shown("phase")).intValue() == 4);
        GameClient.totalScore = 200;
        int coins = GameClient.coins;
        // Each seat triple reads seat, 1 for a loss or 0 for a gain, then the amount: from 200,
        // 100 and 100 this gives 198, 102 and 96, and west's label shows -4. West's unplayed cards
        // come back sorted high to low.
        send(143061, chars(0, 1, 2) + RECORD + chars(1, 0, 2) + RECORD + chars(2, 1, 4) + RECORD + FIELD
                + chars(0, 0, 0, 0, 1) + RECORD + FIELD + "farmers win" + FIELD
                + text(HAND) + FIELD + FIELD + text("5s Ks 2h") + FIELD);
        assertEquals("", next());                // the acknowledgement
        settled(() -> ((Number) shown("phase")).intValue() == 5);
        assertEquals(text("2h Ks 5s"), ((String[]) shown("seatPlayed"))[2]);
        assertEquals(198, GameClient.totalScore);
        assertEquals(coins + 1, GameClient.coins);
        assertArrayEquals(new int[]{198, 102, 96}, (int[]) shown("resultScores"));
        assertTrue(((String[]) shown("resultLabels"))[2].startsWith("west 得分-4"));

        key('5');                                // the final table, then the result pages
        fire();                                  // the note, then the statistics
        fire();                                  // the seats
        assertTrue((Boolean) shown("inResultView"));
        // DOWN selects seat 1, and fire on it leads to state 5, the waiting room.
        press(Canvas.DOWN);
        assertEquals(1, number("selectedSeat"));
        fire();
        waitFor(() -> ((Number) shown("state")).intValue() == 5);
        press(Canvas.RIGHT);
        // RIGHT then fire sends 20303 with char 1; 120301 with action 4 marks me ready and action
        // 5 unready.
        fire();
        assertEquals("20303" + (char) 1, next());
        send(120301, chars(0, 4) + record("me", 198, 1, 1));
        waitFor(() -> (Boolean) shown("selfReady"));
        key(-6);
        assertEquals("", next());                // ready again cancels it
        send(120301, chars(0, 5) + record("me", 198, 1, 1));
        waitFor(() -> !(Boolean) shown("selfReady"));
        key(-7);
        assertEquals("", next());                // leaving
        // After leaving, a fresh deal still reaches bidding.
        deal(1, 15, SPADES);
    }

    @Test
    public void theHintsOfferEachKindOfHandThatBeatsTheLastPlay() throws Exception {
        String[][] cases = {
            // the last play, my hand, what the first hint plays
            {"5s 5h", "4d 4c 7d 7c 9d 9c 3d 6d 8d 10d Jd Qd Kd Ad 2d 3c 6c", "6d 6c"},
            {"3s 4s 5s 6s 7s", "4d 5d 6d 7d 8d 3d 10d Jd Qd Kd Ad 2d 3c 10c Jc Qc Kc", "4d 5d 6d 7d 8d"},
            {"6s 6h 6c 3s", "9d 9c 9h 4d 5d 7d 8d 10d Jd Qd Kd Ad 2d 5c 10c Jc Qc", "9d 9c 9h 4d"},
            {"6s 6h 6c 3s 3h", "9d 9c 9h 4d 5d 7d 8d 10d Jd Qd Kd Ad 2d 5c 10c Jc 7c", "9d 9c 9h 5d 5c"},
            {"3s 3h 3c 3d 6s 7s", "5s 5h 5c 5d 4d 8s 10s Ks 9s 9h 9c Js Jh Jc Qs Qh Qc", "5s 5h 5c 5d 4d 8s"},
            {"3s 3h 3c 3d 6s 6h 7s 7h", "5s 5h 5c 5d 8s 8h 10s 10h 9s Ks Js Jh Jc Qs Qh Qc 2s", "5s 5h 5c 5d 8s 8h 10s 10h"},
            {"3s 3h 3c 3d", "5s 5h 5c 5d 8s 8h 10s 10h 9s Ks Js Jh Jc Qs Qh Qc 2s", "5s 5h 5c 5d"},
        };
        // Each case deals a fresh hand, and the first * must pick exactly the listed cards, such
        // as 6d 6c over 5s 5h, or the same shape of four with two pairs over 3s 3h 3c 3d 6s 6h 7s
        // 7h.
        for (String[] c : cases) {
            follow(c[1], c[0]);
            key('*');
            key('7');
            sent(c[2]);
        }
    }

    @Test
    public void aHandBeatsTheLastPlayOnlyInItsOwnKindOrAsABomb() throws Exception {
        String[][] cases = {
            // the last play, my hand, my play, whether it beats
            {"9h", "3d 4d 6d 7d 8d 10d Jd Qd Kd Ad 2d 3c 5c 6c 7c 10c 8c", "6d 6c", "no"},
            {"9h 9s", "3d 4d 6d 7d 8d 10d Jd Qd Kd Ad 2d 3c 5c 6c 7c 10c 8c", "10d 10c", "yes"},
            {"3s 4s 5s 6s 7s", "4d 5d 6d 7d 8d 9d 3d Jd Qd Kd Ad 2d 3c 10c Jc Qc Kc", "4d 5d 6d 7d 8d 9d", "no"},
            {"2h", "3d 4d 6d 7d 8d 10d Jd Qd Kd Ad 3c 5c 6c 7c 8c 8h 8s", "8d 8c 8h 8s", "yes"},
            {"9s 9h 9c 9d", "3d 4d 6d 7d 8d 10d Jd Qd Kd Ad 3c 5c 6c 7c 8c 8h 8s", "8d 8c 8h 8s", "no"},
            {"8d 8c 8h 8s", "3d 4d 6d 7d 9d 10d Jd Qd Kd Ad 3c 5c 6c 7c sj bj 2s", "sj bj", "yes"},
            {"sj bj", "3d 4d 6d 7d 9d 10d Jd Qd Kd Ad 3c 5c 6c 9c 9h 9s 2s", "9d 9c 9h 9s", "no"},
        };
        // A play of another kind or length is refused unless it is a bomb or the rocket; a lower
        // bomb loses to a higher one, and no bomb beats the rocket.
        for (String[] c : cases) {
            follow(c[1], c[0]);
            pick(c[2]);
            if (c[3].equals("yes")) {
                key('7');
                sent(c[2]);
            } else {
                refused("没有上家牌大!");
            }
        }
    }

    @Test
    public void leadingTakesSinglesPairsTriplesWithWingsAndTheRocket() throws Exception {
        // Six leads in a row, one of each kind: single, pair, triple, triple with one, triple with
        // a pair, rocket.
        lead("Ks 7d 7c Qd Qc Qh 8d 8c 8h 4d Jd Jc Jh 6d 6c sj bj");
        for (String play : new String[]{"Ks", "7d 7c", "Qd Qc Qh", "8d 8c 8h 4d", "Jd Jc Jh 6d 6c", "sj bj"}) {
            pick(play);
            key('7');
            again(play);
        }
    }

    @Test
    public void leadingTakesRunsAndBombsButNotTwoStrayCardsOrAShortRun() throws Exception {
        lead("3d 4d 5d 6d 7d 8d 8c 9d 9c 10d 10c Jd Jc Jh Js Ad 2d");
        // Two cards that are not a pair and a run of four are refused; a five-card run, three
        // pairs in a row and a bomb are accepted.
        pick("Ad 2d");
        refused("不符合出牌规则");
        pick("3d 4d 5d 6d");
        refused("不符合出牌规则");
        for (String play : new String[]{"3d 4d 5d 6d 7d", "8d 8c 9d 9c 10d 10c", "Jd Jc Jh Js"}) {
            pick(play);
            key('7');
            again(play);
        }
    }

    @Test
    public void leadingTakesPlanesAndFoursWithTheirWings() throws Exception {
        // Each lead deals a new round: two triples in a row, then the same with two singles; then
        // with two pairs, and a four with two singles; last, a four with two pairs.
        lead("3d 3c 3h 4d 4c 4h 5d 5c 5s 6d 6c 6h 9d Kd 2d 2c Ad");
        for (String play : new String[]{"3d 3c 3h 4d 4c 4h", "5d 5c 5s 6d 6c 6h 9d Kd"}) {
            pick(play);
            key('7');
            again(play);
        }
        lead("7d 7c 7h 8d 8c 8h 10d 10c Jd Jc Qd Qc Qh Qs 3d 4d Ad");
        for (String play : new String[]{"7d 7c 7h 8d 8c 8h 10d 10c Jd Jc", "Qd Qc Qh Qs 3d 4d"}) {
            pick(play);
            key('7');
            again(play);
        }
        lead("Kd Kc Kh Ks 6d 6c 9d 9h 3d 4d 7d 8d 10d Jd Qd Ad 2d");
        pick("Kd Kc Kh Ks 6d 6c 9d 9h");
        key('7');
        sent("Kd Kc Kh Ks 6d 6c 9d 9h");
    }

    @Test
    public void theHandIsSortedFromTheBigJokerDownToTheThrees() throws Exception {
        deal(1, 15, "5s 2h 3d bj Kc As 10h sj 7d 2c Jd 4h Ah 9s Qc 6h 8d");
        // Rank key: jokers 52 and 53 become 13 and 14, and other cards (face + 11) % 13, so A
        // (face 0) is 11, 2 is 12 and 3 (face 2) is 0; the keys must never rise along the hand.
        int[] order = hand().stream().mapToInt(code -> {
            int c = Integer.parseInt(code);
            return c >= 52 ? c - 39 : (c % 13 + 11) % 13;
        }).toArray();
        for (int i = 1; i < order.length; i++) {
            assertTrue(Arrays.toString(order), order[i - 1] >= order[i]);
        }
        assertEquals("53", hand().get(0));
        // 3d is code 3 × 13 + 2 = 41 and must come last.
        assertEquals(String.valueOf(cards("3d")[0]), hand().get(16));
    }

    @Test
    public void aPhraseGoesOutAndComesBackAsALine() throws Exception {
        deal(1, 15, SPADES);
        // -7 opens the phrases, and RIGHT then fire sends phrase 1; the line that comes back is
        // shown as the news text.
        keys(-7, action(Canvas.RIGHT), action(Canvas.FIRE));
        assertEquals("43075" + (char) 1, next());
        send(143075, chars(0) + "1.thanks");
        waitFor(() -> "1.thanks".equals(Overlay.newsText));
    }
}
