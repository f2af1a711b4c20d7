/*
 * Builds a slot machine from three stacked cells of one block, told apart by HALF and sharing
 * FACING. Only the lower cell gets the block entity, so interaction, breaking and ticking reach it
 * through pos.below(part ordinal). Placement checks the two cells above, support and spacing, then
 * setPlacedBy fills them in, and updateShape turns a cell to air once the neighbour it expects
 * above or below is gone. After a move, onPlace schedules a tick that repairs or tears down the
 * column, and CasinoSettings decides whether the machine can be mined or blown up.
 */
package fr.ixravio.casino;

import com.mojang.serialization.MapCodec;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.block.Blocks;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Slot machine block.
 *
 * <p>The machine occupies three block cells stacked vertically. The lower
 * cell holds the block entity.</p>
 */
public final class SlotMachineBlock extends BaseEntityBlock {
    /**
     * Codec that rebuilds the block from its properties alone; codec() returns it.
     */
    public static final MapCodec<SlotMachineBlock> CODEC = simpleCodec(SlotMachineBlock::new);

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Each part's ordinal serves as its height above the lower cell and as the first index of the
     * shape tables, so the enum order must stay LOWER, UPPER, TOP.
     */
    public static final EnumProperty<SlotMachinePart> HALF =
            EnumProperty.create("half", SlotMachinePart.class);

    /**
     * Shape tables indexed [part ordinal][FACING.get2DDataValue()]; the second index is also the
     * number of quarter turns applied to the south-facing cuboids, e.g. WEST (value 1) uses one
     * turn.
     */
    private static final VoxelShape[][] SELECTION = new VoxelShape[3][4];
    private static final VoxelShape[][] COLLISION = new VoxelShape[3][4];

    static {
        for (int t = 0; t < 4; t++) {
            SELECTION[0][t] = shape(SlotMachineGeometry.SELECTION_LOWER, t);
            SELECTION[1][t] = shape(SlotMachineGeometry.SELECTION_UPPER, t);
            SELECTION[2][t] = shape(SlotMachineGeometry.SELECTION_TOP, t);
            COLLISION[0][t] = shape(SlotMachineGeometry.COLLISION_LOWER, t);
            COLLISION[1][t] = shape(SlotMachineGeometry.COLLISION_UPPER, t);
            COLLISION[2][t] = shape(SlotMachineGeometry.COLLISION_TOP, t);
        }
    }

    /**
     * Unions the pixel cuboids {minX, minY, minZ, maxX, maxY, maxZ} after turning each one the
     * given number of quarter turns about the block's vertical centre line; Y is never changed.
     */
    private static VoxelShape shape(double[][] parts, int turns) {
        VoxelShape shape = Shapes.empty();
        for (double[] p : parts) {
            double minX = p[0];
            double minZ = p[2];
            double maxX = p[3];
            double maxZ = p[5];
            // One turn maps (x, z) to (16 - z, x); because 16 - z reverses order, the new minimum
            // X comes from the old maximum Z. Example: X -4..20, Z 0.5..16 becomes X 0..15.5, Z
            // -4..20.
            for (int i = 0; i < turns; i++) {
                double newMinX = 16 - maxZ;
                double newMaxX = 16 - minZ;
                double newMinZ = minX;
                double newMaxZ = maxX;
                minX = newMinX;
                maxX = newMaxX;
                minZ = newMinZ;
                maxZ = newMaxZ;
            }
            // box() takes pixel units, so cuboids reaching below 0 or past 16 stick out into the
            // neighbouring cells.
            shape = Shapes.or(shape, box(minX, p[1], minZ, maxX, p[4], maxZ));
        }
        return shape;
    }

