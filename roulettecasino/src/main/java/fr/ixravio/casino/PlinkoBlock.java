package fr.ixravio.casino;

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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A plinko board, three blocks wide and three high. Every block is one part of the grid; the middle
 * part is the anchor that carries the block entity.
 */
public final class PlinkoBlock extends Block implements EntityBlock {
    /** The direction the board faces. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Which position of the {@value #COLUMNS}x{@value #ROWS} grid this block is, counted row by row
     *  from the bottom. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);

    /**
     * PART's upper bound of 8 is written out, so it must stay PARTS - 1 if COLUMNS or ROWS change.
     * With 3x3, ANCHOR_PART = 9 / 2 = 4, which is column 1, row 1: the centre.
     */
    public static final int COLUMNS = 3;
    public static final int ROWS = 3;
    public static final int PARTS = COLUMNS * ROWS;
    /** The position carrying the block entity. */
    public static final int ANCHOR_PART = PARTS / 2;

    /** The part the placed block becomes. Placement fills in the other eight. */
    public static final int PLACED_PART = 1;

    /**
     * Indexed by [part][facing's 2D data value] over the four horizontal facings, and filled once
     * in the static block.
     */
    private static final VoxelShape[][] COLLISION = new VoxelShape[PARTS][4];
    private static final VoxelShape[][] OUTLINE = new VoxelShape[PARTS][4];

    static {
        // The outline is the whole board as one box: the bounds of every part's collision box, laid out
        // in the grid.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        // The maxima start at -MAX_VALUE rather than Double.MIN_VALUE, which is positive, so
        // negative coordinates still count.
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (int part = 0; part < PARTS; part++) {
            double[] box = PlinkoGeometry.BOXES[part];
            // Boxes are pixel bounds {minX, minY, minZ, maxX, maxY, maxZ} in the unturned frame.
            // Part k sits 16 * (k % 3) pixels along X and 16 * (k / 3) up. Z has no offset because
            // every part lies in one plane.
            minX = Math.min(minX, box[0] + 16 * (part % COLUMNS));
            maxX = Math.max(maxX, box[3] + 16 * (part % COLUMNS));
            minY = Math.min(minY, box[1] + 16 * (part / COLUMNS));
            maxY = Math.max(maxY, box[4] + 16 * (part / COLUMNS));
            minZ = Math.min(minZ, box[2]);
            maxZ = Math.max(maxZ, box[5]);
        }

        // f is the 2D data value, so f = 0 is SOUTH with no turn, and each further step adds one
        // quarter turn.
        for (int f = 0; f < 4; f++) {
            Direction facing = Direction.from2DDataValue(f);
            for (int part = 0; part < PARTS; part++) {
                // A position's own collision box, turned to the facing.
                COLLISION[part][f] = turned(PlinkoGeometry.BOXES[part], 0, 0, f);

                // The whole board as seen from this position: lowered by its row and shifted across to
                // its column, then turned as the parts turn.
                Direction across = facing.getCounterClockWise();
                int column = part % COLUMNS;
                int row = part / COLUMNS;
                // Subtracting 16 centres the board's X spread on the middle column. Column 0 then
                // shifts one block toward across, column 2 one block back, and column 1 not at
                // all. For example, part 5 (column 2, row 1) sees the board lowered 16 pixels and
                // shifted 16 against across.
                double stepX = (1 - column) * across.getStepX() * 16.0;
                double stepZ = (1 - column) * across.getStepZ() * 16.0;
                OUTLINE[part][f] = turned(new double[] {
                        minX - 16.0, minY - 16 * row, minZ,
                        maxX - 16.0, maxY - 16 * row, maxZ,
                }, stepX, stepZ, f);
            }
        }
    }

    /** Turns a box a quarter turn at a time about the block's centre, then shifts it horizontally. */
    private static VoxelShape turned(double[] box, double shiftX, double shiftZ, int rotations) {
        // Each quarter turn maps x to 16 - z and z to x, leaving Y untouched. For example, x
        // 2..14, z 6..10 becomes x 6..10, z 2..14. The shift is added after turning, so it is in
        // world axes.
        double minX = box[0], minZ = box[2], maxX = box[3], maxZ = box[5];
        for (int i = 0; i < rotations; i++) {
            double turnedMinX = 16.0 - maxZ;
            double turnedMaxX = 16.0 - minZ;
            minZ = minX;
            maxZ = maxX;
            minX = turnedMinX;
            maxX = turnedMaxX;
        }
        return Block.box(minX + shiftX, box[1], minZ + shiftZ, maxX + shiftX, box[4], maxZ + shiftZ);
    }

