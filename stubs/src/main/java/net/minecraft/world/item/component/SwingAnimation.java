// Stand-in for Minecraft's net.minecraft.world.item.component.SwingAnimation: the arm swing style of an item.
package net.minecraft.world.item.component;

public final class SwingAnimation {
    public static final SwingAnimation DEFAULT = new SwingAnimation();

    private SwingAnimation() {}
}
