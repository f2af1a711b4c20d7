package fr.ixravio.casino;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Guide-specific glue around shared block model construction. */
public final class GuideBlockModels {
    private GuideBlockModels() {
    }

    /** The random seed a block state has at a world location. */
    public static long seed(BlockState state, int x, int y, int z) {
        // The same position seed as a world block, so random model variants match the world at
        // these coordinates.
        return state.getSeed(new BlockPos(x, y, z));
    }

    /** One display context shared by every scene. */
    private static final BlockDisplayContext CONTEXT = BlockDisplayContext.create();

    /** Fills a reused render state from the live block renderer. */
    public static void fill(BlockModelRenderState target, GuideScene.Placed block) {
        // The target is reused, so it is cleared before each fill.
        target.clear();
        var models = Minecraft.getInstance().getModelManager().getBlockModelSet();
        // Seeded from the block's scene coordinates, so model choices stay stable from frame to
        // frame.
        models.get(block.state()).update(target, block.state(), CONTEXT,
                seed(block.state(), block.x(), block.y(), block.z()));
        // Full-bright light.
        target.blockLightCoords = 0xF000F0;
    }
}
