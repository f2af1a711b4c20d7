/*
 * Plays one solo hand through the client screen on a fabric launch. The test lays a plank floor,
 * places the table with its item, opens PokerScreen, clicks ten emeralds into the ante slot, rigs
 * the shoe, then presses deal and call. It follows both the client menu and the client-side block
 * entity until seventy emeralds are paid and the screen closes. emeralds counts emerald stacks
 * outside the equipment slots and is reused by PokerTableTest.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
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
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A solo Casino Hold'em hand played as a player does: the table placed, its PokerScreen opened and pressed. */
class PokerSoloHandTest {
    /**
     * Up to 1000 single ticks, then the condition must hold.
     */
    static void tickUntil(Launch launch, BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) launch.tick(1);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void soloHandThroughTheScreenPaysAFlushAgainstAQualifiedDealer() {
        Launch launch = Launcher.startClient("fabric").tick(1);
        ServerPlayer player = launch.player;
        ServerLevel level = launch.level();
        // A 9 by 9 plank floor at y -1 under the table.
        for (int x = -4; x <= 4; x++)
            for (int z = -2; z <= 6; z++) level.setBlockAndUpdate(new BlockPos(x, -1, z), Blocks.OAK_PLANKS.defaultBlockState());
        BlockPos anchor = new BlockPos(0, 0, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RouletteMod.POKER_TABLE_ITEM));
        // Using the item on the top face of the floor below the anchor places the table, whose
        // block entity sits at the anchor.
        assertEquals(InteractionResult.SUCCESS, PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, anchor.below(), Direction.UP));
        PokerTableBlockEntity table = (PokerTableBlockEntity) level.getBlockEntity(anchor);
        player.getInventory().setItem(0, new ItemStack(Items.EMERALD).copyWithCount(10));
        // Ten emeralds for the ante and twenty for the call, which costs two antes.
        player.getInventory().setItem(1, new ItemStack(Items.EMERALD).copyWithCount(20));
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, anchor, Direction.UP);
        launch.tick(1);
        PokerScreen screen = (PokerScreen) launch.screen();
        PokerMenu menu = (PokerMenu) launch.clientMenu();
        List<Button> buttons = screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
        // In screen order, deal is the first button and call the fifth.
        Button deal = buttons.get(0), call = buttons.get(4);

        // The ante: the ten emeralds picked up and put into the first bet slot (the table lies at deal - (14, 133)).
        int left = deal.getX() - 14, top = deal.getY() - 133;
        // The ten-emerald slot is found by its count rather than by a fixed index.
        Slot ten = menu.slots.stream().filter(s -> s.getItem().getCount() == 10).findFirst().orElseThrow();
        // Each click lands on a slot's centre, 8 pixels in from its corner; the second click puts
        // the picked-up stack on bet slot 0.
        launch.click(left + ten.x + 8, top + ten.y + 8, 0);
        launch.click(left + menu.getSlot(0).x + 8, top + menu.getSlot(0).y + 8, 0);
        launch.tick(1);
        // The server menu's first slot now holds the 10-emerald ante.
        assertEquals(10, player.containerMenu.getSlot(0).getItem().getCount());
        // The node count drawn for the empty table, which the dealt table must exceed.
        int emptyTable = launch.renderBlockEntity(launch.clientBlockEntity(anchor)).nodes().size();

        // Player A♥ 9♥, dealer 4♣ 4♦, board K♥ 7♥ 2♥ J♠ 5♣: a heart flush against a qualified pair of fours.
        table.rigShoe(13, 29, 21, 42, 25, 19, 14, 10, 30);
        assertTrue(launch.press(deal));
        tickUntil(launch, () -> menu.phase() == PokerMenu.PHASE_DECISION);
        // 13 and 21 are A♥ 9♥, and the board shows the flop K♥ 7♥ 2♥.
        assertArrayEquals(new int[]{13, 21}, menu.playerCards());
        assertArrayEquals(new int[]{25, 19, 14}, menu.boardCards());
        // The client's table got the state through its update tag, and the renderer draws it.
        PokerTableBlockEntity shown = (PokerTableBlockEntity) launch.clientBlockEntity(anchor);
        assertEquals("Player", shown.ownerName());
        assertEquals(PokerRound.Phase.DECISION, shown.view().phase);
        assertTrue(launch.renderBlockEntity(shown).nodes().size() > emptyTable);

        // The call takes two more antes; the flush wins the ante at 2:1 and the call at 1:1.
        assertTrue(call.visible && call.active);
        launch.press(call);
        // The call takes the 20 remaining emeralds at once.
        assertEquals(0, emeralds(player));
        tickUntil(launch, () -> menu.phase() == PokerMenu.PHASE_RESULT);
        assertEquals(PokerRound.Result.WIN.code, menu.data(PokerMenu.D_RESULT));
        assertEquals(PokerRound.Result.WIN, shown.view().result);
        launch.tick(120);
        // The 30 staked emeralds come back as 7 thirds of 30 = 70.
        assertEquals(70, emeralds(player));
        assertNull(launch.screen());
    }

    static int emeralds(ServerPlayer player) {
        int n = 0;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) if (stack.is(Items.EMERALD)) n += stack.getCount();
        return n;
    }
}
