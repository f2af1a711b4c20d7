package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The complete slot spin choreography. */
public final class SlotMachineSpin {
    /** Reel count. */
    public static final int REELS = 3;
    /** Faces per reel. */
    public static final int FACES = 8;

    /** Decoration bulbs on the cabinet. */
    public static final int BULBS = 15;
    /** Lever pull duration, ticks. */
    public static final int LEVER_DOWN = 8;
    /** Ticks the lever is held at the end of its pull. */
    public static final int LEVER_HOLD = 2;
    /** Lever ease-out return to the idle position, ticks. */
    public static final int LEVER_BACK = 16;
    /** Lever handle idle pitch, degrees. */
    public static final double LEVER_REST = -14;
    /** Lever handle pitch at the end of its pull, degrees. */
    public static final double LEVER_PULLED = 95;
    /** Tick at which each reel starts to accelerate. */
    public static final int[] START = {6, 8, 10};
    /** Reel acceleration toward cruise speed, ticks. */
    public static final int ACCEL = 6;
    /** Cruise speed between the accelerate and decelerate ramps. */
    public static final double SPEED = 0.85;
    /** Base cruise lengths per reel, extended by a seeded jitter. */
    private static final int[] CRUISE = {16, 30, 44};
    /**
     * Each reel's cruise gains 0 to JITTER ticks, drawn from the seeded generator.
     */
    private static final int JITTER = 4;
    /** Normal braking duration, ticks. */
    public static final int MIN_BRAKE = 8;
    /** Minimum spacing between neighbouring reel settle times. */
    public static final int GAP = 8;

    /**
     * Tease phases in ticks: slow from SPEED to the crawl speed, crawl, then brake to rest. The
     * values fixed and perSpeed in build are derived from these three and SPEED, so they must
     * change together.
     */
    private static final int TEASE_DECEL = 6;
    private static final int TEASE_CRAWL = 20;
    private static final int TEASE_BRAKE = 6;
    /** Minimum tease crawl speed. */
    public static final double TEASE_MIN_SPEED = 0.20;
    /** Backstop bounce magnitude in symbols, and its duration in ticks. */
    public static final double RECOIL = 0.10;
    public static final int RECOIL_TICKS = 12;
    /** Last faces before the stop that produce click cues on a normal reel. */
    private static final int CLICK_FACES = 6;

    /** Hold after the third reel settles and before the result is revealed. */
    public static final int RESULT_DELAY = 10;
    /** Celebration duration per outcome kind, ticks. */
    private static final int[] CELEBRATION = {24, 30, 44, 60, 96};
    /** Delay from result reveal to releasing the menu, per kind. */
    private static final int[] READY = {0, 0, 8, 16, 40};
    /** End-of-spin coin burst duration per kind, ticks. */
    public static final int[] LAST_BURST = {0, 0, 8, 14, 35};

    private SlotMachineSpin() {
    }

    /** SplitMix64 generator for deterministic cruise jitter. */
    private static final class Rng {
        private long state;

        Rng(long seed) {
            state = seed;
        }

        long nextLong() {
            // A SplitMix64 step that relies on long multiplication wrapping modulo 2^64. The same
            // seed always yields the same sequence.
            long z = state += 0x9E3779B97F4A7C15L;
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }

        /** Uniform in [0, 1). */
        double next() {
            // The top 53 bits scaled by 2^-53 fill a double's mantissa exactly, so the result
            // never reaches 1.
            return (nextLong() >>> 11) * 0x1.0p-53;
        }

        /** Uniform in [0, n). */
        int below(int n) {
            // n must be positive. The result lies in 0..n-1.
            return (int) (next() * n);
        }
    }

    public enum Sound {LEVER, WHIRR, CLICK, STOP}

    /** A scheduled sound: played at {@code tick} client ticks after the spin begins. */
    public record Cue(int tick, Sound sound, int reel, float volume, float pitch) {}

    /** One reel's piecewise-constant-acceleration velocity profile. */
    private static final class Reel {
        /**
         * The capacity is 8 segments. build adds at most five, and add does not check bounds.
         */
        final double[] t0 = new double[8];
        final double[] turn0 = new double[8];
        final double[] v0 = new double[8];
        final double[] acc = new double[8];
        int count;
        /** Exact time and turn at which the reel is grid-aligned at rest. */
        double land;
        double finalTurn;

        private double t;
        private double turn;
        private double v;

        Reel(double start, double from) {
            t = start;
            turn = from;
            t0[0] = start;
            turn0[0] = from;
        }

