package fr.ixravio.casino;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;

/**
 * Choosing which bet items are redrawn as flat pictures, and setting the pose they are drawn with.
 */
public final class CasinoBetIcons {
    /**
     * A model shallower than this share of its face is a flat picture drawn
     * on that face.
     */
    private static final double FLAT_SHARE = 0.1;

    /** The fixed normal matrix the icons are lit with. */
    private static final Matrix3fc FULL_LIGHT = new Matrix3f(
            1.0F, 0.0F, 0.0F,
            0.0F, 1.0F, 0.0F,
            20.0F, 100.0F, -70.0F);

    /** How far a model's depth is squashed in front of the panel. */
    private static final float DEPTH = 0.125F;

    private CasinoBetIcons() {
    }

    /**
     * The texture to re-draw flat, or {@code null} when the model is not a
     * flat, plain picture.
     */
    public static TextureAtlasSprite flatIcon(ItemStack stack, ItemStackRenderState item, RandomSource random) {
        Material.Baked material = item.pickParticleMaterial(random);
        if (material == null) {
            return null;
        }
        TextureAtlasSprite sprite = material.sprite();
        // The missing-texture sprite is never worth redrawing.
        if (MissingTextureAtlasSprite.getLocation().equals(sprite.contents().name())) {
            return null;
        }
        // A stake is decided on the colours its layers would actually paint.
        if (item instanceof Stake picture && !picture.plain()) {
            return null;
        }
        // A full, untinted cube is accepted without measuring its model.
        if (drawnByFace(stack)) {
            return sprite;
        }
        AABB box = item.getModelBoundingBox();
        // Flat when the depth is at most a tenth of the larger face side: a 16 by 16 model
        // qualifies up to 1.6 deep.
        return box.getZsize() <= FLAT_SHARE * Math.max(box.getXsize(), box.getYsize()) ? sprite : null;
    }

    /**
     * Whether the item is a block without a block entity whose default state
     * is a full, untinted cube.
     */
    public static boolean drawnByFace(ItemStack stack) {
        // A block with a block entity is never judged by its face.
        if (!(stack.getItem() instanceof BlockItem item) || item.getBlock() instanceof EntityBlock) {
            return false;
        }
        BlockState state = item.getBlock().defaultBlockState();
        try {
            return Block.isShapeFullBlock(state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO))
                    && Minecraft.getInstance().getBlockColors().getTintSources(state).isEmpty();
        } catch (RuntimeException concealed) {
            // A block that fails when asked about its shape is not a cube we
            // can judge.
            return false;
        }
    }

    /**
     * Replaces the pose's normal matrix with a fixed one, so the icon's
     * lighting does not depend on the light around the panel.
     */
    public static void fullLight(PoseStack pose) {
        pose.last().normal().set(FULL_LIGHT);
    }

    /**
     * Squashes the model along its depth by {@link #DEPTH} so it stays in
     * front of the panel.
     */
    public static void inFrontOfPanel(PoseStack pose) {
        // Only depth is scaled, so a model 1 deep ends 0.125 deep while its width and height stay
        // whole.
        pose.last().pose().scale(1.0F, 1.0F, DEPTH);
    }

    /**
     * A render state that keeps its layers, so a stake can be judged by the
     * colours those layers paint.
     */
    public static final class Stake extends ItemStackRenderState {
        private final List<LayerRenderState> layers = new ArrayList<>();

        @Override
        public LayerRenderState newLayer() {
            // Every layer made is kept, in order, until clear().
            LayerRenderState layer = super.newLayer();
            layers.add(layer);
            return layer;
        }

        @Override
        public void clear() {
            super.clear();
            layers.clear();
        }

        /**
         * Whether nothing survives the tint: one layer, and every tint it
         * reads is white.
         */
        boolean plain() {
            // No layer, or more than one, is never plain.
            if (layers.size() != 1) {
                return false;
            }
            IntList tints = layers.get(0).tintLayers();
            for (int i = 0; i < tints.size(); i++) {
                // -1 is opaque white, 0xFFFFFFFF; any other tint changes the sprite's colours.
                if (tints.getInt(i) != -1) {
                    return false;
                }
            }
            return true;
        }
    }
}
