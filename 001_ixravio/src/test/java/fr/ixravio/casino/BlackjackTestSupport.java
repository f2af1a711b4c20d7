package fr.ixravio.casino;

import java.util.function.BooleanSupplier;

import host.launch.Launch;
import host.launch.PlayerActions;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** What the card-table tests do as a player: a floor, placing a table, opening it, staking through the screen. */
final class BlackjackTestSupport {
    private BlackjackTestSupport() {}

    /** A floor at y 0 around (x, 0); the player stands on it south of the table spot, hands and inventory empty. */
    static ServerPlayer floor(Launch launch, ServerPlayer player, int x) {
        for (int dx = -6; dx <= 6; dx++)
            for (int z = -5; z <= 5; z++) launch.level().setBlock(new BlockPos(x + dx, 0, z), Blocks.POLISHED_ANDESITE.defaultBlockState(), 3);
        player.getInventory().clearContent();
        player.setPos(x + 0.5, 1, -3.5);
        return player;
    }

    /** Right-clicks the top of the floor at (x, 0, 0) holding the item: the table's anchor goes to (x, 1, 0), facing north. */
    static InteractionResult place(ServerPlayer player, Item item, int x) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        return PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, new BlockPos(x, 0, 0), Direction.UP);
    }

    /** Steps up to the table's front edge and right-clicks one of its cells with an empty hand. */
    static void open(ServerPlayer player, BlockPos cell) {
        player.setPos(cell.getX() - 0.5, 1, -0.8);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, cell, Direction.UP);
    }

    /** The open screen's button whose label has this translation key. */
    static Button button(Launch launch, String key) {
        return (Button) launch.screen().children().stream()
                .filter(w -> w instanceof Button b && b.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(key))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + key));
    }

    /** Clicks the widget and lets the server's answer reach the client. */
    static void press(Launch launch, AbstractWidget widget) {
        if (!widget.isActive()) throw new AssertionError("button not active: " + widget.getMessage().getString());
        launch.press(widget);
        launch.tick(1);
    }

    /**
     * Through the lobby screen: picks up hotbar slot 1 and right-clicks `count` items onto bet slot 0, then puts the
     * rest back. The lobby window's corner is the solo button less its offset (14, 133), or (14, 140) in baccarat.
     */
    static void stake(Launch launch, int count, boolean baccarat) {
        Button solo = button(launch, "gui.roulettecasino.derby.solo");
        int left = solo.getX() - 14, top = solo.getY() - (baccarat ? 140 : 133);
        var menu = launch.clientMenu();
        Slot from = menu.getSlot(menu.slots.size() - 8), to = menu.getSlot(0);
        launch.click(left + from.x + 8, top + from.y + 8, 0);
        for (int i = 0; i < count; i++) launch.click(left + to.x + 8, top + to.y + 8, 1);
        launch.click(left + from.x + 8, top + from.y + 8, 0);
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

    /** Ticks while the condition holds, at most `limit` ticks; the ticks run. */
    static int tickWhile(Launch launch, BooleanSupplier busy, int limit) {
        int n = 0;
        while (busy.getAsBoolean() && n < limit) { launch.tick(1); n++; }
        return n;
    }

    static int count(ServerPlayer player, Item item) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(item)) n += player.getInventory().getItem(i).getCount();
        return n;
    }
}
