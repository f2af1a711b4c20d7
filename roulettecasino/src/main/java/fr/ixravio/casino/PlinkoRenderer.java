/*
 * Animates and draws a Plinko board and its floating bet panel from a per-frame snapshot.
 * extractRenderState reads the machine's facing, the game time plus partial tick and the current
 * drop plan. animate then fills the lamp, bulb, pocket and ball arrays of the render state, and
 * extractPanel fills the panel's counts, icons, landed marks and result. submit reads only that
 * state. It draws the board in a frame rotated by the facing: first an opaque self-lit pass, then
 * a ball pass, then a translucent glow pass only when some pocket glows. The camera-facing panel
 * is drawn last, only while the viewer is close enough for it to be visible.
 */
package fr.ixravio.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;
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

/// Renders the Plinko machine: pin lamps, marquee bulbs, the rims and glows of
/// lit pockets, the balls, and the floating stakes/result panel above it.
public final class PlinkoRenderer implements CasinoBlockEntityRenderer<PlinkoBlockEntity, PlinkoRenderState> {
	/**
	 * One texture sheet serves all three board passes: lamps and rims, balls, and pocket glows.
	 */
	private static final Identifier SHEET = Identifier.fromNamespaceAndPath("roulettecasino", "textures/entity/plinko.png");

	/**
	 * Light value given to lamps, bulbs, rims, glows and all panel text and icons, so none of them
	 * depend on world light; only the balls use the block's own light.
	 */
	private static final int FULL_LIGHT = 0xF000F0;
	/**
	 * Shared random that is reseeded with the slot index before each flatIcon call, so a slot
	 * picks the same icon every frame; the seed given here is always overwritten before use.
	 */
	private static final RandomSource ICON_RANDOM = RandomSource.create(0L);
	/// Undoes the GUI block rotation so block items face the panel.
	private static final Quaternionf BLOCK_GUI_INVERSE = new Quaternionf()
			.rotationXYZ((float) Math.toRadians(30.0), (float) Math.toRadians(225.0), 0.0f)
			.conjugate();

	/// Height of the floating panel above the block, in blocks.
	static final double PANEL_Y = 2.7;

	/**
	 * Panel width in text units is the largest of MIN_PANEL_W, stakes * CELL_W + 8 and, once
	 * decided, result width + 12. For example, three stakes give 146, while two give 100 and fall
	 * back to 116.
	 */
	private static final int CELL_W = 46;
	private static final int MIN_PANEL_W = 116;
	/**
	 * Packed colors for the panel layers, drawn back to front: outer frame, inner fill, header
	 * edge, header, row bands, then the title text.
	 */
	private static final int FRAME = -123241929;
	private static final int INSIDE = -266188488;
	private static final int HEADER_EDGE = -118897045;
	private static final int HEADER = -199929794;
	private static final int ROW = -1339805653;
	private static final int TITLE = -398143;

