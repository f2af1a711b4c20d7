/*
 * Plays a solo round through the client screen. The test places the 2×2 table, checks each cell's
 * PART and that only the origin cell holds a block entity, and confirms an overlapping second
 * table is refused. It then stakes 10 emeralds with mouse clicks and presses play. During the spin
 * it records each new item entity with the game time it appeared, then checks the total, the
 * target player and the spacing against the pocket shown by FRAME. button and clickSlot are
 * package-visible so RouletteGroupTest can drive the same screen.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A solo roulette round as a player plays it: place the table, open its screen, stake, press play, get paid. */
class RouletteSoloTest {
    @Test
    void soloRoundThroughTheScreen() {
        Launch launch = Launcher.startClient("fabric").tick(1);
        ServerPlayer player = launch.player;
        var level = launch.level();
        BlockPos origin = new BlockPos(2, 0, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RouletteMod.TABLE_ITEM));
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, origin, Direction.UP);
        for (int i = 0; i < 4; i++) {
            // i & 1 gives the x offset and i >> 1 gives the z offset: 0 → (0,0), 1 → (1,0), 2 →
            // (0,1), 3 → (1,1), matching PART 0 to 3.
            BlockPos cell = origin.offset(i & 1, 0, i >> 1);
            assertEquals(i, level.getBlockState(cell).getValue(RouletteBlock.PART));
            // Only the origin cell keeps a block entity; the other three cells are plain parts.
            if (i > 0) assertNull(level.getBlockEntity(cell));
        }
        var table = (RouletteBlockEntity) level.getBlockEntity(origin);
        // A second table over a taken cell is refused.
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, origin.offset(-1, 0, 1), Direction.UP);
        // Air at the clicked cell shows the overlapping placement was refused.
        assertTrue(level.getBlockState(origin.offset(-1, 0, 1)).isAir());

        // Opened from any cell; the stake goes from the inventory to column 0 (red) through the screen.
        player.getInventory().setItem(9, new ItemStack(Items.EMERALD).copyWithCount(10));
        // The table is opened from the diagonal cell, not the origin, to show that any cell opens
        // it.
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, origin.offset(1, 0, 1), Direction.UP);
        launch.tick(1);
        var screen = (RouletteScreen) launch.screen();
        Button play = button(screen, "solo");
        // The play button sits 14 right and 133 below the screen's top-left corner; this recovers
        // that corner so slot coordinates can be added to it.
        int left = play.getX() - 14, top = play.getY() - 133;
        clickSlot(launch, left, top, 9);
        clickSlot(launch, left, top, 0);
        launch.tick(1);
        // The server-side table now holds all 10 emeralds in bet slot 0.
        assertEquals(10, table.bets().getItem(0).getCount());
        assertTrue(play.active);
        launch.press(play);
        assertTrue(table.isSpinning());
        launch.tick(1);
        assertNull(launch.screen());
        // While the wheel turns the table does not open.
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, origin, Direction.UP);
        // A use during the spin opens nothing, so the open menu is still not a RouletteMenu.
        assertFalse(player.containerMenu instanceof RouletteMenu);

        // The wheel stops after 160 ticks; winnings then leave the table one stack every 3 ticks, aimed at the player.
        List<ItemEntity> seen = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        long start = table.spinStart();
        // The loop is capped at 300 ticks so a spin that never ends cannot hang the test. It stops
        // as soon as the table reports the spin is over.
        for (int t = 0; t < 300 && table.isSpinning(); t++) {
            launch.tick(1);
            // Each item entity is recorded once, with the game time at which it was first seen.
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(-20, -20, -20, 20, 20, 20)))
                if (!seen.contains(item)) { seen.add(item); times.add(level.getGameTime()); }
        }
        int pocket = RouletteSpin.pocket(level.getBlockState(origin).getValue(RouletteBlock.FRAME));
        // Red is colour 0 and pays twice the stake (10 × 2 = 20); any other pocket pays nothing to
        // column 0.
        int paid = RouletteSpin.color(pocket) == 0 ? 20 : 0;
        assertEquals(paid, seen.stream().mapToInt(e -> e.getItem().getCount()).sum());
        for (int i = 0; i < seen.size(); i++) {
            assertEquals(player.getUUID(), seen.get(i).getTarget());
            // No drop appears before the wheel stops, and each later drop comes exactly 3 ticks
            // after the one before it.
            assertTrue(times.get(i) >= start + RouletteSpin.DURATION && (i == 0 || times.get(i) - times.get(i - 1) == 3));
        }
        // Sixty more ticks give the drops time to reach the player and be picked up.
        launch.tick(60);
        assertEquals(paid, player.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(Items.EMERALD))
                .mapToInt(ItemStack::getCount).sum());
    }

    static Button button(RouletteScreen screen, String key) {
        // Buttons are found by their translated label, so a renamed key makes orElseThrow fail
        // here.
        Component label = Component.translatable("gui.roulettecasino.derby." + key);
        return screen.children().stream().filter(b -> b instanceof Button button && button.getMessage().equals(label))
                .map(Button.class::cast).findFirst().orElseThrow();
    }

    /** A left click in the middle of a menu slot on the open screen. */
    static void clickSlot(Launch launch, int left, int top, int index) {
        var slot = launch.clientMenu().getSlot(index);
        // Adding 8 aims at the centre of the slot, which is 16 pixels wide.
        launch.click(left + slot.x + 8, top + slot.y + 8, 0);
    }
}
