// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.border.WorldBorder;

public interface LevelReader extends BlockGetter {
    default boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < -64 || pos.getY() >= 320; } // the overworld's build height
    default boolean hasChunkAt(BlockPos pos) { return true; }
    WorldBorder getWorldBorder();
}
