// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlags: only the default flag set the mod reads.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.of();

    private FeatureFlags() {}
}
