/*
 * Renders a blackjack or baccarat table block entity on the client: a dealer figure, the dealt
 * cards and a floating information panel above the table. Rendering runs in two passes:
 * extractRenderState copies everything needed from the block entity into a
 * BlackjackTableRenderState, and submit then draws only from that state. The baccarat flag, read
 * during extraction, picks the layout, the totals rules and the scene origin used by both passes.
 * The panel has two forms: a group panel with a people count and round status, or a personal panel
 * with stake icons, hand totals and the round result.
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

public final class BlackjackTableRenderer implements CasinoBlockEntityRenderer<BlackjackTableBlockEntity, BlackjackTableRenderState> {
    /**
     * Five dealer texture layers drawn over the same model when no EasyNpc appearance takes over,
     * plus the sheet that the card quads sample.
     */
    private static final Identifier BASE = RouletteMod.id ("textures/entity/blackjack_dealer_base.png");
    private static final Identifier TYPE = RouletteMod.id ("textures/entity/blackjack_dealer_clothes.png");
    private static final Identifier OUTFIT = RouletteMod.id ("textures/entity/villager/profession/croupier.png");
    private static final Identifier BADGE = RouletteMod.id ("textures/entity/blackjack_dealer_badge.png");
    private static final Identifier ARMS = RouletteMod.id ("textures/entity/blackjack_dealer.png");
    private static final Identifier CARDS = RouletteMod.id ("textures/entity/blackjack_cards.png");

    /**
     * Light value handed to panel text, stake item models and sprite icons so they stay bright
     * whatever the surrounding light is.
     */
    private static final int FULL_LIGHT = 15728880;
    /**
     * Shared random source, reseeded with the slot index before every flat-icon lookup, so a given
     * stake slot resolves the same icon on every frame.
     */
    private static final RandomSource ICON_RANDOM = RandomSource.create (0L);

    /**
     * Conjugate, and so the inverse, of a rotation of 30 degrees about X and 225 degrees about Y;
     * it is applied only to stakes drawn as block models on the panel.
     */
    private static final Quaternionf BLOCK_GUI_INVERSE = new Quaternionf ()
            .rotationXYZ ((float) Math.toRadians (30.0), (float) Math.toRadians (225.0), 0.0F).conjugate ();

    /**
     * Text colours indexed by result code, with index 0 unused because code 0 means no result is
     * shown; codes past the end reuse the last entry.
     */
    private static final int[] RESULT_COLORS = {
            0xFFFFFFFF,
            0xFF88CF86, 0xFF88CF86,
            0xFFF2CC72, 0xFFE79882, 0xFFE79882, 0xFFE79882,
            0xFFFFFFFF, 0xFFFFFFFF,
            0xFF88CF86, 0xFFF2CC72
    };

    private final BlackjackDealerModel model;
    private final EasyNpcDealerRenderer easyNpc = new EasyNpcDealerRenderer ();
    private final ItemModelResolver itemModels;
    private final Font font;
    /**
     * Font width as a function, used to size the panels and handed to the countdown helper.
     */
    private final ToIntFunction<FormattedCharSequence> measure;

    public BlackjackTableRenderer (BlockEntityRendererProvider.Context context) {
        // The dealer model is baked from its own layer definition, and every texture layer is
        // drawn through it with a cutout entity render type.
        this.model = new BlackjackDealerModel (BlackjackDealerModel.createLayer ().bakeRoot (), RenderTypes::entityCutout);
        this.itemModels = context.itemModelResolver ();
        this.font = context.font ();
        this.measure = this.font::width;
    }

    @Override
    public BlackjackTableRenderState createRenderState () {
        return new BlackjackTableRenderState ();
    }

    @Override
    public void extractRenderState (BlackjackTableBlockEntity table, BlackjackTableRenderState state,
                                    float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breaking) {
        // The super call runs first because state.lightCoords, read below as the starting dealer
        // light, is filled there and not in this method.
        CasinoBlockEntityRenderer.super.extractRenderState (table, state, partialTick, cameraPos, breaking);
        state.baccarat = table.baccarat ();
        state.facing = table.getBlockState ().getValue (BlackjackTableBlock.FACING);
        Level level = table.getLevel ();
        BlockPos pos = table.getBlockPos ();
        // Without a level, the clock runs from 0 and no neighbour light is sampled.
        long time = level == null ? 0L : level.getGameTime ();
        // smooth ticker staggered per machine so adjacent tables don't animate in step
        long phase = Math.floorMod (pos.getX () * 31L + pos.getY () * 7L + pos.getZ () * 17L, 480L);
        state.dealer.ticks = time + partialTick + phase;
        // light the dealer with the brightest of the table's own light and the tiles behind it
        state.dealerLight = state.lightCoords;
        state.easyNpcDealer = this.easyNpc.prepare (level, table.dealerAppearance ());
        if (level != null) {
            // blackjack samples two tiles two rows back, baccarat one tile one row back
            for (int lateral = state.baccarat ? 2 : 1; lateral <= 2; lateral++) {
                // Blackjack runs lateral 1 and 2, giving sideways offsets 0 and 1 at depth -2;
                // baccarat runs only lateral 2, giving offset 0 at depth -1.
                BlockPos neighbor = pos.offset (BlackjackTableBlock.rotatedOffset (state.facing, lateral - (state.baccarat ? 2 : 1), state.baccarat ? -1 : -2));
                state.dealerLight = LightCoordsUtil.max (state.dealerLight, LightCoordsUtil.getLightCoords (level, neighbor));
            }
        }
        BlackjackTableState view = table.view ();
        state.view = view;
        // Card motion and the panel timing use the unstaggered time, so card timings line up with
        // the game clock while only the dealer animation is shifted.
        state.now = (double) time + partialTick;
        // The view receives the current time, the dealer's play state and the variant before the
        // panel is built from the same view.
        view.dealerInput (state.now, state.dealer.play, state.baccarat);
        extractPanel (table, state, view, cameraPos);
    }

    /**
     * Fills the panel fields of the render state; submit draws the panel only when panelVisibility
     * ends above zero, and it picks the group form when groupCount is positive.
     */
    private void extractPanel (BlackjackTableBlockEntity table, BlackjackTableRenderState state, BlackjackTableState view, Vec3 cameraPos) {
        // Every panel field is reset first, so any early return below leaves the panel hidden,
        // with no stakes, totals or result.
        state.panelVisibility = 0F;
        state.stakeKinds = 0;
        state.playerTotal = -1;
        state.dealerTotal = -1;
        state.result = 0;
        List<BlackjackTableBlockEntity.Stake> wager = table.shownWager ();
        state.groupCount = table.groupCount ();
        state.groupSeconds = 0;
        state.groupProgress = 0F;
        long deadline = table.groupDeadline ();
        // A negative deadline means no group countdown is running.
        if (deadline >= 0L && table.getLevel () != null) {
            long remaining = Math.max (0L, deadline - table.getLevel ().getGameTime ());
            // Rounds ticks up to whole seconds: 21 ticks left gives 40 / 20 = 2, and 0 ticks gives
            // 0, which hides the countdown row.
            state.groupSeconds = (int) ((remaining + 19L) / 20L);
            state.groupProgress = DerbyPanelPresentation.progress (deadline, table.getLevel ().getGameTime (), 0F, 200);
        }
        // With no group, a panel is shown only while a round is active and a wager is shown.
        if (state.groupCount == 0 && (!view.isActive () || wager.isEmpty ())) {
            return;
        }
        BlockPos pos = table.getBlockPos ();
        // fade the panel in as the camera comes within range of it
        double[] panelCenter = state.baccarat
                ? BaccaratLayout.toBlock (32.0, 0.0, 12.0, state.facing.get2DDataValue ())
                : BlackjackLayout.toBlock (32.0, 0.0, 12.0, state.facing.get2DDataValue ());
        double distance = cameraPos.distanceTo (new Vec3 (pos.getX () + panelCenter[0], pos.getY () + 2.4, pos.getZ () + panelCenter[2]));
        // Fully shown within 7.5 blocks and hidden from 10 blocks; for example, 8.75 blocks gives
        // t = 0.5, and the smoothstep below leaves it at 0.5.
        float t = (float) Math.clamp ((10.0 - distance) / 2.5, 0.0, 1.0);
        state.panelVisibility = t * t * (3.0F - 2.0F * t);
        if (state.panelVisibility <= 0F) {
            return;
        }
        state.owner = table.ownerName ();
        if (state.groupCount > 0) {
            // the group panel carries no wagers, totals or results
            return;
        }
        // At most three stake kinds are shown, and stakeKinds ends as the count of filled slots.
        for (int slot = 0; slot < BlackjackTableRenderState.STAKES && slot < wager.size (); slot++) {
            ItemStack display = wager.get (slot).display ();
            state.stakeCounts[slot] = display.getCount ();
            state.stakeBlocks[slot] = CasinoBetIcons.drawnByFace (display);
            // The slot index doubles as the model seed, matching the reseed of ICON_RANDOM just
            // below.
            this.itemModels.updateForTopItem (state.stakeItems[slot], display, ItemDisplayContext.GUI, table.getLevel (), null, slot);
            ICON_RANDOM.setSeed (slot);
            // A null sprite here makes the panel draw the resolved item model instead of a flat
            // icon.
            state.stakeSprites[slot] = CasinoBetIcons.flatIcon (display, state.stakeItems[slot], ICON_RANDOM);
            state.stakeKinds = slot + 1;
        }
        // only the settled (dealt-in) cards count, and a card still flipping counts as hidden,
        // so the total never spoils the reveal
        List<Integer> player = new ArrayList<> ();
        List<Integer> dealer = new ArrayList<> ();
        for (BlackjackCardMotion.Card card : view.cards) {
            // Example: a card dealt at tick 100 first counts at tick 122, and if it flips at tick
            // 130 it adds -1 as its value until tick 140.
            if (state.now - card.dealtAt < 22.0) {
                continue;
            }
            int value = card.value;
            if (card.flipAt >= 0L && state.now - card.flipAt < 10.0) {
                value = BlackjackCards.HIDDEN;
            }
            (card.toDealer ? dealer : player).add (value);
        }
        // A side with no counted cards gets -1, which hides its total on the panel.
        state.playerTotal = player.isEmpty () ? -1 : state.baccarat ? BaccaratRules.total (player) : BlackjackCards.total (player);
        state.dealerTotal = dealer.isEmpty () ? -1 : state.baccarat ? BaccaratRules.total (dealer) : BlackjackCards.total (dealer);
        // show the result a few ticks after it is decided
        if (view.result != BlackjackRound.Result.NONE && state.now >= view.resultAt + 4L) {
            state.result = view.result.code;
        }
    }

    @Override
    public void submit (BlackjackTableRenderState state, PoseStack pose, SubmitNodeCollector output, CameraRenderState camera) {
        // Machine names are submitted before the pose is pushed, so the baccarat origin shift
        // below does not apply to them.
        CasinoMachineNames.submit (state, pose, output, camera);
        pose.pushPose ();
        // baccarat shifts the whole scene onto its own layout origin
        if (state.baccarat) {
            double[] anchor = BaccaratLayout.toBlock (24.0, 0.0, 24.0, state.facing.get2DDataValue ());
            pose.translate (anchor[0] - 0.5, 0.0, anchor[2] - 0.5);
        }
        // place the dealer at the standing spot, facing the betting seats
        pose.pushPose ();
        DealerPlacement.apply (pose, state.facing);
        // A false return from the EasyNpc renderer means it drew nothing, and the layered model is
        // drawn instead.
        if (!this.easyNpc.submit (state.easyNpcDealer, state.dealer, pose, output, state.dealerLight)) {
            // own submit order per texture so the layers stack in order
            layer (output, pose, state, BASE, 0, 0);
            layer (output, pose, state, TYPE, 1, 1);
            layer (output, pose, state, OUTFIT, 2, 2);
            layer (output, pose, state, BADGE, 3, 3);
            // The arms layer is submitted last with order 4 but uses layer step 0, the same offset
            // as the base layer.
            layer (output, pose, state, ARMS, 4, 0);
        }
        pose.popPose ();
        // Cards are drawn while any card is in the view or while the shuffle gesture plays, even
        // when no card is dealt.
        if (state.view != null && (!state.view.cards.isEmpty () || state.view.gesture == DealerPlayAnimation.Kind.SHUFFLE)) {
            cards (state, pose, output);
        }
        if (state.panelVisibility > 0F) {
            panel (state, pose, output, camera);
        }
        pose.popPose ();
    }

    /**
     * Submits one dealer layer: order fixes its place in the submit sequence, and step is handed
     * to LayerOffset to offset the pose for that layer.
     */
    private void layer (SubmitNodeCollector output, PoseStack pose, BlackjackTableRenderState state, Identifier texture, int order, int step) {
        output.order (order).submitModel (this.model, state.dealer, LayerOffset.of (pose, step),
                RenderTypes.entityCutout (texture), state.dealerLight, OverlayTexture.NO_OVERLAY, 0);
    }

    /**
     * Gathers every visible card quad, plus the shuffling deck, into one list and submits them as
     * a single custom geometry batch with the card texture.
     */
    private void cards (BlackjackTableRenderState state, PoseStack pose, SubmitNodeCollector output) {
        List<BlackjackCardGeometry.Quad> quads = new ArrayList<> ();
        // One pose object is reused for every card, so each card's quads are produced right after
        // its pose is computed and before the next card overwrites it.
        BlackjackCardMotion.Pose cardPose = new BlackjackCardMotion.Pose ();
        for (BlackjackCardMotion.Card card : state.view.cards) {
            BlackjackLayout.Slot slot = state.baccarat
                    ? BaccaratLayout.slot (card.toDealer, card.index)
                    : BlackjackLayout.slot (card.toDealer, card.spot, card.index);
            boolean visible = state.baccarat
                    ? BlackjackCardMotion.pose (card, slot, BaccaratLayout.SHOE, BaccaratLayout.COLLECTION, state.now, cardPose)
                    : BlackjackCardMotion.pose (card, slot, state.now, cardPose);
            if (!visible) {
                continue;
            }
            // baccarat cards are drawn slightly smaller
            if (state.baccarat) {
                cardPose.scale *= 0.86;
            }
            BlackjackCardGeometry.quads (cardPose, card.value, quads::add);
        }
        // while the shuffle gesture plays, draw the shuffling deck face down over the table
        if (state.view.gesture == DealerPlayAnimation.Kind.SHUFFLE) {
            List<BlackjackCardMotion.Pose> deck = new ArrayList<> ();
            // The deck is laid out from the time elapsed since the gesture started, and only poses
            // flagged visible are drawn.
            BlackjackCardMotion.shuffleDeck (state.now - state.view.gestureAt, deck);
            for (BlackjackCardMotion.Pose p : deck) {
                if (p.visible) {
                    // A value of HIDDEN is the face-down card used for the shuffling deck.
                    BlackjackCardGeometry.quads (p, BlackjackCards.HIDDEN, quads::add);
                }
            }
        }
        if (quads.isEmpty ()) {
            return;
        }
        // The number of quarter turns is read from the facing and used for both positions and
        // normals.
        int turns = state.facing.get2DDataValue ();
        int light = state.lightCoords;
        output.order (5).submitCustomGeometry (pose, RenderTypes.entityCutout (CARDS), (transform, vertices) -> {
            for (BlackjackCardGeometry.Quad quad : quads) {
                double nx = quad.normal[0], nz = quad.normal[2];
                // Each quarter turn maps (x, z) to (-z, x): a normal of (1, 0, 0) becomes (0, 0,
                // 1) after one turn and (-1, 0, 0) after two.
                for (int turn = 0; turn < turns; turn++) {
                    double rotatedX = -nz;
                    nz = nx;
                    nx = rotatedX;
                }
                for (int corner = 0; corner < 4; corner++) {
                    // Every corner goes through the blackjack layout transform, even for baccarat,
                    // whose origin was already shifted on the pose.
                    double[] w = BlackjackLayout.toBlock (quad.v[corner][0], quad.v[corner][1], quad.v[corner][2], turns);
                    vertices.addVertex (transform, (float) w[0], (float) w[1], (float) w[2])
                            .setColor (0xFFFFFFFF)
                            .setUv ((float) quad.uv[corner][0], (float) quad.uv[corner][1])
                            .setOverlay (OverlayTexture.NO_OVERLAY)
                            .setLight (light)
                            .setNormal (transform, (float) nx, (float) quad.normal[1], (float) nz);
                }
            }
        });
    }

    /**
     * Draws the personal panel: a header row of stake icons, an optional totals row and an
     * optional result row, centred on the panel point, turned to face the camera and scaled by its
     * visibility.
     */
    private void panel (BlackjackTableRenderState state, PoseStack pose, SubmitNodeCollector output, CameraRenderState camera) {
        if (state.groupCount > 0) {
            groupPanel (state, pose, output, camera);
            return;
        }
        boolean owned = !state.owner.isEmpty ();
        boolean resolved = state.result != 0;
        FormattedCharSequence youLine = state.playerTotal < 0 ? null : Component
                .translatable (state.baccarat ? "gui.roulettecasino.baccarat.punto" : "gui.roulettecasino.blackjack.you")
                .append (" " + state.playerTotal).getVisualOrderText ();
        // The dealer line needs a player total too, so dealer cards alone never show a totals row.
        FormattedCharSequence dealerLine = state.playerTotal < 0 || state.dealerTotal < 0 ? null : Component
                .translatable (state.baccarat ? "gui.roulettecasino.baccarat.banco" : "gui.roulettecasino.blackjack.dealer")
                .append (" " + state.dealerTotal).getVisualOrderText ();
        FormattedCharSequence resultLine = !resolved ? null : Component
                .translatable (state.result >= 9 ? "gui.roulettecasino.baccarat.result_" + state.result : "gui.roulettecasino.blackjack.result_" + state.result)
                .withStyle (ChatFormatting.BOLD).getVisualOrderText ();
        int width = 128;
        if (owned) {
            width = Math.max (width, this.measure.applyAsInt (Component.literal (state.owner).getVisualOrderText ()) + 30);
        }
        if (youLine != null) {
            width = Math.max (width, this.measure.applyAsInt (youLine) + (dealerLine == null ? 0 : this.measure.applyAsInt (dealerLine) + 8) + 10);
        }
        if (resultLine != null) {
            width = Math.max (width, this.measure.applyAsInt (resultLine) + 8);
        }
        // A 20-unit header plus 14 per extra row: with both totals and a result, the height is 48,
        // so top is -24, and a width of 128 gives left -64.
        int height = 20 + (state.playerTotal >= 0 ? 14 : 0) + (resolved ? 14 : 0);
        int left = -width / 2;
        int top = -height / 2;
        double[] panelCenter = BlackjackLayout.toBlock (32.0, 0.0, 12.0, state.facing.get2DDataValue ());
        // baccarat fades against its own layout's panel spot, blackjack against the panel centre
        double[] fade = state.baccarat
                ? BaccaratLayout.toBlock (32.0, 0.0, 12.0, state.facing.get2DDataValue ())
                : panelCenter;
        pose.pushPose ();
        // The panel sits 0.09 blocks lower when faint and rises to its height of 2.5 as it becomes
        // fully visible.
        pose.translate (panelCenter[0], 2.5 - 0.09 * (1.0F - state.panelVisibility), panelCenter[2]);
        pose.rotate (camera.orientation);
        float scale = 0.011F * state.panelVisibility;
        // The negative Y scale flips the panel so text coordinates grow downward; the scale also
        // shrinks the panel toward nothing as it fades.
        pose.scale (scale, -scale, scale);
        output = CasinoFloatingPanels.faded (output, state, camera, fade[0], 2.5 - 0.09 * (1.0F - state.panelVisibility), fade[2], width, height, scale);
        CasinoFloatingPanels.badge (state, pose, output, top, width, state.owner);
        background (output, pose, left - 3, top - 3, left + width + 3, top + height + 3, 0xF8A77A37);
        // Each one-unit Z step puts the next layer in front of the previous one, frame behind
        // inner fill behind rows behind contents.
        pose.translate (0F, 0F, 1F);
        background (output, pose, left - 2, top - 2, left + width + 2, top + height + 2, 0xF0224938);
        pose.translate (0F, 0F, 1F);
        // one header row spans the panel and centres each stake kind in its own cell
        int y = top;
        background (output, pose, left + 1, y, left + width - 1, y + 19, 0xB024302B);
        int cellWidth = (width - 2) / Math.max (1, state.stakeKinds);
        for (int slot = 0; slot < state.stakeKinds; slot++) {
            // Each cell centres 33 units of content (a 16-unit icon, gaps and count text); with
            // width 128 and three kinds, the cells are 42 wide and slot 0 starts at left + 1 + 4.
            int centerX = left + 1 + slot * cellWidth + (cellWidth - (16 + 1 + 4 + 12)) / 2;
            pose.pushPose ();
            pose.translate (0F, 0F, 1F);
            if (state.stakeSprites[slot] != null) {
                // a flat sprite icon drawn straight onto the panel
                icon (output, pose, state.stakeSprites[slot], centerX + 2, y + 2, centerX + 16, y + 16);
            } else {
                // a fully lit item model: blocks get the block-GUI tilt, other items face the viewer
                pose.pushPose ();
                pose.translate (centerX + 9.0, y + 9.5, 1.0);
                // The negative Y scale undoes the panel's flip, so the item model stands upright.
                pose.scale (14F, -14F, 14F);
                if (state.stakeBlocks[slot]) {
                    pose.rotate (BLOCK_GUI_INVERSE);
                    pose.scale (1.6F, 1.6F, 1.6F);
                } else {
                    CasinoBetIcons.inFrontOfPanel (pose);
                    CasinoBetIcons.fullLight (pose);
                }
                state.stakeItems[slot].submit (pose, output, FULL_LIGHT, OverlayTexture.NO_OVERLAY, 0);
                pose.popPose ();
            }
            // The count is drawn 19 units right of the cell start, just past the icon.
            FormattedCharSequence count = Component.literal ("\u00d7" + state.stakeCounts[slot]).getVisualOrderText ();
            output.submitText (pose, centerX + 19, y + 6, count, true, Font.DisplayMode.NORMAL, FULL_LIGHT, 0xFFFFFFFF, 0, 0);
            pose.popPose ();
        }
        y += 20;
        if (state.playerTotal >= 0) {
            background (output, pose, left + 1, y, left + width - 1, y + 13, 0xB024302B);
            pose.pushPose ();
            pose.translate (0F, 0F, 1F);
            // the player's total on the left, the dealer's on the right, both red once over 21
            output.submitText (pose, left + 5, y + 3, youLine, true, Font.DisplayMode.NORMAL, FULL_LIGHT,
                    state.playerTotal > 21 ? 0xFFE79882 : 0xFFF2CC72, 0, 0);
            if (dealerLine != null) {
                // The dealer total is right-aligned with a 5-unit margin.
                output.submitText (pose, left + width - 5 - this.measure.applyAsInt (dealerLine), y + 3, dealerLine, true,
                        Font.DisplayMode.NORMAL, FULL_LIGHT, state.dealerTotal > 21 ? 0xFFE79882 : 0xFFFFFFFF, 0, 0);
            }
            pose.popPose ();
            y += 14;
        }
        if (resolved) {
            background (output, pose, left + 1, y, left + width - 1, y + 13, 0xB024302B);
            pose.pushPose ();
            pose.translate (0F, 0F, 1F);
            // colour picked by result code
            output.submitText (pose, -this.measure.applyAsInt (resultLine) / 2F, y + 3, resultLine, true,
                    Font.DisplayMode.NORMAL, FULL_LIGHT, RESULT_COLORS[Math.min (state.result, RESULT_COLORS.length - 1)], 0, 0);
            pose.popPose ();
        }
        pose.popPose ();
    }

    /**
     * Draws the group panel: a people-count line with either a countdown bar or a status row below
     * it, sized to its text and faded toward the panel spot of its own variant's layout.
     */
    private void groupPanel (BlackjackTableRenderState state, PoseStack pose, SubmitNodeCollector output, CameraRenderState camera) {
        // The selected language is passed to choose the plural key for the people count.
        String lang = Minecraft.getInstance ().getLanguageManager ().getSelected ();
        FormattedCharSequence count = Component.translatable (
                DerbyPanelPresentation.peopleKey (state.groupCount, lang),
                state.groupCount).getVisualOrderText ();
        net.minecraft.network.chat.MutableComponent status = switch (state.view.phase) {
            case PLAYER_TURN, PLAYER_DRAW ->
                    Component.literal (state.owner);
            case DEALER_TURN ->
                    Component.translatable ("gui.roulettecasino.blackjack.status_4");
            case RESULT, CLEARING, DONE ->
                    Component.translatable ("gui.roulettecasino.blackjack.group_result");
            case DEALING ->
                    Component.translatable ("gui.roulettecasino.blackjack.status_1");
        };
        FormattedCharSequence statusText = status.getVisualOrderText ();
        boolean countdown = state.groupSeconds > 0;
        // during a player's turn the active player's head is drawn beside the status
        boolean showingPlay = state.view.phase == BlackjackRound.Phase.PLAYER_TURN
                || state.view.phase == BlackjackRound.Phase.PLAYER_DRAW;
        CasinoFloatingPanels.PlayerHead avatar = showingPlay ? state.panelPlayer : null;
        int textX = avatar == null ? 0 : 16;
        int statusWidth = this.measure.applyAsInt (statusText);
        // Width is at least 110, with 18 units of padding added to the wider of the count line and
        // the head-plus-status line.
        int width = Math.max (110, 18 + Math.max (this.measure.applyAsInt (count), textX + statusWidth));
        // During a countdown the status row is left out, so the panel is 19 units tall instead of
        // 34.
        int height = countdown ? 19 : 34;
        int left = -width / 2;
        int top = -height / 2;
        double[] panelCenter = BlackjackLayout.toBlock (32.0, 0.0, 12.0, state.facing.get2DDataValue ());
        double[] fade = state.baccarat
                ? BaccaratLayout.toBlock (32.0, 0.0, 12.0, state.facing.get2DDataValue ())
                : panelCenter;
        double fadeY = 2.5 - 0.09 * (1.0F - state.panelVisibility);
        pose.pushPose ();
        pose.translate (panelCenter[0], fadeY, panelCenter[2]);
        pose.rotate (camera.orientation);
        float scale = 0.011F * state.panelVisibility;
        pose.scale (scale, -scale, scale);
        output = CasinoFloatingPanels.faded (output, state, camera, fade[0], fadeY, fade[2], width, height, scale);
        if (countdown) {
            CasinoFloatingPanels.countdown (pose, output, top, state.groupSeconds, state.groupProgress, this.measure);
        }
        background (output, pose, left - 3, top - 3, left + width + 3, top + height + 3, 0xF8A77A37);
        pose.translate (0F, 0F, 1F);
        background (output, pose, left - 2, top - 2, left + width + 2, top + height + 2, 0xF0224938);
        pose.translate (0F, 0F, 1F);
        if (!countdown) {
            background (output, pose, left + 1, top + 16, left + width - 1, top + 32, 0xB024302B);
            // The head and the status text are centred as one unit, with the text shifted right by
            // the 16 units the head takes.
            float statusX = -(statusWidth + textX) / 2F;
            CasinoFloatingPanels.head (avatar, pose, output, statusX, top + 18, 12.0F);
            output.submitText (pose, statusX + textX, top + 20, statusText, true,
                    Font.DisplayMode.NORMAL, FULL_LIGHT, 0xFFFFFFFF, 0, 0);
        }
        // The count line is always drawn, centred near the top in the gold colour.
        output.submitText (pose, -this.measure.applyAsInt (count) / 2F, top + 5, count, true,
                Font.DisplayMode.NORMAL, FULL_LIGHT, 0xFFF2CC72, 0, 0);
        pose.popPose ();
    }

    private static void background (SubmitNodeCollector output, PoseStack pose, float x1, float y1, float x2, float y2, int color) {
        CasinoFloatingPanels.background (output, pose, x1, y1, x2, y2, color);
    }

    /**
     * Draws a sprite as one flat, fully lit quad over the given rectangle, sampling its own part
     * of the atlas with a text render type.
     */
    private static void icon (SubmitNodeCollector output, PoseStack pose, TextureAtlasSprite sprite, float x1, float y1, float x2, float y2) {
        float u0 = sprite.getU0 (), u1 = sprite.getU1 ();
        float v0 = sprite.getV0 (), v1 = sprite.getV1 ();
        output.submitCustomGeometry (pose, RenderTypes.text (sprite.atlasLocation ()), (transform, vertices) -> {
            // Corners run top-left, bottom-left, bottom-right, top-right, with U and V following
            // the same edges.
            iconVertex (vertices, transform, x1, y1, u0, v0);
            iconVertex (vertices, transform, x1, y2, u0, v1);
            iconVertex (vertices, transform, x2, y2, u1, v1);
            iconVertex (vertices, transform, x2, y1, u1, v0);
        });
    }

    private static void iconVertex (VertexConsumer vertices, PoseStack.Pose transform, float x, float y, float u, float v) {
        // Z is fixed at 1, just in front of the background the icon sits on.
        vertices.addVertex (transform, x, y, 1F).setColor (0xFFFFFFFF).setUv (u, v).setLight (FULL_LIGHT);
    }

    public int getViewDistance () {
        // Distance, in blocks, up to which the renderer asks to be drawn.
        return 64;
    }

    @Override
    public AABB getRenderBoundingBox (BlackjackTableBlockEntity machine) {
        // covers the table and its pads, -4..5 on x/z at every facing
        return new AABB (-4.0, -0.0625, -4.0, 5.0, 4.75, 5.0).move (machine.getBlockPos ());
    }

    public boolean shouldRenderOffScreen () {
        // The scene reaches past the table's own block, so it is still drawn when that block is
        // off screen.
        return true;
    }
}
