/*
 * Copies the wheel block entity's state into a render state each frame, then draws the disc,
 * bulbs, pennant and a bet panel from that state alone. While a spin plan exists, the elapsed
 * ticks since the spin started drive the turn, blur speed, pennant angle, flash brightness and
 * bulb levels. Without a plan, the disc rests at its stop and the bulbs follow the idle pattern.
 * The panel faces the camera and fades in as the viewer comes close. Its cells, result line and
 * icons come from what extractPanel stored.
 */
package fr.ixravio.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Renders the spinning disc, its bulbs and pennant, and a floating bet panel above the wheel. */
public final class FortuneWheelRenderer implements CasinoBlockEntityRenderer<FortuneWheelBlockEntity, FortuneWheelRenderState> {
    /**
     * Atlas for the disc blur frames, bulbs and pennant; the UV tables used by face, lights and
     * quads index into this one texture.
     */
    private static final Identifier SHEET = Identifier.fromNamespaceAndPath("roulettecasino", "textures/entity/fortune_wheel.png");
    /**
     * Packs the maximum block and sky light into the lightmap coordinate format, so parts drawn
     * with it ignore the surrounding light.
     */
    private static final int FULL_LIGHT = 0x00F000F0;
    /**
     * Shared random source, reseeded with the slot index before each icon lookup so a slot
     * resolves to the same icon every frame.
     */
    private static final RandomSource ICON_RANDOM = RandomSource.create(0L);
    // Undoes the isometric GUI block rotation so block icons face the panel.
    private static final Quaternionf BLOCK_GUI_INVERSE = new Quaternionf()
            .rotationXYZ((float) Math.toRadians(30.0), (float) Math.toRadians(225.0), 0.0F).conjugate();

    /** Panel height above the block's floor; the pose also drops with the fade so it reads as rising. */
    static final double PANEL_Y = 2.7;

    /**
     * Horizontal pitch of one bet cell; with three stakes the cells need 3 * 46 + 8 = 146, exactly
     * the minimum panel width below.
     */
    private static final int CELL_W = 46;
    private static final int MIN_PANEL_W = 146;
    private static final int FRAME = -123241929;
    private static final int INSIDE = -266188488;
    private static final int HEADER_EDGE = -118897045;
    private static final int HEADER = -199929794;
    private static final int ROW = -1339805653;
    private static final int TITLE = -398143;
    /** Result line colour per result kind. */
    private static final int[] RESULT_COLOR = {-1599358, -22016, -865166, -7811194, -22016};
    /** Multiplier colour per result kind. */
    private static final int[] RESULT_NUMBER = {16777215, 16777215, 16777215, 16777045, 16777215};

    /**
     * Used to update the item models of the bet icons in extractPanel.
     */
    private final ItemModelResolver itemModels;
    /**
     * Width of a formatted text in font units, used to centre the title and result line and to
     * size the panel.
     */
    private final ToIntFunction<FormattedCharSequence> measure;

    public FortuneWheelRenderer(BlockEntityRendererProvider.Context context) {
        itemModels = context.itemModelResolver();
        measure = context.font()::width;
    }

    @Override
    public FortuneWheelRenderState createRenderState() {
        return new FortuneWheelRenderState();
    }

