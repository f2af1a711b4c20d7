/*
 * Registers three multi-tile marquee signs, each with a block item, when the `Marquee` constants
 * initialize. Each marquee has a tile grid size, a light level and per-tile box geometry. A tile's
 * index is kept in the shared `TILE` state, and the block turns the geometry into one shape per
 * tile and facing. Placement and assembly come from `LargeCasinoSignBlock`, which `MarqueeBlock`
 * feeds with its dimensions, a placement state and support checks. A tile gives light only when
 * its geometry has at least one box.
 */
package fr.ixravio.casinodeco;

import fr.ixravio.casino.CasinoBlockSounds;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Large multi-tile marquee signs; tiles that have geometry emit light. */
public final class CasinoMarquees {
	/**
	 * The arguments are name, width, height, light and geometry: this sign is 7 tiles wide, 4
	 * high, and its tiles with boxes give light 12.
	 */
	private static final Marquee CROWN = new Marquee(
			"crown_marquee",
			7,
			4,
			12,
			CasinoMarqueeGeometry.crown());
	private static final Marquee DECO = new Marquee(
			"deco_marquee",
			7,
			4,
			10,
			CasinoMarqueeGeometry.deco());
	private static final Marquee NEON = new Marquee(
			"neon_marquee",
			9,
			3,
			13,
			CasinoMarqueeGeometry.neon());

	private CasinoMarquees() {}

	/**
	 * The body is empty, but calling it forces class initialization and so the three
	 * registrations.
	 */
	static void init() {}

	public static void creative(Consumer<ItemLike> output) {
		output.accept(CROWN.item);
		output.accept(DECO.item);
		output.accept(NEON.item);
	}

	/**
	 * The constructor registers the block and then its item, which wraps that block, under the
	 * same `CasinoDecoMod` id.
	 */
	private static final class Marquee {
		private MarqueeBlock block;
		private Item item;

		private Marquee(String name, int width, int height, int light, double[][][] geometry) {
			Identifier id = CasinoDecoMod.id(name);
			ResourceKey<Block> blockId = ResourceKey.create(Registries.BLOCK, id);
			ResourceKey<Item> itemId = ResourceKey.create(Registries.ITEM, id);
			block = Registry.register(BuiltInRegistries.BLOCK, blockId,
					new MarqueeBlock(properties(light, geometry).setId(blockId), width, height, geometry));
			item = Registry.register(BuiltInRegistries.ITEM, itemId,
					new BlockItem(block, new Item.Properties().useBlockDescriptionPrefix().setId(itemId)));
		}

