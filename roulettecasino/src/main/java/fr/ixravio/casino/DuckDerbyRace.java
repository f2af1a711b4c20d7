package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Deterministic plan of a four-lane duck race, computed from the winner and a seed. Each lane follows its own progress table; one of three stories is drawn per race and the best scoring of several candidates is kept. */
public final class DuckDerbyRace {
    public static final int LANES = 4;
    public static final int GATE_START = 6, GATE_TICKS = 10, GO = 24;
    public static final int RACE = 116;
    public static final int RESULT_DELAY = 14, HOLD = 44, RETURN = 36, GATE_CLOSE = 10;
    /** Resolution of the progress tables. */
    private static final int SAMPLES = 480;
    /** Candidate races drawn per plan; the best scoring one is kept. */
    private static final int ATTEMPTS = 48;
    /** Ticks at final pace that the glide past the line covers, before its cap. */
    private static final double COAST_TICKS = 5.0;
    /** Race stories: late comeback of the winner, winner leading, photo finish. */
    private static final int COMEBACK = 0, FRONT_RUNNER = 1, PHOTO_FINISH = 2;
    /** Distance of one waddle cycle; pose() derives the pitch phase from it. */
    public static final double STRIDE_PX = 6.5;
    /** Largest waddle pitch. */
    public static final double PITCH_MAX = 0.30;
    /** Pace at which the waddle reaches its full pitch. */
    public static final double FULL_PACE_PX = 0.26;

    private DuckDerbyRace() {}

    /** Small deterministic SplitMix64 generator. */
    private static final class Rng {
        private long state;
        Rng(long seed) { this.state = seed; }
        long nextLong() {
            // SplitMix64 step: same seed, same sequence.
            long z = state += -7046029254386353131L;
            z = (z ^ z >>> 30) * -4658895280553007687L;
            z = (z ^ z >>> 27) * -7723592293110705685L;
            return z ^ z >>> 31;
        }
        /**
         * The top 53 bits give a double in [0, 1); below(bound) is then in [0, bound).
         */
        double next() { return (nextLong() >>> 11) * 0x1.0p-53; }
        double range(double min, double max) { return min + (max - min) * next(); }
        int below(int bound) { return (int) (next() * bound); }
    }

    /**
     * Clamped smoothstep: 0 below 0, 1 above 1, smooth(0.5) = 0.5.
     */
    private static double smooth(double t) { double c = Math.max(0, Math.min(1, t)); return c * c * (3 - 2 * c); }

    /** A quack sound: derby tick, lane, volume and pitch. */
    public record Quack(int tick, int lane, float volume, float pitch) {}

    /** Pose of a duck in one frame. */
    public static final class Pose { public double z, pitch, lift; }

    public static final class Plan {
        private final int winner;
        private final long seed;
        private final int[] finish;
        /** Each row goes from 0 to 1: the walking fraction of each lane. */
        private final double[][] table;
        /** Glide length past the line and its decay time, per lane. */
        private final double[] coast, tau;
        private final int[] rank;
        private final List<Quack> quacks;

        private Plan(int winner, long seed, int[] finish, double[][] table, Rng quackRng) {
            this.winner = winner; this.seed = seed; this.finish = finish; this.table = table;
            coast = new double[LANES]; tau = new double[LANES]; rank = new int[LANES];
            for (int lane = 0; lane < LANES; lane++) {
                int place = 0;
                // Rank counts the lanes finishing strictly earlier; losers finish at least 5 ticks
                // after the winner and 4 apart, so ranks are 0 to 3 with no ties.
                for (int other = 0; other < LANES; other++) if (finish[other] < finish[lane]) place++;
                rank[lane] = place;
                // Past the line the duck glides on at its final pace and slows down exponentially; the glide is capped.
                double[] row = table[lane];
                // Last table step as progress per tick: a step of 0.003 over a finish of 116 gives
                // 0.003 * 480 / 116 ≈ 0.0124.
                double tailPace = (row[SAMPLES] - row[SAMPLES - 1]) * SAMPLES / finish[lane];
                double cap = 0.05434782608695652;
                coast[lane] = Math.min(cap, tailPace * COAST_TICKS);
                // tau = coast / pace makes the glide start at exactly the final pace. Pace is
                // always positive, so this never divides by zero.
                tau[lane] = coast[lane] / tailPace;
            }
            quacks = Collections.unmodifiableList(makeQuacks(quackRng));
        }

