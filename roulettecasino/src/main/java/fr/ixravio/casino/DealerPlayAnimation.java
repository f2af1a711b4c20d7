/*
 * Layers keyframed dealer gestures and an active-seat watch emphasis onto an already evaluated
 * idle Pose. A caller fills an Input. apply looks up the kind's time, weight and key tables in
 * DealerPlayPoses and splines a 16-component key pose. It adds bearing-driven head and torso
 * turns, optionally mirrors the result, and lerps the Pose toward it by the weight sampled at the
 * same time. Watch emphasis is then lerped on by Input.watch. gesturePose writes the raw gesture
 * without blending.
 */
package fr.ixravio.casino;

/**
 * Keyed dealer gestures layered over the idle loop of
 * {@link DealerIdleAnimation}, plus an optional watch emphasis toward
 * the active seat.
 */
public final class DealerPlayAnimation {
    private DealerPlayAnimation() {
    }

    public enum Kind {
        NONE, DEAL, FLIP, PEEK, PAY, COLLECT, PUSH, CELEBRATE, CLEAR, SHUFFLE;

        /**
         * Any ordinal outside the enum, e.g. −1 or 10, maps to NONE instead of throwing.
         */
        public static Kind byOrdinal(int ordinal) {
            Kind[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : NONE;
        }
    }

    /** Everything the layer needs for one evaluation—pure data, no world reads. */
    public static final class Input {
        public Kind kind = Kind.NONE;
        /**
         * Elapsed gesture time, compared directly against the kind's key times.
         */
        public float time;
        /** Seat-local aim used by DEAL, PAY, COLLECT and PUSH. */
        public float bearing;
        /** Weight of the emphasis toward the active seat. */
        public float watch;
        /** Seat-local bearing of the watched seat. */
        public float watchBearing;
        /**
         * Clock for watch's glance, sway and tap cycles, separate from time.
         */
        public float watchTime;
        /** Mirror the gesture to the other side. */
        public boolean mirror;

        public void clear() {
            kind = Kind.NONE;
            time = 0f;
            bearing = 0f;
            watch = 0f;
            watchBearing = 0f;
            watchTime = 0f;
            mirror = false;
        }
    }

    /**
     * A gesture lasts until its last key time; NONE gives 0.
     */
    public static float duration(Kind kind) {
        float[] times = times(kind);
        return times == null ? 0f : times[times.length - 1];
    }

    /**
     * For each kind the time, weight and key tables are indexed by the same key index, so the
     * weights and keys need one entry per key time.
     */
    private static float[] times(Kind kind) {
        return switch (kind) {
            case DEAL -> DealerPlayPoses.DEAL_T;
            case FLIP -> DealerPlayPoses.FLIP_T;
            case PEEK -> DealerPlayPoses.PEEK_T;
            case PAY -> DealerPlayPoses.PAY_T;
            case COLLECT -> DealerPlayPoses.COLLECT_T;
            case PUSH -> DealerPlayPoses.PUSH_T;
            case CELEBRATE -> DealerPlayPoses.CELEBRATE_T;
            case CLEAR -> DealerPlayPoses.CLEAR_T;
            case SHUFFLE -> DealerPlayPoses.SHUFFLE_T;
            case NONE -> null;
        };
    }

    private static float[] weights(Kind kind) {
        return switch (kind) {
            case DEAL -> DealerPlayPoses.DEAL_W;
            case FLIP -> DealerPlayPoses.FLIP_W;
            case PEEK -> DealerPlayPoses.PEEK_W;
            case PAY -> DealerPlayPoses.PAY_W;
            case COLLECT -> DealerPlayPoses.COLLECT_W;
            case PUSH -> DealerPlayPoses.PUSH_W;
            case CELEBRATE -> DealerPlayPoses.CELEBRATE_W;
            case CLEAR -> DealerPlayPoses.CLEAR_W;
            case SHUFFLE -> DealerPlayPoses.SHUFFLE_W;
            case NONE -> null;
        };
    }

    private static float[][] keys(Kind kind) {
        return switch (kind) {
            case DEAL -> DealerPlayPoses.DEAL;
            case FLIP -> DealerPlayPoses.FLIP;
            case PEEK -> DealerPlayPoses.PEEK;
            case PAY -> DealerPlayPoses.PAY;
            case COLLECT -> DealerPlayPoses.COLLECT;
            case PUSH -> DealerPlayPoses.PUSH;
            case CELEBRATE -> DealerPlayPoses.CELEBRATE;
            case CLEAR -> DealerPlayPoses.CLEAR;
            case SHUFFLE -> DealerPlayPoses.SHUFFLE;
            case NONE -> null;
        };
    }

    private static float smooth(float value) {
        value = value < 0f ? 0f : Math.min(value, 1f);
        return value * value * (3f - 2f * value);
    }