    @Override
    public void extractRenderState(FortuneWheelBlockEntity wheel, FortuneWheelRenderState state,
                                   float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breaking) {
        // The shared casino extraction runs first; the lines below then set only the wheel's own
        // fields.
        CasinoBlockEntityRenderer.super.extractRenderState(wheel, state, partialTick, cameraPos, breaking);
        state.facing = wheel.getBlockState().getValue(FortuneWheelBlock.FACING);
        Level level = wheel.getLevel();
        FortuneWheelSpin.Plan plan = wheel.plan();
        // The idle light clock takes the time and the block coordinates; with no level the time
        // falls back to 0.
        double idleTime = CasinoIdleLights.clock(level == null ? 0.0 : (double) level.getGameTime() + partialTick,
                wheel.getBlockPos().getX(), wheel.getBlockPos().getY(), wheel.getBlockPos().getZ());

        if (plan != null && level != null) {
            // Elapsed time includes partialTick, so all the plan values below are sampled at the
            // same sub-tick moment and move smoothly between ticks.
            double elapsed = (double) level.getGameTime() + partialTick - wheel.spinStart();
            state.turn = plan.turn(elapsed);
            state.speed = plan.speed(elapsed);
            state.flapper = plan.flapper(elapsed);
            state.brightness = (float) plan.flash(elapsed);
            // Each bulb blends the plan's pattern with the idle pattern, based on the ticks since
            // the plan ended, which are negative while the wheel still turns.
            for (int i = 0; i < state.bulbs.length; i++) {
                state.bulbs[i] = (float) CasinoIdleLights.afterGame(plan.bulb(i, elapsed),
                        CasinoIdleLights.bulb(i, state.bulbs.length, idleTime), elapsed - plan.endTick());
            }
            // The result line appears only once the elapsed time reaches the plan's result tick.
            state.resultShown = elapsed >= plan.resultTick();
        } else {
            // With no spin plan or no level, the disc is posed at rest on its stop, with no blur,
            // the pennant at 0 degrees and full brightness.
            state.turn = FortuneWheelSpin.restTurn(wheel.stop());
            state.flapper = 0.0;
            state.speed = 0.0;
            state.brightness = 1.0F;
            for (int i = 0; i < state.bulbs.length; i++) {
                state.bulbs[i] = (float) CasinoIdleLights.bulb(i, state.bulbs.length, idleTime);
            }
            state.resultShown = false;
        }
        // The multiplier in quarters comes from the stop, and resultText uses it to name the
        // payout.
        state.quarters = FortuneWheelGame.quarters(wheel.stop());
        state.kind = wheel.resultKind();

        extractPanel(wheel, state, cameraPos);
    }

    /** Fades the panel in as the camera approaches and resolves the icons of the placed bets. */
    private void extractPanel(FortuneWheelBlockEntity wheel, FortuneWheelRenderState state, Vec3 cameraPos) {
        // Distance from the camera to the panel's centre, which sits PANEL_Y above the middle of
        // the block.
        double distance = cameraPos.distanceTo(new Vec3(wheel.getBlockPos().getX() + 0.5,
                wheel.getBlockPos().getY() + PANEL_Y, wheel.getBlockPos().getZ() + 0.5));
        // Linear ramp from 0 at 10 blocks away to 1 at 7.5 blocks. The next line smooths it with
        // 3a² - 2a³. For example, 8.75 blocks gives a = 0.5 and a visibility of 0.25 * 2 = 0.5.
        float approach = (float) Math.clamp((10.0 - distance) / 2.5, 0.0, 1.0);
        state.panelVisibility = approach * approach * (3.0F - 2.0F * approach);

        // Counts are refreshed for every slot. Icons are only resolved for non-empty slots while
        // the panel is visible, and the panel skips slots whose count is 0.
        for (int i = 0; i < FortuneWheelBlockEntity.SLOTS; i++) {
            ItemStack stack = wheel.displayedBet(i);
            state.counts[i] = stack.getCount();
            if (stack.isEmpty() || state.panelVisibility <= 0.0F) {
                continue;
            }
            state.blockIcons[i] = CasinoBetIcons.drawnByFace(stack);
            // The slot index is passed as the seed argument, so each slot's model is resolved
            // independently.
            itemModels.updateForTopItem(state.items[i], stack, ItemDisplayContext.GUI,
                    wheel.getLevel(), null, i);
            ICON_RANDOM.setSeed(i);
            state.iconSprites[i] = CasinoBetIcons.flatIcon(stack, state.items[i], ICON_RANDOM);
        }
    }

