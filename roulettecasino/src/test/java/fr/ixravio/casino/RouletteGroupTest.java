/*
 * Plays one group roulette round from start to claim. Alice places the table and opens enrolment
 * through the client screen with a red stake. Bob and Carol enrol on the server side, and the test
 * then advances game time to the group deadline. After the spin every player is moved out of
 * delivery range, so the only payout is the one the winner claims at a second table. The helpers
 * share the launch's level, and join relies on whatever container menu the player already has
 * open.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A group round: three players on red, black and green, one withdrawal, the 200-tick deadline, settlement, claim. */
class RouletteGroupTest {
    @Test
    void groupRoundSettlesThroughDerbyCredits() {
        Launch launch = Launcher.startClient("fabric").tick(1);
        // Alice is the client's own player, so only she can use the screen; Bob and Carol are
        // server-side players driven through their menus.
        ServerPlayer alice = launch.player, bob = launch.server.joinPlayer("Bob"), carol = launch.server.joinPlayer("Carol");
        var level = launch.level();
        BlockPos origin = new BlockPos(2, 0, 2);
        place(alice, origin);
        var table = (RouletteBlockEntity) level.getBlockEntity(origin);

        // Alice opens the round through the screen with 10 on red.
        alice.getInventory().setItem(9, new ItemStack(Items.EMERALD).copyWithCount(10));
        PlayerActions.useItemOn(alice, InteractionHand.MAIN_HAND, origin, Direction.UP);
        launch.tick(1);
        var screen = (RouletteScreen) launch.screen();
        var play = RouletteSoloTest.button(screen, "solo");
        // The screen's top-left corner is worked out from the solo button, which sits 14 right and
        // 133 below it. Two clicks then pick up the emeralds from menu slot 9 and drop them on
        // column 0.
        RouletteSoloTest.clickSlot(launch, play.getX() - 14, play.getY() - 133, 9);
        RouletteSoloTest.clickSlot(launch, play.getX() - 14, play.getY() - 133, 0);
        launch.tick(1);
        launch.press(RouletteSoloTest.button(screen, "group"));
        // The press tick is the reference point for the group deadline counted further down.
        long opened = level.getGameTime();
        assertTrue(table.group().enrolling());
        // Opening the group leaves the table's bet slots empty, so Alice's stake is no longer held
        // in them.
        assertTrue(table.bets().isEmpty());
        launch.tick(1);
        assertNull(launch.screen());

        // Bob joins on black, withdraws (his stake comes back) and joins again; Carol joins on green.
        join(bob, origin, 4, 1);
        PlayerActions.useItemOn(bob, InteractionHand.MAIN_HAND, origin, Direction.UP);
        // Withdrawing puts Bob's 4 emeralds back and leaves Alice as the only member.
        assertTrue(bob.containerMenu.clickMenuButton(bob, RouletteMenu.WITHDRAW));
        assertEquals(4, emeralds(bob));
        assertEquals(1, table.group().members().size());
        // A count of 0 adds nothing new: Bob re-stakes the 4 emeralds the withdrawal gave back, in
        // column 1 (black).
        join(bob, origin, 0, 1);
        join(carol, origin, 1, 2);
        assertEquals(3, table.group().members().size());

        // The round starts at the deadline; its winnings are settled 12 ticks after the wheel stops.
        launch.tick((int) (opened + RouletteGroup.TICKS - 1 - level.getGameTime()));
        assertTrue(table.group().enrolling());
        launch.tick(1);
        assertTrue(table.isSpinning());
        // Players at (40.5, 40.5) are about 54 blocks from the table, well past the 16-block
        // delivery range.
        for (ServerPlayer p : List.of(alice, bob, carol)) p.setPos(40.5, 0, 40.5);
        // This covers the whole spin plus enough slack for settlement, which happens 12 ticks
        // after the wheel stops.
        launch.tick(RouletteSpin.DURATION + 60);
        int outcome = table.group().outcome();
        assertEquals(RouletteSpin.color(RouletteSpin.pocket(level.getBlockState(origin).getValue(RouletteBlock.FRAME))), outcome);
        // Nobody is within 16 blocks: nothing is delivered until the winner claims at another table.
        for (ServerPlayer p : List.of(alice, bob, carol)) assertEquals(0, emeralds(p));
        // Player order matches the colour indices: Alice on red is 0, Bob on black is 1, Carol on
        // green is 2.
        ServerPlayer winner = List.of(alice, bob, carol).get(outcome);
        place(winner, new BlockPos(40, 0, 42));
        PlayerActions.useItemOn(winner, InteractionHand.MAIN_HAND, new BlockPos(40, 0, 42), Direction.UP);
        assertTrue(winner.containerMenu.clickMenuButton(winner, RouletteMenu.CLAIM));
        // Red pays 10 × 2 = 20, black pays 4 × 2 = 8, and green pays 1 × 36 = 36.
        assertEquals(List.of(20, 8, 36).get(outcome), emeralds(winner));
        assertFalse(table.isSpinning());
    }

    private static void place(ServerPlayer player, BlockPos origin) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RouletteMod.TABLE_ITEM));
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, origin, Direction.UP);
    }

    /** Opens the table (or keeps the open draft), stakes the count more emeralds in the column and confirms. */
    private static void join(ServerPlayer player, BlockPos origin, int count, int column) {
        // After a withdrawal the menu is still open, so the table is reopened only when another
        // menu is showing.
        if (!(player.containerMenu instanceof RouletteMenu)) PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, origin, Direction.UP);
        player.getInventory().add(new ItemStack(Items.EMERALD).copyWithCount(count));
        var menu = player.containerMenu;
        // The first click picks up the stack from menu slot 36, where the added emeralds are
        // expected to land. The second click drops it on the column.
        menu.clicked(36, 0, ContainerInput.PICKUP, player);
        menu.clicked(column, 0, ContainerInput.PICKUP, player);
        assertTrue(menu.clickMenuButton(player, RouletteMenu.GROUP));
        // Zero means the player's whole holding, new and earlier emeralds alike, went into the
        // stake.
        assertEquals(0, emeralds(player));
    }

    private static int emeralds(ServerPlayer player) {
        // Counts only non-equipment slots, so armour and offhand stacks are ignored.
        return player.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(Items.EMERALD)).mapToInt(ItemStack::getCount).sum();
    }
}
