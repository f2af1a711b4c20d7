/*
 * A wood panel block that keeps four 0..3 properties, one per horizontal side, each holding the
 * trim band of the block beside it. Bands come from CasinoFloorsAndWalls.band. read fills all four
 * sides at placement and on a tick; updateShape changes only the side facing a changed neighbour.
 */
package fr.ixravio.casinodeco;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Vertical dark-oak pilaster: each horizontal side records the trim band of the neighbouring block. */
public final class CasinoPilasterBlock extends CasinoWoodPanelBlock {
    /**
     * The 0..3 range matches the band values 0 to 3.
     */
    public static final IntegerProperty NORTH = IntegerProperty.create("north", 0, 3);
    public static final IntegerProperty EAST = IntegerProperty.create("east", 0, 3);
    public static final IntegerProperty SOUTH = IntegerProperty.create("south", 0, 3);
    public static final IntegerProperty WEST = IntegerProperty.create("west", 0, 3);

    public CasinoPilasterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Until a neighbour is read, every side shows no trim.
        registerDefaultState(stateDefinition.any().setValue(NORTH, 0).setValue(EAST, 0)
                .setValue(SOUTH, 0).setValue(WEST, 0));
    }

    /**
     * Callers pass only horizontal directions: read loops over the horizontal plane and
     * updateShape checks the axis first, so the exception is never reached from them.
     */
    private static IntegerProperty side(Direction direction) {
        return switch (direction) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> throw new IllegalArgumentException("a horizontal direction is required");
        };
    }

    /**
     * Rebinds state once per side; with a baseboard to the north and a cornice to the east, it
     * yields north=1, east=2, south=0, west=0.
     */
    private static BlockState read(BlockState state, LevelReader level, BlockPos pos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            state = state.setValue(side(direction),
                    CasinoFloorsAndWalls.band(level.getBlockState(pos.relative(direction)).getBlock()));
        }
        return state;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Reads all four neighbours at the clicked position, so the pilaster shows matching trim
        // from the start.
        return read(defaultBlockState(), context.getLevel(), context.getClickedPos());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // Only the side facing the changed neighbour is rewritten; an update from above or below
        // leaves the state as it is.
        return direction.getAxis().isHorizontal()
                ? state.setValue(side(direction), CasinoFloorsAndWalls.band(neighbour.getBlock())) : state;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // setValue returns the same state object when a value does not change, so the identity
        // check below holds only when some side really differs.
        BlockState updated = read(state, level, pos);
        if (updated != state) {
            // UPDATE_ALL updates neighbours and sends the change to clients.
            level.setBlock(pos, updated, Block.UPDATE_ALL);
        }
    }
}
