// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.DismountHelper: finds where a rider can stand.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DismountHelper {
    private DismountHelper() {}
    // Safe when the block below can be stood on and the rider's height from pos up is free of collisions.
    public static Vec3 findSafeDismountLocation(EntityType<?> type, Level level, BlockPos pos, boolean ignoreWater) {
        BlockPos below = pos.below();
        if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) return null;
        int cells = (int) Math.ceil(type.getDimensions().height());
        for (int dy = 0; dy < cells; dy++) {
            BlockPos p = pos.above(dy);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return null;
        }
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }
}
