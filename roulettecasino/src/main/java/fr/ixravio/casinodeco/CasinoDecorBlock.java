package fr.ixravio.casinodeco;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A one-block decor piece with a facing: its boxes (pixels, drawn facing south) turn with it.
 * A floor piece rests on a sturdy floor; a wall piece hangs on the sturdy wall behind it.
 */
public class CasinoDecorBlock extends HorizontalDirectionalBlock {
    private final VoxelShape[] shapes;
    private final boolean onWall;
    private final MapCodec<CasinoDecorBlock> codec;

    public CasinoDecorBlock(Properties properties, double[][] boxes, boolean onWall) {
        super(properties);
        this.codec = simpleCodec(p -> new CasinoDecorBlock(p, boxes, onWall));
        this.shapes = DecorShapes.byFacing(boxes);
        this.onWall = onWall;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected MapCodec<? extends CasinoDecorBlock> codec() {
        return codec;
    }

    /** Whether the piece hangs on a wall rather than standing on a floor. */
    public boolean onWall() {
        return onWall;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A wall piece faces out from the clicked wall; a floor piece faces the placing player.
        Direction facing = onWall ? context.getClickedFace() : context.getHorizontalDirection().getOpposite();
        if (facing.getAxis() == Direction.Axis.Y) return null;
        BlockState state = defaultBlockState().setValue(FACING, facing);
        return canSurvive(state, context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (!onWall) return Block.canSupportCenter(level, pos.below(), Direction.UP);
        Direction facing = state.getValue(FACING);
        BlockPos wall = pos.relative(facing.getOpposite());
        return level.getBlockState(wall).isFaceSturdy(level, wall, facing);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos otherPos, BlockState other, RandomSource random) {
        // Losing the floor or the wall removes the piece.
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes[DecorShapes.index(state.getValue(FACING))];
    }
}
