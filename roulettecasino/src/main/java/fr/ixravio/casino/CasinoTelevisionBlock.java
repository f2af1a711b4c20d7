/*
 * Defines a wall-mounted television that fills a 2×2 grid of block cells when large and a single
 * cell otherwise, each cell being its own block state tagged with a part index. Placement checks
 * every cell first, then setPlacedBy fills parts 1 and up beside and above the clicked anchor;
 * anchorOf reverses cellPos so any cell can find part 0. Any neighbour change schedules a tick
 * that checks all cells and their wall support, and tears the whole set down if one is missing.
 * Right-clicking advances the channel and writes the same ON and SCREEN values into each matching
 * cell, so the grid shows one picture.
 */
package fr.ixravio.casino;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CasinoTelevisionBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ON = BooleanProperty.create("on");
    /**
     * SCREEN 0 pairs with ON false when the set is switched off; useWithoutItem derives ON from
     * whether the next screen is non-zero.
     */
    public static final IntegerProperty SCREEN = IntegerProperty.create("screen", 0, 9);
    /**
     * Large sets use parts 0 to 3; a small set only ever holds 0.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);

    /**
     * Chooses the 2×2, two-column layout instead of one cell; parts(), columns() and getShape all
     * branch on it.
     */
    private final boolean large;

    public CasinoTelevisionBlock(BlockBehaviour.Properties properties, boolean large) {
        super(properties);
        this.large = large;
        // The anchor cell keeps these defaults except FACING, which placement overrides, so it
        // always carries part 0.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(ON, false)
                .setValue(SCREEN, 0)
                .setValue(partProperty(), 0));
    }

    public int parts() { return large ? 4 : 1; }
    public int columns() { return large ? 2 : 1; }

    public IntegerProperty partProperty() { return PART; }

    /**
     * Column is part % columns() toward the facing's counter-clockwise side, and row is part /
     * columns() upward. Example: large, facing south, part 3 gives column 1 and row 1, so one
     * block east and one block up from the anchor.
     */
    public BlockPos cellPos(BlockPos anchor, Direction facing, int part) {
        return anchor.relative(facing.getCounterClockWise(), part % columns()).above(part / columns());
    }

    /**
     * Always uses a two-column layout, whatever the instance's size.
     */
    public static BlockPos partPos(BlockPos anchor, Direction facing, int part) {
        return anchor.relative(facing.getCounterClockWise(), part % 2).above(part / 2);
    }

    /**
     * Inverts cellPos by stepping clockwise and down. Example: a large part 3 at (10,65,0) facing
     * south gives west 1 and down 1, so (9,64,0). The cast needs the state to belong to a
     * CasinoTelevisionBlock.
     */
    public static BlockPos anchorOf(BlockPos pos, BlockState state) {
        CasinoTelevisionBlock tv = (CasinoTelevisionBlock) state.getBlock();
        int part = state.getValue(tv.partProperty());
        return pos.relative(state.getValue(FACING).getClockWise(), part % tv.columns())
                .below(part / tv.columns());
    }

    /**
     * Confirms that a position still holds this block with the expected facing and part, so
     * cleanup and toggling never touch an unrelated block or another set.
     */
    private boolean matches(BlockState state, Direction facing, int part) {
        return state.is(this)
                && state.getValue(FACING) == facing
                && state.getValue(partProperty()) == part;
    }

    /**
     * The block behind the cell, opposite the facing, must present a sturdy face toward it.
     */
    private boolean hasSupport(LevelReader level, BlockPos pos, Direction facing) {
        BlockPos support = pos.relative(facing.getOpposite());
        return level.getBlockState(support).isFaceSturdy(level, support, facing);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ON, SCREEN, partProperty());
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked wall face becomes the facing, so the screen points away from the wall.
        Direction facing = context.getClickedFace();
        if (facing.getAxis().isVertical()) return null;
        Level level = context.getLevel();
        BlockPos anchor = context.getClickedPos();
        // Every cell must lie within build height and the world border, be replaceable and have
        // wall support; one failure cancels the whole placement.
        for (int part = 0; part < parts(); part++) {
            BlockPos p = cellPos(anchor, facing, part);
            if (level.isOutsideBuildHeight(p) || !level.getWorldBorder().isWithinBounds(p)
                    || !level.getBlockState(p).canBeReplaced(context)
                    || !hasSupport(level, p, facing)) return null;
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The anchor is already placed at this point; only the server writes the remaining parts,
        // with full updates.
        if (!level.isClientSide()) {
            for (int part = 1; part < parts(); part++) {
                level.setBlock(cellPos(pos, state.getValue(FACING), part),
                        state.setValue(partProperty(), part), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Only this cell's own support is checked here; the tick rechecks the whole grid.
        return hasSupport(level, pos, state.getValue(FACING));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource randomSource) {
        // Validation is deferred one tick and the state is returned unchanged, so removing cells
        // never happens inside a shape update.
        scheduledTickAccess.scheduleTick(pos, this, 1);
        return state;
    }

    /**
     * Skips the excepted position, since the caller is breaking that one, as well as unloaded
     * chunks and cells that no longer match. Only the anchor may be destroyed with drops, so one
     * item drops for the whole set.
     */
    private void removeParts(Level level, BlockPos anchor, Direction facing, BlockPos except, boolean dropAnchor) {
        for (int part = 0; part < parts(); part++) {
            BlockPos p = cellPos(anchor, facing, part);
            if (p.equals(except) || !level.hasChunkAt(p)) continue;
            if (!matches(level.getBlockState(p), facing, part)) continue;
            if (part == 0 && dropAnchor) level.destroyBlock(p, true);
            else level.removeBlock(p, false);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos anchor = anchorOf(pos, state);
        Direction facing = state.getValue(FACING);
        for (int part = 0; part < parts(); part++) {
            BlockPos p = cellPos(anchor, facing, part);
            // Gives up while any cell is unloaded rather than judge the set by missing data.
            if (!level.hasChunkAt(p)) return;
            if (!matches(level.getBlockState(p), facing, part) || !hasSupport(level, p, facing)) {
                // Nothing is excepted and the anchor drops its item when a cell or its support is
                // gone.
                removeParts(level, anchor, facing, null, true);
                return;
            }
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Measured before removeParts clears the anchor; if the anchor was intact, the returned
        // state is rewritten to part 0.
        boolean whole = matches(level.getBlockState(anchorOf(pos, state)), state.getValue(FACING), 0);
        // The other cells vanish without drops; the broken cell is left to the normal break.
        if (!level.isClientSide()) removeParts(level, anchorOf(pos, state), state.getValue(FACING), pos, false);
        BlockState harvested = super.playerWillDestroy(level, pos, state, player);
        return whole ? harvested.setValue(partProperty(), 0) : harvested;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Sneaking passes the interaction on.
        if (player.isSecondaryUseActive()) return InteractionResult.PASS;
        if (!level.isClientSide()) {
            Direction facing = state.getValue(FACING);
            BlockPos anchor = anchorOf(pos, state);
            int previous = state.getValue(SCREEN);
            // An ON state still at screen 0 is treated as screen 1 before stepping to the next
            // channel.
            if (previous == 0 && state.getValue(ON)) previous = 1;
            int screen = CasinoTelevisionChannels.next(previous);
            boolean on = screen != 0;
            for (int part = 0; part < parts(); part++) {
                BlockPos p = cellPos(anchor, facing, part);
                BlockState current = level.getBlockState(p);
                if (matches(current, facing, part)) {
                    // Sent to clients without the neighbour-update flag.
                    level.setBlock(p, current.setValue(ON, on).setValue(SCREEN, screen), Block.UPDATE_CLIENTS);
                }
            }
            // Pitch is higher when the set turns on than when it turns off.
            level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS,
                    0.25F, on ? 0.8F : 0.65F);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int part = large ? state.getValue(partProperty()) : 0;
        int column = part % columns(), row = part / columns();
        // Bottom and top are pixel heights across the whole grid, offset by 16 for each row and
        // clamped to 0..16. Example: large row 0 gives 7..16 and row 1 gives 0..9; a small set
        // gives 3.5..12.5.
        double bottom = columns() == 3 ? 10.5 : (large ? 7 : 3.5);
        double top = columns() == 3 ? 37.5 : (large ? 25  : 12.5);
        // Only the outer left and right edges are inset by half a pixel, so neighbouring cells
        // join seamlessly.
        double x0 = column == 0 ? 0.5 : 0.0;
        double x1 = column == columns() - 1 ? 15.5 : 16.0;
        double y0 = Math.max(0.0, bottom - row * 16);
        double y1 = Math.min(16.0, top - row * 16);
        // For a south-facing set the 2-pixel slab lies at the north edge, against the supporting
        // wall.
        double z0 = 0.0, z1 = 2.0;
        // Each pass rotates the box 90° about the block centre, as many times as the facing's 2D
        // index.
        for (int t = 0; t < state.getValue(FACING).get2DDataValue(); t++) {
            double nx0 = 16.0 - z1;
            double nx1 = 16.0 - z0;
            z0 = x0;
            z1 = x1;
            x0 = nx0;
            x1 = nx1;
        }
        return box(x0, y0, z0, x1, y1, z1);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) return state;
        BlockState result = rotate(state, mirror.getRotation(state.getValue(FACING)));
        int part = state.getValue(partProperty());
        // Flips the column inside its row, so a large set swaps 0↔1 and 2↔3 while a small one
        // stays 0.
        return result.setValue(partProperty(),
                (part / columns()) * columns() + (columns() - 1 - part % columns()));
    }
}
