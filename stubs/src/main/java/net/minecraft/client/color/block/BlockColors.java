// Stand-in for Minecraft's net.minecraft.client.color.block.BlockColors: the tint sources of block models.
// No block of the stand-in is tinted.
package net.minecraft.client.color.block;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public List<Object> getTintSources(BlockState state) { return List.of(); }
}
