/*
 * Places, shapes and removes a blackjack table that fills a four-by-two grid of blocks. Each cell
 * holds this block with a PART index, and only the anchor cell has the block entity that runs the
 * game. partPos turns a column and row offset around the anchor by the FACING quarter turns, and
 * anchorOf reverses it, so any cell can find the anchor. Placement checks all eight cells before
 * setPlacedBy fills them, and breaking one cell removes the rest through removeParts. Piston moves
 * and neighbour changes schedule a tick that tears the table down once any cell is no longer
 * intact.
 */
package fr.ixravio.casino;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlackjackTableBlock extends BaseEntityBlock {
    public static final MapCodec<BlackjackTableBlock> CODEC = simpleCodec(BlackjackTableBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final int COLUMNS = 4;
    public static final int ROWS = 2;
    public static final int PARTS = COLUMNS * ROWS;
    public static final int ANCHOR_COLUMN = 1, ANCHOR_ROW = 1;
    /**
     * Cells are numbered row by row as row * COLUMNS + column, so the anchor at column 1, row 1 is
     * part 5.
     */
    public static final int ANCHOR_PART = ANCHOR_ROW * COLUMNS + ANCHOR_COLUMN;
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, PARTS - 1);

    /**
     * Indexed first by the facing's 2D data value (0 to 3), used as the number of quarter turns,
     * then by part.
     */
    private static final VoxelShape[][] SHAPES = buildShapes();
    /**
     * Set while removeParts runs. Each removal fires affectNeighborsAfterRemoval on the removed
     * cell, which would otherwise call removeParts again for the same table on this thread.
     */
    private static final ThreadLocal<Boolean> REMOVING = ThreadLocal.withInitial(() -> false);
    /**
     * One helper per block instance: playerWillDestroy records the break, and getDrops copies the
     * dealer appearance onto the dropped item.
     */
    private final CardTableHarvest harvest = new CardTableHarvest();

    public BlackjackTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(PART, ANCHOR_PART));
    }

    @Override
    protected MapCodec<BlackjackTableBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /**
     * Each pass maps (x, z) to (-z, x), and SOUTH gives no pass. Example: (-1, -1) after one pass
     * becomes (1, -1).
     */
    public static BlockPos rotatedOffset(Direction facing, int du, int dv) {
        int x = du, z = dv;
        for (int i = 0; i < facing.get2DDataValue(); i++) { int nx = -z; z = x; x = nx; }
        return new BlockPos(x, 0, z);
    }

    public static BlockPos partPos(BlockPos anchor, Direction facing, int part) {
        // Column and row are measured from the anchor cell, so before turning, part 0 is offset
        // (-1, -1) and part 7 is offset (2, 0).
        return anchor.offset(rotatedOffset(facing, part % COLUMNS - ANCHOR_COLUMN, part / COLUMNS - ANCHOR_ROW));
    }

    public static BlockPos anchorOf(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        // For the anchor part the offset is zero, so the result is pos itself.
        return pos.subtract(partPos(BlockPos.ZERO, facing, state.getValue(PART)));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The table faces the player, and the clicked cell becomes the anchor.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos anchor = context.getClickedPos();
        Level level = context.getLevel();
        for (int part = 0; part < PARTS; part++) {
            BlockPos p = partPos(anchor, facing, part);
            // Returning null cancels placement when any of the eight cells is occupied, outside
            // the world border or outside build height.
            if (!level.getBlockState(p).canBeReplaced(context) || !level.getWorldBorder().isWithinBounds(p) || level.isOutsideBuildHeight(p)) {
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, facing).setValue(PART, ANCHOR_PART);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (level.isClientSide()) return;
        if (level.getBlockEntity(pos) instanceof CasinoDealerTable table) table.dealerAppearance(DealerAppearance.from(stack));
        Direction facing = state.getValue(FACING);
        for (int part = 0; part < PARTS; part++) {
            // The anchor is already in place, so only the seven other cells are set, each with the
            // same facing and its own part.
            if (part == ANCHOR_PART) continue;
            level.setBlock(partPos(pos, facing, part), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Non-anchor cells never drop, so a table gives at most one item.
        if (state.getValue(PART) != ANCHOR_PART) return List.of();
        for (ItemStack drop : super.getDrops(state, params)) {
            if (drop.isEmpty() || !drop.is(asItem())) continue;
            // Only the first drop that is this block's item is kept, cut to a count of one. The
            // rest of the loot list is discarded.
            ItemStack tableDrop = drop.copyWithCount(1);
            harvest.copyAppearance(params, tableDrop);
            return List.of(tableDrop);
        }
        return List.of();
    }

    private void removeParts(Level level, BlockState state, BlockPos pos, BlockPos except, boolean dropAnchor) {
        if (REMOVING.get()) return;
        REMOVING.set(true);
        try {
            BlockPos anchor = anchorOf(pos, state);
            Direction facing = state.getValue(FACING);
            for (int part = 0; part < PARTS; part++) {
                BlockPos p = partPos(anchor, facing, part);
                BlockState s = level.getBlockState(p);
                // Skips the excepted cell and any cell that no longer holds this table's facing
                // and part, so a neighbouring table or a replacing block is left alone.
                if (p.equals(except) || !s.is(this) || s.getValue(FACING) != facing || s.getValue(PART) != part) continue;
                // With dropAnchor set, the anchor is destroyed with drops, which gives the table
                // item. Other cells are removed without drops.
                if (part == ANCHOR_PART && dropAnchor) level.destroyBlock(p, true);
                else level.removeBlock(p, false);
            }
        } finally {
            REMOVING.set(false);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Whether the table is whole is judged by the anchor cell alone, read before any cell is
        // removed.
        boolean whole = intact(level, anchorOf(pos, state), state.getValue(FACING), ANCHOR_PART);
        if (!level.isClientSide()) {
            // The anchor position is passed only when a non-anchor cell of an intact table is
            // broken. The other cells go without the anchor drop, because the player's own break
            // supplies it.
            harvest.remember(level, player, pos, whole && state.getValue(PART) != ANCHOR_PART ? anchorOf(pos, state) : null);
            removeParts(level, state, pos, pos, false);
        }
        BlockState harvested = super.playerWillDestroy(level, pos, state, player);
        // Returning the anchor part sends the broken cell through the anchor branch of getDrops.
        // For example, breaking part 0 of an intact table still yields one table item.
        return whole ? harvested.setValue(PART, ANCHOR_PART) : harvested;
    }

    private boolean intact(BlockGetter level, BlockPos anchor, Direction facing, int part) {
        BlockState s = level.getBlockState(partPos(anchor, facing, part));
        return s.is(this) && s.getValue(FACING) == facing && s.getValue(PART) == part;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // A piston move only schedules checks. Any other removal clears the remaining cells and
        // drops the anchor. After a player break the other cells are already gone, so this call
        // finds nothing left to remove.
        if (movedByPiston) checkLater(level, state, pos);
        else removeParts(level, state, pos, pos, true);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    private void checkLater(Level level, BlockState state, BlockPos pos) {
        BlockPos anchor = anchorOf(pos, state);
        Direction facing = state.getValue(FACING);
        for (int part = 0; part < PARTS; part++) {
            BlockPos p = partPos(anchor, facing, part);
            // Skips cells in unloaded chunks, and gives each loaded, intact cell a check one tick
            // later.
            if (level.hasChunkAt(p) && intact(level, anchor, facing, part)) level.scheduleTick(p, this, 1);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // A cell pushed in from elsewhere schedules its own check, so a table moved in pieces is
        // torn down if its cells no longer line up.
        if (moved && !level.isClientSide() && !old.is(this)) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // Any neighbour change is handled by the tick check, and the state is returned unchanged.
        ticks.scheduleTick(pos, this, 1);
        return state;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos anchor = anchorOf(pos, state);
        Direction facing = state.getValue(FACING);
        for (int part = 0; part < PARTS; part++) {
            // If any cell's chunk is unloaded, the check stops without removing anything, so a
            // table across a chunk edge survives while half of it is unloaded.
            if (!level.hasChunkAt(partPos(anchor, facing, part))) return;
            if (!intact(level, anchor, facing, part)) {
                // With except set to null, every matching cell is removed, this one included, and
                // the anchor drops if it is still present.
                removeParts(level, state, pos, null, true);
                return;
            }
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(FACING).get2DDataValue()][state.getValue(PART)];
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only the facing turns and the part index stays, because partPos derives each cell's
        // position from the facing.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) return state;
        int part = state.getValue(PART);
        return rotate(state, mirror.getRotation(state.getValue(FACING)))
                .setValue(PART, part / COLUMNS * COLUMNS + COLUMNS - 1 - part % COLUMNS);
    }

    /// Collision boxes of one part, cut from the {@link BlackjackFootprint} boxes to that
    /// part's cell, moved to local coordinates and turned by the given quarter turns.
    static List<int[]> cellBoxes(int part, int turns) {
        int column = part % COLUMNS;
        int row = part / COLUMNS;
        List<int[]> out = new ArrayList<>();
        for (int[] b : BlackjackFootprint.collisionBoxes()) {
            // Footprint boxes are in pixels across the whole table, sixteen per cell, and are
            // clipped to this cell's range. Example: a box from x 10 to 40 in column 1 clips to
            // 16..32, which shifts to local 0..16.
            int x0 = Math.max(b[0], column * 16), x1 = Math.min(b[3], column * 16 + 16);
            int z0 = Math.max(b[2], row * 16), z1 = Math.min(b[5], row * 16 + 16);
            // Drops boxes that miss this cell or only touch its edge.
            if (x0 >= x1 || z0 >= z1) continue;
            x0 -= column * 16;
            x1 -= column * 16;
            z0 -= row * 16;
            z1 -= row * 16;
            // Each quarter turn maps the box to x' = 16 - z and z' = x. For example, x 0..4, z
            // 0..16 becomes x 0..16, z 0..4.
            for (int i = 0; i < turns; i++) {
                int nx0 = 16 - z1;
                int nx1 = 16 - z0;
                int nz0 = x0;
                int nz1 = x1;
                x0 = nx0; x1 = nx1; z0 = nz0; z1 = nz1;
            }
            // Heights b[1] and b[4] are kept, and the array order matches the arguments of
            // Block.box.
            out.add(new int[]{x0, b[1], z0, x1, b[4], z1});
        }
        return out;
    }

    private static VoxelShape[][] buildShapes() {
        VoxelShape[][] shapes = new VoxelShape[4][PARTS];
        for (int turns = 0; turns < 4; turns++) {
            for (int part = 0; part < PARTS; part++) {
                // A cell with no overlapping boxes keeps an empty shape.
                VoxelShape shape = Shapes.empty();
                for (int[] b : cellBoxes(part, turns)) {
                    shape = Shapes.or(shape, Block.box(b[0], b[1], b[2], b[3], b[4], b[5]));
                }
                shapes[turns][part] = shape;
            }
        }
        return shapes;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A click on any cell goes to the anchor's block entity. On the client, or when that
        // entity is absent, nothing happens, but SUCCESS is still returned.
        if (!level.isClientSide() && player instanceof ServerPlayer server
                && level.getBlockEntity(anchorOf(pos, state)) instanceof BlackjackTableBlockEntity table) {
            table.use(server);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the anchor cell carries a block entity.
        return state.getValue(PART) == ANCHOR_PART ? new BlackjackTableBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the anchor ticks, only on the server, and only for the blackjack block entity type.
        if (state.getValue(PART) != ANCHOR_PART || level.isClientSide() || type != RouletteMod.BLACKJACK_ENTITY) return null;
        return (world, pos, current, entity) -> BlackjackTableBlockEntity.tick(world, pos, (BlackjackTableBlockEntity) entity);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.is(CroupierHandItem.ITEM)) return CasinoSettings.interact(player, level, pos);
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Outside creative, breaking progress is zero unless the level's casino setting allows
        // breaking.
        return player.isCreative() || CasinoSettings.breakable(player.level()) ? super.getDestroyProgress(state, player, level, pos) : 0.0F;
    }

    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> drops) {
        // Explosions affect the table only when the setting allows breaking.
        if (CasinoSettings.breakable(level)) super.onExplosionHit(state, level, pos, explosion, drops);
    }
}
