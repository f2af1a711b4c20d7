// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelRenderState: the model parts of one block for a frame.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;

public class BlockModelRenderState {
    public int blockLightCoords;
    private final List<BlockStateModelPart> parts = new ArrayList<>();

    public void clear() { parts.clear(); blockLightCoords = 0; }

    public void add(BlockStateModelPart part) { parts.add(part); }

    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outline) {
        if (parts.isEmpty()) return;
        collector.submitBlockModel(pose, RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS), List.copyOf(parts), new int[0],
                light, overlay, outline);
    }
}
