/*
 * Draws a duck-derby machine in two stages. The extract stage copies the block entity into a
 * reusable render state: facing, a light clock, each lane's duck pose from the race plan, how far
 * the gate has sunk, the winner and runner-up, and the data for a floating panel. The submit stage
 * reads only that state. It draws the gates, ducks and a sign with blinking bulbs in the machine's
 * rotated space, then a camera-facing panel. The panel shows either a shared lobby of bettors or
 * one column per lane of this machine's stakes. The extract stage must run before the submit stage
 * for each frame.
 */
package fr.ixravio.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Holds the item model resolver and the font width function taken from the renderer context. Every
 * other field is a constant, so one instance can serve all machines.
 */
public final class DuckDerbyRenderer implements CasinoBlockEntityRenderer<DuckDerbyBlockEntity, DuckDerbyRenderState> {
    /**
     * Texture sheet for both the gate and the duck geometry; each lane's duck picks its region by
     * a UV offset.
     */
    private static final Identifier SHEET = Identifier.fromNamespaceAndPath("roulettecasino", "textures/entity/duck_derby.png");
    private static final Identifier SIGN = Identifier.fromNamespaceAndPath("roulettecasino", "textures/block/dd_sign.png");
    /**
     * Bulbs reuse the slot-machine sheet and take their UV rectangle from
     * SlotMachineRenderGeometry.BULB_UV.
     */
    private static final Identifier BULB_SHEET = Identifier.fromNamespaceAndPath("roulettecasino", "textures/entity/slot_machine.png");
    /**
     * Packed light used for the sign, bulbs, panel text and icons, so they ignore the world light
     * in state.lightCoords.
     */
    private static final int FULL_LIGHT = 0xF000F0;
    /**
     * Reseeded with the slot index before each flatIcon call, so a given stack in a given slot
     * resolves the same way every frame.
     */
    private static final net.minecraft.util.RandomSource ICON_RANDOM = net.minecraft.util.RandomSource.create(0L);
    /**
     * Inverse of a rotation of 30° about X and 225° about Y. It is applied to stakes that
     * CasinoBetIcons reports as drawn by face, before their item model is submitted.
     */
    private static final org.joml.Quaternionf BLOCK_GUI_INVERSE = new org.joml.Quaternionf().rotationXYZ(
            (float) Math.toRadians(30.0),
            (float) Math.toRadians(225.0),
            0.0F).conjugate();

    /**
     * Height in blocks of the panel centre above the block origin. It is also the height used in
     * the fade distance in extractPanel.
     */
    private static final double PANEL_Y = 2.6;
    /**
     * Panel units per lane column in the per-machine panel; MIN_PANEL_W makes even a single active
     * column 116 units wide.
     */
    private static final int COLUMN_W = 58;
    private static final int FRAME = 0xF8A77A37;
    private static final int INSIDE = 0xF0224938;
    private static final int HEADER_EDGE = 0xF8E9C66B;
    private static final int ROW = 0xB024302B;
    private static final int SECOND_EDGE = 0xF4C9CED6;
    private static final int WINNER_EDGE = 0xFFE9C66B;
    /**
     * Lane-indexed header fills. This array, HEADER_TEXT, WINNER_NAME and NAME each have four
     * entries, so every lane index used with them must stay below four.
     */
    private static final int[] HEADER = {
            0xF4DEB74F, 0xF49B2631, 0xF4EAE4CC, 0xF421252B
    };
    private static final int[] HEADER_TEXT = {
            0xFF173C2E, 0xFFF9ECC1, 0xFF173C2E, 0xFFF9ECC1
    };
    private static final int TITLE = 0xFFF9ECC1;
    /**
     * Colour applied to the lane name in the per-machine result lines.
     */
    private static final int[] WINNER_NAME = {
            0x00FFFF55, 0x00FF5555, 0x00FFFFFF, 0x00AAAAAA
    };
    private static final String[] NAME = {
            "gui.roulettecasino.derby.duck_0", "gui.roulettecasino.derby.duck_1",
            "gui.roulettecasino.derby.duck_2", "gui.roulettecasino.derby.duck_3"
    };
    private static final int MIN_PANEL_W = COLUMN_W * 2;
    /**
     * Fills the per-slot item render states during extraction; submit only replays them.
     */
    private final net.minecraft.client.renderer.item.ItemModelResolver itemModels;
    /**
     * Font width function, used by textWidth and passed to the countdown drawer.
     */
    private final java.util.function.ToIntFunction<FormattedCharSequence> measure;

    public DuckDerbyRenderer(BlockEntityRendererProvider.Context context) {
        this.itemModels = context.itemModelResolver();
        this.measure = context.font()::width;
    }

    @Override
    public DuckDerbyRenderState createRenderState() {
        return new DuckDerbyRenderState();
    }

