// Stand-in for Minecraft's net.minecraft.client.renderer.OrderedSubmitNodeCollector: the draw submissions of one order layer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.joml.Quaternionf;

public interface OrderedSubmitNodeCollector {
    void submitShadow(PoseStack pose, float radius, List<EntityRenderState.ShadowPiece> pieces);

    void submitNameTag(PoseStack pose, Vec3 offset, int yOffset, Component name, boolean seeThrough, int light, CameraRenderState camera);

    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow, Font.DisplayMode mode,
            int light, int color, int background, int outline);

    void submitTextBackground(PoseStack pose, float x1, float y1, float x2, float y2, int color, Font.DisplayMode mode, int light);

    void submitFlame(PoseStack pose, EntityRenderState state, Quaternionf rotation);

    void submitLeash(PoseStack pose, EntityRenderState.LeashState leash);

    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int color,
            UvMapping texture, int outline);

    // The short form: untinted (white), no UV remap.
    default <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int outline) {
        submitModel(model, state, pose, type, light, overlay, -1, null, outline);
    }

    <S> void submitCrumblingOverlay(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay,
            int color, ModelFeatureRenderer.CrumblingOverlay crumbling);

    void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int outline);

    void submitBlockModel(PoseStack pose, RenderType type, List<BlockStateModelPart> parts, int[] tints, int light, int overlay, int outline);

    void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> parts, int progress, boolean grouped);

    void submitItem(PoseStack pose, ItemDisplayContext display, int light, int overlay, int outline, int[] tints, ItemQuads quads,
            ItemStackRenderState.FoilType foil);

    void submitCustomGeometry(PoseStack pose, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer);

    void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType type, int color, float width, boolean depth);

    void submitQuadParticleGroup(QuadParticleRenderState particles);

    void submitGizmoPrimitives(DrawableGizmoPrimitives.Group gizmos, CameraRenderState camera, boolean widthFade);
}
