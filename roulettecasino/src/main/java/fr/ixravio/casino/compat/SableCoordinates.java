/*
 * Converts positions between world space and the local space of a moving sub-level, calling
 * methods that are looked up by reflection once, at class load. If the classes are absent or
 * lookup fails, BRIDGE stays null and world and local return the point unchanged. The same
 * pass-through happens when the block is in no sub-level or when an invocation throws; that
 * failure is logged only once.
 */
package fr.ixravio.casino.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Bridges Sable world/local transforms through reflection. */
public final class SableCoordinates {
  /**
   * Holds the static helper instance plus four methods: find the sub-level containing a block, get
   * its pose, transform forward and transform inverse.
   */
  private record Bridge(
      Object helper, Method containing, Method pose, Method world, Method local) {}

  private static final Bridge BRIDGE = find();
  private static boolean warned;

  private SableCoordinates() {}

  private static Bridge find() {
    try {
      ClassLoader loader = SableCoordinates.class.getClassLoader();
      Class<?> sable = Class.forName("dev.ryanhcode.sable.Sable", true, loader);
      Class<?> helper = sable.getField("HELPER").getType();
      Class<?> ship = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel", true, loader);
      Class<?> pose = Class.forName("dev.ryanhcode.sable.companion.math.Pose3d", true, loader);
      return new Bridge(
          sable.getField("HELPER").get(null),
          helper.getMethod("getContaining", Level.class, Vec3i.class),
          ship.getMethod("logicalPose"),
          pose.getMethod("transformPosition", Vec3.class),
          pose.getMethod("transformPositionInverse", Vec3.class));
    } catch (ClassNotFoundException absent) {
      return null;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
      LogUtils.getLogger().warn("[IxraVio Casino] Sable coordinate bridge is unavailable", error);
      return null;
    }
  }

  public static Vec3 world(
      Level level, BlockPos block, Vec3 point) {
    return convert(level, block, point, false);
  }

  public static Vec3 local(
      Level level, BlockPos block, Vec3 point) {
    return convert(level, block, point, true);
  }

  private static Vec3 convert(
      Level level, BlockPos block, Vec3 point, boolean local) {
    // A null level also returns the input point, so callers can pass a missing level without a
    // check.
    if (BRIDGE == null || level == null) return point;
    try {
      Object ship = BRIDGE.containing.invoke(BRIDGE.helper, level, block);
      if (ship == null) return point;
      // local picks the inverse transform, world to sub-level, and world picks the forward one,
      // sub-level to world.
      return (Vec3)
          (local ? BRIDGE.local : BRIDGE.world).invoke(BRIDGE.pose.invoke(ship), point);
    } catch (ReflectiveOperationException | RuntimeException error) {
      if (!warned) {
        warned = true;
        LogUtils.getLogger().warn("[IxraVio Casino] Could not transform a Sable position", error);
      }
      return point;
    }
  }
}
