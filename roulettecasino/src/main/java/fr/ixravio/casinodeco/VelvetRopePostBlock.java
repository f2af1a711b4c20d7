/*
 * Makes a post block whose four horizontal boolean connection properties select one of sixteen
 * precomputed outline and collision shapes. Placement and neighbour updates keep those properties
 * matching adjacent posts of the same block. The post turns to air once the block beneath stops
 * supporting its centre. Rotation and mirroring are handed to Connections so the properties turn
 * with the structure.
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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class VelvetRopePostBlock extends Block {
    /**
     * These arrays are indexed by Connections.mask(state), so that value must stay within 0 to 15.
     */
    private final VoxelShape[] collisions = new VoxelShape[16];
    private final VoxelShape[] outlines = new VoxelShape[16];

    public VelvetRopePostBlock(Properties properties) {
        super(properties);
        registerDefaultState(
                stateDefinition.any()
                        .setValue(Connections.NORTH, false)
                        .setValue(Connections.EAST, false)
                        .setValue(Connections.SOUTH, false)
                        .setValue(Connections.WEST, false)
        );
        // The shapes are built once per block instance, so shape queries do no geometry work, and
        // both geometry tables need at least sixteen entries.
        for (int mask = 0; mask < 16; mask++) {
            collisions[mask] = union(DecorGeometry.ROPE_COLLISION[mask]);
            outlines[mask] = union(DecorGeometry.ROPE_SELECTION[mask]);
        }
    }

    /**
     * Each row holds minX, minY, minZ, maxX, maxY and maxZ in sixteenths of a block, as Block.box
     * expects. An empty row list yields an empty shape, and optimize merges the unioned boxes.
     */
    private static VoxelShape union(double[][] boxes) {
        VoxelShape shape = Shapes.empty();
        for (double[] bounds : boxes) {
            shape = Shapes.or(shape, box(bounds[0], bounds[1], bounds[2],
                    bounds[3], bounds[4], bounds[5]));
        }
        return shape.optimize();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(Connections.NORTH, Connections.EAST, Connections.SOUTH, Connections.WEST);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Only the centre of the top face of the block below must be sturdy, not the full face.
        return Block.canSupportCenter(level, pos.below(), Direction.UP);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = Connections.around(
                this,
                defaultBlockState(),
                context.getLevel(),
                context.getClickedPos()
        );
        // Returning null makes the game cancel the placement.
        return canSurvive(state, context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            LevelReader level,
            ScheduledTickAccess ticks,
            BlockPos pos,
            Direction direction,
            BlockPos neighborPos,
            BlockState neighbor,
            RandomSource random
    ) {
        // Only an update from below can remove support, so updates from other directions skip this
        // check.
        if (direction == Direction.DOWN && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        // A horizontal update sets that side's connection to whether the neighbour is this same
        // block, and vertical updates leave the state unchanged.
        return direction.getAxis().isHorizontal()
                ? state.setValue(Connections.of(direction), neighbor.is(this))
                : state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return outlines[Connections.mask(state)];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return collisions[Connections.mask(state)];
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
