/*
 * Defines a 3 by 3 machine made of nine states of one block, told apart by PART (column = part %
 * 3, row = part / 3) under a shared FACING. Placing the block makes the clicked spot bottom-middle
 * part 1 after all nine spots are checked, and setPlacedBy fills in the other eight parts. Only
 * centre part 4 carries the block entity that ticks and opens the menu. Placement and neighbour
 * changes schedule a one-tick check that removes every matching part if any loaded part is wrong
 * or unsupported, with drops coming only from the centre. Breaking, explosions and the croupier
 * item defer to CasinoSettings.
 */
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FortuneWheelBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Grid index: 0 to 2 is the bottom row, 3 to 5 the middle row and 6 to 8 the top row. Columns
     * count from the origin toward FACING's counter-clockwise side.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);
    public static final int COLUMNS = 3;
    public static final int ROWS = 3;
    public static final int PARTS = COLUMNS * ROWS;
    /**
     * Centre part: the only part with a block entity, and the one whose removal drops the item.
     */
    public static final int ANCHOR_PART = 4;
    /**
     * Part given to the clicked position when placing: bottom row, middle column.
     */
    public static final int PLACED_PART = 1;

    /**
     * Shapes per part and per horizontal facing, indexed by the facing's 2D data value and filled
     * once in the static block.
     */
    private static final VoxelShape[][] COLLISION = new VoxelShape[PARTS][4];
    private static final VoxelShape[][] OUTLINE = new VoxelShape[PARTS][4];

    static {
        // Starts from far-out sentinels so the first part's box always replaces them.
        double minimumX = 1_000_000_000d;
        double minimumY = 1_000_000_000d;
        double minimumZ = 1_000_000_000d;
        double maximumX = -1_000_000_000d;
        double maximumY = -1_000_000_000d;
        double maximumZ = -1_000_000_000d;
        // Bounding box of the whole machine, in one frame where each part's box is shifted 16
        // units per column in X and 16 per row in Y.
        for (int part = 0; part < PARTS; part++) {
            double[] box = FortuneWheelGeometry.BOXES[part];
            minimumX = Math.min(minimumX, box[0] + 16 * (part % COLUMNS));
            maximumX = Math.max(maximumX, box[3] + 16 * (part % COLUMNS));
            minimumY = Math.min(minimumY, box[1] + 16 * (part / COLUMNS));
            maximumY = Math.max(maximumY, box[4] + 16 * (part / COLUMNS));
            minimumZ = Math.min(minimumZ, box[2]);
            maximumZ = Math.max(maximumZ, box[5]);
        }
        for (int turns = 0; turns < 4; turns++) {
            Direction facing = Direction.from2DDataValue(turns);
            for (int part = 0; part < PARTS; part++) {
                // Collision is each part's own box, only rotated for the facing.
                COLLISION[part][turns] = turned(
                        FortuneWheelGeometry.BOXES[part], 0, 0, turns
                );
                Direction left = facing.getCounterClockWise();
                int column = part % COLUMNS;
                int row = part / COLUMNS;
                // The outline is the whole-machine box, moved back 16 in X so column 1 lines up
                // with this block and lowered by this part's row. It is then rotated and slid by
                // (1 - column) blocks toward the facing's counter-clockwise side. Example: facing
                // south, counter-clockwise is east, so a column 0 part shifts +16 in X; every part
                // thus outlines the same full machine.
                double offsetX = (1 - column)
                        * left.getStepX() * 16.0;
                double offsetZ = (1 - column)
                        * left.getStepZ() * 16.0;
                OUTLINE[part][turns] = turned(
                        new double[] {
                            minimumX - 24.0 + 8.0,
                            minimumY - 16 * row,
                            minimumZ,
                            maximumX - 24.0 + 8.0,
                            maximumY - 16 * row,
                            maximumZ
                        }, offsetX, offsetZ, turns
                );
            }
        }
    }

    /**
     * Rotates a box's X and Z extents a quarter turn per step inside a 16-unit block, mapping (x,
     * z) to (16 - z, x), then offsets it and keeps Y. Example: x 0 to 4 and z 0 to 16 becomes x 0
     * to 16 and z 0 to 4 after one turn.
     */
    private static VoxelShape turned(
            double[] box, double x, double z, int turns
    ) {
        double minX = box[0];
        double minZ = box[2];
        double maxX = box[3];
        double maxZ = box[5];
        for (int turn = 0; turn < turns; turn++) {
            double nextMinX = 16.0 - maxZ;
            double nextMaxX = 16.0 - minZ;
            minZ = minX;
            maxZ = maxX;
            minX = nextMinX;
            maxX = nextMaxX;
        }
        // Block.box takes sixteenths of a block, so an offset of 16 is one whole block.
        return box(minX + x, box[1], minZ + z, maxX + x, box[4], maxZ + z);
    }

    public FortuneWheelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(PART, ANCHOR_PART));
    }

    @Override
    protected void createBlockStateDefinition(
            StateDefinition.Builder<Block, BlockState> builder
    ) {
        builder.add(new Property<?>[] {FACING, PART});
    }

    /**
     * Position of a part: from the origin (part 0), step column blocks counter-clockwise of
     * facing, then row blocks up.
     */
    public static BlockPos partPos(BlockPos origin, Direction facing, int part) {
        return origin.relative(facing.getCounterClockWise(), part % COLUMNS)
                .above(part / COLUMNS);
    }

    /**
     * Inverse of partPos: steps back clockwise by the column and down by the row. Example: part 5
     * (column 2, row 1) gives the block two steps clockwise and one below.
     */
    public static BlockPos originOf(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        return pos.relative(
                        state.getValue(FACING).getClockWise(), part % COLUMNS
                ).below(part / COLUMNS);
    }

    /**
     * The locked case needs a full Level, where CasinoSettings reports the machine unbreakable and
     * the position holds a CasinoConfiguredMachine. A plain LevelReader falls through to the
     * support check, which needs a sturdy upward centre face below.
     */
    @Override
    protected boolean canSurvive(
            BlockState state, LevelReader level, BlockPos pos
    ) {
        // Only the bottom row needs support; a locked configured machine also stays.
        return state.getValue(PART) >= COLUMNS
                || level instanceof Level world
                        && !CasinoSettings.breakable(world)
                        && CasinoMachine.at(world, pos)
                                instanceof CasinoConfiguredMachine
                || canSupportCenter(level, pos.below(), Direction.UP);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placing player. The clicked spot becomes part 1, so the machine is
        // centred on it and rises two blocks above.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockState state = defaultBlockState()
                .setValue(FACING, facing).setValue(PART, PLACED_PART);
        Level level = context.getLevel();
        BlockPos origin = originOf(context.getClickedPos(), state);
        // Each of the nine spots must be within build height, loaded, inside the world border,
        // replaceable, and able to hold its part. Any failure returns null, which cancels the
        // placement.
        for (int part = 0; part < PARTS; part++) {
            BlockPos position = partPos(origin, facing, part);
            if (level.isOutsideBuildHeight(position)
                    || !level.hasChunkAt(position)
                    || !level.getWorldBorder().isWithinBounds(position)
                    || !level.getBlockState(position).canBeReplaced(context)) {
                return null;
            }
            if (!state.setValue(PART, part).canSurvive(level, position)) {
                return null;
            }
        }
        return state;
    }

    @Override
    public void setPlacedBy(
            Level level, BlockPos pos, BlockState state,
            LivingEntity placer, ItemStack stack
    ) {
        // Only the server fills in the other eight parts; the clicked part was already placed.
        if (level.isClientSide()) {
            return;
        }
        BlockPos origin = originOf(pos, state);
        Direction facing = state.getValue(FACING);
        for (int part = 0; part < PARTS; part++) {
            if (part != state.getValue(PART)) {
                level.setBlock(
                        partPos(origin, facing, part),
                        state.setValue(PART, part), Block.UPDATE_ALL
                );
            }
        }
    }

    @Override
    protected void onPlace(
            BlockState state, Level level, BlockPos pos,
            BlockState old, boolean moved
    ) {
        // Only a fresh placement, not a state change of this same block, schedules a check one
        // tick later.
        if (!level.isClientSide() && !old.is(this)) {
            level.scheduleTick(pos, this, 1);
        }
    }

    @Override
    protected BlockState updateShape(
            BlockState state, LevelReader level, ScheduledTickAccess access,
            BlockPos pos, Direction direction, BlockPos neighborPos,
            BlockState neighborState, RandomSource random
    ) {
        // Any neighbour change is deferred to a scheduled tick instead of removing parts here,
        // where the level is only a reader.
        access.scheduleTick(pos, this, 1);
        return state;
    }

    /**
     * Parts in unloaded chunks are skipped, so a machine crossing a chunk edge is not removed
     * while part of it is unloaded.
     */
    private boolean valid(LevelReader level, BlockPos origin, Direction facing) {
        for (int part = 0; part < PARTS; part++) {
            BlockPos position = partPos(origin, facing, part);
            if (!level.hasChunkAt(position)) {
                continue;
            }
            BlockState current = level.getBlockState(position);
            if (!current.is(this) || current.getValue(FACING) != facing
                    || current.getValue(PART) != part
                    || !canSurvive(current, level, position)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes only blocks that still match the expected part and facing, leaving other blocks
     * alone; except skips the block the player is breaking. With spawnDrops, only the centre part
     * is destroyed with drops, so the machine drops once.
     */
    private void removeParts(
            Level level, BlockPos origin, Direction facing,
            BlockPos except, boolean spawnDrops
    ) {
        for (int part = 0; part < PARTS; part++) {
            BlockPos position = partPos(origin, facing, part);
            if (position.equals(except) || !level.hasChunkAt(position)) {
                continue;
            }
            BlockState current = level.getBlockState(position);
            if (current.is(this) && current.getValue(FACING) == facing
                    && current.getValue(PART) == part) {
                if (part == ANCHOR_PART && spawnDrops) {
                    level.destroyBlock(position, true);
                } else {
                    level.removeBlock(position, false);
                }
            }
        }
    }

    @Override
    protected void tick(
            BlockState state, ServerLevel level, BlockPos pos, RandomSource random
    ) {
        // Scheduled check: an incomplete machine is removed with centre drops, while an intact one
        // lets the centre block entity sync.
        BlockPos origin = originOf(pos, state);
        Direction facing = state.getValue(FACING);
        if (!valid(level, origin, facing)) {
            removeParts(level, origin, facing, null, true);
        } else if (state.getValue(PART) == ANCHOR_PART
                && level.getBlockEntity(pos) instanceof FortuneWheelBlockEntity wheel) {
            wheel.sync(level);
        }
    }

    @Override
    public BlockState playerWillDestroy(
            Level level, BlockPos pos, BlockState state, Player player
    ) {
        BlockState anchor = level.getBlockState(partPos(
                originOf(pos, state), state.getValue(FACING), ANCHOR_PART
        ));
        // whole is read before removeParts clears the centre. When the machine was intact, the
        // returned state carries the centre part, so the rest of the break proceeds as if the
        // centre was mined, whichever part was hit.
        boolean whole = anchor.is(this)
                && anchor.getValue(PART) == ANCHOR_PART
                && anchor.getValue(FACING) == state.getValue(FACING);
        if (!level.isClientSide()) {
            removeParts(
                    level, originOf(pos, state), state.getValue(FACING),
                    pos, false
            );
        }
        BlockState destroyed = super.playerWillDestroy(
                level, pos, state, player
        );
        return whole
                ? destroyed.setValue(PART, ANCHOR_PART) : destroyed;
    }

    @Override
    protected VoxelShape getShape(
            BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context
    ) {
        // Every part reports the whole-machine outline, while collision stays per part.
        return OUTLINE[state.getValue(PART)][
                state.getValue(FACING).get2DDataValue()
        ];
    }

    @Override
    protected VoxelShape getCollisionShape(
            BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context
    ) {
        return COLLISION[state.getValue(PART)][
                state.getValue(FACING).get2DDataValue()
        ];
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit
    ) {
        // Any part forwards to the centre block entity. A spinning wheel shows a busy message to a
        // server player; otherwise its menu opens. SUCCESS is returned on both sides, even when no
        // block entity is found.
        if (!level.isClientSide()) {
            BlockPos anchor = partPos(
                    originOf(pos, state), state.getValue(FACING), ANCHOR_PART
            );
            if (level.getBlockEntity(anchor) instanceof FortuneWheelBlockEntity wheel) {
                if (wheel.isSpinning()) {
                    if (player instanceof ServerPlayer server) {
                        server.sendOverlayMessage(Component.translatable(
                                "message.roulettecasino.fortune_wheel.busy"
                        ));
                    }
                } else {
                    player.openMenu(wheel);
                }
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == ANCHOR_PART
                ? new FortuneWheelBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type
    ) {
        // Ticks only on the server, only for the centre part and only for the wheel entity type.
        if (!level.isClientSide()
                && state.getValue(PART) == ANCHOR_PART
                && type == RouletteMod.WHEEL_ENTITY) {
            return (world, pos, current, entity) ->
                    FortuneWheelBlockEntity.tick(
                            world, pos, (FortuneWheelBlockEntity) entity
                    );
        }
        return null;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring turns FACING by the mirror's rotation and flips the column inside the part
        // index. Example: part 0 becomes 2, part 5 becomes 3, and part 4 stays 4.
        BlockState result = rotate(
                state, mirror.getRotation(state.getValue(FACING))
        );
        int part = state.getValue(PART);
        return mirror == Mirror.NONE
                ? result : result.setValue(
                        PART, part / COLUMNS * COLUMNS + COLUMNS - 1
                                - part % COLUMNS
                );
    }

    @Override
    protected InteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit
    ) {
        // The croupier hand item opens the settings interaction instead of normal item use.
        if (stack.is(CroupierHandItem.ITEM)) {
            return CasinoSettings.interact(player, level, pos);
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected float getDestroyProgress(
            BlockState state, Player player, BlockGetter level, BlockPos pos
    ) {
        // Returns 0, so mining never progresses, unless the player is in creative or the settings
        // allow breaking.
        return player.isCreative()
                || CasinoSettings.breakable(player.level())
                ? super.getDestroyProgress(state, player, level, pos) : 0;
    }

    @Override
    protected void onExplosionHit(
            BlockState state, ServerLevel level, BlockPos pos,
            Explosion explosion, BiConsumer<ItemStack, BlockPos> drops
    ) {
        // Explosions leave the block untouched unless breaking is allowed.
        if (CasinoSettings.breakable(level)) {
            super.onExplosionHit(state, level, pos, explosion, drops);
        }
    }
}
