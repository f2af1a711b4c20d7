/*
 * Defines a 4 by 3 poker table block whose twelve parts share one footprint object, which maps
 * parts to world positions, finds the anchor from any part and supplies collision boxes. Only the
 * anchor part gets a block entity and a server-side ticker, and openGame passes the player to that
 * entity.
 */
package fr.ixravio.casino;

import com.mojang.serialization.MapCodec;

import java.util.List;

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
 * Poker table spanning 4 x 3 blocks; only the anchor part holds the block
 * entity.
 */
public final class PokerTableBlock extends CardTableBlock {
    public static final MapCodec<PokerTableBlock> CODEC = simpleCodec(PokerTableBlock::new);
    public static final int COLUMNS = 4;
    public static final int ROWS = 3;
    /**
     * Equals COLUMNS * ROWS (4 * 3), but is written as a literal, so it must be kept in step by
     * hand.
     */
    public static final int PARTS = 12;
    /** The part that holds the block entity. */
    public static final int ANCHOR_COLUMN = 1;
    public static final int ANCHOR_ROW = 1;
    /**
     * Equals ANCHOR_ROW * COLUMNS + ANCHOR_COLUMN (1 * 4 + 1); no code ties these constants
     * together.
     */
    public static final int ANCHOR_PART = 5;

    private static final CardTableFootprint LAYOUT =
            new CardTableFootprint(COLUMNS, ROWS, ANCHOR_PART, PokerTableGeometry.BOXES);

    /**
     * Taken from the shared layout so the block state property and the footprint agree on the part
     * range.
     */
    public static final IntegerProperty PART = LAYOUT.property;

    public PokerTableBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<PokerTableBlock> codec() {
        return CODEC;
    }

    @Override
    protected CardTableFootprint footprint() {
        return LAYOUT;
    }

    public static BlockPos partPos(BlockPos base, Direction facing, int part) {
        return LAYOUT.partPos(base, facing, part);
    }

    public static BlockPos anchorOf(BlockPos pos, BlockState state) {
        return LAYOUT.anchorOf(pos, state);
    }

    static List<int[]> cellBoxes(int part, int turns) {
        return LAYOUT.cellBoxes(part, turns);
    }

    @Override
    protected void openGame(BlockEntity blockEntity, ServerPlayer player) {
        // The pattern match does nothing when the entity is null or of another type.
        if (blockEntity instanceof PokerTableBlockEntity table) {
            table.use(player);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every part except the anchor gets no block entity; anchorOf leads from any part back to
        // the one that has it.
        return state.getValue(PART) == ANCHOR_PART ? new PokerTableBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The type check is what makes the cast in the returned lambda hold, and client worlds get
        // no ticker.
        if (state.getValue(PART) != ANCHOR_PART || level.isClientSide()
                || type != RouletteMod.POKER_ENTITY) {
            return null;
        }
        return (world, entityPos, entityState, entity) ->
                PokerTableBlockEntity.tick(world, entityPos, (PokerTableBlockEntity) entity);
    }
}