        /**
         * Appends a constant-acceleration segment from the current state, then advances time, turn
         * and velocity to its end.
         */
        void add(double duration, double a) {
            t0[count] = t;
            turn0[count] = turn;
            v0[count] = v;
            acc[count] = a;
            count++;
            turn += v * duration + 0.5 * a * duration * duration;
            v += a * duration;
            t += duration;
        }

        /** Declares the current point grid-aligned and at rest. */
        void finish() {
            land = t;
            // Rounding removes floating-point drift. build chooses distances so the end turn is
            // already an integer congruent to the stop face modulo FACES.
            finalTurn = Math.rint(turn);
        }

        /** Reel turn position at elapsed {@code e} ticks, including the recoil after landing. */
        double turnAt(double e) {
            if (e <= t0[0]) return turn0[0];
            if (e >= land) return finalTurn + recoil(e - land);
            // Walks back to the last segment starting at or before e.
            int i = count - 1;
            while (e < t0[i]) i--;
            double dt = e - t0[i];
            return turn0[i] + v0[i] * dt + 0.5 * acc[i] * dt * dt;
        }

        double speedAt(double e) {
            if (e <= t0[0] || e >= land) return 0;
            int i = count - 1;
            while (e < t0[i]) i--;
            return v0[i] + acc[i] * (e - t0[i]);
        }
    }

    /** Damped backstop bounce after settling. */
    private static double recoil(double dt) {
        if (dt <= 0 || dt >= RECOIL_TICKS) return 0;
        // A damped sine of amplitude RECOIL, with a period of 4.5 ticks and a decay constant of
        // 2.2 ticks. It is zero outside (0, RECOIL_TICKS). StrictMath keeps the curve identical on
        // every platform.
        return -RECOIL * StrictMath.exp(-dt / 2.2) * StrictMath.sin(2.0 * Math.PI * dt / 4.5);
    }

    /** Forward cyclic distance from a continuous reel position to a target face. */
    private static double align(double x, int face) {
        // Java's % keeps the dividend's sign, so negative results are wrapped. For face 2 from
        // x=5.3, the remainder is -3.3 and the result is 4.7.
        double m = (face - x) % FACES;
        return m < 0 ? m + FACES : m;
    }

    private static Reel build(int k, int from, int stop, int cruise, boolean tease) {
        Reel r = new Reel(START[k], from);
        r.add(ACCEL, SPEED / ACCEL);
        r.add(cruise, 0);
        if (!tease) {
            // A linear brake from SPEED covers SPEED*duration/2. The minimum 8-tick brake covers
            // 3.4 turns, and the distance to the stop face is added on top. The brake therefore
            // lasts from 8 to under 26.9 ticks.
            double shortest = MIN_BRAKE * SPEED / 2, distance = shortest + align(r.turn + shortest, stop);
            double duration = 2 * distance / SPEED;
            r.add(duration, -SPEED / duration);
        } else {
            // Tease distance is 3*SPEED + 26*w for crawl speed w: 3 from the 6-tick slowdown, 20
            // from the crawl and 3 from the brake. The minimum crawl of 0.20 covers 7.75 turns,
            // and alignment raises w to below about 0.51.
            double fixed = 2.55, perSpeed = 26.0;
            double shortest = fixed + TEASE_MIN_SPEED * perSpeed;
            double distance = shortest + align(r.turn + shortest, stop);
            double w = (distance - fixed) / perSpeed;
            r.add(TEASE_DECEL, (w - SPEED) / TEASE_DECEL);
            r.add(TEASE_CRAWL, 0);
            r.add(TEASE_BRAKE, -w / TEASE_BRAKE);
        }
        r.finish();
        return r;
    }

    /** Builds the deterministic animation plan for a server roll. */
    public static Plan plan(int[] from, int[] stops, long seed) {
        return new Plan(from.clone(), stops.clone(), seed);
    }

    /** One complete spin choreography, fully determined before its first tick. */
    public static final class Plan {
        private final int[] from;
        private final int[] stops;
        private final long seed;
        private final boolean tease;
        private final Reel[] reels = new Reel[REELS];
        private final SlotMachineGame.Result result;
        private final List<Cue> cues;
        private final int resultTick;
        private final int endTick;

