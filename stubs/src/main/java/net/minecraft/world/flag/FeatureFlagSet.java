// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet: a set of enabled feature flags (the stand-in has none).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {}

    public static FeatureFlagSet of() { return EMPTY; }
}
