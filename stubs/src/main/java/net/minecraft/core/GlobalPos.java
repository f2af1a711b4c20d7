// Stand-in for Minecraft's net.minecraft.core.GlobalPos (a dimension plus a block position).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
}
