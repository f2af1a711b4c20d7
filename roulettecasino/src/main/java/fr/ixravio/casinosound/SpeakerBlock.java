/*
 * Defines the speaker as a block that mounts on a floor, wall or ceiling, turns to one of four
 * horizontal directions and carries an on/off property. Its outline shapes are built once, in the
 * static block, for all twelve face and facing pairs. A right-click on the server flips ON,
 * registers or unregisters the position with the level's station and stores the new state. It then
 * has the block entity copy the station clock and push it to clients. Only the server gets a
 * ticker, which keeps each block entity's clock in step.
 */
package fr.ixravio.casinosound;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SpeakerBlock extends FaceAttachedHorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<SpeakerBlock> CODEC = simpleCodec(SpeakerBlock::new);
    public static final BooleanProperty ON = BooleanProperty.create("on");
    /**
     * Indexed first by face (0 floor, 1 wall, 2 ceiling), then by the facing's 2D data value.
     */
    private static final VoxelShape[][] SHAPES = new VoxelShape[3][4];

    static {
        VoxelShape cabinet = Block.box(2, 2, 3, 14, 14, 13);
        // Each face's unrotated shape, in sixteenths of a block; these serve as the shapes for
        // facing value 0.
        VoxelShape[] faces = {
                Shapes.or(cabinet, Block.box(3, 0, 4, 13, 2, 12)),   // floor stand
                Shapes.or(cabinet, Block.box(5.5, 5, 0, 10.5, 11, 3.5)), // wall bracket
                Shapes.or(cabinet, Block.box(5, 14, 5, 11, 16, 10)), // ceiling hanger
        };
        for (int face = 0; face < 3; face++) {
            for (int facing = 0; facing < 4; facing++) {
                VoxelShape shape = faces[face];
                // Rotates the shape a quarter turn about the vertical axis once per facing step.
                // Example: the wall bracket's x 5.5–10.5, z 0–3.5 becomes x 12.5–16, z 5.5–10.5
                // after one turn.
                for (int turn = 0; turn < facing; turn++) {
                    // A one-element array lets the lambda replace the accumulated union.
                    VoxelShape[] rotated = {Shapes.empty()};
                    shape.forAllBoxes((x1, y1, z1, x2, y2, z2) -> rotated[0] =
                            Shapes.or(rotated[0], Shapes.box(1 - z2, y1, x1, 1 - z1, y2, x2)));
                    shape = rotated[0];
                }
                // optimize merges the boxes once here, so getShape returns a ready-made shape.
                SHAPES[face][facing] = shape.optimize();
            }
        }
    }

    public SpeakerBlock(BlockBehaviour.Properties props) {
        super(props);
        // Defaults to a floor-mounted, south-facing, switched-off speaker.
        registerDefaultState(stateDefinition.any()
                .setValue(FACE, AttachFace.FLOOR)
                .setValue(FACING, Direction.SOUTH)
                .setValue(ON, false));
    }

    @Override
    protected MapCodec<SpeakerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE, FACING, ON);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // Floor and ceiling speakers are turned opposite to the placing player's horizontal
        // direction, so they face the player. Wall speakers keep the facing chosen by the parent
        // placement. A null state, meaning placement is refused, passes through unchanged.
        if (state != null && state.getValue(FACE) != AttachFace.WALL) {
            state = state.setValue(FACING, context.getHorizontalDirection().getOpposite());
        }
        return state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int face = switch (state.getValue(FACE)) {
            case FLOOR -> 0;
            case WALL -> 1;
            case CEILING -> 2;
        };
        // get2DDataValue yields 0 to 3, which matches the second index of SHAPES.
        return SHAPES[face][state.getValue(FACING).get2DDataValue()];
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpeakerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker; checking the type ensures the cast inside the lambda only meets
        // speaker entities.
        return !level.isClientSide() && type == CasinoSoundMod.SPEAKER_ENTITY
                ? (world, pos, blockState, entity) -> SpeakerBlockEntity.serverTick((ServerLevel) world, (SpeakerBlockEntity) entity)
                : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel server) {
            // The station is updated before the new state is stored. refreshClock then reads ON
            // from the stored state, so its own enable or disable agrees with the click.
            boolean on = !state.getValue(ON);
            CasinoStation station = CasinoStation.get(server);
            if (on) station.enable(pos, server); else station.disable(pos);
            level.setBlock(pos, state.setValue(ON, on), Block.UPDATE_ALL);
            // Copies the epoch and seed from the station at once and sends them to clients,
            // without waiting for the periodic refresh.
            if (level.getBlockEntity(pos) instanceof SpeakerBlockEntity speaker) speaker.refreshClock();
            // With a null player the click is played to everyone nearby, including the user; the
            // pitch is higher when switching on.
            level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.22f, on ? 1.1f : 0.8f);
        }
        // Returned on both sides; only the server changes any state.
        return InteractionResult.SUCCESS;
    }
}
