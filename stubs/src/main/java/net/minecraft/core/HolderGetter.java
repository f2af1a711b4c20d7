// Stand-in for Minecraft's net.minecraft.core.HolderGetter: only the Provider type the mod names.
package net.minecraft.core;

public interface HolderGetter {
    interface Provider {
    }
}