    /**
     * Cubic Hermite spline through the keys, with finite-difference
     * tangents; values outside the key times hold the end keys.
     */
    static void spline(float[] times, float[][] keys, float t, float[] out) {
        int n = times.length;
        if (t <= times[0]) {
            System.arraycopy(keys[0], 0, out, 0, out.length);
            return;
        }
        if (t >= times[n - 1]) {
            System.arraycopy(keys[n - 1], 0, out, 0, out.length);
            return;
        }
        // The end checks guarantee times[0] < t < times[n−1], so this scan stops at a segment with
        // times[i] < t ≤ times[i+1]; a zero-length segment is always skipped, so h is never 0.
        int i = 0;
        while (t > times[i + 1]) {
            i++;
        }
        float h = times[i + 1] - times[i];
        float s = (t - times[i]) / h;
        float s2 = s * s;
        float s3 = s2 * s;
        // Hermite basis: at s = 0 only h00 is 1 and at s = 1 only h01 is 1, so the curve passes
        // through both keys; at s = 0.5 the values are 0.5, 0.125, 0.5, −0.125.
        float h00 = 2f * s3 - 3f * s2 + 1f;
        float h10 = s3 - 2f * s2 + s;
        float h01 = -2f * s3 + 3f * s2;
        float h11 = s3 - s2;
        for (int c = 0; c < out.length; c++) {
            float p0 = keys[i][c];
            float p1 = keys[i + 1][c];
            // Interior tangents are central differences across the neighbouring keys; at either
            // end of the table the segment's own slope is used. Both are scaled by h below because
            // the basis works in normalized s.
            float m0 = i > 0 ? (keys[i + 1][c] - keys[i - 1][c]) / (times[i + 1] - times[i - 1])
                    : (p1 - p0) / h;
            float m1 = i + 2 < n ? (keys[i + 2][c] - keys[i][c]) / (times[i + 2] - times[i])
                    : (p1 - p0) / h;
            out[c] = h00 * p0 + h10 * h * m0 + h01 * p1 + h11 * h * m1;
        }
    }

    static float weightAt(float[] times, float[] weights, float t) {
        int n = times.length;
        if (t <= times[0]) {
            return weights[0];
        }
        if (t >= times[n - 1]) {
            return weights[n - 1];
        }
        int i = 0;
        while (t > times[i + 1]) {
            i++;
        }
        // Weights use smoothstep between keys rather than the spline, so the blend weight never
        // leaves the range of its two neighbouring weight keys.
        float s = smooth((t - times[i]) / (times[i + 1] - times[i]));
        return weights[i] + (weights[i + 1] - weights[i]) * s;
    }

    /**
     * Gesture pose as 16 components
     * {torsoX, torsoY, torsoXRot, torsoYRot, torsoZRot, headXRot, headYRot,
     * headZRot, then (shoulderXRot, shoulderYRot, shoulderZRot, elbowXRot)
     * for the right arm followed by the left}. DEAL, PAY, COLLECT and PUSH
     * turn toward the clamped bearing. Returns the gesture's blend weight.
     */
    public static float keyPose(Input in, float[] out) {
        float[] t = times(in.kind);
        if (t == null) {
            return 0f;
        }
        // The number of components written is out.length; each key row needs at least that many
        // entries.
        spline(t, keys(in.kind), in.time, out);
        if (in.kind == Kind.DEAL) {
            // DEAL turn fades in between times 9 and 14. Example: bearing 0.5, time ≥ 14 gives
            // head yaw −0.36, head roll −0.018 and torso yaw lowered by 0.17.
            float turn = smooth((in.time - 9f) / 5f);
            float bearing = Math.max(-1.1f, Math.min(1.1f, in.bearing));
            out[3] -= 0.34f * bearing * turn;
            out[6] = out[6] * (1f - turn) + -0.72f * bearing * turn;
            out[7] = out[6] * 0.05f;
        } else if (in.kind == Kind.PAY || in.kind == Kind.COLLECT || in.kind == Kind.PUSH) {
            // look ramps up over times 3–7 and down over length−8 to length−2; e.g. length 40 is
            // full from 7 to 32 and 0 from 38 on.
            float length = t[t.length - 1];
            float look = smooth((in.time - 3f) / 4f)
                    * (1f - smooth((in.time - (length - 8f)) / 6f));
            float bearing = Math.max(-1.1f, Math.min(1.1f, in.bearing));
            out[6] = out[6] * (1f - look) + -0.60f * bearing * look;
            out[7] = out[6] * 0.05f;
        }
        // Mirroring after the turns also reverses the bearing direction.
        if (in.mirror) {
            mirror(out);
        }
        return weightAt(t, weights(in.kind), in.time);
    }

    /** Mirror a pose left to right in place. */
    static void mirror(float[] v) {
        // Negates the lateral shift and the yaw and roll terms; applying mirror twice restores the
        // input.
        v[0] = -v[0];
        v[3] = -v[3];
        v[4] = -v[4];
        v[6] = -v[6];
        v[7] = -v[7];
        for (int c = 0; c < 4; c++) {
            float right = v[8 + c];
            float left = v[12 + c];
            // Arm blocks swap sides; shoulder Y and Z are negated while shoulder X and elbow are
            // copied unchanged.
            boolean flips = c == 1 || c == 2;
            v[8 + c] = flips ? -left : left;
            v[12 + c] = flips ? -right : right;
        }
    }

