/*
 * A baccarat table that spans five columns by three rows of blocks. Only the anchor part, the
 * centre of the middle row, holds the game's block entity and ticker. The other parts share one
 * footprint that maps part numbers to world positions and back. Using any part opens the game on
 * that block entity.
 */
package fr.ixravio.casino;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The baccarat cabinet: a multi-block table whose anchor part holds the game's block entity.
 */
public final class BaccaratTableBlock extends CardTableBlock {
    public static final MapCodec<BaccaratTableBlock> CODEC = simpleCodec(BaccaratTableBlock::new);
    public static final int COLUMNS = 5;
    public static final int ROWS = 3;
    public static final int PARTS = COLUMNS * ROWS;
    public static final int ANCHOR_COLUMN = 2;
    public static final int ANCHOR_ROW = 1;
    /**
     * Parts are numbered row by row, so the anchor is 2 + 1 * 5 = 7, the middle of fifteen parts.
     */
    public static final int ANCHOR_PART = ANCHOR_COLUMN + ANCHOR_ROW * COLUMNS;

    /**
     * Sized by COLUMNS and ROWS, so that ANCHOR_PART and PARTS describe this footprint.
     */
    private static final CardTableFootprint LAYOUT = new CardTableFootprint(
        COLUMNS, ROWS, ANCHOR_PART, BaccaratTableGeometry.BOXES);

    /**
     * The property is taken from the footprint, so its range of part values matches PARTS.
     */
    public static final IntegerProperty PART = LAYOUT.property;

    public BaccaratTableBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected MapCodec<BaccaratTableBlock> codec() {
        return CODEC;
    }

    @Override protected CardTableFootprint footprint() { return LAYOUT; }

    public static BlockPos partPos(BlockPos anchor, Direction facing, int part) {
        return LAYOUT.partPos(anchor, facing, part);
    }

    public static BlockPos anchorOf(BlockPos pos, BlockState state) {
        return LAYOUT.anchorOf(pos, state);
    }
    @Override protected void openGame(BlockEntity entity, ServerPlayer player) {
        // Only a BlackjackTableBlockEntity is opened; any other entity, or none, is ignored.
        if (entity instanceof BlackjackTableBlockEntity table) table.use(player);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Non-anchor parts get no block entity, so the game state lives only at part 7.
        return state.getValue(PART) == ANCHOR_PART ? new BlackjackTableBlockEntity(pos, state) : null;
    }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only on the server, at the anchor, for the baccarat entity type;
        // that type check is what lets the lambda cast the entity.
        return state.getValue(PART) == ANCHOR_PART && !level.isClientSide() && type == RouletteMod.BACCARAT_ENTITY
            ? (world, pos, blockState, entity) -> BlackjackTableBlockEntity.tick(world, pos, (BlackjackTableBlockEntity) entity)
            : null;
    }
}
