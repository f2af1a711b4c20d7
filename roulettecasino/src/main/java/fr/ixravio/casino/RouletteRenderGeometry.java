package fr.ixravio.casino;

/**
 * Roulette wheel meshes in pixels about the wheel's axis (y from the block's floor), in the quad
 * layout of {@link SlotMachineRenderGeometry}. Pocket k spans the angle k * ANGLE - PI / 2 and
 * one ANGLE on, measured from +x toward +z, as the ball's angle is. UVs are fractions of the
 * wheel sheet: the 37 pockets side by side in its top quarter, the cone below them, then the rim.
 */
public final class RouletteRenderGeometry {
    private RouletteRenderGeometry() {
    }

    private static final int POCKETS = 37;
    /** Pocket floor: the ball rests on it at height 12.8 with its 0.75 px radius. */
    private static final float FLOOR_Y = 12.0F;
    private static final float POCKET_IN = 6.0F;
    private static final float POCKET_OUT = 9.0F;
    /** The centre cone rises from the pockets to the turret. */
    private static final float CONE_IN = 2.5F;
    private static final float CONE_TOP = 13.0F;
    private static final float RIM_BOTTOM = 11.0F;

    private static final float[] ROTOR = SlotMachineRenderGeometry.join(ring(),
            SlotMachineRenderGeometry.box(-1.25F, 12.5F, -1.25F, 1.25F, 15.0F, 1.25F,
                    new float[] {0.0F, 0.75F, 0.125F, 0.875F}));
    private static final float[] BALL = SlotMachineRenderGeometry.box(-0.75F, -0.75F, -0.75F, 0.75F, 0.75F, 0.75F,
            new float[] {0.125F, 0.75F, 0.25F, 0.875F});

    /** The turning part: pockets, centre cone, outer rim and turret. */
    public static float[] rotor() {
        return ROTOR;
    }

    /** The ball, centred on its own position. */
    public static float[] ball() {
        return BALL;
    }

    /** Per pocket one top quad, one cone quad and one rim quad. */
    private static float[] ring() {
        float[] mesh = new float[3 * POCKETS * SlotMachineRenderGeometry.QUAD];
        float slope = 1.0F / (POCKET_IN - CONE_IN) * (CONE_TOP - FLOOR_Y);
        float length = (float) Math.sqrt(1.0 + slope * slope);
        for (int k = 0; k < POCKETS; k++) {
            double a0 = k * RouletteSpin.ANGLE - Math.PI / 2.0;
            double a1 = a0 + RouletteSpin.ANGLE;
            double mid = (a0 + a1) / 2.0;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float cm = (float) Math.cos(mid), sm = (float) Math.sin(mid);
            float u0 = (float) k / POCKETS, u1 = (float) (k + 1) / POCKETS;
            // Corners run outer a0, inner a0, inner a1, outer a1, which faces up.
            SlotMachineRenderGeometry.quad(mesh, 3 * k, new float[] {
                POCKET_OUT * c0, FLOOR_Y, POCKET_OUT * s0, POCKET_IN * c0, FLOOR_Y, POCKET_IN * s0,
                POCKET_IN * c1, FLOOR_Y, POCKET_IN * s1, POCKET_OUT * c1, FLOOR_Y, POCKET_OUT * s1
            }, new float[] {u0, 0.0F, u1, 0.25F}, 0.0F, 1.0F, 0.0F);
            SlotMachineRenderGeometry.quad(mesh, 3 * k + 1, new float[] {
                POCKET_IN * c0, FLOOR_Y, POCKET_IN * s0, CONE_IN * c0, CONE_TOP, CONE_IN * s0,
                CONE_IN * c1, CONE_TOP, CONE_IN * s1, POCKET_IN * c1, FLOOR_Y, POCKET_IN * s1
            }, new float[] {u0, 0.25F, u1, 0.5F}, slope * cm / length, 1.0F / length, slope * sm / length);
            // Seen from outside, a1 is on the left.
            SlotMachineRenderGeometry.quad(mesh, 3 * k + 2, new float[] {
                POCKET_OUT * c1, FLOOR_Y, POCKET_OUT * s1, POCKET_OUT * c1, RIM_BOTTOM, POCKET_OUT * s1,
                POCKET_OUT * c0, RIM_BOTTOM, POCKET_OUT * s0, POCKET_OUT * c0, FLOOR_Y, POCKET_OUT * s0
            }, new float[] {u1, 0.5F, u0, 0.5625F}, cm, 0.0F, sm);
        }
        return mesh;
    }
}
