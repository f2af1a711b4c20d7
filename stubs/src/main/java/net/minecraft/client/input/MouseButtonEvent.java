// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent: a mouse button at a screen position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public MouseButtonEvent(double x, double y, int button) { this(x, y, new MouseButtonInfo(button, 0)); }
    public int button() { return buttonInfo.button(); }
    public boolean hasShiftDown() { return (buttonInfo.modifiers() & 1) != 0; }
}
