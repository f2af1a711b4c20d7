/*
 * Light value helpers that work on the packed int holding block light in the low 16 bits and sky
 * light in the high 16.
 */
package fr.ixravio.casino.compat.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/** Legacy combined light coordinate helpers. */
public final class LightCoordsUtil {
    public static int getLightCoords(BlockAndTintGetter level, BlockPos pos) {
        return LevelRenderer.getLightColor(level, pos);
    }

    public static int max(int a, int b) {
        // Each half takes its own maximum, so 0x00F00010 and 0x005000A0 give 0x00F000A0.
        return Math.max(a & 0xFFFF, b & 0xFFFF) | (Math.max(a >>> 16, b >>> 16) << 16);
    }
}