    @Override
    public void submit(FortuneWheelRenderState state, PoseStack pose, SubmitNodeCollector output, CameraRenderState camera) {
        // Machine name labels are submitted before the pose is changed, so they use the untouched
        // block pose.
        CasinoMachineNames.submit(state, pose, output, camera);
        pose.pushPose();
        // Turns the whole machine about the block centre by the facing: each step of the 2D data
        // value is -90 degrees.
        pose.translate(0.5, 0.0, 0.5);
        pose.rotate(new Quaternionf().rotationY((float) (-state.facing.get2DDataValue() * Math.PI / 2.0)));
        pose.translate(-0.5, 0.0, -0.5);
        pose.pushPose();
        // Moves to the axle, converted from pixels to blocks by dividing by 16, so the disc turns
        // about its own centre in the Z axis.
        pose.translate(FortuneWheelRenderGeometry.AXLE[0] / 16.0, FortuneWheelRenderGeometry.AXLE[1] / 16.0, 0.0);
        pose.rotate(new Quaternionf().rotationZ((float) Math.toRadians(-state.turn * FortuneWheelSpin.DEGREES)));
        // The blur blend chosen by spin speed picks which blurred frames to draw and how opaque
        // the upper one is.
        FortuneWheelBlur.Blend blur = FortuneWheelBlur.at(state.speed);
        // A fully opaque blend draws the upper frame alone; otherwise the lower frame is drawn
        // opaque and the upper frame is composited over it with the blend's alpha.
        int alpha = blur.alpha();
        int base = alpha == 255 ? blur.upper() : blur.lower();
        output.order(1).submitCustomGeometry(pose, RenderTypes.entityCutout(SHEET),
                (transform, vertices) -> face(vertices, transform, state, base, 255));
        // The translucent layer is only needed for partial alpha; order 2 places it after the
        // order 1 cutout pass it composites over.
        if (alpha > 0 && alpha < 255) {
            output.order(2).submitCustomGeometry(pose, RenderTypes.entityTranslucent(SHEET),
                    (transform, vertices) -> face(vertices, transform, state, blur.upper(), alpha));
        }
        pose.popPose();

        // The bulbs are drawn outside the disc's rotation so they stay in place while it turns.
        output.order(1).submitCustomGeometry(pose, RenderTypes.entityCutout(SHEET),
                (transform, vertices) -> lights(vertices, transform, state));

        // The pennant lives in the same atlas, hinged at its pole and inheriting the block light.
        pose.pushPose();
        // Hinge offset in pixels, converted to blocks; flapper is an angle in degrees about Z.
        pose.translate(FortuneWheelRenderGeometry.HINGE[0] / 16.0, FortuneWheelRenderGeometry.HINGE[1] / 16.0, 0.0);
        pose.rotate(new Quaternionf().rotationZ((float) Math.toRadians(state.flapper)));
        // Block light copied to a local so the lambda captures a plain value.
        int light = state.lightCoords;
        output.order(1).submitCustomGeometry(pose, RenderTypes.entityCutout(SHEET),
                (transform, vertices) -> quads(vertices, transform, FortuneWheelRenderGeometry.pennant(),
                        0xFFFFFFFF, light, false));
        pose.popPose();
        // Closes the facing rotation; the panel below is placed separately with the camera
        // orientation.
        pose.popPose();

        // Zero visibility means the camera is 10 or more blocks away, so the panel is not drawn at
        // all.
        if (state.panelVisibility > 0.0F) {
            panel(state, pose, output, camera);
        }
    }

    /** One full-bright disc quad using the given blur frame, tinted by the flash brightness. */
    static void face(VertexConsumer vertices, PoseStack.Pose transform,
                     FortuneWheelRenderState state, int blur, int alpha) {
        // PLATE_UV holds four floats per blur frame (u0, v0, u1, v1), so frame n starts at index
        // 4n.
        float[] uv = FortuneWheelRenderGeometry.PLATE_UV;
        int i = blur * 4;
        // The disc is a 40-pixel square centred on the axle, 11 pixels out along Z.
        double half = 20.0;
        double z = 11.0;
        // Grey tint with its alpha replaced: brightness 0.5 gives g = 128, and with alpha 128 the
        // tint is 0x80808080.
        int tint = gray(state.brightness) & 0x00FFFFFF | alpha << 24;
        // The animation turns about the model Z axis, so its face normal is in the X/Y plane.
        float turned = (float) Math.toRadians(-state.turn * FortuneWheelSpin.DEGREES);
        // At turn 0 the normal is (0, 1, 0); it rotates with the disc's angle.
        float nx = (float) Math.sin(turned);
        float ny = (float) Math.cos(turned);
        // Corners run top-left, bottom-left, bottom-right, top-right, pairing v0 with the top edge
        // and v1 with the bottom.
        vertex(vertices, transform, -half, half, z, uv[i], uv[i + 1], tint, FULL_LIGHT, nx, ny, 0.0F);
        vertex(vertices, transform, -half, -half, z, uv[i], uv[i + 3], tint, FULL_LIGHT, nx, ny, 0.0F);
        vertex(vertices, transform, half, -half, z, uv[i + 2], uv[i + 3], tint, FULL_LIGHT, nx, ny, 0.0F);
        vertex(vertices, transform, half, half, z, uv[i + 2], uv[i + 1], tint, FULL_LIGHT, nx, ny, 0.0F);
    }

