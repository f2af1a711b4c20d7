package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The poker table on the server: group hands through DerbyCredits, fold and timeout, breaking and reloading mid-hand. */
class PokerTableTest {
    private static final Launch LAUNCH = Launcher.start("fabric").tick(1);
    private static final ServerLevel LEVEL = LAUNCH.level();
    /** A flush for the first seat against the dealer's pair of fours (solo deal order; see PokerRulesTest). */
    private static final int[] FLUSH_WINS = {13, 29, 21, 42, 25, 19, 14, 10, 30};

    /** Places a table anchored at (x, 0, 3) on a plank floor, the player standing south of it. */
    private static PokerTableBlockEntity table(ServerPlayer player, int x) {
        for (int dx = -4; dx <= 4; dx++)
            for (int z = -2; z <= 6; z++) LEVEL.setBlockAndUpdate(new BlockPos(x + dx, -1, z), Blocks.OAK_PLANKS.defaultBlockState());
        player.setPos(x + 0.5, 0, 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RouletteMod.POKER_TABLE_ITEM));
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, new BlockPos(x, -1, 3), Direction.UP);
        return (PokerTableBlockEntity) LEVEL.getBlockEntity(new BlockPos(x, 0, 3));
    }

    /** Opens the table's menu with only ante + 2 * ante emeralds held and moves the ante into the first bet slot. */
    private static PokerMenu stake(ServerPlayer player, PokerTableBlockEntity table, int ante) {
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, ItemStack.EMPTY);
        player.getInventory().setItem(0, new ItemStack(Items.EMERALD).copyWithCount(ante));
        player.getInventory().setItem(1, new ItemStack(Items.EMERALD).copyWithCount(2 * ante));
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, table.getBlockPos(), Direction.UP);
        PokerMenu menu = (PokerMenu) player.containerMenu;
        menu.clicked(PokerMenu.BET_SLOTS + 27, 0, ContainerInput.PICKUP, player);
        menu.clicked(0, 0, ContainerInput.PICKUP, player);
        return menu;
    }

    private static void tickUntil(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) LAUNCH.tick(1);
        assertTrue(done.getAsBoolean());
    }

    /** Emeralds the player holds plus those lying or flying around the table at x. */
    private static int emeralds(ServerPlayer player, int x) {
        int n = PokerSoloHandTest.emeralds(player);
        for (ItemEntity item : LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(x - 8, -4, -6, x + 8, 8, 10)))
            if (item.getItem().is(Items.EMERALD)) n += item.getItem().getCount();
        return n;
    }

    @Test
    void groupHandHoldsStakesAsCreditsAndPaysTheWinnerOnClaim() {
        ServerPlayer ann = LAUNCH.server.joinPlayer("Ann"), bob = LAUNCH.server.joinPlayer("Bob");
        PokerTableBlockEntity table = table(ann, 20);
        bob.setPos(21.5, 0, 0.5);
        PokerMenu annMenu = stake(ann, table, 4), bobMenu = stake(bob, table, 6);
        assertTrue(annMenu.clickMenuButton(ann, PokerMenu.GROUP));
        assertTrue(bobMenu.clickMenuButton(bob, PokerMenu.GROUP));
        assertEquals(2, table.groupCount());
        assertEquals(8, PokerSoloHandTest.emeralds(ann));
        // Seats deal in join order: Ann A♠ A♥, Bob 2♠ 7♥, dealer 4♣ 4♦, board K♠ 9♥ 6♣ J♦ 3♠.
        table.rigShoe(0, 1, 29, 13, 19, 42, 12, 21, 31, 49, 2);
        LAUNCH.tick(190);
        assertFalse(table.isRoundOn());
        LAUNCH.tick(15);
        assertTrue(table.isRoundOn());
        tickUntil(() -> annMenu.phase() == PokerMenu.PHASE_DECISION);
        assertTrue(annMenu.clickMenuButton(ann, PokerMenu.CALL));
        assertTrue(bobMenu.clickMenuButton(bob, PokerMenu.FOLD));
        assertEquals(0, PokerSoloHandTest.emeralds(ann));
        // A full inventory keeps Ann's winnings in the ledger until she claims them.
        for (int i = 0; i < 36; i++) ann.getInventory().setItem(i, new ItemStack(Items.GOLD_NUGGET).copyWithCount(64));
        tickUntil(() -> annMenu.phase() == PokerMenu.PHASE_RESULT);
        assertEquals(PokerRound.Result.WIN.code, annMenu.data(PokerMenu.D_RESULT));
        assertEquals(PokerRound.Result.FOLD.code, bobMenu.data(PokerMenu.D_RESULT));
        LAUNCH.tick(45);
        DerbyCredits credits = DerbyCredits.get(LAUNCH.server);
        assertEquals(1, credits.available(ann));
        assertEquals(0, credits.available(bob));
        ann.getInventory().setItem(0, ItemStack.EMPTY);
        assertTrue(annMenu.clickMenuButton(ann, PokerMenu.CLAIM));
        // Ann's 12 called emeralds pay 1:1 on the ante and the call; Bob's folded ante stays with the house.
        assertEquals(24, PokerSoloHandTest.emeralds(ann));
        assertEquals(12, PokerSoloHandTest.emeralds(bob));
    }

    @Test
    void foldOrATimedOutDecisionLosesTheAnteAndPaysNothing() {
        ServerPlayer cid = LAUNCH.server.joinPlayer("Cid");
        PokerTableBlockEntity table = table(cid, -20);
        for (boolean fold : new boolean[]{true, false}) {
            PokerMenu menu = stake(cid, table, 5);
            table.rigShoe(FLUSH_WINS);
            assertTrue(menu.clickMenuButton(cid, PokerMenu.DEAL));
            tickUntil(() -> menu.phase() == PokerMenu.PHASE_DECISION);
            if (fold) assertTrue(menu.clickMenuButton(cid, PokerMenu.FOLD));
            tickUntil(() -> menu.phase() == PokerMenu.PHASE_RESULT);
            assertEquals(PokerRound.Result.FOLD.code, menu.data(PokerMenu.D_RESULT));
            tickUntil(() -> !table.isRoundOn());
            assertEquals(10, emeralds(cid, -20));
        }
        assertTrue(cid.messages.stream().map(Component::getString).anyMatch("message.roulettecasino.poker.timeout"::equals));
    }

    @Test
    void breakingOrReloadingMidHandGivesBackStakesAndOwedPayouts() {
        ServerPlayer dee = LAUNCH.server.joinPlayer("Dee");
        // Broken before the decision: the ante comes back.
        PokerTableBlockEntity broken = table(dee, -50);
        PokerMenu menu = stake(dee, broken, 5);
        assertTrue(menu.clickMenuButton(dee, PokerMenu.DEAL));
        tickUntil(() -> menu.phase() == PokerMenu.PHASE_DECISION);
        assertTrue(PlayerActions.breakBlock(dee, broken.getBlockPos().offset(1, 0, 0)));
        LAUNCH.tick(40);
        assertEquals(15, emeralds(dee, -50));

        // Reloaded once the called flush won: the 5 + 10 staked emeralds come back as the 35 owed.
        PokerTableBlockEntity won = table(dee, -80);
        PokerMenu wonMenu = stake(dee, won, 5);
        won.rigShoe(FLUSH_WINS);
        assertTrue(wonMenu.clickMenuButton(dee, PokerMenu.DEAL));
        tickUntil(() -> wonMenu.phase() == PokerMenu.PHASE_DECISION);
        assertTrue(wonMenu.clickMenuButton(dee, PokerMenu.CALL));
        tickUntil(() -> wonMenu.phase() == PokerMenu.PHASE_RESULT);
        LEVEL.reloadChunkAt(won.getBlockPos());
        LAUNCH.tick(40);
        assertEquals(35, emeralds(dee, -80));
        assertFalse(((PokerTableBlockEntity) LEVEL.getBlockEntity(won.getBlockPos())).isRoundOn());

        // A group hand reloaded mid-hand: the credit holding the ante and the call is refunded.
        PokerTableBlockEntity group = table(dee, -110);
        PokerMenu groupMenu = stake(dee, group, 5);
        assertTrue(groupMenu.clickMenuButton(dee, PokerMenu.GROUP));
        tickUntil(() -> groupMenu.phase() == PokerMenu.PHASE_DECISION);
        assertTrue(groupMenu.clickMenuButton(dee, PokerMenu.CALL));
        LEVEL.reloadChunkAt(group.getBlockPos());
        LAUNCH.tick(25);
        assertEquals(15, emeralds(dee, -110));
    }
}
