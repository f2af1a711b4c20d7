package fr.ixravio.casino;

import java.util.Arrays;
import java.util.List;

/**
 * the basic-strategy table and hand expectations, solved exactly for an infinite shoe with a
 * dealer who stands on every seventeen.
 */
public final class BlackjackBias {
    /**
     * These codes are also the values stored in STRATEGY, so entries never filled read as 0, which
     * is STAND.
     */
    public static final int STAND = 0, HIT = 1, DOUBLE = 2;

    /** probability of each card value 1..10 in an infinite shoe (index 0 unused) */
    private static final double[] P = new double[11];

    /** dealer completion from each start, for pips 2..31 and whether an ace is held */
    private static final double[][][] DEALER = new double[32][2][];

    private static final double[][] FROM_UP = new double[11][]; // given the up card, naturals excluded
    /**
     * Indexed as [up card 1..10][pips 2..21][ace][double allowed].
     */
    private static final int[][][][] STRATEGY = new int[11][22][2][2];
    private static final double[] FIRST = new double[11];
    private static final double[][] UP = new double[11][11];
    private static final double[][][] SECOND = new double[11][11][11];

    /** memoised player expectations, per dealer state, up card, pips, ace and double flag */
    private static final double[][][][][] FOLLOW = new double[75][][][][];

    /**
     * how often each bias level wins, in thousandths. Indexed by (bias + 100) / 5.
     */
    private static final int[] WON = {
        42, 55, 69, 84, 98, 113, 128, 146, 163, 181, 198, 220, 240, 262, 284, 307, 332, 356, 382,
        410, 436, 465, 492, 518, 544, 571, 598, 623, 647, 670, 694, 717, 739, 760, 783, 803, 823,
        842, 860, 879, 896
    };

    /** how much of their wagers players get back on average, in thousandths, indexed like WON */
    private static final int[] RETURN = {
        133, 165, 198, 232, 264, 301, 336, 376, 412, 454, 492, 541, 583, 632, 678, 728, 780, 829,
        885, 942, 995, 1052, 1107, 1161, 1212, 1265, 1317, 1365, 1413, 1456, 1504, 1546, 1588, 1629,
        1671, 1707, 1745, 1781, 1814, 1850, 1881
    };

    static {
        // Static fields are set in textual order. P must be filled first, and FOLLOW and the
        // tables above must stay declared before this block, which already reaches follow through
        // opening. Ten, jack, queen and king share 4/13.
        for (int v = 1; v <= 9; v++) P[v] = 1 / 13.0;
        P[10] = 4 / 13.0;

        // fill the dealer's completion table
        for (int pips = 31; pips >= 2; pips--) for (int ace = 0; ace < 2; ace++) dealer(pips, ace == 1);

        // the dealer's outcome given the up card, once a natural has been ruled out
        for (int up = 1; up <= 10; up++) {
            double[] hole = new double[6];
            double total = 0;
            for (int c = 1; c <= 10; c++) {
                // Hands where the dealer holds a natural are dropped, and the rest are
                // renormalised below. Against an ace up, the ten is excluded and total comes to
                // 9/13.
                if (natural(up, c)) continue;
                total += P[c];
                add(hole, dealer(up + c, up == 1 || c == 1), P[c]);
            }
            for (int i = 0; i < 6; i++) hole[i] /= total;
            FROM_UP[up] = hole;

            // the best play against that up card: standing, hitting or, when allowed, doubling
            double[][] value = new double[22][2];
            // Pips run downward so that value[more] for every larger total is already filled when
            // a hit reads it.
            for (int pips = 21; pips >= 2; pips--) {
                for (int ace = 0; ace < 2; ace++) {
                    int handTotal = total(pips, ace == 1);
                    double stand = stand(handTotal, hole), hit = 0, doubled = 0;
                    for (int c = 1; c <= 10; c++) {
                        int more = pips + c;
                        boolean soft = ace == 1 || c == 1;
                        hit += P[c] * (more > 21 ? -1 : value[more][soft ? 1 : 0]);
                        // A double takes exactly one card and stands on it, for twice the stake.
                        doubled += P[c] * (more > 21 ? -2 : 2 * stand(total(more, soft), hole));
                    }
                    // twenty-one is always stood on
                    value[pips][ace] = handTotal == 21 ? stand : Math.max(stand, hit);
                    // Ties go to standing. Index 0 is the table without doubling.
                    STRATEGY[up][pips][ace][0] = handTotal != 21 && !(stand >= hit) ? HIT : STAND;
                    // Doubling is chosen only when it is strictly better than both other plays.
                    STRATEGY[up][pips][ace][1] = handTotal == 21 ? STAND
                        : doubled > Math.max(stand, hit) ? DOUBLE : (stand >= hit ? STAND : HIT);
                }
            }
        }

        // expectations before the deal: by first card, by first card and up card, and by first
        // card, up card and second card
        for (int a = 1; a <= 10; a++) {
            for (int up = 1; up <= 10; up++) {
                for (int b = 1; b <= 10; b++) {
                    SECOND[a][up][b] = opening(a, b, up);
                    UP[a][up] += P[b] * SECOND[a][up][b];
                }
                // UP averages over the second card and FIRST over the up card, each weighted by P.
                FIRST[a] += P[up] * UP[a][up];
            }
        }
    }

