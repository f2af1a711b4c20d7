package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.BooleanSupplier;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;

/** What the fortune wheel, slot machine and plinko tests do as a player: floor, place, open, stake, play, collect. */
final class MachinesTestKit {
    private MachinesTestKit() {}

    static Launch launch() { return Launcher.startClient("fabric"); }

    /** A floor around x (y -1, z -1..7), the player standing on it at (x, 0, 0.5) facing south, with nothing on them. */
    static ServerPlayer standAt(Launch launch, int x) {
        CasinoTestKit.floor(launch.level(), -1, x - 4, x + 4, -1, 7);
        launch.player.setPos(x + 0.5, 0, 0.5);
        launch.player.getInventory().clearContent();
        launch.player.getInventory().setSelectedSlot(8); // the hand; the stakes go in the other hotbar slots
        return launch.player;
    }

    /** The player right-clicks the top of the floor block at (x, -1, 3) holding the item. */
    static InteractionResult place(Launch launch, Item item, int x) {
        return CasinoTestKit.placeOn(launch.player, item, new BlockPos(x, -1, 3));
    }

    /** The player right-clicks the machine's part with an empty hand; the client shows the screen a tick later. */
    static void open(Launch launch, BlockPos part) {
        CasinoTestKit.openOn(launch.player, part, Direction.NORTH);
        launch.tick(1);
    }

    static Button play(Launch launch) {
        return (Button) launch.screen().children().stream().filter(Button.class::isInstance).findFirst().orElseThrow();
    }

    /** Picks up hotbar slot `hotbar` and puts it down on bet slot `bet`, clicking the screen (the window sits at the
     *  play button less its offset 76, 133 in all three screens). */
    static void stake(Launch launch, int hotbar, int bet) {
        Button play = play(launch);
        int left = play.getX() - 76, top = play.getY() - 133;
        var menu = launch.clientMenu();
        Slot from = menu.getSlot(menu.slots.size() - 9 + hotbar), to = menu.getSlot(bet);
        CasinoTestKit.clickSlot(launch, left, top, from, 0);
        CasinoTestKit.clickSlot(launch, left, top, to, 0);
        CasinoTestKit.clickSlot(launch, left, top, from, 0); // whatever was refused goes back
        launch.tick(1);
    }

    /** Ticks while busy (at most 2000), then 60 more for the steered payout to reach the player; the ticks it was busy. */
    static int playOut(Launch launch, BooleanSupplier busy) {
        int ticks = CasinoTestKit.tickWhile(launch, busy, 2000);
        launch.tick(60);
        return ticks;
    }

    /** Item entities of this item lying within 6 blocks of pos, summed. */
    static int lying(ServerLevel level, BlockPos pos, Item item) {
        int n = 0;
        for (ItemEntity entity : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(6)))
            if (entity.getItem().is(item)) n += entity.getItem().getCount();
        return n;
    }

    /** The player breaks the part in survival while away from the machine (so nothing is picked up). */
    static void breakAway(Launch launch, BlockPos part) {
        launch.player.setPos(part.getX() + 40.5, 0, 0.5);
        launch.player.setCreative(false);
        assertEquals(true, PlayerActions.breakBlock(launch.player, part));
        launch.tick(1);
    }
}
