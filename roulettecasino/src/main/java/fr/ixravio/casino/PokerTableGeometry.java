/*
 * Holds fixed constants for a poker table shape, a depth value and a table of six-number boxes, as
 * static data with no instances.
 */
package fr.ixravio.casino;

final class PokerTableGeometry {
    static final int DEPTH = 40;

    /**
     * In each of the 18 rows, the first three numbers are below the last three; the sixth value
     * never exceeds DEPTH.
     */
    static final int[][] BOXES = {
            {6, 0, 1, 58, 10, 2}, {5, 0, 2, 59, 10, 28}, {6, 0, 28, 58, 10, 31},
            {7, 0, 31, 57, 10, 33}, {9, 0, 33, 55, 10, 34}, {12, 0, 34, 52, 10, 35},
            {2, 10, 0, 62, 15, 1}, {1, 10, 1, 63, 15, 2}, {0, 10, 2, 64, 15, 28},
            {1, 10, 28, 63, 15, 31}, {2, 10, 31, 62, 15, 33}, {3, 10, 33, 61, 15, 34},
            {4, 10, 34, 60, 15, 35}, {5, 10, 35, 59, 15, 36}, {6, 10, 36, 58, 15, 37},
            {7, 10, 37, 57, 15, 38}, {9, 10, 38, 55, 15, 39}, {12, 10, 39, 52, 15, 40}
    };

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private PokerTableGeometry() {
    }
}
