/*
 * Registers the casino content in the game's built-in registries: items, blocks with their block
 * items, a seat entity, a point of interest and villager profession, a creative tab, block entity
 * types, menu types and sound events. Every registration is a static field initializer, so all of
 * it runs once, top to bottom, the first time the class is initialized. init() exists to trigger
 * that. Later fields read earlier ones: blocks come before their items and block entity types, and
 * the trade key comes before the profession. Reordering fields can therefore hand a constructor a
 * null. The public listing methods feed groups of items to a consumer, and onChunkLoad schedules a
 * one-tick update on selected parts of four machine blocks when a chunk loads.
 */
package fr.ixravio.casino;

import com.google.common.collect.ImmutableSet;

import fr.ixravio.casino.compat.CasinoContraptions;
import fr.ixravio.casino.platform.Services;
import fr.ixravio.casinodeco.CasinoBarAndDecor;
import fr.ixravio.casinodeco.CasinoDecoMod;
import fr.ixravio.casinodeco.CasinoFloorsAndWalls;
import fr.ixravio.casinosound.CasinoSoundMod;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.references.BlockItemId;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The class holds only static state and cannot be instantiated. Any access to a non-constant
 * static member, such as init(), a registered field or a listing method, initializes the class and
 * so runs every registration below.
 */
public final class RouletteMod {
    /**
     * This is a compile-time constant, so another class that reads RouletteMod.ID gets the value
     * inlined and does not initialize this class. Reading ID alone never triggers the
     * registrations.
     */
    public static final String ID = "roulettecasino";

    /**
     * Every identifier in this class is built here, so all entries land in the roulettecasino
     * namespace. For example, id("tick") yields roulettecasino:tick, and the sound helper below
     * registers that same identifier.
     */
    public static Identifier id(String path) { return Identifier.fromNamespaceAndPath(ID, path); }

