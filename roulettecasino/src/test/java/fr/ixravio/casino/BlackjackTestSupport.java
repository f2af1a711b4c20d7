package fr.ixravio.casino;

import host.launch.Launch;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** What the card-table tests do as a player: a floor, placing a table, opening it, staking through the screen. */
final class BlackjackTestSupport {
    private BlackjackTestSupport() {}

    /** A floor at y 0 around (x, 0); the player stands on it south of the table spot, hands and inventory empty. */
    static ServerPlayer floor(Launch launch, ServerPlayer player, int x) {
        CasinoTestKit.floor(launch.level(), 0, x - 6, x + 6, -5, 5);
        player.getInventory().clearContent();
        player.setPos(x + 0.5, 1, -3.5);
        return player;
    }

    /** Right-clicks the top of the floor at (x, 0, 0) holding the item: the table's anchor goes to (x, 1, 0), facing north. */
    static InteractionResult place(ServerPlayer player, Item item, int x) {
        return CasinoTestKit.placeOn(player, item, new BlockPos(x, 0, 0));
    }

    /** Steps up to the table's front edge and right-clicks one of its cells with an empty hand. */
    static void open(ServerPlayer player, BlockPos cell) {
        player.setPos(cell.getX() - 0.5, 1, -0.8);
        CasinoTestKit.openOn(player, cell, Direction.UP);
    }

    /**
     * Through the lobby screen: picks up hotbar slot 1 and right-clicks `count` items onto bet slot 0, then puts the
     * rest back. The lobby window's corner is the solo button less its offset (14, 133), or (14, 140) in baccarat.
     */
    static void stake(Launch launch, int count, boolean baccarat) {
        Button solo = CasinoTestKit.button(launch.screen(), "gui.roulettecasino.derby.solo");
        int left = solo.getX() - 14, top = solo.getY() - (baccarat ? 140 : 133);
        var menu = launch.clientMenu();
        Slot from = menu.getSlot(menu.slots.size() - 8), to = menu.getSlot(0);
        CasinoTestKit.clickSlot(launch, left, top, from, 0);
        for (int i = 0; i < count; i++) CasinoTestKit.clickSlot(launch, left, top, to, 1);
        CasinoTestKit.clickSlot(launch, left, top, from, 0);
        launch.tick(1);
    }

    /** The same clicks on the server's menu: hotbar slot 1 (menu slot 31) holds 10 emeralds, `count` go on bet slot 0. */
    static BlackjackMenu stakeOnMenu(ServerPlayer player, int count) {
        BlackjackMenu menu = (BlackjackMenu) player.containerMenu;
        player.getInventory().setItem(1, new ItemStack(Items.EMERALD).copyWithCount(10));
        menu.clicked(31, 0, ContainerInput.PICKUP, player);
        for (int i = 0; i < count; i++) menu.clicked(0, 1, ContainerInput.PICKUP, player);
        menu.clicked(31, 0, ContainerInput.PICKUP, player);
        return menu;
    }
}
