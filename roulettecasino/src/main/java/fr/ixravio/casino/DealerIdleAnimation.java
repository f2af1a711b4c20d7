/*
 * Computes a looping idle pose for the dealer from a tick count and writes it into a caller-owned
 * Pose. evaluate wraps the ticks into the loop and derives a breathing sine from the unwrapped
 * ticks. It then layers keyframed head tracks and several smoothstep-windowed gestures
 * (conversation, sideways lean, a reach of the first arm, repeated lifts of the second) onto the
 * rest constants. Every Pose field is assigned before gestures add onto it, so a reused Pose
 * carries nothing over between calls.
 */
package fr.ixravio.casino;

/** Pure idle pose sampler. */
public final class DealerIdleAnimation {
    private DealerIdleAnimation() {
    }

    /**
     * Loop length in ticks; both head tracks end at this time with the same value they start with,
     * so the pose is continuous when time wraps.
     */
    public static final float LOOP = 480.0f;
    private static final float TAU = (float) (Math.PI * 2.0);

    static final float REST_TORSO_LEAN = 0.035f;
    static final float REST_SHOULDER_X = -0.30f;
    static final float REST_SHOULDER_Y = 0.04f;
    static final float REST_SHOULDER_Z = 0.07f;
    static final float REST_ELBOW_X = -1.05f;
    static final float REST_HEAD_X = 0.12f;

    public static final class Pose {
        public float torsoX;
        public float torsoY;
        public float torsoXRot;
        public float torsoYRot;
        public float torsoZRot;
        public float headXRot;
        public float headYRot;
        public float headZRot;
        public final float[] shoulderXRot = new float[2];
        public final float[] shoulderYRot = new float[2];
        public final float[] shoulderZRot = new float[2];
        public final float[] elbowXRot = new float[2];
        public final float[] legX = new float[2];
        public final float[] legZRot = new float[2];
    }

    static float clamp01(float value) {
        return value < 0f ? 0f : Math.min(value, 1f);
    }

    /**
     * Smoothstep 3v²−2v³ on the clamped input: 0→0, 0.5→0.5, 1→1, with zero slope at both ends.
     */
    static float smooth(float value) {
        value = clamp01(value);
        return value * value * (3f - 2f * value);
    }

    /**
     * Fade-in times fade-out envelope, rising from 0 at start to 1 at start+fade and falling to 0
     * at end; e.g. window(160, 150, 235, 20) = smooth(0.5)·smooth(3.75) = 0.5·1 = 0.5.
     */
    static float window(float time, float start, float end, float fade) {
        return smooth((time - start) / fade) * smooth((end - time) / fade);
    }

    /**
     * Times must be ascending and no longer than values; outside the key range the first or last
     * value holds. Example: head yaw at time 75 lies between keys 55 and 95, t = smooth(0.5) =
     * 0.5, giving 0 + (−0.42)(0.5) = −0.21.
     */
    static float track(float time, float[] times, float[] values) {
        if (time <= times[0]) {
            return values[0];
        }
        for (int i = 1; i < times.length; i++) {
            if (time <= times[i]) {
                float t = smooth((time - times[i - 1]) / (times[i] - times[i - 1]));
                return values[i - 1] + (values[i] - values[i - 1]) * t;
            }
        }
        return values[values.length - 1];
    }

