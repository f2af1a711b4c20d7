/*
 * Plays one baccarat coup end to end on a client-backed launch. The table is placed and checked
 * cell by cell, its screen is opened from a cell that is not the anchor, and two emeralds go on
 * banco through the buttons. A rigged shoe then fixes the cards, so the exact result and payout
 * can be asserted.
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

/** A solo baccarat round through the screen: place the 5x3 table, stake on the banker, the rules decide the pay. */
class BaccaratSoloTest {
    static final Launch launch = Launcher.startClient("fabric");
    static final ServerPlayer player = launch.player;
    static final ServerLevel level = launch.level();

    @Test
    void bankerWinsOnSixThroughTheScreen() {
        floor(launch, player, 0);
        assertEquals(InteractionResult.SUCCESS, place(player, RouletteMod.BACCARAT_TABLE_ITEM, 0));
        BlockPos anchor = new BlockPos(0, 1, 0);
        // Each of the PARTS cells, laid out facing north from the anchor, must carry its own part
        // index; the block entity sits at the anchor.
        for (int part = 0; part < BaccaratTableBlock.PARTS; part++)
            assertEquals(part, level.getBlockState(BaccaratTableBlock.partPos(anchor, Direction.NORTH, part)).getValue(BaccaratTableBlock.PART));
        BlackjackTableBlockEntity table = (BlackjackTableBlockEntity) level.getBlockEntity(anchor);
        assertSame(RouletteMod.BACCARAT_ENTITY, table.getType());

        player.getInventory().setItem(1, new ItemStack(Items.EMERALD).copyWithCount(10));
        // The screen is opened from a cell west of the anchor, not from the anchor itself.
        open(player, new BlockPos(-1, 1, 0));
        launch.tick(1);
        assertInstanceOf(BlackjackScreen.class, launch.screen());
        assertTrue(((BlackjackMenu) launch.clientMenu()).baccarat);
        stake(launch, 2, true);
        // Punto 2+3 draws a ten (5); banco 3+3 = 6 stands against a third card of 0: banco wins on six.
        table.rigShoe(1, 2, 2, 2, 9);
        press(launch, button(launch.screen(), "gui.roulettecasino.baccarat.banco"));
        press(launch, button(launch.screen(), "gui.roulettecasino.derby.solo"));
        assertTrue(table.isRoundOn());
        tickWhile(launch, () -> table.view().result == BlackjackRound.Result.NONE, 400);
        assertEquals(BlackjackRound.Result.BACCARAT_SIX, table.view().result);
        // Punto holds shoe cards one, three and five, and banco holds two and four, so the deal
        // alternates. Banco on six against a third card worth 0 stands on two cards.
        assertArrayEquals(new int[] {1, 2, 9}, ((BlackjackMenu) launch.clientMenu()).cards(false));
        assertArrayEquals(new int[] {2, 2}, ((BlackjackMenu) launch.clientMenu()).cards(true));
        tickWhile(launch, table::isRoundOn, 400);
        // Twenty extra ticks let the winnings land before counting: 10 minus the stake of 2 leaves
        // 8, and the win adds 3.
        launch.tick(20);
        assertEquals(8 + 3, count(player, Items.EMERALD), "a banco win on six pays one and a half times the stake");
    }
}