    /**
     * Registers a plain Item with default properties under roulettecasino:<path> and returns the
     * registered instance. One key is built and passed both to setId and to Registry.register, so
     * the item's own id and its registry entry cannot disagree. The derby ducks and the slot
     * machine parts below are created through this helper.
     */
    private static Item component(String path) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(path));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
    }

    /**
     * The key lives in its own field because setId and Registry.register must receive the very
     * same key.
     */
    private static final ResourceKey<Item> GUIDE_KEY =
            ResourceKey.create(Registries.ITEM, id("casino_guide"));
    /**
     * stacksTo(1) limits the guide to one per stack. It is built as a CasinoGuideItem rather than
     * a plain Item.
     */
    public static final Item CASINO_GUIDE =
            Registry.register(BuiltInRegistries.ITEM, GUIDE_KEY,
                    new CasinoGuideItem(new Item.Properties().stacksTo(1)
                            .setId(GUIDE_KEY)));

    /**
     * Block and item share the identifier roulette_table, so the item is registered under the same
     * name as the block it places.
     */
    private static final BlockItemId KEYS = BlockItemId.create(id("roulette_table"), id("roulette_table"));
    /**
     * Copies oak plank behaviour, then sets hardness and resistance to 3.0. noOcclusion stops the
     * table from culling neighbouring faces. The piston reaction comes from
     * CasinoContraptions.pistonReaction() instead of a fixed value.
     */
    public static final RouletteBlock TABLE = Registry.register(BuiltInRegistries.BLOCK,
            KEYS.block(), new RouletteBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
                    .strength(3.0F).noOcclusion()
                    .pushReaction(CasinoContraptions.pistonReaction()).setId(KEYS.block())));
    /**
     * TABLE is already initialized here only because its field sits above. Moved higher, BlockItem
     * would receive null. useBlockDescriptionPrefix makes the item use the block's translation
     * key.
     */
    public static final Item TABLE_ITEM = Registry.register(BuiltInRegistries.ITEM,
            KEYS.item(), new BlockItem(TABLE, new Item.Properties().useBlockDescriptionPrefix().setId(KEYS.item())));
    private static final ResourceKey<Item> MECHANISM_KEY =
            ResourceKey.create(Registries.ITEM, id("roulette_mechanism"));
    public static final Item MECHANISM = Registry.register(BuiltInRegistries.ITEM, MECHANISM_KEY,
            new Item(new Item.Properties().setId(MECHANISM_KEY)));

    private static final BlockItemId DEALER_KEYS = BlockItemId.create(id("dealer_station"), id("dealer_station"));
    /**
     * Copies lectern behaviour and, unlike the other machines, applies no pushReaction override,
     * so the lectern's own reaction is kept.
     */
    public static final DealerStationBlock DEALER_STATION = Registry.register(BuiltInRegistries.BLOCK,
            DEALER_KEYS.block(), new DealerStationBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.LECTERN)
                    .noOcclusion().setId(DEALER_KEYS.block())));
    public static final Item DEALER_STATION_ITEM = Registry.register(BuiltInRegistries.ITEM,
            DEALER_KEYS.item(), new BlockItem(DEALER_STATION, new Item.Properties()
                    .useBlockDescriptionPrefix().setId(DEALER_KEYS.item())));
    private static final ResourceKey<Item> HIRING_CARD_KEY =
            ResourceKey.create(Registries.ITEM, id("croupier_hiring_card"));
    /**
     * The hiring card and the croupier badge are registered by hand with default properties,
     * exactly as component() would build them.
     */
    public static final Item HIRING_CARD = Registry.register(BuiltInRegistries.ITEM, HIRING_CARD_KEY,
            new Item(new Item.Properties().setId(HIRING_CARD_KEY)));
    private static final ResourceKey<Item> CROUPIER_BADGE_KEY =
            ResourceKey.create(Registries.ITEM, id("croupier_badge"));
    public static final Item CROUPIER_BADGE = Registry.register(BuiltInRegistries.ITEM,
            CROUPIER_BADGE_KEY, new Item(new Item.Properties().setId(CROUPIER_BADGE_KEY)));

    /** Common block defaults shared by every card table. */
    private static BlockBehaviour.Properties cardTableProperties() {
        // Each call starts from a fresh Properties.of(), so the setId applied for one card table
        // cannot carry over to another. The three tables therefore differ only in their id. These
        // tables are assembled from wood map colour, bass note, wood sound and lava ignition
        // rather than copied from oak planks, and they share the contraption-dependent piston
        // reaction with the roulette table.
        return BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                .instrument(NoteBlockInstrument.BASS).strength(3.0F)
                .sound(SoundType.WOOD).ignitedByLava().noOcclusion()
                .pushReaction(CasinoContraptions.pistonReaction());
    }

    /**
     * One identifier per card table, each shared by the table's block and its item.
     */
    private static final BlockItemId BLACKJACK_KEYS = BlockItemId.create(id("blackjack_table"), id("blackjack_table"));
    private static final BlockItemId POKER_KEYS = BlockItemId.create(id("poker_table"), id("poker_table"));
    private static final BlockItemId BACCARAT_KEYS = BlockItemId.create(id("baccarat_table"), id("baccarat_table"));
    public static final BlackjackTableBlock BLACKJACK_TABLE = Registry.register(BuiltInRegistries.BLOCK,
            BLACKJACK_KEYS.block(), new BlackjackTableBlock(cardTableProperties().setId(BLACKJACK_KEYS.block())));
    public static final Item BLACKJACK_TABLE_ITEM = Registry.register(BuiltInRegistries.ITEM,
            BLACKJACK_KEYS.item(), new BlockItem(BLACKJACK_TABLE,
                    new Item.Properties().useBlockDescriptionPrefix().setId(BLACKJACK_KEYS.item())));
    public static final PokerTableBlock POKER_TABLE = Registry.register(BuiltInRegistries.BLOCK,
            POKER_KEYS.block(), new PokerTableBlock(cardTableProperties().setId(POKER_KEYS.block())));
    public static final Item POKER_TABLE_ITEM = Registry.register(BuiltInRegistries.ITEM,
            POKER_KEYS.item(), new BlockItem(POKER_TABLE,
                    new Item.Properties().useBlockDescriptionPrefix().setId(POKER_KEYS.item())));
    /**
     * Baccarat has its own block class. Its block entity type further down, however, is built from
     * the blackjack entity constructor.
     */
    public static final BaccaratTableBlock BACCARAT_TABLE = Registry.register(BuiltInRegistries.BLOCK,
            BACCARAT_KEYS.block(), new BaccaratTableBlock(cardTableProperties().setId(BACCARAT_KEYS.block())));
    public static final Item BACCARAT_TABLE_ITEM = Registry.register(BuiltInRegistries.ITEM,
            BACCARAT_KEYS.item(), new BlockItem(BACCARAT_TABLE,
                    new Item.Properties().useBlockDescriptionPrefix().setId(BACCARAT_KEYS.item())));
    private static final BlockItemId DERBY_KEYS = BlockItemId.create(id("duck_derby"), id("duck_derby"));
    /**
     * From here on the machines, seats and televisions are fixed to IMMOVEABLE, so pistons cannot
     * move them. The roulette and card tables instead ask CasinoContraptions.
     */
    public static final DuckDerbyBlock DUCK_DERBY = Registry.register(BuiltInRegistries.BLOCK,
            DERBY_KEYS.block(), new DuckDerbyBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
                    .strength(3.0F).noOcclusion().pushReaction(PushReaction.IMMOVEABLE)
                    .setId(DERBY_KEYS.block())));
    public static final Item DUCK_DERBY_ITEM = Registry.register(BuiltInRegistries.ITEM,
            DERBY_KEYS.item(), new BlockItem(DUCK_DERBY, new Item.Properties()
                    .useBlockDescriptionPrefix().setId(DERBY_KEYS.item())));
    /**
     * Each of these items is named after its path, e.g. roulettecasino:derby_duck_red.
     */
    public static final Item DERBY_DUCK_RED = component("derby_duck_red");
    public static final Item DERBY_DUCK_YELLOW = component("derby_duck_yellow");
    public static final Item DERBY_DUCK_BLACK = component("derby_duck_black");
    public static final Item DERBY_DUCK_WHITE = component("derby_duck_white");
    public static final Item DUCK_DERBY_MECHANISM = component("duck_derby_mechanism");
    public static final Item SLOT_MACHINE_REEL = component("slot_machine_reel");
    public static final Item SLOT_MACHINE_MECHANISM = component("slot_machine_mechanism");

    private static final BlockItemId SLOT_KEYS = BlockItemId.create(id("slot_machine"), id("slot_machine"));
    /**
     * Light depends on HALF. The LOWER half emits 3 and any other half emits 7. The metal sound
     * replaces the copied oak sound.
     */
    public static final SlotMachineBlock SLOT_MACHINE = Registry.register(BuiltInRegistries.BLOCK,
            SLOT_KEYS.block(), new SlotMachineBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).sound(SoundType.METAL)
                            .strength(3.0F).noOcclusion()
                            .lightLevel(s -> s.getValue(SlotMachineBlock.HALF)
                                    == SlotMachinePart.LOWER ? 3 : 7)
                            .pushReaction(PushReaction.IMMOVEABLE)
                            .setId(SLOT_KEYS.block())));
    /**
     * The item is a SlotMachineItem wrapping SLOT_MACHINE instead of a plain BlockItem. Plinko
     * below does the same with PlinkoItem.
     */
    public static final Item SLOT_MACHINE_ITEM = Registry.register(BuiltInRegistries.ITEM,
            SLOT_KEYS.item(), new SlotMachineItem(SLOT_MACHINE,
                    new Item.Properties().useBlockDescriptionPrefix()
                            .setId(SLOT_KEYS.item())));

    private static final BlockItemId WHEEL_KEYS = BlockItemId.create(id("fortune_wheel"), id("fortune_wheel"));
    /**
     * PART values 0, 1 and 2 emit light 3, and any higher PART emits 9. For example, PART 4, the
     * part onChunkLoad ticks, shines at 9.
     */
    public static final FortuneWheelBlock FORTUNE_WHEEL = Registry.register(BuiltInRegistries.BLOCK,
            WHEEL_KEYS.block(), new FortuneWheelBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
                            .strength(3.0F).noOcclusion()
                            .lightLevel(s -> s.getValue(FortuneWheelBlock.PART) < 3 ? 3 : 9)
                            .pushReaction(PushReaction.IMMOVEABLE)
                            .setId(WHEEL_KEYS.block())));
    public static final Item FORTUNE_WHEEL_ITEM = Registry.register(BuiltInRegistries.ITEM,
            WHEEL_KEYS.item(), new BlockItem(FORTUNE_WHEEL,
                    new Item.Properties().useBlockDescriptionPrefix()
                            .setId(WHEEL_KEYS.item())));

    private static final BlockItemId PLINKO_KEYS = BlockItemId.create(id("plinko"), id("plinko"));
    /**
     * PART 6 and above emit 7, and lower parts emit 2. So PART 4, the part onChunkLoad ticks,
     * gives 2, while PART 6 gives 7.
     */
    public static final PlinkoBlock PLINKO = Registry.register(BuiltInRegistries.BLOCK,
            PLINKO_KEYS.block(), new PlinkoBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).sound(SoundType.METAL)
                            .strength(3.0F).noOcclusion()
                            .lightLevel(s -> s.getValue(PlinkoBlock.PART) >= 6 ? 7 : 2)
                            .pushReaction(PushReaction.IMMOVEABLE)
                            .setId(PLINKO_KEYS.block())));
    public static final Item PLINKO_ITEM = Registry.register(BuiltInRegistries.ITEM,
            PLINKO_KEYS.item(), new PlinkoItem(PLINKO,
                    new Item.Properties().useBlockDescriptionPrefix()
                            .setId(PLINKO_KEYS.item())));

    private static final BlockItemId CHAIR_KEYS = BlockItemId.create(id("casino_chair"), id("casino_chair"));
    /**
     * Chair and stool share CasinoSeatBlock, strength 2.5 and IMMOVEABLE. They differ only in the
     * trailing boolean, false here and true for the stool.
     */
    public static final CasinoSeatBlock CASINO_CHAIR = Registry.register(BuiltInRegistries.BLOCK,
            CHAIR_KEYS.block(), new CasinoSeatBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
                    .strength(2.5F).noOcclusion()
                    .pushReaction(PushReaction.IMMOVEABLE).setId(CHAIR_KEYS.block()),
                    false));
    public static final Item CASINO_CHAIR_ITEM = Registry.register(BuiltInRegistries.ITEM,
            CHAIR_KEYS.item(), new BlockItem(CASINO_CHAIR, new Item.Properties()
                    .useBlockDescriptionPrefix().setId(CHAIR_KEYS.item())));
    private static final BlockItemId STOOL_KEYS = BlockItemId.create(id("casino_stool"), id("casino_stool"));
    public static final CasinoSeatBlock CASINO_STOOL = Registry.register(BuiltInRegistries.BLOCK,
            STOOL_KEYS.block(), new CasinoSeatBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
                    .strength(2.5F).noOcclusion()
                    .pushReaction(PushReaction.IMMOVEABLE).setId(STOOL_KEYS.block()), true));
    public static final Item CASINO_STOOL_ITEM = Registry.register(BuiltInRegistries.ITEM,
            STOOL_KEYS.item(), new BlockItem(CASINO_STOOL, new Item.Properties()
                    .useBlockDescriptionPrefix().setId(STOOL_KEYS.item())));
    private static final ResourceKey<EntityType<?>> SEAT_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, id("casino_seat"));
    /**
     * A 0.1 by 0.1 entity type backed by CasinoSeatEntity. It is excluded from summoning and loot
     * tables and is fire immune. Clients track it within 8 chunks, and its position syncs every 20
     * ticks.
     */
    public static final EntityType<CasinoSeatEntity> SEAT_ENTITY =
            Registry.register(BuiltInRegistries.ENTITY_TYPE, SEAT_KEY,
                    EntityType.Builder.of(CasinoSeatEntity::new, MobCategory.MISC)
                            .sized(0.1F, 0.1F).noSummon().noLootTable()
                            .fireImmune().clientTrackingRange(8)
                            .updateInterval(20).build(SEAT_KEY));
    private static final BlockItemId TV_KEYS = BlockItemId.create(id("casino_tv"), id("casino_tv"));
    /**
     * Emits light 5 while ON is true and 0 otherwise. The trailing false separates it from the
     * large TV, which passes true.
     */
    public static final CasinoTelevisionBlock CASINO_TV = Registry.register(BuiltInRegistries.BLOCK,
            TV_KEYS.block(), new CasinoTelevisionBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).sound(SoundType.METAL)
                            .strength(2.0F).noOcclusion()
                            .lightLevel(s -> s.getValue(CasinoTelevisionBlock.ON) ? 5 : 0)
                            .pushReaction(PushReaction.IMMOVEABLE).setId(TV_KEYS.block()),
                    false));
    public static final Item CASINO_TV_ITEM = Registry.register(BuiltInRegistries.ITEM,
            TV_KEYS.item(), new BlockItem(CASINO_TV, new Item.Properties()
                    .useBlockDescriptionPrefix().setId(TV_KEYS.item())));
    private static final BlockItemId LARGE_TV_KEYS =
            BlockItemId.create(id("casino_tv_large"), id("casino_tv_large"));
    /**
     * Same settings as the small TV, except that it emits 7 when on and passes true as the last
     * constructor argument.
     */
    public static final CasinoTelevisionBlock CASINO_TV_LARGE = Registry.register(
            BuiltInRegistries.BLOCK, LARGE_TV_KEYS.block(),
            new CasinoTelevisionBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).sound(SoundType.METAL)
                            .strength(2.0F).noOcclusion()
                            .lightLevel(s -> s.getValue(CasinoTelevisionBlock.ON) ? 7 : 0)
                            .pushReaction(PushReaction.IMMOVEABLE)
                            .setId(LARGE_TV_KEYS.block()), true));
    public static final Item CASINO_TV_LARGE_ITEM = Registry.register(BuiltInRegistries.ITEM,
            LARGE_TV_KEYS.item(), new BlockItem(CASINO_TV_LARGE, new Item.Properties()
                    .useBlockDescriptionPrefix().setId(LARGE_TV_KEYS.item())));
    private static final BlockItemId XL_TV_KEYS = BlockItemId.create(id("casino_tv_3x3"), id("casino_tv_3x3"));
    /**
     * The field is typed as the base CasinoTelevisionBlock but holds a CasinoTelevision3x3Block,
     * so code reading this field sees only the base type. The subclass constructor takes no
     * boolean.
     */
    public static final CasinoTelevisionBlock CASINO_TV_3X3 = Registry.register(BuiltInRegistries.BLOCK,
            XL_TV_KEYS.block(), new CasinoTelevision3x3Block(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).sound(SoundType.METAL)
                            .strength(2.0F).noOcclusion()
                            .lightLevel(s -> s.getValue(CasinoTelevisionBlock.ON) ? 7 : 0)
                            .pushReaction(PushReaction.IMMOVEABLE).setId(XL_TV_KEYS.block())));
    public static final Item CASINO_TV_3X3_ITEM = Registry.register(BuiltInRegistries.ITEM,
            XL_TV_KEYS.item(), new BlockItem(CASINO_TV_3X3, new Item.Properties()
                    .useBlockDescriptionPrefix().setId(XL_TV_KEYS.item())));
    /**
     * Built from the same id("dealer_station") that registerPoi receives below. The profession's
     * predicates match on this key, so the two identifiers must be changed together.
     */
    private static final ResourceKey<PoiType> DEALER_POI_KEY =
            ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, id("dealer_station"));
    /**
     * Registered through the platform service rather than Registry.register. DEALER_STATION must
     * already be initialized, which the field order above guarantees.
     */
    public static final PoiType DEALER_POI = Services.PLATFORM.registerPoi(
            id("dealer_station"), 1, 1, DEALER_STATION);
    public static final ResourceKey<VillagerProfession> CROUPIER_KEY =
            ResourceKey.create(Registries.VILLAGER_PROFESSION, id("croupier"));
    /**
     * The key roulettecasino:croupier/level_1 is read by croupierTrades() while CROUPIER
     * initializes. Declared below CROUPIER, it would still be null and the map would store null
     * for level 1.
     */
    private static final ResourceKey<TradeSet> CROUPIER_TRADES =
            ResourceKey.create(Registries.TRADE_SET, id("croupier/level_1"));
    /**
     * Both job-site predicates accept only a POI holder whose key is DEALER_POI_KEY, so the dealer
     * station is the only workstation this profession matches. Both ImmutableSet arguments are
     * empty. The work sound is reused from the cartographer.
     */
    public static final VillagerProfession CROUPIER = Registry.register(
            BuiltInRegistries.VILLAGER_PROFESSION, CROUPIER_KEY,
            new VillagerProfession(Component.translatable("entity.roulettecasino.villager.croupier"),
                    poi -> poi.is(DEALER_POI_KEY), poi -> poi.is(DEALER_POI_KEY), ImmutableSet.of(),
                    ImmutableSet.of(), SoundEvents.VILLAGER_WORK_CARTOGRAPHER, croupierTrades()));

    /**
     * Builds the level-to-trade-set map the profession needs. Level 1 maps to CROUPIER_TRADES, and
     * no other level has an entry. A new map is created per call, but the only caller is the
     * CROUPIER initializer, so it is built once.
     */
    private static Int2ObjectMap<ResourceKey<TradeSet>> croupierTrades() {
        Int2ObjectMap<ResourceKey<TradeSet>> trades = new Int2ObjectOpenHashMap<>();
        trades.put(1, CROUPIER_TRADES);
        return trades;
    }

    private static final ResourceKey<CreativeModeTab> CASINO_TAB_KEY =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, id("casino"));
    /**
     * The icon is a lambda, so its ItemStack of SLOT_MACHINE_ITEM is created each time the
     * supplier is called, not during registration. The tab's contents come from casinoTab.
     */
    public static final CreativeModeTab CASINO_TAB =
            Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, CASINO_TAB_KEY,
                    Services.PLATFORM.creativeTab(Component.translatable("itemGroup.roulettecasino.casino"),
                            () -> new ItemStack(SLOT_MACHINE_ITEM), RouletteMod::casinoTab));

    /**
     * Feeds the tab's contents to output in the order written. It mixes this class's items with
     * the croupier hand, the speaker and the decoration items of other classes. This list names
     * its items itself, so editing functionalBlocks or ingredients does not change the tab.
     */
    private static void casinoTab(Consumer<ItemLike> output) {
        output.accept(CASINO_GUIDE);
        output.accept(CroupierHandItem.ITEM);
        output.accept(TABLE_ITEM);
        output.accept(BLACKJACK_TABLE_ITEM);
        output.accept(POKER_TABLE_ITEM);
        output.accept(BACCARAT_TABLE_ITEM);
        output.accept(DUCK_DERBY_ITEM);
        output.accept(SLOT_MACHINE_ITEM);
        output.accept(FORTUNE_WHEEL_ITEM);
        output.accept(PLINKO_ITEM);
        output.accept(MECHANISM);
        output.accept(DERBY_DUCK_RED);
        output.accept(DERBY_DUCK_YELLOW);
        output.accept(DERBY_DUCK_BLACK);
        output.accept(DERBY_DUCK_WHITE);
        output.accept(DUCK_DERBY_MECHANISM);
        output.accept(SLOT_MACHINE_REEL);
        output.accept(SLOT_MACHINE_MECHANISM);
        output.accept(DEALER_STATION_ITEM);
        output.accept(HIRING_CARD);
        output.accept(CROUPIER_BADGE);
        output.accept(CASINO_CHAIR_ITEM);
        output.accept(CASINO_STOOL_ITEM);
        output.accept(CasinoSoundMod.SPEAKER_ITEM);
        output.accept(CASINO_TV_ITEM);
        output.accept(CASINO_TV_LARGE_ITEM);
        output.accept(CASINO_TV_3X3_ITEM);
        output.accept(CasinoDecoMod.SOFA_ITEM);
        output.accept(CasinoDecoMod.SIGN_ITEM);
        output.accept(CasinoDecoMod.SMALL_SIGN_ITEM);
        output.accept(CasinoDecoMod.WOOD_COFFEE_TABLE_ITEM);
        output.accept(CasinoDecoMod.GLASS_COFFEE_TABLE_ITEM);
        output.accept(CasinoDecoMod.WOOD_TABLE_ITEM);
        output.accept(CasinoDecoMod.GLASS_TABLE_ITEM);
        output.accept(CasinoDecoMod.CHANDELIER_ITEM);
        output.accept(CasinoDecoMod.ROPE_POST_ITEM);
        // The bar, decor, floor and wall classes append their own entries last, after every item
        // named above.
        CasinoBarAndDecor.creative(output);
        CasinoFloorsAndWalls.creative(output);
    }
    /**
     * Only TABLE may carry this block entity type. Set.of rejects null elements, so this field
     * must stay below TABLE. Declared earlier, it would throw while the class initializes.
     */
    public static final BlockEntityType<RouletteBlockEntity> TABLE_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, id("roulette_table")),
            new BlockEntityType<>(RouletteBlockEntity::new, Set.of(TABLE)));
    /**
     * Menu types are registered under a bare Identifier instead of a ResourceKey, and each factory
     * is wrapped by Services.PLATFORM.menuType.
     */
    public static final MenuType<RouletteMenu> MENU = Registry.register(BuiltInRegistries.MENU,
            id("roulette"), Services.PLATFORM.menuType(RouletteMenu::new));
    public static final BlockEntityType<BlackjackTableBlockEntity> BLACKJACK_ENTITY =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, id("blackjack_table")),
                    new BlockEntityType<>(BlackjackTableBlockEntity::new,
                            Set.of(BLACKJACK_TABLE)));
    public static final MenuType<BlackjackMenu> BLACKJACK_MENU = Registry.register(
            BuiltInRegistries.MENU, id("blackjack"),
            Services.PLATFORM.menuType(BlackjackMenu::new));
    public static final BlockEntityType<PokerTableBlockEntity> POKER_ENTITY =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, id("poker_table")),
                    new BlockEntityType<>(PokerTableBlockEntity::new,
                            Set.of(POKER_TABLE)));
    public static final MenuType<PokerMenu> POKER_MENU = Registry.register(
            BuiltInRegistries.MENU, id("poker"),
            Services.PLATFORM.menuType(PokerMenu::new));
    /**
     * Baccarat gets its own block entity type, valid only for BACCARAT_TABLE, but its instances
     * come from BlackjackTableBlockEntity::new. The menu below is likewise built by
     * BlackjackMenu::baccarat instead of the constructor blackjack uses.
     */
    public static final BlockEntityType<BlackjackTableBlockEntity> BACCARAT_ENTITY =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, id("baccarat_table")),
                    new BlockEntityType<>(BlackjackTableBlockEntity::new,
                            Set.of(BACCARAT_TABLE)));
    public static final MenuType<BlackjackMenu> BACCARAT_MENU = Registry.register(
            BuiltInRegistries.MENU, id("baccarat"), Services.PLATFORM.menuType(BlackjackMenu::baccarat));
    public static final BlockEntityType<DuckDerbyBlockEntity> DERBY_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, id("duck_derby")),
            new BlockEntityType<>(DuckDerbyBlockEntity::new, Set.of(DUCK_DERBY)));
    public static final MenuType<DuckDerbyMenu> DERBY_MENU = Registry.register(
            BuiltInRegistries.MENU, id("duck_derby"), Services.PLATFORM.menuType(DuckDerbyMenu::new));
    public static final BlockEntityType<SlotMachineBlockEntity> SLOT_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, id("slot_machine")),
            new BlockEntityType<>(SlotMachineBlockEntity::new, Set.of(SLOT_MACHINE)));
    public static final MenuType<SlotMachineMenu> SLOT_MENU = Registry.register(
            BuiltInRegistries.MENU, id("slot_machine"), Services.PLATFORM.menuType(SlotMachineMenu::new));
    public static final BlockEntityType<FortuneWheelBlockEntity> WHEEL_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, id("fortune_wheel")),
            new BlockEntityType<>(FortuneWheelBlockEntity::new, Set.of(FORTUNE_WHEEL)));
    public static final MenuType<FortuneWheelMenu> WHEEL_MENU = Registry.register(
            BuiltInRegistries.MENU, id("fortune_wheel"), Services.PLATFORM.menuType(FortuneWheelMenu::new));
    /**
     * Each sound name becomes both the event location and its registry name, e.g. wheel_spin
     * becomes roulettecasino:wheel_spin.
     */
    public static final net.minecraft.sounds.SoundEvent WHEEL_SPIN = sound("wheel_spin");
    public static final net.minecraft.sounds.SoundEvent WHEEL_WHIRR = sound("wheel_whirr");
    public static final net.minecraft.sounds.SoundEvent WHEEL_CLICK = sound("wheel_click");
    public static final net.minecraft.sounds.SoundEvent WHEEL_STOP = sound("wheel_stop");
    public static final net.minecraft.sounds.SoundEvent WHEEL_WIN = sound("wheel_win");
    public static final net.minecraft.sounds.SoundEvent WHEEL_JACKPOT = sound("wheel_jackpot");
    public static final net.minecraft.sounds.SoundEvent WHEEL_LOSE = sound("wheel_lose");
    public static final net.minecraft.sounds.SoundEvent WHEEL_PUSH = sound("wheel_push");
    public static final net.minecraft.sounds.SoundEvent WHEEL_PARTIAL = sound("wheel_partial");
    public static final net.minecraft.sounds.SoundEvent WHEEL_PAYOUT = sound("wheel_payout");
    public static final BlockEntityType<PlinkoBlockEntity> PLINKO_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, id("plinko")),
            new BlockEntityType<>(PlinkoBlockEntity::new, Set.of(PLINKO)));
    public static final MenuType<PlinkoMenu> PLINKO_MENU = Registry.register(
            BuiltInRegistries.MENU, id("plinko"), Services.PLATFORM.menuType(PlinkoMenu::new));
    /**
     * Plinko sounds follow the same pattern as the wheel's but have no whirr, click or push event.
     */
    public static final net.minecraft.sounds.SoundEvent PLINKO_DROP = sound("plinko_drop");
    public static final net.minecraft.sounds.SoundEvent PLINKO_PEG = sound("plinko_peg");
    public static final net.minecraft.sounds.SoundEvent PLINKO_POCKET = sound("plinko_pocket");
    public static final net.minecraft.sounds.SoundEvent PLINKO_WIN = sound("plinko_win");
    public static final net.minecraft.sounds.SoundEvent PLINKO_JACKPOT = sound("plinko_jackpot");
    public static final net.minecraft.sounds.SoundEvent PLINKO_LOSE = sound("plinko_lose");
    public static final net.minecraft.sounds.SoundEvent PLINKO_PARTIAL = sound("plinko_partial");
    public static final net.minecraft.sounds.SoundEvent PLINKO_PAYOUT = sound("plinko_payout");

    /**
     * START, TICK, WIN, LOSE and PAYOUT carry no game prefix. The card, poker, duck and slot
     * events that follow all do.
     */
    public static final net.minecraft.sounds.SoundEvent START = sound("start");
    public static final net.minecraft.sounds.SoundEvent TICK = sound("tick");
    public static final net.minecraft.sounds.SoundEvent WIN = sound("win");
    public static final net.minecraft.sounds.SoundEvent LOSE = sound("lose");
    public static final net.minecraft.sounds.SoundEvent PAYOUT = sound("payout");
    public static final net.minecraft.sounds.SoundEvent CARD_DEAL = sound("card_deal");
    public static final net.minecraft.sounds.SoundEvent CARD_FLIP = sound("card_flip");
    public static final net.minecraft.sounds.SoundEvent CARD_SHUFFLE = sound("card_shuffle");
    public static final net.minecraft.sounds.SoundEvent BLACKJACK_PUSH = sound("blackjack_push");
    public static final net.minecraft.sounds.SoundEvent CARD_TABLE_PAYOUT = sound("card_table_payout");
    public static final net.minecraft.sounds.SoundEvent POKER_DEAL = sound("poker_card_deal");
    public static final net.minecraft.sounds.SoundEvent POKER_FLIP = sound("poker_card_flip");
    public static final net.minecraft.sounds.SoundEvent POKER_SHUFFLE = sound("poker_shuffle");
    public static final net.minecraft.sounds.SoundEvent POKER_TURN = sound("poker_turn");
    public static final net.minecraft.sounds.SoundEvent POKER_WIN = sound("poker_win");
    public static final net.minecraft.sounds.SoundEvent POKER_LOSE = sound("poker_lose");
    public static final net.minecraft.sounds.SoundEvent POKER_PUSH = sound("poker_push");
    public static final net.minecraft.sounds.SoundEvent POKER_PAYOUT = sound("poker_payout");
    public static final net.minecraft.sounds.SoundEvent DUCK_QUACK = sound("duck_quack");
    public static final net.minecraft.sounds.SoundEvent DUCK_START = sound("duck_start");
    public static final net.minecraft.sounds.SoundEvent DUCK_FINISH = sound("duck_finish");
    public static final net.minecraft.sounds.SoundEvent DUCK_WIN = sound("duck_win");
    public static final net.minecraft.sounds.SoundEvent DUCK_LOSE = sound("duck_lose");
    public static final net.minecraft.sounds.SoundEvent DUCK_PAYOUT = sound("duck_payout");
    public static final net.minecraft.sounds.SoundEvent DUCK_PUSH = sound("duck_push");
    public static final net.minecraft.sounds.SoundEvent SLOT_LEVER = sound("slot_lever");
    public static final net.minecraft.sounds.SoundEvent SLOT_WHIRR = sound("slot_whirr");
    public static final net.minecraft.sounds.SoundEvent SLOT_CLICK = sound("slot_click");
    public static final net.minecraft.sounds.SoundEvent SLOT_STOP = sound("slot_stop");
    public static final net.minecraft.sounds.SoundEvent SLOT_WIN = sound("slot_win");
    public static final net.minecraft.sounds.SoundEvent SLOT_JACKPOT = sound("slot_jackpot");
    public static final net.minecraft.sounds.SoundEvent SLOT_LOSE = sound("slot_lose");
    public static final net.minecraft.sounds.SoundEvent SLOT_PUSH = sound("slot_push");
    public static final net.minecraft.sounds.SoundEvent SLOT_PAYOUT = sound("slot_payout");

    /**
     * Creates a variable-range event whose location is its own registry identifier, registers it,
     * and returns the registered instance for the field to keep. It relies on id(), which only
     * needs the constant ID, so calling it during static initialization is fine in any position.
     */
    private static net.minecraft.sounds.SoundEvent sound(String name) {
        Identifier id = id(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, net.minecraft.sounds.SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * Blocks instantiation. The class is only used through its static members.
     */
    private RouletteMod() {}

    public static void init() {
        // Calling this loads the class, which runs the static registrations above.
    }

    /**
     * Passes the fourteen placeable casino blocks to output, from the roulette table through the
     * three televisions. The guide, croupier hand, speaker and decoration blocks that casinoTab
     * lists are not included.
     */
    public static void functionalBlocks(Consumer<ItemLike> output) {
        output.accept(TABLE_ITEM);
        output.accept(BLACKJACK_TABLE_ITEM);
        output.accept(POKER_TABLE_ITEM);
        output.accept(BACCARAT_TABLE_ITEM);
        output.accept(DUCK_DERBY_ITEM);
        output.accept(SLOT_MACHINE_ITEM);
        output.accept(FORTUNE_WHEEL_ITEM);
        output.accept(PLINKO_ITEM);
        output.accept(DEALER_STATION_ITEM);
        output.accept(CASINO_CHAIR_ITEM);
        output.accept(CASINO_STOOL_ITEM);
        output.accept(CASINO_TV_ITEM);
        output.accept(CASINO_TV_LARGE_ITEM);
        output.accept(CASINO_TV_3X3_ITEM);
    }

    /**
     * Passes the nine crafting items: the roulette mechanism, the badge, the four derby ducks and
     * the derby and slot parts. The hiring card is not in this group.
     */
    public static void ingredients(Consumer<ItemLike> output) {
        output.accept(MECHANISM);
        output.accept(CROUPIER_BADGE);
        output.accept(DERBY_DUCK_RED);
        output.accept(DERBY_DUCK_YELLOW);
        output.accept(DERBY_DUCK_BLACK);
        output.accept(DERBY_DUCK_WHITE);
        output.accept(DUCK_DERBY_MECHANISM);
        output.accept(SLOT_MACHINE_REEL);
        output.accept(SLOT_MACHINE_MECHANISM);
    }

    /**
     * Schedules a tick for the controlling part of every machine found in a
     * freshly loaded chunk.
     */
    public static void onChunkLoad(ServerLevel level, net.minecraft.world.level.chunk.LevelChunk chunk) {
        // Each findBlocks call scans the chunk separately, so a load costs four passes. Every
        // match gets a tick one game tick later. For the wheel only states with PART 4 match, so
        // its other parts in the chunk get no tick.
        chunk.findBlocks(state -> state.is(FORTUNE_WHEEL)
                && state.getValue(FortuneWheelBlock.PART) == 4, (pos, state) -> level.scheduleTick(pos, FORTUNE_WHEEL, 1));
        // The derby selects only the state whose PART is 10.
        chunk.findBlocks(state -> state.is(DUCK_DERBY)
                && state.getValue(DuckDerbyBlock.PART) == 10, (pos, state) -> level.scheduleTick(pos, DUCK_DERBY,
                        1));
        // The slot machine selects by exclusion: any HALF except TOP, LOWER included, gets a tick,
        // rather than a single fixed part value as with the other machines.
        chunk.findBlocks(state -> state.is(SLOT_MACHINE)
                && state.getValue(SlotMachineBlock.HALF) != SlotMachinePart.TOP, (pos, state) -> level.scheduleTick(
                        pos, SLOT_MACHINE, 1));
        // Plinko, like the wheel, selects PART 4, which by the light rule above is one of its
        // dimmer parts at light 2.
        chunk.findBlocks(state -> state.is(PLINKO)
                && state.getValue(PlinkoBlock.PART) == 4, (pos, state) -> level.scheduleTick(pos, PLINKO, 1));
    }
}
