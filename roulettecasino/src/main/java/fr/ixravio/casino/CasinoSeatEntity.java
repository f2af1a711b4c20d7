/*
 * Defines a gravity-free entity that CasinoSeatBlock spawns as the mount for one player. It is
 * never saved and ignores damage, so seats do not survive a reload. On the server, each tick it
 * drops riders that are removed, dead or in another level. It discards itself once it has no rider
 * or once the block at its position is no longer a CasinoSeatBlock. Dismounting looks for a safe
 * spot around the block, starting in front of the seat.
 */
package fr.ixravio.casino;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class CasinoSeatEntity extends Entity {
    public CasinoSeatEntity(EntityType<? extends CasinoSeatEntity> type, Level level) {
        super(type, level);
        // Without gravity it stays at the seat height CasinoSeatBlock gives it.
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
        // This method and the two save overrides below keep the entity out of saved data entirely,
        // including as part of a rider's data.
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
        // Returning false ignores every damage source.
        return false;
    }

    @Override
    protected boolean canAddPassenger(Entity entity) {
        // Only players may ride, and only one at a time.
        return entity instanceof Player && !isVehicle();
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity entity, EntityDimensions dimensions, float scale) {
        BlockState state = level().getBlockState(blockPosition());
        if (state.is(RouletteMod.CASINO_STOOL)) {
            Direction direction = state.getValue(CasinoSeatBlock.FACING);
            // On a stool the rider is moved 2 pixels against the facing. Example: for SOUTH (step
            // z = 1) the offset is z = -0.125. Other seat blocks use no offset.
            return new Vec3(-direction.getStepX() * 2 / 16.0, 0.0, -direction.getStepZ() * 2 / 16.0);
        }
        return Vec3.ZERO;
    }

    @Override
    public void tick() {
        super.tick();
        // Any motion is cleared every tick so the seat does not drift.
        setDeltaMovement(Vec3.ZERO);
        if (!level().isClientSide()) {
            // Iterates over a copy because stopRiding changes the passenger list during the loop.
            for (Entity passenger : List.copyOf(getPassengers())) {
                if (passenger.isRemoved() || !passenger.isAlive() || passenger.level() != level()) {
                    passenger.stopRiding();
                }
            }
            // An empty seat, or one whose block was replaced, cleans itself up.
            if (!isVehicle() || !(level().getBlockState(blockPosition()).getBlock() instanceof CasinoSeatBlock)) {
                ejectPassengers();
                discard();
            }
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // Plays the get-up sound on the server only, and only while the seat itself is not yet
        // removed.
        if (!level().isClientSide() && !isRemoved()) {
            playSound(SoundEvents.CUSHION_GET_UP, 0.7F, 1.0F);
        }
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        BlockPos origin = blockPosition();
        Direction front = Direction.fromYRot(getYRot());
        // Neighbours are tried in the order front, clockwise, counterclockwise, back. For each
        // one, the same level is tried, then one block up, then one block down.
        Direction[] directions = {
                front,
                front.getClockWise(),
                front.getCounterClockWise(),
                front.getOpposite()
        };
        for (Direction direction : directions) {
            BlockPos candidate = origin.relative(direction);
            for (int dy : new int[]{0, 1, -1}) {
                Vec3 safe = DismountHelper.findSafeDismountLocation(passenger.getType(), level(),
                        candidate.offset(0, dy, 0), true);
                // The first safe spot is returned only if its neighbouring column lies inside the
                // world border.
                if (safe != null && level().getWorldBorder().isWithinBounds(candidate)) {
                    return safe;
                }
            }
        }
        // If no spot qualifies, the rider is placed 1.5 blocks above the block's base at the
        // seat's x and z.
        return new Vec3(getX(), origin.getY() + 1.5, getZ());
    }
}
