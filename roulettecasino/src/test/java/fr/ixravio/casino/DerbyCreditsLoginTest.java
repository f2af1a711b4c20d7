/*
 * Covers the derby's credit ledger, DerbyCredits: payouts owed to winners who were away, and
 * stakes held in an open enrollment. One shared client launch serves all three tests, which keep
 * apart by player name or anchor x (0, 100, 200, 300). wonRace places a derby, stakes on lane 0
 * and starts a race with lane 0 as the winner. finish then ticks the race out. Payouts are three
 * times the stake, and the tests check when and where that credit reaches the player.
 */
package fr.ixravio.casino;

import static fr.ixravio.casino.CasinoTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import host.launch.GameHooks;
import host.launch.Launch;
import host.launch.Launcher;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Derby credits: winnings owed to a player who is away, and stakes held across a restart. */
class DerbyCreditsLoginTest {
    /**
     * Static and shared, so derbies and joined players from one test stay in the world for the
     * next. That is why each test uses its own positions.
     */
    static final Launch LAUNCH = Launcher.startClient("fabric");

    /** A solo race the player started with stake emeralds on lane 0, forced to win. */
    static DuckDerbyBlockEntity wonRace(ServerPlayer player, BlockPos anchor, int stake) {
        DuckDerbyBlockEntity machine = DuckDerbyPlay.place(player, anchor);
        // open puts the stake in hotbar slot 0, and stake moves it onto bet slot 0, which is lane
        // 0.
        DuckDerbyPlay.stake(player, DuckDerbyPlay.open(player, anchor, stake), 0);
        machine.start(player, 0);
        // The race must already be running right after start, or the callers' finish loop would
        // return at once.
        assertTrue(machine.isRacing());
        return machine;
    }

    static void finish(DuckDerbyBlockEntity machine) {
        while (machine.isRacing()) LAUNCH.tick(1);
        LAUNCH.tick(40);
    }

    @Test
    void winningsOwedToAPlayerWhoLeftArriveOnLogin() {
        ServerPlayer player = LAUNCH.server.joinPlayer("Leaver");
        DuckDerbyBlockEntity machine = wonRace(player, new BlockPos(0, 0, 2), 5);
        // Disconnecting before the race ends means the winner is offline when it settles.
        player.disconnect();
        finish(machine);
        // The join itself pays, before any tick.
        ServerPlayer back = LAUNCH.server.joinPlayer("Leaver");
        // A stake of 5 pays 3 × 5 = 15, already in the inventory on join, before any tick.
        assertEquals(15, count(back, Items.EMERALD));
    }

    @Test
    void winningsWaitForTheWinnersReturnOrClaim() {
        ServerPlayer player = LAUNCH.player;
        BlockPos anchor = new BlockPos(100, 0, 2);
        DuckDerbyBlockEntity machine = wonRace(player, anchor, 2);
        // Standing 30 blocks from the machine at settlement, the winner is paid nothing yet.
        player.setPos(anchor.getX() + 30, 0, anchor.getZ());
        finish(machine);
        assertEquals(0, count(player, Items.EMERALD));
        // Back at 10 blocks, the held credit arrives within 20 ticks: 3 × 2 = 6.
        player.setPos(anchor.getX() + 10, 0, anchor.getZ());
        LAUNCH.tick(20);
        assertEquals(6, count(player, Items.EMERALD));

        // Clearing the inventory makes the next count show only the second payout.
        player.getInventory().clearContent();
        machine = wonRace(player, anchor, 3);
        BlockPos elsewhere = new BlockPos(200, 0, 2);
        // place also moves the player to x 200.5, so the player is about 100 blocks from the
        // racing machine when it finishes.
        DuckDerbyPlay.place(player, elsewhere);
        finish(machine);
        assertEquals(0, count(player, Items.EMERALD));
        // Opening with 0 emeralds gives the lobby screen with nothing to stake.
        DuckDerbyPlay.open(player, elsewhere, 0);
        LAUNCH.tick(1);
        DuckDerbyScreen screen = assertInstanceOf(DuckDerbyScreen.class, LAUNCH.screen());
        Button claim = button(screen, "gui.roulettecasino.derby.claim");
        assertTrue(claim.visible); // the lobby tells the client a credit waits
        LAUNCH.press(claim);
        LAUNCH.tick(1);
        // The claim pays the 3-emerald stake three times: 9.
        assertEquals(9, count(player, Items.EMERALD));
    }

    @Test
    void heldStakesComeBackAfterARestart() {
        ServerPlayer player = LAUNCH.server.joinPlayer("Stayer");
        BlockPos anchor = new BlockPos(300, 0, 2);
        DuckDerbyBlockEntity machine = DuckDerbyPlay.place(player, anchor);
        DuckDerbyMenu menu = DuckDerbyPlay.open(player, anchor, 8);
        DuckDerbyPlay.stake(player, menu, 2);
        // Button 1 enrols in a group race, so the 8 emeralds leave the menu and are held by the
        // machine.
        assertTrue(menu.clickMenuButton(player, 1));
        // Closing the container does not return an enrolled stake, unlike an unplayed draft.
        player.closeContainer();
        // Kept only to compare object identity after the reload.
        DerbyCredits before = DerbyCredits.get(LAUNCH.server);
        LAUNCH.server.saveAll();
        LAUNCH.server.reload();
        // Runs the server-started hook, as a real start would after the reload.
        GameHooks.serverStarted(LAUNCH.server);
        assertNotSame(before, DerbyCredits.get(LAUNCH.server)); // the ledger was read back from roulettecasino:derby_credits
        LAUNCH.tick(20);
        // The held stake is refunded in full within 20 ticks of the restart.
        assertEquals(8, count(player, Items.EMERALD));
        // 200 ticks covers the enrollment window that was still open before the restart.
        LAUNCH.tick(200);
        assertFalse(machine.isRacing()); // with no stake held any more, the window closes without a race
        assertEquals(8, count(player, Items.EMERALD));
    }
}
