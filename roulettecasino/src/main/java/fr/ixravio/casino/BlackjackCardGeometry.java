package fr.ixravio.casino;

import java.util.function.Consumer;

/**
 * Thin 3D cards for the blackjack table: each {@link BlackjackCardMotion pose}
 * becomes a two-sided quad (yaw about the vertical, a flip about the card's
 * width axis, and a lift).
 *
 * <p>The card atlas has 13 rank columns (A, 2-10, J, Q, K) by 4 suit rows, with
 * the card back in column {@link #BACK_COLUMN} of row 0.
 *
 * <p>Pure geometry: quads go to a sink.
 */
public final class BlackjackCardGeometry {

    /** Atlas geometry in texels. */
    public static final int CELL_W = 25;
    public static final int CELL_H = 32;
    /**
     * Fourteen columns: the 13 ranks plus the back. That makes the sheet 350 × 128 texels.
     */
    public static final int SHEET_W = CELL_W * 14;
    public static final int SHEET_H = CELL_H * 4;
    /** Column holding the card back. */
    public static final int BACK_COLUMN = 13;

    /** Offset of each face from the card's middle. */
    private static final double HALF_THICKNESS = 0.03D;

    private BlackjackCardGeometry() {}

    /** One oriented face: corner world positions, texel UVs and the face normal. */
    public static final class Quad {
        public final double[][] v = new double[4][3];
        public final double[][] uv = new double[4][2];
        public final double[] normal = new double[3];
    }

    /**
     * UVs are pulled 0.02 texel inside the cell so sampling stays within it. Column 0 spans u
     * 0.02/350 to 24.98/350. The corners come out in the order (u0,v0), (u0,v1), (u1,v1), (u1,v0).
     */
    private static double[][] cellUv(int column, int row) {
        double inset = 0.02D;
        double u0 = (column * CELL_W + inset) / SHEET_W;
        double u1 = ((column + 1) * CELL_W - inset) / SHEET_W;
        double v0 = (row * CELL_H + inset) / SHEET_H;
        double v1 = ((row + 1) * CELL_H - inset) / SHEET_H;
        return new double[][] {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
    }

    /**
     * Emits the two faces (face then back) of one card pose, sized so the rendered
     * card is {@link BlackjackLayout#CARD_W} × {@link BlackjackLayout#CARD_L} scaled
     * by the pose.
     *
     * @param value card id, or -1 to show the back on both faces
     */
    public static void quads(BlackjackCardMotion.Pose pose, int value, Consumer<Quad> sink) {
        double s = pose.scale;
        double w = BlackjackLayout.CARD_W * 0.5D * s;
        double l = BlackjackLayout.CARD_L * 0.5D * s;
        double vx = Math.cos(pose.yaw);
        double vz = Math.sin(pose.yaw);
        double[] u = {-vz, 0.0D, vx}; // face-right
        double[] v = {vx, 0.0D, vz}; // face-up (the on-screen "up" of the quad)
        double[] n = {0.0D, 1.0D, 0.0D};
        // Flip: v and n rotate about u by the flip angle.
        double cf = Math.cos(pose.flip);
        double sf = Math.sin(pose.flip);
        // Rotates v and n about u. Flip 0 leaves them unchanged; flip PI gives vf = -v and nf =
        // -n, so the face side points down.
        double[] vf = {v[0] * cf + n[0] * sf, v[1] * cf + n[1] * sf, v[2] * cf + n[2] * sf};
        double[] nf = {-v[0] * sf + n[0] * cf, -v[1] * sf + n[1] * cf, -v[2] * sf + n[2] * cf};
        // HIDDEN has to be caught here, because rank(-1) is -1, which is no atlas column.
        int column = value == BlackjackCards.HIDDEN ? BACK_COLUMN : BlackjackCards.rank(value);
        int row = value == BlackjackCards.HIDDEN ? 0 : BlackjackCards.suit(value);
        double[][] faceUv = cellUv(column, row);
        double[][] backUv = cellUv(BACK_COLUMN, 0);
        // Corner order matches the UV order of cellUv.
        double[][] corner = {{-w, l}, {-w, -l}, {w, -l}, {w, l}};
        for (int side = 0; side < 2; side++) {
            Quad q = new Quad();
            double sign = side == 0 ? 1.0D : -1.0D;
            for (int i = 0; i < 4; i++) {
                // The back face takes the corners in reverse order.
                int source = side == 0 ? i : (new int[] {3, 2, 1, 0})[i];
                // The back face walks the corners in reverse so its winding matches its opposite
                // normal. The UVs use the same source index, so each corner keeps its texel.
                double cu = corner[source][0];
                double cv = corner[source][1];
                // Each face sits 0.03 along its own normal, so the two faces are 0.06 apart.
                double px = cu * u[0] + cv * vf[0] + sign * HALF_THICKNESS * nf[0];
                double py = cu * u[1] + cv * vf[1] + sign * HALF_THICKNESS * nf[1];
                double pz = cu * u[2] + cv * vf[2] + sign * HALF_THICKNESS * nf[2];
                // The lift pivot is the line y = 0, z = l relative to the pose origin, measured in
                // world axes rather than card axes.
                if (pose.lift != 0.0D) { // lift: rotate in the y-z plane about z = l
                    double ry = py;
                    double rz = pz - l;
                    double ca = Math.cos(pose.lift);
                    double sa = Math.sin(pose.lift);
                    py = ry * ca - rz * sa;
                    pz = ry * sa + rz * ca + l;
                }
                // The pose position is added last, so flip and lift act about the card's own
                // centre.
                q.v[i][0] = pose.x + px;
                q.v[i][1] = pose.y + py;
                q.v[i][2] = pose.z + pz;
                double[][] uv = side == 0 ? faceUv : backUv;
                q.uv[i][0] = uv[source][0];
                q.uv[i][1] = uv[source][1];
            }
            q.normal[0] = sign * nf[0];
            q.normal[1] = sign * nf[1];
            q.normal[2] = sign * nf[2];
            sink.accept(q);
        }
    }
}
