/*
 * Defines a vertical column block whose `UP` and `DOWN` flags record whether another column of
 * this class sits directly above or below. The flags are set at placement and refreshed when a
 * vertical neighbor changes. The outline is always the same bevelled shaft, whatever the state.
 * Faces that touch another column are skipped when rendering.
 */
package fr.ixravio.casinodeco;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Vertical column block that joins with columns directly above and below. */
public final class CasinoSpiralColumnBlock extends Block {
	public static final BooleanProperty UP = BlockStateProperties.UP;
	public static final BooleanProperty DOWN = BlockStateProperties.DOWN;

	private static final VoxelShape SHAFT = bevelledCube();

	public CasinoSpiralColumnBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// A column starts unjoined at both ends until placement or a neighbor update says
		// otherwise.
		registerDefaultState(stateDefinition.any().setValue(UP, false).setValue(DOWN, false));
	}

	/**
	 * The shape is a core band plus three stepped rows at each end. The cut goes 3, 2, 1 from the
	 * outer edge inward, giving a stepped, bevelled outline. Row 0, for instance, spans profile x
	 * 3–13 at z 0–1 and at z 15–16.
	 */
	private static VoxelShape bevelledCube() {
		VoxelShape shape = profileBand(0, 3, 16, 13);
		for (int row = 0; row < 3; row++) {
			int cut = 3 - row;
			shape = Shapes.or(shape,
					profileBand(cut, row, 16 - cut, row + 1),
					profileBand(cut, 15 - row, 16 - cut, 16 - row));
		}
		return shape;
	}

	private static VoxelShape profileBand(int x0, int z0, int x1, int z1) {
		// This maps a 0–16 profile grid onto 1–15 pixels at scale 0.875, at full height. For
		// example, `(0,3,16,13)` becomes `box(1,0,3.625,15,16,12.375)`.
		return box(1 + x0 * 0.875, 0, 1 + z0 * 0.875, 1 + x1 * 0.875, 16, 1 + z1 * 0.875);
	}

	private static boolean joins(BlockState neighbor) {
		return neighbor.getBlock() instanceof CasinoSpiralColumnBlock;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(UP, DOWN);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockPos pos = context.getClickedPos();
		// The flags read the blocks already in the world above and below the clicked position.
		return defaultBlockState()
				.setValue(UP, joins(context.getLevel().getBlockState(pos.above())))
				.setValue(DOWN, joins(context.getLevel().getBlockState(pos.below())));
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
			BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
		// Only neighbors above and below can change the state; side updates return it unchanged.
		return switch (direction) {
			case UP -> state.setValue(UP, joins(neighbor));
			case DOWN -> state.setValue(DOWN, joins(neighbor));
			default -> state;
		};
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAFT;
	}

	@Override
	public boolean skipRendering(BlockState state, BlockState neighborState, Direction side) {
		// A face against another column is hidden; any other face falls back to the default check.
		return joins(neighborState) || super.skipRendering(state, neighborState, side);
	}
}
