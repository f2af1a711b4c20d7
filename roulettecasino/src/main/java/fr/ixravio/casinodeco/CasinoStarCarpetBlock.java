/*
 * Holds one horizontal facing, set from the placing player's direction when placed and north
 * otherwise, and adds no shape, survival or tick rules beyond a plain block.
 */
package fr.ixravio.casinodeco;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A star-patterned felt whose pattern follows the placing player's direction. */
public final class CasinoStarCarpetBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public CasinoStarCarpetBlock(Properties properties) {
        super(properties);
        // North is the facing for any state not made through getStateForPlacement.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Unlike CasinoDecorBlock floor pieces, the direction is not reversed, so a player looking
        // east stores EAST.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }
}
