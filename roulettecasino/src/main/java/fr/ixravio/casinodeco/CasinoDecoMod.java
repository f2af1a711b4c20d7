/*
 * Registers the sofa, its seat entity type, two sign blocks, four tables, the chandelier and the
 * velvet rope post, each block paired with an item under the same identifier. It is also the entry
 * point that loads the other casino registration classes. Fields register in declaration order
 * during static initialization, so each key field must precede the block and item that read it.
 * functionalBlocks fixes the creative listing order across classes, and onChunkLoad schedules one
 * tick for sofas, large signs and pilasters in each loaded chunk.
 */
package fr.ixravio.casinodeco;

import fr.ixravio.casino.CasinoBlockSounds;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.references.BlockItemId;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.PushReaction;

public final class CasinoDecoMod {
	/**
	 * Every identifier here uses the casinodeco namespace, so id("wood_table") gives
	 * casinodeco:wood_table. Being a method, it works from any field initializer regardless of
	 * position.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("casinodeco", path);
	}

	/**
	 * Declared before SOFA because static fields initialize top to bottom; if the two were
	 * swapped, SOFA would read a null key.
	 */
	private static final BlockItemId KEYS = BlockItemId.create(id("casino_sofa"), id("casino_sofa"));

	public static final CasinoSofaBlock SOFA =
			Registry.register(BuiltInRegistries.BLOCK, KEYS.block(), new CasinoSofaBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
					.strength(2.5f).noOcclusion().pushReaction(PushReaction.IMMOVEABLE).setId(KEYS.block())));

	/**
	 * Needs SOFA already registered, since the item wraps that exact block instance.
	 */
	public static final Item SOFA_ITEM =
			Registry.register(BuiltInRegistries.ITEM, KEYS.item(), new BlockItem(SOFA, new Item.Properties().useBlockDescriptionPrefix().setId(KEYS.item())));

	private static final BlockItemId SIGN_KEYS = BlockItemId.create(id("casino_sign"), id("casino_sign"));

	/**
	 * Light is a constant 11 for every state of the large sign, while the small sign below uses 7.
	 */
	public static final LargeCasinoSignBlock SIGN =
			Registry.register(BuiltInRegistries.BLOCK, SIGN_KEYS.block(), new LargeCasinoSignBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
					.strength(1.5f).noOcclusion().lightLevel(s -> 11).pushReaction(PushReaction.IMMOVEABLE).setId(SIGN_KEYS.block())));

	public static final Item SIGN_ITEM =
			Registry.register(BuiltInRegistries.ITEM, SIGN_KEYS.item(), new BlockItem(SIGN, new Item.Properties().useBlockDescriptionPrefix().setId(SIGN_KEYS.item())));

	private static final BlockItemId SMALL_SIGN_KEYS = BlockItemId.create(id("small_casino_sign"), id("small_casino_sign"));

	public static final CasinoSignBlock SMALL_SIGN =
			Registry.register(BuiltInRegistries.BLOCK, SMALL_SIGN_KEYS.block(), new CasinoSignBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
					.strength(1.5f).noOcclusion().lightLevel(s -> 7).pushReaction(PushReaction.IMMOVEABLE).setId(SMALL_SIGN_KEYS.block())));

	public static final Item SMALL_SIGN_ITEM =
			Registry.register(BuiltInRegistries.ITEM, SMALL_SIGN_KEYS.item(), new BlockItem(SMALL_SIGN, new Item.Properties().useBlockDescriptionPrefix().setId(SMALL_SIGN_KEYS.item())));

	private static final ResourceKey<EntityType<?>> SEAT_KEY =
			ResourceKey.create(Registries.ENTITY_TYPE, id("sofa_seat"));

	/**
	 * The seat is 0.1 by 0.1 blocks, cannot be summoned, drops no loot and is fire immune. Clients
	 * track it within range 8, with an update interval of 20 ticks.
	 */
	public static final EntityType<SofaSeatEntity> SEAT = Registry.register(BuiltInRegistries.ENTITY_TYPE, SEAT_KEY,
			EntityType.Builder.of(SofaSeatEntity::new, MobCategory.MISC)
					.sized(.1f, .1f).noSummon().noLootTable().fireImmune().clientTrackingRange(8).updateInterval(20)
					.build(SEAT_KEY));

	private static final BlockItemId WOOD_COFFEE_KEYS = BlockItemId.create(id("wood_coffee_table"), id("wood_coffee_table"));

	/**
	 * The tables share CasinoTableBlock and differ by copied material, hardness and the
	 * DecorGeometry shape passed as the second argument. Only the two tall variants add
	 * forceSolidOn.
	 */
	public static final CasinoTableBlock WOOD_COFFEE_TABLE = Registry.register(BuiltInRegistries.BLOCK, WOOD_COFFEE_KEYS.block(),
			new CasinoTableBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).strength(1.5f).noOcclusion()
					.pushReaction(PushReaction.IMMOVEABLE).setId(WOOD_COFFEE_KEYS.block()), DecorGeometry.TABLE_WOOD_LOW));

	public static final Item WOOD_COFFEE_TABLE_ITEM = Registry.register(BuiltInRegistries.ITEM, WOOD_COFFEE_KEYS.item(),
			new BlockItem(WOOD_COFFEE_TABLE, new Item.Properties().useBlockDescriptionPrefix().setId(WOOD_COFFEE_KEYS.item())));

	private static final BlockItemId GLASS_COFFEE_KEYS = BlockItemId.create(id("glass_coffee_table"), id("glass_coffee_table"));

	public static final CasinoTableBlock GLASS_COFFEE_TABLE = Registry.register(BuiltInRegistries.BLOCK, GLASS_COFFEE_KEYS.block(),
			new CasinoTableBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS).strength(.6f).noOcclusion()
					.pushReaction(PushReaction.IMMOVEABLE).setId(GLASS_COFFEE_KEYS.block()), DecorGeometry.TABLE_GLASS_LOW));

	public static final Item GLASS_COFFEE_TABLE_ITEM = Registry.register(BuiltInRegistries.ITEM, GLASS_COFFEE_KEYS.item(),
			new BlockItem(GLASS_COFFEE_TABLE, new Item.Properties().useBlockDescriptionPrefix().setId(GLASS_COFFEE_KEYS.item())));

	private static final BlockItemId WOOD_TABLE_KEYS = BlockItemId.create(id("wood_table"), id("wood_table"));

	public static final CasinoTableBlock WOOD_TABLE = Registry.register(BuiltInRegistries.BLOCK, WOOD_TABLE_KEYS.block(),
			new CasinoTableBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).strength(1.5f).noOcclusion()
					.forceSolidOn().pushReaction(PushReaction.IMMOVEABLE).setId(WOOD_TABLE_KEYS.block()), DecorGeometry.TABLE_WOOD_TALL));

	public static final Item WOOD_TABLE_ITEM = Registry.register(BuiltInRegistries.ITEM, WOOD_TABLE_KEYS.item(),
			new BlockItem(WOOD_TABLE, new Item.Properties().useBlockDescriptionPrefix().setId(WOOD_TABLE_KEYS.item())));

	private static final BlockItemId GLASS_TABLE_KEYS = BlockItemId.create(id("glass_table"), id("glass_table"));

	public static final CasinoTableBlock GLASS_TABLE = Registry.register(BuiltInRegistries.BLOCK, GLASS_TABLE_KEYS.block(),
			new CasinoTableBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS).strength(.6f).noOcclusion()
					.forceSolidOn().pushReaction(PushReaction.IMMOVEABLE).setId(GLASS_TABLE_KEYS.block()), DecorGeometry.TABLE_GLASS_TALL));

	public static final Item GLASS_TABLE_ITEM = Registry.register(BuiltInRegistries.ITEM, GLASS_TABLE_KEYS.item(),
			new BlockItem(GLASS_TABLE, new Item.Properties().useBlockDescriptionPrefix().setId(GLASS_TABLE_KEYS.item())));

	private static final BlockItemId CHANDELIER_KEYS = BlockItemId.create(id("casino_chandelier"), id("casino_chandelier"));

	/**
	 * Light depends on the PART state: values below 9 emit 14 and higher values emit 0. For
	 * example, PART 4 gives 14 and PART 9 gives 0.
	 */
	public static final CasinoChandelierBlock CHANDELIER = Registry.register(BuiltInRegistries.BLOCK, CHANDELIER_KEYS.block(),
			new CasinoChandelierBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).sound(CasinoBlockSounds.LANTERN).strength(1f)
					.noOcclusion().lightLevel(s -> s.getValue(CasinoChandelierBlock.PART) < CasinoChandelierBlock.BODY_PARTS ? 14 : 0)
					.pushReaction(PushReaction.IMMOVEABLE).setId(CHANDELIER_KEYS.block())));

	public static final Item CHANDELIER_ITEM = Registry.register(BuiltInRegistries.ITEM, CHANDELIER_KEYS.item(),
			new BlockItem(CHANDELIER, new Item.Properties().useBlockDescriptionPrefix().setId(CHANDELIER_KEYS.item())));

	private static final BlockItemId ROPE_POST_KEYS = BlockItemId.create(id("velvet_rope_post"), id("velvet_rope_post"));

	public static final VelvetRopePostBlock ROPE_POST = Registry.register(BuiltInRegistries.BLOCK, ROPE_POST_KEYS.block(),
			new VelvetRopePostBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).sound(CasinoBlockSounds.METAL).strength(1.5f).noOcclusion()
					.pushReaction(PushReaction.IMMOVEABLE).setId(ROPE_POST_KEYS.block())));

	public static final Item ROPE_POST_ITEM = Registry.register(BuiltInRegistries.ITEM, ROPE_POST_KEYS.item(),
			new BlockItem(ROPE_POST, new Item.Properties().useBlockDescriptionPrefix().setId(ROPE_POST_KEYS.item())));

	private CasinoDecoMod() {}

	/**
	 * Calling this loads CasinoDecoMod itself, registering every field above, then touches each
	 * listed class in the written order. For CasinoBarAndDecor, whose init is empty, that touch is
	 * what runs its registrations.
	 */
	public static void init() {
		CasinoMarquees.init();
		CasinoFloorsAndWalls.init();
		CasinoFloorShapes.init();
		CasinoBarAndDecor.init();
		CasinoInterior.init();
	}

	/**
	 * Items reach the consumer in this order: sofa, the four tables, chandelier and rope post,
	 * then everything CasinoBarAndDecor emits including the interior items, then both signs, then
	 * the marquee items.
	 */
	public static void functionalBlocks(Consumer<ItemLike> output) {
		output.accept(SOFA_ITEM);
		output.accept(WOOD_COFFEE_TABLE_ITEM);
		output.accept(GLASS_COFFEE_TABLE_ITEM);
		output.accept(WOOD_TABLE_ITEM);
		output.accept(GLASS_TABLE_ITEM);
		output.accept(CHANDELIER_ITEM);
		output.accept(ROPE_POST_ITEM);
		CasinoBarAndDecor.creative(output);
		output.accept(SIGN_ITEM);
		output.accept(SMALL_SIGN_ITEM);
		CasinoMarquees.creative(output);
	}

	/**
	 * Matches by block class rather than by state, so every state of a sofa, large sign or
	 * pilaster qualifies, including subclasses of those blocks.
	 */
	private static boolean needsChunkUpdate(BlockState state) {
		Block block = state.getBlock();
		return block instanceof CasinoSofaBlock || block instanceof LargeCasinoSignBlock || block instanceof CasinoPilasterBlock;
	}

	/**
	 * For each matching block in the loaded chunk, schedules a tick for that block at its position
	 * with a delay of 1. The block's own scheduled-tick handling therefore runs once soon after
	 * the chunk loads.
	 */
	public static void onChunkLoad(ServerLevel level, LevelChunk chunk) {
		chunk.findBlocks(CasinoDecoMod::needsChunkUpdate, (pos, state) -> level.scheduleTick(pos, state.getBlock(), 1));
	}
}
