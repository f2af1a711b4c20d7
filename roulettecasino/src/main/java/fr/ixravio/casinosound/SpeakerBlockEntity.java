/*
 * Holds one speaker's copy of the station's epoch and seed, so clients can read the shared clock
 * from block entity data. On the server, refreshClock reconciles the station with this speaker's
 * ON state, copies the clock and sends a block update. Refreshes run on the first tick after
 * loading, after a click, and every 100 ticks while the speaker is lit. On the client, loaded
 * instances are tracked in a static identity set exposed through clientLoaded.
 */
package fr.ixravio.casinosound;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class SpeakerBlockEntity extends BlockEntity {
    private long epoch = -1L;
    private long seed;
    /**
     * Starts as true so that a newly placed or loaded speaker reconciles with the station on its
     * first server tick.
     */
    private boolean clockRefreshPending = true;
    /**
     * Identity-based, so instances are tracked by object rather than by equals; on the client,
     * entries join in clearRemoved and leave in setRemoved.
     */
    private static final Set<SpeakerBlockEntity> CLIENT_LOADED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    public static Set<SpeakerBlockEntity> clientLoaded() { return CLIENT_LOADED; }

    public SpeakerBlockEntity(BlockPos pos, BlockState state) {
        super(CasinoSoundMod.SPEAKER_ENTITY, pos, state);
    }

    public long epoch() { return epoch; }
    public long seed() { return seed; }
    public boolean enabled() { return !isRemoved() && getBlockState().is(CasinoSoundMod.SPEAKER) && getBlockState().getValue(SpeakerBlock.ON); }

    public void requestClockRefresh() { clockRefreshPending = true; }

    @Override public void clearRemoved() {
        super.clearRemoved();
        // On the server, loading or re-adding schedules a refresh for the next tick instead of
        // running one during the load.
        if (level instanceof ServerLevel) requestClockRefresh();
        else if (level != null && level.isClientSide()) CLIENT_LOADED.add(this);
    }

    @Override public void setRemoved() {
        super.setRemoved();
        if (level != null && level.isClientSide()) CLIENT_LOADED.remove(this);
    }

    public void refreshClock() {
        if (!(level instanceof ServerLevel server)) return;
        clockRefreshPending = false;
        CasinoStation station = CasinoStation.get(server);
        // enable on an already recorded position only restarts the clock if the station is idle;
        // disable drops the position if it was recorded as lit.
        if (enabled()) station.enable(worldPosition, server);
        else station.disable(worldPosition);
        epoch = station.epoch();
        seed = station.seed();
        setChanged();
        // Old and new state are the same, so only the block entity data is resent, carrying epoch
        // and seed through getUpdatePacket.
        server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    public static void serverTick(ServerLevel level, SpeakerBlockEntity speaker) {
        // Periodic refresh, staggered by position.
        if (speaker.clockRefreshPending
                || speaker.enabled() && Math.floorMod(level.getGameTime() + speaker.worldPosition.asLong(), 100) == 0) {
            speaker.refreshClock();
        }
    }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        epoch = input.getLongOr("epoch", -1L);
        seed = input.getLongOr("seed", 0L);
    }

    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // On the server the fields are overwritten with the station's current clock before
        // writing, so saves and client updates carry it even between refreshes.
        if (level instanceof ServerLevel server) {
            CasinoStation station = CasinoStation.get(server);
            epoch = station.epoch();
            seed = station.seed();
        }
        output.putLong("epoch", epoch);
        output.putLong("seed", seed);
    }

    /**
     * The client sync data is the full saved data, so epoch and seed also reach the client when a
     * chunk loads.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) { return saveWithoutMetadata(lookup); }
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Unregisters before removal, so the station resets when the last lit speaker is broken.
        if (level instanceof ServerLevel server) CasinoStation.get(server).disable(worldPosition);
        super.preRemoveSideEffects(pos, state);
    }
}
