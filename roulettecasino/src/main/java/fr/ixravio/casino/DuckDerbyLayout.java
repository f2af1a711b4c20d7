package fr.ixravio.casino;

/** Duck derby template positions, turned with the machine and measured from the anchor cell. */
public final class DuckDerbyLayout {
    private DuckDerbyLayout() {
    }

    /**
     * A template pixel (origin at the template's corner) in block units from the anchor cell's
     * corner, after {@code turns} quarter turns.
     */
    public static double[] toBlock(double x, double y, double z, int turns) {
        return SlotMachineLayout.toBlock(x - 16.0 * DuckDerbyBlock.ANCHOR_COLUMN, y,
                z - 16.0 * DuckDerbyBlock.ANCHOR_ROW, turns);
    }

    /** Horizontal (x, z) step of the machine's facing after {@code turns} quarter turns. */
    public static int[] facingStep(int turns) {
        return SlotMachineLayout.facingStep(turns);
    }
}
