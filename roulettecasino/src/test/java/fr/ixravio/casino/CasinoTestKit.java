package fr.ixravio.casino;

import java.util.function.BooleanSupplier;

import host.launch.Launch;
import host.launch.PlayerActions;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** What every machine's tests do as a player: lay a floor, place and open a machine, use its screen, count, wait. */
final class CasinoTestKit {
    private CasinoTestKit() {}

    /** Polished andesite at height y over x0..x1, z0..z1. */
    static void floor(ServerLevel level, int y, int x0, int x1, int z0, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) level.setBlock(new BlockPos(x, y, z), Blocks.POLISHED_ANDESITE.defaultBlockState(), 3);
    }

    /** Puts a new stack of the item in the player's main hand (null: empties it). */
    static void hold(ServerPlayer player, Item item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, item == null ? ItemStack.EMPTY : new ItemStack(item));
    }

    /** The player right-clicks the face of the block at pos with what the main hand holds. */
    static InteractionResult useOn(ServerPlayer player, BlockPos pos, Direction face) {
        return PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, pos, face);
    }

    /** The player right-clicks the top of the block at floor holding the item, as a machine is placed. */
    static InteractionResult placeOn(ServerPlayer player, Item item, BlockPos floor) {
        hold(player, item);
        return useOn(player, floor, Direction.UP);
    }

    /** The player right-clicks the face of a machine's part with an empty hand, as a machine is opened. */
    static InteractionResult openOn(ServerPlayer player, BlockPos part, Direction face) {
        hold(player, null);
        return useOn(player, part, face);
    }

    /** The screen's button whose label has this translation key. */
    static Button button(Screen screen, String key) {
        return (Button) screen.children().stream()
                .filter(w -> w instanceof Button b && b.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(key))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + key));
    }

    /** Clicks the widget and lets the server's answer reach the client. */
    static void press(Launch launch, AbstractWidget widget) {
        if (!widget.isActive()) throw new AssertionError("button not active: " + widget.getMessage().getString());
        launch.press(widget);
        launch.tick(1);
    }

    /** A click (0 left, 1 right) in the middle of a menu slot on the open screen whose window corner is (left, top). */
    static void clickSlot(Launch launch, int left, int top, Slot slot, int button) {
        launch.click(left + slot.x + 8, top + slot.y + 8, button);
    }

    /** Ticks while the condition holds, at most `limit` ticks; the ticks run. */
    static int tickWhile(Launch launch, BooleanSupplier busy, int limit) {
        int n = 0;
        while (busy.getAsBoolean() && n < limit) { launch.tick(1); n++; }
        return n;
    }

    /** How many of the item the player's inventory holds, armour and off hand included. */
    static int count(ServerPlayer player, Item item) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(item)) n += player.getInventory().getItem(i).getCount();
        return n;
    }
}