    public SlotMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults to a south-facing lower cell; getStateForPlacement sets FACING and setPlacedBy
        // derives the other parts from the placed state.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(HALF, SlotMachinePart.LOWER));
    }

    @Override
    protected MapCodec<SlotMachineBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        SlotMachinePart part = state.getValue(HALF);
        if (part == SlotMachinePart.LOWER) {
            // && binds tighter than ||, so the lower cell survives either on a block with a sturdy
            // top centre below, or, in a real Level where machines are not breakable, when
            // CasinoMachine finds a configured machine here, which lets such machines stand
            // unsupported.
            return level instanceof Level world
                    && (!CasinoSettings.breakable(world)
                            && CasinoMachine.at(world, pos) instanceof CasinoConfiguredMachine)
                    || Block.canSupportCenter(level, pos.below(), Direction.UP);
        }
        // Upper and top cells survive only while the cell below is this block holding the part
        // that part.below() names.
        BlockState below = level.getBlockState(pos.below());
        return below.is(this) && below.getValue(HALF) == part.below();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockPos pos = ctx.getClickedPos();
        Level level = ctx.getLevel();
        // Both cells above must be inside the build height and replaceable in this context;
        // returning null cancels the placement, so nothing is placed if either is blocked.
        for (int offset = 1; offset <= 2; offset++) {
            BlockPos upper = pos.above(offset);
            if (level.isOutsideBuildHeight(upper) || !level.getBlockState(upper).canBeReplaced(ctx)) {
                return null;
            }
        }
        // FACING points back toward the placing player.
        Direction facing = ctx.getHorizontalDirection().getOpposite();
        BlockState state = defaultBlockState()
                .setValue(FACING, facing)
                .setValue(HALF, SlotMachinePart.LOWER);
        // The survival check runs on the final state, so the lower-cell support rule applies
        // before anything is placed.
        if (!state.canSurvive(level, pos)) {
            return null;
        }
        // The spacing message goes only to a server player; the client computes the same placement
        // and just gets null.
        if (crowded(level, pos, facing)) {
            if (!level.isClientSide() && ctx.getPlayer() instanceof ServerPlayer player) {
                player.sendOverlayMessage(Component.translatable(
                        "message.roulettecasino.slot_machine.spacing"));
            }
            return null;
        }
        return state;
    }

    /**
     * Whether another slot machine stands directly beside this column. A
     * neighbour is only allowed in front or behind, when both machines face
     * along that same axis.
     */
    static boolean crowded(LevelReader level, BlockPos pos, Direction facing) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            // dy from -2 to 2 reaches any cell of a neighbouring column whose three cells overlap
            // this column's height, even one standing up to two blocks higher or lower.
            for (int dy = -2; dy <= 2; dy++) {
                BlockState other = level.getBlockState(pos.relative(side).above(dy));
                // Any block of this class has FACING, so reading it is valid. Example: this
                // machine faces south (Z axis); a machine to the north facing north shares the Z
                // axis on both counts and is allowed, while one to the east always counts as
                // crowded.
                if (other.getBlock() instanceof SlotMachineBlock
                        && (side.getAxis() != facing.getAxis()
                                || side.getAxis() != other.getValue(FACING).getAxis())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // UPDATE_ALL updates neighbours and clients. Each cell below receives its expected part
        // through updateShape and is kept.
        level.setBlock(pos.above(), state.setValue(HALF, SlotMachinePart.UPPER), Block.UPDATE_ALL);
        // Both cells copy FACING from the lower state, so the whole column agrees.
        level.setBlock(pos.above(2), state.setValue(HALF, SlotMachinePart.TOP), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos otherPos, BlockState other, RandomSource random) {
        SlotMachinePart part = state.getValue(HALF);
        // Only vertical neighbours are checked here; a cell keeps itself only while the expected
        // neighbour is present, and adopts that neighbour's FACING so a rotation stays uniform
        // across the column.
        if (direction.getAxis() == Direction.Axis.Y) {
            // A null expected part means no cell is required on that side, so the update falls
            // through to the checks below.
            SlotMachinePart expected = direction == Direction.UP ? part.above() : part.below();
            if (expected != null) {
                // Example: breaking the lower cell sends UPPER a DOWN update with air, so UPPER
                // turns to air, which in turn clears TOP.
                return other.is(this) && other.getValue(HALF) == expected
                        ? state.setValue(FACING, other.getValue(FACING))
                        : Blocks.AIR.defaultBlockState();
            }
        }
        // A lower cell that loses its support becomes air, which then clears the cells above
        // through the same vertical check.
        if (part == SlotMachinePart.LOWER && direction == Direction.DOWN && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    /**
     * Schedules a tick for every loaded cell of the column that is still part
     * of this machine.
     */
    private void checkColumnLater(Level level, BlockPos pos, BlockState state) {
        BlockPos lower = pos.below(state.getValue(HALF).ordinal());
        for (int i = 0; i < 3; i++) {
            if (level.hasChunkAt(lower.above(i)) && level.getBlockState(lower.above(i)).is(this)) {
                level.scheduleTick(lower.above(i), this, 1);
            }
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        // Check the column on the next tick once all of its cells are in place.
        if (moved && !level.isClientSide() && !oldState.is(this)) {
            // Each moved cell schedules its own tick, so tick runs once per cell of the column.
            level.scheduleTick(pos, this, 1);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Every part resolves the same lower position, so all cells judge the same column.
        BlockPos lower = pos.below(state.getValue(HALF).ordinal());
        // A column reaching into an unloaded chunk is neither repaired nor torn down.
        if (!level.hasChunkAt(lower) || !level.hasChunkAt(lower.above(2))) {
            return;
        }
        BlockState lowerState = level.getBlockState(lower);
        BlockState upperState = level.getBlockState(lower.above());
        // Only LOWER and UPPER are required here; a missing TOP is handled further down by the
        // UPPER cell's tick.
        boolean validColumn = lowerState.is(this) && lowerState.getValue(HALF) == SlotMachinePart.LOWER
                && upperState.is(this) && upperState.getValue(HALF) == SlotMachinePart.UPPER;
        if (!validColumn) {
            // Remove from top to bottom.
            for (int i = 2; i >= 0; i--) {
                BlockPos p = lower.above(i);
                if (level.getBlockState(p).is(this)) {
                    if (i == 0) {
                        // Only the lower cell drops the machine.
                        level.destroyBlock(p, true);
                    } else {
                        // removeBlock drops nothing, so only the lower cell's destroyBlock
                        // produces drops.
                        level.removeBlock(p, false);
                    }
                }
            }
            return;
        }

        // In a valid column the lower cell resyncs its block entity after the move, and the top
        // cell does nothing.
        if (state.getValue(HALF) == SlotMachinePart.LOWER) {
            if (level.getBlockEntity(pos) instanceof SlotMachineBlockEntity machine) {
                machine.sync(level);
            }
            return;
        }
        if (state.getValue(HALF) != SlotMachinePart.UPPER) {
            return;
        }

        BlockPos topPos = pos.above();
        BlockState top = level.getBlockState(topPos);
        // Only the UPPER cell looks after the top; an existing top cell needs nothing.
        if (top.is(this)) {
            return;
        }
        // Restore a missing top cell where possible; otherwise break the
        // whole machine.
        if (!level.isOutsideBuildHeight(topPos) && top.canBeReplaced()) {
            level.setBlock(topPos, state.setValue(HALF, SlotMachinePart.TOP), Block.UPDATE_ALL);
        } else {
            // Destroying the lower cell with drops then clears this UPPER cell through
            // updateShape.
            level.destroyBlock(pos.below(), true);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        SlotMachinePart part = state.getValue(HALF);
        // onBroken runs on the lower block entity whichever cell is broken, and only on the
        // server.
        if (!level.isClientSide()
                && level.getBlockEntity(pos.below(part.ordinal())) instanceof SlotMachineBlockEntity machine) {
            machine.onBroken();
        }

        // In creative mode suppress item drops, but still remove the complete
        // tower instead of leaving sibling cells behind.
        if (!level.isClientSide() && player.isCreative() && part != SlotMachinePart.LOWER) {
            // For a non-lower cell broken in creative, the lower cell is cleared with
            // UPDATE_SUPPRESS_DROPS so it drops nothing, and the level event carries the lower
            // state's id for that position.
            BlockPos lower = pos.below(part.ordinal());
            BlockState lowerState = level.getBlockState(lower);
            if (lowerState.is(this) && lowerState.getValue(HALF) == SlotMachinePart.LOWER) {
                level.setBlock(lower, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                level.levelEvent(player, 2001, lower, Block.getId(lowerState));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Example: an UPPER cell facing east reads SELECTION[1][3], i.e. SELECTION_UPPER after
        // three quarter turns.
        return SELECTION[state.getValue(HALF).ordinal()][state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return COLLISION[state.getValue(HALF).ordinal()][state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Any cell opens the lower cell's block entity as the menu, server side only; SUCCESS is
        // returned on both sides, so the click is consumed even when no menu opens.
        if (!level.isClientSide()
                && level.getBlockEntity(pos.below(state.getValue(HALF).ordinal())) instanceof SlotMachineBlockEntity machine) {
            if (machine.isSpinning()) {
                // The menu cannot be opened while the reels are spinning.
                if (player instanceof ServerPlayer server) {
                    server.sendOverlayMessage(Component.translatable(
                            "message.roulettecasino.slot_machine.busy"));
                }
            } else {
                player.openMenu(machine);
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower cell has a block entity, which is why other methods look it up at
        // pos.below(part ordinal).
        return state.getValue(HALF) == SlotMachinePart.LOWER
                ? new SlotMachineBlockEntity(pos, state)
                : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Server-only ticker for the lower cell; the type check makes the cast to
        // SlotMachineBlockEntity valid.
        if (state.getValue(HALF) == SlotMachinePart.LOWER
                && !level.isClientSide()
                && type == RouletteMod.SLOT_ENTITY) {
            return (l, p, s, be) -> SlotMachineBlockEntity.tick(l, p, (SlotMachineBlockEntity) be);
        }
        return null;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it amounts to for the current facing.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The croupier hand goes to CasinoSettings for the clicked position; other items get the
        // default handling.
        if (stack.is(CroupierHandItem.ITEM)) {
            return CasinoSettings.interact(player, level, pos);
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player,
            BlockGetter level, BlockPos pos) {
        // Zero progress means mining never breaks the block; creative players bypass the breakable
        // setting.
        return player.isCreative() || CasinoSettings.breakable(player.level())
                ? super.getDestroyProgress(state, player, level, pos) : 0.0F;
    }

    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos,
            Explosion explosion, BiConsumer<ItemStack, BlockPos> drops) {
        // When machines are not breakable, the explosion leaves this cell in place and adds no
        // drops.
        if (CasinoSettings.breakable(level)) {
            super.onExplosionHit(state, level, pos, explosion, drops);
        }
    }

}
