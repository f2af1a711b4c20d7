package fr.ixravio.casinodeco;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Glassware that stacks: placing the same item on it adds one more piece, up to four in one block.
 * Index n of the geometry holds the boxes for n + 1 pieces.
 */
public class CasinoStackedDecorBlock extends CasinoDecorBlock {
    public static final int MAX = 4;
    public static final IntegerProperty COUNT = IntegerProperty.create("count", 1, MAX);
    private final VoxelShape[][] shapes;
    private final MapCodec<CasinoStackedDecorBlock> codec;

    public CasinoStackedDecorBlock(Properties properties, double[][][] boxes) {
        super(properties, boxes[0], false);
        this.codec = simpleCodec(p -> new CasinoStackedDecorBlock(p, boxes));
        shapes = new VoxelShape[boxes.length][];
        for (int i = 0; i < boxes.length; i++) shapes[i] = DecorShapes.byFacing(boxes[i]);
        registerDefaultState(defaultBlockState().setValue(COUNT, 1));
    }

    @Override
    protected MapCodec<CasinoStackedDecorBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, COUNT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState existing = context.getLevel().getBlockState(context.getClickedPos());
        // Placed into itself: one more piece, keeping the facing.
        if (existing.is(this)) return existing.setValue(COUNT, Math.min(MAX, existing.getValue(COUNT) + 1));
        return super.getStateForPlacement(context);
    }

    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // The same item, not sneaking, adds to the stack until it is full.
        return !context.isSecondaryUseActive() && context.getItemInHand().is(asItem())
                && state.getValue(COUNT) < MAX || super.canBeReplaced(state, context);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes[state.getValue(COUNT) - 1][DecorShapes.index(state.getValue(FACING))];
    }
}
