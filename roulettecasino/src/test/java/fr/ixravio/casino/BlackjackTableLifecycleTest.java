/*
 * Drives a blackjack table through a real server launch as a player would. Each test places a
 * table at its own x, opens it, stakes emeralds from a refilled hotbar slot and deals a rigged
 * round through dealt. It then leaves, idles, reloads the chunk, breaks a part or pulls one away.
 * The assertions check the emeralds in the inventory, the seat holder, the round's phase and
 * whether a round is on, and the item entities lying nearby. All tests share one launch, player
 * and level, so each works at a distinct x, and floor clears the player's inventory first.
 */
package fr.ixravio.casino;

import static fr.ixravio.casino.BlackjackTestSupport.*;
import static fr.ixravio.casino.CasinoTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** What happens around a solo round: leaving it, idling, a reload, breaking the table, losing a part. */
class BlackjackTableLifecycleTest {
    /**
     * One launch for the whole class; the player and level below come from it, so the tests run in
     * one world and are kept apart by their x positions.
     */
    static final Launch launch = Launcher.start("fabric");
    static final ServerPlayer player = launch.player;
    static final ServerLevel level = launch.level();

    /** A table at (x, 1, 0) with a dealt solo round of 2 emeralds: the player has A+K, the dealer 9 and 7. */
    static BlackjackTableBlockEntity dealt(int x, ItemStack tableItem) {
        floor(launch, player, x);
        player.setItemInHand(InteractionHand.MAIN_HAND, tableItem);
        // Using the item on the top face of the floor block at (x, 0, 0) puts the table's anchor
        // at (x, 1, 0), which the next line reads back.
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, new BlockPos(x, 0, 0), Direction.UP);
        BlackjackTableBlockEntity table = (BlackjackTableBlockEntity) level.getBlockEntity(new BlockPos(x, 1, 0));
        open(player, new BlockPos(x, 1, 0));
        // The player is given 10 emeralds and puts 2 on the bet, leaving 8 in the inventory; the
        // emerald counts checked later start from these 8.
        BlackjackMenu menu = stakeOnMenu(player, 2);
        // The shoe is rigged after the stake and before the deal, so the deal that follows gives
        // the hands named above.
        table.rigShoe(0, 8, 12, 6);
        assertTrue(menu.clickMenuButton(player, BlackjackMenu.DEAL));
        return table;
    }

    static List<ItemEntity> lying(BlockPos near) {
        // Inflating the one-block box by 6 takes in the table and any drops scattered a few blocks
        // from it.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(near).inflate(6));
    }

    @Test
    void leavingMidRoundKeepsTheSeatAndStillPaysTheBlackjack() {
        BlackjackTableBlockEntity table = dealt(0, new ItemStack(RouletteMod.BLACKJACK_TABLE_ITEM));
        // Closing the screen mid-round frees the player's view but, as the next lines show, not
        // the seat.
        player.closeContainer();
        ServerPlayer other = launch.server.joinPlayer("Other");
        open(other, new BlockPos(0, 1, 0));
        assertFalse(other.containerMenu instanceof BlackjackMenu, "the seat is taken");
        assertEquals("message.roulettecasino.blackjack.busy", ((TranslatableContents) other.messages.getLast().getContents()).getKey());
        other.disconnect();
        // Ticks until the round is over, for at most 600 ticks, then 20 more so the payout can
        // reach the inventory.
        tickWhile(launch, table::isRoundOn, 600);
        launch.tick(20);
        // The 8 left after the stake of 2, plus 2.5 × 2 = 5 paid for the blackjack, gives 13.
        assertEquals(8 + 5, count(player, Items.EMERALD), "a blackjack pays two and a half times the stake");
    }

    @Test
    void anIdleHolderIsSentAwayWithTheStake() {
        BlackjackTableBlockEntity table = dealt(20, new ItemStack(RouletteMod.BLACKJACK_TABLE_ITEM));
        player.closeContainer();
        // Waits for the dealer's play to finish; the next line shows the round still counts as on
        // after that.
        tickWhile(launch, () -> table.view().phase != BlackjackRound.Phase.DONE, 600);
        assertTrue(table.isRoundOn());
        open(player, new BlockPos(20, 1, 0));
        assertEquals("Player", table.ownerName(), "the returning holder takes the seat");
        stakeOnMenu(player, 3);
        // After 2400 idle ticks the holder is still seated; the single tick after that sends them
        // away.
        launch.tick(2400);
        assertInstanceOf(BlackjackMenu.class, player.containerMenu);
        launch.tick(1);
        assertFalse(player.containerMenu instanceof BlackjackMenu);
        assertEquals("", table.ownerName());
        // stakeOnMenu refilled slot 1 to 10 and took 3, so the 7 left plus the 3 handed back make
        // 10.
        assertEquals(10, count(player, Items.EMERALD), "the unplayed stake came back");
    }

    @Test
    void aReloadMidRoundRefundsTheWager() {
        BlackjackTableBlockEntity table = dealt(40, new ItemStack(RouletteMod.BLACKJACK_TABLE_ITEM));
        // The round runs for 30 ticks before the chunk is reloaded.
        launch.tick(30);
        player.closeContainer();
        level.reloadChunkAt(new BlockPos(40, 1, 0));
        BlackjackTableBlockEntity reloaded = (BlackjackTableBlockEntity) level.getBlockEntity(new BlockPos(40, 1, 0));
        // A different instance shows the reload rebuilt the table's block entity instead of
        // keeping the old one.
        assertNotSame(table, reloaded);
        launch.tick(20);
        // The 8 left after the stake plus the refunded 2 make 10.
        assertEquals(10, count(player, Items.EMERALD));
        assertFalse(reloaded.isRoundOn());
        open(player, new BlockPos(40, 1, 0));
        assertInstanceOf(BlackjackMenu.class, player.containerMenu, "the table plays again");
    }

    @Test
    void breakingMidRoundDropsOneTableWithItsDealerAndRefunds() {
        ItemStack item = new ItemStack(RouletteMod.BLACKJACK_TABLE_ITEM);
        DealerAppearance dealer = new DealerAppearance("minecraft:villager", "", "", new CompoundTag(), "Bob");
        // The appearance is put on the item before placing, so the test sees it pass to the block
        // entity and then back onto the dropped item.
        dealer.putOn(item);
        BlackjackTableBlockEntity table = dealt(60, item);
        assertEquals(dealer, table.dealerAppearance());
        launch.tick(30);
        // The player moves 30 blocks away so the drops stay on the ground instead of being picked
        // up.
        player.setPos(90.5, 1, 0.5);
        // The cell broken here is a part other than the anchor, yet the whole table comes down.
        assertTrue(PlayerActions.breakBlock(player, new BlockPos(59, 1, 1)));
        for (int part = 0; part < BlackjackTableBlock.PARTS; part++)
            assertTrue(level.getBlockState(BlackjackTableBlock.partPos(new BlockPos(60, 1, 0), Direction.NORTH, part)).isAir());
        List<ItemEntity> drops = lying(new BlockPos(60, 1, 0));
        // The sorted counts are the single table item (1) and the refunded wager of 2 emeralds.
        assertEquals(List.of(1, 2), drops.stream().map(e -> e.getItem().getCount()).sorted().toList());
        ItemEntity dropped = drops.stream().filter(e -> e.getItem().is(RouletteMod.BLACKJACK_TABLE_ITEM)).findFirst().orElseThrow();
        assertEquals(dealer, DealerAppearance.from(dropped.getItem()));
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.EMERALD)), "the wager came back out");
    }

    @Test
    void aTableMissingAPartRemovesItself() {
        floor(launch, player, 80);
        place(player, RouletteMod.BLACKJACK_TABLE_ITEM, 80);
        player.setPos(110.5, 1, 0.5);
        level.removeBlock(new BlockPos(81, 1, 1), true); // a piston pulls one part away
        // Two ticks let the table notice the missing part and remove the rest.
        launch.tick(2);
        for (int part = 0; part < BlackjackTableBlock.PARTS; part++)
            assertTrue(level.getBlockState(BlackjackTableBlock.partPos(new BlockPos(80, 1, 0), Direction.NORTH, part)).isAir());
        // Only one item entity lies nearby, so the table is not dropped once for each part.
        assertEquals(1, lying(new BlockPos(80, 1, 0)).size(), "one table comes back");
    }
}
