/*
 * Registers six seating blocks, each with a matching block item, while the class's static fields
 * initialize, and gives their items to a creative-tab consumer. Chairs and stools go through
 * `seat`, which builds a `CasinoSeatBlock` with a stool flag; sofas build a `CasinoSofaBlock`
 * directly. Both paths end in `register`, which creates the ids, the block and then its item. All
 * six share `seatProperties`.
 */
package fr.ixravio.casinodeco;

import fr.ixravio.casino.CasinoSeatBlock;
import fr.ixravio.casino.RouletteMod;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

/** Interior seating: chairs, stools and sofas. */
public final class CasinoInterior {
	/**
	 * `seat` always passes true, so chair and stool ids come from `RouletteMod.id`. The two sofas
	 * below pass false and get `CasinoDecoMod.id` ids instead.
	 */
	public static final Entry<CasinoSeatBlock> EMERALD_CHAIR = seat("casino_chair_emerald", false);
	public static final Entry<CasinoSeatBlock> SAPPHIRE_CHAIR = seat("casino_chair_sapphire", false);
	public static final Entry<CasinoSeatBlock> EMERALD_STOOL = seat("casino_stool_emerald", true);
	public static final Entry<CasinoSeatBlock> SAPPHIRE_STOOL = seat("casino_stool_sapphire", true);
	public static final Entry<CasinoSofaBlock> EMERALD_SOFA = register(false, "casino_sofa_emerald", CasinoSofaBlock::new, CasinoInterior::seatProperties);
	public static final Entry<CasinoSofaBlock> SAPPHIRE_SOFA = register(false, "casino_sofa_sapphire", CasinoSofaBlock::new, CasinoInterior::seatProperties);

	private CasinoInterior() {}
	/**
	 * The body is empty, but calling it forces class initialization, which runs the static field
	 * initializers above and so performs every registration.
	 */
	public static void init() {}

	public static void creative(Consumer<ItemLike> output) {
		// The order of this array is the order in which the items reach `output`.
		for (Entry<?> entry : new Entry<?>[]{EMERALD_CHAIR, SAPPHIRE_CHAIR, EMERALD_STOOL, SAPPHIRE_STOOL, EMERALD_SOFA, SAPPHIRE_SOFA})
			output.accept(entry.item());
	}

	/**
	 * Its fields are assigned only inside `register`: first the block, then the item built from
	 * that block.
	 */
	public static final class Entry<B extends Block> {
		private B block;
		private Item item;

		public B block() {
			return block;
		}

		public Item item() {
			return item;
		}
	}

	private static Entry<CasinoSeatBlock> seat(String name, boolean stool) {
		return register(true, name, properties -> new CasinoSeatBlock(properties, stool), CasinoInterior::seatProperties);
	}

	private static BlockBehaviour.Properties copy(Block source) {
		return BlockBehaviour.Properties.ofFullCopy(source);
	}

	/**
	 * Each call starts from a fresh full copy of oak planks, so no two blocks share one properties
	 * object. It sets strength 2.5, turns off occlusion and makes the seat immovable by pistons.
	 */
	private static BlockBehaviour.Properties seatProperties() {
		return copy(Blocks.OAK_PLANKS).strength(2.5F).noOcclusion().pushReaction(PushReaction.IMMOVEABLE);
	}

	private static <B extends Block> Entry<B> register(
			boolean rouletteNamespace,
			String name,
			Function<BlockBehaviour.Properties, B> factory,
			Supplier<BlockBehaviour.Properties> properties) {
		// The same name yields the same path under either namespace; the flag alone picks the
		// namespace. The block and item keys share that id.
		Identifier id = rouletteNamespace ? RouletteMod.id(name) : CasinoDecoMod.id(name);
		ResourceKey<Block> blockId = ResourceKey.create(Registries.BLOCK, id);
		ResourceKey<Item> itemId = ResourceKey.create(Registries.ITEM, id);
		var entry = new Entry<B>();
		// The id is set on the properties before the factory runs, so the block is built from
		// properties that already carry their registry key.
		entry.block = Registry.register(BuiltInRegistries.BLOCK, blockId, factory.apply(properties.get().setId(blockId)));
		// This must follow the block registration, because the `BlockItem` wraps `entry.block`.
		entry.item = Registry.register(BuiltInRegistries.ITEM, itemId,
				new BlockItem(entry.block, new Item.Properties().useBlockDescriptionPrefix().setId(itemId)));
		return entry;
	}
}
