// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: owns the baked block models.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockModelSet;

public class ModelManager {
    private final BlockModelSet blockModels = new BlockModelSet();

    public BlockModelSet getBlockModelSet() { return blockModels; }
}
