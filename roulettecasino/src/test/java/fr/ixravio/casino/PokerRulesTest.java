/*
 * Checks the Casino Hold'em logic without a world. PokerHands scores seven-card hands, decides
 * whether the dealer qualifies and gives the ante pay. PokerRound deals from a rigged shoe, waits
 * for a call or fold, and settles in thirds of the called stake. dealt ticks a round to its
 * decision, finish ticks it to its end, and Events records only turn, timeout and decision events
 * so their order can be checked.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The Casino Hold'em rules the poker table rests on: hand ranking, dealer qualification, the payout table, fold and timeout. */
class PokerRulesTest {
    /** A card from its poker value (2..14, ace 14) and suit (0..3). */
    private static int card(int value, int suit) {
        // Ace maps to rank index 0 and values 2..13 to 1..12, so card(14, 1) is 13 and card(9, 1)
        // is 13 + 8 = 21.
        return suit * 13 + (value == 14 ? 0 : value - 1);
    }

    private static int score(int... cards) {
        // The ints are boxed into the List that score takes; a higher score is the better hand.
        return PokerHands.score(Arrays.stream(cards).boxed().toList());
    }

    /**
     * Records only turn openings, timeouts and decisions, in the order they arrive.
     */
    private static final class Events implements PokerRound.Listener {
        final List<String> seen = new ArrayList<>();
        @Override public void cardDealt(boolean dealer, int index, int card, boolean faceUp, int time) {}
        @Override public void holeCardRevealed(int index, int card, int time) {}
        @Override public void turnOpened(int deadline, int time) { seen.add("turn"); }
        @Override public void turnTimedOut(int time) { seen.add("timeout"); }
        @Override public void phaseChanged(PokerRound.Phase phase, int time) {}
        @Override public void decided(PokerRound.Result result, int time) { seen.add("decided " + result); }
        @Override public void reaction(BlackjackRound.Reaction reaction, int time) {}
        @Override public void cleared(int time) {}
    }

    /** A solo round dealt from these cards (player, dealer, player, dealer, flop, turn, river), ticked to the decision. */
    private static PokerRound dealt(Events events, int... cards) {
        // Ticks until DECISION, when the flop is out and the player must call or fold.
        PokerRound round = new PokerRound(BlackjackShoe.riggedDecks(new Random(1), 1, cards), events);
        while (round.phase() != PokerRound.Phase.DECISION) round.tick();
        return round;
    }

    private static void finish(PokerRound round) {
        // At most 1000 ticks, after which the round must be over.
        for (int i = 0; i < 1000 && !round.isOver(); i++) round.tick();
        assertTrue(round.isOver());
    }

    @Test
    void handsRankFromHighCardToRoyalFlushWithKickers() {
        int[][] ascending = {
                {card(14, 0), card(13, 1), card(9, 2), card(7, 3), card(5, 0), card(3, 1), card(2, 2)},
                {card(14, 0), card(13, 1), card(10, 2), card(7, 3), card(5, 0), card(3, 1), card(2, 2)},
                {card(2, 0), card(2, 1), card(9, 2), card(7, 3), card(5, 0), card(4, 1), card(13, 2)},
                {card(2, 0), card(2, 1), card(9, 2), card(7, 3), card(5, 0), card(4, 1), card(14, 2)},
                {card(3, 0), card(3, 1), card(2, 2), card(2, 3), card(9, 0), card(7, 1), card(5, 2)},
                {card(3, 0), card(3, 1), card(3, 2), card(9, 3), card(7, 0), card(5, 1), card(13, 2)},
                {card(14, 0), card(2, 1), card(3, 2), card(4, 3), card(5, 0), card(9, 1), card(13, 2)},
                {card(6, 0), card(2, 1), card(3, 2), card(4, 3), card(5, 0), card(9, 1), card(13, 2)},
                {card(2, 0), card(7, 0), card(9, 0), card(11, 0), card(12, 0), card(13, 1), card(3, 2)},
                {card(3, 0), card(3, 1), card(3, 2), card(2, 3), card(2, 0), card(9, 1), card(13, 2)},
                {card(3, 0), card(3, 1), card(3, 2), card(13, 3), card(13, 0), card(13, 1), card(2, 2)},
                {card(5, 0), card(5, 1), card(5, 2), card(5, 3), card(2, 0), card(9, 1), card(13, 2)},
                {card(14, 1), card(2, 1), card(3, 1), card(4, 1), card(5, 1), card(13, 2), card(12, 3)},
                {card(10, 1), card(11, 1), card(12, 1), card(13, 1), card(14, 1), card(2, 2), card(3, 3)},
        };
        // Categories run from 0, high card, to 9, royal flush. Row 6 is the ace-low straight and
        // ranks below the six-high straight of row 7; other pairs of rows differ only in a kicker.
        int[] categories = {0, 0, 1, 1, 2, 3, 4, 4, 5, 6, 6, 7, 8, 9};
        for (int i = 0; i < ascending.length; i++) {
            assertEquals(categories[i], PokerHands.category(score(ascending[i])), "hand " + i);
            if (i > 0) assertTrue(score(ascending[i]) > score(ascending[i - 1]), "hand " + i + " beats hand " + (i - 1));
        }
    }

