// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: whether advanced tooltips are on (never, here).
package net.minecraft.world.item;

public final class TooltipFlag {
    public static final TooltipFlag NORMAL = new TooltipFlag();

    private TooltipFlag() {}
}
