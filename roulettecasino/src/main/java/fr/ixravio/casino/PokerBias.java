package fr.ixravio.casino;

import java.util.List;
import java.util.Random;

/**
 * Live equity and house-edge calibration for the poker table, built on {@link PokerHands} scores.
 */
public final class PokerBias {
    /** Random completions averaged when more than one card is still unknown. */
    public static final int SAMPLES = 32;

    private PokerBias() {}

    // ---------------------------------------------------------------- showdown ----

    /**
     * The settled result in ante units: {@code -3} is a loss and {@code 0} a push. An unqualified dealer
     * pays the ante odds; a beaten qualified dealer pays the ante odds plus {@code 2}.
     */
    public static double outcome(int playerScore, int dealerScore) {
        // The dealer did not qualify, so the player's own hand sets the ante odds and the dealer's
        // score is not compared.
        if (!PokerHands.qualifies(dealerScore)) return PokerHands.antePays(playerScore);
        if (playerScore > dealerScore) return PokerHands.antePays(playerScore) + 2;
        // A loss costs 3 ante units. Equal scores fall through to the push.
        if (playerScore < dealerScore) return -3;
        return 0;
    }

    // ------------------------------------------------------------- live equity ----

    /**
     * The player's expected outcome in ante units once {@code newCard} goes to {@code target}: {@code 0}
     * for the player's hand, {@code 1} for the dealer's, {@code 2} for the board. With one card left
     * unknown every possibility is averaged, otherwise {@link #SAMPLES} seeded random deals.
     */
    public static double playerValue(List<Integer> playerPair, List<Integer> dealerPair,
                                     List<Integer> board, int target, int newCard) {
        // Seven slots: two private cards plus five board cards.
        int[] player = new int[7];
        int[] dealer = new int[7];
        int playerCount = 0;
        int dealerCount = 0;
        // A bit per card; cards must be 0..51 to keep bits distinct.
        long used = 0L;
        for (int card : playerPair) {
            player[playerCount++] = card;
            used |= 1L << card;
        }
        for (int card : dealerPair) {
            dealer[dealerCount++] = card;
            used |= 1L << card;
        }
        // The priced card counts toward the hand it goes to.
        int ownedPlayer = playerCount + (target == 0 ? 1 : 0);
        int ownedDealer = dealerCount + (target == 1 ? 1 : 0);
        if (target == 0) player[playerCount++] = newCard;
        if (target == 1) dealer[dealerCount++] = newCard;
        for (int card : board) {
            player[playerCount++] = card;
            dealer[dealerCount++] = card;
            used |= 1L << card;
        }
        if (target == 2) {
            player[playerCount++] = newCard;
            dealer[dealerCount++] = newCard;
        }
        // The priced card is kept out of the deck but not out of the seed.
        long excluded = used | 1L << newCard;

        int boardCards = board.size() + (target == 2 ? 1 : 0);
        int playerNeed = 2 - ownedPlayer;
        int dealerNeed = 2 - ownedDealer;
        int boardNeed = 5 - boardCards;
        // For example, the player holds 2, the dealer 0 and the board 3 with the new card to the
        // board: 0 + 2 + 1 = 3 unknown cards, so the result is sampled.
        int need = playerNeed + dealerNeed + boardNeed;
        // Every card is known, so the showdown is exact.
        if (need <= 0) return outcome(PokerHands.score(player, playerCount), PokerHands.score(dealer, dealerCount));

        int[] free = new int[BlackjackCards.DECK];
        int freeCount = 0;
        for (int card = 0; card < BlackjackCards.DECK; card++) {
            if ((excluded & (1L << card)) == 0L) free[freeCount++] = card;
        }
        // Exact average. With 2 + 2 + 4 cards known, 44 free cards are each tried once.
        if (need == 1) {
            double total = 0;
            for (int i = 0; i < freeCount; i++) {
                total += complete(player, playerCount, dealer, dealerCount, playerNeed, dealerNeed, free, i, 1);
            }
            return total / freeCount;
        }

        // The seed covers the cards already on the table, not the card being priced.
        long seed = used * -7046029254386353131L
                ^ (long) target << 58
                ^ (long) playerPair.size() << 52
                ^ (long) dealerPair.size() << 49;
        // A fixed seed gives the same estimate for the same table every call.
        Random random = new Random(seed);
        double total = 0;
        for (int sample = 0; sample < SAMPLES; sample++) {
            // Partial shuffle: only the first need positions are drawn, each from the cards not
            // yet drawn. Reusing the permuted array is fine because every sample reshuffles.
            for (int i = 0; i < need; i++) {
                int j = i + random.nextInt(freeCount - i);
                int tmp = free[i];
                free[i] = free[j];
                free[j] = tmp;
            }
            total += complete(player, playerCount, dealer, dealerCount, playerNeed, dealerNeed, free, 0, need);
        }
        return total / SAMPLES;
    }

