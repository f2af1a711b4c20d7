/*
 * Builds a multi-block floor sculpture whose size and boxes come from a
 * `CasinoSculptureGeometry.Layout`. The constructor cuts the layout's boxes, given in pixels from
 * the assembly origin, into 16-pixel cells and stores one shape per part and facing. A part index
 * maps to a column `part % width()`, a layer `part / layerSize()` and a row `part % layerSize() /
 * width()`. Parts in the lowest layer need center support from below; higher parts always survive.
 */
package fr.ixravio.casinodeco;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Multi-block floor sculpture whose shape is cut per part from its layout's boxes. */
public final class CasinoSculptureBlock extends LargeCasinoSignBlock {
	/**
	 * The 16 values 0–15 cover, for example, the 2×4×2 ivory dice. Indices at or beyond
	 * `partCount()` get an empty shape.
	 */
	private static final IntegerProperty SCULPTURE_PART = IntegerProperty.create("part", 0, 15);

	private final CasinoSculptureGeometry.Layout layout;
	private final VoxelShape[][] shapes;

	public CasinoSculptureBlock(BlockBehaviour.Properties properties, CasinoSculptureGeometry.Layout layout) {
		super(properties);
		// This has to run before `partCount()`, because `width()`, `height()` and `floorDepth()`
		// read `layout`.
		this.layout = layout;
		shapes = new VoxelShape[partCount()][];
		for (int part = 0; part < shapes.length; part++) {
			// These are the cell's pixel offsets inside the assembly. If `layerSize()` is 4 with
			// width 2, part 5 gives dx 16, dy 16 and dz 0.
			double dx = 16 * (part % width());
			double dy = 16 * (part / layerSize());
			double dz = 16 * (part % layerSize() / width());
			List<double[]> local = new ArrayList<>();
			for (double[] b : layout.bounds()) {
				// Each box is clipped to this cell and moved into 0–16 local coordinates. For the
				// red dice's `{6,0,6,26,20,26}` in the cell at (16,16,0) the result is
				// `{0,0,6,10,4,16}`.
				double x1 = Math.max(0, b[0] - dx);
				double y1 = Math.max(0, b[1] - dy);
				double z1 = Math.max(0, b[2] - dz);
				double x2 = Math.min(16, b[3] - dx);
				double y2 = Math.min(16, b[4] - dy);
				double z2 = Math.min(16, b[5] - dz);
				// Boxes that don't overlap the cell have no positive extent on some axis, so they
				// are dropped.
				if (x1 < x2 && y1 < y2 && z1 < z2)
					local.add(new double[]{x1, y1, z1, x2, y2, z2});
			}
			shapes[part] = DecorShapes.byFacing(local.toArray(double[][]::new));
		}
	}

	@Override
	public IntegerProperty partProperty() {
		return SCULPTURE_PART;
	}

	@Override
	protected int width() {
		return layout.width();
	}

	@Override
	protected int height() {
		return layout.height();
	}

	@Override
	protected int floorDepth() {
		return layout.depth();
	}

	@Override
	protected BlockState placementState(BlockPlaceContext context) {
		// The sculpture is placed facing the player.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	protected Component placementMessage() {
		return Component.translatable("message.casinodeco.sculpture.spacing", width(), height(), floorDepth());
	}

	@Override
	protected boolean fitsPart(BlockPlaceContext context, BlockState state, BlockPos pos) {
		return super.fitsPart(context, state, pos)
				&& context.getLevel().isUnobstructed(state, pos, CollisionContext.empty());
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		// Indices of `layerSize()` or more sit above the lowest layer and always survive. Parts in
		// the lowest layer need a block below that can support its center.
		return state.getValue(SCULPTURE_PART) >= layerSize()
				|| Block.canSupportCenter(level, pos.below(), Direction.UP);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		int part = state.getValue(SCULPTURE_PART);
		// An out-of-range index gives an empty shape instead of an array error.
		return part < partCount() ? shapes[part][DecorShapes.index(state.getValue(FACING))] : Shapes.empty();
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return getShape(state, level, pos, context);
	}
}
