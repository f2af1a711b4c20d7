package fr.ixravio.casino;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The cabinet's item: placing it clears the cells of the other parts of the
 * cabinet before the clicked block is placed.
 */
public final class PlinkoItem extends BlockItem {

    public PlinkoItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * Clears every part cell other than the clicked one, leaving water where
     * there was water, then places the block.
     */
    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockPos origin = PlinkoBlock.originOf(pos, state);
        // One pass per part, 9 in all, each cell found from the origin along the facing.
        for (int part = 0; part < PlinkoBlock.PARTS; part++) {
            BlockPos cell = PlinkoBlock.partPos(origin, state.getValue(PlinkoBlock.FACING), part);
            // The clicked cell is skipped; super.placeBlock puts the block there.
            if (!cell.equals(pos)) {
                // Cells holding water are left as water; the rest become air.
                level.setBlock(cell,
                        level.isWaterAt(cell) ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 27);
            }
        }
        // Runs only after the other cells are cleared.
        return super.placeBlock(context, state);
    }

}
