/*
 * Turns a poker table block entity into dealer, card and panel draw calls in two steps.
 * extractRenderState copies everything needed from the table into a reused PokerTableRenderState:
 * facing, a dealer animation clock, dealer light, the card view, and the panel fields. submit then
 * draws from that state alone, so extraction must run first each frame. The dealer is drawn either
 * by EasyNpcDealerRenderer or as five stacked model layers. Cards are built as quads in table
 * space and turned by facing. A camera-facing panel fades in with distance and shows stakes, hand
 * names and result, or a group-round panel with a countdown.
 */
package fr.ixravio.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Draws the poker table's dealer, the dealt cards and a floating panel with the stakes, the hand
 * names and the result.
 */
public final class PokerTableRenderer
        implements CasinoBlockEntityRenderer<PokerTableBlockEntity, PokerTableRenderState> {

    /**
     * The five dealer textures are drawn as stacked layers in submit, each with its own submission
     * order and layer offset step.
     */
    private static final Identifier BASE = RouletteMod.id("textures/entity/blackjack_dealer_base.png");
    private static final Identifier TYPE = RouletteMod.id("textures/entity/blackjack_dealer_clothes.png");
    private static final Identifier OUTFIT =
            RouletteMod.id("textures/entity/villager/profession/croupier.png");
    private static final Identifier BADGE = RouletteMod.id("textures/entity/blackjack_dealer_badge.png");
    private static final Identifier ARMS = RouletteMod.id("textures/entity/blackjack_dealer.png");
    private static final Identifier CARDS = RouletteMod.id("textures/entity/blackjack_cards.png");
    /**
     * Packed light coordinates with block and sky light both at maximum, so panel text and icons
     * ignore world lighting.
     */
    private static final int FULL_LIGHT = 0x00F000F0;

    /**
     * Shared across instances and reseeded before every use in extractPanel, so no random state
     * carries over between stakes or frames.
     */
    private static final RandomSource ICON_RANDOM = RandomSource.create(0L);
    /**
     * The inverse of a rotation by 30 degrees about X and 225 degrees about Y. The conjugate of a
     * unit quaternion is its inverse. It is applied to stakes that are blocks before their
     * GUI-context model is drawn.
     */
    private static final Quaternionf BLOCK_GUI_INVERSE = new Quaternionf()
            .rotationXYZ((float) Math.toRadians(30), (float) Math.toRadians(225), 0F).conjugate();
    /**
     * Indexed by result code and clamped to the last entry for codes above 5. Codes 1 and 2 are
     * green, 3 is white, and 4 and 5 are red. Entry 0 is never read, because the panel only draws
     * a result when the code is not 0.
     */
    private static final int[] RESULT_COLORS = {
            0xFFFFFFFF, 0xFF88CF86, 0xFF88CF86, 0xFFFFFFFF, 0xFFE79882, 0xFFE79882
    };
    /**
     * Panel centre in table space: X is the middle board slot, Z is fixed. Both are passed through
     * BlackjackLayout.toBlock with the facing before use.
     */
    private static final double PANEL_X = PokerLayout.BOARD_X[2];
    private static final double PANEL_Z = 16.8;

    private final BlackjackDealerModel model;
    private final EasyNpcDealerRenderer easyNpc = new EasyNpcDealerRenderer();
    private final ItemModelResolver itemModels;
    private final Font font;
    /**
     * Cached method reference to font::width, used for every text width in the panels.
     */
    private final ToIntFunction<FormattedCharSequence> measure;

    public PokerTableRenderer(BlockEntityRendererProvider.Context context) {
        // The dealer model is baked once per renderer and shared by every layer submission.
        this.model = new BlackjackDealerModel(BlackjackDealerModel.createLayer().bakeRoot(), RenderTypes::entityCutout);
        this.itemModels = context.itemModelResolver();
        this.font = context.font();
        this.measure = font::width;
    }

    @Override
    public PokerTableRenderState createRenderState() {
        return new PokerTableRenderState();
    }

    @Override
    public void extractRenderState(PokerTableBlockEntity table, PokerTableRenderState state, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breaking) {
        CasinoBlockEntityRenderer.super.extractRenderState(table, state, partialTick, cameraPos, breaking);
        state.facing = table.getBlockState().getValue(PokerTableBlock.FACING);
        Level level = table.getLevel();
        BlockPos pos = table.getBlockPos();
        // Without a level the clock is 0, so the dealer animation still has a defined time.
        long time = level == null ? 0L : level.getGameTime();
        // A per-position offset in [0, 480) so that dealers at different tables do not animate in
        // lockstep. floorMod keeps it non-negative for negative coordinates. For example, position
        // (1,2,3) gives 31+14+51 = 96.
        long phase = Math.floorMod(pos.getX() * 31L + pos.getY() * 7L + pos.getZ() * 17L, 480L);
        state.dealer.ticks = time + partialTick + phase;
        // Starts from the table's own light, then raises it to the brightest of the two cells two
        // rows behind (across offsets 0 and 1, turned with facing).
        state.dealerLight = state.lightCoords;
        state.easyNpcDealer = easyNpc.prepare(level, table.dealerAppearance());
        if (level != null) {
            for (int column = 1; column <= 2; ++column) {
                BlockPos behind = pos.offset(BlackjackTableBlock.rotatedOffset(state.facing, column - 1, -2));
                state.dealerLight = LightCoordsUtil.max(state.dealerLight, LightCoordsUtil.getLightCoords(level, behind));
            }
        }

        PokerTableState view = table.view();
        state.view = view;
        // The fractional tick time is the shared clock for card motion, flip checks and the result
        // delay.
        state.now = (double) time + partialTick;
        // Hands the view the current time and the dealer's play field before extractPanel reads
        // the view.
        view.dealerInput(state.now, state.dealer.play);
        extractPanel(table, state, view, cameraPos);
    }

    private void extractPanel(PokerTableBlockEntity table, PokerTableRenderState state, PokerTableState view,
                              Vec3 cameraPos) {
        // The state object is reused every frame, so every panel field is reset first. A hand of
        // -1 means no hand name, and a result of 0 means not yet decided.
        state.panelVisibility = 0F;
        state.stakeKinds = 0;
        state.playerHand = -1;
        state.dealerHand = -1;
        state.result = 0;
        List<BlackjackTableBlockEntity.Stake> wager = table.shownWager();

        // Group round countdown: seconds left (rounded up) and the progress of the countdown.
        state.groupCount = table.groupCount();
        state.groupSeconds = 0;
        state.groupProgress = 0F;
        // A negative deadline means no group countdown is running, and seconds and progress stay
        // 0.
        long deadline = table.groupDeadline();
        if (deadline >= 0 && table.getLevel() != null) {
            long remaining = Math.max(0L, deadline - table.getLevel().getGameTime());
            // Rounds up to whole seconds at 20 ticks per second: 21 ticks left gives 2, 20 gives
            // 1, and 0 gives 0.
            state.groupSeconds = (int) ((remaining + 19L) / 20L);
            // Progress is measured over a 200-tick window ending at the deadline.
            state.groupProgress = DerbyPanelPresentation.progress(deadline,
                    table.getLevel().getGameTime(), 0F, 200);
        }

        // A running group round always gets a panel. Otherwise the panel needs an active view and
        // a non-empty wager.
        if (state.groupCount == 0 && (!view.isActive() || wager.isEmpty())) {
            return;
        } // idle table shows no floating label
        BlockPos pos = table.getBlockPos();
        double[] centre = BlackjackLayout.toBlock(PANEL_X, 0.0, PANEL_Z, state.facing.get2DDataValue());
        double distance = cameraPos.distanceTo(new Vec3(
                pos.getX() + centre[0], pos.getY() + 2.4, pos.getZ() + centre[2]));
        // Visibility is 0 from 10 blocks out and 1 within 7.5, eased with smoothstep. At 9 blocks,
        // approach is 0.4 and visibility is 0.16 × 2.2 = 0.352.
        float approach = (float) Math.clamp((10.0 - distance) / 2.5, 0.0, 1.0);
        state.panelVisibility = approach * approach * (3F - 2F * approach);
        // Beyond 10 blocks nothing more is extracted, and submit skips the panel.
        if (state.panelVisibility <= 0F) return;
        if (state.groupCount > 0) return; // the group panel needs no stake or hand details

        state.owner = table.ownerName();
        // The stakes this hand plays for, each rendered as the item itself and its count.
        for (int i = 0; i < PokerTableRenderState.STAKES && i < wager.size(); ++i) {
            ItemStack stack = wager.get(i).display();
            state.stakeCounts[i] = stack.getCount();
            state.stakeBlocks[i] = CasinoBetIcons.drawnByFace(stack);
            // The GUI-context item model is resolved into the reused stakeItems slot, with the
            // stake index as seed.
            itemModels.updateForTopItem(state.stakeItems[i], stack, ItemDisplayContext.GUI,
                    table.getLevel(), null, i);
            // Fixed seed so the chosen icon stays the same from frame to frame.
            ICON_RANDOM.setSeed(i);
            state.stakeSprites[i] = CasinoBetIcons.flatIcon(stack, state.stakeItems[i], ICON_RANDOM);
            state.stakeKinds = i + 1;
        }
        List<Integer> player = new ArrayList<>();
        List<Integer> dealer = new ArrayList<>();
        List<Integer> board = new ArrayList<>();
        // Cards dealt under 22 ticks ago are still travelling and are left out of hand evaluation.
        for (BlackjackCardMotion.Card card : view.cards) {
            if (state.now - card.dealtAt < 22.0) continue; // physically on its way, not yet here
            int value = card.value;
            // A card that flipped less than 10 ticks ago counts as face down (-1) in the hand
            // lists.
            if (card.flipAt >= 0 && state.now - card.flipAt < 10.0) value = -1; // mid-flip
            // Player cards are those not dealt to the dealer. Dealer cards with index 0 or 1 are
            // its hole cards, and any higher index is a board card.
            if (!card.toDealer) player.add(value);
            else if (card.index < 2) dealer.add(value);
            else board.add(value);
        }
        if (!player.isEmpty()) {
            // The player's hand is scored from its own cards plus every arrived board card.
            player.addAll(board);
            state.playerHand = PokerHands.category(PokerHands.score(player));
        }
        // The dealer's hand is only named once both its hole cards are up.
        if (dealer.size() == 2 && !dealer.contains(-1)) {
            dealer.addAll(board);
            int score = PokerHands.score(dealer);
            state.dealerHand = PokerHands.category(score);
            // Whether the dealer qualifies only changes the dealer line's colour in panel.
            state.dealerQualifies = PokerHands.qualifies(score);
        }
        // The result is shown a few ticks after it is decided.
        if (view.result != PokerRound.Result.NONE
                && state.now >= view.resultAt + 4L) {
            state.result = view.result.code;
        }
    }

    @Override
    public void submit(PokerTableRenderState state, PoseStack pose, SubmitNodeCollector output, CameraRenderState camera) {
        CasinoMachineNames.submit(state, pose, output, camera);
        pose.pushPose();
        DealerPlacement.apply(pose, state.facing);
        // Falls back to the built-in layered dealer when easyNpc.submit returns false.
        if (!easyNpc.submit(state.easyNpcDealer, state.dealer, pose, output, state.dealerLight)) {
            layer(output, pose, state, BASE, 0, 0);
            layer(output, pose, state, TYPE, 1, 1);
            layer(output, pose, state, OUTFIT, 2, 2);
            layer(output, pose, state, BADGE, 3, 3);
            // The arms layer comes last in order but reuses offset step 0, the same as the base.
            layer(output, pose, state, ARMS, 4, 0);
        }
        pose.popPose();
        // Cards are drawn whenever any exist, and also during a shuffle gesture with none dealt.
        if (state.view != null && (!state.view.cards.isEmpty()
                || state.view.gesture == DealerPlayAnimation.Kind.SHUFFLE)) cards(state, pose, output);
        if (state.panelVisibility > 0F) panel(state, pose, output, camera);
    }

    private void layer(SubmitNodeCollector output, PoseStack pose, PokerTableRenderState state,
                       Identifier texture, int order, int step) {
        // order sets the submission order among layers. step selects the LayerOffset applied to
        // the pose for this layer.
        output.order(order).submitModel(model, state.dealer, LayerOffset.of(pose, step),
                RenderTypes.entityCutout(texture), state.dealerLight, OverlayTexture.NO_OVERLAY, 0);
    }

    /** Card quads are built in table space and turned with the table's facing in quarter turns. */
    private void cards(PokerTableRenderState state, PoseStack pose, SubmitNodeCollector output) {
        List<BlackjackCardGeometry.Quad> quads = new ArrayList<>();
        // One Pose object is reused for every card. BlackjackCardMotion.pose fills it and returns
        // false for a card not drawn this frame.
        BlackjackCardMotion.Pose cardPose = new BlackjackCardMotion.Pose();
        for (BlackjackCardMotion.Card card : state.view.cards) {
            if (!BlackjackCardMotion.pose(card, state.view.slot(card), state.now, cardPose)) continue;
            BlackjackCardGeometry.quads(cardPose, card.value, quads::add);
        }
        // During a shuffle gesture the deck is drawn face down.
        if (state.view.gesture == DealerPlayAnimation.Kind.SHUFFLE) {
            List<BlackjackCardMotion.Pose> deck = new ArrayList<>();
            BlackjackCardMotion.shuffleDeck(state.now - state.view.gestureAt, deck);
            for (BlackjackCardMotion.Pose p : deck)
                if (p.visible) BlackjackCardGeometry.quads(p, -1, quads::add);
        }
        if (quads.isEmpty()) return;
        // get2DDataValue gives the number of quarter turns used for both vertices and normals.
        int turns = state.facing.get2DDataValue();
        int light = state.lightCoords;
        output.order(5).submitCustomGeometry(pose, RenderTypes.entityCutout(CARDS),
                (transform, vertices) -> {
                    for (BlackjackCardGeometry.Quad quad : quads) {
                        double nx = quad.normal[0], nz = quad.normal[2];
                        // Each quarter turn maps the normal (x, z) to (-z, x). For example, (1, 0)
                        // after one turn is (0, 1). This stays in step with the vertex turn from
                        // toBlock.
                        for (int k = 0; k < turns; ++k) {
                            double tmp = -nz;
                            nz = nx;
                            nx = tmp;
                        }
                        for (int i = 0; i < 4; ++i) {
                            double[] p = BlackjackLayout.toBlock(quad.v[i][0], quad.v[i][1], quad.v[i][2], turns);
                            vertices.addVertex(transform, (float) p[0], (float) p[1], (float) p[2])
                                    .setColor(0xFFFFFFFF)
                                    .setUv((float) quad.uv[i][0], (float) quad.uv[i][1])
                                    .setOverlay(OverlayTexture.NO_OVERLAY)
                                    .setLight(light)
                                    .setNormal(transform, (float) nx, (float) quad.normal[1], (float) nz);
                        }
                    }
                });
    }

    /** Billboarded name + stakes + your/dealer hand names + the result. */
    private void panel(PokerTableRenderState state, PoseStack pose, SubmitNodeCollector output, CameraRenderState camera) {
        // While a group round gathers, the group panel replaces the stake panel.
        if (state.groupCount > 0) {
            groupPanel(state, pose, output, camera);
            return;
        }
        // The owner name's width widens the plaque only when a name is set.
        boolean named = !state.owner.isEmpty();
        boolean decided = state.result != 0;
        FormattedCharSequence you = state.playerHand < 0 ? null
                : Component.translatable("gui.roulettecasino.blackjack.you").append(" ")
                        .append(PokerScreen.handName(state.playerHand)).getVisualOrderText();
        // The dealer line appears only alongside the player line, even if the dealer hand is
        // already known.
        FormattedCharSequence dealer = state.playerHand < 0 || state.dealerHand < 0 ? null
                : Component.translatable("gui.roulettecasino.blackjack.dealer").append(" ")
                        .append(PokerScreen.handName(state.dealerHand)).getVisualOrderText();
        FormattedCharSequence result = decided
                ? Component.translatable("gui.roulettecasino.poker.result_" + state.result)
                        .withStyle(ChatFormatting.BOLD).getVisualOrderText() : null;
        // The minimum width is 128. The owner name adds 30 of padding, hand lines add 10, and the
        // result adds 8.
        int width = 128;
        if (named) width = Math.max(width, measure.applyAsInt(Component.literal(state.owner).getVisualOrderText()) + 30);
        // The hand names can outgrow the frame ("Straight Flush"); the plaque follows them.
        if (you != null) width = Math.max(width, measure.applyAsInt(you) + 10);
        if (dealer != null) width = Math.max(width, measure.applyAsInt(dealer) + 10);
        if (result != null) width = Math.max(width, measure.applyAsInt(result) + 8);
        // Stake row (20) + one row per shown text line.
        int height = 20 + (you != null ? 14 : 0) + (dealer != null ? 14 : 0) + (decided ? 14 : 0);
        // Coordinates are centred on the pose origin so the billboard pivots about its middle.
        int left = -width / 2;
        int top = -height / 2;
        double[] centre = BlackjackLayout.toBlock(PANEL_X, 0.0, PANEL_Z, state.facing.get2DDataValue());
        pose.pushPose();
        // The panel rises 0.09 blocks as it fades in: at visibility 0 it sits at 2.41, and at 1 at
        // 2.5.
        pose.translate(centre[0], 2.5 - 0.09 * (1F - state.panelVisibility), centre[2]);
        // Turning by the camera orientation keeps the plaque facing the viewer.
        pose.rotate(camera.orientation);
        float scale = 0.011F * state.panelVisibility;
        // Negative Y makes Y grow downward as in GUI layouts. The scale also shrinks to 0 as
        // visibility drops.
        pose.scale(scale, -scale, scale);
        // From here on every submission goes through the faded collector that replaced output.
        output = CasinoFloatingPanels.faded(output, state, camera, centre[0],
                2.5 - 0.09 * (1F - state.panelVisibility), centre[2], width, height, scale);
        CasinoFloatingPanels.badge(state, pose, output, top, width, state.owner);
        // Two frames, an outer gold border then an inner green fill. Each following layer is
        // pushed 1 unit toward the viewer so later layers sit in front.
        background(output, pose, left - 3, top - 3, left + width + 3, top + height + 3, 0xF8A77A37);
        pose.translate(0.0, 0.0, 1.0);
        background(output, pose, left - 2, top - 2, left + width + 2, top + height + 2, 0xF0224938);
        pose.translate(0.0, 0.0, 1.0);
        int y = top;
        background(output, pose, left + 1, y, left + width - 1, y + 19, 0xB024302B);
        // The stakes, side by side, each an item + count. With one stake this sits in the middle.
        int cell = (width - 2) / Math.max(1, state.stakeKinds);
        for (int i = 0; i < state.stakeKinds; ++i) {
            // 33 is the width given to one stake: a 16-wide icon starting 2 in, and the count
            // starting at x + 19.
            int x = (left + 1) + i * cell + (cell - 33) / 2;
            pose.pushPose();
            pose.translate(0.0, 0.0, 1.0);
            // A flat sprite is drawn when one was found. Otherwise the resolved item model is
            // rendered as a 14-unit object centred on the icon box.
            if (state.stakeSprites[i] != null) {
                icon(output, pose, state.stakeSprites[i], x + 2, y + 2, x + 16, y + 16);
            } else {
                pose.pushPose();
                pose.translate(x + 9.0, y + 9.5, 1.0);
                pose.scale(14F, -14F, 14F);
                if (state.stakeBlocks[i]) {
                    pose.rotate(BLOCK_GUI_INVERSE);
                    pose.scale(1.6F, 1.6F, 1.6F);
                } else {
                    CasinoBetIcons.inFrontOfPanel(pose);
                    CasinoBetIcons.fullLight(pose);
                }
                state.stakeItems[i].submit(pose, output, FULL_LIGHT, OverlayTexture.NO_OVERLAY, 0);
                pose.popPose();
            }
            // Count text such as "×64", drawn just right of the icon.
            FormattedCharSequence count = Component.literal("\u00D7" + state.stakeCounts[i]).getVisualOrderText();
            output.submitText(pose, x + 19, y + 6, count, true, Font.DisplayMode.NORMAL, FULL_LIGHT, 0xFFFFFFFF, 0, 0);
            pose.popPose();
        }
        y += 20;
        if (you != null) {
            background(output, pose, left + 1, y, left + width - 1, y + 13, 0xB024302B);
            pose.pushPose();
            pose.translate(0.0, 0.0, 1.0);
            // Each text line is centred by shifting it left by half its measured width.
            output.submitText(pose, -measure.applyAsInt(you) / 2F, y + 3, you, true,
                    Font.DisplayMode.NORMAL, FULL_LIGHT, 0xFFF2CC72, 0, 0);
            pose.popPose();
            y += 14;
        }
        if (dealer != null) {
            background(output, pose, left + 1, y, left + width - 1, y + 13, 0xB024302B);
            pose.pushPose();
            pose.translate(0.0, 0.0, 1.0);
            output.submitText(pose, -measure.applyAsInt(dealer) / 2F, y + 3, dealer, true,
                    Font.DisplayMode.NORMAL, FULL_LIGHT,
                    state.dealerQualifies ? 0xFFFFFFFF : 0xFFE79882, 0, 0);
            pose.popPose();
            y += 14;
        }
        if (decided) {
            background(output, pose, left + 1, y, left + width - 1, y + 13, 0xB024302B);
            pose.pushPose();
            pose.translate(0.0, 0.0, 1.0);
            output.submitText(pose, -measure.applyAsInt(result) / 2F, y + 3, result, true,
                    Font.DisplayMode.NORMAL, FULL_LIGHT,
                    RESULT_COLORS[Math.min(state.result, RESULT_COLORS.length - 1)], 0, 0);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * The group round panel: entry count and the state of the hand, on the same floating
     * plaque as the stakes.
     */
    private void groupPanel(PokerTableRenderState state, PoseStack pose, SubmitNodeCollector output,
                            CameraRenderState camera) {
        // The selected language is passed so peopleKey can pick the matching count form of the
        // title key.
        String language = Minecraft.getInstance().getLanguageManager().getSelected();
        FormattedCharSequence title = Component.translatable(
                DerbyPanelPresentation.peopleKey(state.groupCount, language), state.groupCount).getVisualOrderText();
        // Maps the round phase to a status key number. RESULT, CLEARING and DONE share status 5.
        int phaseKey = switch (state.view.phase) {
            case DEALING -> 1;
            case DECISION -> 2;
            case BOARD -> 3;
            case SHOWDOWN -> 4;
            case RESULT, CLEARING, DONE -> 5;
        };
        // During the decision phase the waiting text is shown instead of status_2.
        FormattedCharSequence detail = Component.translatable(phaseKey == 2
                ? "gui.roulettecasino.poker.group_waiting" : "gui.roulettecasino.poker.status_" + phaseKey)
                .getVisualOrderText();

        // While enrolling, the countdown strip is shown instead of the status line.
        boolean enrolling = state.groupSeconds > 0;
        // Wide enough for both the title and the status line.
        int detailWidth = measure.applyAsInt(detail);
        int width = Math.max(110, 18 + Math.max(measure.applyAsInt(title), detailWidth));
        // While enrolling only the title row is boxed (height 19). Otherwise the status row from
        // top + 16 to top + 32 is added (height 34).
        int height = enrolling ? 19 : 34;
        int left = -width / 2;
        int top = -height / 2;
        double[] centre = BlackjackLayout.toBlock(PANEL_X, 0.0, PANEL_Z, state.facing.get2DDataValue());
        double y = 2.5 - 0.09 * (1F - state.panelVisibility);
        pose.pushPose();
        pose.translate(centre[0], y, centre[2]);
        pose.rotate(camera.orientation);
        float scale = 0.011F * state.panelVisibility;
        pose.scale(scale, -scale, scale);
        output = CasinoFloatingPanels.faded(output, state, camera, centre[0], y, centre[2], width, height, scale);
        if (enrolling) {
            // The countdown strip is submitted before the frames and takes the place of the status
            // line.
            CasinoFloatingPanels.countdown(pose, output, top, state.groupSeconds,
                    state.groupProgress, measure);
        }
        background(output, pose, left - 3, top - 3, left + width + 3, top + height + 3, 0xF8A77A37);
        pose.translate(0F, 0F, 1F);
        background(output, pose, left - 2, top - 2, left + width + 2, top + height + 2, 0xF0224938);
        pose.translate(0F, 0F, 1F);
        if (!enrolling) {
            background(output, pose, left + 1, top + 16, left + width - 1, top + 32, 0xB024302B);
            output.submitText(pose, -detailWidth / 2F, top + 20, detail, true,
                    Font.DisplayMode.NORMAL, FULL_LIGHT, 0xFFFFFFFF, 0, 0);
        }
        // The title is drawn in gold in the top row in both layouts.
        output.submitText(pose, -measure.applyAsInt(title) / 2F, top + 5, title, true,
                Font.DisplayMode.NORMAL, FULL_LIGHT, 0xFFF2CC72, 0, 0);
        pose.popPose();
    }

    private static void background(SubmitNodeCollector output, PoseStack pose,
                                   float x1, float y1, float x2, float y2, int color) {
        CasinoFloatingPanels.background(output, pose, x1, y1, x2, y2, color);
    }

    /** A sprite quad, fullbright, riding just in front of its panel. */
    private static void icon(SubmitNodeCollector output, PoseStack pose, TextureAtlasSprite sprite,
                             float x1, float y1, float x2, float y2) {
        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
        // The text render type is used with the sprite's own atlas so the icon draws fullbright
        // like the panel text.
        output.submitCustomGeometry(pose, RenderTypes.text(sprite.atlasLocation()),
                (transform, vertices) -> {
                    // Corners go top-left, bottom-left, bottom-right, top-right, with V running
                    // from v0 at y1 to v1 at y2.
                    iconVertex(vertices, transform, x1, y1, u0, v0);
                    iconVertex(vertices, transform, x1, y2, u0, v1);
                    iconVertex(vertices, transform, x2, y2, u1, v1);
                    iconVertex(vertices, transform, x2, y1, u1, v0);
                });
    }

    private static void iconVertex(VertexConsumer vertices, PoseStack.Pose transform,
                                   float x, float y, float u, float v) {
        // Z = 1 lifts the icon slightly in front of the current panel layer.
        vertices.addVertex(transform, x, y, 1F).setColor(0xFFFFFFFF).setUv(u, v).setLight(FULL_LIGHT);
    }

    /**
     * The renderer is kept at up to 64 blocks, farther than the 10-block panel fade.
     */
    public int getViewDistance() {
        return 64;
    }

    @Override
    public AABB getRenderBoundingBox(PokerTableBlockEntity machine) {
        // Spans from -4 to 5 blocks around the table in X and Z and up to 4.75 in Y. This covers
        // the dealer, the spread cards and the panel at 2.5.
        return new AABB(-4, -0.0625, -4, 5, 4.75, 5).move(machine.getBlockPos());
    }

    /**
     * Returning true keeps the renderer drawing when the table block itself is off screen but the
     * dealer or panel is still visible.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }
}
