/*
 * Registers the casino's decorative floor and wall blocks, each with a matching block item, inside
 * a static initializer that runs once, when the class is first used. The nested loops build every
 * registry path from string pieces. Each block goes through register, which records its item in
 * ITEMS, the list that creative later walks in registration order. The baseboard, cornice and dado
 * rail blocks of both boiserie series are also entered in BANDS, which band reads for
 * CasinoPilasterBlock. Calling init, which is empty, is enough to force the whole registration.
 */
package fr.ixravio.casinodeco;

import fr.ixravio.casino.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.references.BlockItemId;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/** All wall/floor decorative blocks : dark-oak trim, carpets, marble. */
public final class CasinoFloorsAndWalls {
    /**
     * The first entry has no classic counterpart because the loop below skips it, so the two
     * series yield 7 + 6 = 13 blocks.
     */
    private static final String[] PANELING = {"dark_oak_paneling", "gilded_dark_oak_paneling", "dark_oak_baseboard", "dark_oak_cornice", "dark_oak_dado_rail", "dark_oak_pilaster", "dark_oak_diamond_panel"};
    /**
     * Filled only by register, in registration order, which is also the order creative lists the
     * items in.
     */
    private static final List<Item> ITEMS = new ArrayList<>();
    /**
     * Holds six entries, one baseboard, one cornice and one dado rail for each boiserie series.
     */
    private static final Map<Block, Integer> BANDS = new HashMap<>();

    static {
        // Casino felts: three colours, each in three patterns.
        for (String color : new String[] {"ruby", "emerald", "sapphire"}) {
            // Ruby maps to red and emerald to green; any other name, here only sapphire, falls
            // through to blue.
            MapColor felt = color.equals("ruby")
                    ? MapColor.COLOR_RED
                    : color.equals("emerald") ? MapColor.COLOR_GREEN
                            : MapColor.COLOR_BLUE;
            for (String pattern : new String[] {"trellis", "stars", "velvet"}) {
                // Only the stars pattern gets its own block class; trellis and velvet are plain
                // blocks.
                Function<BlockBehaviour.Properties, Block> feltBlock = pattern.equals("stars")
                        ? CasinoStarCarpetBlock::new
                        : Block::new;
                // Builds paths such as "emerald_stars"; the map colour overrides the red wool it
                // copies, so ruby, emerald and sapphire blocks differ there.
                register(color + "_" + pattern, feltBlock,
                        BlockBehaviour.Properties.ofFullCopy(Blocks.WOOL.red()).mapColor(felt));
            }
        }

        // These five stone blocks all copy polished andesite, and all but the checkers override
        // its map colour.
        register("ivory_black_checkers", Block::new, BlockBehaviour.Properties.ofFullCopy(Blocks.POLISHED_ANDESITE));
        register("jade_inlay", Block::new, BlockBehaviour.Properties.ofFullCopy(Blocks.POLISHED_ANDESITE).mapColor(MapColor.COLOR_GREEN));
        register("ivory_marble", Block::new, BlockBehaviour.Properties.ofFullCopy(Blocks.POLISHED_ANDESITE).mapColor(MapColor.QUARTZ));
        register("obsidian_marble", Block::new, BlockBehaviour.Properties.ofFullCopy(Blocks.POLISHED_ANDESITE).mapColor(MapColor.COLOR_BLACK));
        register("gold_veined_black_marble", Block::new, BlockBehaviour.Properties.ofFullCopy(Blocks.POLISHED_ANDESITE).mapColor(MapColor.COLOR_BLACK));

        // Dark-oak boiserie in two series: the plain one ("") and the "classic_" one.
        for (String variant : new String[] {"", "classic_"}) {
            for (String shape : PANELING) {
                // The classic series has no plain paneling block.
                if (variant.equals("classic_") && shape.equals("dark_oak_paneling")) {
                    continue;
                }
                // Pilasters in both series use CasinoPilasterBlock, whose sides read the bands
                // recorded just below; every other shape is a wood panel.
                Block block = register(variant + shape, shape.equals("dark_oak_pilaster") ? CasinoPilasterBlock::new : CasinoWoodPanelBlock::new,
                        BlockBehaviour.Properties.ofFullCopy(Blocks.DARK_OAK_PLANKS));
                // All boiserie blocks, pilasters included, get the panel class's ignite and burn
                // odds from the platform service.
                Services.PLATFORM.flammable(block, CasinoWoodPanelBlock.IGNITE_ODDS, CasinoWoodPanelBlock.BURN_ODDS);
                // The numbers must stay within 1..3, the range of CasinoPilasterBlock's side
                // properties; 0 is kept for blocks with no entry.
                switch (shape) {
                    case "dark_oak_baseboard" -> BANDS.put(block, 1);
                    case "dark_oak_cornice" -> BANDS.put(block, 2);
                    case "dark_oak_dado_rail" -> BANDS.put(block, 3);
                    default -> {
                    }
                }
            }
        }

        // Gilded wood paneling for each plank type, in a "gilded_" and a "classic_gilded_" variant.
        registerGildedPair("oak", Blocks.OAK_PLANKS, true);
        registerGildedPair("spruce", Blocks.SPRUCE_PLANKS, true);
        registerGildedPair("birch", Blocks.BIRCH_PLANKS, true);
        registerGildedPair("jungle", Blocks.JUNGLE_PLANKS, true);
        registerGildedPair("acacia", Blocks.ACACIA_PLANKS, true);
        registerGildedPair("mangrove", Blocks.MANGROVE_PLANKS, true);
        registerGildedPair("cherry", Blocks.CHERRY_PLANKS, true);
        registerGildedPair("bamboo", Blocks.BAMBOO_PLANKS, true);
        // Nether woods stay non-flammable.
        registerGildedPair("crimson", Blocks.CRIMSON_PLANKS, false);
        registerGildedPair("warped", Blocks.WARPED_PLANKS, false);
        registerGildedPair("pale_oak", Blocks.PALE_OAK_PLANKS, true);
        registerGildedPair("poplar", Blocks.POPLAR_PLANKS, true);
    }

