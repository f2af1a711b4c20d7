// Stand-in for Fabric's net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab: the builder of a mod's own tab.
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.CreativeModeTab;

public final class FabricCreativeModeTab {
    private FabricCreativeModeTab() {}

    public static CreativeModeTab.Builder builder() { return CreativeModeTab.builder(); }
}
