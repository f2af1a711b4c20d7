/*
 * Wraps another submit collector so that whatever is drawn through it on a derby panel comes out
 * faded by one fixed opacity. Each submission is forwarded to the wrapped collector. Colour
 * arguments for text, text backgrounds, models, crumbling overlays and shape outlines go through
 * DerbyPanelFocus.color. Item quads are rebuilt as translucent copies and kept in a static weak
 * cache. Entity render types are swapped for translucent ones when the vertex format matches, and
 * custom-geometry vertices have their alpha scaled. Shadows, name tags, flames, leashes, blocks,
 * particles and gizmos pass through unchanged.
 */
package fr.ixravio.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.ixravio.casino.mixin.PanelRenderSetupAccess;
import fr.ixravio.casino.mixin.PanelRenderTypeAccess;
import fr.ixravio.casino.mixin.PanelTextureBindingAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

final class DerbyPanelItems implements SubmitNodeCollector {
    /**
     * Translucent copies of item quads, keyed weakly by the source quads and then by the extra
     * tint index that untinted quads were given. The same item drawn each frame therefore reuses
     * one copy, and the cache does not keep a source alive by itself.
     */
    private static final Map<ItemQuads, Map<Integer, ItemQuads>> QUADS = new WeakHashMap<>();
    /**
     * Collector that order() is always called on, so every ordered wrapper takes its layer from
     * the original collector.
     */
    private final SubmitNodeCollector root;
    /**
     * Where submissions actually go: the root itself, or an ordered view that the root returned.
     */
    private final OrderedSubmitNodeCollector target;
    /**
     * Fade factor handed to DerbyPanelFocus.color; custom geometry also multiplies it into vertex
     * alpha.
     */
    private final float opacity;

    /**
     * A SubmitNodeCollector is also an ordered collector, so the same object serves as both root
     * and target.
     */
    DerbyPanelItems(SubmitNodeCollector target, float opacity) {
        this(target, target, opacity);
    }

    private DerbyPanelItems(SubmitNodeCollector root, OrderedSubmitNodeCollector target, float opacity) {
        this.root = root;
        this.target = target;
        this.opacity = opacity;
    }

    private int color(int color) {
        return DerbyPanelFocus.color(color, this.opacity);
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        // Keeps the root rather than ordering the current target. Calling order again on the
        // result still asks the original collector, and the opacity carries over.
        return new DerbyPanelItems(this.root, this.root.order(order), this.opacity);
    }

    /**
     * Copies every quad with the same sprite, UVs, positions, direction, shade override and light
     * emission. The section layer and the plain, glint and special-glint render types are switched
     * to the item translucent variants for the sprite's atlas.
     */
    private static ItemQuads translucent(ItemQuads source, int extraTint) {
        return QUADS.computeIfAbsent(source, ignored -> new HashMap<>()).computeIfAbsent(extraTint, ignored -> {
            var quads = new ArrayList<BakedQuad>(source.all().size());
            for (var quad : source.all()) {
                var material = quad.materialInfo();
                var atlas = material.sprite().atlasLocation();
                // A negative tint index marks an untinted quad. It is pointed at extraTint so it
                // picks up the faded white that submitItem appends; tinted quads keep their index.
                var faded = new BakedQuad.MaterialInfo(
                        material.sprite(),
                        ChunkSectionLayer.TRANSLUCENT,
                        RenderTypes.itemTranslucent(atlas),
                        RenderTypes.itemTranslucentGlint(atlas),
                        RenderTypes.itemTranslucentGlintSpecial(atlas),
                        material.tintIndex() < 0 ? extraTint : material.tintIndex(),
                        material.shadeDirectionOverride(),
                        material.lightEmission());
                quads.add(new BakedQuad(
                        quad.position0(),
                        quad.position1(),
                        quad.position2(),
                        quad.position3(),
                        quad.packedUV0(),
                        quad.packedUV1(),
                        quad.packedUV2(),
                        quad.packedUV3(),
                        quad.direction(),
                        faded));
            }
            return new ItemQuads(quads, List.of(), quads);
        });
    }

    @Override
    public void submitItem(
            PoseStack pose,
            ItemDisplayContext display,
            int light,
            int overlay,
            int outline,
            int[] tints,
            ItemQuads quads,
            ItemStackRenderState.FoilType foil) {
        // Example: with tints {A, B}, faded becomes {fade(A), fade(B), fade(-1)}, and untinted
        // quads are rebuilt to use index 2. The tint count is also the cache key, so items with
        // different tint counts get separate copies.
        var faded = Arrays.copyOf(tints, tints.length + 1);
        for (int n = 0; n < tints.length; ++n) // Preserve item tints while applying the shared fade.
            faded[n] = this.color(tints[n]);
        // Quads without a tint index use this extra faded white tint.
        faded[tints.length] = this.color(-1);
        this.target.submitItem(pose, display, light, overlay, outline, faded, translucent(quads, tints.length), foil);
    }