    private CasinoFloorsAndWalls() {
    }

    /**
     * Registers the "classic_gilded_" and "gilded_" paneling blocks for one wood, copying the
     * properties of its planks.
     *
     * @param flammable whether the blocks burn; non-flammable woods get plain blocks instead of wood panels.
     */
    private static void registerGildedPair(String wood, Block plank, boolean flammable) {
        // A non-flammable wood gets plain Block instances and skips the flammability call below.
        Function<BlockBehaviour.Properties, Block> factory = flammable ? CasinoWoodPanelBlock::new : Block::new;
        for (String layer : new String[] {"classic_gilded_", "gilded_"}) {
            // Builds, for example, "classic_gilded_oak_paneling" and "gilded_oak_paneling", so 13
            // woods give 26 blocks.
            String path = layer + wood + "_paneling";
            Block block = register(path, factory, BlockBehaviour.Properties.ofFullCopy(plank));
            if (flammable) {
                Services.PLATFORM.flammable(block, CasinoWoodPanelBlock.IGNITE_ODDS, CasinoWoodPanelBlock.BURN_ODDS);
            }
        }
    }

    private static Block register(String path, Function<BlockBehaviour.Properties, Block> factory,
            BlockBehaviour.Properties props) {
        // The block and its item share one path, so each item is looked up under the same name as
        // its block.
        BlockItemId id = BlockItemId.create(CasinoDecoMod.id(path), CasinoDecoMod.id(path));
        // The id is stored in the properties before the factory builds the block, so the block is
        // created with its id already set.
        Block block = Registry.register(BuiltInRegistries.BLOCK, id.block(),
                factory.apply(props.setId(id.block())));
        // The description prefix makes the item use its block's translation key.
        ITEMS.add(Registry.register(BuiltInRegistries.ITEM, id.item(),
                new BlockItem(block, new Item.Properties().useBlockDescriptionPrefix().setId(id.item()))));
        return block;
    }

    /**
     * Empty on purpose: calling it triggers class initialization, which runs every registration in
     * the static block.
     */
    public static void init() {
    }

    /**
     * Each item is emitted first, then whatever CasinoFloorShapes adds for that item, keeping
     * variants next to their base block.
     */
    public static void creative(Consumer<ItemLike> output) {
        for (Item item : ITEMS) {
            output.accept(item);
            CasinoFloorShapes.creativeVariants(item, output);
        }
    }

    /** Trim band (1 baseboard, 2 cornice, 3 dado rail, 0 any other block). Consumed by {@link CasinoPilasterBlock}. */
    static int band(Block block) {
        // Any block that was never put in BANDS counts as 0, so a pilaster side facing air or
        // stone shows no trim.
        return BANDS.getOrDefault(block, 0);
    }
}
