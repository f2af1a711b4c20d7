package fr.ixravio.casino;

/**
 * The model shared by {@link PlinkoBlock}, {@link PlinkoDrop}, which makes a
 * ball bounce on the board, and {@link PlinkoLights}.
 *
 * <p>Row 0 is the top row and holds three pins; every row below holds one
 * more. A ball turns left or right at each row, and the number of right turns
 * is the pocket it ends in.
 */
public final class PlinkoGame {

    /**
     * No instances: only static members.
     */
    private PlinkoGame() {}

    // ======================================================================
    // The geometry
    // ======================================================================

    /** Rows of pins. */
    public static final int ROWS = 8;

    /** Pockets at the bottom: one per possible number of right turns. */
    public static final int POCKETS = 9;

    /** Most balls in one drop. */
    public static final int BALLS = 3;

    /** Paths a ball can take: two choices at each row. */
    public static final int PATHS = 1 << ROWS;

    /** Abscissa of the centerline through the pins. */
    public static final double CENTRE_X = 24.0D;

    /** Ordinate of the first row. */
    public static final double TOP_ROW_Y = 36.5D;

    /** Vertical pitch between rows. */
    public static final double ROW_PITCH = 3.0D;

    /** Horizontal pitch between two pins — also the spacing of the pockets. */
    public static final double PIN_PITCH = 4.0D;

    /** Abscissa of pocket 0. */
    public static final double POCKET_LEFT = 8.0D;

    /** Collision radius of a pin. */
    public static final double POST_RADIUS = 0.5D;

    /** Radius of the ball. */
    public static final double BALL_RADIUS = 0.9D;

    /** Depth of the plane the ball plays on. */
    public static final double BALL_Z = 12.0D;

    /** Abscissa and starting height of the chute: two above the first row. */
    public static final double CHUTE_X = CENTRE_X;
    /**
     * Two units above row 0, so the first fall is from rest onto the first pin.
     */
    public static final double CHUTE_Y = TOP_ROW_Y + 2.0D;

    /** Floor of the pockets. */
    public static final double POCKET_FLOOR = 11.5D;

    /** Top of the plate. */
    public static final double PLATE_TOP = 14.0D;

    /** Top of the lip of a pocket. */
    public static final double POCKET_TOP = PLATE_TOP + 0.5D;

    // ======================================================================
    // Topology
    // ======================================================================

    /** Pins of row {@code row}: it holds {@code row + 3} of them. */
    public static int pinsInRow(int row) {
        return row + 3;
    }

    /** Abscissa of pin {@code index} of row {@code row}, centered on the chute. */
    public static double pinX(int row, int index) {
        // Pins are centred on CENTRE_X: row 0, pin 1 sits at 24, and row 7 spans 6 to 42.
        return CENTRE_X + (index - (row + 2) / 2.0D) * PIN_PITCH;
    }

    /** Ordinate of row {@code row}. */
    public static double rowY(int row) {
        // Rows descend: row 7 is at 36.5 - 21 = 15.5.
        return TOP_ROW_Y - row * ROW_PITCH;
    }

    /** Absolute index of the first pin of row {@code row}. */
    public static int firstPin(int row) {
        // The sum of row + 3 over the rows above: row 2 starts at 3 + 4 = 7, and firstPin(ROWS) =
        // 52 is the total.
        return row * (row + 5) / 2;
    }

    /** Total number of pins. */
    public static final int PIN_COUNT = firstPin(ROWS);

    /** Abscissa of pocket {@code pocket}. */
    public static double pocketX(int pocket) {
        return POCKET_LEFT + pocket * PIN_PITCH;
    }

    /**
     * Which side a ball is deflected to at a row.
     *
     * @param path one bit per row, set for a right turn
     * @return true if right
     */
    public static boolean right(int path, int row) {
        // Bit row of path is the turn taken at that row.
        return ((path >> row) & 1) != 0;
    }

    /** The pocket a path leads to: its number of right turns, 0..ROWS. */
    public static int pocketOf(int path) {
        // Bits above the eighth row are ignored.
        return Integer.bitCount(path & 0xFF);
    }

    /**
     * The index, within row {@code row}, of the pin a ball following
     * {@code path} strikes there.
     */
    public static int pinStruck(int path, int row) {
        // One more than the right turns taken in the rows above.
        return 1 + Integer.bitCount(path & ((1 << row) - 1));
    }

