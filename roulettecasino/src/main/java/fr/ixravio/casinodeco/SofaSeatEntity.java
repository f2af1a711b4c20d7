/*
 * Acts as an invisible, gravity-free seat that holds one player on a casino sofa. It is never
 * written to disk, refuses damage and holds itself still. Each server tick it drops dead, removed
 * or cross-dimension riders, and it discards itself once it is empty or the block at its position
 * is no longer a sofa. Dismounting searches for a safe spot around the seat, starting from the
 * direction it faces.
 */
package fr.ixravio.casinodeco;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class SofaSeatEntity extends Entity {
	public SofaSeatEntity(EntityType<? extends SofaSeatEntity> type, Level level) {
		super(type, level);
		setNoGravity(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}

	@Override
	public boolean shouldBeSaved() {
		// All three save paths return false, which keeps seats out of chunk data and out of a
		// rider's saved vehicle, so seats are not restored on load.
		return false;
	}

	@Override
	public boolean save(ValueOutput output) {
		return false;
	}

	@Override
	public boolean saveAsPassenger(ValueOutput output) {
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Damage is refused so the seat cannot be broken out from under its rider.
		return false;
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		// Accepts players only, and only while the seat is empty, so there is one rider at most.
		return passenger instanceof Player && !isVehicle();
	}

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		// A zero offset puts the rider at the seat entity's own origin.
		return Vec3.ZERO;
	}

	@Override
	public void tick() {
		super.tick();
		setDeltaMovement(Vec3.ZERO);
		if (level().isClientSide()) return;
		// The passenger list is copied because stopRiding changes it during the loop.
		for (Entity passenger : List.copyOf(getPassengers()))
			if (passenger.isRemoved() || !passenger.isAlive() || passenger.level() != level())
				passenger.stopRiding();
		if (!isVehicle() || !(level().getBlockState(blockPosition()).getBlock() instanceof CasinoSofaBlock)) {
			ejectPassengers();
			discard();
		}
	}

	@Override
	protected void removePassenger(Entity passenger) {
		super.removePassenger(passenger);
		// The get-up sound plays on the server when a rider leaves a live seat and is skipped once
		// the seat itself has been removed.
		if (!level().isClientSide() && !isRemoved())
			playSound(SoundEvents.CUSHION_GET_UP, 0.7F, 1.0F);
	}

	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		BlockPos pos = blockPosition();
		Direction facing = Direction.fromYRot(getYRot());
		// Tries the front first, then the two sides and then the back, each at seat level, one
		// block above and one below. The first safe spot inside the world border wins; otherwise
		// the rider is placed 1.5 blocks above the seat's block.
		for (Direction side : new Direction[]{facing, facing.getClockWise(), facing.getCounterClockWise(), facing.getOpposite()}) {
			BlockPos candidate = pos.relative(side);
			for (int dy : new int[]{0, 1, -1}) {
				BlockPos target = candidate.offset(0, dy, 0);
				Vec3 dismount = DismountHelper.findSafeDismountLocation(passenger.getType(), level(), target, true);
				if (dismount != null && level().getWorldBorder().isWithinBounds(target)) return dismount;
			}
		}
		return new Vec3(getX(), pos.getY() + 1.5, getZ());
	}
}