	/**
	 * Both arrays are indexed by state.kind.ordinal(), so each needs one entry per result kind, in
	 * the kind's declaration order. RESULT_COLOR tints the whole result line and RESULT_NUMBER
	 * tints only the multiplier inside it.
	 */
	private static final int[] RESULT_COLOR = {-1599358, -22016, -7811194, -865166, -22016};
	private static final int[] RESULT_NUMBER = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFF55};
	/**
	 * Multiplier colors picked by pocketColor from the landed value's thresholds.
	 */
	private static final int POCKET_GOLD = -22016;
	private static final int POCKET_GREEN = -7811194;
	private static final int POCKET_RED = -1599358;

	/// Peak alpha of a pocket's glow wash.
	private static final double GLOW_ALPHA = 0.38;

	/**
	 * Resolves each staked slot's item model into state.items during extraction, so submit can
	 * draw it without the stack.
	 */
	private final ItemModelResolver itemModels;
	/**
	 * Font width kept as a function, so panel layout can measure text without holding the font.
	 */
	private final ToIntFunction<FormattedCharSequence> measure;

	public PlinkoRenderer(BlockEntityRendererProvider.Context context) {
		this.itemModels = context.itemModelResolver();
		this.measure = context.font()::width;
	}

	@Override
	public PlinkoRenderState createRenderState() {
		return new PlinkoRenderState();
	}

	@Override
	public void extractRenderState(PlinkoBlockEntity machine, PlinkoRenderState state, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breaking) {
		// Base extraction runs first, then the Plinko-specific fields are filled on top of it.
		CasinoBlockEntityRenderer.super.extractRenderState(machine, state, partialTick, cameraPos, breaking);
		state.facing = machine.getBlockState().getValue(PlinkoBlock.FACING);

		Level level = machine.getLevel();
		// Time is in ticks including the partial tick, so lights move smoothly between ticks;
		// without a level it stays 0 and the idle pattern holds still.
		double time = level == null ? 0.0 : (double) level.getGameTime() + partialTick;
		// Elapsed is negative before the drop's start tick, which animate and landed both treat as
		// no drop.
		double elapsed = time - machine.start();
		PlinkoDrop.Plan plan = machine.plan();

		// animate fills the board arrays and extractPanel fills the panel fields; the two write
		// disjoint parts of the state.
		animate(plan, elapsed, time, state);
		extractPanel(machine, plan, elapsed, state, cameraPos);
	}

	/// Smoothstep of `t` clamped to 0..1.
	private static double smooth(double t) {
		// Example: t = 0.5 gives 0.25 * 2 = 0.5, and t = 0.25 gives 0.0625 * 2.5 = 0.15625; values
		// outside 0..1 pin to 0 or 1.
		double x = Math.max(0.0, Math.min(1.0, t));
		return x * x * (3.0 - 2.0 * x);
	}

	/// Fills the lamps, bulbs, pocket glows and ball positions. An idle machine
	/// shows the idle light pattern and one ball in the chute; during a drop the
	/// plan's lights blend in from the idle ones, and blend back after its end.
	static void animate(PlinkoDrop.Plan plan, double elapsed, double time, PlinkoRenderState state) {
		int count = 0;
		// Idle covers three cases: no plan, a drop not yet started, or a drop past endTick +
		// RETURN, when the blend back to the idle lights is over.
		boolean idle = plan == null || elapsed < 0 || elapsed >= plan.endTick() + PlinkoLights.RETURN;

		if (idle) {
			for (int p = 0; p < PlinkoGame.PIN_COUNT; p++) {
				state.lamps[p] = (float) PlinkoLights.lamp(p, time);
			}
			for (int b = 0; b < PlinkoLights.BULBS; b++) {
				state.bulbs[b] = (float) PlinkoLights.bulb(b, time);
			}
			// Idle pockets are zeroed, so neither rims nor glows are drawn.
			Arrays.fill(state.pockets, 0.0f);
			// Balls are stored as x, y pairs, so the lone chute ball takes indices 0 and 1.
			state.balls[0] = (float) PlinkoGame.CHUTE_X;
			state.balls[1] = (float) PlinkoGame.CHUTE_Y;
			state.ballCount = 1;

			return;
		}

		// since counts ticks after the plan ends and drives both the light hand-back and the
		// pocket fade.
		boolean over = elapsed >= plan.endTick();
		double since = elapsed - plan.endTick();
		// During the drop, each lamp goes from the idle pattern to the plan's wave through
		// PlinkoLights.into, timed by ticks since start. After the drop, PlinkoLights.back returns
		// it to the idle pattern, timed by ticks since end. Bulbs follow the same rule.
		for (int p = 0; p < PlinkoGame.PIN_COUNT; p++) {
			double wave = plan.lamp(p, elapsed);
			double dome = PlinkoLights.lamp(p, time);
			state.lamps[p] = (float) (over ? PlinkoLights.back(wave, dome, since) : PlinkoLights.into(dome, wave, elapsed));
		}
		for (int b = 0; b < PlinkoLights.BULBS; b++) {
			double wave = plan.bulb(b, elapsed);
			double dome = PlinkoLights.bulb(b, time);
			state.bulbs[b] = (float) (over ? PlinkoLights.back(wave, dome, since) : PlinkoLights.into(dome, wave, elapsed));
		}
		// Fade example: 7 ticks after the end, smooth(0.5) = 0.5 halves the bloom, and from 14
		// ticks on the pocket is dark.
		for (int k = 0; k < PlinkoGame.POCKETS; k++) {
			double bloom = plan.pocket(k, elapsed);
			// After the drop a pocket fades to dark rather than to the idle lights.
			state.pockets[k] = (float) (over ? bloom * (1.0 - smooth(since / 14.0)) : bloom);
		}
		// Visible balls are packed without gaps, so count is both the next pair index and the
		// final ball count. state.balls must hold a pair for every ball in the plan plus one more
		// for the chute.
		for (int b = 0; b < plan.ballCount(); b++) {
			PlinkoDrop.Ball ball = plan.ball(b);
			if (ball.visible(elapsed)) {
				double[] at = ball.position(elapsed);
				state.balls[2 * count] = (float) at[0];
				state.balls[2 * count + 1] = (float) at[1];
				count++;
			}
		}
		// A ball waiting in the chute.
		if (plan.chuteFull(elapsed)) {
			state.balls[2 * count] = (float) PlinkoGame.CHUTE_X;
			state.balls[2 * count + 1] = (float) PlinkoGame.CHUTE_Y;
			count++;
		}
		state.ballCount = count;
	}

	private void extractPanel(PlinkoBlockEntity machine, PlinkoDrop.Plan plan, double elapsed, PlinkoRenderState state, Vec3 cameraPos) {
		// Distance from the camera to the panel's centre, PANEL_Y blocks above the block's centre.
		double distance = cameraPos.distanceTo(new Vec3(machine.getBlockPos().getX() + 0.5, machine.getBlockPos().getY() + PANEL_Y, machine.getBlockPos().getZ() + 0.5));
		// Visibility is 1 within 7.5 blocks and 0 from 10 blocks on, smoothstepped between. For
		// example, 8.75 blocks gives 0.5, and the smoothstep of 0.5 is also 0.5.
		float approach = (float) Math.clamp((10.0 - distance) / 2.5, 0.0, 1.0);
		state.panelVisibility = approach * approach * (3.0f - 2.0f * approach);
		// Counts are stored for every slot; the panel uses a zero count to skip a slot.
		for (int i = 0; i < PlinkoBlockEntity.SLOTS; i++) {
			ItemStack stack = machine.displayedBet(i);
			state.counts[i] = stack.getCount();

			// Empty slots and a hidden panel skip model and icon work. Those slots keep last
			// frame's icon data, which panel never reads, since it skips zero counts and is not
			// drawn at zero visibility.
			if (!stack.isEmpty() && !(state.panelVisibility <= 0.0f)) {
				state.blockIcons[i] = CasinoBetIcons.drawnByFace(stack);
				itemModels.updateForTopItem(state.items[i], stack, ItemDisplayContext.GUI, machine.getLevel(), null, i);
				// Same seed for a slot every frame.
				ICON_RANDOM.setSeed(i);
				state.iconSprites[i] = CasinoBetIcons.flatIcon(stack, state.items[i], ICON_RANDOM);
			}
		}
		// slotOf maps each ball index to the bet slot whose mark it sets.
		landed(plan, elapsed, machine::slotOf, state);
		state.kind = machine.resultKind();
	}

	/// Which marks to draw: a bet is marked the moment its ball reaches its
	/// pocket, and the result shows from the plan's result tick on.
	static void landed(PlinkoDrop.Plan plan, double elapsed, IntUnaryOperator slotOf, PlinkoRenderState state) {
		// Marks are rebuilt every frame; -1 means that slot shows no multiplier.
		Arrays.fill(state.landed, -1);
		state.resultShown = false;
		state.bestQuarters = 0;

		if (plan == null || elapsed < 0) {
			return;
		}

		for (int b = 0; b < plan.ballCount(); b++) {
			// When several balls map to one slot, the higher ball index wins, because its write
			// comes last. Each slotOf result must be a valid index into state.landed.
			if (elapsed >= plan.ball(b).landTick()) {
				state.landed[slotOf.applyAsInt(b)] = PlinkoGame.quarters(plan.ball(b).pocket());
			}
		}

		// bestQuarters is stored for any running plan, but resultText is only used once
		// resultShown is true.
		state.resultShown = elapsed >= plan.resultTick();
		state.bestQuarters = plan.bestQuarters();
	}

	@Override
	public void submit(PlinkoRenderState state, PoseStack pose, SubmitNodeCollector output, CameraRenderState camera) {
		// Machine names are submitted before the board's pose changes, so they are not rotated by
		// the facing.
		CasinoMachineNames.submit(state, pose, output, camera);

		pose.pushPose();
		// Rotates about the block's centre by a quarter turn per facing step, then moves the
		// origin to the board's corner. From there, vertex divides pixel coordinates by 16 into
		// block units.
		pose.translate(0.5, 0.0, 0.5);
		pose.rotate(new Quaternionf().rotationY((float) (-state.facing.get2DDataValue() * Math.PI / 2.0)));
		pose.translate(-1.5, -1.0, -0.5);

		// Opaque passes use order 1 and the glow pass uses order 2, so the translucent glows come
		// after the board they overlay.
		output.order(1).submitCustomGeometry(pose, RenderTypes.entityCutout(SHEET), (transform, vertices) -> lights(vertices, transform, state));

		// Balls use the block's sampled light, unlike the full-bright lamp pass.
		int light = state.lightCoords;
		if (state.ballCount > 0) {
			output.order(1).submitCustomGeometry(pose, RenderTypes.entityCutout(SHEET), (transform, vertices) -> balls(vertices, transform, state, light));
		}

		boolean glowing = false;
		for (float p : state.pockets) {
			// Same test as glows, so the pass is only submitted when it draws something.
			glowing |= glowAlpha(p) > 0;
		}
		if (glowing) {
			output.order(2).submitCustomGeometry(pose, RenderTypes.entityTranslucent(SHEET), (transform, vertices) -> glows(vertices, transform, state));
		}

		pose.popPose();

		// Drawn after popping the board's rotation, because the panel turns toward the camera
		// instead.
		if (state.panelVisibility > 0.0f) {
			panel(state, pose, output, camera);
		}
	}

	/// Self-lit pass: pin lamps, marquee bulbs and the rims of lit pockets, all
	/// at [FULL_LIGHT].
	static void lights(VertexConsumer vertices, PoseStack.Pose transform, PlinkoRenderState state) {
		// PINS holds x, y pairs, so pin p reads indices 2p and 2p + 1; lamps sit at depth 13.5
		// pixels and bulbs at 11.5.
		float[] lamp = PlinkoRenderGeometry.lamp();
		for (int p = 0; p < PlinkoGame.PIN_COUNT; p++) {
			quads(vertices, transform, lamp, PlinkoRenderGeometry.PINS[2 * p], PlinkoRenderGeometry.PINS[2 * p + 1], 13.5, lampTint(state.lamps[p]), FULL_LIGHT, true);
		}

		float[] bulb = PlinkoRenderGeometry.bulb();
		for (int b = 0; b < PlinkoLights.BULBS; b++) {
			quads(vertices, transform, bulb, PlinkoRenderGeometry.BULBS[2 * b], PlinkoRenderGeometry.BULBS[2 * b + 1], 11.5, lampTint(state.bulbs[b]), FULL_LIGHT, true);
		}

		// Pocket rims, brightened with the pocket's glow.
		float[] uv = PlinkoRenderGeometry.RIM_UV;
		// Each rim is a 3.5 by 3 pixel frame of 0.25-pixel strips around the pocket centre. Its
		// depth is 0.02 pixels beyond the glow quad's 14.0925.
		double half = 1.75;
		double z = 14.1125;
		double bottom = 11.0;
		double top = 14.0;
		double span = 0.25;
		for (int p = 0; p < PlinkoGame.POCKETS; p++) {
			// Tint example: a pocket at 0.5 gives gray(0.725), so 184.875 rounds to 185; a pocket
			// at 1 gives full white.
			if (state.pockets[p] <= 0.01f) {
				continue;
			}
			double x = PlinkoGame.pocketX(p);
			int tint = gray(0.45 + 0.55 * state.pockets[p]);
			// The side strips run the full height, and the top and bottom strips fit between them,
			// so no corner is covered twice.
			flat(vertices, transform, x - half, bottom, x - half + span, top, z, uv, tint);
			flat(vertices, transform, x + half - span, bottom, x + half, top, z, uv, tint);
			flat(vertices, transform, x - half + span, top - span, x + half - span, top, z, uv, tint);
			flat(vertices, transform, x - half + span, bottom, x + half - span, bottom + span, z, uv, tint);
		}
	}

	/// The balls, lit by the block's own light and using their model normals.
	static void balls(VertexConsumer vertices, PoseStack.Pose transform, PlinkoRenderState state, int light) {
		float[] ball = PlinkoRenderGeometry.ball();
		for (int b = 0; b < state.ballCount; b++) {
			// Balls are untinted at depth 12 and keep their model normals, so world lighting
			// shades them.
			quads(vertices, transform, ball, state.balls[2 * b], state.balls[2 * b + 1], 12.0, 0xFFFFFFFF, light, false);
		}
	}

	/// Alpha of a pocket's glow: zero up to 0.45 brightness, rising to the peak
	/// [GLOW_ALPHA] at full brightness.
	static int glowAlpha(float p) {
		// Example: p = 0.725 gives wash 0.5 and alpha round(0.38 * 255 * 0.5) = 48; at p = 1 the
		// alpha is 97.
		double wash = Math.max(0.0, Math.min(1.0, (p - 0.45) / 0.55));

		return (int) Math.round(GLOW_ALPHA * 255.0 * wash);
	}

	/// Translucent glow over each lit pocket.
	static void glows(VertexConsumer vertices, PoseStack.Pose transform, PlinkoRenderState state) {
		float[] uv = PlinkoRenderGeometry.GLOW_UV;
		double half = 1.75;
		double z = 14.0925;

		for (int p = 0; p < PlinkoGame.POCKETS; p++) {
			int alpha = glowAlpha(state.pockets[p]);
			if (alpha <= 0) {
				continue;
			}
			double x = PlinkoGame.pocketX(p);
			// White RGB with the computed alpha in the top byte; the quad covers the pocket from y
			// 11 to 14.
			flat(vertices, transform, x - half, 11.0, x + half, 14.0, z, uv, 0x00FFFFFF | (alpha << 24));
		}
	}

	/// Lamp color: dim amber at 0, white at full brightness.
	static int lampTint(double brightness) {
		// Example: brightness 0.5 gives r = 212, g = 186 and b = 161; inputs outside 0..1 are
		// clamped first.
		double t = Math.max(0.0, Math.min(1.0, brightness));
		int r = (int) Math.round(255.0 * (0.66 + 0.34 * t));
		int g = (int) Math.round(255.0 * (0.46 + 0.54 * t));
		int b = (int) Math.round(255.0 * (0.26 + 0.74 * t));

		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	/// Opaque gray at the given brightness.
	private static int gray(double brightness) {
		int g = (int) Math.round(255.0 * Math.max(0.0, Math.min(1.0, brightness)));
		return 0xFF000000 | g << 16 | g << 8 | g;
	}

	/// A full-bright rectangle at depth `z` with a +Y normal, textured from the
	/// region `uv` = [u0, v0, u1, v1].
	private static void flat(VertexConsumer vertices, PoseStack.Pose transform, double x0, double y0, double x1, double y1, double z, float[] uv, int tint) {
		// Corners go top-left, bottom-left, bottom-right, top-right, with v0 at the top edge y1.
		vertex(vertices, transform, x0, y1, z, uv[0], uv[1], tint, FULL_LIGHT, 0.0f, 1.0f, 0.0f);
		vertex(vertices, transform, x0, y0, z, uv[0], uv[3], tint, FULL_LIGHT, 0.0f, 1.0f, 0.0f);
		vertex(vertices, transform, x1, y0, z, uv[2], uv[3], tint, FULL_LIGHT, 0.0f, 1.0f, 0.0f);
		vertex(vertices, transform, x1, y1, z, uv[2], uv[1], tint, FULL_LIGHT, 0.0f, 1.0f, 0.0f);
	}

	/// Packed quads of 23 floats each: four `[x, y, z, u, v]` vertices followed
	/// by the face normal, drawn at the given offset in pixels. `selfLit`
	/// replaces the normal with +Y.
	private static void quads(VertexConsumer vertices, PoseStack.Pose transform, float[] data, double x, double y, double z, int tint, int light, boolean selfLit) {
		// Stride 23 is four vertices of 5 floats plus a 3-float normal; trailing floats short of a
		// full quad are ignored.
		int stride = 23;
		for (int q = 0; q + stride <= data.length; q += stride) {
			float nx = selfLit ? 0.0f : data[q + 20];
			float ny = selfLit ? 1.0f : data[q + 21];
			float nz = selfLit ? 0.0f : data[q + 22];

			for (int v = 0; v < 4; v++) {
				int o = q + v * 5;
				vertex(vertices, transform, x + data[o], y + data[o + 1], z + data[o + 2], data[o + 3], data[o + 4], tint, light, nx, ny, nz);
			}
		}
	}

	private static void vertex(VertexConsumer vertices, PoseStack.Pose transform, double x, double y, double z, float u, float v, int color, int light, float nx, float ny, float nz) {
		// Geometry is authored in pixels, so each coordinate is divided by 16 into block units.
		vertices.addVertex(transform, (float) (x / 16.0), (float) (y / 16.0), (float) (z / 16.0))
				.setColor(color)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light)
				.setNormal(transform, nx, ny, nz);
	}

	private void panel(PlinkoRenderState state, PoseStack pose, SubmitNodeCollector output, CameraRenderState camera) {
		// Counts the staked slots and checks whether any of them has a landed mark; with no stakes
		// the panel is not drawn.
		int stakes = 0;
		boolean anyLanded = false;
		for (int i = 0; i < PlinkoBlockEntity.SLOTS; i++) {
			if (state.counts[i] != 0) {
				stakes++;
				anyLanded |= state.landed[i] >= 0;
			}
		}
		if (stakes == 0) {
			return;
		}

		boolean decided = state.resultShown;
		int width = Math.max(Math.max(MIN_PANEL_W, stakes * CELL_W + 8), decided ? textWidth(resultText(state).getVisualOrderText()) + 12 : 0);
		// Height is 39 for the header and stake row, plus 16 for the pocket row and 18 for the
		// result row. With all three rows it is 73.
		int height = 39 + (anyLanded ? 16 : 0) + (decided ? 18 : 0);
		int left = -width / 2;
		int top = -height / 2;
		pose.pushPose();
		// As visibility falls, the panel sinks by up to 0.09 blocks and shrinks toward zero scale.
		pose.translate(0.5, PANEL_Y - 0.09 * (1.0f - state.panelVisibility), 0.5);
		pose.rotate(camera.orientation);
		float scale = 0.011f * state.panelVisibility;
		// The negative Y scale flips to text-style downward Y; one panel unit is 0.011 blocks at
		// full visibility.
		pose.scale(scale, -scale, scale);
		// From here on, every submission goes through the faded collector returned for this panel.
		output = CasinoFloatingPanels.faded(output, state, camera, 0.5, PANEL_Y - 0.09 * (1.0f - state.panelVisibility), 0.5, width, height, scale);
		CasinoFloatingPanels.badge(state, pose, output, top, width);
		background(output, pose, left - 3, top - 3, left + width + 3, top + height + 3, FRAME);
		// Each later layer moves 1 unit along z, so it sits in front of the one before it.
		pose.translate(0.0, 0.0, 1.0);
		background(output, pose, left - 2, top - 2, left + width + 2, top + height + 2, INSIDE);
		pose.translate(0.0, 0.0, 1.0);
		background(output, pose, left + 1, top + 1, left + width - 1, top + 17, HEADER_EDGE);
		// Header offsets are popped afterward, so the rows go back to the header edge's depth.
		pose.pushPose();
		pose.translate(0.0, 0.0, 1.0);
		background(output, pose, left + 2, top + 2, left + width - 2, top + 16, HEADER);
		pose.translate(0.0, 0.0, 1.0);
		FormattedCharSequence title = Component.translatable("gui.roulettecasino.plinko.panel_title").getVisualOrderText();
		output.submitText(pose, -textWidth(title) / 2.0f, top + 5, title, true, Font.DisplayMode.NORMAL, FULL_LIGHT, TITLE, 0, 0);
		pose.popPose();

		int rowTop = top + 19;
		background(output, pose, left + 3, rowTop, left + width - 3, rowTop + 18, ROW);
		int pocketTop = rowTop + 20;
		if (anyLanded) {
			background(output, pose, left + 3, pocketTop, left + width - 3, pocketTop + 14, ROW);
		}

		// Cells are centred on the panel. For example, two stakes give cellLeft = -46, so the
		// cells start at -46 and 0.
		int cellLeft = -(stakes * CELL_W) / 2;
		int cell = 0;
		for (int i = 0; i < PlinkoBlockEntity.SLOTS; i++) {
			if (state.counts[i] == 0) {
				continue;
			}

			int x = cellLeft + cell++ * CELL_W;
			pose.pushPose();
			pose.translate(0.0, 0.0, 1.0);

			// A flat sprite icon is preferred when one exists; otherwise the resolved item model
			// is drawn.
			if (state.iconSprites[i] != null) {
				spriteIcon(output, pose, state.iconSprites[i], x + 4, rowTop + 2, x + 18, rowTop + 16);
			} else {
				pose.pushPose();
				// Centres the model in the cell's 14-unit icon area; the -14 Y scale undoes the
				// panel's flipped Y axis.
				pose.translate(x + 11.0, rowTop + 9.5, 1.0);
				pose.scale(14.0f, -14.0f, 14.0f);
				// Block models undo the GUI rotation so they face the panel.
				if (state.blockIcons[i]) {
					pose.rotate(BLOCK_GUI_INVERSE);
					pose.scale(1.6f, 1.6f, 1.6f);
				} else {
					CasinoBetIcons.inFrontOfPanel(pose);
					CasinoBetIcons.fullLight(pose);
				}
				state.items[i].submit(pose, output, FULL_LIGHT, OverlayTexture.NO_OVERLAY, 0);
				pose.popPose();
			}

			FormattedCharSequence count = Component.literal("×" + state.counts[i]).getVisualOrderText();
			output.submitText(pose, x + 21, rowTop + 5, count, true, Font.DisplayMode.NORMAL, FULL_LIGHT, 0xFFFFFFFF, 0, 0);

			if (state.landed[i] >= 0) {
				// The multiplier is centred in the cell on the pocket row and colored by its
				// landed value.
				FormattedCharSequence odds = Component.translatable(PlinkoGame.multiplierKey(state.landed[i])).withStyle(ChatFormatting.BOLD).getVisualOrderText();
				output.submitText(pose, x + CELL_W / 2.0f - textWidth(odds) / 2.0f, pocketTop + 3, odds, true, Font.DisplayMode.NORMAL, FULL_LIGHT, pocketColor(state.landed[i]), 0, 0);
			}
			pose.popPose();
		}

		if (decided) {
			// The result row sits below the pocket row when there is one; otherwise it takes that
			// row's place at rowTop + 20.
			int resultTop = pocketTop + (anyLanded ? 16 : 0);
			background(output, pose, left + 1, resultTop, left + width - 1, resultTop + 15, ROW);
			pose.pushPose();
			pose.translate(0.0, 0.0, 1.0);
			FormattedCharSequence result = resultText(state).getVisualOrderText();

			output.submitText(pose, -textWidth(result) / 2.0f, resultTop + 4, result, true, Font.DisplayMode.NORMAL, FULL_LIGHT, RESULT_COLOR[state.kind.ordinal()], 0, 0);
			pose.popPose();
		}

		pose.popPose();
	}

	static int pocketColor(int quarters) {
		// Example: 32 or more is gold, 8 to 31 is green (so 12 is green), and anything lower is
		// red.
		return quarters >= 32 ? POCKET_GOLD : quarters >= 8 ? POCKET_GREEN : POCKET_RED;
	}

	static Component resultText(PlinkoRenderState state) {
		String key = switch (state.kind) {
			case NONE -> "gui.roulettecasino.slot.result_lose";
			case PARTIAL -> "gui.roulettecasino.plinko.result_partial";
			case WIN -> "gui.roulettecasino.plinko.result_win";
			case BIG -> "gui.roulettecasino.plinko.result_big";
			case JACKPOT -> "gui.roulettecasino.plinko.result_jackpot";
		};
		// The kind's key takes the best multiplier as its argument, with only that number
		// recolored; the whole line is bold.
		Component odds = Component.translatable(PlinkoGame.multiplierKey(state.bestQuarters)).withColor(RESULT_NUMBER[state.kind.ordinal()]);
		return Component.translatable(key, odds).copy().withStyle(ChatFormatting.BOLD);
	}

	private int textWidth(FormattedCharSequence text) {
		return measure.applyAsInt(text);
	}

	private static void background(SubmitNodeCollector output, PoseStack pose, float x1, float y1, float x2, float y2, int color) {
		CasinoFloatingPanels.background(output, pose, x1, y1, x2, y2, color);
	}

	private static void spriteIcon(SubmitNodeCollector output, PoseStack pose, TextureAtlasSprite sprite, float x1, float y1, float x2, float y2) {
		// A text-style quad textured from the sprite's atlas region, with corners going top-left,
		// bottom-left, bottom-right, top-right.
		output.submitCustomGeometry(pose, RenderTypes.text(sprite.atlasLocation()), (transform, vertices) -> {
			iconVertex(vertices, transform, x1, y1, sprite.getU0(), sprite.getV0());
			iconVertex(vertices, transform, x1, y2, sprite.getU0(), sprite.getV1());
			iconVertex(vertices, transform, x2, y2, sprite.getU1(), sprite.getV1());
			iconVertex(vertices, transform, x2, y1, sprite.getU1(), sprite.getV0());
		});
	}

	private static void iconVertex(VertexConsumer vertices, PoseStack.Pose transform, float x, float y, float u, float v) {
		// Icons sit 1 unit in front of the cell layer, at full light and untinted.
		vertices.addVertex(transform, x, y, 1.0f).setColor(0xFFFFFFFF).setUv(u, v).setLight(FULL_LIGHT);
	}

	public int getViewDistance() {
		// The board and panel draw from up to 64 blocks away, while the panel itself only appears
		// within 10.
		return 64;
	}

	/// Covers the board and the floating panel above it.
	@Override
	public AABB getRenderBoundingBox(PlinkoBlockEntity machine) {
		// The box reaches 2.5 blocks past the block on each horizontal side, so it covers the
		// board whichever way it faces. It runs from just below the block to 4.5 blocks up, above
		// the panel at PANEL_Y.
		return new AABB(-2.5, -17.0 / 16.0, -2.5, 3.5, 4.5, 3.5).move(machine.getBlockPos());
	}

	public boolean shouldRenderOffScreen() {
		// The board and panel reach well past the block, so they are drawn even when the block
		// itself would be culled.
		return true;
	}
}
