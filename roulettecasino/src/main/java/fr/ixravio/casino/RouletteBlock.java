/*
 * Builds a 2x2 roulette table out of four states of one block, each storing a PART index for its
 * cell and a FRAME value. Only the part-0 corner holds the RouletteBlockEntity and its server
 * ticker, and the other parts reach it through origin(). Placement checks all four cells, then
 * setPlacedBy fills in parts 1 to 3. Breaking any part, by a player, by neighbor removal or
 * through a failed scheduled check, tears down the rest, and the shared removing flag keeps those
 * self-made removals from starting teardown again. CasinoSettings decides whether non-creative
 * players and explosions can break the table.
 */
package fr.ixravio.casino;

import com.mojang.serialization.MapCodec;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RouletteBlock extends BaseEntityBlock {
    public static final MapCodec<RouletteBlock> CODEC = simpleCodec(RouletteBlock::new);
    /**
     * Cell encoding: the x offset from the origin is part & 1 and the z offset is part >> 1. So 0
     * is the origin, 1 is +x, 2 is +z and 3 is +x+z.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);
    public static final IntegerProperty FRAME = IntegerProperty.create("frame", 0, 36);
    private static final VoxelShape SHAPE = box(0, 0, 0, 16, 14, 16);

    /**
     * True only while this block removes its own sibling parts, so affectNeighborsAfterRemoval
     * ignores those removals. It is a field of the block instance, not of any one table.
     */
    private boolean removing;

    public RouletteBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PART, 0).setValue(FRAME, 0));
    }

    @Override
    protected MapCodec<RouletteBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART, FRAME);
    }

    /**
     * Undoes the PART offsets. Part 3 at (10, 64, 5) subtracts 1 from x and z, giving (9, 64, 4).
     */
    public static BlockPos origin(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        return pos.offset(-(part & 1), 0, -(part >> 1));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked cell becomes the origin. Every cell toward +x and +z must be replaceable and
        // inside the world border; returning null cancels placement.
        BlockPos origin = context.getClickedPos();
        for (int i = 0; i < 4; i++) {
            BlockPos part = origin.offset(i & 1, 0, i >> 1);
            if (!context.getLevel().getBlockState(part).canBeReplaced(context)
                    || !context.getLevel().getWorldBorder().isWithinBounds(part)) {
                return null;
            }
        }
        return defaultBlockState();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (level.isClientSide()) {
            return;
        }
        // Starts at 1 because the placed state already fills the origin with part 0; only the
        // server writes the other three.
        for (int i = 1; i < 4; i++) {
            level.setBlock(pos.offset(i & 1, 0, i >> 1), state.setValue(PART, i), Block.UPDATE_ALL);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide()) {
            BlockPos origin = origin(pos, state);
            // The menu comes only from the origin's entity and is refused while the wheel spins.
            // SUCCESS is returned either way.
            if (level.getBlockEntity(origin) instanceof RouletteBlockEntity table && !table.isSpinning()) {
                player.openMenu(table);
            }
        }
        return InteractionResult.SUCCESS;
    }

    private boolean isPart(BlockState state, int part) {
        return state.is(this) && state.getValue(PART) == part;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Read before anything is removed: true when the origin cell still holds this block as
        // part 0.
        boolean whole = isPart(level.getBlockState(origin(pos, state)), 0);
        if (!level.isClientSide()) {
            BlockPos origin = origin(pos, state);
            if (level.getBlockEntity(origin) instanceof RouletteBlockEntity table) {
                // The entity is told first, while it is still in the world.
                table.onTableBroken();
            }
            removing = true;
            try {
                for (int i = 0; i < 4; i++) {
                    BlockPos part = origin.offset(i & 1, 0, i >> 1);
                    // The hit cell is skipped because the normal break removes it after this
                    // method. The isPart check leaves any other block standing in a cell
                    // untouched.
                    if (!part.equals(pos) && isPart(level.getBlockState(part), i)) {
                        level.removeBlock(part, false);
                    }
                }
            } finally {
                removing = false;
            }
        }
        BlockState destroyed = super.playerWillDestroy(level, pos, state, player);
        // Whichever part the player hit, the returned state reports PART 0 whenever the origin was
        // intact.
        return whole ? destroyed.setValue(PART, 0) : destroyed;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // These removals come from this block itself, so the table is already being taken down.
        if (removing) {
            return;
        }
        // A piston push may set the parts down again at new positions, so the whole table is
        // rechecked a tick later rather than broken at once.
        if (movedByPiston) {
            checkLater(level, origin(pos, state));
        } else {
            breakTable(level, origin(pos, state));
        }
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    /**
     * Only the origin is destroyed with drops; the other parts are removed silently, so drops come
     * only from the origin cell. The finally block clears removing even if a removal throws.
     */
    private void breakTable(Level level, BlockPos origin) {
        removing = true;
        try {
            if (level.getBlockEntity(origin) instanceof RouletteBlockEntity table) {
                table.onTableBroken();
            }
            for (int i = 0; i < 4; i++) {
                BlockPos part = origin.offset(i & 1, 0, i >> 1);
                if (isPart(level.getBlockState(part), i)) {
                    if (i == 0) {
                        level.destroyBlock(part, true);
                    } else {
                        level.removeBlock(part, false);
                    }
                }
            }
        } finally {
            removing = false;
        }
    }

    private void checkLater(Level level, BlockPos origin) {
        for (int i = 0; i < 4; i++) {
            BlockPos part = origin.offset(i & 1, 0, i >> 1);
            // Unloaded cells are skipped, and each matching part is checked one tick later.
            if (level.hasChunkAt(part) && isPart(level.getBlockState(part), i)) {
                level.scheduleTick(part, this, 1);
            }
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // A part moved in by a piston from a different block schedules a check, giving the other
        // parts time to land.
        if (movedByPiston && !level.isClientSide() && !oldState.is(this)) {
            level.scheduleTick(pos, this, 1);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Any neighbor change defers validation by one tick instead of checking in the middle of
        // the update.
        ticks.scheduleTick(pos, this, 1);
        return state;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos origin = origin(pos, state);
        for (int i = 0; i < 4; i++) {
            BlockPos part = origin.offset(i & 1, 0, i >> 1);
            // If any cell is unloaded, the check gives up without breaking anything, so a table
            // split across chunks is left alone.
            if (!level.hasChunkAt(part)) {
                return;
            }
            // The first missing or mismatched part tears down the whole table.
            if (!isPart(level.getBlockState(part), i)) {
                breakTable(level, origin);
                return;
            }
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Always true; whether the table is complete is judged by the scheduled tick, not by
        // survival checks.
        return true;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        int part = state.getValue(PART);
        return state.setValue(PART, switch (rotation) {
            case NONE -> part;
            // A quarter turn moves cells around the square: 0 to 1, 1 to 3, 3 to 2 and 2 to 0. A
            // half turn, 3 - part, swaps diagonal corners.
            case CLOCKWISE_90 -> new int[]{1, 3, 0, 2}[part];
            case CLOCKWISE_180 -> 3 - part;
            case COUNTERCLOCKWISE_90 -> new int[]{2, 0, 3, 1}[part];
        });
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        int part = state.getValue(PART);
        return state.setValue(PART, switch (mirror) {
            case NONE -> part;
            // LEFT_RIGHT flips the z bit and FRONT_BACK flips the x bit. For example, part 1
            // becomes 3 or 0.
            case LEFT_RIGHT -> part ^ 2;
            case FRONT_BACK -> part ^ 1;
        });
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the origin cell gets an entity; null leaves the other parts without one.
        return state.getValue(PART) == 0 ? new RouletteBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker runs only on the server and only for the origin's entity type.
        if (state.getValue(PART) == 0 && !level.isClientSide() && type == RouletteMod.TABLE_ENTITY) {
            return (lvl, pos, blockState, entity) -> RouletteBlockEntity.tick(lvl, pos, (RouletteBlockEntity) entity);
        }
        return null;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Holding the croupier hand item sends the click to CasinoSettings.interact instead of
        // normal use.
        if (stack.is(CroupierHandItem.ITEM)) {
            return CasinoSettings.interact(player, level, pos);
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Zero progress means a non-creative player can never break the table unless settings
        // allow it.
        return player.isCreative() || CasinoSettings.breakable(player.level())
                ? super.getDestroyProgress(state, player, level, pos) : 0.0F;
    }

    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion,
                                  BiConsumer<ItemStack, BlockPos> dropConsumer) {
        // If the table is not breakable, the explosion hit is ignored and the block stays.
        if (CasinoSettings.breakable(level)) {
            super.onExplosionHit(state, level, pos, explosion, dropConsumer);
        }
    }
}
