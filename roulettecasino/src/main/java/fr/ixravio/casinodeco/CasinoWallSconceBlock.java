/*
 * Hangs on a wall through CasinoDecorBlock's wall rules and adds a waterlogged flag that placement
 * sets from the water at the position. Client animation turns each flame point with the facing and
 * hands it to CasinoChandelierBlock.candle, which reports smoke, flame and crackle to a sink that
 * this block backs with particles and a candle sound.
 */
package fr.ixravio.casinodeco;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A two-candle sconce on a wall; under water it gives no light and no flame. */
public final class CasinoWallSconceBlock extends CasinoDecorBlock {
    /**
     * A static codec fits here because the properties are the only constructor input.
     */
    public static final MapCodec<CasinoWallSconceBlock> CODEC = simpleCodec(CasinoWallSconceBlock::new);
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public CasinoWallSconceBlock(Properties properties) {
        // true makes this a wall piece, so it faces out from the clicked face and needs a sturdy
        // wall behind it.
        super(properties, CasinoDecorGeometry.CHANDELIER_WALL_SCONCE, true);
        registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<CasinoWallSconceBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be listed again because this override replaces the parent's definition, and
        // every base method reads FACING.
        builder.add(FACING, WATERLOGGED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A null result from the base, such as a click on a top face or a missing wall, is passed
        // through and cancels placement.
        BlockState state = super.getStateForPlacement(context);
        return state == null ? null
                : state.setValue(WATERLOGGED, context.getLevel().isWaterAt(context.getClickedPos()));
    }

    /** The candle flames of a sconce, each point turned with the sconce's facing. */
    public static void animate(BlockState state, BlockPos pos, RandomSource random, CasinoChandelierBlock.FlameSink sink) {
        if (state.getValue(WATERLOGGED)) return;
        // Quarter turns from the south-drawn geometry to this sconce's facing.
        int turns = DecorShapes.index(state.getValue(FACING));
        for (double[] point : CasinoDecorGeometry.SCONCE_FLAMES) {
            double[] p = DecorShapes.turnPoint(point, turns);
            // Points are in pixels, so a point at x 8 lands at pos.getX() + 0.5.
            CasinoChandelierBlock.candle(pos.getX() + p[0] / 16.0, pos.getY() + p[1] / 16.0, pos.getZ() + p[2] / 16.0,
                    CasinoChandelierBlock.CRACKLE_CHANCE, random, sink);
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Runs on the client only; playLocalSound with false plays the crackle without a distance
        // delay.
        animate(state, pos, random, new CasinoChandelierBlock.FlameSink() {
            @Override public void smoke(double x, double y, double z) { level.addParticle(ParticleTypes.SMOKE, x, y, z, 0, 0, 0); }
            @Override public void flame(double x, double y, double z) { level.addParticle(ParticleTypes.SMALL_FLAME, x, y, z, 0, 0, 0); }
            @Override public void crackle(double x, double y, double z, float volume, float pitch) {
                level.playLocalSound(x, y, z, SoundEvents.CANDLE_AMBIENT, SoundSource.BLOCKS, volume, pitch, false);
            }
        });
    }
}
