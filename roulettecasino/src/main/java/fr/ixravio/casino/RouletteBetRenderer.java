/*
 * Draws a roulette table: it turns the rotor and moves the ball from the table's spin plan, or
 * from a resting frame when no plan is set, then shows one floating panel above the wheel.
 * extractRenderState runs first and copies into the render state everything submit needs: wheel
 * angles, a distance-based visibility, the nine displayed bets with their icons, and the group
 * members with heads and stake icons. submit then draws the wheel and either the group panel, when
 * a group is active, or the bet panel grouped by color. Both panels face the camera, grow with
 * visibility and stack their layers one depth unit apart.
 */
package fr.ixravio.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Renders the roulette wheel with its ball, and the floating panel of bets or of the group lobby above it. */
public final class RouletteBetRenderer implements CasinoBlockEntityRenderer<RouletteBlockEntity, RouletteBetRenderState> {
    /**
     * Single light value passed to every piece of panel text and every panel icon, so the panels
     * do not take their brightness from the world lighting.
     */
    private static final int LIGHT = 0x00F000F0;
    private static final Identifier WHEEL_TEXTURE = Identifier.fromNamespaceAndPath("roulettecasino", "textures/entity/roulette_wheel.png");
    /**
     * Shared generator, reseeded with the slot index before each flatIcon call so a given slot
     * gets the same icon choice on every frame.
     */
    private static final RandomSource ICON_RANDOM = RandomSource.create(0L);
    /**
     * One header color per bet color, indexed by the same color number as LABEL; also used for the
     * lane strip under each group member's head.
     */
    private static final int[] HEADER = {0xF49B2631, 0xF421252B, 0xF41B9656};
    /**
     * Inverse of an X rotation of 30 degrees combined with a Y rotation of 225 degrees; applied to
     * block items in the bet panel to cancel that orientation before scaling them.
     */
    private static final Quaternionf BLOCK_GUI_INVERSE =
            new Quaternionf().rotationXYZ((float) Math.toRadians(30.0), (float) Math.toRadians(225.0), 0.0F).conjugate();
    private static final String[] LABEL = {
            "gui.roulettecasino.red", "gui.roulettecasino.black", "gui.roulettecasino.green"};

    private final ItemModelResolver itemModels;
    private final Font font;
    /**
     * Cached width function for already formatted text, used wherever a label is centered or a
     * stake row is advanced; plain strings and Components go through font.width instead.
     */
    private final ToIntFunction<FormattedCharSequence> measure;

    public RouletteBetRenderer(BlockEntityRendererProvider.Context context) {
        itemModels = context.itemModelResolver();
        font = context.font();
        measure = font::width;
    }

    @Override
    public RouletteBetRenderState createRenderState() {
        return new RouletteBetRenderState();
    }

