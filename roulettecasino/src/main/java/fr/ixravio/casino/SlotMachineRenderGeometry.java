package fr.ixravio.casino;

/**
 * Slot machine model data in pixels, local to the lower cell, modelled facing south. Plain data:
 * the server reads where each reel's drum starts.
 *
 * <p>Meshes here and in the other machines' geometry use one layout: per quad four vertices of
 * x, y, z, u, v, then the quad's normal, 23 floats in all. UVs are fractions of the machine's
 * sheet; the slot machine sheet is 512 by 1056 texels.
 */
public final class SlotMachineRenderGeometry {
    private SlotMachineRenderGeometry() {
    }

    /** Floats per quad: four vertices of five floats, then the normal. */
    static final int QUAD = 23;
    private static final float SHEET_W = 512.0F;
    private static final float SHEET_H = 1056.0F;

    /** Left edge of each of the three 5 px drums, centred on the cabinet. */
    public static final double[] DRUM_X0 = {0.25, 5.5, 10.75};

    /**
     * Sheet x of the 40-texel symbol strips, indexed reel * 3 + band: band 0 is sharp, 1 and 2
     * are ever more blurred for faster spins. Each strip runs down the sheet with 44 texels per
     * symbol.
     */
    public static final int[] STRIP_X = new int[9];

    /** The drum end caps: a plain cell beside the strips (u0, v0, u1, v1). */
    public static final float[] CAP_UV = uv(400, 0, 440, 40);
    /** One bulb: a 16-texel lit disc. */
    public static final float[] BULB_UV = uv(448, 0, 464, 16);
    private static final float[] LEVER_UV = uv(464, 0, 480, 16);
    private static final float[] KNOB_UV = uv(480, 0, 496, 16);
    private static final float[] LAMP_UV = uv(448, 16, 480, 48);

    /**
     * Panel icon of each symbol (u0, v0, u1, v1 per symbol id): its cell on reel 0's sharp strip,
     * at the first stop that shows it (stop k is centred on sheet row 682 - 44 k).
     */
    public static final float[] ICON_UV = new float[SlotMachineGame.SYMBOLS * 4];

    /** The lever swings about this point (x, y, z), on the cabinet's right side. */
    public static final double[] LEVER_PIVOT = {20.6, 9.5, 8.0};

    /** The 15 marquee bulbs, x, y, z each, in a row 1.5 px apart across the top cell's front. */
    public static final double[] BULBS = new double[SlotMachineSpin.BULBS * 3];

    /** The lever arm, straight up from the pivot; the renderer tilts it back 14 degrees at rest. */
    private static final float[] ARM = box(-0.5F, 0.0F, -0.5F, 0.5F, 11.0F, 0.5F, LEVER_UV);
    /** The knob on top of the arm, 3.2 px across, centred 12 px up. */
    private static final float[] KNOB = box(-1.6F, 10.4F, -1.6F, 1.6F, 13.6F, 1.6F, KNOB_UV);
    /** The beacon lamp on the cabinet's crown, centred on (8, 40, 7.5). */
    private static final float[] LAMP = box(6.5F, 38.5F, 6.0F, 9.5F, 41.5F, 9.0F, LAMP_UV);

    static {
        for (int i = 0; i < STRIP_X.length; i++) {
            STRIP_X[i] = 4 + 44 * i;
        }
        for (int symbol = 0; symbol < SlotMachineGame.SYMBOLS; symbol++) {
            int stop = 0;
            while (stop < SlotMachineGame.FACES - 1 && SlotMachineGame.symbol(0, stop) != symbol) {
                stop++;
            }
            float[] cell = uv(STRIP_X[0], 660 - 44 * stop, STRIP_X[0] + 40, 704 - 44 * stop);
            System.arraycopy(cell, 0, ICON_UV, symbol * 4, 4);
        }
        for (int i = 0; i < SlotMachineSpin.BULBS; i++) {
            BULBS[3 * i] = -2.5 + 1.5 * i;
            BULBS[3 * i + 1] = 38.0;
            BULBS[3 * i + 2] = 13.1;
        }
    }

    public static float[] arm() {
        return ARM;
    }

    public static float[] ball() {
        return KNOB;
    }

    public static float[] lamp() {
        return LAMP;
    }

    private static float[] uv(float u0, float v0, float u1, float v1) {
        return new float[] {u0 / SHEET_W, v0 / SHEET_H, u1 / SHEET_W, v1 / SHEET_H};
    }

    /**
     * A box as six outward quads, every face showing the same sheet cell {u0, v0, u1, v1}.
     */
    static float[] box(float x0, float y0, float z0, float x1, float y1, float z1, float[] uv) {
        float[] mesh = new float[6 * QUAD];
        quad(mesh, 0, new float[] {x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1}, uv, 0, 0, 1);
        quad(mesh, 1, new float[] {x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0}, uv, 0, 0, -1);
        quad(mesh, 2, new float[] {x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0}, uv, 1, 0, 0);
        quad(mesh, 3, new float[] {x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1}, uv, -1, 0, 0);
        quad(mesh, 4, new float[] {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0}, uv, 0, 1, 0);
        quad(mesh, 5, new float[] {x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1}, uv, 0, -1, 0);
        return mesh;
    }

    /**
     * Writes quad q: corners (x, y, z each) top-left, bottom-left, bottom-right, top-right seen
     * from the side the normal faces, taking the cell's matching corners.
     */
    static void quad(float[] mesh, int q, float[] corners, float[] uv, float nx, float ny, float nz) {
        int o = q * QUAD;
        for (int v = 0; v < 4; v++) {
            System.arraycopy(corners, 3 * v, mesh, o + 5 * v, 3);
            mesh[o + 5 * v + 3] = v < 2 ? uv[0] : uv[2];
            mesh[o + 5 * v + 4] = v == 0 || v == 3 ? uv[1] : uv[3];
        }
        mesh[o + 20] = nx;
        mesh[o + 21] = ny;
        mesh[o + 22] = nz;
    }

    /** The meshes one after the other. */
    static float[] join(float[]... meshes) {
        int length = 0;
        for (float[] mesh : meshes) length += mesh.length;
        float[] all = new float[length];
        int at = 0;
        for (float[] mesh : meshes) {
            System.arraycopy(mesh, 0, all, at, mesh.length);
            at += mesh.length;
        }
        return all;
    }
}