		private static BlockBehaviour.Properties properties(int light, double[][][] geometry) {
			var properties = BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS);
			PushReaction pistonReaction = PushReaction.IMMOVEABLE;
			// `occupied` is computed once per marquee and captured by the light lambda, so light
			// lookups never rescan the geometry.
			boolean[] occupied = new boolean[geometry.length];
			for (int part = 0; part < occupied.length; part++)
				occupied[part] = geometry[part].length > 0;
			properties.strength(1.5F)
					.sound(CasinoBlockSounds.METAL)
					.noOcclusion()
					.lightLevel(state -> {
						int tile = state.getValue(MarqueeBlock.TILE);
						// A tile index past the geometry array, or a tile whose box list is empty,
						// gives light 0. Every other tile gives this marquee's light value.
						return tile < occupied.length && occupied[tile] ? light : 0;
					})
					.pushReaction(pistonReaction);
			return properties;
		}
	}

	private static final class MarqueeBlock extends LargeCasinoSignBlock {
		/**
		 * The range 0–27 holds 28 values, exactly the 7×4 tiles of the crown and deco marquees.
		 * The 27 tiles of the 9×3 neon fit inside it too.
		 */
		private static final IntegerProperty TILE = IntegerProperty.create("part", 0, 27);
		private final int width;
		private final int height;
		private final VoxelShape[][] shapes;

		private MarqueeBlock(BlockBehaviour.Properties properties, int width, int height, double[][][] geometry) {
			super(properties);
			this.width = width;
			this.height = height;
			// `shapes` is indexed as `[tile][DecorShapes.index(facing)]`.
			shapes = new VoxelShape[geometry.length][];
			for (int part = 0; part < shapes.length; part++)
				shapes[part] = DecorShapes.byFacing(geometry[part]);
		}

		@Override
		public IntegerProperty partProperty() {
			return TILE;
		}

		@Override
		protected int width() {
			return width;
		}

		@Override
		protected int height() {
			return height;
		}

		@Override
		protected BlockState placementState(BlockPlaceContext context) {
			Direction face = context.getClickedFace();
			// Clicking the bottom face of a block returns no state, so a marquee can't be hung
			// from a ceiling.
			if (face == Direction.DOWN)
				return null;
			// On a top face the sign turns toward the player; on a side face it faces out from the
			// clicked wall. The starting tile is `width / 2`, for example 3 for a 7-wide sign or 4
			// for the 9-wide neon.
			Direction facing = face == Direction.UP ? context.getHorizontalDirection().getOpposite() : face;
			return defaultBlockState().setValue(FACING, facing).setValue(TILE, width / 2);
		}

		@Override
		protected boolean fitsPart(BlockPlaceContext context, BlockState state, BlockPos pos) {
			// On top of the base fit check, the tile's shape must not intersect any entity at that
			// spot.
			return super.fitsPart(context, state, pos)
					&& context.getLevel().isUnobstructed(state, pos, CollisionContext.empty());
		}

		@Override
		protected boolean hasPartSupport(BlockState state, LevelReader level, BlockPos pos) {
			// No single tile needs support of its own; support is judged for the whole assembly in
			// `supportsAssembly`.
			return true;
		}

		@Override
		protected boolean supportsAssembly(LevelReader level, BlockPos anchor, Direction facing) {
			// The method returns true as soon as one tile with geometry has a sturdy face behind
			// it, or, for indices below `width`, a sturdy floor under it. If none is found it
			// still returns true when a position it wanted to check lies in an unloaded chunk. It
			// returns false only when every checked position was loaded and none gave support.
			boolean mayBeLoading = false;
			for (int part = 0; part < partCount(); part++) {
				// Tiles with no boxes for this facing can't hold the sign up, so they are skipped.
				if (shapes[part][DecorShapes.index(facing)].isEmpty())
					continue;
				BlockPos tile = cellPos(anchor, facing, part);
				BlockPos attachedSide = tile.relative(facing.getOpposite());
				// The block behind the tile must have a sturdy face pointing toward the tile, in
				// the `facing` direction.
				if (!level.hasChunkAt(attachedSide))
					mayBeLoading = true;
				else if (level.getBlockState(attachedSide).isFaceSturdy(level, attachedSide, facing))
					return true;
				// Only tile indices below `width` are tested against a floor, with the sturdy
				// up-face of the block beneath.
				if (part < width) {
					BlockPos attachedFloor = tile.below();
					if (!level.hasChunkAt(attachedFloor))
						mayBeLoading = true;
					else if (level.getBlockState(attachedFloor).isFaceSturdy(level, attachedFloor, Direction.UP))
						return true;
				}
			}
			return mayBeLoading;
		}

		@Override
		protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
			// A tile index outside the grid fails at once. Otherwise the anchor is derived from
			// this tile and the whole assembly's support is checked again.
			return state.getValue(TILE) < partCount()
					&& supportsAssembly(level, anchor(pos, state), state.getValue(FACING));
		}

		@Override
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			int part = state.getValue(TILE);
			// An index beyond the geometry array gives an empty shape rather than an array error.
			return part < shapes.length ? shapes[part][DecorShapes.index(state.getValue(FACING))] : Shapes.empty();
		}

		@Override
		protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			// Collision uses the same per-tile shape as the outline.
			return getShape(state, level, pos, context);
		}
	}
}
