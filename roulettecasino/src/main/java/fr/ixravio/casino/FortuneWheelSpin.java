package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Deterministic, pure-math animation and sound plan for the fortune-wheel spin.
 *
 * <p>Positions are measured in segments and time in ticks. Every random choice comes from the
 * spin's seed, so every client that knows the seed computes the same plan.
 */
public final class FortuneWheelSpin {
    /** Number of segments on the wheel. */
    public static final int SEGMENTS = 16;
    /** Lamps encircling the wheel. */
    public static final int BULBS = 16;
    /** One segment, in degrees (22.5°). */
    public static final double DEGREES = 360.0 / SEGMENTS;
    /** Ticks before the wheel starts moving. */
    public static final int START = 4;
    /** Length of the acceleration ramp, in ticks. */
    public static final int ACCEL = 16;
    /** Cruise speed, in segments per tick. */
    public static final double SPEED = 1.05;
    private static final int CRUISE = 16;
    private static final int JITTER = 6;
    /** Shortest braking distance, in segments. */
    public static final double MIN_BRAKE = 64.0;
    private static final double POWER_MIN = 2.2;
    private static final double POWER_MAX = 2.7;
    /** Residual fraction of the braking curve that is cut off at the landing. */
    private static final double EPSILON = 0.0003;

    /** Recoil of the resting wheel after the stop (plain data, applied by each renderer). */
    public static final double RECOIL = 0.06;
    public static final int RECOIL_TICKS = 12;

    /** Above this speed (segments/tick) no click cues are emitted. */
    public static final double CLICK_SPEED = 0.6;

    /** Ticks between the stop and the result reveal. */
    public static final int RESULT_DELAY = 8;

    /** Result hold, by result kind. */
    private static final int[] CELEBRATION = {24, 30, 32, 56, 110};

    /** Ready lockout, by result kind. */
    private static final int[] READY = {0, 0, 0, 10, 40};

    /** Length of the last lamp wave, by result kind. */
    public static final int[] LAST_BURST = {0, 0, 0, 8, 35};

    /** Flapper angle a passing tooth pushes it to at most. */
    public static final double FLAP_MAX = 30.0;

    /** The flapper cannot swing past this angle. */
    public static final double FLAP_LIMIT = 36.0;

    /** Fraction of a segment during which a tooth pushes the flapper. */
    private static final double CONTACT = 0.32;

    /** Free-swing period and damping ratio of the flapper. */
    private static final double FLAP_PERIOD = 4.4;
    private static final double FLAP_ZETA = 0.17;

    /** Angular velocity added to the flapper once the wheel stops. */
    private static final double FLAP_KICK = 14.0;

    /** Flapper simulation step. */
    private static final double FLAP_STEP = 0.05;

    /** Time simulated after the stop. */
    private static final double FLAP_TAIL = 30.0;

    private FortuneWheelSpin() {}

    /** Resting turn for a segment: exactly {@code -segment}, wrapped into the wheel. */
    public static double restTurn(int segment) {
        // Wraps first, then negates, so the result is always 0, -1, …, -15 (segment 3 gives -3;
        // segment -1 gives -15). Every resting position is a whole number.
        return -Math.floorMod(segment, SEGMENTS);
    }

    /** The deterministic choices of one spin; identical on every client that knows the seed. */
    private static final class Rng {
        private long state;

        Rng(long seed) {
            state = seed;
        }

        /** splitmix64. */
        long nextLong() {
            // The state advances by a fixed increment on every call, so the sequence depends only
            // on the seed and how many draws came before.
            long z = state += 0x9E3779B97F4A7C15L;
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }

        /** Uniform in [0, 1). */
        double next() {
            // Keeps the top 53 bits, each step being 2^-53, so the value is an exact double below
            // 1.
            return (nextLong() >>> 11) * 0x1.0p-53;
        }

        /** Uniform in [0, bound). */
        int below(int bound) {
            // Stays below bound because next() never reaches 1. Example: below(7) returns 0..6.
            return (int) (next() * bound);
        }
    }

