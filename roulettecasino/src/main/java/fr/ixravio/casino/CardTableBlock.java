package fr.ixravio.casino;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A card table spanning several blocks, laid out by its {@link CardTableFootprint}. Every part is this block with a
 * different part number; the anchor part carries the block entity and is the only one that drops the table item.
 *
 * <p>Placed facing its placer. Using any part opens the game on the anchor's block entity. When one part goes, the
 * rest of the table is removed with it.
 */
public abstract class CardTableBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    private final CardTableHarvest harvest = new CardTableHarvest();

    /** The table's shape and part layout — supplied by the concrete block. */
    protected abstract CardTableFootprint footprint();

    /** Called when a player uses the table. */
    protected abstract void openGame(BlockEntity blockEntity, ServerPlayer player);

    /** Set while {@link #removeParts} runs, so the removals it causes don't start it again. */
    private static final ThreadLocal<Boolean> REMOVING = ThreadLocal.withInitial(() -> false);

    protected CardTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is the anchor part facing south. Block construction already calls
        // createBlockStateDefinition, so footprint() must not rely on subclass fields set later.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(footprint().property, footprint().anchor));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, footprint().property);
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The table faces the placer.
        var facing = context.getHorizontalDirection().getOpposite();
        var anchor = context.getClickedPos();
        var level = context.getLevel();

        // Every part must have somewhere to go.
        for (int part = 0; part < footprint().parts; part++) {
            var p = footprint().partPos(anchor, facing, part);
            if (!level.getBlockState(p).canBeReplaced(context)
                || !level.getWorldBorder().isWithinBounds(p) || level.isOutsideBuildHeight(p)) {
                // Returning null cancels the placement, so a table is never placed partly.
                return null;
            }
        }
        return defaultBlockState()
            .setValue(FACING, facing)
            .setValue(footprint().property, footprint().anchor);
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Only the server places the other parts; flag 3 updates neighbours and sends them to
        // clients.
        if (level.isClientSide()) return;
        // The item's dealer appearance goes onto the anchor's block entity.
        if (level.getBlockEntity(pos) instanceof CasinoDealerTable dealer) dealer.dealerAppearance(DealerAppearance.from(stack));
        var facing = state.getValue(FACING);
        for (int part = 0; part < footprint().parts; part++) {
            if (part == footprint().anchor) continue;
            level.setBlock(footprint().partPos(pos, facing, part), state.setValue(footprint().property, part), Block.UPDATE_ALL);
        }
    }

    // Only the anchor drops, so the whole table yields a single item.
    @Override public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (state.getValue(footprint().property) != footprint().anchor) return List.of();
        for (var drop : super.getDrops(state, params)) {
            // Keeps only the first drop that is the table item, as a single count carrying the
            // appearance. Any other drops are discarded.
            if (drop.isEmpty() || !drop.is(asItem())) continue;
            var tableDrop = drop.copyWithCount(1);
            harvest.copyAppearance(params, tableDrop);
            return List.of(tableDrop);
        }
        return List.of();
    }

    /** Removes the table's other parts, skipping {@code except}; does nothing when called from its own removals. */
    private void removeParts(Level level, BlockState state, BlockPos pos, BlockPos except, boolean dropAnchor) {
        if (REMOVING.get()) return;
        REMOVING.set(true);
        try {
            var anchor = footprint().anchorOf(pos, state);
            var facing = state.getValue(FACING);
            for (int part = 0; part < footprint().parts; part++) {
                var p = footprint().partPos(anchor, facing, part);
                var s = level.getBlockState(p);
                // Skips anything that is not this table's expected part at that position, so a
                // neighbouring table or other block is left alone.
                if (p.equals(except) || !s.is(this) || s.getValue(FACING) != facing
                        || s.getValue(footprint().property) != part) continue;
                // Only the anchor is destroyed with drops.
                if (part == footprint().anchor && dropAnchor) level.destroyBlock(p, true);
                else level.removeBlock(p, false);
            }
        } finally {
            // Cleared even if a removal throws; otherwise every later removal on this thread would
            // be ignored.
            REMOVING.set(false);
        }
    }

    @Override public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The table counts as whole while its anchor part is still in place.
        boolean whole = intact(level, footprint().anchorOf(pos, state), state.getValue(FACING), footprint().anchor);
        if (!level.isClientSide()) {
            // The anchor position is passed only when a non-anchor part of a whole table is
            // broken, otherwise null.
            harvest.remember(level, player, pos, whole && state.getValue(footprint().property) != footprint().anchor
                ? footprint().anchorOf(pos, state) : null);
            // The broken part is left to the normal break; the anchor is removed without drops, as
            // the broken part yields the item instead.
            removeParts(level, state, pos, pos, false);
        }
        var harvested = super.playerWillDestroy(level, pos, state, player);
        // Reporting the broken part as the anchor makes getDrops yield the table item for it.
        return whole ? harvested.setValue(footprint().property, footprint().anchor) : harvested;
    }

    private boolean intact(BlockGetter level, BlockPos anchor, Direction facing, int part) {
        var s = level.getBlockState(footprint().partPos(anchor, facing, part));
        return s.is(this) && s.getValue(FACING) == facing && s.getValue(footprint().property) == part;
    }

    /** Piston pickup runs {@link #affectNeighborsAfterRemoval} without breaking, so each part rechecks itself next tick. */
    @Override protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        if (movedByPiston) checkLater(level, state, pos);
        else removeParts(level, state, pos, pos, true);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    private void checkLater(Level level, BlockState state, BlockPos pos) {
        var anchor = footprint().anchorOf(pos, state);
        var facing = state.getValue(FACING);
        for (int part = 0; part < footprint().parts; part++) {
            var p = footprint().partPos(anchor, facing, part);
            // Only loaded, intact parts are scheduled, so no chunk is loaded for the check.
            if (level.hasChunkAt(p) && intact(level, anchor, facing, part)) level.scheduleTick(p, this, 1);
        }
    }

    @Override protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        // Moved in by a piston: check next tick that the table is still whole.
        if (moving && !level.isClientSide() && !old.is(this)) level.scheduleTick(pos, this, 1);
    }

    @Override protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // The table needs no support, but a neighbour change may have broken it: recheck next tick.
        ticks.scheduleTick(pos, this, 1);
        return state;
    }

    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        var anchor = footprint().anchorOf(pos, state);
        var facing = state.getValue(FACING);
        for (int part = 0; part < footprint().parts; part++) {
            if (!level.hasChunkAt(footprint().partPos(anchor, facing, part))) return; // don't load unloaded chunks
            if (!intact(level, anchor, facing, part)) {
                // A part is missing: remove the rest of the table.
                removeParts(level, state, pos, null, true);
                return;
            }
        }
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FACING is horizontal, so its 2D value is 0..3, the same quarter-turn count the shapes
        // were built with.
        return footprint().shapes[state.getValue(FACING).get2DDataValue()][state.getValue(footprint().property)];
    }

    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The table never breaks for lack of support; breakage is decided in tick.
        return true;
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only the facing turns. Part numbers are relative to the facing and stay valid.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) return state;
        int part = state.getValue(footprint().property);
        return rotate(state, mirror.getRotation(state.getValue(FACING)))
            .setValue(footprint().property,
                part / footprint().columns * footprint().columns + footprint().columns - 1 - part % footprint().columns);
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The client does nothing but report success; the game opens on the server.
        if (level.isClientSide() || !(player instanceof ServerPlayer server)) return InteractionResult.SUCCESS;

        // Any part opens the game on the anchor's block entity.
        openGame(level.getBlockEntity(footprint().anchorOf(pos, state)), server);
        return InteractionResult.SUCCESS;
    }

    /** Using the table with the croupier's hand opens the casino settings instead of the game. */
    @Override protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.is(CroupierHandItem.ITEM)) return CasinoSettings.interact(player, level, pos);
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /** Outside creative, the table can only be broken where the casino settings allow it. */
    @Override protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Zero progress means the block never breaks.
        return player.isCreative() || CasinoSettings.breakable(player.level()) ? super.getDestroyProgress(state, player, level, pos) : 0f;
    }

    /** Explosions break tables only where the casino settings allow breaking. */
    @Override protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion,
            BiConsumer<ItemStack, BlockPos> drops) {
        // Where breaking is not allowed, explosions leave the table untouched, with no drops.
        if (CasinoSettings.breakable(level)) super.onExplosionHit(state, level, pos, explosion, drops);
    }
}
