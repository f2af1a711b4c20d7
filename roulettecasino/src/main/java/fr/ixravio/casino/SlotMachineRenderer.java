/*
 * Draws a slot machine block entity in two steps. extractRenderState copies the machine's spin
 * plan, last stops, light clocks and displayed bets into a SlotMachineRenderState. submit then
 * draws only from that state. While a plan exists and the level is loaded, the reel turns, reel
 * speeds, lever angle, lamp, bulbs and drum flash are sampled at the ticks elapsed since the spin
 * started; otherwise the reels rest on their stops under idle lighting. World geometry is given in
 * block pixels and rotated to the block's facing, while a camera-facing panel shows the bets and,
 * from the result tick on, the symbols and the result line.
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

/**
 * Draws the slot machine's moving parts — the drums, the lamp and bulbs, the
 * lever — and the floating bet and result panel above it.
 */
public final class SlotMachineRenderer implements
		CasinoBlockEntityRenderer<SlotMachineBlockEntity, SlotMachineRenderState> {

	/**
	 * One texture sheet feeds the drums, lamp, bulbs, lever and panel symbol icons; drums() turns
	 * its pixel coordinates into UVs by dividing u by 512 and v by 1056.
	 */
	private static final Identifier SHEET = Identifier.fromNamespaceAndPath("roulettecasino",
			"textures/entity/slot_machine.png");
	/**
	 * Packed light given to the drums, lights and panel so they ignore world light; only the lever
	 * uses the state's own light.
	 */
	private static final int FULL_LIGHT = 15728880;

	/** Upward normal used for self-lit geometry. */
	private static final float[] LIT = {0, 1, 0};
	/** Fixed-seed random for picking bet icons. */
	private static final RandomSource ICON_RANDOM = RandomSource.create(0L);
	/** The GUI tilt of block items, undone. */
	private static final Quaternionf BLOCK_GUI_INVERSE =
		new Quaternionf().rotationXYZ((float) Math.toRadians(30), (float) Math.toRadians(225), 0f).conjugate();

	/** Height of the floating panel above the block's bottom face. */
	static final double PANEL_Y = 3.3;

	/** Width of one bet cell. */
	private static final int CELL_W = 46;
	/** Panel colours. */
	private static final int FRAME = -123241929;
	private static final int INSIDE = -266188488;
	private static final int HEADER_EDGE = -118897045;
	private static final int HEADER = -199929794;
	private static final int ROW = -1339805653;
	private static final int TITLE = -398143;
	/** Result line colour, by result kind. */
	private static final int[] RESULT_COLOR = {-1599358, -865166, -7811194, -5906485, -22016};
	/** Multiplier colour, by result kind. */
	private static final int[] RESULT_NUMBER = {0xFFFFFF, 0xFFFFFF, 0xFFFF55, 0xFFFF55, 0xFFFFFF};
	/** Narrowest panel width. */
	private static final int MIN_PANEL_W = 116;

	/**
	 * Used by extractPanel to fill state.items with the GUI item models that the panel draws when
	 * a bet has no flat sprite.
	 */
	private final ItemModelResolver itemModels;
	/**
	 * Font width function captured once; it sizes the panel to the result text and centres the
	 * title and result line.
	 */
	private final ToIntFunction<FormattedCharSequence> measure;

	public SlotMachineRenderer(BlockEntityRendererProvider.Context context) {
		itemModels = context.itemModelResolver();
		measure = context.font()::width;
	}

	@Override
	public SlotMachineRenderState createRenderState() {
		return new SlotMachineRenderState();
	}

	@Override
	public void extractRenderState(SlotMachineBlockEntity machine, SlotMachineRenderState state,
			float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breaking) {
		CasinoBlockEntityRenderer.super.extractRenderState(machine, state, partialTick, cameraPos, breaking);
		state.facing = machine.getBlockState().getValue(SlotMachineBlock.FACING);

		Level level = machine.getLevel();
		SlotMachineSpin.Plan plan = machine.plan();
		// Game time plus partial tick, or 0 with no level, so the idle clock always gets an input.
		double now = level == null ? 0.0 : (double) level.getGameTime() + partialTick;
		double idle = CasinoIdleLights.clock(now, machine.getBlockPos().getX(), machine.getBlockPos().getY(),
			machine.getBlockPos().getZ());
		int[] stops = machine.stops();
		// Ticks since the spin began, including the partial tick: game time 1000, partial 0.5 and
		// spinStart 990 give t = 10.5.
		double t = plan != null && level != null
			? (double) level.getGameTime() + partialTick - machine.spinStart() : 0.0;

		for (int r = 0; r < SlotMachineGame.REELS; r++) {
			if (plan != null && level != null) {
				state.turn[r] = plan.turn(r, t);
				state.speed[r] = plan.speed(r, t);
			} else {
				// Resting on the last stops.
				state.turn[r] = stops[r];
				state.speed[r] = 0;
			}
		}

		if (plan != null && level != null) {
			state.lever = plan.lever(t);
			// afterGame gets the plan's lamp value, the idle beacon value and how far t is past
			// the plan's end, which is negative while the spin runs (t 10.5 with endTick 40 gives
			// -29.5).
			state.lamp = (float) CasinoIdleLights.afterGame(plan.lamp(t), CasinoIdleLights.beacon(idle),
				t - plan.endTick());
			state.drumBrightness = (float) plan.flash(t);
			for (int b = 0; b < SlotMachineSpin.BULBS; b++) {
				state.bulbs[b] = (float) CasinoIdleLights.afterGame(plan.bulb(b, t),
					CasinoIdleLights.bulb(b, SlotMachineSpin.BULBS, idle), t - plan.endTick());
			}
			// The result is known from the start of the plan, but the panel shows it only from
			// resultTick on.
			state.resultShown = t >= plan.resultTick();
			state.kind = plan.result().kind();
			state.multiplier = plan.result().multiplier();
			// Copies into the state's own array, so the state does not share the array that
			// symbols() returns.
			System.arraycopy(SlotMachineGame.symbols(plan.stops()), 0, state.symbols, 0, SlotMachineGame.REELS);
		} else {
			// kind, multiplier and symbols are not reset on this path; panel and resultText read
			// them only when resultShown is true.
			state.lever = SlotMachineSpin.LEVER_REST;
			// Idle lighting.
			state.lamp = (float) CasinoIdleLights.beacon(idle);
			state.drumBrightness = 1f;
			for (int b = 0; b < SlotMachineSpin.BULBS; b++) {
				state.bulbs[b] = (float) CasinoIdleLights.bulb(b, SlotMachineSpin.BULBS, idle);
			}
			state.resultShown = false;
		}

		// Must run after the spin fields: panel later reads the counts, icons and visibility that
		// this fills.
		extractPanel(machine, state, cameraPos);
	}

	/**
	 * Fades the panel in by camera distance and resolves the icons of the
	 * displayed bet.
	 */
	private void extractPanel(SlotMachineBlockEntity machine, SlotMachineRenderState state,
			Vec3 cameraPos) {
		// Point in the centre of the block column at panel height, used to measure camera
		// distance.
		Vec3 block = new Vec3(machine.getBlockPos().getX() + 0.5, machine.getBlockPos().getY()
			+ SlotMachineRenderer.PANEL_Y, machine.getBlockPos().getZ() + 0.5);
		double distance = cameraPos.distanceTo(block);
		// Linear ramp from 0 at 10 blocks to 1 at 7.5 blocks; at 8.75 blocks t = 0.5.
		float t = (float) Math.clamp((10.0 - distance) / 2.5, 0.0, 1.0);
		// Smoothstep 3t² − 2t³, which eases both ends; t = 0.5 stays 0.5 and t = 0.25 gives about
		// 0.156.
		state.panelVisibility = t * t * (3.0F - 2.0F * t);
		for (int row = 0; row < SlotMachineBlockEntity.SLOTS; row++) {
			ItemStack stack = machine.displayedBet(row);
			state.counts[row] = stack.getCount();
			// The count is stored even when skipped, so panel can count stakes; icons are resolved
			// only for staked rows while the panel is visible.
			if (stack.isEmpty() || state.panelVisibility <= 0.0F) {
				continue;
			}
			state.blockIcons[row] = CasinoBetIcons.drawnByFace(stack);
			itemModels.updateForTopItem(state.items[row], stack, ItemDisplayContext.GUI,
				machine.getLevel(), null, row);
			// Prefer a flat sprite icon; without one the item model is drawn.
			ICON_RANDOM.setSeed(row);
			// Reseeding with the row index makes the pick repeat every frame for the same row
			// instead of flickering.
			state.iconSprites[row] = CasinoBetIcons.flatIcon(stack, state.items[row], ICON_RANDOM);
		}
	}

	// --------------------------------------------------------------- world

	@Override
	public void submit(SlotMachineRenderState state, PoseStack pose, SubmitNodeCollector output,
			CameraRenderState camera) {
		// Name labels are drawn first, before any pose change.
		CasinoMachineNames.submit(state, pose, output, camera);

		// Rotate to the block's facing.
		int turns = state.facing.get2DDataValue();
		pose.pushPose();
		pose.translate(0.5, 0.0, 0.5);
		// Turns about the block's vertical centre line by a quarter turn per 2D data value,
		// negated.
		pose.rotate(new Quaternionf().rotationY((float) (-turns * Math.PI / 2)));
		pose.translate(-0.5, 0.0, -0.5);

		// The three drums behind the glass.
		output.order(1).submitCustomGeometry(pose, RenderTypes.entityCutout(SHEET),
			(transform, vertex) -> drums(vertex, transform, state));

		// The lamp and the bulbs.
		output.order(1).submitCustomGeometry(pose, RenderTypes.entityCutout(SHEET),
			(transform, vertex) -> lights(vertex, transform, state));

		// The lever arm and ball swing about the lever pivot.
		pose.pushPose();
		// The pivot is in block pixels, so it is divided by 16. The arm then turns by state.lever
		// degrees about X.
		pose.translate(SlotMachineRenderGeometry.LEVER_PIVOT[0] / 16.0, SlotMachineRenderGeometry.LEVER_PIVOT[1] / 16.0,
			SlotMachineRenderGeometry.LEVER_PIVOT[2] / 16.0);
		pose.rotate(new Quaternionf().rotationX((float) Math.toRadians(state.lever)));
		// The lever takes the world light, copied to a local for the lambda, while the drums and
		// lights use FULL_LIGHT.
		int worldLight = state.lightCoords;
		output.order(1).submitCustomGeometry(pose, RenderTypes.entityCutout(SHEET),
			(transform, vertex) -> {
				quads(vertex, transform, SlotMachineRenderGeometry.arm(), 0xFFFFFFFF, worldLight, false);
				quads(vertex, transform, SlotMachineRenderGeometry.ball(), 0xFFFFFFFF, worldLight, false);
			});
		pose.popPose();

		// Drops the facing rotation before the panel, which turns itself toward the camera.
		pose.popPose();

		if (state.panelVisibility > 0.0F) {
			panel(state, pose, output, camera);
		}
	}

	/**
	 * Drum brightness at a facet angle: brightest facing straight out, darker
	 * toward the top and bottom edges.
	 */
	static double shade(double angle) {
		// Cosine cubed-ish falloff from 1.0 at angle 0; at ±60° cos is 0.5 and 0.5^3.2 ≈ 0.109,
		// giving about 0.483.
		return 0.42 + 0.58 * Math.pow(Math.cos(angle), 3.2);
	}

	/**
	 * Draws the three drums as sixteen shaded facets each, sampling the symbol
	 * strip that matches how fast the drum is turning, plus their end caps.
	 */
	static void drums(VertexConsumer vertex, PoseStack.Pose pose,
			SlotMachineRenderState state) {
		// Sixteen facets across ±60°, so each facet spans 7.5°.
		int divisions = 16;
		double half = Math.toRadians(60);
		/** The drum radius and the position of its axis. */
		double radius = 7.002817496043395;
		double axisY = 25.75;
		double cz = 4.497182503956605;
		/** The end caps sample the middle of the cap cell. */
		float capU = (SlotMachineRenderGeometry.CAP_UV[0] + SlotMachineRenderGeometry.CAP_UV[2]) / 2;
		float capV = (SlotMachineRenderGeometry.CAP_UV[1] + SlotMachineRenderGeometry.CAP_UV[3]) / 2;
		for (int r = 0; r < SlotMachineGame.REELS; r++) {
			/** Wrap the turn to one revolution of eight symbols and find the
			 * sheet row under angle zero. */
			double turn = state.turn[r];
			// Wraps the turn into [0, FACES); a turn of FACES + 1.25 becomes 1.25, so top = 682 −
			// 44 × 1.25 = 627.
			turn -= SlotMachineGame.FACES * Math.floor(turn / SlotMachineGame.FACES);
			double top = 682.0 - 44.0 * turn;

			/** The strip the drum is actually moving through, by how fast. */
			double speed = state.speed[r];
			// Speeds under 0.35 use band 0, under 0.62 band 1, else band 2; a speed of 0.5 picks
			// band 1.
			int band = speed < 0.35 ? 0 : (speed < 0.62 ? 1 : 2);
			// STRIP_X holds three strip columns per reel, one per band. The UVs cover a
			// 40-pixel-wide strip inset half a pixel on each side.
			int sx = SlotMachineRenderGeometry.STRIP_X[r * 3 + band];
			float u0 = (sx + 0.5f) / 512f;
			float u1 = (sx + 40 - 0.5f) / 512f;

			float x0 = (float) SlotMachineRenderGeometry.DRUM_X0[r];
			// Each drum is five block pixels wide along X.
			float x1 = x0 + 5.0f;
			for (int f = 0; f < divisions; f++) {
				double a0 = -half + 2 * half * f / divisions;
				double a1 = -half + 2 * half * (f + 1) / divisions;
				// A positive angle lies below the axis because y subtracts the sine; z pushes the
				// facet out toward the front.
				double y0 = axisY - radius * Math.sin(a0);
				double z0 = cz + radius * Math.cos(a0);
				double y1 = axisY - radius * Math.sin(a1);
				double z1 = cz + radius * Math.cos(a1);
				// Sheet rows follow arc length at 8 sheet pixels per block pixel: at ±60° the
				// offset is 8 × 7.003 × 1.047 ≈ 58.7, so about 117 sheet pixels, roughly 2.7
				// symbols of 44, are visible.
				float v0 = (float) ((top + 8 * radius * a0) / 1056.0);
				float v1 = (float) ((top + 8 * radius * a1) / 1056.0);
				// Shading is set per edge so the colour blends smoothly across each facet.
				int c0 = gray(shade((a0)) * state.drumBrightness);
				int c1 = gray(shade((a1)) * state.drumBrightness);
				/** One shaded quad per facet. */
				vertex(vertex, pose, x0, y0, z0, u0, v0, c0, FULL_LIGHT, LIT[0], LIT[1], LIT[2]);
				vertex(vertex, pose, x0, y1, z1, u0, v1, c1, FULL_LIGHT, LIT[0], LIT[1], LIT[2]);
				vertex(vertex, pose, x1, y1, z1, u1, v1, c1, FULL_LIGHT, LIT[0], LIT[1], LIT[2]);
				vertex(vertex, pose, x1, y0, z0, u1, v0, c0, FULL_LIGHT, LIT[0], LIT[1], LIT[2]);
			}
			/** End caps, fanned about the drum axis two facets per quad. */
			int cap = gray(0.45 * (state.drumBrightness));
			for (int side = 0; side < 2; side++) {
				float x = side == 0 ? x0 : x1;
				// f runs 0, 2, … 14, giving eight quads per side; each quad joins the axis centre
				// to three rim points covering two facets.
				for (int f = 0; f + 2 <= divisions; f += 2) {
					double a = -half + 2 * half * f / divisions;
					double b = -half + 2 * half * (f + 1) / divisions;
					double c = -half + 2 * half * (f + 2) / divisions;
					vertex(vertex, pose, x, axisY, cz, capU, capV, cap, FULL_LIGHT, LIT[0], LIT[1], LIT[2]);
					vertex(vertex, pose, x, axisY - radius * Math.sin(a), cz + radius * Math.cos(a), capU, capV, cap, FULL_LIGHT, LIT[0], LIT[1], LIT[2]);
					vertex(vertex, pose, x, axisY - radius * Math.sin(b), cz + radius * Math.cos(b), capU, capV, cap, FULL_LIGHT, LIT[0], LIT[1], LIT[2]);
					vertex(vertex, pose, x, axisY - radius * Math.sin(c), cz + radius * Math.cos(c), capU, capV, cap, FULL_LIGHT, LIT[0], LIT[1], LIT[2]);
				}
			}
		}
	}

	/**
	 * The lamp and the row of bulbs, each dimmed toward black by its current
	 * brightness.
	 */
	static void lights(VertexConsumer vertex, PoseStack.Pose pose,
			SlotMachineRenderState state) {
		// The lamp never goes fully dark: brightness 0 gives gray(0.3), a level of 77, and 1 gives
		// full white.
		int lamp = gray(0.3 + 0.7 * state.lamp);
		quads(vertex, pose, SlotMachineRenderGeometry.lamp(), lamp, FULL_LIGHT, true);
		float[] uv = SlotMachineRenderGeometry.BULB_UV;
		// Bulbs are one-pixel squares centred on the xyz triples packed in BULBS, tinted 0.28 to 1
		// by brightness.
		float hw = 0.5f;
		for (int i = 0; i < SlotMachineSpin.BULBS; i++) {
			float cx = (float) SlotMachineRenderGeometry.BULBS[i * 3];
			float cy = (float) SlotMachineRenderGeometry.BULBS[i * 3 + 1];
			float cz = (float) SlotMachineRenderGeometry.BULBS[i * 3 + 2];
			int tint = gray(0.28 + 0.72 * state.bulbs[i]);
			vertex(vertex, pose, cx - hw, cy + hw, cz, uv[0], uv[1], tint, FULL_LIGHT, LIT[0], LIT[1], LIT[2]);
			vertex(vertex, pose, cx - hw, cy - hw, cz, uv[0], uv[3], tint, FULL_LIGHT, LIT[0], LIT[1], LIT[2]);
			vertex(vertex, pose, cx + hw, cy - hw, cz, uv[2], uv[3], tint, FULL_LIGHT, LIT[0], LIT[1], LIT[2]);
			vertex(vertex, pose, cx + hw, cy + hw, cz, uv[2], uv[1], tint, FULL_LIGHT, LIT[0], LIT[1], LIT[2]);
		}
	}

	/**
	 * Clamps to [0, 1] and returns an opaque gray; 0.5 gives level 128 (127.5 rounds up), so
	 * 0xFF808080.
	 */
	private static int gray(double value) {
		int level = (int) Math.round(255 * Math.max(0, Math.min(1, value)));
		return 0xFF000000 | (level << 16) | (level << 8) | level;
	}

	/**
	 * Submits quads packed as four `{x, y, z, u, v}` vertices followed by a
	 * normal; flat-normal quads use the upward normal instead.
	 */
	private static void quads(VertexConsumer vertex, PoseStack.Pose pose, float[] data, int tint,
			int light, boolean flatNormal) {
		// Each quad takes QUAD floats: twenty for four vertices, then a normal at offsets 20 to
		// 22. A leftover partial quad at the end is ignored.
		int stride = SlotMachineRenderGeometry.QUAD;
		for (int base = 0; base + stride <= data.length; base += stride) {
			float nx = flatNormal ? LIT[0] : data[base + 20];
			float ny = flatNormal ? LIT[1] : data[base + 21];
			float nz = flatNormal ? LIT[2] : data[base + 22];
			for (int v = 0; v < 4; v++) {
				int o = base + v * 5;
				vertex(vertex, pose, data[o], data[o + 1], data[o + 2], data[o + 3], data[o + 4],
					tint, light, nx, ny, nz);
			}
		}
	}

	private static void vertex(VertexConsumer vertex, PoseStack.Pose pose, double x, double y, double z,
			float u, float v, int color, int light, float nx, float ny, float nz) {
		// Coordinates come in block pixels and are divided by 16 into block units.
		vertex.addVertex(pose, (float) (x / 16.0), (float) (y / 16.0), (float) (z / 16.0))
			.setColor(color)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(light)
			.setNormal(pose, nx, ny, nz);
	}

	// --------------------------------------------------------------- panel

	/**
	 * The floating panel: the staked bet, and once the spin is decided the
	 * three symbols and the result line.
	 */
	private void panel(SlotMachineRenderState state, PoseStack pose, SubmitNodeCollector output,
			CameraRenderState camera) {
		// Stakes counts the staked rows; the panel sizes and places its cells from this count.
		int stakes = 0;
		for (int row = 0; row < SlotMachineBlockEntity.SLOTS; row++) {
			if (state.counts[row] > 0) {
				stakes++;
			}
		}
		// With no stakes nothing is drawn, even if a result is due.
		if (stakes == 0) {
			return;
		}

		boolean settled = state.resultShown;
		// The widest of 116, the cells plus 8, and the result text plus 12 wins; three stakes give
		// 3 × 46 + 8 = 146.
		int width = Math.max(Math.max(MIN_PANEL_W, stakes * CELL_W + 8),
			settled ? textWidth(resultText(state).getVisualOrderText()) + 12 : 0);
		// The title and bet rows take 39 units, and the symbol and result rows add 39 more once
		// settled.
		int height = 39 + (settled ? 39 : 0);
		int left = -width / 2;
		int top = -height / 2;

		pose.pushPose();
		// As visibility falls, the panel sinks by up to 0.09 block and shrinks, so it rises into
		// place as it fades in.
		pose.translate(0.5, PANEL_Y - 0.09 * (1.0F - state.panelVisibility), 0.5);
		pose.rotate(camera.orientation);
		float scale = 0.011F * state.panelVisibility;
		// Negative Y scale makes y grow downward as in GUI drawing; at full size 146 units span
		// about 1.6 blocks.
		pose.scale(scale, -scale, scale);
		// All later submissions go through the wrapper that faded() returns.
		output = CasinoFloatingPanels.faded(output, state, camera, 0.5, PANEL_Y - 0.09
			* (1.0F - state.panelVisibility), 0.5, width, height, scale);

		CasinoFloatingPanels.badge(state, pose, output, top, width);
		background(output, pose, left - 3, top - 3, left + width + 3, top + height + 3, FRAME);
		// Each one-unit Z step keeps the next layer in front of the one before.
		pose.translate(0.0, 0.0, 1.0);
		background(output, pose, left - 2, top - 2, left + width + 2, top + height + 2, INSIDE);
		pose.translate(0.0, 0.0, 1.0);

		/** The title, on a two-tone band. */
		background(output, pose, left + 1, top + 1, left + width - 1, top + 17, HEADER_EDGE);
		pose.pushPose();
		pose.translate(0.0, 0.0, 1.0);
		background(output, pose, left + 2, top + 2, left + width - 2, top + 16, HEADER);
		pose.translate(0.0, 0.0, 1.0);
		FormattedCharSequence title = Component.translatable(
			"gui.roulettecasino.slot.panel_title").getVisualOrderText();
		output.submitText(pose, -textWidth(title) / 2.0F, top + 5, title, true,
			Font.DisplayMode.NORMAL, FULL_LIGHT, TITLE, 0, 0);
		pose.popPose();

		// The bet row starts just below the 17-unit header band.
		int rowTop = top + 2 + 17;
		background(output, pose, left + 3, rowTop, left + width - 3, rowTop + 18, ROW);

		/** The bet cells, centred in the row. */
		int cellLeft = -stakes * CELL_W / 2;
		int cell = 0;
		for (int row = 0; row < SlotMachineBlockEntity.SLOTS; row++) {
			if (state.counts[row] == 0) {
				continue;
			}
			// cell advances only for staked rows, so empty slots leave no gaps.
			int x = cellLeft + cell++ * CELL_W;
			pose.pushPose();
			pose.translate(0.0, 0.0, 1.0);
			if (state.iconSprites[row] != null) {
				spriteIcon(output, pose, state.iconSprites[row], x + 4, rowTop + 2, x + 18, rowTop + 16);
			} else {
				pose.pushPose();
				// Centres the model in the 14-unit icon slot, flipping Y back for item rendering.
				pose.translate(x + 11.0, rowTop + 9.5, 1);
				pose.scale(14.0F, -14.0F, 14.0F);
				if (state.blockIcons[row]) {
					// Block items have their GUI tilt undone and are enlarged 1.6 times.
					pose.rotate(BLOCK_GUI_INVERSE);
					pose.scale(1.6F, 1.6F, 1.6F);
				} else {
					CasinoBetIcons.inFrontOfPanel(pose);
					CasinoBetIcons.fullLight(pose);
				}
				state.items[row].submit(pose, output, FULL_LIGHT, OverlayTexture.NO_OVERLAY, 0);
				pose.popPose();
			}
			FormattedCharSequence count = Component.literal("\u00d7" + state.counts[row]).getVisualOrderText();
			output.submitText(pose, x + 21, rowTop + 5, count, true, Font.DisplayMode.NORMAL,
				FULL_LIGHT, 0xFFFFFFFF, 0, 0);
			pose.popPose();
		}

		if (settled) {
			// The symbol row sits 20 units below the bet row.
			int symbolsTop = rowTop + 20;
			background(output, pose, left + 3, symbolsTop, left + width - 3, symbolsTop + 19, ROW);
			pose.pushPose();
			pose.translate(0.0, 0.0, 1.0);
			for (int reel = 0; reel < SlotMachineGame.REELS; reel++) {
				// ICON_UV holds four floats per symbol, u0, v0, u1, v1.
				float[] uv = {SlotMachineRenderGeometry.ICON_UV[state.symbols[reel] * 4], SlotMachineRenderGeometry.ICON_UV[state.symbols[reel] * 4 + 1],
					SlotMachineRenderGeometry.ICON_UV[state.symbols[reel] * 4 + 2], SlotMachineRenderGeometry.ICON_UV[state.symbols[reel] * 4 + 3]};
				// Icons at −25, −7 and 11, each 14 wide, span −25 to 25 for three reels and are
				// centred on the panel.
				float x = -25 + reel * 18;
				sheetIcon(output, pose, uv, x, symbolsTop + 2.5F, x + 14.0F, symbolsTop + 16.5F);
			}
			pose.popPose();

			int resultTop = symbolsTop + 21;
			background(output, pose, left + 1, resultTop, left + width - 1, resultTop + 15, ROW);
			pose.pushPose();
			pose.translate(0.0, 0.0, 1.0);
			FormattedCharSequence line = resultText(state).getVisualOrderText();
			// RESULT_COLOR is indexed by the kind's ordinal, so its five entries must follow the
			// order of SlotMachineGame.Kind's constants.
			output.submitText(pose, -textWidth(line) / 2.0F, resultTop + 4, line, true,
				Font.DisplayMode.NORMAL, FULL_LIGHT, RESULT_COLOR[state.kind.ordinal()], 0, 0);
			pose.popPose();
		}

		pose.popPose();
	}

	/**
	 * The result line in bold: the kind's text, with the multiplier in its own
	 * colour for winning kinds.
	 */
	static Component resultText(SlotMachineRenderState state) {
		String key = switch (state.kind) {
			case NONE -> "gui.roulettecasino.slot.result_lose";
			case PUSH -> "gui.roulettecasino.slot.result_push";
			case WIN, BIG -> "gui.roulettecasino.slot.result_win";
			case JACKPOT -> "gui.roulettecasino.slot.result_jackpot";
		};
		// Losing and push lines take no argument. Winning kinds get the multiplier as "×N" in
		// RESULT_NUMBER's colour, also indexed by ordinal.
		Component line = state.kind == SlotMachineGame.Kind.NONE || state.kind == SlotMachineGame.Kind.PUSH
			? Component.translatable(key)
			: Component.translatable(key, Component.literal("\u00d7" + state.multiplier)
				.withColor(RESULT_NUMBER[state.kind.ordinal()]));
		// copy() gives a mutable component so bold can be applied to the whole line.
		return line.copy().withStyle(ChatFormatting.BOLD);
	}

	private int textWidth(FormattedCharSequence text) {
		return measure.applyAsInt(text);
	}

	private static void background(SubmitNodeCollector output, PoseStack pose,
			float x1, float y1, float x2, float y2, int color) {
		CasinoFloatingPanels.background(output, pose, x1, y1, x2, y2, color);
	}

	private static void spriteIcon(SubmitNodeCollector output, PoseStack pose,
			TextureAtlasSprite sprite, float x1, float y1, float x2, float y2) {
		picture(output, pose, sprite.atlasLocation(), sprite.getU0(), sprite.getV0(),
			sprite.getU1(), sprite.getV1(), x1, y1, x2, y2);
	}

	private static void sheetIcon(SubmitNodeCollector output, PoseStack pose, float[] uv,
			float x1, float y1, float x2, float y2) {
		picture(output, pose, SHEET, uv[0], uv[1], uv[2], uv[3], x1, y1, x2, y2);
	}

	private static void picture(SubmitNodeCollector output, PoseStack pose, Identifier texture,
			float u0, float v0, float u1, float v1, float x1, float y1, float x2, float y2) {
		// Draws a textured quad with the text render type from the given texture's UV box, so
		// panel icons fit among the panel's text layers.
		output.submitCustomGeometry(pose, RenderTypes.text(texture),
			(entry, vertex) -> {
				iconVertex(vertex, entry, x1, y1, u0, v0);
				iconVertex(vertex, entry, x1, y2, u0, v1);
				iconVertex(vertex, entry, x2, y2, u1, v1);
				iconVertex(vertex, entry, x2, y1, u1, v0);
			});
	}

	private static void iconVertex(VertexConsumer vertex, PoseStack.Pose entry,
			float x, float y, float u, float v) {
		// Z of 1 puts the icon one layer in front of the background at the current pose.
		vertex.addVertex(entry, x, y, 1)
			.setColor(0xFFFFFFFF)
			.setUv(u, v)
			.setLight(FULL_LIGHT);
	}

	public int getViewDistance() {
		// Blocks within 64 of the camera are drawn.
		return 64;
	}

	@Override
	public AABB getRenderBoundingBox(SlotMachineBlockEntity machine) {
		// Extends 2.5 blocks sideways and 5 blocks up from the block, so the box reaches around
		// the panel at 3.3 blocks height.
		return new AABB(-2.5, -0.0625, -2.5, 3.5, 5.0, 3.5).move(machine.getBlockPos());
	}

	public boolean shouldRenderOffScreen() {
		// Keeps drawing when the block itself is out of view, so the panel above it does not
		// vanish.
		return true;
	}
}