    @Override
    public void extractRenderState(RouletteBlockEntity table, RouletteBetRenderState state,
                                   float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breaking) {
        CasinoBlockEntityRenderer.super.extractRenderState(table, state, partialTick, cameraPos, breaking);

        RouletteSpin.Plan plan = table.plan();
        if (plan != null && table.getLevel() != null) {
            // Elapsed time is in ticks, with partialTick added for smooth motion between ticks: at
            // game time 1000, partial 0.5 and spin start 990 the plan is sampled at 10.5.
            double elapsed = (double) table.getLevel().getGameTime() + partialTick - table.spinStart();
            state.phase = plan.phase(elapsed);
            state.track = plan.track(elapsed);
            state.ballPhase = plan.ballPhase(elapsed);
            state.ballHeight = plan.ballHeight(elapsed);
        } else {
            state.phase = table.restingFrame();
            state.track = 0.0;
            // With no spin running the ball is placed at twice the rotor phase, and its height of
            // 12.8 is in pixel units, because submitWheel divides it by 16, so it sits 0.8 blocks
            // up.
            state.ballPhase = 2.0 * state.phase;
            state.ballHeight = 12.8;
        }

        // Distance is measured to the bet panel's anchor (block corner plus 1, 1.95, 1), the same
        // point that submit translates to.
        double distance = cameraPos.distanceTo(new Vec3(
                table.getBlockPos().getX() + 1.0, table.getBlockPos().getY() + 1.95, table.getBlockPos().getZ() + 1.0));
        // Smoothstep fade: visibility is 0 at 10 blocks or more and 1 at 7.5 or less; at 8.75
        // blocks approach is 0.5, which gives 0.25 * 2 = 0.5.
        float approach = (float) Math.clamp((10.0 - distance) / 2.5, 0.0, 1.0);
        state.visibility = approach * approach * (3.0F - 2.0F * approach);
        RouletteGroup group = table.group();
        state.group = group.active();
        state.enrolling = group.enrolling();
        state.groupSeconds = group.seconds();
        state.groupProgress = group.progress(partialTick);
        state.groupOutcome = group.outcome();
        List<DerbyLobby.Member> members = group.members();
        state.groupCount = members.size();
        LocalPlayer viewer = Minecraft.getInstance().player;
        // Members, heads and stake icons are only resolved while a group is active and the panel
        // is at least partly visible; otherwise the list is empty and the loop below does nothing.
        state.groupMembers = state.group && state.visibility > 0.0F
                ? DerbyLobby.visible(members, viewer == null ? null : viewer.getUUID(), RouletteBetRenderState.GROUP_ROWS) : List.of();
        for (int row = 0; row < state.groupMembers.size(); row++) {
            DerbyLobby.Member member = state.groupMembers.get(row);
            state.groupHeads[row] = new CasinoFloatingPanels.PlayerHead(
                    member.name(), CasinoLobbyPortrait.skin(Minecraft.getInstance(), member.id()));
            // At most GROUP_ITEMS stakes per member get a model and sprite; groupPanel reads the
            // same count back, so both loops must keep this bound.
            for (int i = 0; i < Math.min(RouletteBetRenderState.GROUP_ITEMS, member.stakes().size()); i++) {
                ItemStack stack = member.stakes().get(i);
                itemModels.updateForTopItem(state.groupItem(row, i), stack, ItemDisplayContext.GUI, table.getLevel(), null, i);
                ICON_RANDOM.setSeed(i);
                state.groupSprites[row][i] = CasinoBetIcons.flatIcon(stack, state.groupItem(row, i), ICON_RANDOM);
            }
        }

        // Nine bet slots, laid out as slot = row * 3 + color with three rows and three colors, the
        // same indexing submit uses.
        for (int i = 0; i < 9; i++) {
            ItemStack stack = table.displayedBet(i);
            state.counts[i] = stack.getCount();
            state.blockIcons[i] = CasinoBetIcons.drawnByFace(stack);
            itemModels.updateForTopItem(state.items[i], stack, ItemDisplayContext.GUI, table.getLevel(), null, i);
            ICON_RANDOM.setSeed(i);
            state.iconSprites[i] = CasinoBetIcons.flatIcon(stack, state.items[i], ICON_RANDOM);
        }
    }

