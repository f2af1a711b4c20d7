/*
 * Keeps per-level saved state: the set of lit speaker positions as packed longs, the game time at
 * which the shared playlist started (epoch, -1 while idle) and the shuffle seed. Speakers call
 * enable or disable as they light or go dark. The first enable into an empty set stamps the
 * current game time and a fresh random seed, and removing the last position resets epoch to -1.
 * Every change calls setDirty so the level saves it, and pruneLoaded removes entries whose block
 * is gone or switched off.
 */
package fr.ixravio.casinosound;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * One pooled clock for all lit speakers on a server level. The first speaker to light starts the
 * playlist; the last one to go dark resets it.
 */
public final class CasinoStation extends SavedData {
    /**
     * Missing fields fall back to an idle clock (-1), seed 0 and no speakers; the set is written
     * out as a list copy.
     */
    static final Codec<CasinoStation> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.optionalFieldOf("epoch", -1L).forGetter(station -> station.epoch),
            Codec.LONG.optionalFieldOf("seed", 0L).forGetter(station -> station.seed),
            Codec.LONG.listOf().optionalFieldOf("speakers", List.of())
                    .forGetter(station -> new ArrayList<>(station.speakers)))
            .apply(instance, (epoch, seed, speakers) -> new CasinoStation(epoch, seed, speakers)));
    /**
     * computeIfAbsent falls back to the no-argument constructor when the level has nothing saved
     * yet.
     */
    private static final SavedDataType<CasinoStation> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("casinosound", "station"),
            CasinoStation::new,
            CODEC,
            DataFixTypes.LEVEL);

    private final Set<Long> speakers = new HashSet<>();
    private long epoch = -1L;
    private long seed;

    public CasinoStation() {}

    private CasinoStation(long epoch, long seed, List<Long> speakers) {
        this.epoch = epoch;
        this.seed = seed;
        this.speakers.addAll(speakers);
    }

    public static CasinoStation get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public long epoch() { return epoch; }
    public long seed() { return seed; }

    public void enable(BlockPos pos, ServerLevel level) {
        enable(pos, level.getGameTime(), () -> level.getRandom().nextLong());
    }

    void enable(BlockPos pos, long gameTime, LongSupplier randomSeed) {
        // Restarts the clock when no speaker is recorded or the epoch is unset. The seed supplier
        // is only called here, so a clock that is already running keeps its seed, and repeat calls
        // for a recorded position change nothing.
        if (speakers.isEmpty() || epoch < 0L) {
            epoch = gameTime;
            seed = randomSeed.getAsLong();
            setDirty();
        }
        if (speakers.add(pos.asLong())) setDirty();
    }

    public void disable(BlockPos pos) {
        if (speakers.remove(pos.asLong())) {
            // The seed is left as it is; the next restart replaces it.
            if (speakers.isEmpty()) epoch = -1L;
            setDirty();
        }
    }

    /** Drops records of speakers in loaded chunks that are gone or switched off. */
    public void pruneLoaded(ServerLevel level) {
        boolean changed = speakers.removeIf(packed -> {
            BlockPos pos = BlockPos.of(packed);
            // Positions in unloaded chunks are kept, because their block cannot be checked without
            // loading the chunk.
            if (!level.hasChunkAt(pos)) return false;
            BlockState state = level.getBlockState(pos);
            return !state.is(CasinoSoundMod.SPEAKER) || !state.getValue(SpeakerBlock.ON);
        });
        if (changed) {
            if (speakers.isEmpty()) epoch = -1L;
            setDirty();
        }
    }
}