    // ======================================================================
    // Payouts
    // ======================================================================

    /** Payout per pocket, in quarters of the stake. */
    private static final int[] QUARTERS = {32, 12, 8, 2, 1, 2, 8, 12, 32};

    /** The distinct payouts, from the outer pockets to the centre one, in quarters. */
    public static final int[] ROW_QUARTERS = {32, 12, 8, 2, 1};

    /**
     * The payout of a pocket.
     *
     * @param pocket pocket (0..8, taken modulo the pocket count)
     * @return payout, in quarters of the stake
     */
    public static int quarters(int pocket) {
        // floorMod wraps any index into the table: -1 reads pocket 8.
        return QUARTERS[Math.floorMod(pocket, POCKETS)];
    }

    /** How loudly the mechanism celebrates, quarter by quarter. */
    public enum Kind { NONE, PARTIAL, WIN, BIG, JACKPOT }

    /** The band a payout, in quarters, falls in. */
    public static Kind kindOf(int quarters) {
        // 1 and 2 quarters are PARTIAL, 8 is WIN, 12 is BIG and 32 is JACKPOT. Every pocket pays
        // at least 1, so NONE comes only from 0 or less.
        if (quarters <= 0) return Kind.NONE;
        if (quarters < 4) return Kind.PARTIAL;
        if (quarters < 12) return Kind.WIN;
        if (quarters < 32) return Kind.BIG;
        return Kind.JACKPOT;
    }

    /**
     * The amount paid for one ball: a quarter-based share of the stake,
     * rounded according to {@code roll}.
     */
    public static int payout(int stake, int quarters, int roll) {
        if (stake <= 0 || quarters <= 0) return 0;
        // The product is taken in long, so a large stake times 32 cannot overflow int.
        return FairPayout.share((long) stake * quarters, 4, roll);
    }

    /**
     * The band to show: a partial payout that paid nothing counts as none.
     */
    public static Kind kindFor(int quarters, int paid) {
        Kind kind = kindOf(quarters);
        // A PARTIAL payout that paid 0 is shown as NONE; other bands are unchanged.
        return kind == Kind.PARTIAL && paid == 0 ? Kind.NONE : kind;
    }

    /** Localization key of a pocket's published multiplier. */
    public static String multiplierKey(int quarters) {
        return "gui.roulettecasino.plinko.mult." + quarters;
    }

    /**
     * The probability of a path ending in {@code pocket}: the binomial
     * coefficient over {@link #PATHS}.
     *
     * @param pocket pocket (0..ROWS)
     * @return probability in 0..1, or 0 outside the pockets
     */
    public static double probability(int pocket) {
        if (pocket < 0 || pocket > ROWS) return 0.0D;
        long c = 1L;
        // Each step leaves C(ROWS, i + 1), so the division is exact. Pocket 4 gives 70, i.e.
        // 70/256 ≈ 0.273.
        for (int i = 0; i < pocket; i++) c = c * (ROWS - i) / (i + 1);
        return c / (double) PATHS;
    }

    /**
     * Mathematical expectation of a drop's return, relative to the stake.
     *
     * @return the expected return per unit of stake
     */
    public static double expectedReturn() {
        double total = 0.0D;
        // With these payouts the sum is 998/1024 ≈ 0.975 per unit staked.
        for (int k = 0; k < POCKETS; k++) total += probability(k) * QUARTERS[k] / 4.0D;
        return total;
    }

    /**
     * Expected return relative to {@code stake}, with the rounding of the
     * payouts averaged over the four rolls.
     *
     * @param stake the stake; 0 is returned when it is not positive
     */
    public static double effectiveReturn(int stake) {
        if (stake <= 0) return 0.0D;
        double total = 0.0D;
        for (int k = 0; k < POCKETS; k++) {
            for (int roll = 0; roll < 4; roll++) {
                // Each pocket is added once per roll, four times; dividing by 4 averages the
                // rolls.
                total += probability(k) * payout(stake, QUARTERS[k], roll) / 4.0D;
            }
        }
        // Divided by the stake to give a return per unit, like expectedReturn.
        return total / stake;
    }

}
