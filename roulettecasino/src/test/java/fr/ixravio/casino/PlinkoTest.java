/*
 * Plays plinko boards end to end on a client launch and checks the PlinkoGame maths. Each board
 * test places a board through boardAt, then stakes either through the screen or straight into
 * bets(), starts a drop and ticks until isPlaying turns false. start takes one path per staked
 * slot. The set bits among a path's low eight bits are its right turns, and their count is its
 * pocket. A stake is paid stake times the pocket's quarters, divided by four.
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

/** Plinko from the start: placed by its item, staked through its screen, dropped, broken, reloaded. */
class PlinkoTest {
    /** Places a board on the floor at x (facing north, the player standing south of it); its block entity. */
    private static PlinkoBlockEntity boardAt(Launch launch, int x) {
        // standAt lays the floor and empties the inventory. The item is then used on the floor at
        // (x, -1, 3), and the block entity is read one block higher, at (x, 1, 3).
        standAt(launch, x);
        assertEquals(InteractionResult.SUCCESS, place(launch, RouletteMod.PLINKO_ITEM, x));
        return (PlinkoBlockEntity) launch.level().getBlockEntity(new BlockPos(x, 1, 3));
    }

    @Test
    void forcedPathsStakedThroughTheScreenPayTheirPockets() {
        Launch launch = launch();
        PlinkoBlockEntity board = boardAt(launch, 0);
        // With the player south of it the board faces north. partPos walks the nine parts from
        // this origin, and each cell must hold the plinko block with its own PART.
        BlockPos origin = new BlockPos(1, 0, 3);
        for (int part = 0; part < 9; part++) {
            var state = launch.level().getBlockState(PlinkoBlock.partPos(origin, Direction.NORTH, part));
            assertTrue(state.is(RouletteMod.PLINKO) && state.getValue(PlinkoBlock.PART) == part, "part " + part);
        }
        ServerPlayer player = launch.player;
        // Two emerald stakes, 8 and 4, and a gold nugget stack that no bet slot accepts.
        player.getInventory().setItem(0, new ItemStack(Items.EMERALD).copyWithCount(8));
        player.getInventory().setItem(1, new ItemStack(Items.EMERALD).copyWithCount(4));
        player.getInventory().setItem(2, new ItemStack(Items.GOLD_NUGGET).copyWithCount(5));
        open(launch, new BlockPos(0, 0, 3));
        assertInstanceOf(PlinkoScreen.class, launch.screen());
        stake(launch, 2, 1);
        assertTrue(board.bets().isEmpty(), "a gold nugget is no bet");
        // 8 emeralds go into bet slot 0 and 4 into bet slot 2, so slot 1 stays empty.
        stake(launch, 0, 0);
        stake(launch, 1, 2);

        // One ball per staked slot, in slot order: slot 0 lands in pocket 0, slot 2 in pocket 8 (0b1111_1111 turns right
        // at every row); both pay 32 quarters.
        board.start(player, new int[] {0, 0x1FF});
        // One tick after start, the client's screen is closed.
        launch.tick(1);
        assertNull(launch.screen());
        assertEquals(2, board.ballCount());
        // Ball 1 comes from bet slot 2, because the empty slot 1 gets no ball.
        assertEquals(2, board.slotOf(1));
        assertEquals(8, board.plan().ball(1).pocket());
        playOut(launch, board::isPlaying);
        assertFalse(board.isPlaying());
        // 8 × 32 / 4 = 64 and 4 × 32 / 4 = 32 emeralds.
        assertEquals(64 + 32, count(player, Items.EMERALD));
    }

    @Test
    void thePlayButtonDropsRandomBallsAndPaysTheirPockets() {
        Launch launch = launch();
        PlinkoBlockEntity board = boardAt(launch, 20);
        launch.player.getInventory().setItem(0, new ItemStack(Items.EMERALD).copyWithCount(4));
        // The screen opens from an upper part of the board as well as from the bottom row.
        open(launch, new BlockPos(20, 2, 3));
        stake(launch, 0, 1);
        // The first button on the screen starts a drop with random paths.
        launch.press(play(launch));
        assertTrue(board.isPlaying());
        playOut(launch, board::isPlaying);
        // A stake of 4 pays exactly its pocket's quarters.
        assertEquals(PlinkoGame.quarters(board.plan().ball(0).pocket()), count(launch.player, Items.EMERALD));
    }