    private static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static void evaluate(float ticks, Pose p) {
        // Floored modulo keeps time in [0, 480) even for negative ticks, e.g. −10 → 470.
        float time = ((ticks % LOOP) + LOOP) % LOOP;
        // Period of 90 ticks on the unwrapped ticks; 480 is not a multiple of 90, so breathing is
        // not phase-locked to the loop.
        float breath = sin(TAU * ticks / 90f);

        p.torsoX = 0f;
        p.torsoY = -breath * 0.18f;
        p.torsoXRot = REST_TORSO_LEAN - breath * 0.008f;
        p.torsoYRot = 0f;
        p.torsoZRot = 0f;

        p.headYRot = track(time,
                new float[]{0f, 55f, 95f, 140f, 175f, 240f, 285f, 312f, 340f, 380f, 440f, 480f},
                new float[]{0f, 0f, -0.42f, -0.42f, 0.03f, 0.03f, 0.46f, 0.03f, 0f, 0f, -0.06f, 0f});
        p.headXRot = REST_HEAD_X - breath * 0.012f + track(time,
                new float[]{0f, 140f, 175f, 215f, 235f, 285f, 312f, 330f, 360f, 392f, 436f, 480f},
                new float[]{0f, 0f, 0.14f, 0.14f, 0f, 0f, 0.04f, 0.16f, 0f, 0f, 0.12f, 0f});
        p.headZRot = p.headYRot * 0.05f;
        // Must precede the shoulder loop, which reads torsoYRot.
        p.torsoYRot = p.headYRot * 0.20f;

        for (int i = 0; i < 2; i++) {
            float mirror = i == 0 ? 1f : -1f;
            p.shoulderXRot[i] = REST_SHOULDER_X + breath * 0.035f;
            // Subtracting the torso yaw offsets the shoulders against the torso twist; mirror
            // flips the Y and Z rest offsets between the two sides.
            p.shoulderYRot[i] = REST_SHOULDER_Y * mirror - p.torsoYRot;
            p.shoulderZRot[i] = REST_SHOULDER_Z * mirror;
            p.elbowXRot[i] = REST_ELBOW_X;
            p.legX[i] = 0f;
            p.legZRot[i] = 0f;
        }
        p.elbowXRot[1] += 0.02f * sin(TAU * time / 120f);
        p.shoulderYRot[1] += 0.015f * sin(TAU * time / 96f + 1f);

        // Talking gesture from 150 to 235 with 20-tick fades, oscillating with a 38-tick period
        // measured from its start.
        float conversation = window(time, 150f, 235f, 20f);
        if (conversation > 0f) {
            float gesture = sin(TAU * (time - 150f) / 38f);
            p.shoulderYRot[0] += conversation * (0.12f + 0.46f * gesture);
            p.torsoYRot += conversation * gesture * 0.04f;
        }

        // Lean shifts and rolls the torso during 236–300; finish shifts and rolls it the other
        // way, slightly less, during 438–478.
        float lean = window(time, 236f, 300f, 24f);
        p.torsoZRot += lean * 0.035f;
        p.torsoX += lean * 0.50f;
        p.legZRot[1] -= lean * 0.030f;
        float finish = window(time, 438f, 478f, 14f);
        p.torsoZRot -= finish * 0.030f;
        p.torsoX -= finish * 0.40f;

        // Reaching gesture of the first arm
        float shuffle = window(time, 296f, 362f, 22f);
        if (shuffle > 0f) {
            float push = sin(TAU * (time - 296f) / 26f);
            p.shoulderXRot[0] += shuffle * -0.65f;
            p.shoulderYRot[0] += shuffle * -0.66f;
            p.shoulderZRot[0] += shuffle * 0.35f;
            p.elbowXRot[0] += shuffle * (-0.60f + 0.07f * push);
            p.shoulderYRot[0] += shuffle * 0.04f * push;
        }

        // Repeated lifts of the second arm on a 20-tick cycle.
        float stir = window(time, 392f, 438f, 6f);
        if (stir > 0f) {
            // cue is the phase within each 20-tick cycle; reach rises over the first 62%, falls
            // over the next 12% and then stays 0 because smooth clamps. Example: cue 0.31 gives
            // smooth(0.5) = 0.5.
            float cue = ((time - 392f) % 20f) / 20f;
            float reach = cue < 0.62f
                    ? smooth(cue / 0.62f)
                    : 1f - smooth((cue - 0.62f) / 0.12f);
            p.shoulderXRot[1] += stir * -0.05f * reach;
            p.elbowXRot[1] -= stir * 0.45f * reach;
        }
    }
}
