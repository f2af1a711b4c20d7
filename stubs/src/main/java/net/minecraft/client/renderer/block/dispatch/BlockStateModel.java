// Stand-in for Minecraft's block state model: fills a block render state with the parts for a state.
package net.minecraft.client.renderer.block.dispatch;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateModel {
    public void update(BlockModelRenderState target, BlockState state, BlockDisplayContext context, long seed) {
        target.add(new BlockStateModelPart(state, seed));
    }
}
