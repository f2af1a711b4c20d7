package fr.ixravio.casino;

/**
 * Build-time geometry of the plinko cabinet.
 *
 * <p>Coordinates are {@code [x0, y0, z0, x1, y1, z1]}, in sixteenths.
 */
final class PlinkoGeometry {

    /** One box per part of the cabinet. */
    static final double[][] BOXES = {
            { 1, 0, 1, 16, 16, 15 },
            { 0, 0, 1, 16, 16, 15 },
            { 0, 0, 1, 15, 16, 15 },
            { 2, 0, 2, 16, 16, 14 },
            { 0, 0, 2, 16, 16, 14 },
            { 0, 0, 1.5, 14, 16, 14 },
            { 2, 0, 2, 16, 16, 12.625 },
            { 0, 0, 2.5, 16, 16, 14 },
            { 0, 0, 2.5, 14, 16, 12.625 }
    };

    /**
     * No instances: the class only holds BOXES, whose values all lie within one block, 0 to 16.
     */
    private PlinkoGeometry() {}

}
