package fr.ixravio.casino;

/**
 * The Plinko machine's light show: pure timing math.
 *
 * <p>The grid lights one LED per pin, positioned in block space ({@link PlinkoGame#pinX} /
 * {@link PlinkoGame#rowY}).
 *
 * <p>Six patterns cycle on a fixed 120-tick beat: pattern = {@code floor(time / 120) % 6}, phase
 * = {@code time % 120}, and every pin reads the SAME phase, so at the pattern boundary the incoming pattern
 * takes over uniformly via the crossfade from the outgoing one.
 */
public final class PlinkoLights {
    /** The number of bulbs in the chase. */
    public static final int BULBS = 11;
    /** The number of patterns the show cycles. */
    public static final int PATTERNS = 6;
    /** Ticks per pattern. */
    public static final int SPAN = 120;
    /** The 0.7 s dissolve at the start of every pattern. */
    public static final int CROSSFADE = 14;
    /** The 0.7 s dissolve from the show back to the menu glow. */
    public static final int RETURN = 14;

    /** Each pin's row. */
    private static final int[] ROW_OF = new int[PlinkoGame.PIN_COUNT];
    /** Each pin's index within its row. */
    private static final int[] INDEX_OF = new int[PlinkoGame.PIN_COUNT];
    /** The chase order of the bulbs. */
    private static final int[] CHASE = {5, 6, 7, 0, 1, 2, 3, 4, 10, 9, 8};
    /**
     * Each pin's place on the board's outer loop, or -1 for inner pins: left edge bottom to top, the top row,
     * the right edge top to bottom, then the bottom row back towards the left.
     */
    private static final int[] EDGE = new int[PlinkoGame.PIN_COUNT];
    /** The length of that loop. */
    private static final int EDGE_LENGTH;

    static {
        // Pins are numbered row by row from row 0, so ROW_OF and INDEX_OF invert firstPin(row) +
        // index. Every pin starts off the loop (-1), and the passes below number only the outer
        // ones.
        int p = 0;
        for (int row = 0; row < PlinkoGame.ROWS; ++row) {
            for (int i = 0; i < PlinkoGame.pinsInRow(row); ++i) {
                ROW_OF[p] = row;
                INDEX_OF[p] = i;
                EDGE[p] = -1;
                ++p;
            }
        }
        int e = 0;
        // Left edge, bottom to top: the first pin of rows 7 down to 0.
        for (int row = 7; row >= 0; --row) {
            EDGE[PlinkoGame.firstPin(row)] = e;
            ++e;
        }
        // Top row from index 1, since its first pin took the last left-edge place.
        for (int i = 1; i < PlinkoGame.pinsInRow(0); ++i) {
            EDGE[PlinkoGame.firstPin(0) + i] = e;
            ++e;
        }
        // Right edge from row 1, since row 0's last pin was numbered in the top pass.
        for (int row = 1; row < PlinkoGame.ROWS; ++row) {
            EDGE[PlinkoGame.firstPin(row) + PlinkoGame.pinsInRow(row) - 1] = e;
            ++e;
        }
        // Bottom row right to left, skipping both corners, which the edge passes own. Loop length
        // = 8 + (top row - 1) + 7 + (bottom row - 2).
        for (int i = PlinkoGame.pinsInRow(7) - 2; i >= 1; --i) {
            EDGE[PlinkoGame.firstPin(7) + i] = e;
            ++e;
        }
        EDGE_LENGTH = e;
    }

    private PlinkoLights() {
    }

    // --- Geometry --------------------------------------------------------------------------------

    public static int rowOf(final int pin) {
        return ROW_OF[pin];
    }

    public static int indexOf(final int pin) {
        return INDEX_OF[pin];
    }

    public static double pinX(final int pin) {
        return PlinkoGame.pinX(rowOf(pin), indexOf(pin));
    }

    public static double pinY(final int pin) {
        return PlinkoGame.rowY(rowOf(pin));
    }

    /** The bulb's place in the eleven-light chase. */
    public static int chasePlace(final int bulb) {
        for (int k = 0; k < CHASE.length; ++k)
            if (CHASE[k] == bulb)
                return k;
        return 0;
    }

