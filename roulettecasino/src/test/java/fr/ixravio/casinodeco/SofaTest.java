package fr.ixravio.casinodeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** Sofas: neighbours join into runs and corners on a scheduled tick; a player sits on a SofaSeatEntity. */
class SofaTest {
    private static final Launch LAUNCH = Launcher.start("fabric");
    private static final ServerLevel LEVEL = LAUNCH.server.overworld();
    private static final int N = 1, E = 2, S = 4, W = 8;

    /** The player, looking north (yaw 180), places the item on the plank floor under pos. */
    private static void place(Item item, BlockPos pos) {
        ServerPlayer player = LAUNCH.player;
        LEVEL.setBlockAndUpdate(pos.below(), Blocks.OAK_PLANKS.defaultBlockState());
        player.setYRot(180);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, pos.below(), Direction.UP);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    private static BlockState at(int x, int z) { return LEVEL.getBlockState(new BlockPos(x, 0, z)); }

    @Test
    void threeInARowJoinIntoOneRunWithItsBackToTheNorth() {
        for (int x = 10; x <= 12; x++) place(CasinoDecoMod.SOFA_ITEM, new BlockPos(x, 0, 10));
        LAUNCH.tick(2);
        assertEquals(E | W, at(11, 10).getValue(CasinoSofaBlock.JOINS));
        assertEquals(SofaBack.NORTH, at(11, 10).getValue(CasinoSofaBlock.BACK));
        assertEquals(E, at(10, 10).getValue(CasinoSofaBlock.JOINS));
        assertEquals(W, at(12, 10).getValue(CasinoSofaBlock.JOINS));
        assertEquals(SofaBack.NORTH, at(12, 10).getValue(CasinoSofaBlock.BACK));
    }

    @Test
    void aCornerTakesBacksOnItsOpenSidesAndABreakSplitsTheRun() {
        // An L: (20,20)-(21,20) along x, (21,21) south of the bend; the bend joins west and south.
        place(CasinoInterior.EMERALD_SOFA.item(), new BlockPos(20, 0, 20));
        place(CasinoInterior.EMERALD_SOFA.item(), new BlockPos(21, 0, 20));
        place(CasinoInterior.EMERALD_SOFA.item(), new BlockPos(21, 0, 21));
        LAUNCH.tick(2);
        assertEquals(W | S, at(21, 20).getValue(CasinoSofaBlock.JOINS));
        assertEquals(SofaBack.NORTH_EAST, at(21, 20).getValue(CasinoSofaBlock.BACK));
        // The run south of the bend continues the bend's east back.
        assertEquals(SofaBack.EAST, at(21, 21).getValue(CasinoSofaBlock.BACK));

        PlayerActions.breakBlock(LAUNCH.player, new BlockPos(21, 0, 20));
        LAUNCH.tick(2);
        assertEquals(0, at(20, 20).getValue(CasinoSofaBlock.JOINS));
        assertEquals(0, at(21, 21).getValue(CasinoSofaBlock.JOINS));
    }

    @Test
    void thePlayerSitsShiftedTowardTheBack() {
        BlockPos pos = new BlockPos(30, 0, 30);
        place(CasinoInterior.SAPPHIRE_SOFA.item(), pos);
        LAUNCH.tick(2);
        PlayerActions.useItemOn(LAUNCH.player, InteractionHand.MAIN_HAND, pos, Direction.UP);
        assertNotNull(LAUNCH.player.getVehicle());
        assertSame(SofaSeatEntity.class, LAUNCH.player.getVehicle().getClass());
        // A lone sofa facing south has its back north: the seat moves 0.1375 north.
        assertEquals(30.5 - CasinoSofaBlock.SEAT_BACK_SHIFT, LAUNCH.player.getZ(), 1e-9);
        assertEquals(CasinoSofaBlock.SEAT_HEIGHT, LAUNCH.player.getY(), 1e-9);
        LAUNCH.player.stopRiding();
    }

    @Test
    void sofasSetWhileTheChunkWasAwayJoinWhenItLoads() {
        // Written straight into the chunk (no updates, no ticks), as a chunk read from disk holds them.
        BlockState lone = CasinoDecoMod.SOFA.defaultBlockState();
        LEVEL.getChunk(2, 2).setBlockState(new BlockPos(40, 0, 40), lone);
        LEVEL.getChunk(2, 2).setBlockState(new BlockPos(41, 0, 40), lone);
        LAUNCH.tick(2);
        assertEquals(0, at(40, 40).getValue(CasinoSofaBlock.JOINS));
        LEVEL.reloadChunkAt(new BlockPos(40, 0, 40));
        LAUNCH.tick(2);
        assertEquals(E, at(40, 40).getValue(CasinoSofaBlock.JOINS));
        assertEquals(W, at(41, 40).getValue(CasinoSofaBlock.JOINS));
    }
}
