package fr.ixravio.casinodeco;

/**
 * Per-tile boxes of the marquees, in pixels, drawn facing south (the sign's back on the north
 * side): index = row * width + column, row 0 at the bottom. An empty tile gives no shape and no
 * light.
 */
final class CasinoMarqueeGeometry {
    private CasinoMarqueeGeometry() {
    }

    /** A 7 x 4 sign whose top row keeps only the three crown points. */
    static double[][][] crown() {
        return tiles(7, 4, (column, row) -> row < 3 || column % 3 == 0);
    }

    /** A full 7 x 4 panel. */
    static double[][][] deco() {
        return tiles(7, 4, (column, row) -> true);
    }

    /** A full 9 x 3 panel. */
    static double[][][] neon() {
        return tiles(9, 3, (column, row) -> true);
    }

    private interface Filled {
        boolean at(int column, int row);
    }

    private static double[][][] tiles(int width, int height, Filled filled) {
        double[][][] tiles = new double[width * height][][];
        for (int i = 0; i < tiles.length; i++)
            tiles[i] = filled.at(i % width, i / width) ? new double[][] {{0, 0, 0, 16, 16, 2}} : new double[0][];
        return tiles;
    }
}
