// Stand-in for Minecraft's set of baked block models: the model for each block state.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockModelSet {
    private final BlockStateModel model = new BlockStateModel();

    // Every state shares one plain model in the stand-in; it records the state it was asked for.
    public BlockStateModel get(BlockState state) { return model; }
}
