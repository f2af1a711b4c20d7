package fr.ixravio.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.core.Direction;

/** Client-side transform placing the dealer model relative to its block. */
public final class DealerPlacement {
    public static final float BEHIND = 4.60f;

    /** Dealer-specific model scale. */
    public static final float SCALE = 0.9375f;

    private DealerPlacement() {
    }

    /** Baseline X offset for a south-facing table. */
    private static float baselineX() { return 0.5f; }

    /** Baseline Z offset for a south-facing table. */
    private static float baselineZ() { return -1.7875f; }

    public static void apply(PoseStack pose, Direction facing) {
        float localX = baselineX();
        float localZ = baselineZ();
        // Rotate the baseline offset a quarter turn per horizontal step of the facing.
        for (int i = 0; i < facing.get2DDataValue(); i++) {
            float nextX = -localZ;
            float nextZ = localX;
            localX = nextX;
            localZ = nextZ;
        }
        // The offset is measured from the block centre.
        pose.translate(0.5f + localX, 0f, 0.5f + localZ);
        // A south facing has a Y rotation of 0, giving a 180° turn.
        pose.rotateDegrees(Axis.YP, 180f - facing.toYRot());
        pose.scale(SCALE, SCALE, SCALE);
        // Minecraft entity models are authored for an upside-down +Y; convert
        // so the dealer's model +Y is real up.
        pose.scale(-1f, -1f, 1f);
        // Feet-plane offset, as applied to entity models.
        pose.translate(0f, -1.501f, 0f);
    }
}
