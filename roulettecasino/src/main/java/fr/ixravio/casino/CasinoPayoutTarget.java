/*
 * Immutable payout destination: an owner UUID string plus a fallback horizontal position,
 * serialized with optional fields that default to empty and zero. The constructor normalizes input
 * so any stored instance has an empty or parseable owner and finite coordinates. `aim` then turns
 * a dropped item's horizontal motion toward the live owner, or toward the saved point when they
 * are gone.
 */
package fr.ixravio.casino;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** A player and a saved position that payout drops are steered toward. */
public record CasinoPayoutTarget(String owner, double x, double z) {
    public static final CasinoPayoutTarget EMPTY = new CasinoPayoutTarget("", 0.0D, 0.0D);
    public static final Codec<CasinoPayoutTarget> CODEC =
            RecordCodecBuilder.create(inst -> inst.group(
                    Codec.STRING.optionalFieldOf("owner", "").forGetter(CasinoPayoutTarget::owner),
                    Codec.DOUBLE.optionalFieldOf("x", 0.0D).forGetter(CasinoPayoutTarget::x),
                    Codec.DOUBLE.optionalFieldOf("z", 0.0D).forGetter(CasinoPayoutTarget::z)
            ).apply(inst, CasinoPayoutTarget::new));

    /**
     * Non-UUID owners become empty. Non-finite coordinates reset the whole target to the EMPTY
     * values.
     */
    public CasinoPayoutTarget {
        owner = owner == null ? "" : owner;
        try {
            if (!owner.isEmpty()) UUID.fromString(owner);
        } catch (IllegalArgumentException ignored) {
            owner = "";
        }
        if (!Double.isFinite(x) || !Double.isFinite(z)) {
            owner = "";
            x = 0.0D;
            z = 0.0D;
        }
    }

    public static CasinoPayoutTarget of(Player player) {
        return player == null ? EMPTY
                : new CasinoPayoutTarget(player.getUUID().toString(), player.getX(), player.getZ());
    }

    /** Turns the item's horizontal motion toward the owner, or their saved position, keeping its speed. */
    public void aim(ServerLevel level, ItemEntity item) {
        if (owner.isEmpty()) return;
        // Cannot throw, because the constructor only keeps an owner string that parsed as a UUID.
        UUID uuid = UUID.fromString(owner);
        Player player = level.getPlayerByUUID(uuid);
        // Falls back to the saved point when the owner is offline or dead.
        double targetX = player != null && player.isAlive() ? player.getX() : x;
        double targetZ = player != null && player.isAlive() ? player.getZ() : z;
        double dx = targetX - item.getX();
        double dz = targetZ - item.getZ();
        double distance = Math.hypot(dx, dz);
        Vec3 velocity = item.getDeltaMovement();
        double horizontal = Math.hypot(velocity.x, velocity.z);
        item.setTarget(uuid);
        // Keeps the horizontal speed and changes only its direction: velocity (0.3, 0.4) has speed
        // 0.5, so a target straight along +x gives (0.5, vy, 0). An item already on the target
        // gets zero horizontal motion instead of a division by zero.
        item.setDeltaMovement(distance > 1.0E-7D ? dx / distance * horizontal : 0.0D,
                velocity.y,
                distance > 1.0E-7D ? dz / distance * horizontal : 0.0D);
    }
}
