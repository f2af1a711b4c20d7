package fr.ixravio.casino;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * Keeps stacked, coplanar parts from z-fighting by inflating each part's pose slightly about a fixed
 * pivot on the local Y axis. The higher the order, the more the part swells.
 */
public final class LayerOffset {
    private LayerOffset() {}

    // Extra half-extent, in pixels, added at each order; the last entry covers every higher order.
    private static final float[] PROUD = {0.0F, 0.03F, 0.06F, 0.09F};

    // Height of the scaling pivot, in pixels.
    private static final float PIVOT_Y = 10.0F;

    // Nominal horizontal half-extent of a part, in pixels.
    private static final float FELT_HALF = 4.0F;

    /**
     * Returns {horizontal, vertical} scale. Orders past the table, and negative ones, take the
     * last entry. Order 1: 1 + 0.03 / 4 = 1.0075 across and 1 + 0.03 / 10 = 1.003 up.
     */
    static float[] scales(int order) {
        float add = order >= 0 && order < PROUD.length ? PROUD[order] : PROUD[PROUD.length - 1];
        return new float[] {1.0F + add / FELT_HALF, 1.0F + add / PIVOT_Y};
    }

    /**
     * Returns {@code pose} itself for order 0 or below, and otherwise a new matrix scaled about the
     * pivot by the order's inflation.
     */
    public static PoseStack of(PoseStack pose, int order) {
        if (order <= 0) return pose;
        float[] scale = scales(order);
        // A fresh stack seeded from the source, so the caller's own stack is left untouched.
        PoseStack out = new PoseStack();
        out.last().set(pose.last());
        // Move to the pivot, scale, then move back, so the point PIVOT_Y / 16 = 0.625 blocks up
        // stays fixed. Reordering these steps would shift the part as well as swell it.
        out.translate(0.0F, PIVOT_Y / 16.0F, 0.0F);
        out.scale(scale[0], scale[1], scale[0]);
        out.translate(0.0F, -PIVOT_Y / 16.0F, 0.0F);
        return out;
    }
}
