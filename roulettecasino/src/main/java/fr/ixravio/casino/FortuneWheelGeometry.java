/*
 * Holds a fixed table of nine rows with six doubles each, readable only inside this package. The
 * class cannot be instantiated.
 */
package fr.ixravio.casino;

final class FortuneWheelGeometry {
    static final double[][] BOXES = {
        {1.0, 0.0, 2.5, 16.0, 16.0, 15.5},
        {0.0, 0.0, 2.5, 16.0, 16.0, 15.5},
        {0.0, 0.0, 2.5, 15.0, 16.0, 15.5},
        {3.0, 0.0, 2.5, 16.0, 16.0, 15.5},
        {0.0, 0.0, 2.5, 16.0, 16.0, 15.5},
        {0.0, 0.0, 2.5, 13.0, 16.0, 15.5},
        {3.5, 0.0, 2.5, 16.0, 15.0, 15.5},
        {0.0, 0.0, 2.5, 16.0, 16.0, 15.5},
        {0.0, 0.0, 2.5, 12.5, 15.0, 15.5}
    };
    private FortuneWheelGeometry() {
    }
}