    private BlackjackBias() {}

    /** the dealer's state index: pips (capped), then the ace flag */
    private static int dealerIndex(int pips, boolean ace) {
        // The index is at most 31 * 2 + 1 = 63, so indices from 64 stay free for the up-card
        // distributions at 64 + up.
        return Math.min(pips, 31) * 2 + (ace ? 1 : 0);
    }

    /**
     * the player's expectation once the given card is dealt, either to the player or to the
     * dealer, given the cards already on the table.
     */
    public static double playerValue(List<Integer> player, List<Integer> dealer, boolean toDealer, boolean doubled, int card) {
        int c = value(card);
        if (toDealer) {
            // The first dealer card is the up card; with no player card yet the value is 0.
            if (dealer.isEmpty()) return player.isEmpty() ? 0 : UP[value(player.get(0))][c];
            if (dealer.size() == 1) {
                // the hole card: a dealer natural settles the hand at once
                int up = value(dealer.get(0));
                boolean natural = BlackjackCards.isBlackjack(player);
                // A dealer natural pushes against a player natural and otherwise loses one stake.
                if (natural(up, c)) return natural ? 0 : -1;
                if (natural) return 1.5;
                return follow(pips(player), hasAce(player), true, up,
                    dealerIndex(up + c, up == 1 || c == 1));
            }
            return stand(BlackjackCards.total(player), dealer(Math.min(pips(dealer) + c, 31), hasAce(dealer) || c == 1));
        }
        // Unless both a player card and an up card are on the table, the card counts as a first
        // card.
        if (player.isEmpty() || dealer.isEmpty()) return FIRST[c];
        int up = value(dealer.get(0));
        if (player.size() == 1) return SECOND[value(player.get(0))][up][c];
        int pips = pips(player) + c;
        boolean ace = hasAce(player) || c == 1;
        // With only the up card shown, the dealer is read from FROM_UP, which excludes naturals.
        int against = dealer.size() >= 2 ? dealerIndex(pips(dealer), hasAce(dealer)) : 64 + up;
        if (total(pips, ace) > 21) return doubled ? -2 : -1;
        // After a double no more cards come, so the hand stands.
        return doubled ? 2 * stand(total(pips, ace), distribution(against))
            : follow(pips, ace, false, up, against);
    }

    /**
     * the expectation of the two opening cards and the dealer's up card: a natural pays 1.5
     * unless the dealer has one too; otherwise the hand is played out.
     */
    private static double opening(int a, int b, int up) {
        // This is the chance the dealer holds a natural: 4/13 behind an ace, 1/13 behind a ten,
        // and none otherwise.
        double nat = up == 1 ? P[10] : up == 10 ? P[1] : 0;
        if (natural(a, b)) return 1.5 * (1 - nat);
        // A dealer natural costs one stake before any play; otherwise the hand is played with
        // doubling still allowed.
        return -nat + (1 - nat) * follow(a + b, a == 1 || b == 1, true, up, 64 + up);
    }

    /**
     * how much the bet is worth from (pips, ace) for a player who follows the strategy table,
     * against the given dealer state. Results are memoised.
     */
    private static double follow(int pips, boolean ace, boolean doubleAllowed, int up, int against) {
        int total = total(pips, ace);
        if (total > 21) return -1;
        double[] dealer = distribution(against);
        // twenty-one is always stood on
        if (total == 21) return stand(21, dealer);
        double[][][][] byUp = FOLLOW[against];
        if (byUp == null) byUp = FOLLOW[against] = new double[11][][][];
        double[][][] byPips = byUp[up];
        if (byPips == null) {
            byPips = byUp[up] = new double[22][2][2];
            // NaN marks an unsolved entry, because 0 is a valid expectation.
            for (double[][] a : byPips) for (double[] b : a) Arrays.fill(b, Double.NaN);
        }
        double memo = byPips[pips][ace ? 1 : 0][doubleAllowed ? 1 : 0];
        if (!Double.isNaN(memo)) return memo;
        double value;
        int play = STRATEGY[up][pips][ace ? 1 : 0][doubleAllowed ? 1 : 0];
        if (play == STAND) {
            value = stand(total, dealer);
        } else {
            value = 0;
            for (int c = 1; c <= 10; c++) {
                int more = pips + c;
                boolean soft = ace || c == 1;
                if (play == DOUBLE) {
                    value += P[c] * (total(more, soft) > 21 ? -2 : 2 * stand(total(more, soft), dealer));
                } else {
                    // Doubling is no longer allowed after a hit. Pips rise with every card, so the
                    // recursion ends.
                    value += P[c] * follow(more, soft, false, up, against);
                }
            }
        }
        byPips[pips][ace ? 1 : 0][doubleAllowed ? 1 : 0] = value;
        return value;
    }

