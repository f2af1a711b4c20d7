/*
 * Draws guide scenes into a picture-in-picture texture inside the game interface. submit packs one
 * frame from a GuideScene (its blocks, cached machines, flames and hiring frame) into a State
 * record and adds it to the interface render state, which it reaches by reflection. The framework
 * later passes that State to renderToTexture. renderToTexture opens the pivot rotation once, then
 * draws the plain block models, each machine through its own block entity renderer, the flames,
 * and the hiring actors and sparks.
 */
package fr.ixravio.casino;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class GuideSceneRenderer extends PictureInPictureRenderer<GuideSceneRenderer.State> {
    /**
     * One light value shared by every block model, machine, actor and spark drawn here.
     */
    private static final int LIGHT = 0x00f000f0;
    private static final BlockDisplayContext CONTEXT = BlockDisplayContext.create();
    /**
     * Built on the first renderToTexture from the client's model manager and used for the sparks,
     * which are drawn after it exists.
     */
    private BlockModelResolver resolver;
    /** The graphics extractor's GuiRenderState field, found once by reflection. */
    private static Field renderState;
    /**
     * Set after the first machine failure, so the warning is logged only once for the life of the
     * class.
     */
    private static boolean warned;

    /** One frame of a guide scene, as handed to the picture-in-picture renderer. */
    public record State(List<GuideScene.Placed> blocks, List<GuideScene.Machine> machines,
            GuideHiringPreview.Frame hiring, List<GuideFlames.Flame> flames,
            float age, float partial, float yaw, float pitch,
            float centerX, float centerY, float centerZ,
            int x0, int y0, int x1, int y1, float scale, ScreenRectangle scissorArea, ScreenRectangle bounds)
            implements PictureInPictureRenderState {
    }

    /** Adds a 3D view of the scene to the interface currently being built. */
    public static void submit(GuiGraphicsExtractor graphics, GuideScene scene, List<GuideScene.Placed> blocks,
            int age, float partial, float yaw, float pitch, int x0, int y0, int x1, int y1, float scale) {
        // The viewport rectangle becomes the State bounds, and the scissor area is left null.
        ScreenRectangle area = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        // age plus partial gives a fractional age for the hiring preview and flames, while the
        // blocks list is passed in by the caller, already picked for a frame.
        State state = new State(blocks, scene.machines(), scene.hiringFrame(age + partial),
                scene.flames(), age + partial,
                partial, yaw, pitch, scene.centerX, scene.centerY, scene.centerZ, x0, y0, x1, y1, scale,
                null, area);
        target(graphics).addPicturesInPictureState(state);
    }

    /** The render state field is looked up by its type rather than by name. */
    private static GuiRenderState target(GuiGraphicsExtractor graphics) {
        try {
            // The field is found once and cached statically. If several fields have the type, the
            // last one found is kept. If none does, the access on the null field throws and is
            // rethrown as IllegalStateException.
            if (renderState == null) {
                for (Field field : graphics.getClass().getDeclaredFields()) {
                    if (field.getType() == GuiRenderState.class) {
                        field.setAccessible(true);
                        renderState = field;
                    }
                }
            }
            return (GuiRenderState) renderState.get(graphics);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException(
                    "Cannot reach the interface state for the guide's 3D scenes", exception);
        }
    }

    @Override
    public Class<State> getRenderStateClass() {
        return State.class;
    }

    @Override
    protected String getTextureLabel() {
        return "ixravio casino guide scene";
    }

    @Override
    protected float getTranslateY(int height, int guiScale) {
        return height / 2f;
    }

    @Override
    protected void renderToTexture(State state, PoseStack pose, SubmitNodeCollector collector) {
        // place pushes a pose that stays open through all the drawing below and is popped at the
        // end, so everything shares the scene rotation.
        Minecraft client = Minecraft.getInstance();
        client.gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
        if (resolver == null) {
            resolver = new BlockModelResolver(client.getModelManager());
        }
        // Everything below turns around the scene's center.
        place(state, pose);
        for (GuideScene.Placed block : state.blocks) {
            pose.pushPose();
            pose.translate(block.x(), block.y(), block.z());
            // Each block gets a fresh model state, filled by GuideBlockModels from its placed
            // state.
            BlockModelRenderState model = new BlockModelRenderState();
            GuideBlockModels.fill(model, block);
            model.submit(pose, collector, LIGHT, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
        machines(state, pose, collector);
        GuideFlames.draw(state.flames, state.age, state.yaw, state.pitch, pose, collector);
        hiring(state, pose, collector);
        pose.popPose();
    }

    private static void place(State state, PoseStack pose) {
        pose.pushPose();
        // Flipped around Z before pitch and yaw are applied.
        pose.rotate(Axis.ZP.rotation((float) Math.PI));
        // Pose transforms act on vertices in reverse order, so the translation first moves the
        // center to the origin and the scene then turns about it.
        pose.rotate(Axis.XP.rotationDegrees(-state.pitch));
        pose.rotate(Axis.YP.rotationDegrees(state.yaw));
        pose.translate(-state.centerX, -state.centerY, -state.centerZ);
    }

    /** Draws the hiring preview's actors and sparks. */
    private void hiring(State picture, PoseStack pose, SubmitNodeCollector collector) {
        Minecraft client = Minecraft.getInstance();
        CameraRenderState camera = new CameraRenderState();
        camera.orientation = new Quaternionf();
        for (GuideHiringPreview.Actor actor : picture.hiring().actors()) {
            pose.pushPose();
            pose.translate(actor.x(), actor.y(), actor.z());
            @SuppressWarnings({ "unchecked", "rawtypes" })
            EntityRenderer renderer = client.getEntityRenderDispatcher().getRenderer(actor.entity());
            @SuppressWarnings({ "unchecked", "rawtypes" })
            EntityRenderState state = renderer.createRenderState(actor.entity(), 1f);
            state.lightCoords = LIGHT;
            // Name tags and shadows are cleared so only the actor models are drawn.
            state.nameTag = null;
            state.shadowPieces.clear();
            renderer.submit(state, pose, collector, camera);
            pose.popPose();
        }
        for (GuideHiringPreview.Spark spark : picture.hiring().sparks()) {
            pose.pushPose();
            pose.translate(spark.x(), spark.y(), spark.z());
            pose.scale(spark.size(), spark.size(), spark.size());
            BlockModelRenderState model = new BlockModelRenderState();
            resolver.update(model, spark.state(), CONTEXT);
            model.submit(pose, collector, LIGHT, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
    }

    private static void machines(State state, PoseStack pose, SubmitNodeCollector collector) {
        // When there are no machines, no camera state is created.
        if (state.machines.isEmpty()) {
            return;
        }
        // Each machine is drawn by its own block entity renderer.
        CameraRenderState camera = new CameraRenderState();
        // A camera with identity orientation is handed to each renderer.
        camera.orientation = new Quaternionf();
        for (GuideScene.Machine machine : state.machines) {
            pose.pushPose();
            // Uses the part's scene position, not the far-away position given to the entity.
            pose.translate(machine.placed().x(), machine.placed().y(), machine.placed().z());
            machine(machine.entity(), state.partial, pose, collector, camera);
            pose.popPose();
        }
    }

    private static void machine(BlockEntity entity, float partial, PoseStack pose,
            SubmitNodeCollector collector, CameraRenderState camera) {
        // Blocks without a renderer are skipped. Any runtime failure inside a renderer is caught,
        // so the other machines and the rest of the scene still draw.
        try {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            BlockEntityRenderer renderer = Minecraft.getInstance()
                    .getBlockEntityRenderDispatcher().getRenderer(entity);
            if (renderer == null) {
                return;
            }
            BlockEntityRenderState state = renderer.createRenderState();
            // The render state is filled from the entity for the current partial tick, with
            // Vec3.ZERO as the camera position.
            renderer.extractRenderState(entity, state, partial, Vec3.ZERO, null);
            state.lightCoords = LIGHT;
            renderer.submit(state, pose, collector, camera);
        } catch (RuntimeException exception) {
            if (!warned) {
                LogUtils.getLogger().warn("[IxraVio Casino] A machine's own renderer could not draw in the guide",
                        exception);
            }
            // Set whether or not this call logged, so later failures stay silent.
            warned = true;
        }
    }

}