    @Override
    public void extractRenderState(DuckDerbyBlockEntity machine, DuckDerbyRenderState state, float partialTick, Vec3 cameraPosition,
                                   ModelFeatureRenderer.CrumblingOverlay breaking) {
        // The base extraction runs first. blockPos and lightCoords, which submit and
        // backingOpacity read, are not assigned in this method.
        CasinoBlockEntityRenderer.super.extractRenderState(machine, state, partialTick, cameraPosition, breaking);
        state.facing = machine.getBlockState().getValue(DuckDerbyBlock.FACING);
        net.minecraft.world.level.Level level = machine.getLevel();
        // With no level the clock starts from time 0. The block coordinates are passed along with
        // the time, so machines at different positions can get different clocks.
        state.lightTime = CasinoIdleLights.clock(level == null ? 0.0 : (double) level.getGameTime() + partialTick,
                machine.getBlockPos().getX(), machine.getBlockPos().getY(), machine.getBlockPos().getZ());
        // elapsed stays at -1 unless a plan exists, a level exists and raceStart is not negative.
        // Any negative value means the rest pose.
        DuckDerbyRace.Plan plan = machine.plan();
        double elapsed = -1.0;
        if (plan != null && level != null && machine.raceStart() >= 0L) {
            // Fractional ticks since the race began. For example, game time 1000 with partialTick
            // 0.5 and raceStart 940 gives 60.5.
            elapsed = (double) level.getGameTime() + partialTick - machine.raceStart();
            // Keep the final pose for one tick past the end.
            if (elapsed < 0.0 || elapsed > plan.endTick() + 1) {
                // Before the start, or more than one tick past endTick, the race is not shown.
                // With endTick 200, 200.9 still poses the ducks, while 201.2 falls back to rest.
                elapsed = -1.0;
            }
        }
        for (int lane = 0; lane < DuckDerbyBlockEntity.LANES; lane++) {
            // Poses are mutable objects kept in the state and overwritten in place each frame,
            // either by plan.pose or by the rest values.
            DuckDerbyRace.Pose pose = state.poses[lane];
            if (elapsed >= 0.0) {
                plan.pose(lane, elapsed, pose);
            } else {
                // No race in progress: rest pose.
                pose.z = 56.5;
                pose.pitch = 0.0;
                pose.lift = 0.0;
            }
        }
        // The gate stays at 0 (fully raised) outside a race. submit turns this value into a sink
        // depth of gate × 3.6 pixels.
        state.gate = elapsed >= 0.0 ? (float) plan.gate(elapsed) : 0.0F;
        // The winner appears only once elapsed reaches resultTick. Before that point, and outside
        // a race, it is -1.
        state.winnerShown = elapsed >= 0.0 && elapsed >= plan.resultTick() ? plan.winner() : -1;
        // The runner-up is looked up only when a winner is shown. sharedPanel then indexes NAME
        // with it directly.
        state.secondShown = state.winnerShown >= 0 ? DuckDerbyBlockEntity.runnerUp(plan) : -1;
        // Runs last because the panel centre depends on the state.facing value set above.
        extractPanel(machine, state, cameraPosition, partialTick);
    }

    /**
     * Gathers panel data: lobby status, a distance-based visibility, up to the bettors returned by
     * DerbyLobby.visible, and this machine's displayed bets with their icons. Icon work is skipped
     * while the panel is invisible.
     */
    private void extractPanel(DuckDerbyBlockEntity machine, DuckDerbyRenderState state,
                              Vec3 cameraPosition, float partialTick) {
        state.shared = machine.groupSession();
        state.enrolling = machine.enrolling();
        state.members = machine.participantCount();
        state.seconds = machine.enrollmentSeconds();
        state.enrollmentProgress = machine.enrollmentProgress(partialTick);
        int turns = state.facing.get2DDataValue();
        // The panel centre at pool pixel (24, 0, 32), converted to block offsets for the current
        // number of quarter turns. Elements 0 and 2 are the X and Z offsets.
        double[] centre = DuckDerbyLayout.toBlock(24.0, 0.0, 32.0, turns);
        double distance = cameraPosition.distanceTo(new Vec3(machine.getBlockPos().getX() + centre[0],
                machine.getBlockPos().getY() + PANEL_Y, machine.getBlockPos().getZ() + centre[2]));
        // Linear ramp that is 0 at 10 blocks or more and 1 at 7.5 blocks or less. A distance of
        // 8.75 gives 0.5.
        float approach = (float) Math.clamp((10.0 - distance) / 2.5, 0.0, 1.0);
        // Smoothstep of the ramp. 0.5 stays at 0.5, and 0.25 becomes 0.0625 × 2.5 = 0.15625.
        state.panelVisibility = approach * approach * (3.0F - 2.0F * approach);
        // Bettor entries are reused across frames, so the count is reset and only the first
        // bettorCount entries are valid. state.bettors must already hold as many entries as
        // visible can return.
        state.bettorCount = 0;
        if (state.shared && state.panelVisibility > 0.0F) {
            for (DerbyLobby.Member member : DerbyLobby.visible(machine.members(),
                    net.minecraft.client.Minecraft.getInstance().player == null ? null
                            : net.minecraft.client.Minecraft.getInstance().player.getUUID(), 8)) {
                DuckDerbyRenderState.Bettor bettor = state.bettors.get(state.bettorCount++);
                // Clears stake counts left over from the previous frame, because at most three are
                // rewritten below. A zero count hides the stale item and sprite in that position.
                java.util.Arrays.fill(bettor.counts, 0);
                bettor.name = member.name();
                // floorMod keeps the lane in range even when the value is negative. If LANES is 4,
                // a lane of -1 maps to 3, which HEADER then indexes.
                bettor.lane = Math.floorMod(member.lane(), DuckDerbyBlockEntity.LANES);
                bettor.skin = CasinoLobbyPortrait.skin(net.minecraft.client.Minecraft.getInstance(), member.id());
                // At most three stakes are shown per bettor; any further stakes in the list are
                // ignored.
                for (int i = 0; i < Math.min(3, member.stakes().size()); i++) {
                    net.minecraft.world.item.ItemStack stack = member.stakes().get(i);
                    bettor.counts[i] = stack.getCount();
                    bettor.blocks[i] = CasinoBetIcons.drawnByFace(stack);
                    itemModels.updateForTopItem(bettor.items[i], stack, net.minecraft.world.item.ItemDisplayContext.GUI,
                            machine.getLevel(), null, i);
                    // Reseeded per stake index so the flat icon choice is stable between frames.
                    ICON_RANDOM.setSeed(i);
                    bettor.sprites[i] = CasinoBetIcons.flatIcon(stack, bettor.items[i], ICON_RANDOM);
                }
            }
        }
        // Counts are copied for every slot even when the panel is hidden, so the per-machine panel
        // always sees current counts. Icons are only refreshed for non-empty slots while the panel
        // is visible, which is the only time they are drawn.
        for (int i = 0; i < DuckDerbyBlockEntity.SLOTS; i++) {
            net.minecraft.world.item.ItemStack stack = machine.displayedBet(i);
            state.counts[i] = stack.getCount();
            if (stack.isEmpty() || state.panelVisibility <= 0.0F) {
                continue;
            }
            state.blockIcons[i] = CasinoBetIcons.drawnByFace(stack);
            itemModels.updateForTopItem(state.items[i], stack, net.minecraft.world.item.ItemDisplayContext.GUI,
                    machine.getLevel(), null, i);
            ICON_RANDOM.setSeed(i);
            state.iconSprites[i] = CasinoBetIcons.flatIcon(stack, state.items[i], ICON_RANDOM);
        }
    }

