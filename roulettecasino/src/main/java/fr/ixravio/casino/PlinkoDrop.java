package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One drop, frozen: every pin the balls will strike, and every sound,
 * computed from the paths and the seed alone.
 *
 * <p>Each ball follows a chain of ballistic parabolas:
 *
 * <pre>
 *   y(t) = y0 + vy*t - g*t^2/2
 * </pre>
 *
 * where {@code t} counts ticks from the start of the segment. The horizontal
 * is eased between the two ends of a hop, so the ball leaves every peg on the
 * side it is bound for.
 *
 * <p>The sounds are planned as well: {@link #cues()} lists every drop, peg
 * knock and pocket with its tick, volume and pitch.
 */
public final class PlinkoDrop {

    /** Tick the first ball leaves the chute. */
    public static final int START = 4;

    /** Ticks between the launches of two consecutive balls. */
    public static final int BALL_GAP = 18;

    /** Gravity, in units per tick squared. */
    public static final double GRAVITY = 0.32;

    /** Range of the apex height of a hop, above its starting point. */
    private static final double APEX_MIN = 0.15;
    private static final double APEX_MAX = 0.45;

    /** Range of the apex height of the first and of the last hop. */
    private static final double FIRST_APEX_MIN = 0.10;
    private static final double FIRST_APEX_MAX = 0.25;
    private static final double LAST_APEX_MIN = 0.16;
    private static final double LAST_APEX_MAX = 0.30;

    /** Angle from the vertical of the contact point on a pin: for the hops, and for the first contact. */
    private static final double CONTACT_ANGLE = StrictMath.toRadians(14);
    /**
     * Only the launch onto the first pin uses FIRST_ANGLE; every later contact, where a hop ends,
     * uses CONTACT_ANGLE.
     */
    private static final double FIRST_ANGLE = StrictMath.toRadians(6);

    /**
     * The horizontal easing of the hops: how much of the travel the ball
     * covers early in the hop. The last hop uses a full bias of 1.
     */
    private static final double HOP_BIAS = 0.8;

    /** Distance from a pin's centre to the ball's centre at contact. */
    public static final double CONTACT = 1.4D;

    /** Ticks between the last ball reaching its pocket and the result. */
    public static final int RESULT_DELAY = 8;

    /** Delay of the payout, in ticks. */
    public static final int PAYOUT_DELAY = 10;

    /**
     * Ticks from the result to the end of the run, per outcome band (see
     * {@link PlinkoGame.Kind}).
     */
    private static final int[] CELEBRATION = {26, 30, 44, 60, 110};

    /**
     * Ticks from the result until the machine accepts the next stake, per
     * outcome band (see {@link PlinkoGame.Kind}).
     */
    private static final int[] READY = {0, 0, 8, 16, 40};

    /** The tick of each band's final burst, per outcome band. */
    public static final int[] LAST_BURST = {0, 0, 8, 14, 35};

    /** A SplitMix64 generator: its whole output follows from its seed. */
    private static final class Rng {

        private long state;

        Rng(long seed) {
            state = seed;
        }

        long nextLong() {
            // The state moves by the same constant on every call, so the n-th value depends only
            // on the seed and n.
            long z = (state += 0x9E3779B97F4A7C15L);
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }

        /** A value in [0,1), from nextLong()'s top 53 bits. */
        double next() {
            // 53 bits fill a double's significand exactly: every value is a multiple of 2^-53, and
            // the largest is 1 - 2^-53, never 1.
            return (nextLong() >>> 11) * (1.0 / (1L << 53));
        }

    }

    /** The sound a Cue plays. */
    public enum Sound { DROP, PEG, POCKET }

    /**
     * One planned sound, already shaped: the volume and the pitch are baked
     * into the cue.
     *
     * @param tick   the tick it sounds at
     * @param sound  the noise
     * @param ball   the ball that made it
     * @param index  which row was struck, or which pocket the ball lodged in
     * @param volume from 0 to 1
     * @param pitch  a sound-engine pitch: an octave is a doubling
     */
    public record Cue(int tick, Sound sound, int ball, int index, float volume, float pitch) {}

    /**
     * One contact: which ball, with which pin, and when.
     *
     * @param ball the ball that struck
     * @param row  the row crossed
     * @param pin  the absolute index of the pin struck
     * @param tick the tick of the contact, fractional
     */
    public record Hit(int ball, int row, int pin, double tick) {}

    /**
     * The pitch of a strike, per row, in semitones: descending from an octave
     * above to a fourth below. Rows past the eighth wrap around.
     */
    private static final int[] SCALE = {12, 9, 7, 4, 2, 0, -3, -5};

    /**
     * A ratio of 2^(semitones/12): row 0 gives 2.0, row 5 gives 1.0, row 7 about 0.75. floorMod
     * keeps a negative row inside the table.
     */
    public static float pegPitch(int row) {
        return (float) StrictMath.pow(2.0D, SCALE[Math.floorMod(row, SCALE.length)] / 12.0D);
    }

    /** Plans a drop of one ball per path, from the paths and the seed alone. */
    public static Plan plan(int[] paths, long seed) {
        // The paths are cloned, so changing the caller's array afterwards leaves the plan
        // unchanged.
        return new Plan(paths.clone(), seed);
    }

    // ======================================================================
    // A segment of the trajectory: the fall from the chute, one hop, or the
    // final fall into a pocket.
    // ======================================================================

    private record Segment(double t0, double t1, double x0, double y0,
                           double x1, double vy0, double bias) {

        /**
         * The horizontal position.
         *
         * @param t ticks since the run began
         */
        double x(double t) {
            // u is clamped to 0..1, so outside its span the segment holds its start or end
            // abscissa.
            double u = Math.max(0.0D, Math.min(1.0D, (t - t0) / (t1 - t0)));
            // Eased travel u + bias*u*(1-u): with bias 0.8, half the time covers 0.5 + 0.2 = 0.7
            // of the distance. With bias 1 the horizontal speed falls to zero at the end, so the
            // ball arrives straight down. Any bias from 0 to 1 keeps the motion one-way.
            return x0 + (x1 - x0) * (u + bias * u * (1.0D - u));
        }

        /**
         * The height of the parabola: {@code y = y0 + vy*tau - g*tau^2/2}.
         *
         * @param t ticks since the run began
         */
        double y(double t) {
            // The height is not clamped: past t1 it keeps following the parabola, so the caller
            // must pick the segment whose span holds t.
            double tau = t - t0;
            return y0 + vy0 * tau - GRAVITY * tau * tau / 2.0D;
        }
    }

    // ======================================================================
    // One ball.
    // ======================================================================

    /**
     * The trajectory of one ball, in ticks since the run began: a chain of
     * parabolic segments, then rest on the floor of its pocket.
     */
    public static final class Ball {

        private final int index;
        private final int path;
        private final int pocket;
        private final double release;

        private final List<Segment> segments = new ArrayList<>();
        private final double[] hitTicks = new double[PlinkoGame.ROWS];
        private final int[] hitPins = new int[PlinkoGame.ROWS];
        private final double land;
        private final double rest;

        private Ball(int index, int path, double release, long seed) {
            this.index = index;
            // Only the low eight bits, one per row, are kept; the pocket and every turn are read
            // from them.
            this.path = path & 0xFF;
            this.pocket = PlinkoGame.pocketOf(this.path);
            this.release = release;

            // Each ball gets its own stream from the shared seed; index + 1 keeps ball 0 from
            // reusing the seed as it is.
            Rng rng = new Rng(seed ^ (0x5DEECE66DL * (index + 1)));

            // --- the launch: free fall from the chute onto the first pin. ---
            int first = PlinkoGame.pinStruck(this.path, 0);
            double px = PlinkoGame.pinX(0, first);
            double py = PlinkoGame.rowY(0);
            // The contact point sits on the side the ball is deflected to, FIRST_ANGLE off the top
            // of the pin.
            double side = PlinkoGame.right(this.path, 0) ? 1.0D : -1.0D;
            double ax = px + side * CONTACT * StrictMath.sin(FIRST_ANGLE);
            double ay = py + CONTACT * StrictMath.cos(FIRST_ANGLE);

            // Free fall from rest, t = sqrt(2h/g). The contact is at 36.5 + 1.4*cos(6°) ≈ 37.89
            // and the chute at 38.5, so the fall takes sqrt(2*0.61/0.32) ≈ 1.95 ticks. The chute
            // must stay above the contact point.
            double fall = Math.sqrt(2.0D * (PlinkoGame.CHUTE_Y - ay) / GRAVITY);
            // No vertical speed and no easing: a straight drift from the chute centre to the
            // contact point.
            segments.add(new Segment(release, release + fall, PlinkoGame.CHUTE_X, PlinkoGame.CHUTE_Y, ax, 0.0D, 0.0D));

            // --- the hops: from the pin struck to the pin of the next row,
            //     or into the pocket after the last row. ---------------------
            double t = release + fall;
            for (int row = 0; row < PlinkoGame.ROWS; row++) {
                // A hop starts at the contact, so its start is the tick the pin is struck.
                hitTicks[row] = t;
                // The pin's index within its row plus the row's first absolute index: row 2, pin 1
                // gives 7 + 1 = 8.
                hitPins[row] = PlinkoGame.firstPin(row) + PlinkoGame.pinStruck(this.path, row);

                double dir = PlinkoGame.right(this.path, row) ? 1.0D : -1.0D;
                double r = rng.next();
                // The first and last hops draw from their own apex ranges. There is one draw per
                // row, in row order, so the same seed always gives the same hops.
                double apex = row == 0 ? FIRST_APEX_MIN + (FIRST_APEX_MAX - FIRST_APEX_MIN) * r
                        : row == PlinkoGame.ROWS - 1 ? LAST_APEX_MIN + (LAST_APEX_MAX - LAST_APEX_MIN) * r
                                : APEX_MIN + (APEX_MAX - APEX_MIN) * r;
                // Launch speed from v² = 2g·h: an apex of 0.3 gives sqrt(0.192) ≈ 0.44 per tick.
                double vy = Math.sqrt(2.0D * GRAVITY * apex);

                boolean last = row == PlinkoGame.ROWS - 1;
                double bx;
                double by;
                if (!last) {
                    // The hop ends on the next pin, on the side the ball
                    // arrives from.
                    double nx = PlinkoGame.pinX(row + 1, PlinkoGame.pinStruck(this.path, row + 1));
                    double ny = PlinkoGame.rowY(row + 1);
                    // Moving right, the ball meets the next pin on its left flank, and the reverse
                    // when moving left.
                    bx = nx - dir * CONTACT * StrictMath.sin(CONTACT_ANGLE);
                    by = ny + CONTACT * StrictMath.cos(CONTACT_ANGLE);
                } else {
                    // The last hop ends at the pocket's centre, with the ball resting on the lip.
                    bx = PlinkoGame.pocketX(pocket);
                    by = PlinkoGame.POCKET_TOP + PlinkoGame.BALL_RADIUS;
                }

                double drop = ay - by;
                // Positive root of y0 + vy·t - g·t²/2 = by. Between two hop contacts the drop is
                // one row pitch, 3.0; with vy ≈ 0.44 the hop lasts (0.44 + sqrt(0.19 + 1.92)) /
                // 0.32 ≈ 5.9 ticks.
                double hop = (vy + Math.sqrt(vy * vy + 2.0D * GRAVITY * drop)) / GRAVITY;
                segments.add(new Segment(t, t + hop, ax, ay, bx, vy, last ? 1.0D : HOP_BIAS));

                // The next hop starts exactly where this one ended, so the path has no jumps.
                t += hop;
                ax = bx;
                ay = by;
            }
            // land is the arrival at the pocket mouth, before the fall to its floor.
            land = t;

            // --- the fall into the pocket, down to its floor, carrying on
            //     with the speed the last hop ended with. --------------------
            Segment lastHop = segments.get(segments.size() - 1);
            // Vertical speed at the end of the last hop, negative since the ball is falling.
            // Carrying it on avoids a jolt at the lip.
            double vEnd = lastHop.vy0() - GRAVITY * (lastHop.t1() - lastHop.t0());
            double floor = PlinkoGame.POCKET_FLOOR + PlinkoGame.BALL_RADIUS;
            double down = ay - floor;
            // Same root as a hop, with a downward start speed: the ball falls from 15.4 to the
            // floor at 12.4, a drop of 3.0.
            double fallIn = (vEnd + Math.sqrt(vEnd * vEnd + 2.0D * GRAVITY * down)) / GRAVITY;
            // The ball falls straight down: the start and end abscissa are both the pocket's, with
            // no easing.
            segments.add(new Segment(t, t + fallIn, ax, ay, ax, vEnd, 0.0D));
            rest = t + fallIn;
        }

        public int index() { return index; }
        public int path() { return path; }
        public int pocket() { return pocket; }

        /** Tick it leaves the chute. */
        public double release() { return release; }

        /** Tick of the contact with the pin of {@code row} (fractional). */
        public double hitTick(int row) { return hitTicks[row]; }

        /** Absolute index of the pin it strikes at that row. */
        public int hitPin(int row) { return hitPins[row]; }

        /** Tick it reaches the mouth of its pocket. */
        public double landTick() { return land; }

        /** Tick it comes to rest in its pocket. */
        public double restTick() { return rest; }

        /** Whether the ball is shown at this instant. */
        public boolean visible(double elapsed) {
            // Before release the ball is not shown, even though position reports the chute.
            if (elapsed < release) return false;
            // Hidden once it has sunk below the plate.
            double[] p = position(elapsed);
            // At rest the centre is at 12.4, so the top at 13.3 is under 13.95 and the ball is
            // hidden.
            return p[1] + PlinkoGame.BALL_RADIUS > PlinkoGame.PLATE_TOP - 0.05D;
        }

        /**
         * The centre of the ball at this tick (fractional).
         *
         * @return {x, y}: the chute before it has left it, the floor of its
         *         pocket once it rests
         */
        public double[] position(double elapsed) {
            if (elapsed <= release) return new double[]{PlinkoGame.CHUTE_X, PlinkoGame.CHUTE_Y};
            for (Segment s : segments) {
                // Segments are in time order and contiguous, so the first one not yet finished is
                // the current one.
                if (elapsed < s.t1()) return new double[]{s.x(elapsed), s.y(elapsed)};
            }
            // Past the last segment the ball rests on the pocket floor, the same point the final
            // fall ends on.
            return new double[]{PlinkoGame.pocketX(pocket), PlinkoGame.POCKET_FLOOR + PlinkoGame.BALL_RADIUS};
        }
    }

    // ======================================================================
    // The plan.
    // ======================================================================

    /** Every bounce of every ball, and every sound, planned in advance. */
    public static final class Plan {

        private final int[] paths;
        private final long seed;

        private final Ball[] balls;
        private final List<Hit> hits;
        private final List<Cue> cues;

        private final PlinkoGame.Kind kind;
        private final int bestQuarters;
        private final int resultTick;

        private Plan(int[] paths, long seed) {
            // From 1 to BALLS balls; an empty or larger set is rejected before anything is built.
            if (paths.length < 1 || paths.length > PlinkoGame.BALLS) {
                throw new IllegalArgumentException("1 to " + PlinkoGame.BALLS + " balls");
            }
            this.paths = paths;
            this.seed = seed;
            this.balls = new Ball[paths.length];

            double last = 0.0D;
            int best = 0;
            List<Hit> h = new ArrayList<>();
            for (int i = 0; i < paths.length; i++) {
                // For three balls the releases fall at 4, 22 and 40. All balls share one seed, and
                // Ball mixes in the index.
                balls[i] = new Ball(i, paths[i], START + i * BALL_GAP, seed);
                // The latest landing, which need not be the last ball's, since hop times are
                // random.
                last = Math.max(last, balls[i].landTick());
                // Only the best payout of the drop sets its band.
                best = Math.max(best, PlinkoGame.quarters(balls[i].pocket()));
                for (int row = 0; row < PlinkoGame.ROWS; row++) {
                    h.add(new Hit(i, row, balls[i].hitPin(row), balls[i].hitTick(row)));
                }
            }
            // The sort compares ticks only; List.sort is stable, so equal ticks keep ball-then-row
            // order.
            h.sort((a, b) -> Double.compare(a.tick(), b.tick()));
            this.hits = Collections.unmodifiableList(h);

            this.bestQuarters = best;
            this.kind = PlinkoGame.kindOf(best);
            // The result follows the last ball into its pocket by RESULT_DELAY ticks.
            this.resultTick = (int) Math.ceil(last) + RESULT_DELAY;

            // Built last, because the cues read the finished balls.
            this.cues = Collections.unmodifiableList(makeCues());
        }

        /**
         * Every noise of the drop, shaped as the speaker will play it, sorted
         * by tick, then by ball, then by sound.
         */
        private List<Cue> makeCues() {
            List<Cue> out = new ArrayList<>();
            for (Ball b : balls) {
                // Ticks are rounded to the nearest whole one, so cues can share a tick. The drop
                // pitch rises 4% per ball: 1.0, 1.04, 1.08.
                out.add(new Cue((int) Math.round(b.release()), Sound.DROP, b.index(), 0, 0.8F, 1.0F + 0.04F * b.index()));
                for (int row = 0; row < PlinkoGame.ROWS; row++) {
                    out.add(new Cue((int) Math.round(b.hitTick(row)), Sound.PEG, b.index(), row, 0.55F, pegPitch(row)));
                }
                int q = PlinkoGame.quarters(b.pocket());
                // Pockets paying 8 quarters or more sound at 1.15, those paying 2 at 1.0, and the
                // centre one at 0.9.
                out.add(new Cue((int) Math.round(b.landTick()), Sound.POCKET, b.index(), b.pocket(), 0.85F,
                        q >= 8 ? 1.15F : q >= 2 ? 1.0F : 0.9F));
            }
            // Ties go by ball, then by Sound order: DROP, PEG, POCKET.
            out.sort((x, y) -> x.tick() != y.tick() ? Integer.compare(x.tick(), y.tick())
                    : x.ball() != y.ball() ? Integer.compare(x.ball(), y.ball())
                    : x.sound().compareTo(y.sound()));
            return out;
        }

        /**
         * A copy, so callers cannot alter the plan's paths.
         */
        public int[] paths() { return paths.clone(); }
        public long seed() { return seed; }
        public int ballCount() { return balls.length; }
        public Ball ball(int i) { return balls[i]; }

        /** Every contact of the drop, in ticks. */
        public List<Hit> hits() { return hits; }

        /** Every sound of the drop, tick by tick. */
        public List<Cue> cues() { return cues; }

        /**
         * kind's ordinal indexes READY, CELEBRATION and LAST_BURST, which hold one entry per Kind
         * in declaration order.
         */
        public PlinkoGame.Kind kind() { return kind; }
        public int bestQuarters() { return bestQuarters; }

        /** The tick the result is announced at. */
        public int resultTick() { return resultTick; }

        /** When the machine accepts the next stake. */
        public int readyTick() { return resultTick + READY[kind.ordinal()]; }

        /** When the run ends and the mechanism is handed back. */
        public int endTick() { return resultTick + CELEBRATION[kind.ordinal()]; }

        /**
         * Whether the chute holds a ball at this instant: after the run, or
         * while a ball waits its turn, from three ticks after the previous
         * ball has left.
         *
         * @param elapsed ticks since the run began (fractional)
         */
        public boolean chuteFull(double elapsed) {
            // Once the run ends the chute shows a ball again.
            if (elapsed >= endTick()) return true;
            for (Ball b : balls) {
                if (elapsed < b.release()) {
                    int previous = b.index() - 1;
                    // The first ball shows from the start; each later one appears 3 ticks after
                    // the one before it left. After the last release the chute is empty until
                    // endTick.
                    return previous < 0 || elapsed >= balls[previous].release() + 3.0D;
                }
            }
            return false;
        }

        /**
         * The lamp multiplier of a matrix light, for this tick.
         *
         * <p>Before the result, a pin lights as a ball reaches it and dies down;
         * after it, the board shows the outcome band.
         *
         * @param pin     absolute index of the pin (0 to PIN_COUNT - 1)
         * @param elapsed ticks since the run began (fractional)
         */
        public double lamp(int pin, double elapsed) {
            double since = elapsed - resultTick;
            int row = PlinkoLights.rowOf(pin);
            double base = 0.28D;
            double trail = 0.0D;
            boolean winning = false;
            for (Hit hit : hits) {
                // Only strikes on this pin that have already happened count.
                if (hit.pin() != pin || elapsed < hit.tick()) continue;
                // Five ticks after a strike, trail is 0.55 + 0.45·0.37 ≈ 0.72; it never drops
                // below 0.55 afterwards.
                double flash = StrictMath.exp(-(elapsed - hit.tick()) / 5.0D);
                trail = Math.max(trail, 0.55D + 0.45D * flash);
                // A pin counts as winning if any ball that struck it ends in a WIN-or-better
                // pocket, even before that ball lands.
                if (PlinkoGame.kindOf(PlinkoGame.quarters(balls[hit.ball()].pocket())).ordinal()
                        >= PlinkoGame.Kind.WIN.ordinal()) winning = true;
            }
            // Before the result the pins show only their strikes over the standing level.
            if (since < 0) return Math.max(base, trail);

            switch (kind) {
                case JACKPOT: {
                    // A checkerboard by row that swaps every 3 ticks; winning pins stay fully lit.
                    boolean on = ((row + (int) Math.floor(since / 3.0D)) & 1) == 0;
                    return winning ? 1.0D : on ? 1.0D : 0.35D;
                }
                case BIG:
                case WIN: {
                    // A wave running up the board from the bottom row, a row at a time
                    double period = kind == PlinkoGame.Kind.BIG ? 22.0D : 30.0D;
                    // The wave sweeps from -1.5 to 9.5 rows above the bottom each period. For WIN
                    // at since = 15: 0.5·11 - 1.5 = 4, so row 3 is fully lit.
                    double wave = (since % period) / period * 11.0D - 1.5D;
                    // A row lights linearly within 1.3 rows of the wave's centre.
                    double band = Math.max(0.0D, 1.0D - Math.abs((PlinkoGame.ROWS - 1 - row) - wave) / 1.3D);
                    // Winning pins blink between 1 and 0.6 every 4 ticks; other pins add nothing
                    // here.
                    double blink = winning ? (((int) Math.floor(since / 4.0D) & 1) == 0 ? 1.0D : 0.6D) : 0.0D;
                    return Math.max(base, Math.max(0.3D + 0.7D * band, Math.max(blink, trail * 0.8D)));
                }
                default: {
                    // A loss is not a celebration: the pins struck fade back
                    // to the standing level.
                    double fade = Math.max(0.0D, 1.0D - since / 16.0D);
                    return Math.max(base, base + (trail - base) * fade);
                }
            }
        }

        /**
         * The intensity of the perimeter bulb at {@code bulb}, for this tick.
         *
         * <p>The chase runs from the very first tick of the drop (see
         * {@link PlinkoLights#chasePlace}).
         *
         * @param bulb    index of the bulb
         * @param elapsed ticks since the run began (fractional)
         */
        public double bulb(int bulb, double elapsed) {
            double since = elapsed - resultTick;
            int place = PlinkoLights.chasePlace(bulb);
            if (since < 0) {
                // Before the result every third bulb is lit, and the pattern shifts one place
                // every 2 ticks.
                return Math.floorMod(place - (int) Math.floor(elapsed / 2.0D), 3) == 0
                        ? 1.0D : 0.3D;
            }
            return switch (kind) {
                // Alternating in step with the matrix
                case JACKPOT -> ((int) Math.floor(since / 3.0D) + place & 1) == 0
                        ? 1.0D : 0.25D;
                // All bulbs flash together, 5 ticks on and 5 off.
                case BIG, WIN -> ((int) Math.floor(since / 5.0D) & 1) == 0
                        ? 1.0D : 0.3D;
                // Otherwise the chase carries on at one step every 5 ticks, timed from the start
                // of the run.
                default -> Math.floorMod(place - (int) Math.floor(elapsed / 5.0D), 3) == 0
                        ? 1.0D : 0.3D;
            };
        }

        /**
         * The intensity of a pocket's lip.
         *
         * @param pocket  index of the pocket (0..8)
         * @param elapsed ticks since the run began (fractional)
         */
        public double pocket(int pocket, double elapsed) {
            double glow = 0.0D;
            for (Ball b : balls) {
                // Only balls in this pocket that have already landed light it.
                if (b.pocket() != pocket || elapsed < b.landTick()) continue;
                double flash = StrictMath.exp(-(elapsed - b.landTick()) / 6.0D);
                glow = Math.max(glow, 0.45D + 0.55D * flash);
            }
            // A pocket no ball has reached stays dark, even after the result.
            if (glow == 0.0D) return 0.0D;

            double since = elapsed - resultTick;
            if (since < 0) return glow;

            int quarters = PlinkoGame.quarters(pocket);
            int span = CELEBRATION[kind.ordinal()];
            // Pockets paying WIN or better blink between 1 and 0.45 every 4 ticks. The others fade
            // linearly over the band's celebration: half-way after 55 ticks of a 110-tick JACKPOT.
            return PlinkoGame.kindOf(quarters).ordinal() >= PlinkoGame.Kind.WIN.ordinal()
                        ? (((int) Math.floor(since / 4.0D) & 1) == 0 ? 1.0D : 0.45D)
                        : glow * Math.max(0.0D, 1.0D - since / Math.max(1.0D, span));
        }

    }

}
