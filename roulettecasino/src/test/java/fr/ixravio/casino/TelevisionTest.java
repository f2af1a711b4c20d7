/*
 * Hangs the TV blocks on plank walls in one shared fabric overworld through real player actions,
 * then reads back block states, light and drops after each use, break or loss of the wall. The
 * wall helper builds the backing, hang puts a TV item in the main hand, uses it on a face and
 * empties the hand again, and cells asks the block itself where each part sits. Expected positions
 * therefore come from the block's own layout. Each test builds its wall at its own x offset (0,
 * 10, 20) because the level and player persist across tests.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** TVs hang on a wall with every cell filled; use switches the channel on all cells; breaking one cell removes all. */
class TelevisionTest {
    /**
     * Static, so every test in the class shares one launch and one world, and whatever one test
     * leaves standing is still there for the next.
     */
    private static final Launch LAUNCH = Launcher.start("fabric");
    private static final ServerLevel LEVEL = LAUNCH.server.overworld();

    /** A plank wall in the plane z = wallZ, x 0..4, y 0..4, at the given x offset. */
    private static void wall(int x0, int wallZ) {
        // Bounds are x0 to x0 + 4 and y 0 to 4, so each call sets 25 planks; wall(0, 20) fills x
        // 0..4 at z = 20.
        for (int x = x0; x < x0 + 5; x++)
            for (int y = 0; y < 5; y++) LEVEL.setBlockAndUpdate(new BlockPos(x, y, wallZ), Blocks.OAK_PLANKS.defaultBlockState());
    }

    /** The player clicks the north face of the wall block at wall with the TV item. */
    private static InteractionResult hang(Item item, BlockPos wall) { return hang(item, wall, Direction.NORTH); }

    private static InteractionResult hang(Item item, BlockPos wall, Direction face) {
        ServerPlayer player = LAUNCH.player;
        // The hand is emptied afterwards, so later uses on a TV (the channel switches) are made
        // with an empty hand rather than with another TV item.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        InteractionResult result = PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, wall, face);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return result;
    }

    private static List<BlockPos> cells(CasinoTelevisionBlock tv, BlockPos anchor) {
        List<BlockPos> cells = new ArrayList<>();
        // The facing is fixed to NORTH because every test clicks the north face of a wall at z =
        // 20, so each TV faces north into z = 19.
        for (int part = 0; part < tv.parts(); part++) cells.add(tv.cellPos(anchor, Direction.NORTH, part));
        return cells;
    }

    @Test
    void largeTvFillsItsCellsSwitchesTogetherAndBreaksWhole() {
        wall(0, 20);
        // The anchor sits one block north of the wall; hang clicks anchor.relative(SOUTH) = (1, 1,
        // 20), the wall block itself.
        BlockPos anchor = new BlockPos(1, 1, 19);
        assertEquals(InteractionResult.SUCCESS, hang(RouletteMod.CASINO_TV_LARGE_ITEM, anchor.relative(Direction.SOUTH)));
        List<BlockPos> cells = cells(RouletteMod.CASINO_TV_LARGE, anchor);
        // The large TV is expected to have four parts, with PART equal to the index cellPos was
        // given, so cells.get(part) and the stored PART agree.
        for (int part = 0; part < 4; part++) {
            BlockState state = LEVEL.getBlockState(cells.get(part));
            assertSame(RouletteMod.CASINO_TV_LARGE, state.getBlock());
            assertEquals(part, state.getValue(CasinoTelevisionBlock.PART));
            assertEquals(Direction.NORTH, state.getValue(CasinoTelevisionBlock.FACING));
        }
        LAUNCH.tick(2);

        // A use on the top-left cell switches every cell to channel 1, and the light follows.
        PlayerActions.useItemOn(LAUNCH.player, InteractionHand.MAIN_HAND, cells.get(3), Direction.NORTH);
        for (BlockPos cell : cells) {
            BlockState state = LEVEL.getBlockState(cell);
            assertTrue(state.getValue(CasinoTelevisionBlock.ON));
            assertEquals(1, state.getValue(CasinoTelevisionBlock.SCREEN));
            // Channel 1 on the large TV gives light 7, while the single-block TV in the next test
            // gives 5.
            assertEquals(7, state.getLightEmission());
        }

        PlayerActions.breakBlock(LAUNCH.player, cells.get(3));
        LAUNCH.tick(2);
        for (BlockPos cell : cells) assertTrue(LEVEL.getBlockState(cell).isAir());
        // One item within 3 blocks of the anchor: the whole TV drops a single item, not one per
        // cell.
        List<ItemEntity> drops = LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(anchor).inflate(3));
        assertEquals(1, drops.size());
        assertSame(RouletteMod.CASINO_TV_LARGE_ITEM, drops.get(0).getItem().getItem());
        // The drop is discarded so later searches near this spot do not count it.
        drops.get(0).discard();
    }

    @Test
    void tenUsesRunThroughTheNineChannelsBackToOff() {
        wall(10, 20);
        BlockPos tv = new BlockPos(12, 2, 19);
        hang(RouletteMod.CASINO_TV_ITEM, tv.relative(Direction.SOUTH));
        for (int use = 1; use <= 10; use++) {
            PlayerActions.useItemOn(LAUNCH.player, InteractionHand.MAIN_HAND, tv, Direction.NORTH);
            BlockState state = LEVEL.getBlockState(tv);
            // use % 10 walks SCREEN through 1..9 and back to 0; on the tenth use SCREEN is 0, ON
            // is false and light is 0.
            assertEquals(use % 10, state.getValue(CasinoTelevisionBlock.SCREEN));
            assertEquals(use < 10, state.getValue(CasinoTelevisionBlock.ON));
            assertEquals(use < 10 ? 5 : 0, state.getLightEmission());
        }
    }

    @Test
    void aTvHangsOnlyWhereTheWallHoldsEveryCell() {
        wall(20, 20);
        // On top of the wall, or with its upper rows above the wall: refused.
        assertEquals(InteractionResult.FAIL, hang(RouletteMod.CASINO_TV_ITEM, new BlockPos(22, 4, 20), Direction.UP));
        // Anchored at y = 3, the 3 x 3 screen's upper rows would reach past the wall's top row at
        // y = 4, so it is refused.
        assertEquals(InteractionResult.FAIL, hang(RouletteMod.CASINO_TV_3X3_ITEM, new BlockPos(23, 3, 20)));
        // A refused hang leaves the cell in front of the clicked block empty.
        assertTrue(LEVEL.getBlockState(new BlockPos(23, 3, 19)).isAir());

        // Anchored at y = 0, every row of the 3 x 3 lies in front of the wall's y 0..4.
        assertEquals(InteractionResult.SUCCESS, hang(RouletteMod.CASINO_TV_3X3_ITEM, new BlockPos(23, 0, 20)));
        for (BlockPos cell : cells(RouletteMod.CASINO_TV_3X3, new BlockPos(23, 0, 19)))
            assertSame(RouletteMod.CASINO_TV_3X3, LEVEL.getBlockState(cell).getBlock());
        // The wall behind one cell goes: the whole screen goes.
        LEVEL.removeBlock(new BlockPos(22, 2, 20), false);
        // Two ticks let the loss of the one backing block spread to every cell before they are
        // checked.
        LAUNCH.tick(2);
        for (BlockPos cell : cells(RouletteMod.CASINO_TV_3X3, new BlockPos(23, 0, 19)))
            assertTrue(LEVEL.getBlockState(cell).isAir());
    }
}
