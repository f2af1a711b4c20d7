/*
 * Places multi-block decoration through player use in a shared fabric overworld, counts the
 * resulting cells inside boxes, and checks refusals with their chat messages and that losing a
 * support block clears every cell and leaves a single item. box lists every position of an
 * inclusive box; planks fills such a box and count tallies one block inside it. drops gathers item
 * entities within 5 blocks and discards them, so each later search starts empty. Tests build at
 * separate coordinates because the world persists between them.
 */
package fr.ixravio.casinodeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Multi-block decoration: every cell placed, refused with a message where it does not fit, gone with its support. */
class DecorAssemblyTest {
    private static final Launch LAUNCH = Launcher.start("fabric");
    private static final ServerLevel LEVEL = LAUNCH.server.overworld();

    private static InteractionResult use(Item item, BlockPos pos, Direction face) {
        ServerPlayer player = LAUNCH.player;
        // Yaw 0 is set before every use so that placements depending on the player's facing come
        // out the same each time.
        player.setYRot(0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        InteractionResult result = PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, pos, face);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return result;
    }

    /**
     * All bounds are inclusive: box(4, 7, 4, 6, 7, 6) is 3 x 1 x 3 = 9 positions.
     */
    private static List<BlockPos> box(int x0, int y0, int z0, int x1, int y1, int z1) {
        List<BlockPos> cells = new ArrayList<>();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) cells.add(new BlockPos(x, y, z));
        return cells;
    }

    private static void planks(int x0, int y0, int z0, int x1, int y1, int z1) {
        for (BlockPos pos : box(x0, y0, z0, x1, y1, z1))
            LEVEL.setBlockAndUpdate(pos, Blocks.OAK_PLANKS.defaultBlockState());
    }

    private static int count(Block block, int x0, int y0, int z0, int x1, int y1, int z1) {
        int n = 0;
        for (BlockPos pos : box(x0, y0, z0, x1, y1, z1)) if (LEVEL.getBlockState(pos).is(block)) n++;
        return n;
    }

    /** The items lying around pos, taken away once counted. */
    private static List<Item> drops(BlockPos pos) {
        List<ItemEntity> items = LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(5));
        // The entities are discarded before their items are listed, so a second search near the
        // same spot does not see them again.
        items.forEach(ItemEntity::discard);
        return items.stream().map(e -> e.getItem().getItem()).toList();
    }

    @Test
    void chandelierHangsOnItsChainAndFallsWhenTheCeilingGoes() {
        BlockPos ceiling = new BlockPos(5, 10, 5);
        planks(5, 10, 5, 5, 10, 5);
        // The DOWN face of the ceiling plank is clicked, so the chandelier hangs below y = 10.
        assertEquals(InteractionResult.SUCCESS, use(CasinoDecoMod.CHANDELIER_ITEM, ceiling, Direction.DOWN));
        LAUNCH.tick(2);
        // Room below: a chain of two, the body three blocks under the ceiling.
        assertEquals(CasinoChandelierBlock.CHAIN_UPPER, LEVEL.getBlockState(ceiling.below()).getValue(CasinoChandelierBlock.PART));
        assertEquals(CasinoChandelierBlock.CHAIN_LOWER, LEVEL.getBlockState(ceiling.below(2)).getValue(CasinoChandelierBlock.PART));
        // The body is a 3 x 3 layer at y = 7, three under the ceiling at y = 10, spanning x 4..6
        // and z 4..6.
        assertEquals(9, count(CasinoDecoMod.CHANDELIER, 4, 7, 4, 6, 7, 6));

        LEVEL.removeBlock(ceiling, false);
        LAUNCH.tick(2);
        // This box reaches up to y = 9, so it also covers both chain cells.
        assertEquals(0, count(CasinoDecoMod.CHANDELIER, 4, 7, 4, 6, 9, 6));
        // The whole chandelier drops one item, not one per cell.
        assertEquals(List.of(CasinoDecoMod.CHANDELIER_ITEM), drops(ceiling));
    }

    @Test
    void aLowRoomGetsTheShortChain() {
        BlockPos ceiling = new BlockPos(15, 10, 5);
        planks(15, 10, 5, 15, 10, 5);
        // A plank floor at y = 4 leaves five air blocks (y 5..9) under the ceiling at y = 10; with
        // it the second cell below the ceiling is ANCHOR, not CHAIN_LOWER.
        planks(14, 4, 4, 16, 4, 6);
        use(CasinoDecoMod.CHANDELIER_ITEM, ceiling, Direction.DOWN);
        assertEquals(CasinoChandelierBlock.CHAIN_UPPER, LEVEL.getBlockState(ceiling.below()).getValue(CasinoChandelierBlock.PART));
        assertEquals(CasinoChandelierBlock.ANCHOR, LEVEL.getBlockState(ceiling.below(2)).getValue(CasinoChandelierBlock.PART));
    }

    @Test
    void signsRefuseWithAMessageWhereTheyDoNotFitAndGoWithTheirWall() {
        ServerPlayer player = LAUNCH.player;
        // A wall two blocks wide cannot hold the 3 x 2 sign.
        planks(30, 0, 20, 31, 3, 20);
        // Messages are cleared so index 0 holds the reply to this use only.
        player.messages.clear();
        assertEquals(InteractionResult.FAIL, use(CasinoDecoMod.SIGN_ITEM, new BlockPos(31, 0, 20), Direction.NORTH));
        // Only the contents are compared; the arguments 3 and 2 are the sign's width and height.
        assertEquals(Component.translatable("message.casinodeco.sign.spacing", 3, 2).getContents(), player.messages.get(0).getContents());
        // A refused sign leaves nothing in the plane z = 19 in front of the wall.
        assertEquals(0, count(CasinoDecoMod.SIGN, 28, 0, 19, 33, 3, 19));

        // This wall is five wide (x 40..44) and four high, enough for the 3 x 2 sign.
        planks(40, 0, 20, 44, 3, 20);
        use(CasinoDecoMod.SIGN_ITEM, new BlockPos(43, 0, 20), Direction.NORTH);
        LAUNCH.tick(2);
        // Six cells are expected, 3 x 2.
        assertEquals(6, count(CasinoDecoMod.SIGN, 40, 0, 19, 44, 3, 19));
        // (41, 1, 20) is a single plank behind the sign, yet all six cells go after the ticks.
        LEVEL.removeBlock(new BlockPos(41, 1, 20), false);
        LAUNCH.tick(2);
        assertEquals(0, count(CasinoDecoMod.SIGN, 40, 0, 19, 44, 3, 19));
        assertEquals(List.of(CasinoDecoMod.SIGN_ITEM), drops(new BlockPos(42, 0, 19)));

        // The small sign takes one cell, clicked on the north face at x = 44.
        use(CasinoDecoMod.SMALL_SIGN_ITEM, new BlockPos(44, 2, 20), Direction.NORTH);
        assertSame(CasinoDecoMod.SMALL_SIGN, LEVEL.getBlockState(new BlockPos(44, 2, 19)).getBlock());
        LEVEL.removeBlock(new BlockPos(44, 2, 20), false);
        // This is checked with no tick in between, so the small sign goes at once when its wall
        // goes.
        assertTrue(LEVEL.getBlockState(new BlockPos(44, 2, 19)).isAir());
    }

    @Test
    void marqueesAndSculpturesPlaceEveryCell() {
        planks(50, 0, 20, 58, 4, 20);
        // Each entry is "registry path:expected cell count"; crown_marquee should fill 28 of the
        // 45 positions in the box x 50..58, y 0..4 at z = 19.
        for (String name : new String[] {"crown_marquee:28"}) {
            Block block = BuiltInRegistries.BLOCK.getValue(CasinoDecoMod.id(name.split(":")[0]));
            assertEquals(InteractionResult.SUCCESS, use(block.asItem(), new BlockPos(54, 0, 20), Direction.NORTH), name);
            assertEquals(Integer.parseInt(name.split(":")[1]), count(block, 50, 0, 19, 58, 4, 19), name);
            LAUNCH.tick(2);
            // Breaking the one cell in front of the clicked plank should remove every cell and
            // drop one item.
            PlayerActions.breakBlock(LAUNCH.player, new BlockPos(54, 0, 19));
            assertEquals(0, count(block, 50, 0, 19, 58, 4, 19), name);
            assertEquals(List.of(block.asItem()), drops(new BlockPos(54, 0, 19)), name);
        }

        // The giant chip stack, 3 wide, 2 high, 2 deep, faces the player; its floor row has to stand on planks.
        planks(60, -1, 30, 62, -1, 31);
        // The UP face of the floor corner plank at (62, -1, 31) is clicked, so the stack stands on
        // y = 0.
        use(CasinoBarAndDecor.GIANT_CHIP_STACK.asItem(), new BlockPos(62, -1, 31), Direction.UP);
        LAUNCH.tick(2);
        // 12 = 3 wide x 2 high x 2 deep, the box x 60..62, y 0..1, z 30..31.
        assertEquals(12, count(CasinoBarAndDecor.GIANT_CHIP_STACK, 60, 0, 30, 62, 1, 31));
        // Taking out one floor plank under the stack clears all 12 cells.
        LEVEL.removeBlock(new BlockPos(60, -1, 30), false);
        LAUNCH.tick(2);
        assertEquals(0, count(CasinoBarAndDecor.GIANT_CHIP_STACK, 60, 0, 30, 62, 1, 31));

        // A floor of one block: the player is told the sculpture's size.
        planks(70, -1, 30, 70, -1, 30);
        // Cleared so that message 0 is the refusal for this use.
        LAUNCH.player.messages.clear();
        use(CasinoBarAndDecor.RED_DICE_STACK.asItem(), new BlockPos(70, -1, 30), Direction.UP);
        // The arguments 2, 3, 2 give the sculpture's size.
        assertEquals(Component.translatable("message.casinodeco.sculpture.spacing", 2, 3, 2).getContents(),
                LAUNCH.player.messages.get(0).getContents());
    }
}
