/*
 * Plans a roulette spin and turns elapsed ticks into wheel and ball motion. plan() chooses a step
 * count so that the wheel stops on the frame whose pocket is the roll. Plan gives the wheel phase,
 * the wheel speed, the ball's orbit offset and the ball's bounce height over DURATION ticks. The
 * static helpers map frames to pockets and pockets to colour indices.
 */
package fr.ixravio.casino;

/** Pure spin contract and animation timing. */
public final class RouletteSpin {
    public static final int POCKETS = 37;
    public static final double ANGLE = 0.16981581911296179;
    public static final int DURATION = 160;

    public record Plan(int initial, int steps) {
        public Plan {
            // A plan turns the wheel through 1 to 73 frames, which covers the 37 to 73 frames that
            // plan() produces.
            if (initial < 0 || initial >= POCKETS || steps < 1 || steps > 73) {
                throw new IllegalArgumentException("Roulette plan");
            }
        }

        public int finalFrame() {
            return Math.floorMod(initial + steps, POCKETS);
        }

        /**
         * Cubic ease-out from initial to initial + steps; speed() is its derivative per tick.
         */
        public double phase(double elapsed) {
            var t = Math.clamp(elapsed / DURATION, 0, 1);
            return initial + steps * (1 - (1 - t) * (1 - t) * (1 - t));
        }

        public double speed(double elapsed) {
            if (elapsed < 0 || elapsed >= DURATION) {
                return 0;
            }
            var t = elapsed / DURATION;
            return steps * 3 * (1 - t) * (1 - t) / DURATION;
        }

        public double track(double elapsed) {
            return 1 - smooth((elapsed / DURATION - .58) / .28);
        }

        /**
         * This is the tick at which steps * (1 - t)^3 equals 1/6, that is, when a sixth of a frame
         * of wheel travel is left.
         */
        public double contactTick() {
            return DURATION * (1 - Math.cbrt(.5 / (3 * steps)));
        }

        public double settleDuration() {
            // Chosen so the Hermite settle starts at a ball frame speed of 3 * speed(contact),
            // matching the 3 * phase motion just before contact.
            return 1.2 / (3 * speed(contactTick()));
        }

        public double ballPhase(double elapsed) {
            var contact = contactTick();
            if (elapsed <= contact) {
                return 2 * phase(elapsed);
            }
            var u = Math.clamp((elapsed - contact) / settleDuration(), 0, 1);
            var h3 = -2 * u * u * u + 3 * u * u;
            var h2 = u * u * u - 2 * u * u + u;
            // At u = 0 this equals 2 * phase at contact, so the ball does not jump. At u = 1 it
            // ends on 3 * (initial + steps).
            var frame = 3 * (initial + steps) - .5 + .5 * (h3 + 2.4 * h2)
                    + .025 * Math.sin(4 * Math.PI * u) * u * (1 - u) * (1 - u);
            return frame - phase(elapsed);
        }

        public double ballHeight(double elapsed) {
            var contact = contactTick();
            var track = track(elapsed);
            if (elapsed <= contact) {
                return RouletteSpin.ballHeight(phase(elapsed), track);
            }
            var u = Math.clamp((elapsed - contact) / settleDuration(), 0, 1);
            var settle = Math.exp(-3 * u)
                    * Math.pow(Math.cos(2 * Math.PI * u), 2)
                    * (1 - smooth(u));
            return 12.8 + .75 * track + .26 * (1 - track) * settle;
        }

        public int resultTick() {
            return DURATION;
        }
    }

    public static Plan plan(int initial, int roll) {
        if (roll < 0 || roll >= POCKETS) {
            throw new IllegalArgumentException("Roulette roll");
        }
        // Multiplying by 25 undoes pocket(): for roll 5, target is 125 mod 37 = 14, and pocket(14)
        // = 42 mod 37 = 5.
        var target = Math.floorMod(roll * 25, POCKETS);
        return new Plan(initial, POCKETS + Math.floorMod(target - initial, POCKETS));
    }

    public static int pocket(int frame) {
        return Math.floorMod(3 * frame, POCKETS);
    }

    public static int color(int pocket) {
        // Pocket 0 gives 2, other even pockets give 1, and odd pockets give 0, matching the
        // screen's red, black, green order.
        return pocket == 0 ? 2 : (pocket & 1) == 0 ? 1 : 0;
    }

    public static double ballRadius(double track) {
        return 8 + 2.1 * track;
    }

    public static double ballHeight(double phase, double track) {
        var relative = 3 * phase;
        var hop = Math.pow(Math.sin(Math.PI * relative), 2);
        return 12.8 + .75 * track + .26 * (1 - track) * hop;
    }

    public static double smooth(double value) {
        var t = Math.clamp(value, 0, 1);
        return t * t * (3 - 2 * t);
    }

    private RouletteSpin() {
    }
}
