/*
 * Pixel cuboids (1/16 block) for each cell of the south-facing slot machine, each laid out as
 * {minX, minY, minZ, maxX, maxY, maxZ}; SlotMachineBlock turns them for the other facings and
 * unions each array into one shape. X running from -4 to 20 spreads the body over the neighbouring
 * cells on both sides.
 */
package fr.ixravio.casino;

/**
 * Collision and selection cuboids for the three-block slot machine, in
 * pixels, one array per cell.
 */
final class SlotMachineGeometry {
    private SlotMachineGeometry() {}

    static final double[][] COLLISION_LOWER = {
            {-4, 0, 0.5, 20, 16, 16},
    };
    static final double[][] COLLISION_UPPER = {
            {-4, 0, 1, 20, 4, 16},
            {-4, 0, 2, 20, 16, 13},
    };
    static final double[][] COLLISION_TOP = {
            {-4, 0, 2, 20, 8, 13},
    };

    /**
     * Each selection array begins with that cell's collision cuboids and adds small boxes, mostly
     * at X 19 and beyond, which are outlined and clickable but never block movement.
     */
    static final double[][] SELECTION_LOWER = {
            {-4, 0, 0.5, 20, 16, 16},
            {19, 7.5, 6, 19.5, 11.5, 10},
            {19.5, 8.5, 7, 20.5, 10.5, 9},
            {20.1, 9.379, 7.031, 21.1, 11.562, 8.485},
            {20.1, 11.32, 6.547, 21.1, 13.502, 8.001},
            {20.1, 13.26, 6.063, 21.1, 15.443, 7.517},
            {20.1, 15.201, 5.579, 21.1, 16, 7.034},
    };
    static final double[][] SELECTION_UPPER = {
            {-4, 0, 1, 20, 4, 16},
            {-4, 0, 2, 20, 16, 13},
            {7.5, 4, 13, 8.5, 4.5, 14},
            {20.1, 0, 5.579, 21.1, 1.383, 7.034},
            {20.1, 1.141, 5.096, 21.1, 3.324, 6.55},
            {20.1, 3.082, 4.612, 21.1, 5.265, 6.066},
            {19.1, 3.544, 3.497, 22.1, 6.744, 6.697},
    };
    static final double[][] SELECTION_TOP = {
            {-4, 0, 2, 20, 8, 13},
    };
}
