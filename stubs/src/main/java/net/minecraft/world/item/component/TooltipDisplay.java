// Stand-in for Minecraft's net.minecraft.world.item.component.TooltipDisplay: which tooltip parts show (all, here).
package net.minecraft.world.item.component;

public final class TooltipDisplay {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay();

    private TooltipDisplay() {}
}