    @Override
    public void submit(RouletteBetRenderState state, PoseStack pose, SubmitNodeCollector output, CameraRenderState camera) {
        // The wheel is drawn in both modes; in group mode the method returns right after the group
        // panel, so the bet panel never appears while a group is active.
        CasinoMachineNames.submit(state, pose, output, camera);
        submitWheel(state, pose, output);
        if (state.group) {
            if (state.visibility > 0.0F && !state.groupMembers.isEmpty()) groupPanel(state, pose, output, camera);
            return;
        }

        int activeCount = 0;
        int maxRows = 0;
        // Counts how many colors have any bet and the most rows any one color uses; for bets in
        // slots 0, 3 and 5, color 0 has two rows and color 2 has one, giving two columns of up to
        // two rows.
        for (int color = 0; color < 3; color++) {
            int rows = 0;
            for (int row = 0; row < 3; row++) if (state.counts[row * 3 + color] > 0) rows++;
            if (rows > 0) activeCount++;
            maxRows = Math.max(maxRows, rows);
        }
        // Nothing is drawn when every slot is empty or the viewer is too far away.
        if (activeCount == 0 || state.visibility <= 0.0F) return;

        // Each column is 58 units wide and each row 18 tall under a 19-unit header; the example
        // above gives a panel 116 by 55, centered on the anchor.
        int width = activeCount * 58;
        int height = 19 + maxRows * 18;
        int left = -width / 2;
        int top = -height / 2;

        pose.pushPose();
        // The panel sits 0.09 blocks lower when fully faded and rises to its anchor as visibility
        // reaches 1, while the scale below grows from zero.
        pose.translate(1.0, 1.95 - 0.09 * (1.0F - state.visibility), 1.0);
        pose.rotate(camera.orientation);
        float scale = 0.011F * state.visibility;
        pose.scale(scale, -scale, scale);
        // Receives the same anchor offset, panel size and scale as the transform above, so a
        // change to one must be copied to the other.
        output = CasinoFloatingPanels.faded(output, state, camera, 1.0,
                1.95 - 0.09 * (1.0F - state.visibility), 1.0, width, height, scale);
        CasinoFloatingPanels.badge(state, pose, output, top, width);
        background(output, pose, left - 3, top - 3, left + width + 3, top + height + 3, 0xF8A77A37);
        // Each layer is pushed one unit forward so the inner background, headers, icons and text
        // sit in front of the layers drawn before them.
        pose.translate(0.0F, 0.0F, 1.0F);
        background(output, pose, left - 2, top - 2, left + width + 2, top + height + 2, 0xF0224938);
        pose.translate(0.0F, 0.0F, 1.0F);

        int visibleColumn = 0;
        for (int color = 0; color < 3; color++) {
            boolean active = false;
            for (int row = 0; row < 3; row++) active |= state.counts[row * 3 + color] > 0;
            if (!active) continue;
            // Inactive colors are skipped without consuming a column, so the columns that remain
            // are packed from the left edge.
            int x = left + visibleColumn++ * 58;
            background(output, pose, x + 1, top + 1, x + 57, top + 17, 0xF8E9C66B);
            pose.pushPose();
            pose.translate(0.0F, 0.0F, 1.0F);
            background(output, pose, x + 2, top + 2, x + 56, top + 16, HEADER[color]);
            pose.translate(0.0F, 0.0F, 1.0F);
            FormattedCharSequence titleText = Component.translatable(LABEL[color]).getVisualOrderText();
            // Title is centered on the column's midpoint, 29 units from its left edge.
            output.submitText(pose, x + 29 - measure.applyAsInt(titleText) / 2.0F, top + 5,
                    titleText, true, Font.DisplayMode.NORMAL, LIGHT, 0xFFF9ECC1, 0, 0);
            pose.popPose();

            int visibleRow = 0;
            for (int row = 0; row < 3; row++) {
                int slot = row * 3 + color;
                if (state.counts[slot] == 0) continue;
                int y = top + 19 + visibleRow++ * 18;
                background(output, pose, x + 3, y, x + 55, y + 17, 0xB024302B);
                pose.pushPose();
                pose.translate(0.0F, 0.0F, 1.0F);
                // A flat sprite is drawn when flatIcon found one; otherwise the 3D item model is
                // drawn, with block items turned by BLOCK_GUI_INVERSE and enlarged, and other
                // items brought in front of the panel and fully lit.
                if (state.iconSprites[slot] != null) {
                    icon(output, pose, state.iconSprites[slot], x + 7, y + 1, x + 21, y + 15);
                } else {
                    pose.pushPose();
                    pose.translate(x + 14.0, y + 8.5, 1.0);
                    pose.scale(14.0F, -14.0F, 14.0F);
                    if (state.blockIcons[slot]) {
                        pose.rotate(BLOCK_GUI_INVERSE);
                        pose.scale(1.6F, 1.6F, 1.6F);
                    } else {
                        CasinoBetIcons.inFrontOfPanel(pose);
                        CasinoBetIcons.fullLight(pose);
                    }
                    state.items[slot].submit(pose, output, LIGHT, OverlayTexture.NO_OVERLAY, 0);
                    pose.popPose();
                }
                // Count text such as "×12", placed to the right of the 14-unit icon.
                FormattedCharSequence count = Component.literal("\u00D7" + state.counts[slot]).getVisualOrderText();
                output.submitText(pose, x + 27, y + 4, count, true, Font.DisplayMode.NORMAL, LIGHT, 0xFFFFFFFF, 0, 0);
                pose.popPose();
            }
        }
        pose.popPose();
    }