    @Override
    public void submit(DuckDerbyRenderState state, PoseStack pose, SubmitNodeCollector output,
                       CameraRenderState camera) {
        // Machine names are drawn first, outside the pool's rotated space.
        CasinoMachineNames.submit(state, pose, output, camera);
        // Rotate the pool's local space to the machine's facing.
        int turns = state.facing.get2DDataValue();
        // Moves to the block centre and turns by -90° per quarter turn. All pool geometry after
        // this is expressed in pixels, offset by -24 on X and -56 on Z from this centre.
        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        pose.rotate(new org.joml.Quaternionf().rotationY((float) (-turns * Math.PI / 2.0)));
        // Downward shift for the gates; a gate value of 1 lowers every gate by 3.6 pixels.
        float sink = (float) (state.gate * 3.6);
        for (int lane = 0; lane < DuckDerbyBlockEntity.LANES; lane++) {
            float ox = (float) (DuckDerbyGeometry.GATE_X[lane] - 24.0);
            float oy = -sink;
            float oz = -56.0F;
            // Copied into locals because the geometry lambdas run later and capture these values.
            int light = state.lightCoords;
            output.order(1).submitCustomGeometry(pose, RenderTypes.entityCutout(SHEET),
                    (entry, consumer) -> quads(consumer, entry, DuckDerbyGeometry.GATE, ox, oy, oz, 0, 0, light));
        }
        for (int lane = 0; lane < DuckDerbyBlockEntity.LANES; lane++) {
            DuckDerbyRace.Pose p = state.poses[lane];
            pose.pushPose();
            // Places each duck at its lane centre, 13 pixels plus its lift above the base, and at
            // its track z. The rest z of 56.5 puts the duck 0.5/16 of a block forward.
            pose.translate((DuckDerbyGeometry.LANE_CENTERS[lane] - 24.0) / 16.0,
                    (13.0 + p.lift) / 16.0,
                    (p.z - 56.0) / 16.0);
            // The pitch rotation is skipped when the duck is level, which avoids building a
            // quaternion for most frames.
            if (p.pitch != 0.0) {
                pose.rotate(new org.joml.Quaternionf().rotationX((float) p.pitch));
            }
            // A per-lane UV offset added to every vertex of the shared DUCK mesh, so each lane
            // shows a different region of SHEET.
            float du = DuckDerbyGeometry.LANE_UV[2 * lane];
            float dv = DuckDerbyGeometry.LANE_UV[2 * lane + 1];
            float oy = -0.5F;
            int light = state.lightCoords;
            output.order(1).submitCustomGeometry(pose, RenderTypes.entityCutout(SHEET),
                    (entry, consumer) -> quads(consumer, entry, DuckDerbyGeometry.DUCK, 0, oy, 0, du, dv, light));
            pose.popPose();
        }
        // Drawn while the facing rotation is still pushed, so the sign turns with the machine. The
        // pop that follows restores the pose for the panel, which places and orients itself.
        signLights(state, pose, output);
        pose.popPose();
        if (state.panelVisibility > 0.0F) {
            panel(state, pose, output, camera);
        }
    }