    /** Which sound a cue plays. The renderer maps these to its own SoundEvents. */
    public enum Sound {
        /** Start of the spin. */
        SPIN,
        /** Motor bed under the clicks. */
        WHIRR,
        /** A segment passes the flapper. */
        CLICK,
        /** The wheel stops. */
        STOP
    }

    /** A sound cue on the wheel's single tick timeline. */
    public record Cue(int tick, Sound sound, float volume, float pitch) {}

    /** Clamped smoothstep, the easing of the acceleration ramp. */
    private static double smooth(double t) {
        double x = Math.max(0, Math.min(1, t));
        return x * x * (3 - 2 * x);
    }

    /** Damped rebound of the resting wheel, in segments, {@code dt} ticks after the stop. */
    private static double recoil(double dt) {
        // Outside (0, RECOIL_TICKS) the offset is exactly 0, so the wheel rests exactly on
        // finalTurn.
        if (dt <= 0 || dt >= RECOIL_TICKS) return 0;
        // The time constant is 2.4 ticks and the swing period 4.6 ticks. At dt = 12 the decay is
        // e^-5 ≈ 0.007, so cutting the recoil off there barely jumps.
        double decay = StrictMath.exp(-dt / (RECOIL_TICKS / 5.0));
        return -RECOIL * decay * StrictMath.sin(2 * Math.PI * dt / 4.6);
    }

    /** Plans a spin from segment {@code from} to segment {@code stop}, both wrapped into the wheel. */
    public static Plan plan(int from, int stop, long seed) {
        // Both ends are wrapped here, so a Plan never holds an out-of-range segment.
        return new Plan(Math.floorMod(from, SEGMENTS), Math.floorMod(stop, SEGMENTS), seed);
    }

    /** The full plan of one spin: motion, sound cues, flapper and lamps. */
    public static final class Plan {
        private final int from;
        private final int stop;
        private final long seed;
        private final FortuneWheelGame.Result result;
        private final int cruise;
        private final double power;
        private final double x0;
        private final double tb;
        private final double xb;
        private final double distance;
        private final double brakeTime;
        private final double land;
        private final double finalTurn;
        private final List<Cue> cues;
        private final int resultTick;
        private final int endTick;

        private Plan(int from, int stop, long seed) {
            this.from = from;
            this.stop = stop;
            this.seed = seed;
            result = FortuneWheelGame.evaluate(stop);
            var rng = new Rng(seed);
            // Draw order is part of the plan: cruise first, then power. Reordering or adding draws
            // changes every client's spin for the same seed. Cruise is 16..22 ticks.
            cruise = CRUISE + rng.below(JITTER + 1);
            power = POWER_MIN + (POWER_MAX - POWER_MIN) * rng.next();
            x0 = restTurn(from);
            tb = (double) START + ACCEL + cruise;
            // The ramp covers 0.5 · ACCEL · SPEED = 8.4 segments, then cruise adds 1.05 per tick.
            // Example: cruise 18 gives xb = x0 + 8.4 + 18.9 = x0 + 27.3.
            xb = x0 + 0.5 * ACCEL * SPEED + cruise * SPEED;
            double aim = restTurn(stop);
            // Java's % keeps the dividend's sign, hence the correction below. beyond ends in [0,
            // 16), so xb + distance lands on aim modulo the wheel.
            double beyond = (aim - (xb + MIN_BRAKE)) % SEGMENTS;
            if (beyond < 0) beyond += SEGMENTS;
            // distance lies in [64, 80) segments.
            distance = MIN_BRAKE + beyond;
            // Chosen so the braking curve starts at exactly SPEED, with no speed jump at tb.
            // Example: distance 70 and power 2.5 give about 166.7 ticks.
            brakeTime = (distance * power) / (SPEED * (1 - EPSILON));
            // Landing is where (1 - u)^power = EPSILON. There the braking formula reaches exactly
            // xb + distance, because it divides by (1 - EPSILON).
            land = tb + brakeTime * (1 - StrictMath.pow(EPSILON, 1.0 / power));
            // xb + distance is a whole number up to rounding drift, and rint removes that drift.
            // finalTurn is congruent to restTurn(stop) modulo 16.
            finalTurn = Math.rint(xb + distance);
            resultTick = (int) Math.ceil(land) + RESULT_DELAY;
            // The kind arrays are indexed by Kind ordinal and must list every kind in declaration
            // order.
            endTick = resultTick + CELEBRATION[result.kind().ordinal()];
            // Must run last, because the cues read land, finalTurn and the motion law.
            cues = Collections.unmodifiableList(makeCues());
        }

