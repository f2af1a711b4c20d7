package fr.ixravio.casino;

/**
 * Where every card and bet sits on the poker table, in table-local coordinates. All card slots lie at
 * the same height and face the same way; each seat's cards and bets are placed from {@link #SEAT_X}.
 */
public final class PokerLayout {
    /** Seats around the table. */
    public static final int SEATS = 3;

    /** The centre of each seat along x. */
    public static final double[] SEAT_X = {17, 32, 47};

    /** The z of a seat's two private cards. */
    public static final double SEAT_CARD_Z = 24.8;

    /**
     * Half the gap between a seat's two cards: card 0 goes to the left of the seat centre, the
     * other card to the right.
     */
    public static final double SEAT_CARD_DX = 2.9;

    /** The x of the five community cards. */
    public static final double[] BOARD_X = {18, 25, 32, 39, 46};

    /**
     * The z of the five community cards.
     */
    public static final double BOARD_Z = 16.8;

    /** The z of the bets in front of a seat. */
    public static final double BET_Z = 31.4;

    /**
     * Offset of the ante from the seat centre along x, to the left.
     */
    public static final double ANTE_DX = -3.6;

    /**
     * Offset of the call bet from the seat centre along x, to the right.
     */
    public static final double CALL_DX = 3.4;

    /** The felt's depth. */
    public static final double DEPTH = 40;

    private PokerLayout() {}

    // -------------------------------------------------------------------- board ----

    /** The slot for a dealer-side card index: the dealer's two private cards, then the {@code 2 + n}-th
     *  community card. */
    public static BlackjackLayout.Slot dealerCard(int index) {
        if (index < 2) return new BlackjackLayout.Slot(
                BlackjackLayout.DEALER_SLOT_X[index], BlackjackLayout.CARD_Y, BlackjackLayout.DEALER_CARD_Z, -Math.PI / 2.0);
        // Indices past the seventh card all land on the last community slot. For example, index 9
        // maps to x 46.
        int community = Math.min(index - 2, BOARD_X.length - 1);
        return new BlackjackLayout.Slot(BOARD_X[community], BlackjackLayout.CARD_Y, BOARD_Z, -Math.PI / 2.0);
    }

    public static BlackjackLayout.Slot playerCard(int seat, int index) {
        // Any index other than 0 gets the right-hand slot.
        double dx = index == 0 ? -SEAT_CARD_DX : SEAT_CARD_DX;
        return new BlackjackLayout.Slot(SEAT_X[clampSeat(seat)] + dx, BlackjackLayout.CARD_Y, SEAT_CARD_Z, -Math.PI / 2.0);
    }

    public static BlackjackLayout.Slot slot(boolean dealer, int seat, int index) {
        return dealer ? dealerCard(index) : playerCard(seat, index);
    }

    /** The centre of a seat's bets, as {@code {x, z}}. */
    public static double[] seatCenter(int seat) {
        return new double[] {SEAT_X[clampSeat(seat)], BET_Z};
    }

    /** The seat whose x is closest to a point; {@code z} is not used. */
    public static int nearestSeat(double x, double z) {
        // Stays at 1, the middle seat, only if no gap is ever smaller, as with a NaN x.
        int best = 1;
        double nearest = Double.MAX_VALUE;
        for (int seat = 0; seat < SEATS; seat++) {
            double gap = Math.abs(x - SEAT_X[seat]);
            // Strict comparison sends ties to the lower seat, so x 24.5 picks seat 0.
            if (gap < nearest) {
                nearest = gap;
                best = seat;
            }
        }
        return best;
    }

    static int clampSeat(int seat) {
        // Out-of-range seats are pinned to 0..2 instead of failing.
        return Math.max(0, Math.min(SEATS - 1, seat));
    }
}