    /** Deals {@code need} cards from {@code free}, starting at {@code first}, to the player, the dealer and
     *  then the shared board, and settles the showdown. */
    private static double complete(int[] player, int playerCount, int[] dealer, int dealerCount,
                                   int playerNeed, int dealerNeed, int[] free, int first, int need) {
        // Copies, so the shared base hands stay unchanged between completions.
        int[] player2 = player.clone();
        int[] dealer2 = dealer.clone();
        int playerCount2 = playerCount;
        int dealerCount2 = dealerCount;
        int cursor = first;
        // Deal order: the player's missing cards, then the dealer's, then whatever is left to the
        // board.
        for (int i = 0; i < playerNeed; i++) player2[playerCount2++] = free[cursor++];
        for (int i = 0; i < dealerNeed; i++) dealer2[dealerCount2++] = free[cursor++];
        for (int i = cursor; i < first + need; i++) {
            player2[playerCount2++] = free[i];
            dealer2[dealerCount2++] = free[i];
        }
        return outcome(PokerHands.score(player2, playerCount2), PokerHands.score(dealer2, dealerCount2));
    }

    // ----------------------------------------------------- scale to the house ----

    /** Share of hands won, in thousandths, at each 5-point step of the bias from -100 to 100. */
    private static final int[] WON = {
        168, 191, 210, 233, 255, 273, 287, 312, 322, 339,
        356, 366, 381, 394, 410, 425, 437, 449, 465, 477,
        491, 498, 518, 534, 547, 558, 575, 583, 596, 615,
        631, 644, 660, 683, 700, 717, 735, 755, 778, 805, 831
    };

    /** Return per ante, in thousandths, at the same bias steps. */
    private static final int[] RETURN = {
        351, 398, 436, 486, 530, 565, 590, 640, 664, 693,
        730, 749, 780, 799, 829, 862, 884, 905, 934, 963,
        982, 1004, 1033, 1063, 1088, 1109, 1142, 1153, 1175, 1219,
        1247, 1272, 1301, 1343, 1381, 1409, 1446, 1479, 1528, 1575, 1631
    };

    /** Estimated share of hands won at the signed bias. */
    public static double estimatedWins(int bias) {
        return interpolate(WON, bias);
    }

    /** Estimated return per ante at the signed bias. */
    public static double estimatedReturn(int bias) {
        return interpolate(RETURN, bias);
    }

    private static double interpolate(int[] table, int bias) {
        // The bias is clamped to -100..100, then mapped to 0..40. For example, bias 7 gives 21.4,
        // and WON yields 498 + 20 * 0.4 = 506, that is 0.506.
        double position = (Math.max(-100, Math.min(100, bias)) + 100) / 5.0;
        int index = (int) Math.floor(position);
        // At bias 100 the position is 40, the last entry, so top stays at index 40.
        int top = Math.min(table.length - 1, index + 1);
        return (table[index] + (table[top] - table[index]) * (position - index)) / 1000.0;
    }

    // ---------------------------------------------------------- simple strategy ----

    /**
     * Basic action after the flop: call with a pair or better, four to a flush, four to a straight, or a
     * hole card of ten or higher; otherwise fold.
     */
    public static boolean simpleCall(List<Integer> pair, List<Integer> flop) {
        // Sized for two hole cards plus a three-card flop.
        int[] cards = new int[5];
        int count = 0;
        for (int card : pair) cards[count++] = card;
        for (int card : flop) cards[count++] = card;
        // Scored over all five cards, so a pair on the flop alone also calls.
        if (PokerHands.category(PokerHands.score(cards, count)) >= PokerHands.PAIR) return true;

        int[] suitCount = new int[4];
        int values = 0;
        for (int i = 0; i < count; i++) {
            suitCount[BlackjackCards.suit(cards[i])]++;
            values |= 1 << PokerHands.value(cards[i]);
        }
        for (int suited : suitCount) if (suited >= 4) return true;
        // The ace also counts as 1, for the low straight draw.
        if ((values & (1 << 14)) != 0) values |= 1 << 1;
        for (int low = 1; low <= 10; low++) {
            // Any five-value window with four values present counts, whether the draw is
            // open-ended or has a gap.
            if (Integer.bitCount((values >> low) & 0b11111) == 4) return true;
        }
        // Value 10 or more means a ten up to the ace (14).
        for (int card : pair) if (PokerHands.value(card) >= 10) return true;
        return false;
    }
}