    /** Apply gesture + watch emphasis onto the already-evaluated idle pose. */
    public static void apply(Input in, DealerIdleAnimation.Pose pose) {
        if (in.kind != Kind.NONE && times(in.kind) != null) {
            float[] v = new float[16];
            float w = keyPose(in, v);
            // A weight of 0 or less leaves the idle pose untouched.
            if (w > 0f) {
                blend(pose, v, w);
            }
        }
        // Runs after the blend, so watch bends the head and torso from wherever the gesture left
        // them.
        if (in.watch > 0f) {
            watch(in, pose);
        }
    }

    /** Gesture pose alone: no idle underlay, no watch blend. */
    public static void gesturePose(Input in, DealerIdleAnimation.Pose out) {
        float[] v = new float[16];
        // The returned weight is ignored; for NONE keyPose writes nothing, so the result is all
        // zeros.
        keyPose(in, v);
        out.torsoX = v[0];
        out.torsoY = v[1];
        out.torsoXRot = v[2];
        out.torsoYRot = v[3];
        out.torsoZRot = v[4];
        out.torsoXRot = v[2];
        out.headXRot = v[5];
        out.headYRot = v[6];
        out.headZRot = v[7];
        for (int side = 0; side < 2; side++) {
            int o = 8 + side * 4;
            out.shoulderXRot[side] = v[o];
            out.shoulderYRot[side] = v[o + 1];
            out.shoulderZRot[side] = v[o + 2];
            out.elbowXRot[side] = v[o + 3];
            out.legX[side] = 0f;
            out.legZRot[side] = 0f;
        }
    }

    private static float lerp(float a, float b, float w) {
        return a + (b - a) * w;
    }

    /**
     * w = 1 replaces the listed fields outright; leg fields keep their idle values.
     */
    private static void blend(DealerIdleAnimation.Pose p, float[] v, float w) {
        p.torsoX = lerp(p.torsoX, v[0], w);
        p.torsoY = lerp(p.torsoY, v[1], w);
        p.torsoXRot = lerp(p.torsoXRot, v[2], w);
        p.torsoYRot = lerp(p.torsoYRot, v[3], w);
        p.torsoZRot = lerp(p.torsoZRot, v[4], w);
        p.headXRot = lerp(p.headXRot, v[5], w);
        p.headYRot = lerp(p.headYRot, v[6], w);
        p.headZRot = lerp(p.headZRot, v[7], w);
        for (int side = 0; side < 2; side++) {
            int o = 8 + side * 4;
            p.shoulderXRot[side] = lerp(p.shoulderXRot[side], v[o], w);
            p.shoulderYRot[side] = lerp(p.shoulderYRot[side], v[o + 1], w);
            p.shoulderZRot[side] = lerp(p.shoulderZRot[side], v[o + 2], w);
            p.elbowXRot[side] = lerp(p.elbowXRot[side], v[o + 3], w);
        }
    }

    /**
     * Active-seat emphasis: a clamped head and torso turn toward the seat,
     * a periodic downward glance, and an occasional tap of the first arm.
     */
    private static void watch(Input in, DealerIdleAnimation.Pose p) {
        float w = in.watch;
        // Yaw is the negated bearing·0.8 clamped to ±0.7; bearing 0.5 gives −0.4, and bearing 1
        // gives −0.7.
        float yaw = -Math.max(-0.7f, Math.min(0.7f, in.watchBearing * 0.80f));
        // glance runs between 0 and 1 with a 110-tick period, so pitch runs from 0.04 to 0.24.
        float glance = 0.5f + 0.5f
                * (float) Math.sin(in.watchTime * 2f * Math.PI / 110d);
        float pitch = 0.04f + 0.20f * glance * glance;
        p.headYRot = lerp(p.headYRot, yaw
                + 0.03f * (float) Math.sin(in.watchTime * 0.13d), w);
        p.headXRot = lerp(p.headXRot, pitch, w);
        // Uses the head yaw just updated above.
        p.headZRot = lerp(p.headZRot, p.headYRot * 0.05f, w);
        p.torsoYRot = lerp(p.torsoYRot, yaw * 0.25f, w);
        // Taps happen between 95 and 123 of each 150-tick cycle; 6π over 28 ticks is three sine
        // periods, and clamping at 0 keeps three positive bumps. A negative watchTime gives a
        // negative cycle and no tap.
        float cycle = in.watchTime % 150f;
        if (cycle > 95f && cycle < 123f) {
            float tap = Math.max(0f, (float) Math.sin(
                    ((cycle - 95f) / 28f) * Math.PI * 6d));
            p.elbowXRot[0] -= 0.15f * tap * w;
            p.shoulderXRot[0] += 0.03f * tap * w;
        }
    }
}
