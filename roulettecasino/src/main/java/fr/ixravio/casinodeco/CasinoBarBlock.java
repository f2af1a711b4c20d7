/*
 * A counter-style decorative block that must stand on a block whose top center can support it, and
 * that records for each horizontal side whether the neighbor there is also a bar, so adjacent
 * pieces join up. The side flags are set on placement and refreshed whenever a horizontal neighbor
 * changes, and losing support below turns the block into air. Rotation and mirroring are handed to
 * Connections, and the wooden flag picks the fire values.
 */
package fr.ixravio.casinodeco;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CasinoBarBlock extends Block {
    /**
     * When true, the fire methods return the wood panel odds; otherwise both return 0.
     */
    private final boolean wooden;

    public CasinoBarBlock(BlockBehaviour.Properties properties, boolean wooden) {
        super(properties.noOcclusion().isViewBlocking((state, level, pos, bounds) -> false));
        this.wooden = wooden;
        // All four sides start unjoined; placement sets them from the real neighbors.
        registerDefaultState(stateDefinition.any().setValue(Connections.NORTH, false).setValue(Connections.EAST, false).setValue(Connections.SOUTH, false).setValue(Connections.WEST, false));
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // An empty occlusion shape keeps faces of adjacent blocks from being culled behind this
        // partial model.
        return Shapes.empty();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(Connections.NORTH, Connections.EAST, Connections.SOUTH, Connections.WEST);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return Block.canSupportCenter(level, pos.below(), Direction.UP);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        if (!canSurvive(state, context.getLevel(), context.getClickedPos())) {
            // Returning null cancels the placement when the block below cannot support the center.
            return null;
        }
        // Each side is set from its neighbor, e.g. a bar only to the east gives EAST true and the
        // other three false.
        for (Direction side : Connections.SIDES) {
            state = state.setValue(Connections.of(side), joins(context.getLevel().getBlockState(context.getClickedPos().relative(side))));
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // Only a change below can remove support, so survival is checked just for DOWN.
        if (direction == Direction.DOWN && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        // Vertical updates leave the side flags unchanged.
        return direction.getAxis().isHorizontal() ? state.setValue(Connections.of(direction), joins(neighbor)) : state;
    }

    private static boolean joins(BlockState neighbor) {
        // Matches any CasinoBarBlock, so wooden and non-wooden bars join each other.
        return neighbor.getBlock() instanceof CasinoBarBlock;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return Connections.rotate(state, rotation);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return Connections.mirror(state, mirror);
    }

    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return wooden ? CasinoWoodPanelBlock.IGNITE_ODDS : 0;
    }

    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return wooden ? CasinoWoodPanelBlock.BURN_ODDS : 0;
    }
}