    /** Self-illuminated, per-bulb and independent of the brightness used for the rotating disc. */
    static void lights(VertexConsumer vertices, PoseStack.Pose transform, FortuneWheelRenderState state) {
        // One bulb sprite from BULB_UV is drawn for every bulb; BULBS holds x, y, z in pixels for
        // each one.
        float[] uv = FortuneWheelRenderGeometry.BULB_UV;
        double half = 0.5;
        for (int i = 0; i < FortuneWheelSpin.BULBS; i++) {
            double x = FortuneWheelRenderGeometry.BULBS[3 * i];
            double y = FortuneWheelRenderGeometry.BULBS[3 * i + 1];
            double z = FortuneWheelRenderGeometry.BULBS[3 * i + 2];
            // Level 0 still gives round(255 * 0.28) = 71 grey, so unlit bulbs stay visible; level
            // 1 gives 255.
            int tint = gray(0.28 + 0.72 * state.bulbs[i]);
            vertex(vertices, transform, x - half, y + half, z, uv[0], uv[1], tint, FULL_LIGHT, 0.0F, 1.0F, 0.0F);
            vertex(vertices, transform, x - half, y - half, z, uv[0], uv[3], tint, FULL_LIGHT, 0.0F, 1.0F, 0.0F);
            vertex(vertices, transform, x + half, y - half, z, uv[2], uv[3], tint, FULL_LIGHT, 0.0F, 1.0F, 0.0F);
            vertex(vertices, transform, x + half, y + half, z, uv[2], uv[1], tint, FULL_LIGHT, 0.0F, 1.0F, 0.0F);
        }
    }

    private static int gray(double brightness) {
        // Brightness is clamped to 0..1 before scaling, so flash values outside that range
        // saturate instead of wrapping the colour channels.
        int g = (int) Math.round(255.0 * Math.max(0.0, Math.min(1.0, brightness)));
        return 0xFF000000 | g << 16 | g << 8 | g;
    }

    /** Each quad: four vertices of x, y, z (px), u, v, followed by the quad's normal (x, y, z). */
    private static void quads(VertexConsumer vertices, PoseStack.Pose transform, float[] data, int tint, int light,
                              boolean selfLit) {
        // Each quad has 23 floats: 4 vertices of 5 values plus 3 for the normal. A trailing
        // partial quad fails the loop test and is not drawn.
        int per = 23;
        for (int q = 0; q + per <= data.length; q += per) {
            // A self-illuminated part renders at full brightness and ignores block light, so its
            // normal is pinned to +Y. Otherwise it would vary with the surface that faces the camera.
            float nx = selfLit ? 0.0F : data[q + 20];
            float ny = selfLit ? 1.0F : data[q + 21];
            float nz = selfLit ? 0.0F : data[q + 22];
            for (int v = 0; v < 4; v++) {
                // Offset of vertex v inside quad q; the normal follows at q + 20.
                int o = q + v * 5;
                vertex(vertices, transform, data[o], data[o + 1], data[o + 2],
                        data[o + 3], data[o + 4], tint, light, nx, ny, nz);
            }
        }
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose transform,
                               double x, double y, double z, float u, float v, int color, int light,
                               float nx, float ny, float nz) {
        // All geometry tables are in pixels, so positions are divided by 16 into block units here.
        // The normal goes through the pose so it follows the rotations.
        vertices.addVertex(transform, (float) (x / 16.0), (float) (y / 16.0), (float) (z / 16.0))
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(transform, nx, ny, nz);
    }

