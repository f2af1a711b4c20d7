// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeStorage: records every submission of a frame in a plain list.
// Custom geometry runs its renderer into recorded vertices; models are posed (setupAnim) and their boxes recorded the same way.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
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
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class SubmitNodeStorage implements SubmitNodeCollector {
    // One submission: its order layer, kind ("text", "model", "customGeometry", ...), pose matrix, render type, arguments and vertices.
    public record Node(int order, String kind, Matrix4f pose, RenderType type, List<Object> args, List<Vertex> vertices) {}

    public static final class Vertex {
        public float x, y, z, u, v, nx, ny, nz;
        public int color = -1, overlay, light;
    }

    private final List<Node> nodes;
    private final int order;

    public SubmitNodeStorage() { this(new ArrayList<>(), 0); }

    private SubmitNodeStorage(List<Node> nodes, int order) { this.nodes = nodes; this.order = order; }

    public List<Node> nodes() { return nodes; }

    public void clear() { nodes.clear(); }

    /**
     * Every view shares one list and only tags its nodes with the order it was made for. The game
     * keeps a separate collection per order and draws them by order, while here the nodes stay in
     * the order they were submitted.
     */
    @Override public OrderedSubmitNodeCollector order(int order) { return new SubmitNodeStorage(nodes, order); }

    private void add(String kind, PoseStack pose, RenderType type, List<Vertex> vertices, Object... args) {
        nodes.add(new Node(order, kind, pose == null ? null : new Matrix4f(pose.last().pose()), type,
                java.util.Arrays.asList(args), vertices));
    }

    @Override public void submitShadow(PoseStack pose, float radius, List<EntityRenderState.ShadowPiece> pieces) { add("shadow", pose, null, List.of(), radius, pieces); }
    @Override public void submitNameTag(PoseStack pose, Vec3 offset, int yOffset, Component name, boolean seeThrough, int light, CameraRenderState camera) { add("nameTag", pose, null, List.of(), offset, yOffset, name, seeThrough, light); }
    @Override public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow, Font.DisplayMode mode, int light, int color, int background, int outline) { add("text", pose, null, List.of(), x, y, text, shadow, mode, light, color, background, outline); }
    @Override public void submitTextBackground(PoseStack pose, float x1, float y1, float x2, float y2, int color, Font.DisplayMode mode, int light) { add("textBackground", pose, null, List.of(), x1, y1, x2, y2, color, mode, light); }
    @Override public void submitFlame(PoseStack pose, EntityRenderState state, Quaternionf rotation) { add("flame", pose, null, List.of(), state, rotation); }
    @Override public void submitLeash(PoseStack pose, EntityRenderState.LeashState leash) { add("leash", pose, null, List.of(), leash); }

    /**
     * Unlike the game, which stores the submission and poses and draws the model later in the
     * frame, this stub calls setupAnim and renders into recorded vertices at once. The vertices
     * therefore show the model as posed at this call.
     */
    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int color, UvMapping texture, int outline) {
        model.setupAnim(state);
        Recorder out = new Recorder();
        PoseStack copy = new PoseStack();
        copy.last().set(pose.last());
        model.renderToBuffer(copy, out, light, overlay, color);
        add("model", pose, type, out.vertices, model, state, light, overlay, color, texture, outline);
    }

    @Override
    public <S> void submitCrumblingOverlay(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int color, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        // The game draws this model with the breaking overlay; here it is neither posed nor
        // rendered, so the node carries no vertices.
        add("crumblingOverlay", pose, type, List.of(), model, state, light, overlay, color, crumbling);
    }

    @Override public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int outline) { add("movingBlock", pose, null, List.of(), state, outline); }
    @Override public void submitBlockModel(PoseStack pose, RenderType type, List<BlockStateModelPart> parts, int[] tints, int light, int overlay, int outline) { add("blockModel", pose, type, List.of(), parts, tints, light, overlay, outline); }
    @Override public void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> parts, int progress, boolean grouped) { add("breakingBlockModel", pose, null, List.of(), parts, progress, grouped); }
    @Override public void submitItem(PoseStack pose, ItemDisplayContext display, int light, int overlay, int outline, int[] tints, ItemQuads quads, ItemStackRenderState.FoilType foil) { add("item", pose, null, List.of(), display, light, overlay, outline, tints, quads, foil); }

    /**
     * The renderer runs at submit time here, not later in the frame as in the game.
     */
    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer) {
        Recorder out = new Recorder();
        renderer.render(pose.last(), out);
        add("customGeometry", pose, type, out.vertices);
    }

    @Override public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType type, int color, float width, boolean depth) { add("shapeOutline", pose, type, List.of(), shape, color, width, depth); }
    @Override public void submitQuadParticleGroup(QuadParticleRenderState particles) { add("quadParticles", null, null, List.of(), particles); }
    @Override public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group gizmos, CameraRenderState camera, boolean widthFade) { add("gizmos", null, null, List.of(), gizmos, widthFade); }

    // Keeps each vertex the renderer writes; the set* calls fill in the latest one.
    private static final class Recorder implements VertexConsumer {
        final List<Vertex> vertices = new ArrayList<>();

        private Vertex last() {
            if (vertices.isEmpty()) throw new IllegalStateException("No vertex started");
            return vertices.get(vertices.size() - 1);
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) { Vertex v = new Vertex(); v.x = x; v.y = y; v.z = z; vertices.add(v); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { last().color = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF; return this; }
        @Override public VertexConsumer setUv(float u, float v) { last().u = u; last().v = v; return this; }
        @Override public VertexConsumer setUv1(int u, int v) { last().overlay = u & 0xFFFF | (v & 0xFFFF) << 16; return this; }
        @Override public VertexConsumer setUv2(int u, int v) { last().light = u & 0xFFFF | (v & 0xFFFF) << 16; return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { Vertex v = last(); v.nx = x; v.ny = y; v.nz = z; return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
    }
}