    /**
     * The sign face covers pixels x 4..44 and y 17..31 at depth 3.025. The bulbs sit at 3.08,
     * slightly in front, and are submitted at order 2, after the order-1 sign.
     */
    static void signLights(DuckDerbyRenderState state, PoseStack pose, SubmitNodeCollector output) {
        output.order(1).submitCustomGeometry(pose, RenderTypes.entityCutout(SIGN),
                (entry, consumer) -> signQuad(consumer, entry, 4.0, 17.0, 44.0, 31.0,
                        3.025, 0, 0, 1, 0.875F, -1));
        output.order(2).submitCustomGeometry(pose, RenderTypes.entityCutout(BULB_SHEET),
                (entry, consumer) -> {
                    float[] uv = SlotMachineRenderGeometry.BULB_UV;
                    for (int i = 0; i < DuckDerbySignLights.BULBS; i++) {
                        double centreX = DuckDerbySignLights.x(i);
                        double centreY = DuckDerbySignLights.y(i);
                        // Maps the idle-light value onto a brightness floor of 0.28. A bulb value
                        // of 0.5 gives 0.64, so a brightness of 163 for each colour channel.
                        double level = 0.28 + 0.72 * CasinoIdleLights.bulb(i, DuckDerbySignLights.BULBS, state.lightTime);
                        int brightness = (int) Math.round(255.0 * level);
                        // Opaque grey; all three channels take the same brightness.
                        int argb = 0xFF000000 | (brightness << 16) | (brightness << 8) | brightness;
                        // Half-size in sign pixel units, so each bulb quad is 0.75 pixels square
                        // around its centre.
                        double h = 6.0 / 16.0;
                        signQuad(consumer, entry, centreX - h, centreY - h, centreX + h, centreY + h,
                                3.08, uv[0], uv[1], uv[2], uv[3], argb);
                    }
                });
    }

    /**
     * Emits corners in the order top-left, bottom-left, bottom-right, top-right. v0 goes to the
     * top edge (y1), so the texture is upright.
     */
    private static void signQuad(VertexConsumer out, PoseStack.Pose entry,
                                 double x0, double y0, double x1, double y1, double z,
                                 float u0, float v0, float u1, float v1, int argb) {
        signVertex(out, entry, x0, y1, z, u0, v0, argb);
        signVertex(out, entry, x0, y0, z, u0, v1, argb);
        signVertex(out, entry, x1, y0, z, u1, v1, argb);
        signVertex(out, entry, x1, y1, z, u1, v0, argb);
    }

