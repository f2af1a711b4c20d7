package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;


import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The rules the roulette rounds rest on: what may be staked where, what a pocket pays, breaking and reloading. */
class RouletteRulesTest {
    private static final Launch LAUNCH = Launcher.start("fabric").tick(1);
    private static final ServerPlayer PLAYER = LAUNCH.player;

    @Test
    void stakesGoInOneColumnOfBetsByTheirOwnerOnly() {
        RouletteBlockEntity table = table(new BlockPos(2, 0, 2));
        RouletteMenu menu = (RouletteMenu) PLAYER.containerMenu;
        assertFalse(stake(menu, PLAYER, Items.GOLD_NUGGET, 3, 0)); // not a bet: no tag, no rule
        assertTrue(stake(menu, PLAYER, Items.EMERALD, 5, 1));
        assertFalse(stake(menu, PLAYER, Items.EMERALD, 5, 2)); // another column
        assertTrue(stake(menu, PLAYER, Items.GOLD_INGOT, 5, 4));

        // Another player can neither add to nor spin a table someone has staked on.
        ServerPlayer other = LAUNCH.server.joinPlayer("Other");
        other.setPos(PLAYER.getX(), PLAYER.getY(), PLAYER.getZ());
        PlayerActions.useItemOn(other, InteractionHand.MAIN_HAND, new BlockPos(2, 0, 2), Direction.UP);
        assertFalse(stake(other.containerMenu, other, Items.EMERALD, 1, 7));
        assertFalse(other.containerMenu.clickMenuButton(other, RouletteMenu.SOLO));
        other.disconnect();

        // A bet the table's own settings refuse goes back to the player when the wheel is started.
        table.croupierSettings(table.croupierSettings().withBet("minecraft:gold_ingot", false));
        clearPlayer();
        assertTrue(menu.clickMenuButton(PLAYER, RouletteMenu.SOLO));
        assertEquals(5, count(Items.GOLD_INGOT));
        assertTrue(table.isSpinning());
        LAUNCH.tick(200);
    }

    @Test
    void aPocketPaysItsColourTwiceAndGreenThirtySixTimes() {
        BlockPos pos = new BlockPos(20, 0, 2);
        RouletteBlockEntity table = table(pos);
        stake((RouletteMenu) PLAYER.containerMenu, PLAYER, Items.EMERALD, 5, 2);
        stake((RouletteMenu) PLAYER.containerMenu, PLAYER, Items.EMERALD, 5, 8);
        table.start(PLAYER, 37); // pocket 0: green
        LAUNCH.tick(RouletteSpin.DURATION + 30);
        assertEquals(0, RouletteSpin.pocket(LAUNCH.level().getBlockState(pos).getValue(RouletteBlock.FRAME)));
        assertEquals(360, count(Items.EMERALD));

        table(pos);
        stake((RouletteMenu) PLAYER.containerMenu, PLAYER, Items.EMERALD, 5, 1);
        table.start(PLAYER, 40); // pocket 3: red, column 1 is black
        LAUNCH.tick(RouletteSpin.DURATION + 30);
        assertEquals(3, RouletteSpin.pocket(LAUNCH.level().getBlockState(pos).getValue(RouletteBlock.FRAME)));
        assertEquals(0, count(Items.EMERALD));

        // A configured win chance decides the roll (through CasinoOdds) and closes group rounds.
        table.croupierSettings(table.croupierSettings().withChance(100));
        table(pos);
        stake((RouletteMenu) PLAYER.containerMenu, PLAYER, Items.EMERALD, 7, 0);
        assertFalse(PLAYER.containerMenu.clickMenuButton(PLAYER, RouletteMenu.GROUP));
        assertTrue(PLAYER.containerMenu.clickMenuButton(PLAYER, RouletteMenu.SOLO));
        LAUNCH.tick(RouletteSpin.DURATION + 30);
        assertEquals(0, RouletteSpin.color(RouletteSpin.pocket(LAUNCH.level().getBlockState(pos).getValue(RouletteBlock.FRAME))));
        assertEquals(14, count(Items.EMERALD));
    }

