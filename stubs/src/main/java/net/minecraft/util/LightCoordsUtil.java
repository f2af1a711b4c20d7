// Stand-in for Minecraft's net.minecraft.util.LightCoordsUtil: packed light values (block light << 4 | sky light << 20).
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LightCoordsUtil {
    private LightCoordsUtil() {}

    /** The stand-in level keeps no light, so every position is fully lit. */
    public static int getLightCoords(Level level, BlockPos pos) { return 15 << 4 | 15 << 20; }

    /** The brighter block light and the brighter sky light of two packed values. */
    public static int max(int a, int b) {
        return Math.max(a & 0xFFFF, b & 0xFFFF) | Math.max(a >>> 16, b >>> 16) << 16;
    }
}
