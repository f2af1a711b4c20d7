/*
 * Tests the slot machine from placement through payout, using the launch, standing, placing,
 * staking, clicking, counting and breaking helpers of CasinoTestKit and MachinesTestKit. A machine
 * placed at x stands at (x, 0, 3) and fills one cell per SlotMachinePart above that. The first two
 * tests stake through the screen and spin; the others check placement rules, breaking while a
 * payout is queued, reading an older save layout, and the paytable figures, including a chance set
 * through CasinoOdds.
 */
package fr.ixravio.casino;

import static fr.ixravio.casino.CasinoTestKit.*;
import static fr.ixravio.casino.MachinesTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import host.launch.Launch;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;

/** The slot machine from the start: placed by its item, staked through its screen, spun, broken, reloaded. */
class SlotMachineTest {
    /** Places a machine on the floor at x (facing north, the player standing south of it); its block entity. */
    private static SlotMachineBlockEntity machineAt(Launch launch, int x) {
        // The player stands south of x so that the placed machine faces north.
        standAt(launch, x);
        assertEquals(InteractionResult.SUCCESS, place(launch, RouletteMod.SLOT_MACHINE_ITEM, x));
        // The block entity sits in the lowest cell only.
        return (SlotMachineBlockEntity) launch.level().getBlockEntity(new BlockPos(x, 0, 3));
    }

    @Test
    void forcedSevensStakedThroughTheScreenPayAHundredTimes() {
        Launch launch = launch();
        SlotMachineBlockEntity machine = machineAt(launch, 0);
        // Each part occupies the height equal to its ordinal, and that cell's HALF names the part.
        for (SlotMachinePart part : SlotMachinePart.values()) {
            var state = launch.level().getBlockState(new BlockPos(0, part.ordinal(), 3));
            // The part's name is the failure message, so a failure shows which cell is wrong.
            assertTrue(state.is(RouletteMod.SLOT_MACHINE) && state.getValue(SlotMachineBlock.HALF) == part, part.toString());
        }
        ServerPlayer player = launch.player;
        // The emeralds are in inventory slot 0 and the nuggets in slot 1, so each stake call below
        // can try a different item.
        player.getInventory().setItem(0, new ItemStack(Items.EMERALD).copyWithCount(3));
        player.getInventory().setItem(1, new ItemStack(Items.GOLD_NUGGET).copyWithCount(5));
        open(launch, new BlockPos(0, 1, 3));
        assertInstanceOf(SlotMachineScreen.class, launch.screen());
        stake(launch, 1, 0);
        // The nuggets are refused, so the bet slots stay empty.
        assertTrue(machine.bets().isEmpty(), "a gold nugget is no bet");
        stake(launch, 0, 0);
        assertEquals(3, machine.bets().getItem(0).getCount());

        // Stops are given per reel, and 8 wraps to 0 on a reel of eight stops. All three reels
        // show the seven, which pays 100 times the stake.
        machine.start(player, new int[] {0, 0, 8}); // 8 wraps to 0: seven, seven, seven
        launch.tick(1);
        // Starting the spin closes the screen.
        assertNull(launch.screen());
        playOut(launch, machine::isSpinning);
        assertFalse(machine.isSpinning());
        // The stored stops are wrapped back into range, so 8 reads as 0.
        assertArrayEquals(new int[] {0, 0, 0}, machine.stops());
        // The stake was 3 emeralds × 100 = 300.
        assertEquals(300, count(player, Items.EMERALD));
    }

    @Test
    void theLeverSpinsRandomReelsAndPaysTheirMultiplier() {
        Launch launch = launch();
        SlotMachineBlockEntity machine = machineAt(launch, 20);
        launch.player.getInventory().setItem(0, new ItemStack(Items.EMERALD).copyWithCount(2));
        open(launch, new BlockPos(20, 0, 3));
        stake(launch, 0, 0);
        launch.press(play(launch));
        assertTrue(machine.isSpinning());
        playOut(launch, machine::isSpinning);
        // The payout is the 2-emerald stake times whatever the random stops pay, which can be 0.
        assertEquals(2 * SlotMachineGame.evaluate(machine.stops()).multiplier(), count(launch.player, Items.EMERALD));
    }

    @Test
    void placementIsRefusedBelowATakenCellWithoutGroundOrBesideAnotherMachine() {
        Launch launch = launch();
        ServerLevel level = launch.level();
        ServerPlayer player = standAt(launch, 40);
        // A block in the top cell (y = 2) leaves no room for the machine, so placement fails.
        level.setBlock(new BlockPos(40, 2, 3), Blocks.POLISHED_ANDESITE.defaultBlockState(), 3);
        assertEquals(InteractionResult.FAIL, place(launch, RouletteMod.SLOT_MACHINE_ITEM, 40));
        level.setBlock(new BlockPos(40, 2, 3), Blocks.AIR.defaultBlockState(), 3);
        // The block is cleared, but the ground under the lowest cell is removed, so placement
        // fails again.
        level.setBlock(new BlockPos(40, -1, 3), Blocks.AIR.defaultBlockState(), 3);
        assertEquals(InteractionResult.FAIL, place(launch, RouletteMod.SLOT_MACHINE_ITEM, 40));

        assertEquals(InteractionResult.SUCCESS, place(launch, RouletteMod.SLOT_MACHINE_ITEM, 42));
        // Clearing the messages makes the spacing refusal the first message recorded.
        player.messages.clear();
        // x = 43 is right beside the machine at 42, so the spacing rule refuses it.
        assertEquals(InteractionResult.FAIL, place(launch, RouletteMod.SLOT_MACHINE_ITEM, 43));
        // Only the contents are compared, not the whole component with its style.
        assertEquals(Component.translatable("message.roulettecasino.slot_machine.spacing").getContents(), player.messages.get(0).getContents());
    }

