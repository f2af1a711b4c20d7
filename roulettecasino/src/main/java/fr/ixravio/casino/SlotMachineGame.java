package fr.ixravio.casino;

/**
 * The Minecraft-free rules of a reel-strip slot machine: reels, stops and
 * the paytable.
 */
public final class SlotMachineGame {

    private SlotMachineGame() {}

    /** Number of reels. */
    public static final int REELS = 3;

    /** Faces per reel strip. */
    public static final int FACES = 8;

    /**
     * Symbol ids index NAMES and are the values stored in STRIPS. SYMBOLS counts them.
     */
    public static final int SEVEN = 0;
    public static final int DIAMOND = 1;
    public static final int BAR = 2;
    public static final int BELL = 3;
    public static final int LEMON = 4;
    public static final int CHERRY = 5;
    public static final int SYMBOLS = 6;

    /** Wildcard for paytable rows: pays regardless of the reel's symbol. */
    public static final int ANY = -1;

    /** Symbol names, indexed by symbol id. */
    public static final String[] NAMES = {
            "seven", "diamond", "bar", "bell", "lemon", "cherry",
    };

    /** Symbol on each face of each reel. */
    private static final int[][] STRIPS = {
            {0, 5, 3, 4, 2, 5, 1, 4},
            {0, 4, 1, 5, 3, 4, 2, 5},
            {0, 5, 2, 4, 1, 5, 3, 4},
    };

    /** Symbol under a reel's payline for a stop (mod strip length). */
    public static int symbol(int reel, int stop) {
        // floorMod wraps any stop, so stop -1 reads face 7.
        return STRIPS[reel][Math.floorMod(stop, FACES)];
    }

    /**
     * Needs at least REELS stops; any extra ones are ignored.
     */
    public static int[] symbols(int[] stops) {
        return new int[] { symbol(0, stops[0]), symbol(1, stops[1]), symbol(2, stops[2]) };
    }

    public enum Kind { NONE, PUSH, WIN, BIG, JACKPOT }

    /** One paytable pattern; {@link #ANY} matches every symbol. */
    public record Row(int a, int b, int c, int multiplier) {}

    /** Payout per pattern, checked in order; the first match wins. */
    public static final Row[] PAYTABLE = {
            new Row(   SEVEN,  SEVEN,    SEVEN,    100),
            new Row(  DIAMOND, DIAMOND, DIAMOND,    30),
            new Row(     BAR,    BAR,     BAR,      15),
            new Row(    BELL,   BELL,    BELL,      10),
            new Row(   LEMON,  LEMON,   LEMON,       6),
            new Row(  CHERRY, CHERRY,  CHERRY,       4),
            new Row(  CHERRY, CHERRY,      ANY,      3),
            new Row(  CHERRY,    ANY,      ANY,      2),
    };

    /**
     * @param multiplier  winnings = multiplier x bet, 0 = loss
     * @param row         index into {@link #PAYTABLE}, -1 for a loss
     */
    public record Result(int multiplier, int row, Kind kind) {}

    private static boolean fits(int pattern, int symbol) {
        return pattern == ANY || pattern == symbol;
    }

    /** Judge a line of three already-decoded symbols. */
    public static Result evaluate(int a, int b, int c) {
        // Row order matters. CHERRY, CHERRY, ANY is reached only when the third reel is not a
        // cherry, because the triple-cherry row comes first.
        for (int i = 0; i < PAYTABLE.length; i++) {
            Row row = PAYTABLE[i];
            if (fits(row.a(), a) && fits(row.b(), b) && fits(row.c(), c)) {
                return new Result(row.multiplier(), i, kindOf(row.multiplier()));
            }
        }
        // No row matched, so this is a loss with row -1.
        return new Result(0, -1, Kind.NONE);
    }

    /** Judge the symbols under the payline for one stop per reel. */
    public static Result evaluate(int[] stops) {
        int[] s = symbols(stops);
        return evaluate(s[0], s[1], s[2]);
    }

    /** The display grade of a multiplier. */
    public static Kind kindOf(int multiplier) {
        if (multiplier >= 100) return Kind.JACKPOT;
        if (multiplier >= 15) return Kind.BIG;
        if (multiplier >= 2) return Kind.WIN;
        // No paytable row pays 1, so evaluate never yields PUSH.
        if (multiplier == 1) return Kind.PUSH;
        return Kind.NONE;
    }

    /** Expected multiplier per spin, enumerated exactly over all 512 stop combinations. */
    public static double expectedReturn() {
        // 512 = 8^3, which fixes this to FACES = 8 and REELS = 3. Each strip has one seven,
        // diamond, bar and bell, plus two lemons and two cherries. The total is 100 + 30 + 15 + 10
        // + 8x6 + 8x4 + 24x3 + 96x2 = 499, giving a return of 499/512 ≈ 0.975.
        long total = 0;
        for (int i = 0; i < FACES; i++)
            for (int j = 0; j < FACES; j++)
                for (int k = 0; k < FACES; k++)
                    total += evaluate(new int[] { i, j, k }).multiplier();
        return total / 512.0;
    }

    /** Fraction of stop combinations paying anything. */
    public static double hitFrequency() {
        // Paying combinations are 1 + 1 + 1 + 1 + 8 + 8 + 24 + 96 = 140, so 140/512 ≈ 0.273.
        int hits = 0;
        for (int i = 0; i < FACES; i++)
            for (int j = 0; j < FACES; j++)
                for (int k = 0; k < FACES; k++)
                    if (evaluate(new int[] { i, j, k }).multiplier() > 0) hits++;
        return hits / 512.0;
    }
}
