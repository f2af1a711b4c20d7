/*
 * Registers the casino bars, wall sconce, glassware, plaques, shelves, spiral columns and
 * sculptures as blocks, each paired with a block item, and records the items for a creative
 * listing. Every block field goes through register, which gets its property set from glass, small
 * or an inline vanilla copy. All registration happens during static initialization, in field
 * order, the first time the class is touched. creative then replays the recorded items.
 */
package fr.ixravio.casinodeco;

import fr.ixravio.casino.CasinoBlockSounds;
import fr.ixravio.casino.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.references.BlockItemId;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.sounds.BlockSoundSet;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class CasinoBarAndDecor {
	/**
	 * Filled by register as each block field initializes, so its order is the declaration order
	 * and therefore the creative order. It must stay above every register call: static fields
	 * initialize top to bottom, and a later declaration would still be null when the first block
	 * adds its item.
	 */
	private static final List<Item> ITEMS = new ArrayList<>();

	/**
	 * The boolean given to CasinoBarBlock is true only for this wooden bar, while both marble bars
	 * pass false. strength(2f) overrides the hardness copied from dark oak planks.
	 */
	public static final CasinoBarBlock WALNUT_BAR = register("walnut_bar", p -> new CasinoBarBlock(p, true),
			BlockBehaviour.Properties.ofFullCopy(Blocks.DARK_OAK_PLANKS)
					.strength(2f).mapColor(MapColor.COLOR_BROWN));

	public static final CasinoBarBlock IVORY_MARBLE_BAR = register("ivory_marble_bar", p -> new CasinoBarBlock(p, false),
			BlockBehaviour.Properties.ofFullCopy(Blocks.POLISHED_ANDESITE).mapColor(MapColor.QUARTZ));

	public static final CasinoBarBlock BLACK_MARBLE_BAR = register("black_marble_bar", p -> new CasinoBarBlock(p, false),
			BlockBehaviour.Properties.ofFullCopy(Blocks.POLISHED_ANDESITE).mapColor(MapColor.COLOR_BLACK));

	/**
	 * Light is read from the block state: a waterlogged sconce gives 0 and any other state gives
	 * 14.
	 */
	public static final CasinoWallSconceBlock WALL_SCONCE = register("chandelier_wall_sconce", CasinoWallSconceBlock::new,
			BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).sound(CasinoBlockSounds.LANTERN).strength(1f).noOcclusion().noCollision()
					.lightLevel(s -> s.getValue(CasinoWallSconceBlock.WATERLOGGED) ? 0 : 14).pushReaction(PushReaction.POPPED));

	public static final CasinoStackedDecorBlock BOTTLES = register("casino_bottles", p -> new CasinoStackedDecorBlock(p, CasinoDecorGeometry.CASINO_BOTTLES),
			glass());

	public static final CasinoStackedDecorBlock CHAMPAGNE_COUPES = register("champagne_coupes", p -> new CasinoStackedDecorBlock(p, CasinoDecorGeometry.CHAMPAGNE_COUPES),
			glass());

	public static final CasinoStackedDecorBlock SHOT_GLASSES = register("shot_glasses", p -> new CasinoStackedDecorBlock(p, CasinoDecorGeometry.SHOT_GLASSES),
			glass());

	public static final CasinoDecorBlock CHIP_PILE = register("casino_chip_pile", p -> new CasinoDecorBlock(p, CasinoDecorGeometry.CASINO_CHIP_PILE, false),
			BlockBehaviour.Properties.ofFullCopy(Blocks.FLOWER_POT).strength(.2f).sound(CasinoBlockSounds.STONE));

	public static final CasinoChipCaseBlock CHIP_CASE = register("chip_case", CasinoChipCaseBlock::new,
			small(Blocks.CHEST, CasinoBlockSounds.WOOD));

	public static final CasinoDecorBlock RECEPTION_PLAQUE = register("reception_plaque", p -> new CasinoDecorBlock(p, CasinoDecorGeometry.RECEPTION_PLAQUE, false),
			small(Blocks.DARK_OAK_PLANKS, CasinoBlockSounds.METAL));

	public static final CasinoDecorBlock CASH_REGISTER = register("cash_register", p -> new CasinoDecorBlock(p, CasinoDecorGeometry.CASH_REGISTER, false),
			small(Blocks.DARK_OAK_PLANKS, CasinoBlockSounds.WOOD));

	/**
	 * noCollision is chained onto the fresh Properties that small returns, so it applies to this
	 * plaque alone.
	 */
	public static final CasinoDecorBlock VIP_ONLY_PLAQUE = register("vip_only_plaque", p -> new CasinoDecorBlock(p, CasinoDecorGeometry.VIP_ONLY_PLAQUE, true),
			small(Blocks.DARK_OAK_PLANKS, CasinoBlockSounds.METAL).noCollision());

	public static final CasinoDecorBlock BOTTLE_DISPLAY_SHELF = register("bottle_display_shelf", p -> new CasinoDecorBlock(p, CasinoDecorGeometry.BOTTLE_DISPLAY_SHELF, true),
			small(Blocks.CHEST, CasinoBlockSounds.WOOD));

	public static final CasinoDecorBlock GLASS_DISPLAY_SHELF = register("glass_display_shelf", p -> new CasinoDecorBlock(p, CasinoDecorGeometry.GLASS_DISPLAY_SHELF, true),
			small(Blocks.CHEST, CasinoBlockSounds.WOOD));

	public static final CasinoSpiralColumnBlock SPIRAL_COLUMN = register("casino_spiral_column", CasinoSpiralColumnBlock::new,
			small(Blocks.OAK_PLANKS, CasinoBlockSounds.LANTERN).lightLevel(s -> 12));

	public static final CasinoSpiralColumnBlock SPIRAL_COLUMN_SAPPHIRE = register("casino_spiral_column_sapphire", CasinoSpiralColumnBlock::new,
			small(Blocks.OAK_PLANKS, CasinoBlockSounds.LANTERN).lightLevel(s -> 12));

	public static final CasinoSpiralColumnBlock SPIRAL_COLUMN_EMERALD = register("casino_spiral_column_emerald", CasinoSpiralColumnBlock::new,
			small(Blocks.OAK_PLANKS, CasinoBlockSounds.LANTERN).lightLevel(s -> 12));

	public static final CasinoSculptureBlock RED_DICE_STACK = register("red_dice_stack", p -> new CasinoSculptureBlock(p, CasinoSculptureGeometry.RED_DICE),
			small(Blocks.OAK_PLANKS, CasinoBlockSounds.STONE).strength(1.2f));

	public static final CasinoSculptureBlock IVORY_DICE_STACK = register("ivory_dice_stack", p -> new CasinoSculptureBlock(p, CasinoSculptureGeometry.IVORY_DICE),
			small(Blocks.OAK_PLANKS, CasinoBlockSounds.STONE).strength(1.2f));

	public static final CasinoSculptureBlock GIANT_CARD_FAN = register("giant_card_fan", p -> new CasinoSculptureBlock(p, CasinoSculptureGeometry.CARDS),
			small(Blocks.OAK_PLANKS, CasinoBlockSounds.STONE).strength(1.2f));

	public static final CasinoSculptureBlock GIANT_CHIP_STACK = register("giant_chip_stack", p -> new CasinoSculptureBlock(p, CasinoSculptureGeometry.CHIPS),
			small(Blocks.OAK_PLANKS, CasinoBlockSounds.STONE).strength(1.2f));

	public static final CasinoDecorBlock SERVING_TRAY = register("serving_tray", p -> new CasinoDecorBlock(p, CasinoDecorGeometry.SERVING_TRAY, false),
			small(Blocks.CHEST, CasinoBlockSounds.METAL));

	static {
		// Runs after every field above has been assigned, because static initializers and blocks
		// execute in textual order. Placed above WALNUT_BAR, it would pass null to the platform
		// service.
		Services.PLATFORM.flammable(WALNUT_BAR, CasinoWoodPanelBlock.IGNITE_ODDS, CasinoWoodPanelBlock.BURN_ODDS);
	}

	/**
	 * Each call builds a new Properties from a full copy of vanilla glass, so no two blocks share
	 * or alter one settings object. Hardness is lowered to 0.3.
	 */
	private static BlockBehaviour.Properties glass() {
		return BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS).strength(.3f).sound(CasinoBlockSounds.GLASS).noOcclusion()
				.pushReaction(PushReaction.POPPED);
	}

	/**
	 * Copies every property of the given vanilla block, then sets hardness 0.8 and the given sound
	 * set. For example, small(Blocks.CHEST, CasinoBlockSounds.WOOD) keeps the chest's remaining
	 * behaviour with casino wood sounds. Callers may chain further calls such as strength(1.2f),
	 * which overwrite these values.
	 */
	private static BlockBehaviour.Properties small(Block material, ResourceKey<BlockSoundSet> sound) {
		return BlockBehaviour.Properties.ofFullCopy(material).strength(.8f).sound(sound).noOcclusion()
				.pushReaction(PushReaction.POPPED);
	}

	/**
	 * Block and item share one identifier, so register("serving_tray", ...) yields
	 * casinodeco:serving_tray in both registries. The id is set on the properties before the
	 * factory builds the block from them. The item wraps the returned block instance, and the
	 * block comes back with its concrete type so fields need no cast.
	 */
	private static <B extends Block> B register(String name, Function<BlockBehaviour.Properties, B> factory, BlockBehaviour.Properties properties) {
		BlockItemId keys = BlockItemId.create(CasinoDecoMod.id(name), CasinoDecoMod.id(name));
		B block = Registry.register(BuiltInRegistries.BLOCK, keys.block(), factory.apply(properties.setId(keys.block())));
		ITEMS.add(Registry.register(BuiltInRegistries.ITEM, keys.item(), new BlockItem(block, new Item.Properties().useBlockDescriptionPrefix().setId(keys.item()))));
		return block;
	}

	private CasinoBarAndDecor() {}

	/**
	 * Has no body: calling it only forces the class to load, which runs every registration above
	 * exactly once.
	 */
	public static void init() {}

	/**
	 * Emits the items in declaration order, then passes the same consumer to CasinoInterior so its
	 * items follow directly.
	 */
	public static void creative(Consumer<ItemLike> output) {
		ITEMS.forEach(output::accept);
		CasinoInterior.creative(output);
	}
}
