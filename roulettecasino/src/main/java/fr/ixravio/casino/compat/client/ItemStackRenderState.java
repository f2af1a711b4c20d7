/*
 * Records one item to draw and answers questions about its model through the item renderer. Its
 * package-private fields stay empty until ItemModelResolver fills them. Until then every method
 * returns null, false or draws nothing. It resolves the particle icon and the override-resolved
 * inventory model, checks for non-white tinting, and renders the item into a SubmitNodeCollector's
 * buffers.
 */
package fr.ixravio.casino.compat.client;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.ixravio.casino.platform.CasinoClientPlatform;
import fr.ixravio.casino.platform.Services;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Legacy ItemStackRenderState-shaped wrapper around modern item rendering. */
public final class ItemStackRenderState {
    ItemRenderer renderer;
    /**
     * Starts empty, so the methods below bail out before any update.
     */
    ItemStack stack = ItemStack.EMPTY;
    ItemDisplayContext context;
    Level level;
    int seed;

    public record ParticleMaterial(TextureAtlasSprite sprite) {}

    /**
     * The model comes from the renderer with no entity and the stored seed; its particle icon
     * becomes the material.
     */
    public ParticleMaterial pickParticleMaterial(RandomSource random) {
        return renderer == null || stack.isEmpty() ? null
                : new ParticleMaterial(renderer.getModel(stack, level, null, seed).getParticleIcon());
    }

    public BakedModel inventoryModel() {
        if (renderer == null || stack.isEmpty()) return null;
        BakedModel base = renderer.getItemModelShaper().getItemModel(stack);
        // Overrides get the level only when it is a client level, otherwise null.
        return base.getOverrides().resolve(base, stack, level instanceof ClientLevel client ? client : null, null, seed);
    }

    /** True when the resolved item model contains a tinted quad whose item colour is not plain white. */
    public boolean tinted() {
        BakedModel model = inventoryModel();
        if (model == null) return false;
        CasinoClientPlatform platform = Services.client();
        // Fixed seed so quad selection is repeatable between calls.
        RandomSource random = RandomSource.create(42L);
        for (Direction side : SIDES) {
            for (BakedQuad quad : model.getQuads(null, side, random)) {
                // Only tinted quads count, and only when the platform's item colour for that tint
                // index differs from opaque white.
                if (quad.isTinted() && platform.itemColor(stack, quad.getTintIndex()) != 0xFFFFFFFF) return true;
            }
        }
        return false;
    }
    /**
     * The general face (null) first, then all six directions, so no quad list is skipped.
     */
    private static final Direction[] SIDES = {null, Direction.DOWN, Direction.UP, Direction.NORTH,
            Direction.SOUTH, Direction.WEST, Direction.EAST};

    public void submit(PoseStack pose, SubmitNodeCollector output, int light, int overlay, int outline) {
        if (renderer != null && !stack.isEmpty()) {
            // Renders at once into the collector's buffer source with the stored context, level
            // and seed.
            renderer.renderStatic(stack, context, light, overlay, pose, output.buffers(), level, seed);
        }
    }
}
