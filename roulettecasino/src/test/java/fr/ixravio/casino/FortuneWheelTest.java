/*
 * Covers the fortune wheel in play: placed as nine parts, staked through its screen, spun, broken,
 * reloaded with its chunk, and its pure weighting and rounding in FortuneWheelGame. wheelAt places
 * a wheel facing north at a given x and returns the block entity on the anchor at (x, 1, 3). The
 * tests read payouts as stake × quarters / 4 emeralds, dropped as items if the wheel is broken
 * while the payout is queued. Each test uses its own x (0 to 100 in steps of 20), so placements
 * never overlap.
 */
package fr.ixravio.casino;

import static fr.ixravio.casino.CasinoTestKit.*;
import static fr.ixravio.casino.MachinesTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import host.launch.Launch;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The fortune wheel from the start: placed, staked through its screen, spun, broken, reloaded. */
class FortuneWheelTest {
    /** Places a wheel on the floor at x (facing north, the player standing south of it); its block entity. */
    private static FortuneWheelBlockEntity wheelAt(Launch launch, int x) {
        standAt(launch, x);
        assertEquals(InteractionResult.SUCCESS, place(launch, RouletteMod.FORTUNE_WHEEL_ITEM, x));
        // The block entity sits on the anchor part one block above the floor row the player
        // clicked.
        return (FortuneWheelBlockEntity) launch.level().getBlockEntity(new BlockPos(x, 1, 3));
    }

    @Test
    void aForcedSpinStakedThroughTheScreenPaysStakeTimesQuartersOverFour() {
        Launch launch = launch();
        FortuneWheelBlockEntity wheel = wheelAt(launch, 0);
        BlockPos origin = new BlockPos(1, 0, 3);
        // Each of the 9 positions from partPos must hold the wheel with its PART property equal to
        // that index.
        for (int part = 0; part < 9; part++) {
            var state = launch.level().getBlockState(FortuneWheelBlock.partPos(origin, Direction.NORTH, part));
            assertTrue(state.is(RouletteMod.FORTUNE_WHEEL) && state.getValue(FortuneWheelBlock.PART) == part, "part " + part);
        }
        ServerPlayer player = launch.player;
        player.getInventory().setItem(0, new ItemStack(Items.EMERALD).copyWithCount(10));
        player.getInventory().setItem(1, new ItemStack(Items.GOLD_NUGGET).copyWithCount(5));
        // Opening from a floor-row part, not the anchor, still brings up the wheel's screen.
        open(launch, new BlockPos(0, 0, 3));
        assertInstanceOf(FortuneWheelScreen.class, launch.screen());
        stake(launch, 1, 0);
        // Gold nuggets are refused by the bet slots, so the bets stay empty.
        assertTrue(wheel.bets().isEmpty(), "a gold nugget is no bet");
        // With no bet, the play button is inactive.
        assertFalse(play(launch).active);
        stake(launch, 0, 0);
        assertEquals(10, wheel.bets().getItem(0).getCount());
        assertTrue(play(launch).active);

        // Forces segment 9, worth 8 quarters: 10 staked × 8 / 4 = 20.
        wheel.start(player, 9); // 8 quarters
        launch.tick(1);
        assertNull(launch.screen(), "the spin closes the screen");
        assertTrue(wheel.isSpinning());
        playOut(launch, wheel::isSpinning);
        assertFalse(wheel.isSpinning());
        assertEquals(20, count(player, Items.EMERALD));
    }

    @Test
    void thePlayButtonSpinsARandomSegmentAndPaysItsQuarters() {
        Launch launch = launch();
        FortuneWheelBlockEntity wheel = wheelAt(launch, 20);
        launch.player.getInventory().setItem(0, new ItemStack(Items.EMERALD).copyWithCount(4));
        // Opened from a top-row part this time.
        open(launch, new BlockPos(20, 2, 3));
        stake(launch, 0, 2);
        launch.press(play(launch));
        assertTrue(wheel.isSpinning());
        playOut(launch, wheel::isSpinning);
        // A stake of 4 pays exactly its segment's quarters.
        assertEquals(FortuneWheelGame.quarters(wheel.stop()), count(launch.player, Items.EMERALD));
    }

    @Test
    void placementIsRefusedWhereACellIsTakenOrUnsupported() {
        Launch launch = launch();
        ServerLevel level = launch.level();
        standAt(launch, 40);
        // A block in one cell of the footprint must make placement fail.
        level.setBlock(new BlockPos(41, 2, 3), Blocks.POLISHED_ANDESITE.defaultBlockState(), 3);
        assertEquals(InteractionResult.FAIL, place(launch, RouletteMod.FORTUNE_WHEEL_ITEM, 40));
        level.setBlock(new BlockPos(41, 2, 3), Blocks.AIR.defaultBlockState(), 3);
        // Removing a block under the footprint must also fail placement.
        level.setBlock(new BlockPos(39, -1, 3), Blocks.AIR.defaultBlockState(), 3);
        assertEquals(InteractionResult.FAIL, place(launch, RouletteMod.FORTUNE_WHEEL_ITEM, 40));
        // A failed placement leaves no part behind.
        assertTrue(level.getBlockState(new BlockPos(40, 0, 3)).isAir());
    }

