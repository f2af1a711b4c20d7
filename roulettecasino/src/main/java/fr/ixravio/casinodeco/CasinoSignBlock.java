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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A decorative sign plaque anchored to a wall. This class only handles placement, wall anchoring
 * and shapes.
 */
public class CasinoSignBlock extends Block {
    /** The direction the plaque faces out of the wall: north-facing sign is anchored to the south wall. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public CasinoSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getClickedFace();
        // Only walls can host a sign: floor and ceiling placements are refused outright.
        if (!facing.getAxis().isHorizontal()) {
            // Returning null cancels placement.
            return null;
        }
        BlockState state = defaultBlockState().setValue(FACING, facing);
        // The plaque hangs flat against the wall it projects from, so that wall must be solid.
        return canSurvive(state, context.getLevel(), context.getClickedPos()) ? state : null;
    }

    /**
     * The sign needs a sturdy face on its back wall; if that wall goes away, the sign goes with it.
     * A wall in an unloaded chunk counts as support.
     */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // The wall sits behind the plaque. For example, FACING north puts the wall at pos.south(),
        // and it is tested on its north face.
        BlockPos wall = pos.relative(facing.getOpposite());
        // A wall in an unloaded chunk counts as support, so a sign at a chunk edge is not removed
        // while that chunk is not loaded.
        return !level.hasChunkAt(wall) || level.getBlockState(wall).isFaceSturdy(level, wall, facing);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighbourPos,
                                     BlockState neighbour, RandomSource random) {
        // Only a change to the back-wall neighbour can remove the sign. Other neighbours leave it
        // untouched.
        return direction == state.getValue(FACING).getOpposite() && !canSurvive(state, level, pos)
                ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Heights are in 1/16-block pixels. The plaque spans 13.17 - 2.83 ≈ 10.33 px of height.
        return localShape(state.getValue(FACING), 2.8333333333333335D, 13.166666666666666D);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                           CollisionContext context) {
        // Collides with the same box as its outline.
        return getShape(state, level, pos, context);
    }

    /**
     * The plate is 1.65 px thick against the wall side and 15 px wide, inset 0.5 px at each edge.
     * For example, SOUTH lies at z 0 to 1.65, against the north wall. Subclasses can pass other
     * heights.
     */
    protected VoxelShape localShape(Direction facing, double minY, double maxY) {
        return switch (facing) {
            case SOUTH -> Block.box(0.5D, minY, 0.0D, 15.5D, maxY, 1.65D);
            case NORTH -> Block.box(0.5D, minY, 14.35D, 15.5D, maxY, 16.0D);
            case EAST -> Block.box(0.0D, minY, 0.5D, 1.65D, maxY, 15.5D);
            case WEST -> Block.box(14.35D, minY, 0.5D, 16.0D, maxY, 15.5D);
            // FACING holds only horizontal values, so this branch is not reached from a stored
            // state.
            default -> throw new IllegalArgumentException();
        };
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotating FACING also moves the anchor wall, so a rotated sign keeps its wall behind it.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }
}
