/*
 * Holds the colour and scale constants for the in-world panels and submits their rectangles
 * through the text-background call of the submit collector. `background` scales the colour's alpha
 * by an opacity. For the two edge colours it draws a one-pixel border of four strips lifted in
 * front; every other colour, and any rectangle 2 px or less on a side, gets a solid fill. `accent`
 * draws a 2 px-wide vertical bar.
 */
package fr.ixravio.casino;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * Colours and native-GUI draw calls shared by the floating dashboards.
 */
public final class CasinoPanelStyle {
    public static final int FRAME = 0xF8A77A37;
    public static final int INSIDE = 0xF0224938;
    public static final int HEADER_EDGE = 0xF8E9C66B;
    public static final int HEADER = 0xF415503E;
    public static final int ROW = 0xB024302B;
    public static final int TITLE = 0xFFF9ECC1;
    /** Headline scale shared by the in-world panels. */
    public static final float SCALE = 0.011F;
    /** Lift the one-pixel perimeter in front of the fill so it cannot lose a Z fight. */
    private static final float OUTLINE_LIFT = 1.02F;
    /** Slight extra width on each outline edge so the edges overlap at the corners. */
    private static final float OUTLINE_LAP = 0.060F;

    public static void background(SubmitNodeCollector output, PoseStack pose,
            float x1, float y1, float x2, float y2, int color) {
        background(output, pose, x1, y1, x2, y2, color, 1.0F);
    }

    public static void background(SubmitNodeCollector output, PoseStack pose,
            float x1, float y1, float x2, float y2, int color, float opacity) {
        // Checked before the alpha is rewritten, since the rewritten colour would no longer match
        // the constants.
        boolean outline = color == FRAME || color == HEADER_EDGE;
        // Opacity is clamped to 0..1 and scales only the alpha byte: FRAME's 0xF8 (248) at opacity
        // 0.5 becomes 124.
        int alpha = Math.round((color >>> 24) * Math.clamp(opacity, 0.0F, 1.0F)) << 24;
        color = (color & 0x00FFFFFF) | alpha;

        // A rectangle this thin has no interior, so a solid fill is used instead of four
        // overlapping strips.
        if (!outline || x2 - x1 <= 2.0F || y2 - y1 <= 2.0F) {
            fill(output, pose, x1, y1, x2, y2, color);
            return;
        }
        pose.pushPose();
        pose.translate(0, 0, OUTLINE_LIFT);
        try {
            // Top and bottom strips span the full width, and the side strips fill only the height
            // between them.
            fill(output, pose, x1, y1, x2, y1 + 1.0F + OUTLINE_LAP, color);
            fill(output, pose, x1, y2 - 1.0F - OUTLINE_LAP, x2, y2, color);
            fill(output, pose, x1, y1 + 1.0F + OUTLINE_LAP, x1 + 1.0F + OUTLINE_LAP,
                    y2 - 1.0F - OUTLINE_LAP, color);
            fill(output, pose, x2 - 1.0F - OUTLINE_LAP, y1 + 1.0F + OUTLINE_LAP,
                    x2, y2 - 1.0F - OUTLINE_LAP, color);
        } finally {
            // Popping in `finally` keeps the caller's pose stack balanced even if a submit throws.
            pose.popPose();
        }
    }

    public static void accent(SubmitNodeCollector output, PoseStack pose,
            float x, float y, float height, int color) {
        fill(output, pose, x, y, x + 2.0F, y + height, color);
    }

    private static void fill(SubmitNodeCollector output, PoseStack pose,
            float x1, float y1, float x2, float y2, int color) {
        output.submitTextBackground(pose, x1, y1, x2, y2, color,
                Font.DisplayMode.NORMAL, 0x00F000F0);
    }

    private CasinoPanelStyle() {}
}
