// Stand-in for Minecraft's net.minecraft.world.entity.Entity: position, rotation, motion, removal, riding and saving.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }
    private static int nextId;

    private final EntityType<?> type;
    private Level level;
    private int id = ++nextId;
    protected UUID uuid;
    private double x, y, z;
    private float yRot, xRot;
    public float yRotO, xRotO; // rotation of the previous tick
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean noGravity, shiftKeyDown;
    protected boolean onGround;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    /**
     * The game's level increments this and stores the previous rotation just before calling tick;
     * in this stub, Entity.tick does both itself.
     */
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = level == null ? UUID.randomUUID() : new UUID(level.getRandom().nextLong(), level.getRandom().nextLong());
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(ValueInput input);
    protected abstract void addAdditionalSaveData(ValueOutput output);
    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    /**
     * There are no custom names in this stub, whereas the game's getName returns an entity's
     * custom name when it has one.
     */
    public Component getName() { return Component.translatable(type.descriptionId()); }

    // ---- position and motion
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean onGround() { return onGround; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isSpectator() { return false; }
    protected float getEyeHeight() { return type.getDimensions().height() * 0.85F; }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    public AABB getBoundingBox() {
        EntityDimensions d = type.getDimensions();
        double w = d.width() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + d.height(), z + w);
    }
    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    // ---- life
    public void tick() { tickCount++; yRotO = yRot; xRotO = xRot; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        ejectPassengers();
        stopRiding();
    }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Plays even for entities the game would keep silent, since this stub has no silent flag.
        if (level != null) level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
    }
    protected net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- saving: only what the entity itself writes
    public boolean shouldBeSaved() { return !isRemoved() && !isPassenger(); }
    /**
     * Writes only the subclass data; the game also writes the type id, position, motion, rotation
     * and UUID, and still saves entities unloaded with their chunk.
     */
    public boolean save(ValueOutput output) {
        if (!shouldBeSaved()) return false;
        addAdditionalSaveData(output);
        return true;
    }
    public boolean saveAsPassenger(ValueOutput output) {
        if (isRemoved()) return false;
        addAdditionalSaveData(output);
        return true;
    }
    /**
     * Restores no position, rotation, motion or UUID, all of which the game's load reads before
     * readAdditionalSaveData.
     */
    public void load(ValueInput input) { readAdditionalSaveData(input); }

    // ---- riding
    public boolean startRiding(Entity vehicle) {
        if (vehicle == this || vehicle == this.vehicle || vehicle.isRemoved() || isRemoved()) return false;
        for (Entity v = vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (!vehicle.canAddPassenger(this)) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }
    public void stopRiding() { removeVehicle(); }
    public void removeVehicle() {
        if (vehicle == null) return;
        Entity old = vehicle;
        vehicle = null;
        old.removePassenger(this);
    }
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public void ejectPassengers() { for (Entity p : List.copyOf(passengers)) p.stopRiding(); }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    protected void addPassenger(Entity passenger) { passengers.add(passenger); }
    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0, dimensions.height(), 0);
    }
    public void positionRider(Entity passenger) {
        if (!passengers.contains(passenger)) return;
        Vec3 at = getPassengerAttachmentPoint(passenger, type.getDimensions(), 1.0F);
        passenger.setPos(x + at.x, y + at.y, z + at.z);
    }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(x, getBoundingBox().maxY, z); }
    public void rideTick() { setDeltaMovement(Vec3.ZERO); tick(); if (vehicle != null) vehicle.positionRider(this); }
}
