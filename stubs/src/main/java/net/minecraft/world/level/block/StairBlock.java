// Stand-in for Minecraft's net.minecraft.world.level.block.StairBlock: straight stairs facing the placer, made after a base block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class StairBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    private static final VoxelShape BOTTOM = Block.box(0, 0, 0, 16, 8, 16);
    private final BlockState base;

    public StairBlock(BlockState base, BlockBehaviour.Properties properties) {
        super(properties);
        this.base = base;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    /**
     * Only FACING is defined, so these stairs are always straight and bottom-half; Minecraft's
     * stairs also carry HALF, SHAPE and WATERLOGGED and connect to neighbouring stairs.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState().setValue(FACING, context.getHorizontalDirection()); }

    /** A bottom half plus the upper half on the FACING side. */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape step = switch (state.getValue(FACING)) {
            case SOUTH -> Block.box(0, 8, 8, 16, 16, 16);
            case WEST -> Block.box(0, 8, 0, 8, 16, 16);
            case EAST -> Block.box(8, 8, 0, 16, 16, 16);
            default -> Block.box(0, 8, 0, 16, 16, 8);
        };
        return Shapes.or(BOTTOM, step);
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }
    @Override protected BlockState mirror(BlockState state, Mirror mirror) { return rotate(state, mirror.getRotation(state.getValue(FACING))); }

    /**
     * Minecraft's stairs keep the plain block text here, without the added base block.
     */
    @Override public String toString() { return super.toString() + "(stairs of " + base.getBlock() + ")"; }
}
