/*
 * Table block whose four boolean side properties mark which horizontal neighbours are the same
 * table block, with one fixed collision box and one fixed outline whatever those sides are.
 * Placement computes all four sides from the world and is refused without centre support below.
 * Afterwards each horizontal neighbour update rewrites only that side, and losing support
 * underneath turns the table into air. Rotation and mirroring move the side flags through
 * Connections.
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Table qui se raccorde aux tables voisines ; elle a besoin d'un support en dessous.
 */
public final class CasinoTableBlock extends Block {
    private final VoxelShape collision;
    private final VoxelShape outline;

    /**
     * shape holds pixel heights from 0 to 16. Collision runs from shape[0] to shape[1] over the
     * full footprint, and the outline runs from the floor up to shape[2]. An array with fewer than
     * three entries throws.
     */
    public CasinoTableBlock(Properties properties, double[] shape) {
        super(properties);
        this.collision = box(0, shape[0], 0, 16, shape[1], 16);
        this.outline = box(0, 0, 0, 16, shape[2], 16);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(Connections.NORTH, false).setValue(Connections.EAST, false)
                .setValue(Connections.SOUTH, false).setValue(Connections.WEST, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(Connections.NORTH, Connections.EAST, Connections.SOUTH, Connections.WEST);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return Block.canSupportCenter(level, pos.below(), Direction.UP);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = Connections.around(this, defaultBlockState(), context.getLevel(), context.getClickedPos());
        // Returning null makes the placement fail, so a table is never placed on a block that
        // cannot hold it at the centre.
        return canSurvive(state, context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Plus de support : la table disparait.
        if (direction == Direction.DOWN && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        // The side property follows the neighbour's current state, so breaking an adjacent table
        // clears the flag on this one, and an update from above leaves the state unchanged.
        return direction.getAxis().isHorizontal()
                ? state.setValue(Connections.of(direction), neighborState.is(this))
                : state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return outline;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return collision;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return Connections.rotate(state, rotation);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return Connections.mirror(state, mirror);
    }
}
