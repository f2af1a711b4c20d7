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
 * The slot machine's item: placing it clears the two cells above the clicked one, where the
 * machine's upper and top parts go, before the lower part is placed.
 */
public final class SlotMachineItem extends BlockItem {

    public SlotMachineItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        for (int offset = 1; offset <= 2; offset++) {
            BlockPos cell = pos.above(offset);
            // Cells holding water are left as water; the rest become air.
            level.setBlock(cell,
                    level.isWaterAt(cell) ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 27);
        }
        return super.placeBlock(context, state);
    }
}
