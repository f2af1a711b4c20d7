package fr.ixravio.casinodeco;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Plain block whose fire values are fixed: spread speed always returns IGNITE_ODDS (5) and
 * flammability always returns BURN_ODDS (20), whatever the state, position or side asked about.
 */
public class CasinoWoodPanelBlock extends Block {
    public static final int IGNITE_ODDS = 5;
    public static final int BURN_ODDS = 20;

    public CasinoWoodPanelBlock(Properties properties) {
        super(properties);
    }

    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return IGNITE_ODDS;
    }

    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return BURN_ODDS;
    }
}
