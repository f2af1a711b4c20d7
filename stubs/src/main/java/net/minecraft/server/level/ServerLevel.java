// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: the server's world. Runs scheduled block ticks,
// entity ticks and block-entity tickers each tick, and keeps the dimension's saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    private record ScheduledTick(BlockPos pos, Block block, long due) {}
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final CompoundTag savedData = new CompoundTag(); // the level's saved data "on disk"
    private DimensionDataStorage dataStorage = new DimensionDataStorage(savedData);
    private final List<ScheduledTick> scheduled = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { // host-internal
        super(false, dimension);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    @SuppressWarnings("unchecked")
    @Override public List<ServerPlayer> players() { return (List<ServerPlayer>) super.players(); }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        particles.add(new Particle(type, x, y, z, count, dx, dy, dz, speed));
        return count;
    }

    // A block keeps at most one pending tick per position; a second request before it runs is ignored.
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos at = new BlockPos(pos.getX(), pos.getY(), pos.getZ());
        for (ScheduledTick t : scheduled) if (t.pos.equals(at) && t.block == block) return;
        scheduled.add(new ScheduledTick(at, block, gameTime + Math.max(delay, 0)));
    }

    // One game tick (host-internal): time, due block ticks, entities (riders after their vehicle), block-entity tickers.
    public void tick() {
        gameTime++;
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduled.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.due <= gameTime) { due.add(t); it.remove(); }
        }
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos);
            if (state.is(t.block)) state.tick(this, t.pos, random);
        }
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved() || e.isPassenger()) continue;
            e.tick();
            tickPassengers(e);
        }
        entities.removeIf(Entity::isRemoved);
        for (LevelChunk chunk : List.copyOf(chunks.values()))
            for (BlockEntity be : chunk.blockEntities()) tickBlockEntity(be);
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity rider : vehicle.getPassengers()) {
            if (rider.isRemoved() || rider.getVehicle() != vehicle) continue;
            rider.rideTick();
            tickPassengers(rider);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntity(BlockEntity be) {
        if (be.isRemoved() || getBlockEntity(be.getBlockPos()) != be) return;
        BlockState state = getBlockState(be.getBlockPos());
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker ticker = block.getTicker(this, state, be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    // Host-internal: an explosion as primed TNT makes one: each block within radius of (x, y, z) is hit (onExplosionHit),
    // then what they dropped falls where each was. By the game's default TNT drops whole, without decay.
    public void explode(double x, double y, double z, float radius) {
        Explosion explosion = new Explosion() {};
        List<ItemStack> drops = new ArrayList<>();
        List<BlockPos> at = new ArrayList<>();
        Vec3 centre = new Vec3(x, y, z);
        BlockPos origin = BlockPos.containing(centre);
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    if (Vec3.atCenterOf(pos).distanceTo(centre) > radius) continue;
                    getBlockState(pos).onExplosionHit(this, pos, explosion, (stack, from) -> { drops.add(stack); at.add(from); });
                }
        for (int i = 0; i < drops.size(); i++) Block.popResource(this, at.get(i), drops.get(i));
    }

    public void saveData() { dataStorage.save(); } // host-internal: writes dirty saved data to the level's disk tag
    public void reloadData() { dataStorage = new DimensionDataStorage(savedData); } // host-internal: as after a restart
    public List<LevelChunk> loadedChunks() { return new ArrayList<>(chunks.values()); } // host-internal

    // Host-internal: the chunk at pos is unloaded and loaded again, as around a restart: each block entity is saved
    // (saveWithoutMetadata), dropped without removal side effects, made anew by its block and loaded from what was saved;
    // then the chunk-load events fire, as for every chunk the game loads.
    public void reloadChunkAt(BlockPos pos) {
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        for (BlockEntity old : chunk.blockEntities()) {
            BlockPos at = old.getBlockPos();
            CompoundTag saved = old.saveWithoutMetadata(null);
            old.setRemoved();
            chunk.removeBlockEntity(at);
            BlockState state = getBlockState(at);
            if (!(state.getBlock() instanceof EntityBlock block)) continue;
            BlockEntity loaded = block.newBlockEntity(at, state);
            if (loaded == null) continue;
            loaded.setLevel(this);
            loaded.loadWithComponents(net.minecraft.world.level.storage.TagValueInput.create(
                    net.minecraft.util.ProblemReporter.DISCARDING, null, saved));
            chunk.putBlockEntity(at, loaded);
        }
        host.launch.GameHooks.chunkLoad(this, chunk, false);
    }
}
