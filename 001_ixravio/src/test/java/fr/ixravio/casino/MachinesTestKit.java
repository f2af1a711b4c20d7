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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/** What the fortune wheel, slot machine and plinko tests do as a player: floor, place, open, stake, play, collect. */
final class MachinesTestKit {
    private MachinesTestKit() {}

    static Launch launch() { return Launcher.startClient("fabric"); }

    /** A floor around x (y -1, z -1..7), the player standing on it at (x, 0, 0.5) facing south, with nothing on them. */
    static ServerPlayer standAt(Launch launch, int x) {
        for (int dx = -4; dx <= 4; dx++)
            for (int z = -1; z <= 7; z++) launch.level().setBlock(new BlockPos(x + dx, -1, z), Blocks.POLISHED_ANDESITE.defaultBlockState(), 3);
        launch.player.setPos(x + 0.5, 0, 0.5);
        for (int i = 0; i < launch.player.getInventory().getContainerSize(); i++) launch.player.getInventory().setItem(i, ItemStack.EMPTY);
        launch.player.getInventory().setSelectedSlot(8); // the hand; the stakes go in the other hotbar slots
        return launch.player;
    }

    /** The player right-clicks the top of the floor block at (x, -1, 3) holding the item. */
    static InteractionResult place(Launch launch, Item item, int x) {
        launch.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        return PlayerActions.useItemOn(launch.player, InteractionHand.MAIN_HAND, new BlockPos(x, -1, 3), Direction.UP);
    }

    /** The player right-clicks the machine's part with an empty hand; the client shows the screen a tick later. */
    static void open(Launch launch, BlockPos part) {
        launch.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PlayerActions.useItemOn(launch.player, InteractionHand.MAIN_HAND, part, Direction.NORTH);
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
        launch.click(left + from.x + 8, top + from.y + 8, 0);
        launch.click(left + to.x + 8, top + to.y + 8, 0);
        launch.click(left + from.x + 8, top + from.y + 8, 0); // whatever was refused goes back
        launch.tick(1);
    }

    /** Ticks while busy (at most 2000), then 60 more for the steered payout to reach the player; the ticks it was busy. */
    static int playOut(Launch launch, BooleanSupplier busy) {
        int ticks = 0;
        while (busy.getAsBoolean() && ticks < 2000) {
            launch.tick(1);
            ticks++;
        }
        launch.tick(60);
        return ticks;
    }

    static int count(ServerPlayer player, Item item) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(item)) n += player.getInventory().getItem(i).getCount();
        return n;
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