    private void groupPanel(RouletteBetRenderState state, PoseStack pose,
                            SubmitNodeCollector output, CameraRenderState camera) {
        String language = Minecraft.getInstance().getLanguageManager().getSelected();
        MutableComponent title = Component.translatable(
                DerbyPanelPresentation.peopleKey(state.groupCount, language), state.groupCount);
        Component result = null;
        // A valid outcome index from 0 to 2 adds a second line naming the winning color; without
        // one, a group that is no longer enrolling gets the busy text appended to its title
        // instead.
        if (state.groupOutcome >= 0 && state.groupOutcome < LABEL.length) {
            result = Component.translatable("gui.roulettecasino.roulette.group_outcome",
                    Component.translatable(LABEL[state.groupOutcome]));
        } else if (!state.enrolling) {
            title.append(" · ").append(Component.translatable("message.roulettecasino.fortune_wheel.busy"));
        }
        // Cell width starts at 52 and grows to fit the widest member: 20 for the head plus either
        // the name width or the stake row, which takes 16 per icon plus the width of its count
        // text.
        int cellWidth = 52;
        for (DerbyLobby.Member member : state.groupMembers) {
            int stakesWidth = 20;
            for (int i = 0; i < Math.min(RouletteBetRenderState.GROUP_ITEMS, member.stakes().size()); i++)
                stakesWidth += 16 + measure.applyAsInt(stakeCount(member.stakes().get(i)));
            cellWidth = Math.max(cellWidth, Math.max(stakesWidth, 20 + font.width(member.name())));
        }
        int count = state.groupMembers.size();
        int remaining = state.groupCount - count;
        int titleWidth = font.width(title);
        if (result != null) titleWidth = Math.max(titleWidth, font.width(result));
        DerbyPanelPresentation.Layout layout = DerbyPanelPresentation.layout(
                cellWidth, count, result == null ? 1 : 2, titleWidth, remaining > 0);
        int width = layout.width();
        int height = layout.height();
        pose.pushPose();
        // Raises the panel by half of any height beyond 70 units at 0.011 blocks per unit, so at
        // full visibility its bottom edge stays where a 70-unit panel's would be: height 90 gives
        // y = 2.15 + 0.11.
        double y = 2.15 + Math.max(0, height - 70) * 0.011F / 2.0F;
        pose.translate(1.0, y, 1.0);
        pose.rotate(camera.orientation);
        float scale = 0.011F * state.visibility;
        pose.scale(scale, -scale, scale);
        // While enrolling, a countdown is drawn above the panel and the output is left unfaded;
        // otherwise the output is faded with the same anchor, size and scale as the transform.
        if (state.enrolling) CasinoFloatingPanels.countdown(pose, output, -height / 2,
                state.groupSeconds, state.groupProgress, measure);
        else output = CasinoFloatingPanels.faded(output, state, camera, 1.0, y, 1.0, width, height, scale);
        background(output, pose, -width / 2 - 3, -height / 2 - 3, width / 2 + 3, height / 2 + 3, 0xF8A77A37);
        pose.translate(0.0F, 0.0F, 1.0F);
        background(output, pose, -width / 2 - 2, -height / 2 - 2, width / 2 + 2, height / 2 + 2, 0xF0224938);
        pose.translate(0.0F, 0.0F, 1.0F);
        groupTitle(output, pose, title, layout.top(), 0xFFF9ECC1);
        if (result != null) groupTitle(output, pose, result, layout.top() + 12, 0xFFF9ECC1);
        for (int index = 0; index < count; index++) {
            DerbyLobby.Member member = state.groupMembers.get(index);
            int color = member.lane();
            // Members whose lane is outside the three colors are skipped, but the layout still
            // reserves their cell by index.
            if (color < 0 || color >= LABEL.length) continue;
            int x = layout.x(index);
            int row = layout.y(index);
            // A thin strip in the member's lane color is drawn under the 14-unit head.
            background(output, pose, x, row + 19, x + 14, row + 22, HEADER[color]);
            CasinoFloatingPanels.head(state.groupHeads[index], pose, output, x, row + 2, 14.0F);
            output.submitText(pose, x + 20, row + 1, Component.literal(member.name()).getVisualOrderText(),
                    true, Font.DisplayMode.NORMAL, LIGHT, 0xFFF9ECC1, 0, 0);
            int itemX = x + 20;
            int itemY = row + 12;
            for (int i = 0; i < Math.min(RouletteBetRenderState.GROUP_ITEMS, member.stakes().size()); i++) {
                TextureAtlasSprite sprite = state.groupSprites[index][i];
                if (sprite != null) icon(output, pose, sprite, itemX, itemY, itemX + 11, itemY + 11);
                else {
                    pose.pushPose();
                    pose.translate(itemX + 5.5, itemY + 5.5, 1.0);
                    pose.scale(11.0F, -11.0F, 11.0F);
                    CasinoBetIcons.inFrontOfPanel(pose);
                    CasinoBetIcons.fullLight(pose);
                    state.groupItems[index][i].submit(pose, output, LIGHT, OverlayTexture.NO_OVERLAY, 0);
                    pose.popPose();
                }
                FormattedCharSequence amount = stakeCount(member.stakes().get(i));
                output.submitText(pose, itemX + 13, itemY + 2, amount, true, Font.DisplayMode.NORMAL,
                        LIGHT, 0xFFFFFFFF, 0, 0);
                // Advances by the same 16 plus count width used when sizing the cell above, so the
                // two calculations must stay in step.
                itemX += 16 + measure.applyAsInt(amount);
            }
        }
        // Members beyond the visible rows are summed up in one line near the bottom edge.
        if (remaining > 0) groupTitle(output, pose, Component.translatable(
                "gui.roulettecasino.derby.more", remaining), height / 2 - 16, 0xFFF9ECC1);
        pose.popPose();
    }

