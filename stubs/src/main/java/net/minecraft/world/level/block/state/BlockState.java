// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: one state of a block; forwards behaviour to the block.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState extends StateHolder<Block, BlockState> {
    private int lightEmission = -1;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean isAir() { return owner == Blocks.AIR; }

    /** From the block's lightLevel function, read once per state. */
    public int getLightEmission() {
        if (lightEmission < 0) lightEmission = Math.max(0, Math.min(15, owner.properties.lightEmission.applyAsInt(this)));
        return lightEmission;
    }

    /** A per-position seed for model variation. */
    public long getSeed(BlockPos pos) {
        // This is not the mixing of Minecraft's Mth.getSeed, so positions get other seeds, and
        // with them other model variants, than in the game.
        long h = pos.getX() * 3_129_871L ^ pos.getZ() * 116_129_781L ^ pos.getY();
        return (h * 0x9E3779B97F4A7C15L) >>> 16;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return owner.getShape(this, level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.getCollisionShape(this, level, pos, CollisionContext.empty()); }

    /** Whether this state's top (or other) face, as the collision shape gives it, covers the whole side. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction side) {
        // This samples the collision shape at the centres of a 1/16 grid, whereas Minecraft tests
        // the block's support shape exactly, so faces whose edges fall off that grid can be judged
        // differently.
        return BlockBehaviour.faceCovered(getCollisionShape(level, pos), side, 0, 1);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    /**
     * The no-argument form below accepts only air and water, whereas Minecraft reads a replaceable
     * flag set in each block's properties, which covers more blocks, such as short grass.
     */
    public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(this, context); }
    /** Replaceable by any placement (air, water). */
    public boolean canBeReplaced() { return isAir() || owner == Blocks.WATER; }

    public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
            BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return owner.updateShape(this, level, ticks, pos, direction, neighborPos, neighborState, random);
    }
    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, Orientation orientation, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, orientation, movedByPiston);
    }
    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) { owner.onPlace(this, level, pos, oldState, movedByPiston); }
    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) { owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston); }
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(this, player, level, pos); }
    public void onExplosionHit(ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> drops) {
        owner.onExplosionHit(this, level, pos, explosion, drops);
    }
    public List<ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(this, params); }
}
