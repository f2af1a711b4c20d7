// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BlockDisplayContext: options for drawing a block model outside the world.
package net.minecraft.client.renderer.block.model;

public final class BlockDisplayContext {
    private BlockDisplayContext() {}

    public static BlockDisplayContext create() { return new BlockDisplayContext(); }
}
