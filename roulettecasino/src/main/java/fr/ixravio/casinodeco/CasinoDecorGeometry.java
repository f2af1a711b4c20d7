package fr.ixravio.casinodeco;

/**
 * Box geometry for decor pieces, in pixel units of a block
 * (xMin, yMin, zMin, xMax, yMax, zMax).
 */
final class CasinoDecorGeometry {
    /**
     * Not instantiable. Values are pixels, 0 to 16 per block; divide by 16 for block units, so
     * 13.5 is 0.84375. In the "one to four" arrays, index n holds the boxes for n+1 items:
     * CASINO_BOTTLES[0] is one bottle and [3] is four. In CHIP_CASE, index 0 is low and 1 is tall.
     * SCONCE_FLAMES holds points of three values, not boxes.
     */
    private CasinoDecorGeometry() {

    }

    /** Wall-sconce bracket. */
    static final double[][] CHANDELIER_WALL_SCONCE = {{2.5, 0.5, 0.0, 13.5, 14.75, 9.0}};

    /** Stacked casino chips. */
    static final double[][] CASINO_CHIP_PILE = {{3.0, 0.0, 4.5, 13.0, 3.5, 12.0}};

    /** Liquor bottles, one to four. */
    static final double[][][] CASINO_BOTTLES = {
        {{4.0, 0.0, 4.0, 7.0, 10.0, 7.0}},
        {{8.5, 0.0, 3.5, 12.5, 7.0, 7.5}, {4.0, 0.0, 4.0, 7.0, 10.0, 7.0}},
        {{8.5, 0.0, 3.5, 12.5, 7.0, 7.5}, {4.0, 0.0, 4.0, 7.0, 10.0, 7.0}, {4.0, 0.0, 9.0, 7.0, 8.0, 12.0}},
        {{8.5, 0.0, 3.5, 12.5, 7.0, 7.5}, {4.0, 0.0, 4.0, 7.0, 10.0, 7.0}, {4.0, 0.0, 9.0, 7.0, 8.0, 12.0},
            {9.0, 0.0, 9.0, 12.0, 5.0, 12.0}},
    };

    /** Champagne coupes, one to four. */
    static final double[][][] CHAMPAGNE_COUPES = {
        {{6.25, 0.0, 6.25, 9.75, 4.6, 9.75}},
        {{4.25, 0.0, 6.25, 7.75, 4.6, 9.75}, {8.25, 0.0, 6.25, 11.75, 4.6, 9.75}},
        {{4.25, 0.0, 4.25, 7.75, 4.6, 7.75}, {8.25, 0.0, 4.25, 11.75, 4.6, 7.75},
            {4.25, 0.0, 8.25, 7.75, 4.6, 11.75}},
        {{4.25, 0.0, 4.25, 7.75, 4.6, 7.75}, {8.25, 0.0, 4.25, 11.75, 4.6, 7.75},
            {4.25, 0.0, 8.25, 7.75, 4.6, 11.75}, {8.25, 0.0, 8.25, 11.75, 4.6, 11.75}},
    };

    /** Shot glasses, one to four (xMin, yMin, zMin, xMax, yMax, zMax). */
    static final double[][][] SHOT_GLASSES = {
        {{6.75, 0.0, 6.75, 9.25, 2.75, 9.25}},
        {{4.75, 0.0, 6.75, 7.25, 2.75, 9.25}, {8.75, 0.0, 6.75, 11.25, 2.75, 9.25}},
        {{4.75, 0.0, 4.75, 7.25, 2.75, 7.25}, {8.75, 0.0, 4.75, 11.25, 2.75, 7.25},
            {4.75, 0.0, 8.75, 7.25, 2.75, 11.25}},
        {{4.75, 0.0, 4.75, 7.25, 2.75, 7.25}, {8.75, 0.0, 4.75, 11.25, 2.75, 7.25},
            {4.75, 0.0, 8.75, 7.25, 2.75, 11.25}, {8.75, 0.0, 8.75, 11.25, 2.75, 11.25}},
    };

    /** Chip case, low and tall. */
    static final double[][][] CHIP_CASE = {
        {{1.0, 0.0, 3.5, 15.0, 5.0, 15.0}},
        {{1.0, 0.0, 3.0, 15.0, 12.5, 15.0}},
    };

    /** Reception plaque. */
    static final double[][] RECEPTION_PLAQUE = {{0.5, 0.0, 6.0, 15.5, 6.5, 10.0}};

    /** Cash register. */
    static final double[][] CASH_REGISTER = {{1.5, 0.0, 3.0, 14.5, 9.0, 14.0}};

    /** VIP-only plaque. */
    static final double[][] VIP_ONLY_PLAQUE = {{1.0, 3.0, 0.0, 15.0, 13.0, 2.0}};

    /** Bottle display shelf. */
    static final double[][] BOTTLE_DISPLAY_SHELF = {{0.0, 0.0, 0.0, 16.0, 16.0, 6.0}};

    /** Glass display shelf. */
    static final double[][] GLASS_DISPLAY_SHELF = {{0.0, 1.0, 0.0, 16.0, 10.6, 6.0}};

    /** Serving tray. */
    static final double[][] SERVING_TRAY = {{0.0, 0.0, 3.0, 16.0, 5.6, 13.0}};

    /** Flame points as {x, y, z} offsets from the block origin. */
    static final double[][] SCONCE_FLAMES = {
        {4.0, 15.52, 7.5},
        {12.0, 15.52, 7.5},
    };
}
