// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: health, equipment, hands and dismounting.
package net.minecraft.world.entity;

import java.util.EnumMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    public record SwingDescription(InteractionHand hand, SwingAnimation animation, int duration) {}

    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health = 20.0F;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(ValueInput input) {}
    @Override protected void addAdditionalSaveData(ValueOutput output) {}
    /**
     * Applies no armor, invulnerability or damage cooldown, and health reaching zero starts no
     * death, unlike the game's hurtServer.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || amount <= 0) return false;
        health = Math.max(0, health - amount);
        return true;
    }

    public float getHealth() { return health; }
    /**
     * Stores any value, while the game clamps health between zero and the maximum health.
     */
    public void setHealth(float health) { this.health = health; }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    // Leaving a vehicle puts the rider where the vehicle says.
    @Override public void removeVehicle() {
        Entity old = getVehicle();
        super.removeVehicle();
        if (old != null) {
            Vec3 at = old.getDismountLocationForPassenger(this);
            setPos(at.x, at.y, at.z);
        }
    }
}