        public int winner() { return winner; }
        public long seed() { return seed; }
        public int rank(int lane) { return rank[lane]; }

        /** Derby-relative tick at which a lane crosses the finish line. */
        public int finishTick(int lane) { return GO + finish[lane]; }
        public int winnerFinishTick() { return finishTick(winner); }

        public int lastFinishTick() {
            int time = 0;
            for (int lane = 0; lane < LANES; lane++) time = Math.max(time, finish[lane]);
            return GO + time;
        }

        /** Tick at which the result is shown, RESULT_DELAY after the winner finishes. */
        public int resultTick() { return winnerFinishTick() + RESULT_DELAY; }
        /** Tick at which all ducks start walking back, HOLD after the last finish. */
        public int returnStartTick() { return lastFinishTick() + HOLD; }
        public int returnEndTick() { return returnStartTick() + RETURN; }
        /** Tick at which the gate has closed again. */
        public int endTick() { return returnEndTick() + GATE_CLOSE; }
        public List<Quack> quacks() { return quacks; }

        /** Fraction of the track covered after the given race ticks; past the line it glides a little beyond 1. */
        public double raceProgress(int lane, double elapsed) {
            if (elapsed <= 0) return 0;
            double time = finish[lane];
            if (elapsed < time) { // interpolate in the lane's table
                double position = elapsed / time * SAMPLES;
                // The index is capped at SAMPLES - 1 so that index + 1 stays inside the row.
                int index = Math.min(SAMPLES - 1, (int) position);
                double fraction = position - index;
                return table[lane][index] + (table[lane][index + 1] - table[lane][index]) * fraction;
            } // past the line: glide on and slow down exponentially
            // This gives exactly 1 at the finish tick, matching the end of the table.
            return 1 + coast[lane] * (1 - StrictMath.exp(-(elapsed - time) / tau[lane]));
        }

        /** Progress at a derby tick: the race, then after the hold the walk back to the gate. */
        public double progress(int lane, double elapsed) {
            int onReturn = returnStartTick();
            if (elapsed < onReturn) return raceProgress(lane, elapsed - GO);
            // Walk back from where the duck stood at the end of the hold.
            double pinned = raceProgress(lane, onReturn - GO);
            // Reaches 0 at returnEndTick and stays there, since smooth clamps.
            return pinned * (1 - smooth((elapsed - onReturn) / RETURN));
        }

        /** Progress per tick, by central difference. */
        public double pace(int lane, double elapsed) {
            double half = 0.5;
            return (progress(lane, elapsed + half) - progress(lane, elapsed - half)) / (2 * half);
        }

        /** How far the gate is open: it opens from GATE_START and closes once the ducks are back. */
        public double gate(double elapsed) {
            // The gate eases out when opening; at elapsed 11 it is half way in time and 0.75 open.
            double open = Math.max(0, Math.min(1, (elapsed - GATE_START) / GATE_TICKS));
            double close = Math.max(0, Math.min(1, (elapsed - returnEndTick()) / GATE_CLOSE));
            return (1 - (1 - open) * (1 - open)) * (1 - close * close);
        }

