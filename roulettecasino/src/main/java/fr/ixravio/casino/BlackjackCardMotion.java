package fr.ixravio.casino;

import java.util.List;

/**
 * Timeline of blackjack card poses: dealing, flips, the peek lift, the
 * collection sweep and the shuffle. Poses are pure functions of timestamps;
 * nothing here touches packets or the world.
 *
 * <p>A dealt card is first <b>held</b> in the dealer's hand and only then
 * released into a free, eased flight onto its slot.
 */
public final class BlackjackCardMotion {

    /** DEAL gesture time at which the card leaves the shoe. */
    public static final float GRAB = 7.0f;

    /** Reveal flip window, relative to {@code flipAt}. */
    public static final float FLIP_START = 4.0f;
    /**
     * A reveal flip runs from flipAt + 4 to flipAt + 12 and then stays face up.
     */
    public static final float FLIP_END = 12.0f;

    /** Peek lift window relative to {@code peekAt}: up, hold, then down. */
    public static final float PEEK_UP_START = 5.0f;
    public static final float PEEK_UP_END = 10.0f;
    public static final float PEEK_DOWN_START = 22.0f;
    public static final float PEEK_DOWN_END = 27.0f;

    /** Collection sweep: delay after {@code clearAt}, then the sweep duration. */
    public static final float CLEAR_START = 7.5f;
    public static final float CLEAR_SWEEP = 9.0f;

    /** Cards shown during the shuffle gesture. */
    public static final int SHUFFLE_CARDS = 7;

    /** The life of one card on the table, as timestamps. */
    public static final class Card {
        public boolean toDealer; // dealer's hand instead of a player spot
        public int index;        // position within the hand
        public int value = BlackjackCards.HIDDEN; // card id, or HIDDEN
        public boolean faceUp = true;
        public long dealtAt;
        public long flipAt = -1;   // hole card turning face-up
        /** When the card is peeked at: it lifts, holds and drops back. */
        public long peekAt = -1;
        public long clearAt = -1;  // cards returning to the tray
        public int spot = 2;    // player spot the card is dealt to
    }

    /** Instantaneous pose, ready to render. */
    public static final class Pose {
        public double x, y, z;
        public double yaw;
        public double flip; // 0 = face up, PI = back up
        public double lift; // lift angle in radians
        public double scale = 1.0;
        public boolean visible;
    }

    private static final BlackjackLayout.Slot SHOE = new BlackjackLayout.Slot(
            BlackjackLayout.SHOE_X, BlackjackLayout.SHOE_Y, BlackjackLayout.SHOE_Z,
            -Math.PI / 2);
    private static final BlackjackLayout.Slot COLLECTION = new BlackjackLayout.Slot(
            BlackjackLayout.TRAY_X, BlackjackLayout.CARD_Y, BlackjackLayout.TRAY_Z, 0.0);
    // Height of the delivery arc.
    private static final double LOB = 1.5;
    // Delay before a dealt card appears (also its held time after that), and the
    // free eased flight to the slot.
    private static final double HOLD = 7.0, FLY = 9.0;

    private BlackjackCardMotion() {}

