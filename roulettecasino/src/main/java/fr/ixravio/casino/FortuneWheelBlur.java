/*
 * Blends adjacent blur frames 0, 1 and 2 by speed. Speeds up to CLEAR_SPEED show frame 0 alone and
 * speeds from FULL_SPEED show frame 2 alone. Speeds in between pick their lower frame by
 * SOFT_SPEED.
 */
package fr.ixravio.casino;

/**
 * Picks the two blur frames and their blend weight for a given wheel speed.
 */
public final class FortuneWheelBlur {
    public static final double CLEAR_SPEED = 0.6;
    public static final double SOFT_SPEED = 0.85;
    public static final double FULL_SPEED = 1.05;

    public record Blend(int lower, int upper, double weight) {
        public int alpha() {
            return (int) Math.round(255.0 * weight);
        }
    }

    public static Blend at(double speed) {
        if (speed <= CLEAR_SPEED) {
            return new Blend(0, 0, 0);
        }
        if (speed >= FULL_SPEED) {
            return new Blend(2, 2, 0);
        }
        int lower = speed < SOFT_SPEED ? 0 : 1;
        double start = lower == 0 ? CLEAR_SPEED : SOFT_SPEED;
        double end = lower == 0 ? SOFT_SPEED : FULL_SPEED;
        double t = Math.clamp((speed - start) / (end - start), 0, 1);
        // Smoothstep of t: speed 0.725 is halfway from 0.6 to 0.85, so t is about 0.5 and so is
        // the weight.
        return new Blend(lower, lower + 1, t * t * (3 - 2 * t));
    }

    private FortuneWheelBlur() {
    }
}