        /** Wheel position in segments, {@code elapsed} ticks after the start. */
        public double turn(double elapsed) {
            if (elapsed <= START) return x0;
            if (elapsed < START + ACCEL) {
                double x = (elapsed - START) / ACCEL;
                // The derivative of x³ - x⁴/2 is SPEED · smooth(x), matching speed(). At x = 1 the
                // position is x0 + 0.5 · ACCEL · SPEED, where the cruise segment starts.
                return x0 + ACCEL * SPEED * (x * x * x - 0.5 * x * x * x * x);
            }
            if (elapsed < tb) return x0 + 0.5 * ACCEL * SPEED + SPEED * (elapsed - START - ACCEL);
            if (elapsed < land) {
                double u = (elapsed - tb) / brakeTime;
                return xb + distance * (1 - StrictMath.pow(1 - u, power)) / (1 - EPSILON);
            }
            // Past the landing the position is finalTurn plus recoil, and speed() reports 0 there.
            return finalTurn + recoil(elapsed - land);
        }

        /** Speed in segments per tick ({@code >= 0}). */
        public double speed(double elapsed) {
            if (elapsed <= START || elapsed >= land) return 0;
            if (elapsed < START + ACCEL) return SPEED * smooth((elapsed - START) / ACCEL);
            if (elapsed < tb) return SPEED;
            // The derivative of the braking curve, ignoring the tiny 1/(1 - EPSILON) factor.
            return SPEED * StrictMath.pow(1 - (elapsed - tb) / brakeTime, power - 1);
        }

        /** The wheel angle for a renderer reading degrees. */
        public double angle(double elapsed) {
            return turn(elapsed) * DEGREES;
        }

        public int from() {
            return from;
        }

        public int stop() {
            return stop;
        }

        public long seed() {
            return seed;
        }

        public FortuneWheelGame.Result result() {
            return result;
        }

        /** Landing tick on the timeline. */
        public int landTick() {
            return (int) Math.ceil(land);
        }

        /** Whether playback at {@code elapsed} ticks has reached the landing. */
        public boolean landed(double elapsed) {
            return elapsed >= land;
        }

        /** The tick at which the result becomes visible. */
        public int resultTick() {
            return resultTick;
        }

        /** End of the celebration. */
        public int endTick() {
            return endTick;
        }

        /** Ready lockout; equals {@link #resultTick()} for kinds without a lockout. */
        public int readyTick() {
            return resultTick + READY[result.kind().ordinal()];
        }

        /** Length of this spin's celebration. */
        public int celebration() {
            return CELEBRATION[result.kind().ordinal()];
        }

        /** The sound timeline, sorted by tick. */
        public List<Cue> cues() {
            return cues;
        }

        /** The elapsed time at which the wheel first reaches the absolute (un-wrapped) {@code x} turn. */
        private double timeOf(double x) {
            // turn() never decreases on [START, land], so bisection finds the first crossing. 48
            // halvings of about 200 ticks leave under 1e-12 of error. A target beyond finalTurn
            // converges to land.
            double lo = START, hi = land;
            for (int i = 0; i < 48; i++) {
                double mid = 0.5 * (lo + hi);
                if (turn(mid) < x) lo = mid;
                else hi = mid;
            }
            return 0.5 * (lo + hi);
        }

