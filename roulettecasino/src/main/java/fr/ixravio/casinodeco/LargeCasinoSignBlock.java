/*
 * Builds a multi-block casino sign, three cells wide and two high, in which every cell is the same
 * block carrying a part index. Placement derives an anchor (cell 0, bottom row) from the clicked
 * cell and checks every cell; setPlacedBy then fills in the rest. cellPos and anchor are inverse
 * mappings, and every other method relies on them to find the assembly from any one cell.
 * Placement and neighbour changes schedule a tick that revalidates the whole assembly and tears it
 * down if any cell is wrong. Each cell's outline covers the full sign, so the sign is targeted as
 * one piece.
 */
package fr.ixravio.casinodeco;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LargeCasinoSignBlock extends CasinoSignBlock {
	/**
	 * Cell index within the assembly, where 0 is the anchor on the bottom row. The range 0 to 5
	 * matches partCount for the default 3 by 2 by 1 shape.
	 */
	public static final IntegerProperty PART = IntegerProperty.create("part", 0, 5);

	public LargeCasinoSignBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// The default state is part 0, so the block an item places is normally the anchor cell.
		registerDefaultState(defaultBlockState().setValue(partProperty(), 0));
	}

	/**
	 * Every method reads the part through this accessor rather than PART, so an override can
	 * supply a different property.
	 */
	public IntegerProperty partProperty() {
		return PART;
	}

	protected int width() {
		return 3;
	}

	protected int height() {
		return 2;
	}

	protected double depth() {
		return 1.65;
	}

	/**
	 * Number of rows of cells going forward from the anchor. With 1, the forward offset in cellPos
	 * is always zero.
	 */
	protected int floorDepth() {
		return 1;
	}

	protected int layerSize() {
		return width() * floorDepth();
	}

	public int partCount() {
		return layerSize() * height();
	}

	/**
	 * Maps a cell index to its world position. The column (cell % width) runs toward the
	 * counterclockwise side of front, the row runs forward, and the layer goes up. With the
	 * default shape, cell 4 is one block counterclockwise of the anchor and one block above it.
	 */
	public BlockPos cellPos(BlockPos anchor, Direction front, int cell) {
		return anchor
				.relative(front.getCounterClockWise(), cell % width())
				.relative(front, cell % layerSize() / width())
				.above(cell / layerSize());
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(partProperty());
	}

	/**
	 * Static helpers for callers without an instance. They ignore floor depth, and the short form
	 * assumes a width of 3.
	 */
	public static BlockPos partPos(BlockPos anchor, Direction front, int part) {
		return partPos(anchor, front, part, 3);
	}

	public static BlockPos partPos(BlockPos anchor, Direction front, int part, int width) {
		return anchor
				.relative(front.getCounterClockWise(), part % width)
				.above(part / width);
	}

	/**
	 * Inverse of cellPos: it walks back clockwise, backward and down by the offsets encoded in
	 * this state's part, so anchor(cellPos(a, f, c), state with part c) returns a. For example,
	 * part 5 facing north steps two blocks east and one down.
	 */
	protected final BlockPos anchor(BlockPos pos, BlockState state) {
		int part = state.getValue(partProperty());
		Direction front = state.getValue(FACING);
		return pos.relative(front.getClockWise(), part % width())
				.relative(front.getOpposite(), part % layerSize() / width())
				.below(part / layerSize());
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockState state = placementState(context);
		if (state == null) return placementFailed(context);
		Level level = context.getLevel();
		Direction front = state.getValue(FACING);
		// The placement state's part is normally 0, which makes the clicked position the anchor. A
		// placementState override can choose another part so that the click lands elsewhere in the
		// sign.
		BlockPos anchor = anchor(context.getClickedPos(), state);
		if (!supportsAssembly(level, anchor, front)) return placementFailed(context);
		for (int cell = 0; cell < partCount(); cell++) {
			BlockPos pos = cellPos(anchor, front, cell);
			// Every cell, the clicked one included, must be inside build height, in a loaded
			// chunk, inside the border, replaceable and supported. A single failure cancels the
			// whole placement, so no partial sign is ever placed.
			if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos) ||
					!fitsPart(context, state.setValue(partProperty(), cell), pos)) return placementFailed(context);
		}
		return state;
	}

	protected BlockState placementState(BlockPlaceContext context) {
		return super.getStateForPlacement(context);
	}

	protected boolean fitsPart(BlockPlaceContext context, BlockState state, BlockPos pos) {
		return context.getLevel().getBlockState(pos).canBeReplaced(context) &&
				hasPartSupport(state, context.getLevel(), pos);
	}

	protected boolean supportsAssembly(LevelReader level, BlockPos anchor, Direction front) {
		return true;
	}

	/**
	 * Per-cell support hook, which defaults to the block's own canSurvive rule.
	 */
	protected boolean hasPartSupport(BlockState state, LevelReader level, BlockPos pos) {
		return canSurvive(state, level, pos);
	}

	protected Component placementMessage() {
		return Component.translatable("message.casinodeco.sign.spacing",
				width(), height());
	}

	/**
	 * Only a server-side player gets the overlay message; on either side, returning null cancels
	 * the placement.
	 */
	private BlockState placementFailed(BlockPlaceContext context) {
		if (context.getPlayer() instanceof ServerPlayer player) {
			player.sendOverlayMessage(placementMessage());
		}
		return null;
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		// Only the server fills in the other cells. UPDATE_ALL notifies neighbours and syncs clients,
		// and the cell the item already placed is skipped.
		if (level.isClientSide()) return;
		BlockPos anchor = anchor(pos, state);
		Direction front = state.getValue(FACING);
		int placedPart = state.getValue(partProperty());
		for (int cell = 0; cell < partCount(); cell++) {
			if (cell == placedPart) continue;
			level.setBlock(cellPos(anchor, front, cell), state.setValue(partProperty(), cell), Block.UPDATE_ALL);
		}
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		// The tick is scheduled only when this block first appears, not when one of its own states
		// replaces another. The one-tick delay lets setPlacedBy fill the remaining cells before
		// valid runs.
		if (!level.isClientSide() && !oldState.is(this)) level.scheduleTick(pos, this, 1);
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess,
									 BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState,
									 RandomSource random) {
		// Any neighbour change defers to revalidation on the next tick instead of changing the
		// state here.
		scheduledTickAccess.scheduleTick(pos, this, 1);
		return state;
	}

	/**
	 * Requires every loaded cell to hold this block with the same facing, the expected part and
	 * working support. Cells in unloaded chunks are skipped, so a sign straddling a chunk edge is
	 * not torn down while part of it is unloaded.
	 */
	private boolean valid(LevelReader level, BlockPos anchor, Direction front) {
		if (!supportsAssembly(level, anchor, front)) return false;
		for (int cell = 0; cell < partCount(); cell++) {
			BlockPos pos = cellPos(anchor, front, cell);
			if (!level.hasChunkAt(pos)) continue;
			BlockState state = level.getBlockState(pos);
			if (!state.is(this) || state.getValue(FACING) != front ||
					state.getValue(partProperty()) != cell ||
					!hasPartSupport(state, level, pos)) return false;
		}
		return true;
	}

	/**
	 * Clears every cell that still matches this assembly, leaving except alone and ignoring blocks
	 * that belong to anything else. Only the anchor can drop items, through destroyBlock, and only
	 * when breakBase is set; other cells vanish without drops.
	 */
	private void removeParts(Level level, BlockPos anchor, Direction front, BlockPos except, boolean breakBase) {
		for (int cell = 0; cell < partCount(); cell++) {
			BlockPos pos = cellPos(anchor, front, cell);
			if (pos.equals(except) || !level.hasChunkAt(pos)) continue;
			BlockState state = level.getBlockState(pos);
			if (!state.is(this) || state.getValue(FACING) != front || state.getValue(partProperty()) != cell) continue;
			if (cell == 0 && breakBase) level.destroyBlock(pos, true);
			else level.removeBlock(pos, false);
		}
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// Part values that the property allows but this shape does not use are invalid, so the
		// block is removed at once.
		if (state.getValue(partProperty()) >= partCount()) {
			level.removeBlock(pos, false);
			return;
		}
		BlockPos anchor = anchor(pos, state);
		Direction front = state.getValue(FACING);
		// On failure the whole sign goes: null spares no cell, and the anchor drops its items.
		if (!valid(level, anchor, front)) removeParts(level, anchor, front, null, true);
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// Records whether the anchor is still an intact base before removeParts clears it.
		BlockState anchorState = level.getBlockState(anchor(pos, state));
		boolean baseBroken = anchorState.is(this) && anchorState.getValue(partProperty()) == 0 &&
				anchorState.getValue(FACING) == state.getValue(FACING);
		// Other cells are removed without drops, leaving the broken cell to the normal destroy
		// path.
		if (!level.isClientSide()) removeParts(level, anchor(pos, state), state.getValue(FACING), pos, false);
		BlockState droppedState = super.playerWillDestroy(level, pos, state, player);
		// When the base was intact, the returned state reports part 0, so whatever follows treats
		// the break as one of the base no matter which cell was hit.
		return baseBroken ? droppedState.setValue(partProperty(), 0) : droppedState;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		BlockPos anchor = anchor(pos, state);
		// Last cell of the bottom row, which together with the anchor gives the sign's horizontal
		// span.
		BlockPos last = cellPos(anchor, state.getValue(FACING), width() - 1);
		// Offsets are relative to this cell, so upper or side cells get a shape reaching into
		// neighbouring blocks. For example, facing south at part 4 the anchor is one block west
		// and one down, so minX is -1, baseY is -16 and maxY is 15.5. The box then spans x from
		// -15.5 to 31.5, y from -15.5 to 15.5 and z from 0 to 1.65.
		int minX = Math.min(anchor.getX(), last.getX()) - pos.getX();
		int minZ = Math.min(anchor.getZ(), last.getZ()) - pos.getZ();
		double baseY = (anchor.getY() - pos.getY()) * 16.0;
		double maxY = baseY + height() * 16.0 - 0.5;
		double depth = depth();
		// A slab depth units thick sits at the back of the cells, with a half-unit inset on the
		// sides, the bottom and the top.
		return switch (state.getValue(FACING)) {
			case SOUTH -> box(minX * 16 + 0.5, baseY + 0.5, minZ * 16,
					(minX + width()) * 16 - 0.5, maxY, minZ * 16 + depth);
			case NORTH -> box(minX * 16 + 0.5, baseY + 0.5, minZ * 16 + 16 - depth,
					(minX + width()) * 16 - 0.5, maxY, minZ * 16 + 16);
			case EAST -> box(minX * 16, baseY + 0.5, minZ * 16 + 0.5,
					minX * 16 + depth, maxY, (minZ + width()) * 16 - 0.5);
			case WEST -> box(minX * 16 + 16 - depth, baseY + 0.5, minZ * 16 + 0.5,
					minX * 16 + 16, maxY, (minZ + width()) * 16 - 0.5);
			default -> throw new IllegalArgumentException();
		};
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Collision does not use the assembly-wide outline from getShape; it comes from localShape
		// for this facing.
		return localShape(state.getValue(FACING), 0.0, 16.0);
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		BlockState mirrored = super.mirror(state, mirror);
		int part = state.getValue(partProperty());
		// Mirroring reverses the column within its row so the part order matches the flipped
		// layout. With width 3, part 3 becomes 5, part 4 stays 4 and part 0 becomes 2.
		// Out-of-range parts are left unchanged and are later removed by tick.
		return mirror != Mirror.NONE && part < partCount()
				? mirrored.setValue(partProperty(), part / width() * width() + width() - 1 - part % width())
				: mirrored;
	}
}