        private Plan(int[] from, int[] stops, long seed) {
            this.from = from;
            this.stops = stops;
            this.seed = seed;
            result = SlotMachineGame.evaluate(stops);
            // The last reel is slowed when reels 0 and 1 show the same symbol.
            tease = SlotMachineGame.symbol(0, stops[0]) == SlotMachineGame.symbol(1, stops[1]);
            Rng rng = new Rng(seed);
            // Each reel must land at least GAP ticks after the previous one. Cruise grows one tick
            // at a time until it does. The far-negative start leaves reel 0 unconstrained.
            double previousLand = -1e9;
            for (int k = 0; k < REELS; k++) {
                // There is one draw per reel, in reel order, so a seed always yields the same
                // cruise lengths.
                int cruise = CRUISE[k] + rng.below(JITTER + 1);
                boolean slow = tease && k == REELS - 1;
                // floorMod maps any index, including negative ones, into 0..FACES-1.
                Reel r = build(k, Math.floorMod(from[k], FACES), Math.floorMod(stops[k], FACES), cruise, slow);
                while (r.land < previousLand + GAP) r = build(k, Math.floorMod(from[k], FACES), Math.floorMod(stops[k], FACES), ++cruise, slow);
                reels[k] = r;
                previousLand = r.land;
            }
            // The GAP rule makes the last reel the last to land.
            resultTick = (int) Math.ceil(reels[REELS - 1].land) + RESULT_DELAY;
            // CELEBRATION, READY and LAST_BURST are indexed by Kind ordinal and need one entry per
            // kind in declaration order.
            endTick = resultTick + CELEBRATION[result.kind().ordinal()];
            cues = Collections.unmodifiableList(makeCues());
        }

        private List<Cue> makeCues() {
            List<Cue> out = new ArrayList<>();
            out.add(new Cue(0, Sound.LEVER, -1, 1.0F, 1.0F));
            // Whirr cues play every 7 ticks from tick 8 with alternating pitch. They stop 12 ticks
            // before the last reel lands.
            int whirrEnd = (int) Math.floor(reels[REELS - 1].land) - 12, tick = START[0] + 2, n = 0;
            while (tick < whirrEnd) {
                out.add(new Cue(tick, Sound.WHIRR, -1, 0.5F, n % 2 == 0 ? 1.0F : 0.96F));
                tick += 7;
                n++;
            }
            for (int k = 0; k < REELS; k++) {
                Reel r = reels[k];
                boolean slow = tease && k == REELS - 1;
                // Clicks come only from segments after acceleration and cruise, at each integer
                // turn crossed.
                for (int i = 2; i < r.count; i++) {
                    double duration = (i + 1 < r.count ? r.t0[i + 1] : r.land) - r.t0[i];
                    double turnEnd = r.turn0[i] + r.v0[i] * duration + 0.5 * r.acc[i] * duration * duration;
                    // The epsilon excludes the final integer, which gets the STOP cue instead.
                    for (long m = (long) Math.floor(r.turn0[i]) + 1; m < turnEnd - 1e-6; m++) {
                        // A normal reel clicks only for the five faces before its final turn. The
                        // tease reel clicks at every face crossed while slowing.
                        if (!slow && m <= r.finalTurn - CLICK_FACES) continue;
                        double dt;
                        // Solves turn0 + v0*dt + acc*dt²/2 = m for dt. max(0, …) guards against a
                        // slightly negative discriminant near rest.
                        if (Math.abs(r.acc[i]) < 1e-12) dt = (m - r.turn0[i]) / r.v0[i];
                        else dt = (-r.v0[i] + Math.sqrt(Math.max(0, r.v0[i] * r.v0[i] + 2 * r.acc[i] * (m - r.turn0[i])))) / r.acc[i];
                        out.add(new Cue((int) Math.round(r.t0[i] + dt), Sound.CLICK, k, 0.42F, 0.88F + 0.10F * k + 0.03F * (m % 3)));
                    }
                }
                out.add(new Cue((int) Math.ceil(r.land), Sound.STOP, k, 0.9F, 0.94F + 0.05F * k));
            }
            // Ties sort by the Sound declaration order, then by reel, so the cue order is fully
            // determined.
            out.sort((a, b) -> a.tick() != b.tick() ? Integer.compare(a.tick(), b.tick())
                    : a.sound() != b.sound() ? a.sound().compareTo(b.sound()) : Integer.compare(a.reel(), b.reel()));
            return out;
        }

        /** @return the starting reel faces. */
        public int[] from() {
            // Returns a copy, so callers cannot alter the plan.
            return from.clone();
        }

        /** @return the settled target faces. */
        public int[] stops() {
            return stops.clone();
        }

        /** @return the seed. */
        public long seed() {
            return seed;
        }

        /** @return the evaluated result. */
        public SlotMachineGame.Result result() {
            return result;
        }

        /** @return whether the first two reels show the same symbol, slowing the last reel. */
        public boolean tease() {
            return tease;
        }

