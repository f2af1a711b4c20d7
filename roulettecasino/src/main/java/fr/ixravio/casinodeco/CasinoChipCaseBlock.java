/*
 * Describes a single decorative case block that faces the placing player, needs a floor block
 * whose top centre can hold it, and toggles between two states when used with an empty hand. The
 * OPEN property chooses which of two per-facing shape tables getShape reads. Placement and
 * neighbour updates both go through canSurvive, so the block is refused, or turned to air,
 * whenever the floor below stops supporting it. Toggling happens on the server only, which then
 * sends the new state, the sound and the game event to clients.
 */
package fr.ixravio.casinodeco;

/**
 * The chip case: one block with a facing, resting on a sturdy floor. Using it opens or
 * closes it.
 */
public final class CasinoChipCaseBlock extends net.minecraft.world.level.block.HorizontalDirectionalBlock {
    /**
     * Codec built from the properties constructor; codec() returns it as this block type's
     * serialized form.
     */
    public static final com.mojang.serialization.MapCodec<CasinoChipCaseBlock> CODEC = simpleCodec(CasinoChipCaseBlock::new);
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty OPEN =
        net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN;

    /**
     * Shape tables indexed by DecorShapes.index of the facing; geometry entry 0 is used while
     * closed and entry 1 while open.
     */
    private static final net.minecraft.world.phys.shapes.VoxelShape[] CLOSED =
        DecorShapes.byFacing(CasinoDecorGeometry.CHIP_CASE[0]);
    private static final net.minecraft.world.phys.shapes.VoxelShape[] OPENED =
        DecorShapes.byFacing(CasinoDecorGeometry.CHIP_CASE[1]);

    public CasinoChipCaseBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        // Every new state starts closed and facing south; getStateForPlacement then replaces the
        // facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, net.minecraft.core.Direction.SOUTH)
            .setValue(OPEN, false));
    }

    @Override
    protected com.mojang.serialization.MapCodec<CasinoChipCaseBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(
        net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block,
            net.minecraft.world.level.block.state.BlockState> b) {
        b.add(FACING, OPEN);
    }

    @Override
    public net.minecraft.world.level.block.state.BlockState getStateForPlacement(
        net.minecraft.world.item.context.BlockPlaceContext c) {
        // The facing is the opposite of the player's look direction, so a player looking north
        // places a case whose front points south, toward them.
        var s = defaultBlockState()
            .setValue(FACING, c.getHorizontalDirection().getOpposite());
        // Returning null refuses the placement, so the case cannot be put down without a
        // supporting floor.
        return canSurvive(s, c.getLevel(), c.getClickedPos()) ? s : null;
    }

    @Override
    protected boolean canSurvive(net.minecraft.world.level.block.state.BlockState state,
                                 net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        // Only the centre of the top face of the block below must be able to hold the case.
        return net.minecraft.world.level.block.Block.canSupportCenter(level, pos.below(),
            net.minecraft.core.Direction.UP);
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState updateShape(
        net.minecraft.world.level.block.state.BlockState state,
        net.minecraft.world.level.LevelReader level, net.minecraft.world.level.ScheduledTickAccess t,
        net.minecraft.core.BlockPos pos, net.minecraft.core.Direction d, net.minecraft.core.BlockPos fromPos,
        net.minecraft.world.level.block.state.BlockState neighbor, net.minecraft.util.RandomSource r) {
        // Only changes from below are checked: if the floor is mined, the state becomes air and
        // the case vanishes, while changes on other sides keep it.
        return d == net.minecraft.core.Direction.DOWN && !canSurvive(state, level, pos)
            ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(
        net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
        net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
        net.minecraft.world.phys.BlockHitResult hit) {
        // The server alone flips OPEN; the client still returns SUCCESS so the hand swings.
        if (!level.isClientSide()) {
            boolean open = !state.getValue(OPEN);
            level.setBlock(pos, state.setValue(OPEN, open), net.minecraft.world.level.block.Block.UPDATE_ALL);
            // A null player sends the sound to all nearby players, the user included.
            level.playSound(null, pos,
                open ? net.minecraft.sounds.SoundEvents.CHEST_OPEN : net.minecraft.sounds.SoundEvents.CHEST_CLOSE,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.55f, 1.2f);
            // Emits an open or close game event at the case so vibration listeners can react.
            level.gameEvent(player,
                open ? net.minecraft.world.level.gameevent.GameEvent.BLOCK_OPEN : net.minecraft.world.level.gameevent.GameEvent.BLOCK_CLOSE,
                pos);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(
        net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level,
        net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        // OPEN selects the table, then the facing's index selects the shape.
        return (state.getValue(OPEN) ? OPENED : CLOSED)[DecorShapes.index(state.getValue(FACING))];
    }
}
