/*
 * Computes idle bulb brightness as a function of time. clock() offsets world time by block
 * position, and bulb() cycles through four patterns of SPAN each, crossfading into each new one.
 * beacon() is a slow pulse between 0.62 and 1, and afterGame() eases from game lighting back to
 * idle lighting.
 */
package fr.ixravio.casino;

/** Idle light patterns and timing for casino machines. */
public final class CasinoIdleLights {
    public static final int SPAN = 120;
    public static final int PATTERNS = 4;
    public static final int CROSSFADE = 14;
    public static final int RETURN = 14;

    private CasinoIdleLights() {}

    /** Deterministically stagger machines by block position; the offset wraps at 480 ticks. */
    public static double clock(double worldTime, int x, int y, int z) {
        // Example: (1,2,3) gives 31+34+141 = 206. floorMod keeps negative coordinates in range, so
        // (-1,0,0) gives 449.
        long phase = Math.floorMod(x * 31L + y * 17L + z * 47L, (long) PATTERNS * SPAN);
        return worldTime + phase;
    }

    private static double smooth(double v) {
        v = Math.clamp(v, 0.0, 1.0);
        return v * v * (3.0 - 2.0 * v);
    }

    private static double wave(double cycles) {
        return 0.5 + 0.5 * StrictMath.cos(Math.PI * 2.0 * cycles);
    }

    private static double pattern(int id, double bulb, double t) {
        double score = switch (id) {
            case 0 -> Math.pow(wave(bulb - t / 64.0), 6);
            case 1 -> Math.pow(wave(2.0 * bulb + t / 80.0), 4);
            case 2 -> wave(t / 48.0) * (0.4 + 0.6 * wave(bulb * 3.0));
            default -> Math.pow(wave(5.0 * bulb - t / 40.0), 3);
        };
        // Keep a quiet floor under every pattern.
        return 0.25 + 0.75 * score;
    }

    /**
     * Folds t into [0,480), selects the pattern for its 120-wide window, and blends from the
     * previous pattern over the first 14 units. Example: t = 130 gives id 1, into 10 and blend ≈
     * 0.80. Pattern 0 blends from pattern 3. Patterns take the raw t, so motion continues smoothly
     * across windows. The result stays within [0.25, 1].
     */
    public static double bulb(int index, int bulbs, double t) {
        if (bulbs <= 0) {
            throw new IllegalArgumentException("No bulbs");
        }
        double phase = t - PATTERNS * SPAN * Math.floor(t / (PATTERNS * SPAN));
        int id = (int) (phase / SPAN);
        double into = phase - id * SPAN;
        double bulb = (double) Math.floorMod(index, bulbs) / bulbs;
        double current = pattern(id, bulb, t);
        double previous = pattern(Math.floorMod(id - 1, PATTERNS), bulb, t);
        double blend = smooth(into / CROSSFADE);
        return previous * (1.0 - blend) + current * blend;
    }

    public static double beacon(double t) {
        return 0.62 + 0.38 * wave(t / 64.0);
    }

    /**
     * sinceEnd 7 gives an even mix, 14 or more gives pure idle, and 0 or less gives pure game
     * lighting.
     */
    public static double afterGame(double game, double idle, double sinceEnd) {
        double blend = smooth(sinceEnd / RETURN);
        return game * (1.0 - blend) + idle * blend;
    }
}
