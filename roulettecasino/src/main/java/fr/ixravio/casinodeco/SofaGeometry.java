package fr.ixravio.casinodeco;

import java.util.HashMap;
import java.util.Map;

/**
 * Collision boxes of the sofa, in pixels, for every shape key CasinoSofaBlock.geometry can give:
 * backs in bits 0-3, arms in bits 4-7, joins in bits 8-11 (side bits north 1, east 2, south 4,
 * west 8).
 */
final class SofaGeometry {
    private SofaGeometry() {
    }

    static final Map<Integer, double[][]> BOXES = new HashMap<>();

    static {
        for (int joins = 0; joins < 16; joins++)
            for (SofaBack back : SofaBack.values())
                for (int facing = 0; facing < 4; facing++) {
                    int arms = SofaLayout.arms(joins, facing);
                    BOXES.computeIfAbsent(joins << 8 | back.mask() | arms << 4, key -> boxes(back.mask(), arms));
                }
    }

    private static double[][] boxes(int backs, int arms) {
        double[][] result = new double[1 + Integer.bitCount(backs) + Integer.bitCount(arms)][];
        int n = 0;
        // The seat cushion, 10 px high.
        result[n++] = new double[] {0, 0, 0, 16, 10, 16};
        for (int side = 0; side < 4; side++) {
            if ((backs & SofaLayout.bit(side)) != 0) result[n++] = side(side, 3, 19);
            if ((arms & SofaLayout.bit(side)) != 0) result[n++] = side(side, 2, 14);
        }
        return result;
    }

    /** A strip along one side (0 north, 1 east, 2 south, 3 west), thick px deep, from the seat up. */
    private static double[] side(int side, double thick, double top) {
        return switch (side) {
            case 0 -> new double[] {0, 10, 0, 16, top, thick};
            case 1 -> new double[] {16 - thick, 10, 0, 16, top, 16};
            case 2 -> new double[] {0, 10, 16 - thick, 16, top, 16};
            default -> new double[] {0, 10, 0, thick, top, 16};
        };
    }
}
