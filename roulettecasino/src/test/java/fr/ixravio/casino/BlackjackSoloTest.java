/*
 * Plays blackjack as a client would, pressing screen buttons on a client-backed launch, and checks
 * both the server table and what the client receives. The first test places a table, checks its
 * cells and the refusal of an overlapping one, then stakes, deals a rigged hand, doubles and is
 * paid. The second test signs up for a group and watches the lobby countdown reach the open
 * screen. Both tests share one static launch, so the second works at x 30.
 */
package fr.ixravio.casino;

import static fr.ixravio.casino.BlackjackTestSupport.*;
import static fr.ixravio.casino.CasinoTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import host.launch.Launch;
import host.launch.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A solo blackjack round as a player plays it: place the table, open its screen, stake, deal, double, get paid. */
class BlackjackSoloTest {
    static final Launch launch = Launcher.startClient("fabric");
    static final ServerPlayer player = launch.player;
    static final ServerLevel level = launch.level();

    @Test
    void soloRoundThroughTheScreen() {
        floor(launch, player, 0);
        assertEquals(InteractionResult.SUCCESS, place(player, RouletteMod.BLACKJACK_TABLE_ITEM, 0));
        BlockPos anchor = new BlockPos(0, 1, 0);
        // Every part cell, found from the anchor facing north, must hold its own part index; the
        // cell is named in any failure message.
        for (int part = 0; part < BlackjackTableBlock.PARTS; part++) {
            BlockPos cell = BlackjackTableBlock.partPos(anchor, Direction.NORTH, part);
            assertEquals(part, level.getBlockState(cell).getValue(BlackjackTableBlock.PART), cell.toString());
        }
        // A second table whose cells would overlap the first is refused.
        assertEquals(InteractionResult.FAIL, place(player, RouletteMod.BLACKJACK_TABLE_ITEM, 2));
        assertFalse(level.getBlockState(new BlockPos(2, 1, 0)).is(RouletteMod.BLACKJACK_TABLE));

        BlackjackTableBlockEntity table = (BlackjackTableBlockEntity) level.getBlockEntity(anchor);
        player.getInventory().setItem(1, new ItemStack(Items.EMERALD).copyWithCount(10));
        // The screen is opened through a cell off the anchor. The lobby payload and a rendered
        // frame prove the screen works before any stake.
        open(player, new BlockPos(1, 1, 1));
        launch.tick(1);
        assertInstanceOf(BlackjackScreen.class, launch.screen());
        BlackjackMenu clientMenu = (BlackjackMenu) launch.clientMenu();
        assertTrue(clientMenu.lobby() != BlackjackLobby.View.EMPTY, "the lobby payload reached the client");
        assertNotNull(launch.frame(100, 100));

        stake(launch, 2, false);
        // The staked emeralds sit in bet slot 0 of the server menu, not in the inventory.
        assertEquals(2, ((BlackjackMenu) player.containerMenu).bets().getItem(0).getCount());
        // Player 5 and 6, dealer ten up and 7 down; the double draws a ten: 21 against 17.
        table.rigShoe(4, 9, 5, 6, 9);
        press(launch, button(launch.screen(), "gui.roulettecasino.derby.solo"));
        assertTrue(table.isRoundOn());
        // Waits up to 300 ticks for the double button to turn active. The client then sees its own
        // two cards and the dealer's hole card as -1.
        tickWhile(launch, () -> !button(launch.screen(), "gui.roulettecasino.blackjack.double").isActive(), 300);
        assertArrayEquals(new int[] {4, 5}, clientMenu.cards(false));
        assertArrayEquals(new int[] {9, -1}, clientMenu.cards(true));
        press(launch, button(launch.screen(), "gui.roulettecasino.blackjack.double"));
        // Ten minus the first stake of two and the doubling stake of two leaves six.
        assertEquals(6, count(player, Items.EMERALD), "the double took a second stake");

        // The client's table carries the round (update tag) and its renderer draws it.
        BlackjackTableBlockEntity seen = (BlackjackTableBlockEntity) launch.clientBlockEntity(anchor);
        assertEquals("Player", seen.ownerName());
        assertFalse(seen.view().cards.isEmpty());
        assertFalse(launch.renderBlockEntity(seen).nodes().isEmpty());
        assertNotNull(launch.frame(100, 100), "the play panel draws");

        tickWhile(launch, table::isRoundOn, 600);
        launch.tick(20);
        // The doubled stake of 4, paid twice, adds 8 to the 6 left.
        assertEquals(6 + 8, count(player, Items.EMERALD), "a doubled win pays twice the doubled stake");
        assertFalse(launch.screen() instanceof BlackjackScreen, "the table closed the finished round");
    }

    @Test
    void theLobbyFollowsTheSignUpOnTheClient() {
        floor(launch, player, 30);
        place(player, RouletteMod.BLACKJACK_TABLE_ITEM, 30);
        player.getInventory().setItem(1, new ItemStack(Items.EMERALD).copyWithCount(10));
        open(player, new BlockPos(30, 1, 0));
        launch.tick(1);
        stake(launch, 2, false);
        press(launch, button(launch.screen(), "gui.roulettecasino.derby.group"));
        BlackjackMenu clientMenu = (BlackjackMenu) launch.clientMenu();
        assertTrue(clientMenu.lobby().lobby().confirmed());
        // The countdown is shown in seconds; 40 ticks later it reads 8, so one second is 20 ticks.
        assertEquals(10, clientMenu.lobby().lobby().seconds());
        launch.tick(40);
        assertEquals(8, clientMenu.lobby().lobby().seconds(), "the countdown reaches the client while the screen is open");
        assertEquals(8, count(player, Items.EMERALD));
        launch.minecraft().player.closeContainer();
        // The close starts on the client and must reach the server, so one tick passes before the
        // refund is counted.
        launch.tick(1);
        assertEquals(10, count(player, Items.EMERALD), "leaving the sign-up gives the held stake back");
    }
}