    private void panel(FortuneWheelRenderState state, PoseStack pose, SubmitNodeCollector output, CameraRenderState camera) {
        // Only slots holding a bet get a cell; with no stakes the panel is not drawn.
        int stakes = 0;
        for (int i = 0; i < FortuneWheelBlockEntity.SLOTS; i++) {
            if (state.counts[i] > 0) {
                stakes++;
            }
        }
        if (stakes == 0) {
            return;
        }

        boolean decided = state.resultShown;
        // Width is the largest of 146, the cells plus 8, and the result text plus 12. For example,
        // two stakes need 100, so 146 is used unless the result line is wider.
        int width = Math.max(Math.max(MIN_PANEL_W, stakes * CELL_W + 8),
                decided ? textWidth(resultText(state).getVisualOrderText()) + 12 : 0);
        // 39 units covers the header and bet row; a shown result adds an 18-unit row.
        int height = 39 + (decided ? 18 : 0);
        // The panel is centred on the pose origin, so all the coordinates below are relative to
        // its middle.
        int left = -width / 2;
        int top = -height / 2;

        pose.pushPose();
        // A faint panel sits up to 0.09 blocks lower and rises to PANEL_Y as visibility reaches 1.
        pose.translate(0.5, PANEL_Y - 0.09 * (1.0F - state.panelVisibility), 0.5);
        pose.rotate(camera.orientation);
        float scale = 0.011F * state.panelVisibility;
        // Y is flipped because panel and text coordinates grow downward; the panel also shrinks
        // with visibility.
        pose.scale(scale, -scale, scale);
        // The collector is swapped for a faded one before anything else is submitted, so every
        // later part of the panel goes through it.
        output = CasinoFloatingPanels.faded(output, state, camera, 0.5, PANEL_Y - 0.09 * (1.0F - state.panelVisibility),
                0.5, width, height, scale);
        CasinoFloatingPanels.badge(state, pose, output, top, width);

        // Each layer is pushed 1 unit further along Z than the one beneath it, so the stacked
        // rectangles do not fight for depth.
        background(output, pose, left - 3, top - 3, left + width + 3, top + height + 3, FRAME);
        pose.translate(0.0, 0.0, 1.0);
        background(output, pose, left - 2, top - 2, left + width + 2, top + height + 2, INSIDE);
        pose.translate(0.0, 0.0, 1.0);
        background(output, pose, left + 1, top + 1, left + width - 1, top + 17, HEADER_EDGE);
        // The title's Z lifts are kept inside their own pose, so the row below starts from the
        // frame's depth.
        pose.pushPose();
        pose.translate(0.0, 0.0, 1.0);
        background(output, pose, left + 2, top + 2, left + width - 2, top + 16, HEADER);
        pose.translate(0.0, 0.0, 1.0);
        var title = Component.translatable("gui.roulettecasino.wheel.panel_title").getVisualOrderText();
        output.submitText(pose, -textWidth(title) / 2.0F, top + 5, title, true,
                Font.DisplayMode.NORMAL, FULL_LIGHT, TITLE, 0, 0);
        pose.popPose();

        int rowTop = top + 19;
        background(output, pose, left + 3, rowTop, left + width - 3, rowTop + 18, ROW);
        // Cells are centred as a group: three stakes start at -69 and step by 46.
        int cellLeft = -stakes * CELL_W / 2;
        // The cell counter only advances on non-empty slots, so empty slots leave no gaps.
        for (int slot = 0, cell = 0; slot < FortuneWheelBlockEntity.SLOTS; slot++) {
            if (state.counts[slot] == 0) {
                continue;
            }
            int x = cellLeft + cell++ * CELL_W;
            pose.pushPose();
            // Lift the icon and its count above the row background.
            pose.translate(0.0, 0.0, 1.0);
            // A flat sprite is used when one was found; otherwise the item model is rendered in
            // the 14-unit icon area.
            if (state.iconSprites[slot] != null) {
                spriteIcon(output, pose, state.iconSprites[slot], x + 4, rowTop + 2, x + 18, rowTop + 16);
            } else {
                pose.pushPose();
                // Centre of the icon area. The negative Y scale flips the model upright in the
                // panel's downward-growing coordinates.
                pose.translate(x + 11.0, rowTop + 9.5, 1.0);
                pose.scale(14.0F, -14.0F, 14.0F);
                // Block-like icons get their GUI rotation undone and are enlarged by 1.6 so they
                // face the viewer.
                if (state.blockIcons[slot]) {
                    pose.rotate(BLOCK_GUI_INVERSE);
                    pose.scale(1.6F, 1.6F, 1.6F);
                } else {
                    CasinoBetIcons.inFrontOfPanel(pose);
                    CasinoBetIcons.fullLight(pose);
                }
                state.items[slot].submit(pose, output, FULL_LIGHT, OverlayTexture.NO_OVERLAY, 0);
                pose.popPose();
            }
            // The count is drawn 21 units from the cell's left edge, just after the icon.
            var count = Component.literal("×" + state.counts[slot]).getVisualOrderText();
            output.submitText(pose, x + 21, rowTop + 5, count, true, Font.DisplayMode.NORMAL, FULL_LIGHT, 0xFFFFFFFF, 0, 0);
            pose.popPose();
        }

        if (decided) {
            // The result row sits 20 units under the bet row's top, inside the extra 18 units of
            // height added when decided.
            int resultTop = rowTop + 20;
            background(output, pose, left + 1, resultTop, left + width - 1, resultTop + 15, ROW);
            pose.pushPose();
            pose.translate(0.0, 0.0, 1.0);
            var line = resultText(state).getVisualOrderText();
            // The colour is indexed by the kind's ordinal, so RESULT_COLOR needs one entry for
            // each result kind.
            output.submitText(pose, -textWidth(line) / 2.0F, resultTop + 4, line, true,
                    Font.DisplayMode.NORMAL, FULL_LIGHT, RESULT_COLOR[state.kind.ordinal()], 0, 0);
            pose.popPose();
        }
        pose.popPose();
    }

