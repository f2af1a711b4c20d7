// Stand-in for Minecraft's net.minecraft.core.HolderLookup: only the Provider type the mod's block entities receive.
package net.minecraft.core;

public interface HolderLookup extends HolderGetter {
    interface Provider extends HolderGetter.Provider {
    }
}