        /** Pose of a lane at a derby tick: bobbing at the gate, waddling while racing, celebrating for the winner. */
        public void pose(int lane, double elapsed, Pose out) {
            double place = progress(lane, elapsed);
            // Progress 0 puts the duck at z 56.5 and the line at 10.5; the glide goes a little
            // past it.
            out.z = 56.5 - place * 46.0;
            out.pitch = 0; out.lift = 0;
            int onReturn = returnStartTick();
            int eager = 10;
            if (elapsed < eager) return;
            if (elapsed < GO) { // eager bobbing behind the gate
                double shape = smooth((elapsed - eager) / (GO - eager));
                double chew = StrictMath.sin(elapsed * 1.1 + lane * 1.9);
                out.pitch = 0.07 * shape * chew;
                out.lift = 0.12 * shape * Math.abs(chew);
                return;
            }
            // Ducks walk back flat, with no waddle.
            if (elapsed >= onReturn) return;
            double step = Math.abs(pace(lane, elapsed)) * 46.0;
            // The waddle fades out when the duck slows down.
            double pace = PITCH_MAX * smooth(step / FULL_PACE_PX);
            // The waddle phase follows the distance walked, one cycle per STRIDE_PX.
            double phase = place * 46.0 * 0.966643893412244;
            out.pitch = pace * StrictMath.sin(phase + lane * 1.3);
            if (lane == winner && elapsed >= finishTick(lane)) celebrate(elapsed - finishTick(lane), elapsed, onReturn, out);
        }

        /** Winner's celebration: head tossed back and three hops. */
        private void celebrate(double since, double elapsed, int onReturn, Pose out) {
            double up = smooth(since / 6);
            // The celebration fades over 10 ticks, starting RESULT_DELAY ticks before the walk
            // back.
            double fade = 1 - smooth((elapsed - (onReturn - RESULT_DELAY)) / 10.0);
            out.pitch += 0.24 * up * fade;
            if (since >= 33) return; // three hops are over
            // One hop per 11 ticks; the third hop fades out from tick 22 on.
            out.lift += 2 * Math.abs(StrictMath.sin(Math.PI * since / 11)) * (1 - smooth((since - 22) / 11.0));
        }

        /** Finish and start quacks come first, then random ones during the race; a quack too close to a kept one is dropped. */
        private List<Quack> makeQuacks(Rng rng) {
            double[] timbres = {1.14, 0.97, 1.26, 0.80};
            List<Quack> forced = new ArrayList<>(), sung = new ArrayList<>();
            for (int lane = 0; lane < LANES; lane++) {
                // Only the winner and the runner-up quack at the finish; the winner is louder and
                // higher.
                if (rank[lane] == 0) forced.add(new Quack(finishTick(lane), lane, 1.0f, voice(rng, timbres[lane] * 1.05)));
                if (rank[lane] == 1) forced.add(new Quack(finishTick(lane), lane, 0.75f, voice(rng, timbres[lane])));
            }
            // Three ducks quack in turn behind the gate.
            int[] shuffle = shuffled(rng);
            for (int slot = 0; slot < 3; slot++) forced.add(new Quack(GATE_START + 4 + slot * 3 + rng.below(3), shuffle[slot], 0.8f, voice(rng, timbres[shuffle[slot]])));
            for (int lane = 0; lane < LANES; lane++) {
                double progress;
                // Quacks come more often as the lane nears the finish.
                for (double t = GO + rng.range(10, 30); t < GO + finish[lane] - 8; t += rng.range(24, 42) * (1 - 0.35 * progress)) {
                    sung.add(new Quack((int) t, lane, (float) rng.range(0.62, 0.85), voice(rng, timbres[lane])));
                    progress = progressAt(lane, t - GO);
                }
            }
            List<Quack> kept = new ArrayList<>();
            // Forced quacks are checked first, so they win over random ones; any quack within 3
            // ticks of a kept one, in any lane, is dropped.
            for (List<Quack> layer : List.of(forced, sung)) for (Quack quack : layer) {
                boolean near = false;
                for (Quack retained : kept) near |= Math.abs(retained.tick() - quack.tick()) < 3;
                if (!near) kept.add(quack);
            }
            kept.sort((a, b) -> Integer.compare(a.tick(), b.tick()));
            return kept;
        }

        /** Race progress capped at 1. */
        private double progressAt(int lane, double elapsed) { return Math.min(1, raceProgress(lane, elapsed)); }