    @Test
    void breakingWhileThePayoutIsQueuedDropsTheWheelOnceAndThePayout() {
        Launch launch = launch();
        FortuneWheelBlockEntity wheel = wheelAt(launch, 60);
        wheel.bets().setItem(1, new ItemStack(Items.EMERALD).copyWithCount(8));
        wheel.start(launch.player, 0); // 20 quarters: 40
        launch.tick(5);
        // Five ticks into the spin, one part is broken while the payout is still queued.
        breakAway(launch, new BlockPos(61, 2, 3));
        BlockPos anchor = new BlockPos(60, 1, 3);
        assertTrue(launch.level().getBlockState(anchor).isAir());
        assertEquals(1, lying(launch.level(), anchor, RouletteMod.FORTUNE_WHEEL_ITEM));
        // The queued payout drops as 40 emeralds at the anchor rather than going to the player.
        assertEquals(40, lying(launch.level(), anchor, Items.EMERALD));

        // An idle wheel hands back the stakes still in its slots.
        wheel = wheelAt(launch, 80);
        wheel.bets().setItem(0, new ItemStack(Items.EMERALD).copyWithCount(3));
        breakAway(launch, new BlockPos(80, 0, 3));
        // Three staked emeralds left in an idle wheel's slots drop when it is broken.
        assertEquals(3, lying(launch.level(), new BlockPos(80, 1, 3), Items.EMERALD));
    }

    @Test
    void aChunkLoadResyncsTheAnchorAndTheSpinGoesOn() {
        Launch launch = launch();
        FortuneWheelBlockEntity wheel = wheelAt(launch, 100);
        BlockPos anchor = wheel.getBlockPos();
        wheel.bets().setItem(0, new ItemStack(Items.EMERALD).copyWithCount(4));
        wheel.start(launch.player, 0);
        launch.tick(20);
        ServerLevel level = launch.level();
        // Clearing the recorded updates makes the later check see only the block update sent after
        // the reload.
        level.blockUpdates.clear();
        level.reloadChunkAt(anchor);
        FortuneWheelBlockEntity loaded = (FortuneWheelBlockEntity) level.getBlockEntity(anchor);
        // The reload built a new block entity, which must still read as spinning from its saved
        // state.
        assertNotSame(wheel, loaded);
        assertTrue(loaded.isSpinning());
        launch.tick(1);
        assertTrue(level.blockUpdates.contains(anchor), "the anchor's tick resends it");
        playOut(launch, loaded::isSpinning);
        // The spin carried on after the reload and paid 4 × 20 / 4 = 20.
        assertEquals(20, count(launch.player, Items.EMERALD));
    }

    @Test
    void segmentsRollByTheirWeightsAndPayoutsRoundFairly() {
        int[] hits = new int[16];
        // Every roll from 0 to TOTAL_WEIGHT − 1 maps to one of the 16 segments, and each segment
        // must get exactly its weight in rolls.
        for (int roll = 0; roll < FortuneWheelGame.TOTAL_WEIGHT; roll++) hits[FortuneWheelGame.segmentForRoll(roll)]++;
        for (int segment = 0; segment < 16; segment++) assertEquals(FortuneWheelGame.weight(segment), hits[segment]);
        // A roll of 64 is out of range.
        assertThrows(IllegalArgumentException.class, () -> FortuneWheelGame.segmentForRoll(64));
        // With a configured chance the wheel lands on a win (more than 4 quarters) exactly when the first roll is under it.
        assertTrue(FortuneWheelGame.quarters(CasinoOdds.wheel(30, bound -> bound == 100 ? 29 : bound - 1)) > 4);
        assertTrue(FortuneWheelGame.quarters(CasinoOdds.wheel(30, bound -> bound == 100 ? 30 : 0)) <= 4);

        // 3 staked on 6 quarters is 4.5: two rolls of four pay 5, two pay 4, so the rounding averages out.
        int total = 0;
        // Four rolls of a 3 staked on 6 quarters sum to 18, which is 3 × 6 / 4 × 4.
        for (int roll = 0; roll < 4; roll++) total += FortuneWheelGame.payout(3, 6, roll);
        assertEquals(18, total);
        // Roll 0 rounds the 4.5 up to 5, and roll 3 rounds it down to 4. A segment of 0 quarters
        // pays nothing.
        assertEquals(5, FortuneWheelGame.payout(3, 6, 0));
        assertEquals(4, FortuneWheelGame.payout(3, 6, 3));
        assertEquals(0, FortuneWheelGame.payout(3, 0, 0));
    }
}