    private static int pips(List<Integer> cards) {
        int pips = 0;
        for (int card : cards) if (card != BlackjackCards.HIDDEN) pips += BlackjackCards.pips(card);
        return pips;
    }

    private static boolean hasAce(List<Integer> cards) {
        for (int card : cards) if (card != BlackjackCards.HIDDEN && BlackjackCards.isAce(card)) return true;
        return false;
    }

    public static double estimatedWins(int bias) {
        double level = (Math.max(-100, Math.min(100, bias)) + 100) / 5.0;
        // hi is clamped so that bias 100 (level 40) reads the last entry. Bias 13 gives level
        // 22.6: 492 + (518 - 492) * 0.6 = 507.6, so 0.5076.
        int lo = (int) Math.floor(level), hi = Math.min(WON.length - 1, lo + 1);
        return (WON[lo] + (WON[hi] - WON[lo]) * (level - lo)) / 1000.0;
    }

    public static double estimatedReturn(int bias) {
        double level = (Math.max(-100, Math.min(100, bias)) + 100) / 5.0;
        // This follows the same scheme as estimatedWins, over RETURN.
        int lo = (int) Math.floor(level), hi = Math.min(RETURN.length - 1, lo + 1);
        return (RETURN[lo] + (RETURN[hi] - RETURN[lo]) * (level - lo)) / 1000.0;
    }

    /**
     * what basic strategy says to do at this hand against the given up card.
     */
    public static int bestPlay(List<Integer> hand, int upCard, boolean doubleAllowed) {
        int pips = pips(hand);
        // Busted hands report STAND, which also keeps pips within the table's 22 rows.
        if (pips > 21) return STAND;
        boolean ace = hasAce(hand);
        return STRATEGY[value(upCard)][pips][ace ? 1 : 0][doubleAllowed ? 1 : 0];
    }

    private static int value(int card) {
        return BlackjackCards.isAce(card) ? 1 : BlackjackCards.pips(card);
    }

    private static boolean natural(int a, int b) {
        return a == 1 && b == 10 || a == 10 && b == 1;
    }

    private static int total(int pips, boolean ace) {
        // An ace counts eleven when that stays within 21: pips 7 with an ace gives 17, while pips
        // 12 stays 12.
        return ace && pips + 10 <= 21 ? pips + 10 : pips;
    }

    private static double stand(int total, double[] dealer) {
        // buckets 0..5 for totals 17..21, five meaning bust; a tie is a push unless the player
        // holds twenty-one, which counts as a win
        double win = dealer[5];
        // Player 18 scores +1 against a dealer 17, 0 against 18, and -1 against 19 to 21. A total
        // below 17 loses to every standing dealer.
        for (int t = 17; t <= 21; t++) win += dealer[t - 17] * (total <= t && total != 21 ? (total < t ? -1 : 0) : 1);
        return win;
    }

    /** the completed hand's distribution over buckets 0..5 (17, 18, 19, 20, 21, bust) */
    private static double[] dealer(int pips, boolean ace) {
        // Everything past 21 busts alike, so pips are capped at 31.
        pips = Math.min(pips, 31);
        double[] memo = DEALER[pips][ace ? 1 : 0];
        if (memo != null) return memo;

        double[] out = new double[6];
        int total = total(pips, ace);
        if (total > 21) {
            out[5] = 1;
        } else if (total >= 17) {
            // The dealer stands on every seventeen, soft ones included.
            out[total - 17] = 1;
        } else {
            for (int c = 1; c <= 10; c++) add(out, dealer(pips + c, ace || c == 1), P[c]);
        }
        DEALER[pips][ace ? 1 : 0] = out;
        return out;
    }

    private static double[] distribution(int index) {
        // Indices from 64 are up-card distributions. Below that, index / 2 is the pips and index %
        // 2 the ace flag.
        return index >= 64 ? FROM_UP[index - 64] : DEALER[index / 2][index % 2];
    }

    private static void add(double[] into, double[] from, double weight) {
        for (int i = 0; i < 6; i++) into[i] += weight * from[i];
    }
}
