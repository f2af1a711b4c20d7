/*
 * Models a sixteen-segment weighted wheel where a roll from 0 to TOTAL_WEIGHT-1 selects a segment
 * and each segment pays a fixed number of quarters of the stake. The payout method turns stake and
 * quarters into an amount through FairPayout.share, using a roll from 0 to 3. The statistics
 * methods weight every segment by its roll weight, and the stake-based ones also try all four
 * share rolls.
 */
package fr.ixravio.casino;

public final class FortuneWheelGame {
    public static final int SEGMENTS = 16;
    // Payout of each segment, in quarters of the stake.
    private static final int[] QUARTERS = {20, 0, 2, 6, 0, 1, 4, 3, 0, 8, 2, 4, 0, 3, 6, 1};
    // Roll weight of each segment; together they sum to TOTAL_WEIGHT.
    private static final int[] WEIGHTS = {1, 5, 2, 6, 4, 4, 2, 1, 5, 15, 2, 2, 4, 1, 6, 4};
    /**
     * 1+5+2+6+4+4+2+1+5+15+2+2+4+1+6+4 is 64.
     */
    public static final int TOTAL_WEIGHT = 64;

    public static int weight(int segment) {
        return WEIGHTS[Math.floorMod(segment, SEGMENTS)];
    }

    /**
     * Walks the weights as cumulative ranges. For roll 7, segment 0 takes 1 (leaving 6) and
     * segment 1 takes 5 (leaving 1), and 1 is below segment 2's weight of 2, so segment 2 is
     * chosen.
     */
    public static int segmentForRoll(int roll) {
        if (roll < 0 || roll >= TOTAL_WEIGHT) {
            throw new IllegalArgumentException("Invalid wheel roll: " + roll);
        }
        for (int segment = 0; segment < SEGMENTS; segment++) {
            if (roll < WEIGHTS[segment]) {
                return segment;
            }
            roll -= WEIGHTS[segment];
        }
        // Reached only if WEIGHTS sum to less than TOTAL_WEIGHT.
        throw new AssertionError("Wheel weights do not sum to TOTAL_WEIGHT");
    }
    /**
     * Holds the distinct values of QUARTERS in descending order.
     */
    public static final int[] ROW_QUARTERS = {20, 8, 6, 4, 3, 2, 1, 0};

    private FortuneWheelGame() {
    }

    public static int quarters(int segment) {
        return QUARTERS[Math.floorMod(segment, SEGMENTS)];
    }

    /**
     * Counts segments, not roll weight. It returns 0 for a value no segment pays.
     */
    public static int count(int quarters) {
        int n = 0;
        for (int q : QUARTERS) if (q == quarters) n++;
        return n;
    }

    public enum Kind {
        NONE,
        PARTIAL,
        PUSH,
        WIN,
        JACKPOT
    }

    public record Result(int segment, int quarters, Kind kind) {
    }

    /**
     * Four quarters returns the stake, so values below it are PARTIAL and values above it are WIN,
     * up to the 20-quarter JACKPOT.
     */
    public static Kind kindOf(int quarters) {
        if (quarters <= 0) {
            return Kind.NONE;
        }
        if (quarters < 4) {
            return Kind.PARTIAL;
        }
        if (quarters == 4) {
            return Kind.PUSH;
        }
        return quarters < 20 ? Kind.WIN : Kind.JACKPOT;
    }

    public static Result evaluate(int segment) {
        int s = Math.floorMod(segment, SEGMENTS);
        return new Result(s, QUARTERS[s], kindOf(QUARTERS[s]));
    }

    public static int payout(int stake, int quarters, int roll) {
        // The product is taken as long so a large stake cannot overflow before share divides by 4.
        return stake > 0 && quarters > 0 ? FairPayout.share((long) stake * quarters, 4, roll) : 0;
    }

    public static Kind kindFor(int quarters, int paid) {
        Kind kind = kindOf(quarters);
        // A partial payout that came to nothing is reported as NONE.
        return kind == Kind.PARTIAL && paid == 0 ? Kind.NONE : kind;
    }

    public static double expectedReturn() {
        long total = 0;
        for (int s = 0; s < SEGMENTS; s++) {
            total += (long) QUARTERS[s] * WEIGHTS[s];
        }
        // With the current tables the weighted sum is 250, so this gives 250 / 256 = 0.9765625.
        return total / (4.0 * TOTAL_WEIGHT);
    }

    /**
     * Unlike expectedReturn, this uses the amounts payout actually gives for this stake, averaged
     * over share rolls 0 to 3.
     */
    public static double effectiveReturn(int stake) {
        if (stake <= 0) {
            return 0;
        }
        long total = 0;
        for (int s = 0; s < SEGMENTS; s++) {
            for (int roll = 0; roll < 4; roll++) {
                total += (long) payout(stake, QUARTERS[s], roll) * WEIGHTS[s];
            }
        }
        return total / (4.0 * stake * TOTAL_WEIGHT);
    }

    public static double hitFrequency(int stake) {
        int hits = 0;
        for (int s = 0; s < SEGMENTS; s++) {
            for (int roll = 0; roll < 4; roll++) {
                if (payout(stake, QUARTERS[s], roll) > 0) {
                    hits += WEIGHTS[s];
                }
            }
        }
        // A non-positive stake makes every payout 0, so this gives 0.
        return hits / (4.0 * TOTAL_WEIGHT);
    }

    public static double profitFrequency(int stake) {
        if (stake <= 0) {
            return 0;
        }
        int wins = 0;
        for (int s = 0; s < SEGMENTS; s++) {
            for (int roll = 0; roll < 4; roll++) {
                // Counts only payouts strictly above the stake, so paying back exactly the stake
                // is not a profit.
                if (payout(stake, QUARTERS[s], roll) > stake) {
                    wins += WEIGHTS[s];
                }
            }
        }
        return wins / (4.0 * TOTAL_WEIGHT);
    }

    public static String multiplierKey(int quarters) {
        // For example, 20 quarters gives the key ending in "mult.20".
        return "gui.roulettecasino.wheel.mult." + quarters;
    }
}
