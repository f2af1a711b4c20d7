/*
 * At class load, the static block creates a stairs and a slab block for fourteen floor families:
 * nine colour-and-pattern combinations plus five named floors. Each block is registered together
 * with a matching block item, and the items are recorded per family so that creativeVariants can
 * list them for a floor item. Properties are copied from the family's floor block, which is looked
 * up by id, so those floor blocks must already be registered when this class initializes. Calling
 * the empty init only forces class loading, which runs the static block once.
 */
package fr.ixravio.casinodeco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.references.BlockItemId;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registers stairs and slab variants for each floor family, copying the
 * properties of the family's floor block.
 */
public final class CasinoFloorShapes {
    /**
     * Declared above the static block so that it is initialized before family() starts filling it.
     */
    private static final Map<String, List<Item>> ITEMS = new HashMap<>();
    private CasinoFloorShapes() {
    }

    public static void init() {
    }

    private static Block material(String name) {
        return BuiltInRegistries.BLOCK.getValue(CasinoDecoMod.id(name));
    }

    private static void family(String name) {
        // A supplier rather than a single value, so that each register call gets its own copied
        // Properties, which setId then changes.
        Supplier<BlockBehaviour.Properties> properties = () -> BlockBehaviour.Properties.ofFullCopy(material(name));
        register(
                name,
                "stairs",
                p -> new CasinoFloorStairsBlock(material(name).defaultBlockState(), p),
                properties);
        register(
                name,
                "slab",
                // Star floors get their own slab class; the rest use plain slabs.
                name.endsWith("_stars") ? CasinoStarSlabBlock::new : SlabBlock::new,
                properties);
    }

    private static void register(
            String family,
            String shape,
            Function<BlockBehaviour.Properties, Block> factory,
            Supplier<BlockBehaviour.Properties> properties) {
        // Block and item share one id, family plus shape, for example ruby_stars_slab.
        BlockItemId keys = BlockItemId.create(
                CasinoDecoMod.id(family + "_" + shape),
                CasinoDecoMod.id(family + "_" + shape));
        Block block = Registry.register(
                BuiltInRegistries.BLOCK,
                keys.block(),
                factory.apply(properties.get().setId(keys.block())));
        Item item = Registry.register(
                BuiltInRegistries.ITEM,
                keys.item(),
                new BlockItem(
                        block,
                        new Item.Properties().useBlockDescriptionPrefix().setId(keys.item())));
        // Per family, this gives the stairs item first, then the slab item, the order
        // creativeVariants outputs.
        ITEMS.computeIfAbsent(family, k -> new ArrayList<>()).add(item);
    }

    /**
     * Creative-menu companions for a floor variant, in registration order —
     * unknown floors contribute nothing.
     */
    static void creativeVariants(Item floor, Consumer<ItemLike> output) {
        // Looks up by the item's id path only, so the floor item ruby_stars yields
        // ruby_stars_stairs then ruby_stars_slab.
        List<Item> variants = ITEMS.get(
                BuiltInRegistries.ITEM.getKey(floor).getPath());
        if (variants != null) {
            variants.forEach(output::accept);
        }
    }

    static {
        for (String colour : new String[] {"ruby", "emerald", "sapphire"}) {
            for (String pattern : new String[] {"trellis", "stars", "velvet"}) {
                family(colour + "_" + pattern);
            }
        }
        for (String floor : new String[] {
                "ivory_black_checkers", "jade_inlay", "ivory_marble", "obsidian_marble",
                "gold_veined_black_marble"
        }) {
            family(floor);
        }
    }
}
