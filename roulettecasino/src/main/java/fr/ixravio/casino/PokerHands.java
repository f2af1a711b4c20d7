package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.List;

/**
 * Hand evaluator for the poker table.
 *
 * <p>A score packs the hand category from bit 20 up and the tie-breaking ranks, four bits apiece, below
 * it, so two {@code int} scores compare correctly as plain numbers. Straights carry their high card only
 * and flushes use the top five suited cards.
 */
public final class PokerHands {
    /** Nothing made. */
    public static final int HIGH_CARD = 0;
    /** One pair. */
    public static final int PAIR = 1;
    /** Two pair. */
    public static final int TWO_PAIR = 2;
    /** Three of a kind. */
    public static final int THREE_OF_A_KIND = 3;
    /** Five in a sequence. */
    public static final int STRAIGHT = 4;
    /** Five of a suit. */
    public static final int FLUSH = 5;
    /** A pair atop three of a kind. */
    public static final int FULL_HOUSE = 6;
    /** Four of a kind. */
    public static final int FOUR_OF_A_KIND = 7;
    /** A straight and a flush at once. */
    public static final int STRAIGHT_FLUSH = 8;
    /** Ten through ace in one suit. */
    public static final int ROYAL_FLUSH = 9;

    /** The number of hand categories above. */
    public static final int CATEGORIES = 10;

    /** The lowest score that qualifies the dealer: a pair of fours. */
    public static final int QUALIFIES = (PAIR << 20) | (4 << 16);

    private PokerHands() {}

    // ------------------------------------------------------------ scoring ----------

    /** Poker values run {@code 2..14} with the ace high; {@link BlackjackCards#rank} is {@code 0..12}. */
    public static int value(int card) {
        int rank = BlackjackCards.rank(card);
        // Rank 0 is the ace, so it becomes 14; rank 1 becomes 2 and rank 12 becomes 13.
        return rank == 0 ? 14 : rank + 1;
    }

    /** The hand category of a packed {@code score}, from {@link #HIGH_CARD} up to {@link #ROYAL_FLUSH}. */
    public static int category(int score) {
        return score >>> 20;
    }

    /** Whether a score is good enough to qualify the dealer. */
    public static boolean qualifies(int score) {
        // Kickers only fill bits below 16, so any pair of fours scores at least this and any pair
        // of threes scores below it.
        return score >= QUALIFIES;
    }

    /**
     * The ante's pay odds for a score: {@code 1 : 1} below a flush, {@code 2 : 1} for a flush,
     * {@code 3 : 1} for a full house, {@code 10 : 1} for four of a kind, {@code 20 : 1} for a straight
     * flush and {@code 100 : 1} for the royal flush.
     */
    public static int antePays(int score) {
        return switch (category(score)) {
            case FLUSH -> 2;
            case FULL_HOUSE -> 3;
            case FOUR_OF_A_KIND -> 10;
            case STRAIGHT_FLUSH -> 20;
            case ROYAL_FLUSH -> 100;
            default -> 1;
        };
    }

    /**
     * The packed score of the best five cards among {@code cards}; a higher score is a better hand.
     */
    public static int score(List<Integer> cards) {
        int[] values = new int[cards.size()];
        for (int i = 0; i < values.length; i++) values[i] = cards.get(i);
        return score(values, values.length);
    }

