package fr.ixravio.casino;

import java.util.List;

/**
 * Card values for the table: integers 0..51, suit = value / 13 and
 * rank = value % 13 (0 = A, 12 = K), with {@link #HIDDEN} for the dealer's face-
 * down card. Pure data.
 */
public final class BlackjackCards {

    /** The dealer's face-down hole card — drawn as the card back. */
    public static final int HIDDEN = -1;

    public static final int DECK = 52;

    private BlackjackCards() {}

    /**
     * Only valid for 0..51, so HIDDEN must be filtered out first. rank(-1) is -1.
     */
    public static int rank(int card) { return card % 13; }

    public static int suit(int card) { return card / 13; }

    public static boolean isRed(int card) { return suit(card) == 1 || suit(card) == 2; }

    /** Blackjack value of one card: ace = 1 (or 11 inside {@link #total}), 10–K = 10. */
    public static int pips(int card) { return Math.min(rank(card) + 1, 10); }

    public static boolean isTenValue(int card) { return rank(card) >= 9; }

    public static boolean isAce(int card) { return rank(card) == 0; }

    /** Display text for the rank: A, 2–10, J, Q, K. */
    public static String rankName(int card) {
        int r = rank(card);
        // r = 11 gives "JQK".substring(1, 2) = "Q"; ranks 1..9 print as 2..10.
        return r == 0 ? "A" : r < 10 ? Integer.toString(r + 1) : "JQK".substring(r - 10, r - 9);
    }

    /** Best total: aces count 11 while staying ≤ 21, else 1 each. */
    public static int total(List<Integer> cards) {
        // HIDDEN cards are skipped, so the total counts visible cards only.
        int sum = 0;
        int aces = 0;
        for (int card : cards) {
            if (card == HIDDEN) continue;
            sum += pips(card);
            if (isAce(card)) aces++;
        }
        // One ace at a time as 11 — any two would already exceed 21.
        if (aces > 0 && sum + 10 <= 21) sum += 10;
        // A + 6 gives 17, counted soft. A + K + 5 stays at 16.
        return sum;
    }

    /** True when an ace currently counts 11 (a "soft" hand). */
    public static boolean isSoft(List<Integer> cards) {
        int sum = 0;
        boolean ace = false;
        for (int card : cards) {
            if (card == HIDDEN) continue;
            sum += pips(card);
            ace |= isAce(card);
        }
        // Uses the same rule as total; keep the two in step.
        return ace && sum + 10 <= 21;
    }

    public static boolean isBlackjack(List<Integer> cards) {
        // Requires exactly two visible cards, so a hand whose hole card is still hidden is never a
        // blackjack.
        return cards.size() == 2 && cards.get(0) != HIDDEN && cards.get(1) != HIDDEN && total(cards) == 21;
    }
}