    private static FormattedCharSequence stakeCount(ItemStack stack) {
        return Component.literal("\u00D7" + stack.getCount()).getVisualOrderText();
    }

    private void groupTitle(SubmitNodeCollector output, PoseStack pose, Component title, int y, int color) {
        FormattedCharSequence text = title.getVisualOrderText();
        // Text is centered on the panel's vertical axis at x = 0.
        output.submitText(pose, -measure.applyAsInt(text) / 2.0F, y, text, true,
                Font.DisplayMode.NORMAL, LIGHT, color, 0, 0);
    }

    private static void background(SubmitNodeCollector output, PoseStack pose,
                                   float x1, float y1, float x2, float y2, int color) {
        CasinoFloatingPanels.background(output, pose, x1, y1, x2, y2, color);
    }

    static void submitWheel(RouletteBetRenderState state, PoseStack pose, SubmitNodeCollector output) {
        pose.pushPose();
        pose.translate(1.0, 0.0, 1.0);
        // One pocket of the 37-pocket wheel spans 2 * PI / 37 radians.
        pose.rotate(new Quaternionf().rotationY((float) (state.phase * RouletteSpin.ANGLE)));
        // Copied into a local so both geometry lambdas use the light value read when submitWheel
        // runs.
        int light = state.lightCoords;
        output.submitCustomGeometry(pose,
                RenderTypes.entityCutout(WHEEL_TEXTURE),
                (transform, vertices) -> mesh(vertices, transform, RouletteRenderGeometry.rotor(), light));
        pose.popPose();

        // Adding 0.5 places the ball at the center of its pocket, and the quarter-turn offset
        // shifts where pocket 0 falls; the radius comes from the track in pixel units and is
        // divided by 16 for block space.
        double theta = (state.ballPhase + 0.5) * RouletteSpin.ANGLE - Math.PI / 2.0;
        double radius = RouletteSpin.ballRadius(state.track);
        pose.pushPose();
        pose.translate(1.0 + radius * Math.cos(theta) / 16.0,
                state.ballHeight / 16.0, 1.0 + radius * Math.sin(theta) / 16.0);
        // Turning the ball by multiples of its own angle makes it tumble as it circles.
        pose.rotate(new Quaternionf().rotationXYZ((float) (theta * 3.0), 0.0F, (float) (theta * 2.0)));
        output.submitCustomGeometry(pose,
                RenderTypes.entityCutout(WHEEL_TEXTURE),
                (transform, vertices) -> mesh(vertices, transform, RouletteRenderGeometry.ball(), light));
        pose.popPose();
    }

