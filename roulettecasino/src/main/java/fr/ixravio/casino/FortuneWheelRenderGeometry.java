package fr.ixravio.casino;

/**
 * Fortune wheel model data in pixels, block-local to the anchor (the centre cell), modelled facing
 * south. Plain data: the server reads the axle and bulbs for its particles. UVs are fractions of
 * the wheel's sheet, laid out in quarter cells: the three blur frames of the disc along the top.
 */
public final class FortuneWheelRenderGeometry {
    private FortuneWheelRenderGeometry() {
    }

    /** The axle the disc turns about: x, y. */
    public static final double[] AXLE = {8.0, 8.0};

    /** The 16 rim bulbs, x, y, z each, clockwise from the top, on a 21 px circle about the axle. */
    public static final double[] BULBS = new double[FortuneWheelSpin.BULBS * 3];

    /**
     * The pennant's hinge (x, y) on its pole, 1.5 px above the top of the bulb ring; the pennant
     * hangs down to the pointer tip at y 26.6.
     */
    public static final double[] HINGE = {8.0, 30.5};

    /** The disc, one cell per blur frame (u0, v0, u1, v1 each): sharp, soft and full blur. */
    public static final float[] PLATE_UV = {
        0.0F, 0.0F, 0.25F, 0.25F,
        0.25F, 0.0F, 0.5F, 0.25F,
        0.5F, 0.0F, 0.75F, 0.25F
    };
    /** One bulb. */
    public static final float[] BULB_UV = {0.75F, 0.0F, 0.8125F, 0.0625F};
    private static final float[] PENNANT_UV = {0.8125F, 0.0F, 0.875F, 0.0625F};

    /** Hinge-local: 2.5 px wide, from 0.5 above the hinge down to the pointer tip, in front of the bulbs. */
    private static final float[] PENNANT = SlotMachineRenderGeometry.box(-1.25F, -3.9F, 12.25F,
            1.25F, 0.5F, 13.0F, PENNANT_UV);

    static {
        for (int i = 0; i < FortuneWheelSpin.BULBS; i++) {
            double angle = i * Math.PI / 8;
            BULBS[3 * i] = AXLE[0] + 21 * Math.sin(angle);
            BULBS[3 * i + 1] = AXLE[1] + 21 * Math.cos(angle);
            BULBS[3 * i + 2] = 12.0;
        }
    }

    public static float[] pennant() {
        return PENNANT;
    }
}