    private static void signVertex(VertexConsumer out, PoseStack.Pose entry,
                                   double x, double y, double z, float u, float v, int argb) {
        // Uses the same -24/-56 pixel origin as the gates and ducks, then divides by 16 to get
        // block units. Every vertex gets full light, no overlay and an upward normal.
        out.addVertex(entry, (float) ((x - 24.0) / 16.0), (float) (y / 16.0),
                        (float) ((z - 56.0) / 16.0))
                .setColor(argb).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT)
                .setNormal(entry, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Reads packed quads of 23 floats: four vertices of x, y, z, u, v, then one normal shared by
     * the quad. The loop condition drops any incomplete trailing group. The offsets are added in
     * pixels before the divide by 16.
     */
    private static void quads(VertexConsumer out, PoseStack.Pose entry, float[] data,
                              float ox, float oy, float oz, float du, float dv, int light) {
        int per = 23;
        for (int q = 0; q + per <= data.length; q += per) {
            float nx = data[q + 20], ny = data[q + 21], nz = data[q + 22];
            for (int v = 0; v < 4; v++) {
                int o = q + v * 5;
                out.addVertex(entry, (data[o] + ox) / 16f, (data[o + 1] + oy) / 16f, (data[o + 2] + oz) / 16f)
                        .setColor(0xFFFFFFFF)
                        .setUv(data[o + 3] + du, data[o + 4] + dv)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(entry, nx, ny, nz);
            }
        }
    }

    /**
     * Lobby panel: a title line (plus the phase or the results), then a grid of bettor cells with
     * a head, a name and up to three stakes. Its size comes from DerbyPanelPresentation.layout.
     */
    private void sharedPanel(DuckDerbyRenderState state, PoseStack pose,
                             SubmitNodeCollector output, CameraRenderState camera) {
        // The translation key is chosen from the member count and the selected language, so plural
        // forms can match.
        Component title = Component.translatable(DerbyPanelPresentation.peopleKey(state.members,
                net.minecraft.client.Minecraft.getInstance().getLanguageManager().getSelected()), state.members);
        Component phase = state.enrolling
                ? Component.translatable("gui.roulettecasino.derby.countdown", state.seconds)
                : Component.translatable("gui.roulettecasino.derby.racing");
        java.util.List<Component> lines = new ArrayList<>();
        // Once a winner is known, the results replace the phase: the title on one line, then
        // "payout winner · second runner-up" on the next.
        if (state.winnerShown >= 0) {
            lines.add(title);
            lines.add(Component.translatable("gui.roulettecasino.derby.result_line",
                    Component.translatable("gui.roulettecasino.derby.payout"),
                    Component.translatable(NAME[state.winnerShown])).append(" · ")
                    .append(Component.translatable("gui.roulettecasino.derby.result_line",
                            Component.translatable("gui.roulettecasino.derby.second"),
                            Component.translatable(NAME[state.secondShown]))));
        } else {
            // During enrolment only the title is shown, because the countdown is drawn separately
            // above the panel.
            lines.add(state.enrolling ? title : title.copy().append(" · ").append(phase));
        }
        // Cells are as wide as the widest bettor, with a minimum of 52. The width is either 20 for
        // the head plus the name, or 20 plus 16 and the count text for each stake. Two stakes
        // whose count text is 12 wide give 20 + 28 + 28 = 76.
        int cellWidth = 52;
        for (int n = 0; n < state.bettorCount; n++) {
            DuckDerbyRenderState.Bettor bettor = state.bettors.get(n);
            int stakesWidth = 20;
            for (int k = 0; k < 3; k++) {
                if (bettor.counts[k] > 0) {
                    stakesWidth += 16 + textWidth(Component.literal("×" + bettor.counts[k]).getVisualOrderText());
                }
            }
            cellWidth = Math.max(cellWidth, Math.max(stakesWidth,
                    20 + textWidth(Component.literal(bettor.name).getVisualOrderText())));
        }
        int titleWidth = 0;
        for (Component line : lines) {
            titleWidth = Math.max(titleWidth, textWidth(line.getVisualOrderText()));
        }
        DerbyPanelPresentation.Layout layout = DerbyPanelPresentation.layout(cellWidth,
                state.bettorCount, lines.size(), titleWidth, state.members > state.bettorCount);
        int width = layout.width();
        int height = layout.height();
        double[] centre = DuckDerbyLayout.toBlock(24.0, 0.0, 32.0,
                state.facing.get2DDataValue());
        pose.pushPose();
        // Panels taller than 70 units are raised by half their extra height at full scale. A
        // height of 110 lifts the centre 40 × 0.011 / 2 = 0.22 blocks.
        pose.translate(centre[0], PANEL_Y + Math.max(0, height - 70) * 0.011F / 2.0F, centre[2]);
        pose.rotate(camera.orientation);
        // 0.011 blocks per panel unit, shrunk by visibility so the panel grows as the player
        // approaches. The negative Y scale makes text coordinates run downward.
        float scale = 0.011F * state.panelVisibility;
        pose.scale(scale, -scale, scale);
        float opacity = DerbyPanelPresentation.opacity(state.enrolling,
                backingOpacity(state, camera, centre, PANEL_Y + Math.max(0, height - 70) * 0.011F / 2.0F, width, height, scale));
        // Items only go through DerbyPanelItems when the panel is not fully opaque. Backgrounds
        // and text take the opacity value directly instead.
        SubmitNodeCollector itemOutput = opacity >= 0.9999F ? output
                : new DerbyPanelItems(output, opacity);
        if (state.enrolling) {
            CasinoFloatingPanels.countdown(pose, itemOutput, -height / 2, state.seconds, state.enrollmentProgress, measure);
        }
        // The outer frame extends 3 units past the content and the inner fill 2 units. Each layer
        // is pushed 1 unit toward the viewer so they don't z-fight.
        CasinoFloatingPanels.background(output, pose, -width / 2 - 3, -height / 2 - 3,
                width / 2 + 3, height / 2 + 3,
                FRAME, opacity);
        pose.translate(0.0F, 0.0F, 1.0F);
        CasinoFloatingPanels.background(output, pose, -width / 2 - 2, -height / 2 - 2,
                width / 2 + 2, height / 2 + 2,
                INSIDE, opacity);
        pose.translate(0.0F, 0.0F, 1.0F);
        for (int n = 0; n < lines.size(); n++) {
            FormattedCharSequence line = lines.get(n).getVisualOrderText();
            // Shrinks lines wider than the layout's text width; Math.max guards the divide for an
            // empty line. A limit of 100 against a line of 125 gives 0.8.
            float fit = Math.min(1.0F, (float) layout.textWidth() / Math.max(1, textWidth(line)));
            pose.pushPose();
            pose.translate(0.0F, layout.top() + n * 12, 0.0F);
            pose.scale(fit, fit, fit);
            output.submitText(pose, -textWidth(line) / 2.0F, 0.0F, line,
                    true, net.minecraft.client.gui.Font.DisplayMode.NORMAL, FULL_LIGHT,
                    DerbyPanelFocus.color(TITLE, opacity), 0, 0);
            pose.popPose();
        }
        for (int n = 0; n < state.bettorCount; n++) {
            DuckDerbyRenderState.Bettor bettor = state.bettors.get(n);
            int x = layout.x(n);
            int y = layout.y(n);
            // A lane-coloured strip under the head marks which duck this bettor backs.
            CasinoFloatingPanels.background(output, pose, x, y + 19, x + 14, y + 22, HEADER[bettor.lane], opacity);
            pose.pushPose();
            // Pushed and popped because head moves the pose forward for each skin layer.
            head(output, pose, bettor.skin, x, y + 2, 14.0F, opacity);
            pose.popPose();
            FormattedCharSequence name = Component.literal(bettor.name).getVisualOrderText();
            output.submitText(pose, x + 20, y + 1, name, true,
                    net.minecraft.client.gui.Font.DisplayMode.NORMAL, FULL_LIGHT,
                    DerbyPanelFocus.color(TITLE, opacity), 0, 0);
            // Stakes start 20 units in and advance by 16 plus the count width. This matches the
            // stakesWidth sum used to size the cell.
            int ix = x + 20;
            int iy = y + 12;
            for (int k = 0; k < 3; k++) {
                if (bettor.counts[k] <= 0) {
                    continue;
                }
                if (bettor.sprites[k] != null) {
                    icon(output, pose, bettor.sprites[k], ix, iy, ix + 11, iy + 11, opacity);
                } else {
                    pose.pushPose();
                    pose.translate(ix + 5.5, iy + 5.5, 1.0);
                    // The Y flip cancels the panel's negative Y scale so item models stand upright
                    // at 11 units.
                    pose.scale(11.0F, -11.0F, 11.0F);
                    if (bettor.blocks[k]) {
                        pose.rotate(BLOCK_GUI_INVERSE);
                        pose.scale(1.6F, 1.6F, 1.6F);
                    } else {
                        CasinoBetIcons.inFrontOfPanel(pose);
                        CasinoBetIcons.fullLight(pose);
                    }
                    bettor.items[k].submit(pose, itemOutput, FULL_LIGHT, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 0);
                    pose.popPose();
                }
                FormattedCharSequence count = Component.literal("×" + bettor.counts[k]).getVisualOrderText();
                output.submitText(pose, ix + 13, iy + 2, count, true,
                        net.minecraft.client.gui.Font.DisplayMode.NORMAL, FULL_LIGHT,
                        DerbyPanelFocus.color(0xFFFFFFFF, opacity), 0, 0);
                ix += 16 + textWidth(count);
            }
        }
        // The overflow line is only drawn when the lobby has more members than cells shown, and it
        // sits 16 units above the bottom.
        if (state.members > state.bettorCount) {
            FormattedCharSequence more = Component.translatable("gui.roulettecasino.derby.more",
                    state.members - state.bettorCount).getVisualOrderText();
            output.submitText(pose, -textWidth(more) / 2.0F, height / 2 - 16,
                    more, true, net.minecraft.client.gui.Font.DisplayMode.NORMAL,
                    FULL_LIGHT, DerbyPanelFocus.color(TITLE, opacity), 0, 0);
        }
        pose.popPose();
    }

    /**
     * Falls back to this machine's own bets whenever the lobby is not shared or is empty. Slot
     * indexes are row × LANES + lane.
     */
    private void panel(DuckDerbyRenderState state, PoseStack pose, SubmitNodeCollector output, CameraRenderState camera) {
        if (state.shared && state.members > 0) {
            sharedPanel(state, pose, output, camera);
            return;
        }
        // active counts the lanes that have any bet, and maxRows is the tallest column. Both set
        // the panel size.
        int active = 0;
        int maxRows = 0;
        for (int lane = 0; lane < DuckDerbyBlockEntity.LANES; lane++) {
            int rows = 0;
            for (int row = 0; row < DuckDerbyBlockEntity.ROWS; row++) {
                if (state.counts[row * DuckDerbyBlockEntity.LANES + lane] > 0) rows++;
            }
            if (rows > 0) active++;
            maxRows = Math.max(maxRows, rows);
        }
        // With no bets at all nothing is drawn, not even the badge.
        if (active == 0) return;
        boolean decided = state.winnerShown >= 0;
        int width = Math.max(active * COLUMN_W, MIN_PANEL_W);
        String[] resultKeys = {"gui.roulettecasino.derby.payout", "gui.roulettecasino.derby.second"};
        int[] resultLanes = {state.winnerShown, state.secondShown};
        FormattedCharSequence[] results = new FormattedCharSequence[2];
        // Result lines exist only once a winner is decided. The panel widens to fit each line with
        // 12 units of margin.
        for (int k = 0; decided && k < 2; k++) {
            if (resultLanes[k] >= 0) {
                results[k] = Component.translatable("gui.roulettecasino.derby.result_line",
                                Component.translatable(resultKeys[k]),
                                Component.translatable(NAME[resultLanes[k]]).withColor(WINNER_NAME[resultLanes[k]]))
                        .withStyle(net.minecraft.ChatFormatting.BOLD).getVisualOrderText();
                width = Math.max(width, textWidth(results[k]) + 12);
            }
        }
        // 19 for the header, 18 per row and 16 per result line. Two lanes, at most three rows, and
        // both a winner and a second give 19 + 54 + 32 = 105.
        int height = 19 + maxRows * 18 + (decided ? 16 : 0) + (decided && state.secondShown >= 0 ? 16 : 0);
        int left = -width / 2;
        int top = -height / 2;
        // Centres the columns when the result text has widened the panel. With width 140 and two
        // columns (116), left is -70 and dataLeft is -58.
        int dataLeft = left + (width - active * COLUMN_W) / 2;
        double[] centre = DuckDerbyLayout.toBlock(24.0, 0.0, 32.0, state.facing.get2DDataValue());
        pose.pushPose();
        // Panel sinks up to 0.09 blocks while fading in; at visibility 0.5 it sits 0.045 lower.
        pose.translate(centre[0], PANEL_Y - 0.09 * (1.0F - state.panelVisibility), centre[2]);
        pose.rotate(camera.orientation);
        float scale = 0.011F * state.panelVisibility;
        pose.scale(scale, -scale, scale);
        float opacity = backingOpacity(state, camera, centre, PANEL_Y - 0.09 * (1.0F - state.panelVisibility), width, height, scale);
        SubmitNodeCollector itemOutput = opacity >= 0.9999F ? output
                : new DerbyPanelItems(output, opacity);
        // The badge goes through itemOutput so it fades with the items.
        CasinoFloatingPanels.badge(state, pose, itemOutput, top, width);
        CasinoFloatingPanels.background(output, pose, left - 3, top - 3, left + width + 3, top + height + 3, FRAME, opacity);
        pose.translate(0.0, 0.0, 1.0);
        CasinoFloatingPanels.background(output, pose, left - 2, top - 2, left + width + 2, top + height + 2, INSIDE, opacity);
        pose.translate(0.0, 0.0, 1.0);
        // Non-empty lanes are packed left to right in lane order, giving exactly active columns.
        int visibleColumn = 0;
        for (int lane = 0; lane < DuckDerbyBlockEntity.LANES; lane++) {
            boolean any = false;
            for (int row = 0; row < DuckDerbyBlockEntity.ROWS; row++) any |= state.counts[row * DuckDerbyBlockEntity.LANES + lane] > 0;
            if (!any) continue;
            int x = dataLeft + visibleColumn++ * COLUMN_W;
            // A gold edge, then the lane colour inset by 1 unit and 1 unit forward, then the name
            // centred on top.
            CasinoFloatingPanels.background(output, pose, x + 1, top + 1, x + COLUMN_W - 1, top + 17, HEADER_EDGE, opacity);
            pose.pushPose();
            pose.translate(0.0, 0.0, 1.0);
            CasinoFloatingPanels.background(output, pose, x + 2, top + 2, x + COLUMN_W - 2, top + 16, HEADER[lane], opacity);
            pose.translate(0.0, 0.0, 1.0);
            FormattedCharSequence title = Component.translatable(NAME[lane]).getVisualOrderText();
            output.submitText(pose, x + COLUMN_W / 2f - textWidth(title) / 2f, top + 5, title,
                    true, net.minecraft.client.gui.Font.DisplayMode.NORMAL,
                    FULL_LIGHT, DerbyPanelFocus.color(HEADER_TEXT[lane], opacity), 0, 0);
            pose.popPose();
            int visibleRow = 0;
            for (int row = 0; row < DuckDerbyBlockEntity.ROWS; row++) {
                int slot = row * DuckDerbyBlockEntity.LANES + lane;
                // Empty slots are skipped, so each column's rows are packed from the top with no
                // gaps.
                if (state.counts[slot] == 0) continue;
                int y = top + 19 + visibleRow++ * 18;
                CasinoFloatingPanels.background(output, pose, x + 3, y, x + COLUMN_W - 3, y + 17, ROW, opacity);
                pose.pushPose();
                pose.translate(0.0, 0.0, 1.0);
                if (state.iconSprites[slot] != null) {
                    icon(output, pose, state.iconSprites[slot], x + 7, y + 1, x + 21, y + 15, opacity);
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
                    state.items[slot].submit(pose, itemOutput, FULL_LIGHT, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 0);
                    pose.popPose();
                }
                FormattedCharSequence count = Component.literal("×" + state.counts[slot]).getVisualOrderText();
                output.submitText(pose, x + 27, y + 4, count,
                        true, net.minecraft.client.gui.Font.DisplayMode.NORMAL,
                        FULL_LIGHT, DerbyPanelFocus.color(0xFFFFFFFF, opacity), 0, 0);
                pose.popPose();
            }
            // Outlines the winning or second column with a 2-unit border over the header and all
            // maxRows rows. If both match the same lane, the winner colour is used.
            if (state.winnerShown == lane || state.secondShown == lane) {
                int edge = state.winnerShown == lane ? WINNER_EDGE : SECOND_EDGE;
                int bottom = top + 19 + maxRows * 18;
                pose.pushPose();
                pose.translate(0.0, 0.0, 1.0);
                CasinoFloatingPanels.background(output, pose, x, top, x + COLUMN_W, top + 2, edge, opacity);
                CasinoFloatingPanels.background(output, pose, x, bottom - 2, x + COLUMN_W, bottom, edge, opacity);
                CasinoFloatingPanels.background(output, pose, x, top + 2, x + 2, bottom - 2, edge, opacity);
                CasinoFloatingPanels.background(output, pose, x + COLUMN_W - 2, top + 2, x + COLUMN_W, bottom - 2, edge, opacity);
                pose.popPose();
            }
        }
        if (decided) {
            for (int k = 0; k < 2; k++) {
                if (results[k] != null) {
                    // Result rows sit below the tallest column, 16 units apart, with a 1-unit gap.
                    int y = top + 19 + maxRows * 18 + 1 + 16 * k;
                    CasinoFloatingPanels.background(output, pose, left + 1, y, left + width - 1, y + 14, ROW, opacity);
                    pose.pushPose();
                    pose.translate(0.0, 0.0, 1.0);
                    FormattedCharSequence line = results[k];
                    output.submitText(pose, -textWidth(line) / 2f, y + 3, line,
                            true, net.minecraft.client.gui.Font.DisplayMode.NORMAL,
                            FULL_LIGHT, DerbyPanelFocus.color(0xFFFFFFFF, opacity), 0, 0);
                    pose.popPose();
                }
            }
        }
        pose.popPose();
    }

    /**
     * Moves the panel centre into camera space by applying the inverse camera rotation. It passes
     * x, y and the forward distance (-z), with half-extents in blocks that include the 3-unit
     * frame. For width 116 at scale 0.011 the half-width is 61 × 0.011 = 0.671.
     */
    private static float backingOpacity(DuckDerbyRenderState state, CameraRenderState camera,
                                        double[] centre, double y, int width, int height, float scale) {
        Vector3f relative = new Vector3f((float) (state.blockPos.getX() + centre[0] - camera.pos.x),
                (float) (state.blockPos.getY() + y - camera.pos.y),
                (float) (state.blockPos.getZ() + centre[2] - camera.pos.z));
        relative.rotate(new org.joml.Quaternionf(camera.orientation).conjugate());
        return DerbyPanelFocus.opacity(relative.x, relative.y, -relative.z,
                (width / 2.0 + 3.0) * scale,
                (height / 2.0 + 3.0) * scale);
    }

    private int textWidth(FormattedCharSequence text) {
        return measure.applyAsInt(text);
    }

    private static void background(SubmitNodeCollector output, PoseStack pose, float x1, float y1, float x2, float y2, int color, float opacity) {
        CasinoPanelStyle.background(output, pose, x1, y1, x2, y2, color, opacity);
    }

    /**
     * Draws a sprite as a flat quad using its atlas UVs and the text render type, so opacity
     * applies through the vertex colour.
     */
    private static void icon(SubmitNodeCollector output, PoseStack pose, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
                             float x1, float y1, float x2, float y2, float opacity) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        output.submitCustomGeometry(pose, RenderTypes.text(sprite.atlasLocation()), (entry, consumer) -> {
            iconVertex(consumer, entry, x1, y1, u0, v0, opacity);
            iconVertex(consumer, entry, x1, y2, u0, v1, opacity);
            iconVertex(consumer, entry, x2, y2, u1, v1, opacity);
            iconVertex(consumer, entry, x2, y1, u1, v0, opacity);
        });
    }

