package fr.ixravio.casino;

/** Block-local slot-machine layout. */
public final class SlotMachineLayout {
    private SlotMachineLayout() {
    }

    /**
     * Rotate a model coordinate in pixels by quarter turns around the
     * block's vertical centre and scale it to block units.
     */
    public static double[] toBlock(double x, double y, double z, int turns) {
        double localX = x;
        double localZ = z;
        // This is the same quarter turn as the block shapes, (x, z) -> (16 - z, x), and floorMod
        // makes -1 act as 3 turns. Example: (0, 8, 0) with one turn gives (1.0, 0.5, 0.0).
        for (int i = 0, n = Math.floorMod(turns, 4); i < n; i++) {
            double rotatedX = 16.0 - localZ;
            localZ = localX;
            localX = rotatedX;
        }
        return new double[]{localX / 16.0, y / 16.0, localZ / 16.0};
    }

    /** Horizontal (x, z) step of the facing after {@code turns} quarter turns. */
    public static int[] facingStep(int turns) {
        // The turn order matches Direction.get2DDataValue: south, west, north, east.
        return switch (Math.floorMod(turns, 4)) {
            case 1 -> new int[]{-1, 0};
            case 2 -> new int[]{0, -1};
            case 3 -> new int[]{1, 0};
            default -> new int[]{0, 1};
        };
    }
}