    private static void mesh(VertexConsumer vertices, PoseStack.Pose transform, float[] data, int light) {
        // Each quad in the flat array holds four vertices of five floats (x, y, z, u, v) followed
        // by one normal at offsets 20 to 22, shared by all four vertices; the stride comes from
        // SlotMachineRenderGeometry.QUAD, so the rotor and ball arrays must use that layout.
        for (int q = 0; q < data.length; q += SlotMachineRenderGeometry.QUAD) {
            for (int k = 0; k < 4; k++) {
                int i = q + k * 5;
                // Positions are stored in pixel units and scaled down to blocks here.
                vertices.addVertex(transform, data[i] / 16.0F, data[i + 1] / 16.0F, data[i + 2] / 16.0F)
                        .setColor(-1)
                        .setUv(data[i + 3], data[i + 4])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(transform, data[q + 20], data[q + 21], data[q + 22]);
            }
        }
    }

    private static void icon(SubmitNodeCollector output, PoseStack pose, TextureAtlasSprite sprite,
                             float x1, float y1, float x2, float y2) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // Draws one flat quad from the sprite's atlas, with corners given in the order top-left,
        // bottom-left, bottom-right, top-right and each paired with the matching UV corner.
        output.submitCustomGeometry(pose, RenderTypes.text(sprite.atlasLocation()), (transform, vertices) -> {
            iconVertex(vertices, transform, x1, y1, u0, v0);
            iconVertex(vertices, transform, x1, y2, u0, v1);
            iconVertex(vertices, transform, x2, y2, u1, v1);
            iconVertex(vertices, transform, x2, y1, u1, v0);
        });
    }

    private static void iconVertex(VertexConsumer vertices, PoseStack.Pose transform,
                                   float x, float y, float u, float v) {
        // Every icon vertex sits at depth 1, in front of the background it is drawn on.
        vertices.addVertex(transform, x, y, 1.0F)
                .setColor(-1)
                .setUv(u, v)
                .setLight(LIGHT);
    }

    public int getViewDistance() { return 64; }

    @Override
    public AABB getRenderBoundingBox(RouletteBlockEntity machine) {
        // Box from 2.5 blocks before the block to 4.5 after it on X and Z and 4 blocks up,
        // covering the wheel and the panels floating above it.
        return new AABB(-2.5, -0.0625, -2.5, 4.5, 4.0, 4.5).move(machine.getBlockPos());
    }

    public boolean shouldRenderOffScreen() {
        return true;
    }
}