    @Test
    void breakingMidRoundGivesBackStakesAndQueuedWinnings() {
        BlockPos solo = new BlockPos(2, 0, 20), group = new BlockPos(6, 0, 20);
        RouletteBlockEntity table = table(solo);
        stake((RouletteMenu) PLAYER.containerMenu, PLAYER, Items.EMERALD, 9, 1);
        table.start(PLAYER, 2); // black wins: 18 queued
        LAUNCH.tick(100);
        RouletteBlockEntity seating = table(group);
        stake((RouletteMenu) PLAYER.containerMenu, PLAYER, Items.GOLD_INGOT, 6, 0);
        assertTrue(PLAYER.containerMenu.clickMenuButton(PLAYER, RouletteMenu.GROUP));
        assertTrue(seating.group().enrolling() && table.isSpinning());
        clearPlayer();

        PLAYER.setPos(4.5, 0, 40.5); // far from the drops
        PlayerActions.breakBlock(PLAYER, solo.offset(1, 0, 1));
        PlayerActions.breakBlock(PLAYER, group.offset(0, 0, 1));
        for (int i = 0; i < 4; i++) {
            assertTrue(LAUNCH.level().getBlockState(solo.offset(i & 1, 0, i >> 1)).isAir());
            assertTrue(LAUNCH.level().getBlockState(group.offset(i & 1, 0, i >> 1)).isAir());
        }
        assertEquals(2, count(RouletteMod.TABLE_ITEM));
        assertEquals(18, count(Items.EMERALD));
        LAUNCH.tick(20); // the released escrow is delivered with the ledger's next round of payments, wherever the player is
        assertEquals(6, count(Items.GOLD_INGOT));
    }

    @Test
    void aTableReloadedMidSpinFinishesAndPays() {
        BlockPos pos = new BlockPos(20, 0, 20);
        RouletteBlockEntity table = table(pos);
        stake((RouletteMenu) PLAYER.containerMenu, PLAYER, Items.EMERALD, 4, 0);
        table.start(PLAYER, 1); // red wins
        LAUNCH.tick(80);
        LAUNCH.level().reloadChunkAt(pos);
        var reloaded = (RouletteBlockEntity) LAUNCH.level().getBlockEntity(pos);
        assertNotSame(table, reloaded);
        assertTrue(reloaded.isSpinning());
        LAUNCH.tick(RouletteSpin.DURATION);
        assertFalse(reloaded.isSpinning());
        assertEquals(1, RouletteSpin.pocket(LAUNCH.level().getBlockState(pos).getValue(RouletteBlock.FRAME)));
        assertEquals(8, count(Items.EMERALD));
    }

    /** Places a table at pos if none is there, stands the player beside it with an empty inventory and opens it. */
    private static RouletteBlockEntity table(BlockPos pos) {
        PLAYER.setPos(pos.getX() - 1.5, pos.getY(), pos.getZ() - 1.5);
        if (!(LAUNCH.level().getBlockEntity(pos) instanceof RouletteBlockEntity)) {
            PLAYER.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RouletteMod.TABLE_ITEM));
            PlayerActions.useItemOn(PLAYER, InteractionHand.MAIN_HAND, pos, Direction.UP);
        }
        clearPlayer();
        PlayerActions.useItemOn(PLAYER, InteractionHand.MAIN_HAND, pos, Direction.UP);
        return (RouletteBlockEntity) LAUNCH.level().getBlockEntity(pos);
    }

    /** Moves count items from inventory slot 9 to the bet slot with two clicks; true when they went in. */
    private static boolean stake(net.minecraft.world.inventory.AbstractContainerMenu menu, ServerPlayer player, Item item, int count, int slot) {
        player.getInventory().setItem(9, new ItemStack(item).copyWithCount(count));
        menu.clicked(9, 0, ContainerInput.PICKUP, player);
        menu.clicked(slot, 0, ContainerInput.PICKUP, player);
        boolean placed = menu.getCarried().isEmpty() && player.getInventory().getItem(9).isEmpty();
        menu.setCarried(ItemStack.EMPTY);
        player.getInventory().setItem(9, ItemStack.EMPTY);
        return placed;
    }

    private static void clearPlayer() {
        PLAYER.getInventory().getNonEquipmentItems().replaceAll(s -> ItemStack.EMPTY);
        for (ItemEntity item : LAUNCH.level().getEntitiesOfClass(ItemEntity.class, new AABB(-99, -999, -99, 99, 99, 99))) item.discard();
    }

    /** Items of the kind the player holds or that lie in the level. */
    private static int count(Item item) {
        int n = PLAYER.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
        for (ItemEntity e : LAUNCH.level().getEntitiesOfClass(ItemEntity.class, new AABB(-99, -999, -99, 99, 99, 99)))
            if (e.getItem().is(item)) n += e.getItem().getCount();
        return n;
    }
}
