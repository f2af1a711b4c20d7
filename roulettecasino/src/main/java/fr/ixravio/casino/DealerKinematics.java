package fr.ixravio.casino;

/**
 * Forward kinematics of the dealer model's arms: where a hand is for a given pose, in the table
 * pixels of {@link BlackjackLayout}. It walks the same part tree that {@link BlackjackDealerModel}
 * builds (hip, shoulder, elbow, fingertip) and then the placement of {@link DealerPlacement}.
 * Pure math, so the card timeline can use it anywhere.
 */
public final class DealerKinematics {
    /** Hip pivot of the torso, in model pixels below the model origin. */
    static final float HIP_Y = 12.0f;
    /** Shoulder pivot relative to the hip: 6 to the side and 10 up. */
    static final float SHOULDER_X = 6.0f;
    static final float SHOULDER_Y = -10.0f;
    /** Elbow pivot below the shoulder, and the forearm's length to the fingertip. */
    static final float UPPER_ARM = 4.0f;
    static final float FOREARM = 6.0f;
    /** Model pixels from the origin down to the feet plane: the 1.501-block offset of the placement. */
    private static final double FEET = 1.501 * 16.0;

    /** A point in table pixels. */
    public record Point(double x, double y, double z) {
    }

    /** The fingertip and the unit direction the forearm points along, toward the tip. */
    public record Hand(Point tip, double[] pointing) {
    }

    private DealerKinematics() {
    }

    /** Hand of arm {@code side} (0 right, 1 left) for the given pose, in table pixels. */
    public static Hand hand(DealerIdleAnimation.Pose pose, int side) {
        double[] tip = {0.0, FOREARM, 0.0};
        double[] dir = {0.0, 1.0, 0.0};
        // Forearm about the elbow, then the upper arm about the shoulder, then the torso about the
        // hip, each with the part rotation order Z * Y * X.
        turn(tip, pose.elbowXRot[side], 0f, 0f);
        turn(dir, pose.elbowXRot[side], 0f, 0f);
        tip[1] += UPPER_ARM;
        turn(tip, pose.shoulderXRot[side], pose.shoulderYRot[side], pose.shoulderZRot[side]);
        turn(dir, pose.shoulderXRot[side], pose.shoulderYRot[side], pose.shoulderZRot[side]);
        tip[0] += side == 0 ? -SHOULDER_X : SHOULDER_X;
        tip[1] += SHOULDER_Y;
        turn(tip, pose.torsoXRot, pose.torsoYRot, pose.torsoZRot);
        turn(dir, pose.torsoXRot, pose.torsoYRot, pose.torsoZRot);
        tip[0] += pose.torsoX;
        tip[1] += HIP_Y + pose.torsoY;
        // The placement flips X and Y, turns half way about Y and scales: model x grows with
        // table x, model y grows downward, and the model's front (-z) faces the seats (+z).
        double scale = DealerPlacement.SCALE;
        Point at = new Point(BlackjackLayout.CENTER_X + scale * tip[0], scale * (FEET - tip[1]),
                -DealerPlacement.BEHIND - scale * tip[2]);
        return new Hand(at, new double[] {dir[0], -dir[1], -dir[2]});
    }

    /** Rotates v in place by X, then Y, then Z. */
    private static void turn(double[] v, float xRot, float yRot, float zRot) {
        double c = Math.cos(xRot), s = Math.sin(xRot);
        double y = v[1] * c - v[2] * s, z = v[1] * s + v[2] * c;
        v[1] = y;
        v[2] = z;
        c = Math.cos(yRot);
        s = Math.sin(yRot);
        double x = v[0] * c + v[2] * s;
        z = -v[0] * s + v[2] * c;
        v[0] = x;
        v[2] = z;
        c = Math.cos(zRot);
        s = Math.sin(zRot);
        x = v[0] * c - v[1] * s;
        y = v[0] * s + v[1] * c;
        v[0] = x;
        v[1] = y;
    }
}