    /**
     * Reads the type's render setup through mixin accessors to find the texture bound to Sampler0.
     * A null lookup or a binding of another kind fails the instanceof test and keeps the original
     * type.
     */
    private RenderType translucent(RenderType original) {
        var state = ((PanelRenderTypeAccess) original).ixravio$state();
        var texture = ((PanelRenderSetupAccess) (Object) state).ixravio$textures().get("Sampler0");
        if (texture instanceof PanelTextureBindingAccess access) {
            // Use the translucent entity type for the same texture when its vertex format matches.
            var faded = RenderTypes.entityTranslucent(access.ixravio$location());
            if (original.format().equals(faded.format()))
                return faded;
        }
        return original; // No texture binding or a different vertex format.
    }

    /**
     * Models get both the translucent type and a faded colour; pose, light, overlay, UV mapping
     * and outline are forwarded as given.
     */
    @Override
    public <S> void submitModel(
            Model<? super S> model,
            S state,
            PoseStack pose,
            RenderType type,
            int light,
            int overlay,
            int color,
            UvMapping texture,
            int outline) {
        this.target.submitModel(model, state, pose, this.translucent(type), light, overlay, this.color(color), texture, outline);
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer) {
        // The vertex consumer is wrapped inside each render call, so only colour alpha changes
        // while positions, UVs and normals reach the real consumer untouched.
        this.target.submitCustomGeometry(pose, this.translucent(type), (pose2, vertices) ->
                renderer.render(pose2, new FadedVertices(vertices, this.opacity)));
    }

    // Scales the alpha of every vertex colour by the panel opacity.
    private record FadedVertices(VertexConsumer target, float opacity) implements VertexConsumer {
        /**
         * Every method returns the wrapper, not the target. Chained calls such as
         * addVertex(...).setColor(...) therefore keep going through the fade instead of reaching
         * the unwrapped consumer.
         */
        @Override public VertexConsumer addVertex(float x, float y, float z) { this.target.addVertex(x, y, z); return this; }
        /**
         * Example: alpha 255 at opacity 0.5 becomes Math.round(127.5) = 128; opacity 1 leaves
         * alpha unchanged.
         */
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { this.target.setColor(r, g, b, Math.round(a * this.opacity)); return this; }
        /**
         * Packed colours use the same DerbyPanelFocus.color as the collector's own colour
         * arguments.
         */
        @Override public VertexConsumer setColor(int color) { this.target.setColor(DerbyPanelFocus.color(color, this.opacity)); return this; }
        @Override public VertexConsumer setUv(float u, float v) { this.target.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { this.target.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { this.target.setUv2(u, v); return this; }
        @Override public VertexConsumer setUv3(float u, float v) { this.target.setUv3(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { this.target.setNormal(x, y, z); return this; }
        @Override public VertexConsumer setLineWidth(float width) { this.target.setLineWidth(width); return this; }
    }

    @Override public void submitShadow(PoseStack pose, float radius, List<EntityRenderState.ShadowPiece> pieces) { this.target.submitShadow(pose, radius, pieces); }
    @Override public void submitNameTag(PoseStack pose, Vec3 offset, int yOffset, Component name, boolean shadow, int light, CameraRenderState camera) { this.target.submitNameTag(pose, offset, yOffset, name, shadow, light, camera); }
    /**
     * Both the glyph colour and the background colour are faded; the outline value is forwarded as
     * given.
     */
    @Override public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow, Font.DisplayMode display, int light, int color, int background, int outline) { this.target.submitText(pose, x, y, text, shadow, display, light, this.color(color), this.color(background), outline); }
    @Override public void submitTextBackground(PoseStack pose, float x1, float y1, float x2, float y2, int color, Font.DisplayMode display, int light) { this.target.submitTextBackground(pose, x1, y1, x2, y2, this.color(color), display, light); }
    @Override public void submitFlame(PoseStack pose, EntityRenderState state, Quaternionf rotation) { this.target.submitFlame(pose, state, rotation); }
    @Override public void submitLeash(PoseStack pose, EntityRenderState.LeashState leash) { this.target.submitLeash(pose, leash); }
    /**
     * Treated like submitModel: translucent type where possible and a faded colour.
     */
    @Override public <S> void submitCrumblingOverlay(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int color, ModelFeatureRenderer.CrumblingOverlay crumbling) { this.target.submitCrumblingOverlay(model, state, pose, this.translucent(type), light, overlay, this.color(color), crumbling); }
    @Override public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int outline) { this.target.submitMovingBlock(pose, state, outline); }
    /**
     * Block tints and the block render type are forwarded without fading.
     */
    @Override public void submitBlockModel(PoseStack pose, RenderType type, List<BlockStateModelPart> parts, int[] tints, int light, int overlay, int outline) { this.target.submitBlockModel(pose, type, parts, tints, light, overlay, outline); }
    @Override public void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> parts, int progress, boolean grouped) { this.target.submitBreakingBlockModel(pose, parts, progress, grouped); }
    /**
     * The outline colour is faded but its render type is kept.
     */
    @Override public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType type, int color, float width, boolean depth) { this.target.submitShapeOutline(pose, shape, type, this.color(color), width, depth); }
    @Override public void submitQuadParticleGroup(QuadParticleRenderState particles) { this.target.submitQuadParticleGroup(particles); }
    @Override public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group gizmos, CameraRenderState camera, boolean widthFade) { this.target.submitGizmoPrimitives(gizmos, camera, widthFade); }
}