        private List<Cue> makeCues() {
            var out = new ArrayList<Cue>();
            out.add(new Cue(0, Sound.SPIN, 1f, 1f));

            // The motor bed: every 7 ticks until the wheel has slowed down in the braking stretch.
            int tick = 6, n = 0;
            // Motor cues start at tick 6 and stop 4 ticks before the landing. The speed test
            // applies only after the ramp, whose start is also slow.
            while (tick < land - 4) {
                double v = speed(tick);
                if (tick > START + ACCEL && v < 0.48) break;
                // Pitch alternates ×1.0 and ×0.97 and rises with speed, from 0.62 at rest to 1.04
                // at cruise.
                out.add(new Cue(tick, Sound.WHIRR, 0.5f,
                        (float) ((n % 2 == 0 ? 1.0 : 0.97) * (0.62 + 0.42 * Math.min(1, v / SPEED)))));
                tick += 7;
                n++;
            }

            // One click per segment boundary passing the flapper, once the wheel is slow enough.
            double mechanicalFrom = x0 - 0.5;
            for (long m = (long) Math.floor(mechanicalFrom) + 1; m + 0.5 < finalTurn - 1e-9; m++) {
                double t = timeOf(m + 0.5);
                double v = speed(t);
                // Volume runs from 0.34 at CLICK_SPEED to 0.60 near rest. floorMod keeps the
                // 0.92/0.97/1.02 pitch cycle steady for negative m.
                if (v > CLICK_SPEED) continue;
                float volume = (float) (0.34 + 0.26 * (1 - v / CLICK_SPEED));
                out.add(new Cue((int) Math.round(t), Sound.CLICK, volume, 0.92f + 0.05f * Math.floorMod(m, 3)));
            }

            out.add(new Cue((int) Math.ceil(land), Sound.STOP, 0.9f, 1f));
            // Equal ticks sort by enum declaration order: SPIN, WHIRR, CLICK, STOP. The sort is
            // stable, so equal cues keep insertion order.
            out.sort((a, b) -> a.tick() != b.tick() ? Integer.compare(a.tick(), b.tick())
                    : a.sound().compareTo(b.sound()));
            return out;
        }

        // ----- the flapper ----------------------------------------------------------------------
        // A damped swinging tongue pushed down by each passing tooth while the wheel turns and
        // kicked once when it stops. Simulated once per plan and sampled afterwards.

        /**
         * The flapper angle at {@code elapsed} ticks, in degrees below horizontal, linearly
         * interpolated from the simulation samples.
         */
        public double flapper(double elapsed) {
            // The table is built lazily. Concurrent first calls may each simulate, but the
            // simulation is deterministic, so both tables are identical.
            var table = flap;
            if (table == null) flap = table = simulateFlapper();
            if (elapsed <= 0) return 0;
            double p = elapsed / FLAP_STEP;
            int i = (int) Math.floor(p);
            // After the simulated tail the flapper reads 0.
            if (i + 1 >= table.length) return 0;
            double f = p - i;
            return table[i] * (1 - f) + table[i + 1] * f;
        }

        private volatile double[] flap;

