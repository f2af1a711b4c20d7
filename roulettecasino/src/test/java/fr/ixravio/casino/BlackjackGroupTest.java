/*
 * Runs group blackjack for two players on a server-only launch, clicking menu buttons directly
 * with no screen. Both tests share one static launch, so each builds its table at its own x
 * offset. The first test covers sign-up, withdrawing and re-staking, and a round on a rigged shoe.
 * Its payout goes through the credits to a nearby winner and by claim to an absent one. The second
 * test reloads the chunk mid-round and expects the held stake back.
 */
package fr.ixravio.casino;

import static fr.ixravio.casino.BlackjackTestSupport.*;
import static fr.ixravio.casino.CasinoTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import host.launch.Launch;
import host.launch.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A group blackjack round: two players join, the 200-tick sign-up, stakes held as credits, each seat settled. */
class BlackjackGroupTest {
    static final Launch launch = Launcher.start("fabric");
    static final ServerPlayer first = launch.player;
    static final ServerPlayer second = launch.server.joinPlayer("Second");
    static final ServerLevel level = launch.level();

    @Test
    void twoSeatsPlayAndAreSettledThroughTheCredits() {
        floor(launch, first, 0);
        place(first, RouletteMod.BLACKJACK_TABLE_ITEM, 0);
        BlackjackTableBlockEntity table = (BlackjackTableBlockEntity) level.getBlockEntity(new BlockPos(0, 1, 0));
        open(first, new BlockPos(0, 1, 0));
        BlackjackMenu one = stakeOnMenu(first, 3);
        assertTrue(one.clickMenuButton(first, BlackjackMenu.GROUP));
        long deadline = table.groupDeadline();
        // Signing up opens a 200-tick window counted from the current game time.
        assertEquals(level.getGameTime() + 200, deadline);
        assertFalse(one.clickMenuButton(first, BlackjackMenu.DEAL), "no solo round while the group signs up");

        open(second, new BlockPos(-1, 1, 0));
        BlackjackMenu two = stakeOnMenu(second, 2);
        assertTrue(two.clickMenuButton(second, BlackjackMenu.GROUP));
        assertTrue(two.clickMenuButton(second, BlackjackMenu.WITHDRAW));
        assertEquals(10, count(second, Items.EMERALD), "withdrawing gives the held stake back");
        stakeOnMenu(second, 2);
        assertTrue(two.clickMenuButton(second, BlackjackMenu.GROUP));
        assertEquals(2, table.groupCount());
        // Held stakes stay out of the inventories: 10 minus 3, and 10 minus 2.
        assertEquals(7, count(first, Items.EMERALD));
        assertEquals(8, count(second, Items.EMERALD));

        // Seat 0: ten, ten; seat 1: 5, 6 then a ten; dealer ten up, 7 down.
        table.rigShoe(9, 4, 9, 9, 5, 6, 9);
        // This ticks to one short of the deadline to prove the round does not start early; the
        // following single tick starts it.
        launch.tick((int) (deadline - level.getGameTime()) - 1);
        assertFalse(table.isRoundOn());
        launch.tick(1);
        assertTrue(table.isRoundOn(), "the round starts at the sign-up deadline");
        // Waits up to 300 ticks for the first menu to report the checked action open. The deal
        // runs seat 0, seat 1, dealer, twice, so seat 1's hit takes the last ten for 21.
        tickWhile(launch, () -> !one.can(1), 300);
        assertFalse(two.can(1), "only the active seat plays");
        assertTrue(one.clickMenuButton(first, BlackjackMenu.STAND));
        tickWhile(launch, () -> !two.can(0), 100);
        assertTrue(two.clickMenuButton(second, BlackjackMenu.HIT));

        // The first player walks away: the winnings wait in the credits until claimed.
        first.setPos(60.5, 1, 0.5);
        tickWhile(launch, table::isRoundOn, 600);
        launch.tick(40);
        // Seat 1's 21 beats the dealer's 17 and pays twice its stake of 2.
        assertEquals(8 + 4, count(second, Items.EMERALD), "a nearby winner is paid by the credits");
        assertEquals(7, count(first, Items.EMERALD));
        open(first, new BlockPos(0, 1, 0));
        assertTrue(((BlackjackMenu) first.containerMenu).clickMenuButton(first, BlackjackMenu.CLAIM));
        // The stake of 3, paid twice, gives 6.
        assertEquals(7 + 6, count(first, Items.EMERALD), "the claim delivers the owed winnings");
    }

    @Test
    void aReloadMidRoundReleasesTheHeldStakes() {
        floor(launch, first, 40);
        place(first, RouletteMod.BLACKJACK_TABLE_ITEM, 40);
        open(first, new BlockPos(40, 1, 0));
        assertTrue(stakeOnMenu(first, 3).clickMenuButton(first, BlackjackMenu.GROUP));
        // 240 ticks pass the 200-tick sign-up, so the round is already running when the chunk
        // reloads.
        launch.tick(240);
        assertTrue(((BlackjackTableBlockEntity) level.getBlockEntity(new BlockPos(40, 1, 0))).isRoundOn());
        first.closeContainer();
        level.reloadChunkAt(new BlockPos(40, 1, 0));
        launch.tick(1);
        assertFalse(((BlackjackTableBlockEntity) level.getBlockEntity(new BlockPos(40, 1, 0))).isRoundOn());
        launch.tick(20); // the credits pay every 20 ticks
        assertEquals(10, count(first, Items.EMERALD), "the interrupted round's credit is refunded");
    }
}