        public List<Cue> cues() {
            return cues;
        }

        /** Continuous reel turn at {@code elapsed} ticks since the spin began. */
        public double turn(int reel, double elapsed) {
            return reels[reel].turnAt(elapsed);
        }

        /** Instantaneous reel speed. */
        public double speed(int reel, double elapsed) {
            return reels[reel].speedAt(elapsed);
        }

        /** Tick (since spin start) at which the reel settles perfectly aligned. */
        public int landTick(int reel) {
            return (int) Math.ceil(reels[reel].land);
        }

        /** Whether the reel is grid-aligned at rest at {@code elapsed}. */
        public boolean landed(int reel, double elapsed) {
            return elapsed >= reels[reel].land;
        }

        /** Tick since spin start at which the result is revealed. */
        public int resultTick() {
            return resultTick;
        }

        /** Tick since spin start at which the celebration ends. */
        public int endTick() {
            return endTick;
        }

        /** Tick at which the menu releases. */
        public int readyTick() {
            return resultTick + READY[result.kind().ordinal()];
        }

        /** Celebration duration in ticks for this plan's outcome kind. */
        public int celebration() {
            return CELEBRATION[result.kind().ordinal()];
        }

        /** Lever handle pitch in degrees. */
        public double lever(double elapsed) {
            final double rest = LEVER_REST, down = LEVER_PULLED;
            if (elapsed <= 0) return rest;
            if (elapsed < LEVER_DOWN) {
                // A smoothstep pull. At elapsed 4, x=0.5 gives -14 + 109*0.5 = 40.5 degrees. The
                // full cycle lasts 26 ticks.
                double x = elapsed / LEVER_DOWN;
                return rest + (down - rest) * x * x * (3 - 2 * x);
            }
            if (elapsed < LEVER_DOWN + LEVER_HOLD) return down;
            double x = (elapsed - LEVER_DOWN - LEVER_HOLD) / LEVER_BACK;
            if (x >= 1) return rest;
            // A cubic ease-out, fast at first and slowing into rest.
            double y = 1 - (1 - x) * (1 - x) * (1 - x);
            return down + (rest - down) * y;
        }

        private boolean spinning(double elapsed) {
            // Spinning ends when the last reel lands, before its recoil finishes.
            return elapsed >= 0 && elapsed < reels[REELS - 1].land;
        }

        private double sinceResult(double elapsed) {
            return elapsed - resultTick;
        }

        private boolean celebrating(double elapsed) {
            double s = sinceResult(elapsed);
            // Only kinds declared at or after WIN celebrate, which depends on Kind's declaration
            // order.
            return s >= 0 && s < CELEBRATION[result.kind().ordinal()]
                    && result.kind().ordinal() >= SlotMachineGame.Kind.WIN.ordinal();
        }

        /** Lamp brightness. */
        public double lamp(double elapsed) {
            // Blinks 4 ticks bright and 4 dim while spinning.
            if (spinning(elapsed)) return (int) Math.floor(elapsed / 4) % 2 == 0 ? 1.0 : 0.4;
            if (celebrating(elapsed)) {
                // Jackpot blinks twice as fast.
                int period = result.kind() == SlotMachineGame.Kind.JACKPOT ? 2 : 4;
                return (int) Math.floor(sinceResult(elapsed) / period) % 2 == 0 ? 1.0 : 0.3;
            }
            return 1.0;
        }

        /** Decoration bulb brightness of bulb {@code i}. */
        public double bulb(int i, double elapsed) {
            // A chase in which every third bulb is lit, shifting every 2 ticks.
            if (spinning(elapsed)) return ((int) Math.floor(elapsed / 2) + i) % 3 == 0 ? 1.0 : 0.22;
            if (celebrating(elapsed)) {
                int step = (int) Math.floor(sinceResult(elapsed) / (result.kind() == SlotMachineGame.Kind.JACKPOT ? 3 : 4));
                // Jackpot alternates neighbouring bulbs every 3 ticks. Other wins blink all bulbs
                // together every 4 ticks.
                if (result.kind() == SlotMachineGame.Kind.JACKPOT) return (step + i) % 2 == 0 ? 1.0 : 0.22;
                return step % 2 == 0 ? 1.0 : 0.22;
            }
            return 1.0;
        }

        /** Flash brightness during the celebration; 1.0 otherwise. */
        public double flash(double elapsed) {
            if (!celebrating(elapsed)) return 1.0;
            return (int) Math.floor(sinceResult(elapsed) / 4) % 2 == 0 ? 1.0 : 0.62;
        }
    }
}
