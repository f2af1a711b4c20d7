// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelResolver: fills a block render state from the model manager.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {
    private final ModelManager models;

    public BlockModelResolver(ModelManager models) { this.models = models; }

    public void update(BlockModelRenderState target, BlockState state, BlockDisplayContext context) {
        target.clear();
        models.getBlockModelSet().get(state).update(target, state, context, 42L);
    }
}