    @Test
    void placementIsRefusedWhereACellIsTakenOrUnsupported() {
        Launch launch = launch();
        ServerLevel level = launch.level();
        standAt(launch, 40);
        // One taken cell in the board's footprint is enough to refuse it.
        level.setBlock(new BlockPos(39, 1, 3), Blocks.POLISHED_ANDESITE.defaultBlockState(), 3);
        assertEquals(InteractionResult.FAIL, place(launch, RouletteMod.PLINKO_ITEM, 40));
        level.setBlock(new BlockPos(39, 1, 3), Blocks.AIR.defaultBlockState(), 3);
        // With the cell free again, removing the floor under x 41 leaves the board unsupported, so
        // placement fails and the anchor cell stays empty.
        level.setBlock(new BlockPos(41, -1, 3), Blocks.AIR.defaultBlockState(), 3);
        assertEquals(InteractionResult.FAIL, place(launch, RouletteMod.PLINKO_ITEM, 40));
        assertTrue(level.getBlockState(new BlockPos(40, 0, 3)).isAir());
    }

    @Test
    void breakingWhileThePayoutIsQueuedDropsTheBoardOnceAndEveryPayout() {
        Launch launch = launch();
        PlinkoBlockEntity board = boardAt(launch, 60);
        board.bets().setItem(0, new ItemStack(Items.EMERALD).copyWithCount(4));
        board.bets().setItem(1, new ItemStack(Items.EMERALD).copyWithCount(4));
        board.start(launch.player, new int[] {0b1, 0b11}); // pockets 1 and 2: 12 and 8 quarters
        launch.tick(5);
        // Breaking a single upper part five ticks into the drop removes the whole board.
        breakAway(launch, new BlockPos(59, 2, 3));
        BlockPos anchor = new BlockPos(60, 1, 3);
        assertTrue(launch.level().getBlockState(anchor).isAir());
        // One board item, plus 4 × 12 / 4 + 4 × 8 / 4 = 20 emeralds owed by the two balls. The two
        // stakes of 4 are not among them.
        assertEquals(1, lying(launch.level(), anchor, RouletteMod.PLINKO_ITEM));
        assertEquals(12 + 8, lying(launch.level(), anchor, Items.EMERALD));
    }

    @Test
    void aChunkLoadResyncsTheAnchorAndTheDropGoesOn() {
        Launch launch = launch();
        PlinkoBlockEntity board = boardAt(launch, 80);
        BlockPos anchor = board.getBlockPos();
        board.bets().setItem(2, new ItemStack(Items.EMERALD).copyWithCount(4));
        board.start(launch.player, new int[] {0b1010_1010}); // pocket 4: 1 quarter
        launch.tick(20);
        ServerLevel level = launch.level();
        // The update log is emptied first, so an anchor entry found later is new.
        level.blockUpdates.clear();
        level.reloadChunkAt(anchor);
        // The reload builds a new block entity that still holds the drop in progress.
        PlinkoBlockEntity loaded = (PlinkoBlockEntity) level.getBlockEntity(anchor);
        assertNotSame(board, loaded);
        assertTrue(loaded.isPlaying());
        launch.tick(1);
        assertTrue(level.blockUpdates.contains(anchor), "the anchor's tick resends it");
        playOut(launch, loaded::isPlaying);
        // A stake of 4 in a 1-quarter pocket pays 4 × 1 / 4 = 1 emerald.
        assertEquals(1, count(launch.player, Items.EMERALD));
    }

    @Test
    void aPathLandsInThePocketOfItsRightTurnsAndPaysFairly() {
        // pocketOf counts the set bits among the lowest eight: 0b1001_0001 has three, and 0x7FF
        // has eleven, of which eight count.
        assertEquals(0, PlinkoGame.pocketOf(0));
        assertEquals(3, PlinkoGame.pocketOf(0b1001_0001));
        assertEquals(8, PlinkoGame.pocketOf(0x7FF), "bits above the eighth row are ignored");
        for (int pocket = 0; pocket < 9; pocket++) assertEquals(PlinkoGame.quarters(pocket), PlinkoGame.quarters(8 - pocket));
        // C(8, 4) = 70 of the 256 eight-turn paths have four right turns.
        assertEquals(70 / 256.0, PlinkoGame.probability(4), 1e-12);
        // Summing C(8, k) × quarters(k) over the pockets gives 998, out of 256 paths × 4 quarters
        // per stake = 1024.
        assertEquals(998 / 1024.0, PlinkoGame.expectedReturn(), 1e-12);
        // 3 staked in the middle pocket (1 quarter) is 0.75: three rolls of four pay 1, one pays 0.
        int total = 0;
        for (int roll = 0; roll < 4; roll++) total += PlinkoGame.payout(3, PlinkoGame.quarters(4), roll);
        assertEquals(3, total);
        assertEquals(PlinkoGame.Kind.NONE, PlinkoGame.kindFor(1, 0));
        // A configured chance lands on a paying pocket (more than 4 quarters) exactly when the first roll is under it.
        assertTrue(PlinkoGame.quarters(PlinkoGame.pocketOf(CasinoOdds.plinko(50, bound -> bound == 100 ? 49 : 0))) > 4);
        assertTrue(PlinkoGame.quarters(PlinkoGame.pocketOf(CasinoOdds.plinko(50, bound -> bound == 100 ? 50 : 0))) <= 4);
    }
}
