// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod uses, registered under minecraft: ids.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block AIR = register("air", Empty::new, Properties.of().noCollision());
    /**
     * Water here is a plain empty block with no fluid state or flow, unlike Minecraft, where water
     * is a liquid block backed by a fluid.
     */
    public static final Block WATER = register("water", Empty::new, Properties.of().noCollision().strength(100f).pushReaction(PushReaction.POPPED));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", Block::new,
            Properties.of().mapColor(MapColor.STONE).strength(1.5f).sound(SoundType.STONE));
    public static final Block OAK_PLANKS = planks("oak_planks", MapColor.WOOD, true);
    public static final Block SPRUCE_PLANKS = planks("spruce_planks", MapColor.COLOR_BROWN, true);
    public static final Block BIRCH_PLANKS = planks("birch_planks", MapColor.SAND, true);
    public static final Block JUNGLE_PLANKS = planks("jungle_planks", MapColor.DIRT, true);
    public static final Block ACACIA_PLANKS = planks("acacia_planks", MapColor.COLOR_ORANGE, true);
    public static final Block DARK_OAK_PLANKS = planks("dark_oak_planks", MapColor.COLOR_BROWN, true);
    public static final Block MANGROVE_PLANKS = planks("mangrove_planks", MapColor.COLOR_RED, true);
    public static final Block CHERRY_PLANKS = planks("cherry_planks", MapColor.TERRACOTTA_WHITE, true);
    public static final Block BAMBOO_PLANKS = planks("bamboo_planks", MapColor.COLOR_YELLOW, true);
    public static final Block CRIMSON_PLANKS = planks("crimson_planks", MapColor.CRIMSON_STEM, false);
    public static final Block WARPED_PLANKS = planks("warped_planks", MapColor.WARPED_STEM, false);
    public static final Block PALE_OAK_PLANKS = planks("pale_oak_planks", MapColor.QUARTZ, true);
    public static final Block POPLAR_PLANKS = planks("poplar_planks", MapColor.SAND, true);
    public static final Block GLASS = register("glass", Block::new,
            Properties.of().instrument(NoteBlockInstrument.HARP).strength(0.3f).sound(SoundType.GLASS).noOcclusion());
    /**
     * The chest and the lectern are plain blocks in this stub, so they have no facing, no block
     * entity and no inventory, unlike Minecraft's chest and lectern blocks.
     */
    public static final Block CHEST = register("chest", Block::new,
            Properties.of().mapColor(MapColor.WOOD).instrument(NoteBlockInstrument.BASS).strength(2.5f).sound(SoundType.WOOD).ignitedByLava());
    public static final Block LECTERN = register("lectern", Block::new,
            Properties.of().mapColor(MapColor.WOOD).instrument(NoteBlockInstrument.BASS).strength(2.5f).sound(SoundType.WOOD).ignitedByLava());
    /**
     * The flower pot is a plain block in this stub, with no potted content and no click handling,
     * unlike Minecraft's flower pot block.
     */
    public static final Block FLOWER_POT = register("flower_pot", Block::new,
            Properties.of().strength(0f).noOcclusion().pushReaction(PushReaction.POPPED));
    public static final ColoredBlocks WOOL = new ColoredBlocks(register("red_wool", Block::new,
            Properties.of().mapColor(MapColor.COLOR_RED).instrument(NoteBlockInstrument.HARP).strength(0.8f).sound(SoundType.WOOL).ignitedByLava()));

    private Blocks() {}

    /** The coloured variants of one vanilla block family (only the colours the mod reads). */
    public record ColoredBlocks(Block red) {}

    private static Block planks(String name, MapColor color, boolean burns) {
        Properties properties = Properties.of().mapColor(color).instrument(NoteBlockInstrument.BASS).strength(2f).sound(SoundType.WOOD);
        return register(name, Block::new, burns ? properties.ignitedByLava() : properties);
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }

    /** Air and fluids: no shape, replaced by any placement, nothing to drop. */
    private static final class Empty extends Block {
        Empty(Properties properties) { super(properties); }
        @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.empty(); }
        @Override protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) { return true; }
        @Override protected java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state, net.minecraft.world.level.storage.loot.LootParams.Builder params) { return java.util.List.of(); }
    }
}