    @Test
    void dealerQualifiesFromAPairOfFours() {
        assertTrue(PokerHands.qualifies(score(card(4, 0), card(4, 1), card(2, 2), card(6, 3), card(8, 0), card(10, 1), card(12, 2))));
        // Threes with ace-king kickers still fall short of the qualifying pair of fours.
        assertFalse(PokerHands.qualifies(score(card(3, 0), card(3, 1), card(14, 2), card(13, 3), card(11, 0), card(9, 1), card(7, 2))));
        assertFalse(PokerHands.qualifies(score(card(14, 0), card(13, 1), card(11, 2), card(9, 3), card(7, 0), card(5, 1), card(2, 2))));
    }

    @Test
    void showdownsPayTheAnteTableInThirdsOfTheCalledStake() {
        // antePays takes a score; category << 20 stands for each category from 0 to 9.
        assertEquals(List.of(1, 1, 1, 1, 1, 2, 3, 10, 20, 100), java.util.stream.IntStream.range(0, 10)
                .mapToObj(category -> PokerHands.antePays(category << 20)).toList());
        // {deck..., result code, payout thirds}
        int[][] cases = {
                // A heart flush beats the dealer's pair of fours: ante 2:1 plus the call 1:1, 7 thirds of 3 antes.
                {13, 29, 21, 42, 25, 19, 14, 10, 30, PokerRound.Result.WIN.code, 7},
                // Ace high loses to a pair of threes, but the dealer does not qualify: ante 1:1, the call comes back.
                {0, 28, 44, 41, 25, 10, 32, 21, 27, PokerRound.Result.NO_QUALIFY.code, 4},
                // Both play the straight on the board: everything comes back.
                {14, 29, 28, 43, 0, 51, 37, 23, 9, PokerRound.Result.PUSH.code, 3},
                // King high loses to the dealer's pair of fives.
                {1, 30, 45, 17, 25, 10, 34, 42, 2, PokerRound.Result.LOSE.code, 0},
        };
        for (int[] c : cases) {
            // Only the nine deck cards are dealt; indexes 9 and 10 hold the expected result code
            // and payout.
            PokerRound round = dealt(new Events(), Arrays.copyOf(c, 9));
            assertTrue(round.call());
            finish(round);
            assertEquals(c[9], round.result().code, Arrays.toString(c));
            assertEquals(c[10], round.payoutThirds(), Arrays.toString(c));
        }
    }

    @Test
    void foldOrTimeoutEndsTheHandWithoutShowdown() {
        Events folding = new Events();
        PokerRound folded = dealt(folding, 13, 29, 21, 42, 25, 19, 14, 10, 30);
        // A fold at the decision is accepted, and a call after it is refused.
        assertTrue(folded.fold());
        assertFalse(folded.call());
        assertEquals(PokerRound.Result.FOLD, folded.result());
        finish(folded);
        // The hand stops at the flop: three board cards, the dealer's hole cards hidden as -1, and
        // nothing paid.
        assertEquals(3, folded.board().size());
        assertEquals(List.of(-1, -1), folded.dealerVisible());
        assertEquals(0, folded.payoutThirds());

        Events waiting = new Events();
        PokerRound idle = dealt(waiting, 13, 29, 21, 42, 25, 19, 14, 10, 30);
        // After TURN_TIMEOUT - 1 ticks the call is still open; the next tick times out and decides
        // a fold.
        for (int i = 1; i < PokerRound.TURN_TIMEOUT; i++) idle.tick();
        assertTrue(idle.canCall());
        idle.tick();
        // Exactly these three events, in this order.
        assertEquals(List.of("turn", "timeout", "decided FOLD"), waiting.seen);
        assertFalse(idle.call());
    }
}
