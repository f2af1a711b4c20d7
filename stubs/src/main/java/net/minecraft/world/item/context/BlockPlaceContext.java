// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: where a block item puts its block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private boolean replaceClicked = true; // the clicked block itself gives way (air, or a block that accepts the item)

    public BlockPlaceContext(UseOnContext use) {
        super(use.getLevel(), use.getPlayer(), use.getHand(), use.getItemInHand(), use.getClickedPos(), use.getClickedFace());
        replaceClicked = use.getLevel().getBlockState(use.getClickedPos()).canBeReplaced(this);
    }

    @Override public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : super.getClickedPos().relative(getClickedFace());
    }

    // Whether the target cell can take the new block.
    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this); }
}