    /** Scores the first {@code count} cards, skipping any outside {@code 0..51}. */
    public static int score(int[] cards, int count) {
        // Indexed by poker value 2..14.
        int[] ofValue = new int[15];
        int[] ofSuit = new int[4];
        int[] valuesOfSuit = new int[4];
        int distinct = 0;
        int cardCount = 0;
        for (int i = 0; i < count; i++) {
            int card = cards[i];
            // Out-of-range entries such as -1 are skipped rather than rejected.
            if (card < 0 || card >= BlackjackCards.DECK) continue;
            int rank = value(card);
            int suit = BlackjackCards.suit(card);
            ofValue[rank]++;
            ofSuit[suit]++;
            valuesOfSuit[suit] |= 1 << rank;
            distinct |= 1 << rank;
            cardCount++;
        }

        // Straight flushes beat everything, so look for one inside each suit first.
        for (int suit = 0; suit < 4; suit++) {
            // A suit with fewer than five cards cannot hold a straight flush.
            if (ofSuit[suit] < 5) continue;
            int high = straightHigh(valuesOfSuit[suit]);
            // For example, a straight flush to nine scores (8 << 20) | (9 << 16).
            if (high > 0) return (high == 14 ? ROYAL_FLUSH : STRAIGHT_FLUSH) << 20 | high << 16;
        }

        int fours = 0;
        int threeTop = 0;
        int threeLower = 0;
        int pairTop = 0;
        int pairMid = 0;
        // Scanning from the ace down means the first trips and pairs found are the highest.
        for (int value = 14; value >= 2; value--) {
            switch (ofValue[value]) {
                case 4 -> fours = value;
                case 3 -> {
                    if (threeTop == 0) threeTop = value;
                    else if (threeLower == 0) threeLower = value;
                }
                case 2 -> {
                    if (pairTop == 0) pairTop = value;
                    else if (pairMid == 0) pairMid = value;
                }
            }
        }
        if (fours > 0) {
            return (FOUR_OF_A_KIND << 20) | (fours << 16)
                    | (highest(distinct & ~(1 << fours), 1) << 12);
        }
        if (threeTop > 0 && (threeLower > 0 || pairTop > 0)) {
            // Two trips also make a full house: the lower trips act as the pair. With KKK 999 55
            // the score is kings over nines.
            int pair = Math.max(threeLower, pairTop);
            return (FULL_HOUSE << 20) | (threeTop << 16) | (pair << 12);
        }
        if (cardCount >= 5) {
            for (int suit = 0; suit < 4; suit++) {
                if (ofSuit[suit] < 5) continue;
                // A flush holds five ranks in bits 0..19 with no separate high-card field.
                return (FLUSH << 20) | highest(valuesOfSuit[suit], 5);
            }
            int high = straightHigh(distinct);
            if (high > 0) return (STRAIGHT << 20) | (high << 16);
        }
        if (threeTop > 0) {
            return (THREE_OF_A_KIND << 20) | (threeTop << 16)
                    | (highest(distinct & ~(1 << threeTop), 2) << 8);
        }
        if (pairTop > 0 && pairMid > 0) {
            return (TWO_PAIR << 20) | (pairTop << 16) | (pairMid << 12)
                    | (highest(distinct & ~(1 << pairTop) & ~(1 << pairMid), 1) << 8);
        }
        if (pairTop > 0) {
            return (PAIR << 20) | (pairTop << 16)
                    | (highest(distinct & ~(1 << pairTop), 3) << 4);
        }
        return highest(distinct, 5);
    }

    /** The {@code n} highest set bits of a rank mask packed four bits apiece, highest first. */
    private static int highest(int mask, int n) {
        int out = 0;
        int taken = 0;
        for (int value = 14; value >= 2 && taken < n; value--) {
            if ((mask & (1 << value)) != 0) {
                out = (out << 4) | value;
                taken++;
            }
        }
        // Pads missing kickers with zeros so fields stay aligned. For example, n = 3 with only 2
        // found shifts by 4.
        return out << (4 * (n - taken));
    }

    /** The top card of the highest straight a rank mask contains, {@code 0} if there is none. The wheel
     *  ({@code A-2-3-4-5}) counts, reporting a five as its high card. */
    private static int straightHigh(int mask) {
        if ((mask & (1 << 14)) != 0) mask |= 1 << 1; // the ace plays low as well as high
        for (int high = 14; high >= 5; high--) {
            // The wheel sets bits 1..5 and returns 5.
            if (((mask >> (high - 4)) & 0b11111) == 0b11111) return high;
        }
        return 0;
    }

    // ------------------------------------------------------------ best five -------

    /**
     * The best five of the known cards in {@code cards}, ignoring any outside {@code 0..51}. With five or
     * fewer known cards, all of them are returned.
     */
    public static List<Integer> best(List<Integer> cards) {
        List<Integer> known = new ArrayList<>();
        for (int card : cards) if (card >= 0 && card < BlackjackCards.DECK) known.add(card);
        // Fewer than five known cards are also returned as they are.
        if (known.size() <= 5) return known;
        int n = known.size();
        int[] five = new int[5];
        int bestScore = -1;
        int[] bestFive = null;
        // With seven known cards, this tries 21 five-card combinations.
        for (int a = 0; a < n; a++)
        for (int b = a + 1; b < n; b++)
        for (int c = b + 1; c < n; c++)
        for (int d = c + 1; d < n; d++)
        for (int e = d + 1; e < n; e++) {
            five[0] = known.get(a);
            five[1] = known.get(b);
            five[2] = known.get(c);
            five[3] = known.get(d);
            five[4] = known.get(e);
            int scored = score(five, 5);
            // Strict comparison keeps the first of equally scored hands.
            if (scored > bestScore) {
                bestScore = scored;
                bestFive = five.clone();
            }
        }
        List<Integer> out = new ArrayList<>();
        for (int card : bestFive) out.add(card);
        return out;
    }
}
