/*
 * Ties a machine's bet container to the player who owns its payout target. mayUse lets anyone act
 * while the bets are empty or the machine routes no payouts; otherwise a server player passes only
 * if the owner is blank or theirs. changed makes a server player the payout target once bets are
 * non-empty, when they were empty before or the owner is blank or theirs.
 */
package fr.ixravio.casino;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class CasinoWagerRouting {
    private CasinoWagerRouting() {}

    public static boolean mayUse(BlockEntity machine, SimpleContainer bets, Player player) {
        if (bets.isEmpty() || !(machine instanceof CasinoPayoutMachine routed)) return true;
        String owner = routed.payoutTarget().owner();
        // With no player, access is allowed only while no owner is recorded.
        if (player == null) return owner.isEmpty();
        if (!(player instanceof ServerPlayer)) return true;
        return owner.isEmpty() || owner.equals(player.getUUID().toString());
    }

    public static void changed(BlockEntity machine, SimpleContainer bets,
                               Player player, boolean wasEmpty) {
        if (!(player instanceof ServerPlayer) || !(machine instanceof CasinoPayoutMachine routed)
                || bets.isEmpty() || !wasEmpty && !routed.payoutTarget().owner().isEmpty()
                && !routed.payoutTarget().owner().equals(player.getUUID().toString())) {
            return;
        }
        routed.payoutTarget(CasinoPayoutTarget.of(player));
    }
}
