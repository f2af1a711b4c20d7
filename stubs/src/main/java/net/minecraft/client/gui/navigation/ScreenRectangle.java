// Stand-in for Minecraft's net.minecraft.client.gui.navigation.ScreenRectangle: an area of the screen.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
}
