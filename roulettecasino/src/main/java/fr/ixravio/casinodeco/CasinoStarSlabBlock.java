/*
 * Slab block with an added horizontal FACING property. Single slabs take the placer's horizontal
 * direction, and a slab completed into a double keeps the facing that the base slab placement
 * returns. Rotation and mirroring only turn FACING and leave the slab type as it is.
 */
package fr.ixravio.casinodeco;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Dalle orientee : FACING suit la direction du poseur, sauf pour une dalle double.
 */
public final class CasinoStarSlabBlock extends SlabBlock {
    public CasinoStarSlabBlock(Properties properties) {
        super(properties);
        // By this point the base constructor has registered its default state and added FACING
        // through createBlockStateDefinition, so NORTH can be set on top of that state.
        this.registerDefaultState(this.defaultBlockState().setValue(CasinoStarCarpetBlock.FACING, Direction.NORTH));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        if (state.getValue(TYPE) == SlabType.DOUBLE) {
            return state;
        }
        return state.setValue(CasinoStarCarpetBlock.FACING, context.getHorizontalDirection());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(CasinoStarCarpetBlock.FACING);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(CasinoStarCarpetBlock.FACING, rotation.rotate(state.getValue(CasinoStarCarpetBlock.FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes a rotation of FACING. A mirror across FACING's axis gives a half turn,
        // so NORTH becomes SOUTH, while a facing on the other axis gets no turn.
        return rotate(state, mirror.getRotation(state.getValue(CasinoStarCarpetBlock.FACING)));
    }
}
