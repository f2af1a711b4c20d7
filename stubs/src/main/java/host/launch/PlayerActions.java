// Host part (no published counterpart): what the game does when a player right-clicks a block face or breaks a block.
package host.launch;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class PlayerActions {
    private PlayerActions() {}

    /**
     * A right click on a face of the block at pos with the item in the hand: unless the player sneaks holding an item,
     * the block's useItemOn, then (PASS, main hand) its useWithoutItem; when neither handled it, the item's useOn.
     */
    public static InteractionResult useItemOn(ServerPlayer player, InteractionHand hand, BlockPos pos, Direction face) {
        ServerLevel level = player.level();
        ItemStack stack = player.getItemInHand(hand);
        Vec3 centre = Vec3.atCenterOf(pos);
        BlockHitResult hit = new BlockHitResult(new Vec3(centre.x + face.getStepX() * 0.5, centre.y + face.getStepY() * 0.5,
                centre.z + face.getStepZ() * 0.5), face, pos, false);
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && holding)) {
            BlockState state = level.getBlockState(pos);
            InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction()) return result;
            if (result == InteractionResult.PASS && hand == InteractionHand.MAIN_HAND) {
                result = state.useWithoutItem(level, player, hit);
                if (result.consumesAction()) return result;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().useOn(new UseOnContext(level, player, hand, stack, pos, face));
    }

    /** A right click in the air with the item in the hand, on the server: the item-use hooks, then (PASS) the item's use. */
    public static InteractionResult useItem(ServerPlayer player, InteractionHand hand) {
        InteractionResult result = GameHooks.useItem(player, player.level(), hand);
        if (result != InteractionResult.PASS) return result;
        ItemStack stack = player.getItemInHand(hand);
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().use(player.level(), player, hand);
    }

    /**
     * A player breaks the block at pos: playerWillDestroy, removal, then (unless creative) the drops of the state it gave.
     * A survival player can't mine a block whose destroy progress is 0: nothing breaks then.
     */
    public static boolean breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !player.isCreative() && state.getDestroyProgress(player, level, pos) <= 0) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        BlockState broken = state.getBlock().playerWillDestroy(level, pos, state, player);
        if (!level.removeBlock(pos, false)) return false;
        if (!player.isCreative()) {
            List<ItemStack> drops = Block.getDrops(broken, level, pos, blockEntity, player, player.getMainHandItem());
            for (ItemStack drop : drops) Block.popResource(level, pos, drop);
        }
        return true;
    }
}
