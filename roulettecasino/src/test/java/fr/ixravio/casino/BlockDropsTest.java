/*
 * Breaks one block of each casino, sound and decoration piece as a survival player and checks what
 * lands on that spot. Each block must give back exactly one stack of its own item, and a double
 * slab must give two slab items. broken sets the state, breaks it through the player and gathers
 * the item entities inside that block's box.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.ixravio.casinodeco.CasinoDecoMod;
import fr.ixravio.casinosound.CasinoSoundMod;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A survival player breaks the one-block pieces of all three modules and gets each back by its loot table. */
class BlockDropsTest {
    /**
     * One server launch shared by the class.
     */
    private static final Launch LAUNCH = Launcher.start("fabric");
    private static final ServerLevel LEVEL = LAUNCH.level();

    /**
     * Looks up a decoration block by its registered name in the decoration mod's namespace.
     */
    private static Block deco(String name) { return BuiltInRegistries.BLOCK.getValue(CasinoDecoMod.id(name)); }

    /** The stacks lying at pos after the player breaks the state set there. */
    private static List<ItemStack> broken(BlockState state, BlockPos pos) {
        LEVEL.setBlockAndUpdate(pos, state);
        PlayerActions.breakBlock(LAUNCH.player, pos);
        // Only the broken block's own box is searched, so item entities elsewhere in the world are
        // not counted.
        return LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(pos)).stream().map(ItemEntity::getItem).toList();
    }

    @Test
    void everyKindOfBlockGivesItselfBackAndADoubleSlabTwo() {
        // Survival mode, since a creative player breaking a block gets no drops.
        LAUNCH.player.setCreative(false);
        List<Block> blocks = List.of(RouletteMod.CASINO_CHAIR, RouletteMod.CASINO_STOOL, RouletteMod.DEALER_STATION,
                CasinoSoundMod.SPEAKER, CasinoDecoMod.SOFA, deco("small_casino_sign"), deco("wood_table"),
                deco("velvet_rope_post"), deco("ruby_velvet"), deco("ruby_stars"), deco("dark_oak_paneling"),
                deco("dark_oak_pilaster"), deco("ruby_velvet_stairs"), deco("ruby_stars_slab"), deco("walnut_bar"),
                deco("chandelier_wall_sconce"), deco("casino_chip_pile"), deco("chip_case"), deco("casino_spiral_column"));
        for (int i = 0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            // The blocks sit 4 apart along x, so one block's drops stay out of the next block's
            // box.
            List<ItemStack> drops = broken(block.defaultBlockState(), new BlockPos(4 * i, 0, 40));
            // The block's name is the failure message, so a failing assertion names the block.
            assertEquals(1, drops.size(), block.toString());
            assertEquals(block.asItem(), drops.getFirst().getItem(), block.toString());
        }
        Block slab = deco("ruby_velvet_slab");
        // The double slab is set through its TYPE property; the slab items are summed over every
        // stack found, and the sum must be 2.
        List<ItemStack> two = broken(slab.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.DOUBLE), new BlockPos(0, 0, 44));
        assertEquals(2, two.stream().filter(stack -> stack.is(slab.asItem())).mapToInt(ItemStack::getCount).sum());
    }
}