    // --- Timing math -----------------------------------------------------------------------------

    private static double bump(final double d, final double w) {
        // A triangle that peaks at 1 when d is 0 and reaches 0 at |d| = w.
        return Math.max(0, 1 - Math.abs(d) / w);
    }

    /** smoothstep. */
    private static double smooth(final double t) {
        // Clamped, so t below 0 gives 0 and t above 1 gives 1; the dissolves rely on this once
        // they run past their end.
        final double x = Math.max(0, Math.min(1, t));
        return x * x * (3 - 2 * x);
    }

    /** 0..1, stable per pin. */
    private static double hash(final int pin) {
        // The SplitMix64 mix; pin + 1 keeps pin 0 from hashing a zero input.
        long z = 0x9E3779B97F4A7C15L * (pin + 1);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        // The top 53 bits scaled by 2^-53, giving [0, 1).
        return (z >>> 11) * 0x1.0p-53;
    }

    /** One pattern's brightness for one pin, at phase {@code t} (0..{@link #SPAN}). */
    static double pattern(final int pattern, final int pin, final double t) {
        final int row = rowOf(pin);
        final double x = pinX(pin);
        final double y = pinY(pin);
        double v;

        switch (pattern) {
            // PULSE: horizontal bands, 3.5 rows of memory behind the ramp.
            case 0: {
                // The ramp runs from row -1 to 12 every 36 ticks, so it enters above row 0 and
                // clears row 7 while the trail fades. E.g. wave 3 on row 2: behind 1, v = 1 -
                // 1/3.5, about 0.71.
                final double wave = t % 36 / 36 * 13 - 1;
                final double behind = wave - row;
                v = behind < -0.6 ? 0 : behind < 0 ? 1 + behind / 0.6 : Math.max(0, 1 - behind / 3.5);
                break;
            }
            // RIDE: a diagonal band sweeping back and forth across the board.
            case 1: {
                final double axis = (x - 6) / 36 * 0.8 + row / 7.0 * 0.2;
                // tri runs 0..2 every 64 ticks and is folded into 0 to 1 and back, then stretched
                // so u spans -0.15..1.15.
                final double tri = t % 64 / 32;
                final double u = 1.3 * (tri < 1 ? tri : 2 - tri) - 0.15;
                v = bump(axis - u, 0.16);
                break;
            }
            // DUST: each pin flickers on its own beat.
            case 2: {
                // Period 26 ticks, phase offset by the pin's hash. Cubing the positive half leaves
                // short flashes, and the pin stays dark the other half. StrictMath gives the same
                // result on every JVM.
                final double s = StrictMath.sin(2 * Math.PI * (t / 26 + hash(pin)));
                v = Math.pow(Math.max(0, s), 3);
                break;
            }
            // TRACE: three lit dots chase around the perimeter, trailing comets behind them.
            case 3: {
                // Inner pins hold a dim 0.15 while the outer loop plays.
                if (EDGE[pin] < 0) {
                    v = 0.15;
                    break;
                }
                // Heads move one loop place every 2 ticks, and the three are a third of the loop
                // apart.
                final double t1 = t / 2 % EDGE_LENGTH;
                v = 0.2;
                for (int k = 0; k < 3; ++k) {
                    final double behind = wrap(t1 + k * EDGE_LENGTH / 3.0 - EDGE[pin]);
                    v = Math.max(v, trailOf(behind));
                }
                break;
            }
            // SONAR: concentric rings spreading out from one point.
            case 4: {
                // Distance from (24, 36.5) in units of 4 blocks, with y stretched by 1.15.
                final double d = Math.hypot(x - 24, (y - 36.5) * 1.15) / 4;
                final double u = t % 36 / 36 * 9;
                // Rings sit 4.5 units apart. The copies at u - 9 and u ± 4.5 keep rings in view as
                // u wraps from 9 back to 0.
                v = Math.max(Math.max(bump(d - u, 0.9), bump(d - u + 9, 0.9)),
                        Math.max(bump(d - u - 4.5, 0.9), bump(d - u + 4.5, 0.9)));
                break;
            }
            // FILL: rows light up one by one, flash, then drain again.
            default: {
                // Pattern 5 and any number outside 0..4. Row r fills over 4 ticks from t = 6r.
                // Draining starts at the bottom row, row 7 at t = 96 and row 0 at t = 117. For t
                // in 52..92 the flash pulses every 10 ticks, dipping to 0.1.
                final double fill = smooth((t - 6 * row) / 4);
                final double empty = 1 - smooth((t - 96 - 3 * (7 - row)) / 4);
                final double flash = !(t < 52) && !(t > 92)
                        ? 0.55 + 0.45 * StrictMath.cos(2 * Math.PI * (t - 52) / 10) : 1.0;
                v = fill * empty * flash;
                break;
            }
        }
        // Every pattern has a floor of 0.22, so no pin goes fully dark: v in 0..1 maps to 0.22..1.
        return 0.22 + 0.78 * v;
    }