        private static float voice(Rng rng, double timbre) { return (float) (timbre * rng.range(0.96, 1.04)); }

        private static int[] shuffled(Rng rng) {
            int[] order = {0, 1, 2, 3};
            for (int i = LANES - 1; i > 0; i--) { int j = rng.below(i + 1); int swap = order[i]; order[i] = order[j]; order[j] = swap; }
            return order;
        }
    }

    /** Plans the race for the given winner: draws a story (35% comeback, 30% front runner, else photo finish), then keeps the best scoring of ATTEMPTS candidates. */
    public static Plan plan(int winner, long seed) {
        if (winner < 0 || winner >= LANES) throw new IllegalArgumentException("lane " + winner);
        // The product binds before the XOR, so the same seed gives a different race per winner.
        Rng rng = new Rng(seed ^ 0x5DEECE66DL * (winner + 1));
        double draw = rng.next();
        int routine = draw < 0.35 ? COMEBACK : draw < 0.65 ? FRONT_RUNNER : PHOTO_FINISH;
        Plan best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // Quacks draw from a generator of their own, so the number of quack draws never shifts the
        // race draws.
        Rng quacks = new Rng(rng.nextLong());
        for (int draws = 0; draws < ATTEMPTS; draws++) {
            int[] finish = finishingTimes(winner, rng);
            double[][] table = new double[LANES][];
            for (int lane = 0; lane < LANES; lane++) {
                boolean champion = lane == winner;
                // The story bounds the trend of each lane: a comeback winner starts slow, a front runner starts fast.
                double slopeMin = -0.65, slopeMax = 0.65;
                if (routine == COMEBACK) { if (champion) slopeMax = -0.10; else slopeMin = -0.25; }
                else if (routine == FRONT_RUNNER) { if (champion) slopeMin = 0.10; else slopeMax = 0.25; }
                table[lane] = progressTable(rng, slopeMin, slopeMax);
            }
            Plan candidate = new Plan(winner, seed, finish, table, new Rng(quacks.nextLong()));
            double score = score(candidate, routine);
            // Strictly greater: if every candidate scores negative infinity, null is returned.
            if (score > bestScore) { bestScore = score; best = candidate; }
        }
        return best;
    }

    /** Finish times in race ticks: the winner takes RACE, the others follow in random order with growing gaps. */
    private static int[] finishingTimes(int winner, Rng rng) {
        int[] order = new int[LANES - 1]; int count = 0;
        for (int lane = 0; lane < LANES; lane++) if (lane != winner) order[count++] = lane;
        for (int i = order.length - 1; i > 0; i--) { // shuffle the losing lanes
            int j = rng.below(i + 1); int swap = order[i]; order[i] = order[j]; order[j] = swap;
        }
        int[] finish = new int[LANES];
        finish[winner] = RACE;
        // Example: gap 7 puts the second at 123; adding 4 + 5 makes the third finish at 132.
        int gap = 5 + rng.below(10);
        for (int rank = 0; rank < order.length; rank++) {
            finish[order[rank]] = RACE + gap;
            gap += 4 + rng.below(12 + 2 * rank);
        }
        return finish;
    }

