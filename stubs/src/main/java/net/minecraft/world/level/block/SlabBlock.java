// Stand-in for Minecraft's net.minecraft.world.level.block.SlabBlock: a bottom, top or double half block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = EnumProperty.create("type", SlabType.class);
    private static final VoxelShape BOTTOM = Block.box(0, 0, 0, 16, 8, 16), TOP = Block.box(0, 8, 0, 16, 16, 16), FULL = Block.box(0, 0, 0, 16, 16, 16);

    public SlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(TYPE, SlabType.BOTTOM));
    }

    /**
     * Only TYPE is defined, unlike Minecraft, whose slabs also carry WATERLOGGED.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(TYPE); }

    /** Placed into the same slab it becomes double; under a clicked ceiling it is a top slab, otherwise a bottom one. */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState there = context.getLevel().getBlockState(context.getClickedPos());
        if (there.is(this)) return there.setValue(TYPE, SlabType.DOUBLE);
        // A click on a block's side always gives a bottom slab here, whereas Minecraft gives a top
        // slab when the hit point is in the upper half.
        return defaultBlockState().setValue(TYPE, context.getClickedFace() == Direction.DOWN ? SlabType.TOP : SlabType.BOTTOM);
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(TYPE)) { case BOTTOM -> BOTTOM; case TOP -> TOP; case DOUBLE -> FULL; };
    }
}