    /**
     * Draws the 8×8 face region of a 64-wide skin texture, and then the 8×8 hat region 32 pixels
     * to its right. The pose is left moved 0.1 forward, so callers wrap this call in push and pop.
     */
    private static void head(SubmitNodeCollector output, PoseStack pose, Identifier skin,
                             float x, float y, float size, float opacity) {
        // Face layer first, then the hat layer nudged slightly in front of it.
        for (int layer = 0; layer < 2; layer++) {
            float u = (layer == 0 ? 8.0F : 40.0F) / 64.0F;
            float v = 8.0F / 64.0F;
            float uv = 8.0F / 64.0F;
            output.submitCustomGeometry(pose, RenderTypes.text(skin), (entry, consumer) -> {
                iconVertex(consumer, entry, x, y, u, v, opacity);
                iconVertex(consumer, entry, x, y + size, u, v + uv, opacity);
                iconVertex(consumer, entry, x + size, y + size, u + uv, v + uv, opacity);
                iconVertex(consumer, entry, x + size, y, u + uv, v, opacity);
            });
            pose.translate(0.0F, 0.0F, 0.05F);
        }
    }

    private static void iconVertex(com.mojang.blaze3d.vertex.VertexConsumer out,
                                   PoseStack.Pose entry, float x, float y, float u, float v,
                                   float opacity) {
        // Depth is fixed at 1 above the current panel layer. Only colour, UV and light are set,
        // which is all the text render type uses here.
        out.addVertex(entry, x, y, 1.0F).setColor(DerbyPanelFocus.color(0xFFFFFFFF, opacity))
                .setUv(u, v).setLight(FULL_LIGHT);
    }

    public int getViewDistance() {
        // Block-entity rendering distance in blocks.
        return 64;
    }

    @Override
    public net.minecraft.world.phys.AABB getRenderBoundingBox(DuckDerbyBlockEntity machine) {
        // Extends 4 blocks past the machine on each horizontal side and up to 6 blocks high, so
        // the pool, sign and raised panel stay inside it for any facing.
        return new net.minecraft.world.phys.AABB(-4.0, -0.0625, -4.0, 5.0, 6.0, 5.0)
                .move(machine.getBlockPos());
    }

    /**
     * Keeps rendering when the block itself is off screen, so the pool and panel don't vanish
     * while still in view.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }
}