    /** Cumulative progress of a lane over SAMPLES steps, from 0 to 1: a trend, two waves and a bump shape its speed. */
    private static double[] progressTable(Rng rng, double slopeMin, double slopeMax) {
        double drift = rng.range(slopeMin, slopeMax);
        double swellA = rng.range(0.70, 1.50), swellB = rng.range(1.9, 3.4);
        double ampA = rng.range(0.14, 0.36), ampB = rng.range(0.05, 0.20);
        double phaseA = rng.next(), phaseB = rng.next();
        double bump = rng.range(-0.55, 0.85), center = rng.range(0.18, 0.82), width = rng.range(0.06, 0.13);
        double[] table = new double[SAMPLES + 1];
        double last = 0;
        for (int i = 0; i <= SAMPLES; i++) {
            double x = (double) i / SAMPLES;
            double slope = drift * (1 - 2 * x)
                + ampA * StrictMath.sin(2 * Math.PI * (swellA * x + phaseA))
                + ampB * StrictMath.sin(2 * Math.PI * (swellB * x + phaseB))
                + bump * StrictMath.exp(-0.5 * ((x - center) / width) * ((x - center) / width));
            // The clamp keeps speed between about 0.41 and 2.46 times the ramp.
            slope = Math.max(-0.90, Math.min(0.90, slope));
            // Speed ramps up from 12% at the start.
            double pace = StrictMath.exp(slope) * (0.12 + 0.88 * smooth(x / 0.07));
            // Trapezoid sum of the speed samples.
            if (i > 0) table[i] = table[i - 1] + 0.5 * (last + pace);
            last = pace;
        }
        double total = table[SAMPLES];
        for (int i = 0; i <= SAMPLES; i++) table[i] /= total;
        // Set exactly to 1 to absorb rounding, so raceProgress reaches 1 at the finish tick.
        table[SAMPLES] = 1;
        return table;
    }

    /** Scores a candidate for its story; impossible races score negative infinity. */
    private static double score(Plan plan, int routine) {
        int changes = 0, lastLeader = -1;
        double[] at = new double[LANES];
        int[] snapshot = new int[LANES]; // running order at mid-race, to be compared with the finishing order
        int late = 0, leadingLate = 0;
        double photo = 0; // largest lead over the winner in the second half
        for (int tick = 1; tick <= RACE; tick++) {
            int leader = 0; double best = -1, trailing = 2;
            for (int lane = 0; lane < LANES; lane++) {
                at[lane] = plan.raceProgress(lane, tick);
                if (at[lane] > best) { best = at[lane]; leader = lane; }
                trailing = Math.min(trailing, at[lane]);
            }
            // Before 90% of the race, a spread over half the track rejects the candidate.
            if (tick < RACE * 0.9 && best - trailing > 0.5) return Double.NEGATIVE_INFINITY; // field too spread out
            if (tick >= RACE * 0.3) { late++; if (leader == plan.winner()) leadingLate++; }
            if (tick >= RACE * 0.55 && tick <= RACE * 0.92) {
                photo = Math.max(photo, best - at[plan.winner()]);
            }
            if (tick >= 12) {
                if (lastLeader < 0) lastLeader = leader;
                else if (leader != lastLeader && at[leader] - at[lastLeader] >= 0.012) {
                    lastLeader = leader; changes++;
                }
                // Snapshot at tick 58; a place counts the lanes strictly ahead.
                if (tick == RACE / 2) {
                    for (int lane = 0; lane < LANES; lane++) {
                        int place = 0; for (int other = 0; other < LANES; other++) if (at[other] > at[lane]) place++;
                        snapshot[lane] = place;
                    }
                }
            }
        }
        double second = 0;
        // at[] holds tick RACE, where the winner is exactly at 1.
        for (int lane = 0; lane < LANES; lane++) if (lane != plan.winner()) second = Math.max(second, at[lane]);
        if (second < 0.80) return Double.NEGATIVE_INFINITY; // runner-up too far behind
        int disorder = 0;
        for (int lane = 0; lane < LANES; lane++) if (snapshot[lane] != plan.rank(lane)) disorder++;
        // Reward lead changes (up to three), a close runner-up and a reshuffled order.
        double score = 2.5 * Math.min(changes, 3) - 2.0 * Math.max(0, changes - 4)
            + 6.0 * second + 0.4 * disorder - (changes < 2 ? 6 : 0);
        // late is never zero, since ticks from 35 to RACE count.
        double leadShare = (double) leadingLate / late;
        if (routine == COMEBACK) score += photo >= 0.03 ? 6 : -6;       // the winner must trail at some point
        else if (routine == FRONT_RUNNER) score += leadShare >= 0.70 ? 6 : -8 * (0.70 - leadShare); // the winner leads most of the race
        else score += second >= 0.94 ? 6 : -20 * (0.94 - second);       // photo finish: the runner-up is close behind
        return score;
    }
}
