package fr.ixravio.casino;

/**
 * Plinko model data in pixels, local to the board's origin cell, modelled facing south: the same
 * frame as {@link PlinkoGame}. Plain data: the server reads the bulbs for its particles. UVs are
 * fractions of the board's sheet, whose top row holds eighth-wide cells.
 */
public final class PlinkoRenderGeometry {
    private PlinkoRenderGeometry() {
    }

    /** The 11 marquee bulbs along the crest, x, y each, 4 px apart. */
    public static final double[] BULBS = new double[PlinkoLights.BULBS * 2];

    /** Every pin, x, y each, in PlinkoGame's pin order (row by row, left to right). */
    public static final double[] PINS = new double[PlinkoGame.PIN_COUNT * 2];

    /** The translucent wash over a lit pocket. */
    public static final float[] GLOW_UV = {0.5F, 0.0F, 0.625F, 0.125F};
    /** The rim strips framing a lit pocket. */
    public static final float[] RIM_UV = {0.375F, 0.0F, 0.5F, 0.125F};

    /** A pin's lamp cap, 1 px square, centred on the pin. */
    private static final float[] LAMP = SlotMachineRenderGeometry.box(-0.5F, -0.5F, -0.25F, 0.5F, 0.5F, 0.25F,
            new float[] {0.0F, 0.0F, 0.125F, 0.125F});
    /** A marquee bulb, 1 px square. */
    private static final float[] BULB = SlotMachineRenderGeometry.box(-0.5F, -0.5F, -0.25F, 0.5F, 0.5F, 0.25F,
            new float[] {0.125F, 0.0F, 0.25F, 0.125F});
    /** A ball, a cube of the ball's radius about its centre. */
    private static final float R = (float) PlinkoGame.BALL_RADIUS;
    private static final float[] BALL = SlotMachineRenderGeometry.box(-R, -R, -R, R, R, R,
            new float[] {0.25F, 0.0F, 0.375F, 0.125F});

    static {
        for (int i = 0; i < PlinkoLights.BULBS; i++) {
            BULBS[2 * i] = 4.0 + 4.0 * i;
            BULBS[2 * i + 1] = 45.0;
        }
        for (int row = 0; row < PlinkoGame.ROWS; row++) {
            for (int i = 0; i < PlinkoGame.pinsInRow(row); i++) {
                int pin = PlinkoGame.firstPin(row) + i;
                PINS[2 * pin] = PlinkoGame.pinX(row, i);
                PINS[2 * pin + 1] = PlinkoGame.rowY(row);
            }
        }
    }

    public static float[] lamp() {
        return LAMP;
    }

    public static float[] bulb() {
        return BULB;
    }

    public static float[] ball() {
        return BALL;
    }
}
