// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: block settings and the overridable behaviour hooks with plain defaults.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.sounds.BlockSoundSet;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    /** A codec that writes no fields and reads back a block its factory builds from default properties. */
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return new MapCodec<>() {
            @Override public <T> DataResult<Map<String, T>> encode(B value, DynamicOps<T> ops, Map<String, T> into) { return DataResult.success(into); }
            @Override public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> from) { return DataResult.success(factory.apply(Properties.of())); }
        };
    }

    /** "block.<namespace>.<path>" from the id set on the properties. */
    public String getDescriptionId() {
        // A block without an id gets "block.unregistered" here, whereas Minecraft requires the id
        // to be set on the properties before the block is built and fails otherwise.
        return properties.id == null ? "block.unregistered" : "block." + properties.id.identifier().getNamespace() + "." + properties.id.identifier().getPath();
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) { return state; }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, Orientation orientation, boolean movedByPiston) {}

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {}

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** PASS here means "nothing done with the item": the host then tries useWithoutItem. */
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Minecraft's default returns TRY_WITH_EMPTY_HAND here rather than PASS.
        return InteractionResult.PASS;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    protected VoxelShape getOcclusionShape(BlockState state) {
        return properties.canOcclude ? getShape(state, EmptyBlockGetter.INSTANCE, BlockPos.ZERO, CollisionContext.empty()) : Shapes.empty();
    }

    protected boolean skipRendering(BlockState state, BlockState neighborState, Direction side) { return false; }

    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }

    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

    /**
     * This stub always returns false, whereas Minecraft returns true for a state whose block is
     * replaceable, unless the item being placed is this block's own item.
     */
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) { return false; }

    /** Breaking speed per tick: 1 / (hardness * 30), as if with the right tool at speed 1; unbreakable blocks give 0. */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // The player is ignored here, whereas Minecraft divides the player's dig speed for this
        // state by the hardness and by 30 with a suitable tool or 100 without; so a hardness of 2
        // always gives 1/2/30 = 1/60 here, whatever the tool.
        float hardness = properties.destroyTime;
        if (hardness < 0) return 0f;
        return hardness == 0 ? 1f : 1f / hardness / 30f;
    }

    /** Drops the block's loot to the explosion and removes the block. */
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> drops) {
        // Here every explosion drops the full loot and removes the block, whereas Minecraft skips
        // explosions that only trigger blocks, lets the loot table see the explosion radius, and
        // calls wasExploded on the block afterwards.
        if (state.isAir()) return;
        for (ItemStack stack : Block.getDrops(state, level, pos, level.getBlockEntity(pos))) drops.accept(stack, pos);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** By the loot table the mod ships for the block; a block without one drops nothing. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The loot params are ignored, so tool, enchantments and explosion don't change what
        // drops, whereas Minecraft rolls the block's loot table with them.
        return host.launch.LootTables.drops(state);
    }

    /** Whether the boxes of the shape that touch the given side cover the square [min, max] of that side (sampled at 1/16 block). */
    protected static boolean faceCovered(VoxelShape shape, Direction side, double min, double max) {
        int steps = (int) Math.round((max - min) * 16);
        boolean[] covered = new boolean[steps * steps];
        shape.forAllBoxes((x1, y1, z1, x2, y2, z2) -> {
            double lo, hi, a1, a2, b1, b2; // the box along the side's axis, then along the two face axes
            switch (side.getAxis()) {
                case X -> { lo = x1; hi = x2; a1 = y1; a2 = y2; b1 = z1; b2 = z2; }
                case Y -> { lo = y1; hi = y2; a1 = x1; a2 = x2; b1 = z1; b2 = z2; }
                default -> { lo = z1; hi = z2; a1 = x1; a2 = x2; b1 = y1; b2 = y2; }
            }
            boolean positive = side == Direction.UP || side == Direction.EAST || side == Direction.SOUTH;
            if (positive ? hi < 1 - 1e-7 : lo > 1e-7) return;
            for (int i = 0; i < steps; i++)
                for (int j = 0; j < steps; j++) {
                    double a = min + (i + 0.5) / 16, b = min + (j + 0.5) / 16;
                    if (a > a1 && a < a2 && b > b1 && b < b2) covered[i * steps + j] = true;
                }
        });
        for (boolean c : covered) if (!c) return false;
        return true;
    }

    /** The settings a block is built from. */
    public static class Properties {
        ResourceKey<Block> id;
        MapColor mapColor = MapColor.NONE;
        NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean ignitedByLava;
        boolean forceSolidOn;
        SoundType soundType = SoundType.STONE;
        ResourceKey<BlockSoundSet> soundSet;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        PushReaction pushReaction = PushReaction.NORMAL;
        ViewPredicate isViewBlocking;

        private Properties() {}

        public static Properties of() { return new Properties(); }

        /** A copy of every setting of the block, except its id. */
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties from = block.properties, copy = new Properties();
            copy.mapColor = from.mapColor;
            copy.instrument = from.instrument;
            copy.destroyTime = from.destroyTime;
            copy.explosionResistance = from.explosionResistance;
            copy.hasCollision = from.hasCollision;
            copy.canOcclude = from.canOcclude;
            copy.ignitedByLava = from.ignitedByLava;
            copy.forceSolidOn = from.forceSolidOn;
            copy.soundType = from.soundType;
            copy.soundSet = from.soundSet;
            copy.lightEmission = from.lightEmission;
            copy.pushReaction = from.pushReaction;
            copy.isViewBlocking = from.isViewBlocking;
            return copy;
        }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public Properties mapColor(MapColor color) { mapColor = color; return this; }
        public Properties instrument(NoteBlockInstrument value) { instrument = value; return this; }
        public Properties strength(float value) { destroyTime = value; explosionResistance = Math.max(0, value); return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noCollision() { hasCollision = false; canOcclude = false; return this; }
        public Properties sound(SoundType type) { soundType = type; return this; }
        public Properties sound(ResourceKey<BlockSoundSet> set) { soundSet = set; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> light) { lightEmission = light; return this; }
        public Properties pushReaction(PushReaction reaction) { pushReaction = reaction; return this; }
        public Properties ignitedByLava() { ignitedByLava = true; return this; }
        public Properties forceSolidOn() { forceSolidOn = true; return this; }
        public Properties isViewBlocking(ViewPredicate predicate) { isViewBlocking = predicate; return this; }
    }

    /** Whether a state blocks the view at a place. */
    @FunctionalInterface
    public interface ViewPredicate { boolean test(BlockState state, BlockGetter level, BlockPos pos, Direction side); }
}
