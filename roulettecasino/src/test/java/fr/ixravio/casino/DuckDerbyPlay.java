package fr.ixravio.casino;

import host.launch.Launch;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** What the derby tests do as players: place the derby, open it, stake, click its screen. */
final class DuckDerbyPlay {
    /** Menu index of the first hotbar slot (12 bet slots, then 27 inventory slots). */
    static final int HOTBAR_0 = 39;

    private DuckDerbyPlay() {}

    /** Places the derby from the item with its anchor at anchor (the player stands 1.5 blocks in front of it). */
    static DuckDerbyBlockEntity place(ServerPlayer player, BlockPos anchor) {
        player.setPos(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() - 1.5);
        CasinoTestKit.placeOn(player, RouletteMod.DUCK_DERBY_ITEM, anchor);
        return (DuckDerbyBlockEntity) player.level().getBlockEntity(anchor);
    }

    /** Opens the derby with an empty hand, with count emeralds in the first hotbar slot. */
    static DuckDerbyMenu open(ServerPlayer player, BlockPos anchor, int emeralds) {
        player.getInventory().setItem(0, new ItemStack(Items.EMERALD).copyWithCount(emeralds));
        player.getInventory().setSelectedSlot(8);
        CasinoTestKit.useOn(player, anchor, Direction.UP);
        return (DuckDerbyMenu) player.containerMenu;
    }

    /** Moves the first hotbar stack onto a bet slot through the server menu's clicks. */
    static void stake(ServerPlayer player, DuckDerbyMenu menu, int betSlot) {
        menu.clicked(HOTBAR_0, 0, ContainerInput.PICKUP, player);
        menu.clicked(betSlot, 0, ContainerInput.PICKUP, player);
    }

    /** A left click on a slot of the client's derby screen (screen positions from its solo button at 14, 137). */
    static void clickSlot(Launch launch, DuckDerbyScreen screen, int index) {
        Button solo = CasinoTestKit.button(screen, "gui.roulettecasino.derby.solo");
        Slot slot = screen.getMenu().getSlot(index);
        CasinoTestKit.clickSlot(launch, solo.getX() - 14, solo.getY() - 137, slot, 0);
    }
}