    /** The signed ring distance, into the range [-edge/2, edge/2). */
    private static double wrap(double d) {
        // Java's % keeps the sign of d, so both shifts are needed.
        d %= EDGE_LENGTH;
        if (d < -EDGE_LENGTH / 2.0)
            d += EDGE_LENGTH;
        if (d >= EDGE_LENGTH / 2.0)
            d -= EDGE_LENGTH;
        return d;
    }

    /** 1.0 at the comet's head, decaying behind it, dark ahead. */
    private static double trailOf(final double behind) {
        // A half-place ramp ahead of the head, then a 4-place tail that fades to 0.15 before
        // cutting to 0.
        if (behind < -0.5 || behind > 4)
            return 0;
        return behind < 0 ? 1 + behind / 0.5 : 1 - behind / 4 * 0.85;
    }

    // --- Playback --------------------------------------------------------------------------------

    /**
     * A pin's brightness at {@code time} ticks into the show: the dissolve runs in the clock itself, so the
     * pattern boundary is continuous by construction.
     */
    public static double lamp(final int pin, final double time) {
        final int span = PATTERNS * SPAN;
        // floorMod on the whole ticks keeps negative times in the 720-tick cycle, with the
        // fraction added back. Time -1.5 gives 718.5, pattern 5, phase 118.5.
        final double show = Math.floorMod((long) Math.floor(time), span) + (time - Math.floor(time));
        final int pattern = (int) (show / SPAN);
        final double phase = show - pattern * SPAN;
        final double now = pattern(pattern, pin, phase);
        // The outgoing pattern is read at phase + SPAN, carried on past its own end rather than
        // restarted. At phase 0 the blend therefore equals what it showed an instant earlier.
        if (phase < CROSSFADE) {
            final int prev = (pattern + PATTERNS - 1) % PATTERNS;
            return pattern(prev, pin, phase + SPAN) * (1 - smooth(phase / CROSSFADE)) + now * smooth(phase / CROSSFADE);
        }
        return now;
    }

    /** The chase's brightness at {@code time} ticks: every third bulb lit, stepping every 6 ticks. */
    public static double bulb(final int bulb, final double time) {
        // As time grows the lit places move one step forward along CHASE every 6 ticks. An unknown
        // bulb shares place 0.
        final int k = Math.floorMod(chasePlace(bulb) - (int) Math.floor(time / 6), 3);
        return k == 0 ? 1.0 : 0.3;
    }

    /** The 0.7 s dissolve back to the menu glow. */
    public static double back(final double game, final double idle, final double since) {
        // since is in ticks, and 14 ticks is 0.7 s at 20 ticks per second. Negative since gives
        // pure game light, and since >= 14 gives pure idle.
        return game * (1 - smooth(since / RETURN)) + idle * smooth(since / RETURN);
    }

    /** The 0.2 s settle into the game, using the menu glow as the dissolve source. */
    public static double into(final double idle, final double game, final double elapsed) {
        // Four ticks, 0.2 s; it clamps the same way as back.
        return idle * (1 - smooth(elapsed / 4)) + game * smooth(elapsed / 4);
    }
}
