package fr.ixravio.casino;

/**
 * Felt geometry for the blackjack table, in pixel units of the north-facing
 * model: the body spans X 0–64 with its centre line at X = 32, the player
 * spots ring the half disc toward +Z, and the felt top sits at y = 13.5.
 */
public final class BlackjackLayout {

    private BlackjackLayout() {}

    public record Slot(double x, double y, double z, double yaw) {}

    public static final int SPOTS = 5;
    /** Centre line of the table. */
    public static final double CENTER_X = 32.0;
    /** Spot angles in degrees, from +X toward +Z. */
    public static final double[] SPOT_ANGLE = {30, 60, 90, 120, 150};
    public static final double SPOT_RADIUS = 23.6;
    public static final double CARD_RADIUS = 16.7;
    /** Card size on the felt. */
    public static final double CARD_W = 5.0;
    public static final double CARD_L = 6.4;
    /** Felt top. */
    public static final double FELT_Y = 13.5D;
    /** Height of the first card of a hand. */
    public static final double CARD_Y = 13.8;
    /** Height step per card in a hand. */
    public static final double LAYER = 0.06;
    /** Spacing between a player's cards. */
    public static final double FAN = 3.0;

    /** The dealer's first two card slots; further cards fan out from DEALER_FAN_START. */
    public static final double[] DEALER_SLOT_X = {28.2, 35.8};
    public static final double DEALER_CARD_Z = 9.4;
    public static final double DEALER_FAN_START = 41.2;
    public static final double DEALER_FAN = 3.4;

    /** The shoe cards are dealt from. */
    public static final double SHOE_X = 50.5;
    public static final double SHOE_Z = 3.0;
    public static final double SHOE_Y = 15.3;

    /** Discard tray. */
    public static final double TRAY_X = 32.0;
    public static final double TRAY_Z = 3.4;

    /** Bearing of (x, z) seen from (CENTER_X, -4.6), measured from +Z toward +X. */
    public static double bearing(double x, double z) {
        // Bearing is taken from a point 4.6 behind the north edge. A slot at (32, 16.7) has
        // bearing 0.
        return Math.atan2(x - CENTER_X, z - -4.6);
    }

    /** The spot whose angle is nearest the point's angle around the table centre. */
    public static int nearestSpot(double x, double z) {
        // The angle is in degrees around (CENTER_X, 0), in (-180, 180]. It is compared by raw
        // difference with no wrap-around.
        double angle = Math.toDegrees(Math.atan2(z, x - CENTER_X));
        int best = 2;
        double bestErr = Double.MAX_VALUE;
        for (int i = 0; i < SPOTS; i++) {
            double err = Math.abs(angle - SPOT_ANGLE[i]);
            if (err < bestErr) {
                bestErr = err;
                best = i;
            }
        }
        return best;
    }

    public static double[] spotCenter(int spot) {
        double a = Math.toRadians(SPOT_ANGLE[spot]);
        // Returns {x, z} only. Spot 2 (90°) gives (32, 23.6).
        return new double[] {CENTER_X + SPOT_RADIUS * Math.cos(a), SPOT_RADIUS * Math.sin(a)};
    }

    /** Slot of a player's card: the hand fans along the tangent of the card ring. */
    public static Slot playerCard(int spot, int index) {
        double a = Math.toRadians(SPOT_ANGLE[spot]);
        double bx = CENTER_X + CARD_RADIUS * Math.cos(a);
        double bz = CARD_RADIUS * Math.sin(a);
        // Spots right of the centre line fan the other way round.
        double side = Math.cos(a) > 1e-9 ? -1.0 : 1.0;
        // With the 1e-9 threshold, the 90° spot, whose cosine is about 6e-17 rather than 0, gets
        // side +1, like the spots at X below 32.
        double ux = side * Math.sin(a);
        double uz = side * -Math.cos(a);
        // Cards 0 and 1 straddle the ring point at -1.5 and +1.5. Spot 2, card 0 lands at (30.5,
        // 13.8, 16.7). Each further card sits LAYER higher.
        double off = (index - 0.5) * FAN;
        return new Slot(bx + ux * off, CARD_Y + LAYER * index, bz + uz * off, a + Math.PI);
    }

    /** Slot of a dealer card: two fixed slots, then a row from DEALER_FAN_START. */
    public static Slot dealerCard(int index) {
        // Index 0 → 28.2, 1 → 35.8, 2 → 41.2, 3 → 44.6.
        double x = index < 2 ? DEALER_SLOT_X[index] : DEALER_FAN_START + DEALER_FAN * (index - 2);
        return new Slot(x, CARD_Y + LAYER * index, DEALER_CARD_Z, -Math.PI / 2);
    }

    public static Slot slot(boolean toDealer, int spot, int index) {
        return toDealer ? dealerCard(index) : playerCard(spot, index);
    }

    /**
     * Converts a table point to block units, turned by {@code turns} quarter
     * turns about (24, 24) and centred on the block.
     */
    public static double[] toBlock(double x, double y, double z, int turns) {
        double dx = x - 24.0;
        double dz = z - 24.0;
        for (int i = 0; i < turns; i++) {
            // Each step maps (dx, dz) to (-dz, dx), at 16 pixels per block. (40, y, 24) with one
            // turn gives (0.5, y/16, 1.5). Zero or negative turns leave the point unturned.
            double nx = -dz;
            dz = dx;
            dx = nx;
        }
        return new double[] {0.5 + dx / 16.0, y / 16.0, 0.5 + dz / 16.0};
    }
}
