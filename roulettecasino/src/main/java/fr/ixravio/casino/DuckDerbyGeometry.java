package fr.ixravio.casino;

/**
 * Duck derby model data in pixels of the 48 x 64 template (origin at its corner, modelled facing
 * south). Plain data: the server reads the lane centres for sounds and particles. UVs are
 * fractions of the derby sheet: one quarter-wide column per duck along the top, the gate below.
 */
public final class DuckDerbyGeometry {
    private DuckDerbyGeometry() {
    }

    /** Centre x of each of the four lanes across the pool (x 3 to 45). */
    public static final double[] LANE_CENTERS = {8.25, 18.75, 29.25, 39.75};

    /** Centre x of each lane's starting gate: the gates stand across their lanes. */
    public static final double[] GATE_X = LANE_CENTERS.clone();

    /** UV offset (du, dv) of each lane's duck colours, added to the DUCK mesh's UVs. */
    public static final float[] LANE_UV = {0.0F, 0.0F, 0.25F, 0.0F, 0.5F, 0.0F, 0.75F, 0.0F};

    /**
     * One starting gate, x about its lane centre and y, z in template pixels: a 9.5 px board just
     * ahead of the beaks of the ducks waiting at z 56.5, reaching 3 px above the water at 13. The
     * renderer sinks it 3.6 px when open, below the surface.
     */
    public static final float[] GATE = SlotMachineRenderGeometry.box(-4.75F, 12.0F, 51.5F, 4.75F, 16.0F, 52.0F,
            new float[] {0.0F, 0.5F, 0.25F, 0.625F});

    /**
     * A duck facing the finish (-z), about its centre on the waterline, in lane 0's colours: body,
     * head and beak.
     */
    public static final float[] DUCK = SlotMachineRenderGeometry.join(
            SlotMachineRenderGeometry.box(-1.75F, 0.0F, -2.5F, 1.75F, 2.5F, 3.0F,
                    new float[] {0.0F, 0.0F, 0.125F, 0.125F}),
            SlotMachineRenderGeometry.box(-1.25F, 2.0F, -3.25F, 1.25F, 4.5F, -1.0F,
                    new float[] {0.125F, 0.0F, 0.25F, 0.125F}),
            SlotMachineRenderGeometry.box(-0.75F, 2.75F, -4.25F, 0.75F, 3.5F, -3.25F,
                    new float[] {0.0F, 0.125F, 0.0625F, 0.1875F}));
}