        /** Integrates the tongue against the finished motion law. */
        private double[] simulateFlapper() {
            // Covers land plus FLAP_TAIL, with 2 extra samples so table[i + 1] exists. Example:
            // land 200 gives 4602 samples.
            int n = (int) Math.ceil((land + FLAP_TAIL) / FLAP_STEP) + 2;
            double[] raw = new double[n];
            // w0 ≈ 1.43 rad/tick. k and c are the spring and damping terms of a damped oscillator
            // with ratio 0.17.
            double w0 = 2 * Math.PI / FLAP_PERIOD;
            double k = w0 * w0;
            double c = 2 * FLAP_ZETA * w0;
            double theta = 0;                 // degrees below horizontal
            double omega = 0;                 // angular velocity, + = downward
            boolean kicked = false;
            for (int i = 0; i < n; i++) {
                double t = i * FLAP_STEP;
                raw[i] = theta;
                double before = theta;
                // Velocity is updated before position with the new velocity, which keeps the
                // oscillation from gaining energy.
                omega += (-k * theta - c * omega) * FLAP_STEP;
                theta += omega * FLAP_STEP;
                if (Math.abs(theta) > FLAP_LIMIT) {
                    // clamp at the limit and bounce back with a quarter of the speed
                    theta = Math.copySign(FLAP_LIMIT, theta);
                    // Velocity reverses only while still moving outward, so a rebound already
                    // under way is not flipped back.
                    if (omega * theta > 0) omega *= -0.25;
                }
                if (t < land) {
                    // During the contact part of a segment the tooth pushes the tongue down.
                    double x = turn(t + FLAP_STEP) + 0.5;
                    double phase = x - Math.floor(x);
                    if (phase >= 1 - CONTACT && x > x0 + 0.5) {
                        // The push ramps from 0 at phase 0.68 to FLAP_MAX at the boundary, then
                        // releases.
                        double push = FLAP_MAX * (phase - (1 - CONTACT)) / CONTACT;
                        if (theta < push) {
                            theta = push;
                            // The tongue is given the tooth's velocity so it leaves the tooth
                            // moving.
                            omega = (push - before) / FLAP_STEP;
                        }
                    }
                } else if (!kicked) {
                    // One kick when the wheel stops.
                    kicked = true;
                    // The kick is applied once, at the first sample at or after land.
                    omega += FLAP_KICK;
                }
            }
            // Blend toward a moving average while the wheel is fast; the raw excursion shows
            // through as the wheel slows down.
            double[] sum = new double[n + 1];
            // Prefix sums give each window mean in constant time. The window is ±20 samples, one
            // tick each side, narrowed at the ends.
            for (int i = 0; i < n; i++) sum[i + 1] = sum[i] + raw[i];
            int half = (int) Math.round(1.0 / FLAP_STEP);
            double[] shown = new double[n];
            for (int i = 0; i < n; i++) {
                int lo = Math.max(0, i - half), hi = Math.min(n, i + half + 1);
                double filtered = (sum[hi] - sum[lo]) / (hi - lo);
                // Weight is 0 at or below speed 0.40 and fully filtered at 0.75 or above.
                double w = smooth((speed(i * FLAP_STEP) - 0.40) / 0.35);
                shown[i] = raw[i] * (1 - w) + filtered * w;
            }
            return shown;
        }

        // ----- the lamps ------------------------------------------------------------------------

        private boolean spinning(double elapsed) {
            // The chase runs from tick 0, so it also runs before the wheel moves.
            return elapsed >= 0 && elapsed < land;
        }

        private double sinceResult(double elapsed) {
            return elapsed - resultTick;
        }

        private boolean celebrating(double elapsed) {
            double s = sinceResult(elapsed);
            // Kinds ordered before WIN never celebrate.
            return s >= 0 && s < CELEBRATION[result.kind().ordinal()] && result.kind().ordinal() >= FortuneWheelGame.Kind.WIN.ordinal();
        }

        /** Brightness (1.0 lit, 0.22 dimmed) of {@code bulb} at {@code elapsed}. */
        public double bulb(int bulb, double elapsed) {
            if (spinning(elapsed)) {
                // Chase pattern: every fourth lamp lit, advancing one lamp every two segments.
                long hop = (long) Math.floor(turn(elapsed) / 2);
                return Math.floorMod(bulb - hop, 4) == 0 ? 1.0 : 0.22;
            }
            if (celebrating(elapsed)) {
                // A jackpot alternates neighbouring lamps every 3 ticks; other wins blink all
                // lamps every 4 ticks.
                int step = (int) Math.floor(sinceResult(elapsed) / (result.kind() == FortuneWheelGame.Kind.JACKPOT ? 3.0 : 4.0));
                if (result.kind() == FortuneWheelGame.Kind.JACKPOT) return (step + bulb) % 2 == 0 ? 1.0 : 0.22;
                return step % 2 == 0 ? 1.0 : 0.22;
            }
            return 1.0;
        }

        /** Brightness multiplier of the celebration flash. */
        public double flash(double elapsed) {
            if (!celebrating(elapsed)) return 1.0;
            return (int) Math.floor(sinceResult(elapsed) / 4.0) % 2 == 0 ? 1.0 : 0.62;
        }
    }
}