    /** Bold result line naming the multiplier of the stop. */
    static Component resultText(FortuneWheelRenderState state) {
        // Every result kind maps to its own translation key, and the multiplier is passed as that
        // key's argument.
        String key = switch (state.kind) {
            case NONE -> "gui.roulettecasino.wheel.result_lose";
            case PARTIAL -> "gui.roulettecasino.wheel.result_partial";
            case PUSH -> "gui.roulettecasino.wheel.result_push";
            case WIN -> "gui.roulettecasino.wheel.result_win";
            case JACKPOT -> "gui.roulettecasino.wheel.result_jackpot";
        };
        // The multiplier text is coloured by kind and then set into the bolded result line.
        Component odds = Component.translatable(FortuneWheelGame.multiplierKey(state.quarters))
                .withColor(RESULT_NUMBER[state.kind.ordinal()]);
        return Component.translatable(key, odds).copy().withStyle(ChatFormatting.BOLD);
    }

    private int textWidth(FormattedCharSequence text) {
        return measure.applyAsInt(text);
    }

    private static void background(SubmitNodeCollector output, PoseStack pose,
                                   float x1, float y1, float x2, float y2, int color) {
        CasinoFloatingPanels.background(output, pose, x1, y1, x2, y2, color);
    }

    /** A flat icon drawn from an atlas sprite. */
    private static void spriteIcon(SubmitNodeCollector output, PoseStack pose, TextureAtlasSprite sprite,
                                   float x1, float y1, float x2, float y2) {
        // The sprite's own atlas and UV bounds are used, so the icon is cut from whichever atlas
        // holds it.
        picture(output, pose, sprite.atlasLocation(),
                sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1(), x1, y1, x2, y2);
    }

    /** A flat icon cut from the wheel's own sheet. */
    private static void sheetIcon(SubmitNodeCollector output, PoseStack pose, float[] uv,
                                  float x1, float y1, float x2, float y2) {
        // The first four floats of uv are u0, v0, u1, v1 on the wheel's sheet.
        picture(output, pose, SHEET, uv[0], uv[1], uv[2], uv[3], x1, y1, x2, y2);
    }

    private static void picture(SubmitNodeCollector output, PoseStack pose, Identifier texture,
                                float u0, float v0, float u1, float v1,
                                float x1, float y1, float x2, float y2) {
        // Corners go top-left, bottom-left, bottom-right, top-right with the matching UVs, using
        // the text render type for the chosen texture.
        output.submitCustomGeometry(pose, RenderTypes.text(texture), (transform, vertices) -> {
            iconVertex(vertices, transform, x1, y1, u0, v0);
            iconVertex(vertices, transform, x1, y2, u0, v1);
            iconVertex(vertices, transform, x2, y2, u1, v1);
            iconVertex(vertices, transform, x2, y1, u1, v0);
        });
    }

    private static void iconVertex(VertexConsumer vertices, PoseStack.Pose transform, float x, float y, float u, float v) {
        // Icons are drawn white and fully lit at z 1, so the texture shows unchanged and in front
        // of the row behind it.
        vertices.addVertex(transform, x, y, 1.0F).setColor(0xFFFFFFFF).setUv(u, v).setLight(FULL_LIGHT);
    }

    public int getViewDistance() {
        // The wheel is drawn up to 64 blocks away, while the panel itself is only visible within
        // 10 blocks.
        return 64;
    }

    @Override
    public AABB getRenderBoundingBox(FortuneWheelBlockEntity machine) {
        // The box reaches 3 blocks out on each side of the block and 4.5 blocks up, enclosing the
        // panel drawn above the wheel.
        return new AABB(-2.5, -1.0625, -2.5, 3.5, 4.5, 3.5).move(machine.getBlockPos());
    }

    public boolean shouldRenderOffScreen() {
        // Rendering is not skipped when the block itself is outside the view, so the parts drawn
        // above it can still appear.
        return true;
    }
}
