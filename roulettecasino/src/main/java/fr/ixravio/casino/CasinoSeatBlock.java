/*
 * Defines a seat block that faces one of four horizontal directions and comes in two variants, a
 * stool or a chair, chosen by a constructor flag. The constructor builds four rotated collision
 * shapes and four rotated outline shapes once, and lookups index them by the facing's 2D data
 * value. The block needs full support under the centre of the block below. It can only be placed
 * where the space above has no collision, and it turns to air when its support below goes. Using
 * it spawns a CasinoSeatEntity at seat height and mounts the player; removing the block ejects and
 * discards any seat entity at its position.
 */
package fr.ixravio.casino;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CasinoSeatBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    private final boolean stool;
    /**
     * Collision shapes indexed by Direction.get2DDataValue, so index 0 is SOUTH, the default
     * facing, and holds the unrotated layout.
     */
    private final VoxelShape[] shapes = new VoxelShape[4];
    /**
     * Selection outlines, one box per facing, indexed the same way as shapes.
     */
    private final VoxelShape[] outlines = new VoxelShape[4];

    public CasinoSeatBlock(BlockBehaviour.Properties properties, boolean stool) {
        super(properties);
        this.stool = stool;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
        // Boxes in pixel units (a block is 16) as minX, minY, minZ, maxX, maxY, maxZ, the order
        // box() takes; one chair box reaches y 23, above the block's own top.
        double[][] raw = stool
                ? new double[][]{
                        {3.5, 9.85, 3.5, 12.5, 12.0, 12.5},
                        {6.0, 0.8, 6.0, 10.0, 9.85, 10.0},
                        {3.5, 0.0, 3.5, 12.5, 0.8, 12.5}
                }
                : new double[][]{
                        {2.0, 7.5, 3.0, 14.0, 10.0, 14.0},
                        {2.0, 10.0, 2.0, 14.0, 23.0, 4.0},
                        {1.5, 10.0, 4.0, 3.0, 13.0, 13.0},
                        {13.0, 10.0, 4.0, 14.5, 13.0, 13.0},
                        {2.0, 0.0, 3.0, 4.0, 7.5, 5.0},
                        {12.0, 0.0, 3.0, 14.0, 7.5, 5.0},
                        {2.0, 0.0, 11.0, 4.0, 7.5, 13.0},
                        {12.0, 0.0, 11.0, 14.0, 7.5, 13.0}
                };
        // Each turn applies one more quarter turn about the block centre to every box's x/z
        // footprint; y values are left as they are.
        for (int turn = 0; turn < 4; turn++) {
            VoxelShape shape = Shapes.empty();
            for (double[] s : raw) {
                double x0 = s[0];
                double z0 = s[2];
                double x1 = s[3];
                double z1 = s[5];
                for (int r = 0; r < turn; r++) {
                    // A quarter turn maps x to 16 - z and z to x, and the new minimum comes from
                    // the old maximum so min stays below max. Example: the chair box x 2..14, z
                    // 2..4 becomes x 12..14, z 2..14 after one turn and x 2..14, z 12..14 after
                    // two.
                    double nx0 = 16.0 - z1;
                    double nx1 = 16.0 - z0;
                    z0 = x0;
                    z1 = x1;
                    x0 = nx0;
                    x1 = nx1;
                }
                shape = Shapes.or(shape, box(x0, s[1], z0, x1, s[4], z1));
            }
            shapes[turn] = shape;
            // The chair outline is not symmetric in z (1.5..14), so it needs the same rotation;
            // the stool's 2.94..13.06 square comes out the same every turn.
            double x0 = stool ? 2.94 : 1.5;
            double z0 = stool ? 2.94 : 1.5;
            double x1 = stool ? 13.06 : 14.5;
            double z1 = stool ? 13.06 : 14.0;
            for (int r = 0; r < turn; r++) {
                double nx0 = 16.0 - z1;
                double nx1 = 16.0 - z0;
                z0 = x0;
                z1 = x1;
                x0 = nx0;
                x1 = nx1;
            }
            // The chair outline is 23.6 pixels tall, so it covers the box that reaches above the
            // block.
            outlines[turn] = box(x0, 0.0, z0, x1, stool ? 12.0 : 23.6, z1);
        }
    }

    /**
     * Height in blocks above the block's base where the seat entity is placed: 12/16 = 0.75 for
     * the stool and 10/16 = 0.625 for the chair, matching the top faces of the raw boxes at y 12
     * and y 10.
     */
    public double seatHeight() {
        return (stool ? 12 : 10) / 16.0;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Requires the block below to give full support at the centre of its top face.
        return Block.canSupportCenter(level, pos.below(), Direction.UP);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // For both variants, placement is refused when the block above is outside build height or
        // has any collision shape; returning null cancels the placement.
        if (context.getLevel().isOutsideBuildHeight(context.getClickedPos().above())
                || !context.getLevel().getBlockState(context.getClickedPos().above())
                        .getCollisionShape(context.getLevel(), context.getClickedPos().above()).isEmpty()) {
            return null;
        }
        // Faces opposite to the placer's horizontal direction, so the seat looks back toward the
        // player.
        BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        return canSurvive(state, context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // Only a change reported from below can remove the block; changes from the other sides
        // keep the state unchanged.
        return direction == Direction.DOWN && !canSurvive(state, level, pos)
                ? Blocks.AIR.defaultBlockState()
                : state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return outlines[state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes[state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the equivalent rotation for the current facing and reuses
        // rotate.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Sneaking, already riding, or spectating players pass, so other handling of the click can
        // go on.
        if (player.isSecondaryUseActive() || player.isPassenger() || player.isSpectator()) {
            return InteractionResult.PASS;
        }
        // The client only reports success; the server spawns the seat and mounts the player.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // The search box is widened by 0.1 and then filtered to entities whose block position is
        // exactly pos. An occupied seat stops the use, and empty leftover seats are discarded so
        // only the new one remains.
        for (CasinoSeatEntity seat : level.getEntitiesOfClass(CasinoSeatEntity.class, new AABB(pos).inflate(0.1))) {
            if (seat.blockPosition().equals(pos)) {
                if (seat.isVehicle()) {
                    return InteractionResult.CONSUME;
                }
                seat.discard();
            }
        }
        // Checked again at use time because a block can appear above after placement.
        if (!level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) {
            return InteractionResult.CONSUME;
        }

        CasinoSeatEntity seat = new CasinoSeatEntity(RouletteMod.SEAT_ENTITY, level);
        // Centred on the block horizontally and raised by seatHeight.
        seat.setPos(pos.getX() + 0.5, pos.getY() + seatHeight(), pos.getZ() + 0.5);
        seat.setYRot(state.getValue(FACING).toYRot());
        if (!level.addFreshEntity(seat)) {
            return InteractionResult.CONSUME;
        }
        // If mounting fails, the seat that was just added is discarded rather than left empty.
        if (!player.startRiding(seat)) {
            seat.discard();
            return InteractionResult.CONSUME;
        }
        // Turns the player to the seat's yaw, which comes from the block's facing.
        player.setYRot(seat.getYRot());
        level.playSound(null, pos, SoundEvents.CUSHION_SIT, SoundSource.BLOCKS, 0.7F, 1.0F);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // Same exact-position search as on use; riders are ejected before each seat is discarded,
        // and then the inherited removal logic runs.
        for (CasinoSeatEntity seat : level.getEntitiesOfClass(CasinoSeatEntity.class, new AABB(pos).inflate(0.1))) {
            if (seat.blockPosition().equals(pos)) {
                seat.ejectPassengers();
                seat.discard();
            }
        }
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }
}