    /**
     * Clamped smoothstep: 0 below 0 and 1 above 1. For example, smooth(0.25) = 0.15625.
     */
    private static double smooth(double t) {
        t = t < 0 ? 0 : Math.min(t, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Wraps the difference into [-PI, PI) so the turn takes the short way. The outer modulo is
     * needed because Java's % keeps the sign of its left operand. a = 0.1, b = 2PI - 0.1 gives d =
     * -0.2.
     */
    private static double angleLerp(double a, double b, double t) {
        double d = ((b - a + Math.PI) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI) - Math.PI;
        return a + d * t;
    }

    /**
     * Pose at {@code now}. A face-down dealt card holds the back until its
     * {@code flipAt}, where it turns in place; the peek lift eases over
     * {@link #PEEK_UP_START}..{@link #PEEK_DOWN_END}.
     *
     * @return false before the card appears and once a collected card has reached the tray
     */
    public static boolean pose(Card c, double now, Pose out) {
        return pose(c, BlackjackLayout.slot(c.toDealer, c.spot, c.index), now, out);
    }

    /** The same timeline aimed at the given slot. */
    public static boolean pose(Card c, BlackjackLayout.Slot slot, double now, Pose out) {
        return pose(c, slot, SHOE, COLLECTION, now, out);
    }

    /** Variant with explicit shoe and collection slots. */
    static boolean pose(Card c, BlackjackLayout.Slot slot, BlackjackLayout.Slot shoe,
            BlackjackLayout.Slot collection, double now, Pose out) {
        // With HOLD 7, GRAB 7 and FLY 9, the card is hidden before 7, held in the hand from 7 to
        // 14, in flight from 14 to 23, and on its slot after that.
        double t = now - c.dealtAt;
        if (t < HOLD) return false;
        out.scale = 1.0; out.lift = 0.0; out.visible = true;
        double x, y, z, yaw, flip;
        if (t < GRAB + HOLD + FLY) {
            // Held face-down in the hand; during the flight a face-up card eases
            // face-up.
            double[] held = new double[5];
            // Time since dealing doubles as gesture time, so the card appears exactly at GRAB,
            // still at the shoe. Clamping at 14 freezes the release point, which becomes the start
            // of the flight.
            held(slot, shoe, Math.min(t, GRAB + HOLD), held);
            if (t < GRAB + HOLD) { x = held[0]; y = held[1]; z = held[2]; yaw = held[3]; flip = Math.PI; }
            else {
                double u = (t - (GRAB + HOLD)) / FLY;
                // Ease-out: by u = 0.5 about 78% of the distance is already covered.
                double e = 1 - Math.pow(1 - u, 2.2);
                x = held[0] + (slot.x() - held[0]) * e;
                z = held[2] + (slot.z() - held[2]) * e;
                // The arc is zero at both ends and reaches about 1.2 at u = 0.5. Yaw finishes at u
                // ≈ 0.87, and a face-up card turns over between u = 0.05 and 0.85.
                y = held[1] + (slot.y() - held[1]) * e
                        + LOB * Math.sin(Math.PI * u) * (1 - u * 0.4);
                // Yaw settles slightly before the card lands.
                yaw = angleLerp(held[3], slot.yaw(), smooth(u * 1.15));
                // A face-down card keeps its back up until its flip fires.
                flip = c.faceUp ? Math.PI * (1 - smooth((u - 0.05) / 0.8)) : Math.PI;
            }
        } else { x = slot.x(); y = slot.y(); z = slot.z();
            yaw = slot.yaw(); flip = c.faceUp ? 0.0 : Math.PI; }
        // Reveal flip: turn face-up with a small hop.
        if (c.flipAt >= 0) {
            // The reveal overrides whatever the deal set, even mid-flight. The hop peaks at 2.4
            // halfway through the window.
            double tf = now - c.flipAt;
            double u = smooth((tf - FLIP_START) / (FLIP_END - FLIP_START));
            if (tf >= FLIP_END) flip = 0.0;
            else if (tf > FLIP_START) { flip = Math.PI * (1 - u); y += 2.4 * Math.sin(Math.PI * u); }
        }
        // Peek: lift, hold, drop.
        if (c.peekAt >= 0) {
            double tp = now - c.peekAt;
            double up = smooth((tp - PEEK_UP_START) / (PEEK_UP_END - PEEK_UP_START));
            double down = smooth((tp - PEEK_DOWN_START) / (PEEK_DOWN_END - PEEK_DOWN_START));
            // The card lifts to 0.62 rad over 5–10 after peekAt, holds, then lowers over 22–27.
            out.lift = 0.62 * up * (1 - down); // about 35°
        }
        // Collection sweep: staggered per card, then a hop and shrink into the tray.
        if (c.clearAt >= 0) {
            // Each card waits an extra 0.5 per index, and player cards wait 1 more. Dealer card 0
            // leaves at clearAt + 7.5; player card 1 leaves at clearAt + 9.
            double tc = now - c.clearAt - CLEAR_START - 0.5 * c.index - (c.toDealer ? 0 : 1);
            if (tc <= 0) { /* waiting in place */ }
            else {
                double u = smooth(tc / CLEAR_SWEEP);
                // Once the sweep completes, the card is gone and the method reports false.
                if (u >= 1.0) return false;
                x += (collection.x() - x) * u;
                z += (collection.z() - z) * u;
                y += 0.7 * Math.sin(Math.PI * u);
                // The card shrinks to 0.75 on reaching the tray.
                out.scale = 1.0 - 0.25 * u;
            }
        }
        out.x = x; out.y = y; out.z = z; out.yaw = yaw; out.flip = flip;
        return true;
    }

    /**
     * Cards of the shuffle gesture: a small stack between the dealer's hands
     * that follows the hand tips. Empty outside the middle of the gesture.
     */
    public static void shuffleDeck(double t, List<Pose> out) {
        out.clear();
        double length = DealerPlayAnimation.duration(DealerPlayAnimation.Kind.SHUFFLE);
        // No cards appear within 3 of the start or 2 of the end. Scale ramps up over 3–6 and back
        // down to 0 at length - 2.
        if (t < 3.0 || t > length - 2.0) return;
        DealerPlayAnimation.Input in = new DealerPlayAnimation.Input();
        in.kind = DealerPlayAnimation.Kind.SHUFFLE;
        in.time = (float) t;
        DealerIdleAnimation.Pose arms = new DealerIdleAnimation.Pose();
        DealerPlayAnimation.gesturePose(in, arms);
        var right = DealerKinematics.hand(arms, 0);
        var left = DealerKinematics.hand(arms, 1);
        // Cards grow in after t = 3 and shrink away before the gesture ends.
        double appear = smooth((t - 3.0) / 3.0) * (1 - smooth((t - (length - 5.0)) / 3.0));
        double cx = (right.tip().x() + left.tip().x()) / 2.0;
        double cz = (right.tip().z() + left.tip().z()) / 2.0 + 0.5;
        // The stack base sits 1.3 below the lower fingertip, but never below CARD_Y + 0.1.
        double base = Math.max(Math.min(right.tip().y(), left.tip().y()) - 1.3,
                BlackjackLayout.CARD_Y + 0.1); // never dip into the felt
        double cant = 0.45 * (left.tip().z() - right.tip().z()) / 5.0; // tilt with the hands
        for (int i = 0; i < SHUFFLE_CARDS; i++) {
            Pose p = new Pose();
            p.x = cx + 0.5 * Math.sin(t * 1.9 + i * 1.7) * appear;
            p.z = cz + 0.4 * Math.cos(t * 1.5 + i * 2.3) * appear;
            // Cards are stacked 0.21 apart, bottom card first.
            p.y = base + 0.21 * i;
            p.yaw = -Math.PI / 2 + cant + 0.07 * Math.sin(t * 2.1 + i * 1.3);
            p.flip = Math.PI; // back up
            p.scale = appear;
            // A card at near-zero scale is hidden rather than drawn as a speck.
            p.visible = appear > 0.02;
            out.add(p);
        }
    }


    /**
     * Held position of a card in the dealer's hand at DEAL gesture time
     * {@code t}: {@code out} receives x, y, z and yaw.
     */
    static void held(Card c, double t, double[] out) {
        held(BlackjackLayout.slot(c.toDealer, c.spot, c.index), t, out);
    }

    /** Held trajectory toward a slot, from the shoe. */
    static void held(BlackjackLayout.Slot slot, double t, double[] out) {
        held(slot, SHOE, t, out);
    }

    /** Held trajectory toward a slot, from the given shoe slot. */
    private static void held(BlackjackLayout.Slot slot, BlackjackLayout.Slot shoe, double t,
            double[] out) {
        DealerPlayAnimation.Input in = new DealerPlayAnimation.Input();
        in.kind = DealerPlayAnimation.Kind.DEAL;
        in.time = (float) t;
        // Aim the gesture at the slot.
        in.bearing = (float) BlackjackLayout.bearing(slot.x(), slot.z());
        DealerIdleAnimation.Pose arms = new DealerIdleAnimation.Pose();
        DealerPlayAnimation.gesturePose(in, arms);
        var hand = DealerKinematics.hand(arms, 1);
        // The hand's pointing direction, flattened onto the felt.
        double[] dir = {hand.pointing()[0], hand.pointing()[2]};
        double n = Math.hypot(dir[0], dir[1]);
        // A hand pointing straight up or down has no horizontal direction. +Z is used instead,
        // which avoids dividing by zero.
        if (n < 1e-6) { dir[0] = 0; dir[1] = 1; n = 1; }
        dir[0] /= n; dir[1] /= n;
        // How far ahead of the fingertip the card is carried.
        double ahead = 1.8000000000000003;
        double yawHand = Math.atan2(dir[1], dir[0]);
        // s is 0 before GRAB and reaches 1 at GRAB + 3. Over that span the card moves out ahead of
        // the tip and turns from the shoe's yaw to the hand's heading.
        double s = smooth((t - GRAB) / 3.0);
        out[0] = hand.tip().x() + dir[0] * ahead * s;
        out[2] = hand.tip().z() + dir[1] * ahead * s;
        // The card sits just below the fingertip.
        out[1] = hand.tip().y() - 0.9;
        // Turn from the shoe's yaw to the hand's heading.
        out[3] = angleLerp(shoe.yaw(), yawHand, s);
        // Until the grab is done the card slides out of the shoe toward the hand.
        if (t < GRAB + 3) {
            // The position blends from the shoe with the same ramp: at or before GRAB the card is
            // at the shoe, and from GRAB + 3 it is fully in the hand.
            double k = smooth((t - GRAB) / 3.0);
            out[0] = shoe.x() + (out[0] - shoe.x()) * k;
            out[1] = shoe.y() + (out[1] - shoe.y()) * k;
            out[2] = shoe.z() + (out[2] - shoe.z()) * k;
        }
    }

}
