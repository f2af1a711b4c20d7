// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped stack that falls, lands on blocks,
// and goes into the inventory of a player who touches it (only its target, if it has one) once its delay is over.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay, age;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        item = stack;
        setDeltaMovement(level.getRandom().nextDouble() * 0.2 - 0.1, 0.2, level.getRandom().nextDouble() * 0.2 - 0.1);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public UUID getTarget() { return target; }
    public void setTarget(UUID target) { this.target = target; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    /**
     * Moves with no collision, block friction, water or merging with nearby stacks; any non-air
     * block below counts as ground.
     */
    @Override public void tick() {
        super.tick();
        if (item.isEmpty()) { discard(); return; }
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        Vec3 v = getDeltaMovement();
        double dy = isNoGravity() ? v.y : v.y - 0.04;
        double nx = getX() + v.x, ny = getY() + dy, nz = getZ() + v.z;
        BlockPos below = new BlockPos((int) Math.floor(nx), (int) Math.floor(ny), (int) Math.floor(nz));
        onGround = dy <= 0 && !level().getBlockState(below).isAir();
        if (onGround) { ny = below.getY() + 1; dy = 0; }
        setPos(nx, ny, nz);
        double friction = onGround ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(v.x * friction, dy * 0.98, v.z * friction);
        if (!level().isClientSide() && ++age >= 6000) discard();
    }

    /**
     * Unlike the game, plays no pickup animation and awards no statistic.
     */
    public void playerTouch(Player player) {
        if (level().isClientSide() || isRemoved() || pickupDelay > 0) return;
        if (target != null && !target.equals(player.getUUID())) return;
        if (player.getInventory().add(item) && item.isEmpty()) discard();
    }

    @Override protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(ValueInput input) {}
    @Override protected void addAdditionalSaveData(ValueOutput output) {}
    /**
     * Any hit removes the item here, whereas the game takes health from it and skips some damage
     * types.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { discard(); return true; }
}
