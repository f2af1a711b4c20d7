/*
 * Tells whether a player can reach a block position with extra added distance, by passing the call
 * to canInteractWithBlock.
 */
package fr.ixravio.casino.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public final class PlayerRange {
  public static boolean canReach(Player player, BlockPos pos, double extra) {
    return player.canInteractWithBlock(pos, extra);
  }
}