    @Test
    void breakingTheTopWhileThePayoutIsQueuedDropsTheMachineOnceAndThePayout() {
        Launch launch = launch();
        SlotMachineBlockEntity machine = machineAt(launch, 60);
        machine.bets().setItem(0, new ItemStack(Items.EMERALD).copyWithCount(2));
        // A 2-emerald stake on a diamond line pays 2 × 30 = 60.
        machine.start(launch.player, new int[] {6, 2, 4}); // diamond, diamond, diamond: 30 times
        // Five ticks start the round without letting it finish.
        launch.tick(5);
        // Breaking the top cell must take down all three cells.
        breakAway(launch, new BlockPos(60, 2, 3));
        BlockPos lower = new BlockPos(60, 0, 3);
        for (int y = 0; y < 3; y++) assertTrue(launch.level().getBlockState(lower.above(y)).isAir());
        // Exactly one machine item drops, not one per cell.
        assertEquals(1, lying(launch.level(), lower, RouletteMod.SLOT_MACHINE_ITEM));
        // The 60 emeralds of the queued payout lie by the lowest cell.
        assertEquals(60, lying(launch.level(), lower, Items.EMERALD));
    }

    @Test
    void aChunkLoadResyncsTheMachineAndStakesOfAnOldSaveComeOutOnTheNextTick() {
        Launch launch = launch();
        SlotMachineBlockEntity machine = machineAt(launch, 80);
        BlockPos lower = machine.getBlockPos();
        // This builds a save in the older layout, with one Bet0, Bet1 and Bet2 entry per stake.
        TagValueOutput old = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, null);
        old.store("Bet0", ItemStack.CODEC, new ItemStack(Items.EMERALD).copyWithCount(2));
        old.store("Bet1", ItemStack.CODEC, new ItemStack(Items.EMERALD).copyWithCount(5));
        old.store("Bet2", ItemStack.CODEC, new ItemStack(Items.GOLD_INGOT).copyWithCount(3));
        machine.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, null, old.buildResult()));
        // Loading keeps the Bet0 stake in bet slot 0.
        assertEquals(2, machine.bets().getItem(0).getCount());

        ServerLevel level = launch.level();
        // Clearing the recorded updates means the next check only sees updates caused after the
        // reload.
        level.blockUpdates.clear();
        level.reloadChunkAt(lower); // the old stakes are saved with it until they are out
        SlotMachineBlockEntity loaded = (SlotMachineBlockEntity) level.getBlockEntity(lower);
        assertNotSame(machine, loaded);
        launch.tick(1);
        // The tick after loading resends the lowest cell to clients.
        assertTrue(level.blockUpdates.contains(lower), "the lower cell's tick resends it");
        // The Bet1 and Bet2 stakes come out as drops: 5 emeralds and 3 gold ingots.
        assertEquals(5, lying(level, lower, Items.EMERALD));
        assertEquals(3, lying(level, lower, Items.GOLD_INGOT));
        // The Bet0 stake stays in the reloaded machine's slot 0.
        assertEquals(2, loaded.bets().getItem(0).getCount());
    }

    @Test
    void thePaytableTakesTheFirstMatchingRow() {
        // A row of three sevens pays 100.
        assertEquals(100, SlotMachineGame.evaluate(SlotMachineGame.SEVEN, SlotMachineGame.SEVEN, SlotMachineGame.SEVEN).multiplier());
        assertEquals(4, SlotMachineGame.evaluate(SlotMachineGame.CHERRY, SlotMachineGame.CHERRY, SlotMachineGame.CHERRY).multiplier());
        // Two cherries and a bell pay 3. A lone cherry with two sevens pays 2, so the first
        // matching row wins.
        assertEquals(3, SlotMachineGame.evaluate(SlotMachineGame.CHERRY, SlotMachineGame.CHERRY, SlotMachineGame.BELL).multiplier());
        assertEquals(2, SlotMachineGame.evaluate(SlotMachineGame.CHERRY, SlotMachineGame.SEVEN, SlotMachineGame.SEVEN).multiplier());
        // No matching row gives multiplier 0, line -1 and kind NONE.
        assertEquals(new SlotMachineGame.Result(0, -1, SlotMachineGame.Kind.NONE),
                SlotMachineGame.evaluate(SlotMachineGame.SEVEN, SlotMachineGame.SEVEN, SlotMachineGame.BAR));
        // Stops {4, 6, 2} each land on a bar on their reel, which makes a BIG result.
        assertEquals(SlotMachineGame.Kind.BIG, SlotMachineGame.evaluate(new int[] {4, 6, 2}).kind()); // bar, bar, bar
        // Over the 512 = 8 × 8 × 8 stop combinations, the payouts add up to 499/512 of the stake,
        // and 140 of the combinations pay something.
        assertEquals(499 / 512.0, SlotMachineGame.expectedReturn(), 1e-12);
        assertEquals(140 / 512.0, SlotMachineGame.hitFrequency(), 1e-12);
        // A configured chance picks a paying line exactly when the first roll is under it.
        assertTrue(SlotMachineGame.evaluate(CasinoOdds.slots(10, bound -> bound == 100 ? 9 : 0)).multiplier() > 1);
        assertTrue(SlotMachineGame.evaluate(CasinoOdds.slots(10, bound -> bound == 100 ? 10 : 0)).multiplier() <= 1);
    }
}
