/*
 * Covers the one-block decoration in a launch that also has a client, placing each piece through
 * player use and checking its state, light, sounds, drops and its reaction to changed neighbours.
 * use accepts a null item to act with an empty hand, place lays one plank under the target and
 * clicks its top, and block looks a block up by its path. Tests share one world and build at
 * separate coordinates, so what one leaves behind does not reach another.
 */
package fr.ixravio.casinodeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The one-block decoration: stacking, the chip case, joining neighbours, pilaster bands, wall pieces, candles, flammability. */
class DecorBlocksTest {
    /**
     * startClient is used here because the sconce test reads the client level's recorded sounds
     * through LAUNCH.minecraft().
     */
    private static final Launch LAUNCH = Launcher.startClient("fabric");
    private static final ServerLevel LEVEL = LAUNCH.server.overworld();

    private static InteractionResult use(Item item, BlockPos pos, Direction face) {
        ServerPlayer player = LAUNCH.player;
        // A null item means an empty hand, as the chip case test uses to open and close the case.
        player.setItemInHand(InteractionHand.MAIN_HAND, item == null ? ItemStack.EMPTY : new ItemStack(item));
        InteractionResult result = PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, pos, face);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return result;
    }

    /** Places the item on a plank floor at pos. */
    private static InteractionResult place(Item item, BlockPos pos) {
        // The plank overwrites whatever was under pos, so every placement has a floor.
        LEVEL.setBlockAndUpdate(pos.below(), Blocks.OAK_PLANKS.defaultBlockState());
        return use(item, pos.below(), Direction.UP);
    }

    private static Block block(String name) { return BuiltInRegistries.BLOCK.getValue(CasinoDecoMod.id(name)); }

    @Test
    void bottlesStackUpToFourInOneBlock() {
        BlockPos pos = new BlockPos(10, 0, 10);
        Item bottles = CasinoBarAndDecor.BOTTLES.asItem();
        place(bottles, pos);
        // Sneaking keeps the stack as it is.
        LAUNCH.player.setShiftKeyDown(true);
        use(bottles, pos, Direction.UP);
        LAUNCH.player.setShiftKeyDown(false);
        // After the sneaking use the block still holds one bottle.
        assertEquals(1, LEVEL.getBlockState(pos).getValue(CasinoStackedDecorBlock.COUNT));
        // Each plain use on the top face adds one bottle: the count goes 2, 3, 4.
        for (int count = 2; count <= 4; count++) {
            assertEquals(InteractionResult.SUCCESS, use(bottles, pos, Direction.UP));
            assertEquals(count, LEVEL.getBlockState(pos).getValue(CasinoStackedDecorBlock.COUNT));
        }
        // Full: a fifth one has nowhere to go (nothing stands on bottles).
        assertEquals(InteractionResult.FAIL, use(bottles, pos, Direction.UP));
        // The refused fifth use changes neither the count nor the block above.
        assertEquals(4, LEVEL.getBlockState(pos).getValue(CasinoStackedDecorBlock.COUNT));
        assertTrue(LEVEL.getBlockState(pos.above()).isAir());
        // Another glass does not join the bottles.
        assertEquals(InteractionResult.FAIL, use(CasinoBarAndDecor.SHOT_GLASSES.asItem(), pos, Direction.UP));
        // Broken, the block gives back all four.
        PlayerActions.breakBlock(LAUNCH.player, pos);
        // The search box is just the block's own space; the four bottles come out as four separate
        // entities.
        var drops = LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(pos));
        assertEquals(4, drops.size());
        assertTrue(drops.stream().allMatch(item -> item.getItem().is(bottles)));
        // Discarded so these drops are not found by later tests.
        drops.forEach(ItemEntity::discard);
    }

    @Test
    void theChipCaseOpensAndCloses() {
        BlockPos pos = new BlockPos(12, 0, 10);
        place(CasinoBarAndDecor.CHIP_CASE.asItem(), pos);
        use(null, pos, Direction.UP);
        assertTrue(LEVEL.getBlockState(pos).getValue(CasinoChipCaseBlock.OPEN));
        // The last sound the level recorded is the chest opening.
        assertSame(SoundEvents.CHEST_OPEN, LEVEL.sounds.get(LEVEL.sounds.size() - 1).sound());
        use(null, pos, Direction.UP);
        assertFalse(LEVEL.getBlockState(pos).getValue(CasinoChipCaseBlock.OPEN));
    }

    @Test
    void barsTablesAndRopePostsJoinTheirNeighbours() {
        place(CasinoBarAndDecor.WALNUT_BAR.asItem(), new BlockPos(20, 0, 10));
        place(CasinoBarAndDecor.BLACK_MARBLE_BAR.asItem(), new BlockPos(21, 0, 10));
        // A walnut bar and a black marble bar still join each other, east and west.
        assertTrue(LEVEL.getBlockState(new BlockPos(20, 0, 10)).getValue(Connections.EAST));
        assertTrue(LEVEL.getBlockState(new BlockPos(21, 0, 10)).getValue(Connections.WEST));

        place(CasinoDecoMod.WOOD_TABLE_ITEM, new BlockPos(20, 0, 12));
        place(CasinoDecoMod.WOOD_TABLE_ITEM, new BlockPos(21, 0, 12));
        place(CasinoDecoMod.GLASS_TABLE_ITEM, new BlockPos(22, 0, 12));
        assertTrue(LEVEL.getBlockState(new BlockPos(20, 0, 12)).getValue(Connections.EAST));
        // Two wood tables join, but the wood table at x = 21 does not join the glass table at x =
        // 22.
        assertFalse(LEVEL.getBlockState(new BlockPos(21, 0, 12)).getValue(Connections.EAST));

        place(CasinoDecoMod.ROPE_POST_ITEM, new BlockPos(20, 0, 14));
        place(CasinoDecoMod.ROPE_POST_ITEM, new BlockPos(20, 0, 15));
        assertTrue(LEVEL.getBlockState(new BlockPos(20, 0, 14)).getValue(Connections.SOUTH));
        PlayerActions.breakBlock(LAUNCH.player, new BlockPos(20, 0, 15));
        // Breaking the southern post clears SOUTH on the remaining post, so links follow neighbour
        // changes.
        assertFalse(LEVEL.getBlockState(new BlockPos(20, 0, 14)).getValue(Connections.SOUTH));
        // Without its floor the post goes.
        LEVEL.removeBlock(new BlockPos(20, -1, 14), false);
        // Checked with no tick: the post is gone as soon as its floor is.
        assertTrue(LEVEL.getBlockState(new BlockPos(20, 0, 14)).isAir());
    }

    @Test
    void pilastersReadTheTrimBandsBesideThem() {
        BlockPos pos = new BlockPos(30, 0, 10);
        LEVEL.setBlockAndUpdate(pos.relative(Direction.EAST), block("dark_oak_baseboard").defaultBlockState());
        LEVEL.setBlockAndUpdate(pos.relative(Direction.WEST), block("classic_dark_oak_cornice").defaultBlockState());
        place(block("dark_oak_pilaster").asItem(), pos);
        // Baseboard beside the pilaster reads 1, cornice reads 2, an empty side 0, and, after the
        // next swap, dado rail 3.
        assertEquals(1, LEVEL.getBlockState(pos).getValue(CasinoPilasterBlock.EAST));
        assertEquals(2, LEVEL.getBlockState(pos).getValue(CasinoPilasterBlock.WEST));
        assertEquals(0, LEVEL.getBlockState(pos).getValue(CasinoPilasterBlock.NORTH));
        LEVEL.setBlockAndUpdate(pos.relative(Direction.EAST), block("dark_oak_dado_rail").defaultBlockState());
        // Replacing the neighbour after placement updates the band value in place.
        assertEquals(3, LEVEL.getBlockState(pos).getValue(CasinoPilasterBlock.EAST));
    }

    @Test
    void aLoadedChunkSettlesItsPilastersAndSigns() {
        // Written straight into the chunk, as a chunk read from disk holds them: a pilaster that has not
        // read the baseboard beside it, and a stray cell of a large sign.
        BlockPos pilaster = new BlockPos(40, 0, 40);
        BlockPos stray = new BlockPos(44, 0, 40);
        // Chunk (2, 2) spans x and z 32..47, which holds both (40, 0, 40) and (44, 0, 40).
        var chunk = LEVEL.getChunk(2, 2);
        chunk.setBlockState(pilaster, block("dark_oak_pilaster").defaultBlockState());
        chunk.setBlockState(pilaster.relative(Direction.NORTH), block("dark_oak_baseboard").defaultBlockState());
        chunk.setBlockState(stray, CasinoDecoMod.SIGN.defaultBlockState());
        LEVEL.reloadChunkAt(pilaster);
        // After the reload and two ticks, the pilaster reads the baseboard to its north as 1 and
        // the stray sign cell is gone.
        LAUNCH.tick(2);
        assertEquals(1, LEVEL.getBlockState(pilaster).getValue(CasinoPilasterBlock.NORTH));
        assertTrue(LEVEL.getBlockState(stray).isAir());
    }

    @Test
    void wallPiecesHangOnTheirWallAndFloorPiecesNeedAFloor() {
        BlockPos wall = new BlockPos(50, 2, 10);
        LEVEL.setBlockAndUpdate(wall, Blocks.OAK_PLANKS.defaultBlockState());
        // Clicking the north face puts the sconce in the block north of the wall, facing NORTH.
        use(CasinoBarAndDecor.WALL_SCONCE.asItem(), wall, Direction.NORTH);
        BlockState sconce = LEVEL.getBlockState(wall.relative(Direction.NORTH));
        assertEquals(Direction.NORTH, sconce.getValue(CasinoDecorBlock.FACING));
        assertEquals(14, sconce.getLightEmission());
        // Under water the sconce gives no light.
        LEVEL.setBlockAndUpdate(wall.relative(Direction.SOUTH), Blocks.WATER.defaultBlockState());
        // This sconce goes into the block just filled with water, south of the wall.
        use(CasinoBarAndDecor.WALL_SCONCE.asItem(), wall, Direction.SOUTH);
        assertEquals(0, LEVEL.getBlockState(wall.relative(Direction.SOUTH)).getLightEmission());
        use(CasinoBarAndDecor.BOTTLE_DISPLAY_SHELF.asItem(), wall, Direction.EAST);
        assertSame(CasinoBarAndDecor.BOTTLE_DISPLAY_SHELF, LEVEL.getBlockState(wall.relative(Direction.EAST)).getBlock());

        LEVEL.removeBlock(wall, false);
        // Both wall pieces are gone at once when their wall block goes, with no tick in between.
        assertTrue(LEVEL.getBlockState(wall.relative(Direction.NORTH)).isAir());
        assertTrue(LEVEL.getBlockState(wall.relative(Direction.EAST)).isAir());

        // A floor piece has nothing to stand on beside a wall in the air.
        LEVEL.setBlockAndUpdate(wall, Blocks.OAK_PLANKS.defaultBlockState());
        // The block west of the wall has only air under it, so a chip pile refuses to go there.
        assertEquals(InteractionResult.FAIL, use(CasinoBarAndDecor.CHIP_PILE.asItem(), wall, Direction.WEST));
    }

    @Test
    void aSconceOnTheClientCracklesAsTheChandelierDoes() {
        // A sconce on a wall beside the player; the client's ambient ticks light its candles.
        BlockPos wall = LAUNCH.player.blockPosition().offset(2, 0, 0);
        // The wall stands two blocks east of the player, so the sconce on its west face is one
        // block away.
        LEVEL.setBlockAndUpdate(wall, Blocks.OAK_PLANKS.defaultBlockState());
        use(CasinoBarAndDecor.WALL_SCONCE.asItem(), wall, Direction.WEST);
        BlockPos sconce = wall.relative(Direction.WEST);
        assertSame(CasinoBarAndDecor.WALL_SCONCE, LEVEL.getBlockState(sconce).getBlock());
        var sounds = LAUNCH.minecraft().level.sounds;
        // The loop runs at most 2000 ticks and stops at the first candle ambient sound on the
        // client level.
        for (int tick = 0; tick < 2000 && sounds.stream().noneMatch(s -> s.sound() == SoundEvents.CANDLE_AMBIENT); tick++) LAUNCH.tick(1);
        // If no crackle came within those ticks, orElseThrow fails the test.
        var crackle = sounds.stream().filter(s -> s.sound() == SoundEvents.CANDLE_AMBIENT).findFirst().orElseThrow();
        // The sound's position lies inside the sconce's block.
        assertEquals(sconce, BlockPos.containing(new Vec3(crackle.x(), crackle.y(), crackle.z())));
    }

    @Test
    void woodTrimsAndTheWalnutBarBurnButFeltsMarblesAndNetherWoodsDoNot() {
        // Fabric's default flammability registry, where each entry holds burn and spread chances.
        FlammableBlockRegistry fire = FlammableBlockRegistry.getDefaultInstance();
        for (String name : new String[] {"dark_oak_paneling", "classic_dark_oak_pilaster", "gilded_oak_paneling",
                "classic_gilded_poplar_paneling", "walnut_bar"})
            assertEquals(new FlammableBlockRegistry.Entry(5, 20), fire.get(block(name)), name);
        for (String name : new String[] {"gilded_crimson_paneling", "classic_gilded_warped_paneling", "ruby_velvet",
                "ivory_marble", "ruby_velvet_slab", "ivory_marble_stairs", "black_marble_bar"})
            assertNull(fire.get(block(name)), name);
    }
}
