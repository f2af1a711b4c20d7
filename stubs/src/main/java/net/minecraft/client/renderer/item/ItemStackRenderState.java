// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemStackRenderState: the resolved layers of one item for a frame.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

public class ItemStackRenderState {
    /**
     * Only NONE exists here, while Minecraft also has standard and special glint.
     */
    public enum FoilType { NONE }

    ItemDisplayContext displayContext;
    AABB modelBox = new AABB(0, 0, 0, 0, 0, 0);
    private final List<LayerRenderState> layers = new ArrayList<>();

    public LayerRenderState newLayer() {
        LayerRenderState layer = new LayerRenderState();
        layers.add(layer);
        return layer;
    }

    public void clear() {
        layers.clear();
        displayContext = null;
        modelBox = new AABB(0, 0, 0, 0, 0, 0);
    }

    // A random layer's particle sprite; null without layers.
    public Material.Baked pickParticleMaterial(RandomSource random) {
        if (layers.isEmpty()) return null;
        return layers.get(random.nextInt(layers.size())).particle;
    }

    public AABB getModelBoundingBox() { return modelBox; }

    /**
     * Minecraft applies each layer's transform to the pose before submitting it, but here the pose
     * goes through unchanged.
     */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outline) {
        for (LayerRenderState layer : layers)
            collector.submitItem(pose, displayContext, light, overlay, outline, layer.tints.toIntArray(), layer.quads, layer.foil);
    }

    public static final class LayerRenderState {
        final IntList tints = new IntArrayList();
        ItemQuads quads = new ItemQuads(List.of(), List.of(), List.of());
        Material.Baked particle;
        FoilType foil = FoilType.NONE;

        public IntList tintLayers() { return tints; }
    }
}