    public PlinkoBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is the anchor, facing south.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(PART, ANCHOR_PART));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /** A part's position: its column toward the board's left of the origin, its row above it. */
    public static BlockPos partPos(BlockPos origin, Direction facing, int part) {
        // Must stay the inverse of originOf: columns go toward facing's counter-clockwise side,
        // and originOf comes back clockwise. Part 7 is column 1, row 2: one block across and two
        // up.
        return origin.relative(facing.getCounterClockWise(), part % COLUMNS)
                .above(part / COLUMNS);
    }

    /** The position of part 0 of the board the given part belongs to. */
    public static BlockPos originOf(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        return pos.relative(state.getValue(FACING).getClockWise(), part % COLUMNS)
                .below(part / COLUMNS);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Parts 0 to COLUMNS - 1 are the bottom row.
        if (state.getValue(PART) >= COLUMNS) {
            // Only the bottom row needs ground; the rows above rest on it.
            return true;
        }
        // An unbreakable configured machine stays without ground.
        if (level instanceof Level tableLevel
                && !CasinoSettings.breakable(tableLevel)
                && CasinoMachine.at(tableLevel, pos) instanceof CasinoConfiguredMachine) {
            return true;
        }
        return Block.canSupportCenter(level, pos.below(), Direction.UP);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The board faces the player placing it.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockState state = defaultBlockState()
                .setValue(FACING, facing)
                .setValue(PART, PLACED_PART);

        Level level = context.getLevel();
        // The clicked position becomes PLACED_PART, the middle of the bottom row, so the origin is
        // one block clockwise of it.
        BlockPos origin = originOf(context.getClickedPos(), state);
        for (int part = 0; part < PARTS; part++) {
            BlockPos pos = partPos(origin, facing, part);
            // Placement is cancelled, and nothing is placed, if any of the nine positions is
            // outside the build height, unloaded, past the world border, not replaceable or
            // unsupported.
            if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)
                    || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.getBlockState(pos).canBeReplaced(context)) {
                return null;
            }
            // Only bottom-row parts are really checked here, since canSurvive passes every higher
            // part.
            if (!state.setValue(PART, part).canSurvive(level, pos)) return null;
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer,
                            ItemStack stack) {
        // Only the server fills in the other parts.
        if (level.isClientSide()) return;
        BlockPos origin = originOf(pos, state);
        Direction facing = state.getValue(FACING);
        // Fills in every other part of the board.
        for (int part = 0; part < PARTS; part++) {
            if (part != state.getValue(PART)) {
                // UPDATE_ALL notifies neighbours, which runs updateShape on the parts already
                // placed and so schedules their re-check.
                level.setBlock(partPos(origin, facing, part), state.setValue(PART, part), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Schedules the first check that the board is whole.
     */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState previous, boolean moving) {
        // Only runs when a different block was replaced, not on a state change of this block. The
        // one-tick delay lets setPlacedBy fill in the rest first; checking now would find the
        // board incomplete and tear it down.
        if (!level.isClientSide() && !previous.is(this)) {
            level.scheduleTick(pos, this, 1);
        }
    }

    /**
     * Any neighbour change re-checks the board on the next tick instead of changing the world here.
     */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                    Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // updateShape only returns this block's state, so the board-wide check and any removal
        // happen in the scheduled tick.
        ticks.scheduleTick(pos, this, 1);
        return state;
    }

    /** Whether every loaded part of the board is in place and can stay there. */
    private boolean valid(LevelReader level, BlockPos origin, Direction facing) {
        for (int part = 0; part < PARTS; part++) {
            BlockPos pos = partPos(origin, facing, part);
            // An unloaded part counts as in place, so a board across a chunk edge is not torn down
            // while part of it is unloaded.
            if (!level.hasChunkAt(pos)) continue;
            BlockState neighbor = level.getBlockState(pos);
            if (!neighbor.is(this) || neighbor.getValue(FACING) != facing
                    || neighbor.getValue(PART) != part) {
                return false;
            }
            // Called with the neighbour's state, so the bottom row still needs ground and the
            // unbreakable-machine exception still applies.
            if (!canSurvive(neighbor, level, pos)) return false;
        }
        return true;
    }

    /**
     * Removes the loaded parts of the board other than {@code except}. With {@code drop}, the anchor
     * is broken with its drops; every other part is removed without any.
     */
    private void removeParts(Level level, BlockPos origin, Direction facing, BlockPos except, boolean drop) {
        for (int part = 0; part < PARTS; part++) {
            BlockPos pos = partPos(origin, facing, part);
            // except is the part being broken, which the normal break removes itself. Blocks that
            // are not this board's matching part are left alone.
            if (pos.equals(except) || !level.hasChunkAt(pos)) continue;
            BlockState neighbor = level.getBlockState(pos);
            if (!neighbor.is(this) || neighbor.getValue(FACING) != facing
                    || neighbor.getValue(PART) != part) {
                continue;
            }
            // Only the anchor drops, so a torn-down board yields one set of drops however many
            // parts remain.
            if (part == ANCHOR_PART && drop) {
                level.destroyBlock(pos, true);
            } else {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * A board that is no longer whole comes down entirely; the anchor of a whole board syncs its block
     * entity.
     */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos origin = originOf(pos, state);
        Direction facing = state.getValue(FACING);
        if (!valid(level, origin, facing)) {
            // No exception and drops on, so the anchor drops if it is still in place.
            removeParts(level, origin, facing, null, true);
            return;
        }
        // Only the anchor carries the block entity.
        if (state.getValue(PART) == ANCHOR_PART
                && level.getBlockEntity(pos) instanceof PlinkoBlockEntity plinko) {
            plinko.sync(level);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Whether the board's anchor is still in place before the other parts go.
        BlockState anchor = level.getBlockState(partPos(originOf(pos, state), state.getValue(FACING), ANCHOR_PART));
        boolean anchorLeft = anchor.is(this)
                && anchor.getValue(PART) == ANCHOR_PART
                && anchor.getValue(FACING) == state.getValue(FACING);
        if (!level.isClientSide()) {
            // No drops here. The hit part's own harvest supplies them, as the anchor's when
            // anchorLeft holds.
            removeParts(level, originOf(pos, state), state.getValue(FACING), pos, false);
        }
        BlockState broken = super.playerWillDestroy(level, pos, state, player);
        // A whole board is harvested as its anchor, whichever part was hit.
        return anchorLeft ? broken.setValue(PART, ANCHOR_PART) : broken;
    }

    // The looked-at outline spans the whole board, while the collision stays this position's own box.
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return OUTLINE[state.getValue(PART)][state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return COLLISION[state.getValue(PART)][state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide()) {
            // The block entity lives on the anchor, so the interaction goes there whichever part was hit.
            BlockPos anchor = partPos(originOf(pos, state), state.getValue(FACING), ANCHOR_PART);
            if (level.getBlockEntity(anchor) instanceof PlinkoBlockEntity plinko) {
                if (plinko.isPlaying()) {
                    if (player instanceof ServerPlayer server) {
                        server.sendOverlayMessage(
                                Component.translatable("message.roulettecasino.plinko.busy"));
                    }
                } else {
                    player.openMenu(plinko);
                }
            }
        }
        // SUCCESS on both sides, even when the board is busy or the anchor has no block entity.
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every part other than the anchor has no block entity.
        return state.getValue(PART) == ANCHOR_PART ? new PlinkoBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Only the server-side anchor ticks, and the type check guards the cast below.
        if (level.isClientSide()) return null;
        if (state.getValue(PART) != ANCHOR_PART) return null;
        return type == RouletteMod.PLINKO_ENTITY
                ? (world, pos, blockState, entity) -> PlinkoBlockEntity.tick(world, pos, (PlinkoBlockEntity) entity)
                : null;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The facing is rotated first and the column moved afterwards. Mirror.NONE rotates by none
        // and returns the state unchanged. For example, part 3 (row 1, column 0) becomes 5, part 4
        // stays 4, and part 6 becomes 8.
        BlockState rotated = rotate(state, mirror.getRotation(state.getValue(FACING)));
        int part = state.getValue(PART);
        if (mirror == Mirror.NONE) return rotated;
        // A mirror moves every column to the other end of its own row; the rows keep their heights.
        return rotated.setValue(PART, (part / COLUMNS) * COLUMNS + (COLUMNS - 1 - part % COLUMNS));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // The croupier's hand opens the casino settings.
        if (stack.is(CroupierHandItem.ITEM)) return CasinoSettings.interact(player, level, pos);
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Unbreakable outside creative unless the casino settings allow breaking.
        if (!player.isCreative() && !CasinoSettings.breakable(player.level())) return 0.0f;
        return super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos,
                                  Explosion explosion,
                                  BiConsumer<ItemStack, BlockPos> drop) {
        // Without breakable settings, an explosion leaves the block in place and drops nothing.
        if (CasinoSettings.breakable(level)) {
            super.onExplosionHit(state, level, pos, explosion, drop);
        }
    }
}
