// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a 16x16 column of block states and block entities.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keyed by the full packed position, so a position outside this chunk's column is stored and read
 * as given, whereas Minecraft's chunk sections index a position only by its low bits within the
 * chunk.
 */
public class LevelChunk {
    private final Level level;
    public final int x, z;
    private final Map<Long, BlockState> states = new LinkedHashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, int x, int z) { this.level = level; this.x = x; this.z = z; }

    public Level getLevel() { return level; }
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }
    public List<BlockEntity> blockEntities() { return new ArrayList<>(blockEntities.values()); } // host-internal

    // Raw storage used by the level's setBlock (host-internal).
    public void setBlockState(BlockPos pos, BlockState state) {
        if (state.isAir()) states.remove(pos.asLong()); else states.put(pos.asLong(), state);
    }
    public void putBlockEntity(BlockPos pos, BlockEntity be) { blockEntities.put(pos.asLong(), be); }
    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos.asLong()); }

    public void findBlocks(Predicate<BlockState> filter, BiConsumer<BlockPos, BlockState> found) {
        for (Map.Entry<Long, BlockState> e : new ArrayList<>(states.entrySet()))
            if (filter.test(e.getValue())) found.accept(BlockPos.of(e.getKey()), e.getValue());
    }
}
