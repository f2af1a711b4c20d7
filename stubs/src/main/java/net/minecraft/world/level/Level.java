// Stand-in for Minecraft's net.minecraft.world.level.Level: a plain world of chunks holding block states,
// block entities and entities, with block updates as the mod's blocks rely on; sounds and particles are recorded.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

public abstract class Level implements LevelReader, ScheduledTickAccess {
    // What the level heard or showed, kept for checks (host-internal).
    public record Sound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public record Particle(ParticleOptions type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {}
    public record Event(Entity source, Object event, BlockPos pos, int data) {}
    public final List<Sound> sounds = new ArrayList<>();
    public final List<Particle> particles = new ArrayList<>();
    public final List<Event> gameEvents = new ArrayList<>();
    public final List<BlockPos> blockUpdates = new ArrayList<>(); // positions sent to clients (sendBlockUpdated / blockChanged)

    private final boolean clientSide;
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final WorldBorder border = new WorldBorder();
    protected final RandomSource random = RandomSource.create();
    protected long gameTime;

    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.parse("minecraft:overworld"));
    private final ResourceKey<Level> dimension;

    protected Level(boolean clientSide) { this(clientSide, OVERWORLD); }
    protected Level(boolean clientSide, ResourceKey<Level> dimension) { this.clientSide = clientSide; this.dimension = dimension; }

    public boolean isClientSide() { return clientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public MinecraftServer getServer() { return null; }
    public long getGameTime() { return gameTime; }
    public RandomSource getRandom() { return random; }
    @Override public WorldBorder getWorldBorder() { return border; }
    /**
     * Always the default flags, so no experimental feature is ever enabled here.
     */
    public FeatureFlagSet enabledFeatures() { return FeatureFlags.DEFAULT_FLAGS; }

    // ---- chunks and blocks
    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xffffffffL), k -> new LevelChunk(this, x, z));
    }
    private LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override public BlockState getBlockState(BlockPos pos) {
        // A chunk that has not been made yet reads as air and is not created; Minecraft would load
        // or generate it.
        LevelChunk chunk = chunks.get(((long) (pos.getX() >> 4) << 32) | ((pos.getZ() >> 4) & 0xffffffffL));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }
    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(((long) (pos.getX() >> 4) << 32) | ((pos.getZ() >> 4) & 0xffffffffL));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }
    // Free when the state has no collision or no living entity stands in its block (items and seats do not block building).
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        if (state.getCollisionShape(this, pos).isEmpty()) return true;
        // Every living entity that is not removed is tested against the whole block cell.
        // Minecraft instead tests entities that block building against the state's collision
        // shape.
        AABB cell = new AABB(pos);
        for (Entity e : entities)
            if (!e.isRemoved() && e instanceof net.minecraft.world.entity.LivingEntity && e.getBoundingBox().intersects(cell)) return false;
        return true;
    }
    public boolean isWaterAt(BlockPos pos) { return getBlockState(pos).is(Blocks.WATER); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    // Flags as the mod passes them: 1 neighbours, 2 clients, 16 known shape (no shape updates), 32 no drops, 64 moved by piston.
    private boolean setBlock(BlockPos at, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(at)) return false;
        BlockPos pos = new BlockPos(at.getX(), at.getY(), at.getZ());
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        LevelChunk chunk = getChunkAt(pos);
        boolean blockChanged = old.getBlock() != state.getBlock(), moved = (flags & 64) != 0;
        BlockEntity oldBe = chunk.getBlockEntity(pos);
        if (oldBe != null && (blockChanged || !(state.getBlock() instanceof EntityBlock))) {
            if (!clientSide) oldBe.preRemoveSideEffects(pos, old);
            chunk.removeBlockEntity(pos);
            oldBe.setRemoved();
        }
        chunk.setBlockState(pos, state);
        if (blockChanged && this instanceof ServerLevel server && ((flags & 1) != 0 || moved))
            old.affectNeighborsAfterRemoval(server, pos, moved);
        if (getBlockState(pos) != state) return true; // the removal already replaced it
        if (!clientSide) state.onPlace(this, pos, old, moved);
        if (getBlockState(pos) == state && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity be = chunk.getBlockEntity(pos);
            if (be == null) {
                be = entityBlock.newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else be.setBlockState(state);
        }
        if ((flags & 2) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & 1) != 0) updateNeighborsAt(pos, old.getBlock());
        if ((flags & 16) == 0 && recursionLeft > 0) {
            int f = flags & ~(1 | 32);
            for (Direction dir : Direction.values()) {
                BlockPos np = pos.relative(dir);
                BlockState neighbour = getBlockState(np);
                BlockState updated = neighbour.updateShape(this, this, np, dir.getOpposite(), pos, getBlockState(pos), random);
                if (updated == neighbour) continue;
                if (updated.isAir()) { if (!clientSide) destroyBlock(np, (flags & 32) == 0, null, recursionLeft - 1); }
                else setBlock(np, updated, f & ~32, recursionLeft - 1);
            }
        }
        return true;
    }

    // Adds or replaces the block entity at its own position.
    private void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        LevelChunk chunk = getChunkAt(pos);
        BlockEntity old = chunk.getBlockEntity(pos);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        chunk.putBlockEntity(pos, be);
    }

    private void updateNeighborsAt(BlockPos pos, Block source) {
        // Neighbours are told in Direction.values() order: down, up, north, south, west, east.
        // Minecraft uses west, east, down, up, north, south.
        for (Direction dir : Direction.values()) {
            BlockPos np = pos.relative(dir);
            getBlockState(np).handleNeighborChanged(this, np, source, null, false);
        }
    }

    public boolean removeBlock(BlockPos pos, boolean moved) {
        // Always leaves air, whereas Minecraft's removeBlock leaves the fluid's own block, so a
        // waterlogged block turns to water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (moved ? 64 : 0));
    }
    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null, 512); }
    private boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (!clientSide) levelEvent(null, 2001, pos, Block.getId(state));
        if (drop && this instanceof ServerLevel server)
            for (ItemStack stack : Block.getDrops(state, server, pos, getBlockEntity(pos))) Block.popResource(this, pos, stack);
        // Always leaves air and records no block-destroy game event; Minecraft leaves the fluid's
        // block and emits that event.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3, recursionLeft);
    }

    /**
     * Only records the position; nothing is sent anywhere.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) { blockUpdates.add(pos); }
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) {} // only the server level runs block ticks

    // ---- entities
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }
    public List<? extends Player> players() {
        List<Player> list = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.isRemoved()) list.add(p);
        return list;
    }
    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity e : List.copyOf(entities))
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box)) found.add(type.cast(e));
        return found;
    }

    // ---- sounds, particles, events (recorded)
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new Sound(except instanceof Player p ? p : null, x, y, z, sound, source, volume, pitch));
    }
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        // Recorded on either side here, whereas Minecraft's Level ignores local sounds unless it
        // is the client level.
        sounds.add(new Sound(null, x, y, z, sound, source, volume, pitch));
    }
    public void addParticle(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
        // Recorded on either side, whereas Minecraft draws particles only on the client and a
        // server level ignores this call.
        particles.add(new Particle(type, x, y, z, 1, dx, dy, dz, 0));
    }
    public void gameEvent(Entity source, GameEvent event, BlockPos pos) { gameEvents.add(new Event(source, event, pos, 0)); }
    public void levelEvent(Entity source, int type, BlockPos pos, int data) { gameEvents.add(new Event(source, type, pos, data)); }
}
