package fr.ixravio.casino;

import net.minecraft.world.level.block.Block;

/** The croupier's job site: the block behind the dealer point of interest. */
public final class DealerStationBlock extends Block {
    public DealerStationBlock(Properties properties) {
        super(properties);
    }
}
