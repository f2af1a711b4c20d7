/*
 * Tests the seat blocks (the chair, the emerald chair from CasinoInterior and the stool) in one
 * server-only world. Each seat is placed from its item on a plank floor, sat on through a use,
 * left by sneaking, and checked to lose its CasinoSeatEntity when the block breaks or its floor is
 * removed. The use result tells the cases apart: SUCCESS_SERVER seats the player, PASS when
 * sneaking, CONSUME when the seat is taken or covered. Each test works at its own x position,
 * because LAUNCH and LEVEL are shared by all of them.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixravio.casinodeco.CasinoInterior;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Chairs and stools: a player sits on a CasinoSeatEntity, stands up, and breaking the block removes the seat. */
class SeatTest {
    /**
     * This one launch is shared by every test, so the tests use separate positions (x = 2, 6 and
     * 10) to keep their blocks apart whatever order they run in.
     */
    private static final Launch LAUNCH = Launcher.start("fabric");
    private static final ServerLevel LEVEL = LAUNCH.server.overworld();

    /** Places the seat's item on a plank floor at pos, as the player does. */
    private static void placeSeat(ServerPlayer player, Item item, BlockPos pos) {
        // The floor is laid first; the stool test shows a seat does not outlast the block under
        // it.
        LEVEL.setBlockAndUpdate(pos.below(), Blocks.OAK_PLANKS.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        // Clicking the top face of the floor block puts the seat at pos itself.
        assertEquals(InteractionResult.SUCCESS, PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, pos.below(), Direction.UP));
        // With the hand emptied, later uses act on the seat block instead of placing another seat.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    private static List<CasinoSeatEntity> seats(BlockPos pos) {
        // The box is grown by 0.1 so a seat entity standing on the cell's edge is still found.
        return LEVEL.getEntitiesOfClass(CasinoSeatEntity.class, new AABB(pos).inflate(0.1));
    }

    @Test
    void playerSitsStandsAndTheBrokenChairTakesItsSeat() {
        ServerPlayer player = LAUNCH.player;
        BlockPos pos = new BlockPos(2, 0, 2);
        placeSeat(player, RouletteMod.CASINO_CHAIR_ITEM, pos);
        assertSame(RouletteMod.CASINO_CHAIR, LEVEL.getBlockState(pos).getBlock());

        assertEquals(InteractionResult.SUCCESS_SERVER, PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, pos, Direction.UP));
        CasinoSeatEntity seat = (CasinoSeatEntity) player.getVehicle();
        assertEquals(pos, seat.blockPosition());
        // The chair seats the player 10/16 = 0.625 above the floor of its cell.
        assertEquals(pos.getY() + 10 / 16.0, player.getY(), 1e-9);

        // Sneaking gets the player up; the empty seat goes on its next tick.
        player.setShiftKeyDown(true);
        // Two ticks: one for the sneak to dismount the player, and the next for the empty seat to
        // remove itself.
        LAUNCH.tick(2);
        assertFalse(player.isPassenger());
        assertTrue(seat.isRemoved());

        // Sitting again, then the chair is broken under the player.
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, pos, Direction.UP);
        CasinoSeatEntity second = (CasinoSeatEntity) player.getVehicle();
        PlayerActions.breakBlock(player, pos);
        // Breaking the chair removes the seat the player is on and dismounts them.
        assertTrue(second.isRemoved());
        assertNull(player.getVehicle());
        assertTrue(seats(pos).isEmpty());
    }

    @Test
    void aSneakingPlayerATakenSeatOrACoveredSeatSeatsNobody() {
        ServerPlayer player = LAUNCH.player;
        ServerPlayer other = LAUNCH.server.joinPlayer("Other");
        BlockPos pos = new BlockPos(6, 0, 2);
        placeSeat(player, CasinoInterior.EMERALD_CHAIR.item(), pos);

        player.setShiftKeyDown(true);
        // A sneaking player gets PASS, so the use falls through without seating anyone.
        assertEquals(InteractionResult.PASS, PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, pos, Direction.UP));
        player.setShiftKeyDown(false);
        assertFalse(player.isPassenger());

        PlayerActions.useItemOn(other, InteractionHand.MAIN_HAND, pos, Direction.UP);
        // The seat Other already holds answers CONSUME, and no second seat entity is made for this
        // player.
        assertEquals(InteractionResult.CONSUME, PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, pos, Direction.UP));
        assertFalse(player.isPassenger());
        assertEquals(1, seats(pos).size());
        // Other gets up so that only the covering block decides the next attempt.
        other.stopRiding();

        // A solid block above the seat leaves no room, so the use below is consumed without
        // seating.
        LEVEL.setBlockAndUpdate(pos.above(), Blocks.OAK_PLANKS.defaultBlockState());
        assertEquals(InteractionResult.CONSUME, PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, pos, Direction.UP));
        assertFalse(player.isPassenger());
    }

    @Test
    void theStoolSeatsHigherAndBackFromItsFrontAndGoesWithItsFloor() {
        ServerPlayer player = LAUNCH.player;
        BlockPos pos = new BlockPos(10, 0, 2);
        // A yaw of 0 faces south; the placed stool's front then faces north.
        player.setYRot(0); // looking south: the stool faces north
        placeSeat(player, RouletteMod.CASINO_STOOL_ITEM, pos);
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, pos, Direction.UP);
        assertEquals(pos.getY() + 0.75, player.getY(), 1e-9);
        // The seat is set 2/16 back from the front, which toward the south gives z + 0.5 + 0.125 =
        // z + 0.625.
        assertEquals(pos.getZ() + 0.5 + 2 / 16.0, player.getZ(), 1e-9);

        CasinoSeatEntity seat = (CasinoSeatEntity) player.getVehicle();
        LEVEL.removeBlock(pos.below(), false);
        // Taking the floor away also removes the stool, and with it the seat and its rider.
        assertTrue(LEVEL.getBlockState(pos).isAir());
        assertTrue(seat.isRemoved());
        assertFalse(player.isPassenger());
    }
}
