package fr.ixravio.casino;

/** Seats, the shoe and the collection box on the baccarat table model. */
final class BaccaratLayout {
    static final int SPOTS = 7;

    /** Offset along x between model coordinates and the table's actor origin. */
    static final double ACTOR_DX = 8.0;
    /** Offset along z between model coordinates and the table's actor origin. */
    static final double ACTOR_DZ = 6.2;

    /**
     * Where the player's spot lies for the given seat, relative to the actor origin.
     */
    static double[] spotCenter(int spot) {
        double line = 13.95 + 8.7 * spot;
        // The seats follow a curved rim rather than a straight line.
        double edge = 34.15 - 2.9 * Math.pow((line - 40.0) / 31.0, 2);
        return new double[] { line - ACTOR_DX, edge - ACTOR_DZ };
    }

    static int nearestSpot(double x, double z) {
        int best = 0;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < SPOTS; i++) {
            double[] c = spotCenter(i);
            double d = Math.hypot(x - c[0], z - c[1]);
            // The comparison is strict, so on a tie the lower seat wins. The result always lies
            // within 0..SPOTS-1.
            if (d < bestDistance) { bestDistance = d; best = i; }
        }
        return best;
    }

    /** The shoe the cards are dealt from. */
    static final BlackjackLayout.Slot SHOE = new BlackjackLayout.Slot(50.2, 15.1, 4.8, -Math.PI / 2);
    static final BlackjackLayout.Slot COLLECTION = new BlackjackLayout.Slot(32.0, 13.82, 4.8, 0);

    /**
     * Where a card of the player's or the banker's hand lies: the third card is turned and set
     * apart from the first two.
     */
    static BlackjackLayout.Slot slot(boolean right, int index) {
        // Index 2 is the third card. Indices 0 and 1 lie 5.4 apart, starting from 21.8 on the left
        // and from 52.8 on the right.
        double x = index == 2 ? (right ? 63.675 : 16.325) : (right ? 52.8 + index * 5.4 : 21.8 + index * 5.4);
        double z = index == 2 ? 15.575 : 15.5;
        return new BlackjackLayout.Slot(x - ACTOR_DX, 13.82, z - ACTOR_DZ, index == 2 ? 0 : -Math.PI / 2);
    }

    /** A model coordinate in block space, through the blackjack table's conversion. */
    static double[] toBlock(double x, double y, double z, int turns) {
        return BlackjackLayout.toBlock(x + ACTOR_DX - 16, y, z + ACTOR_DZ, turns);
    }

    private BaccaratLayout() {}
}
