/*
 * Clamps int, float and double values into the range from min to max.
 */
package fr.ixravio.casino;

/** Clamping shared by the card-table screens. */
final class CasinoMath {
    private CasinoMath() {
    }

    static int clamp(int value, int min, int max) {
        // Math.max is applied last, so min wins when min exceeds max: clamp(5, 10, 3) gives 10.
        return Math.max(min, Math.min(max, value));
    }

    static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
