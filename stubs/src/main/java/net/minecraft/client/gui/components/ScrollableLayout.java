// Stand-in for Minecraft's net.minecraft.client.gui.components.ScrollableLayout: a scrolled area of the screen.
package net.minecraft.client.gui.components;

/**
 * A bare rectangle: no content, no scrolling.
 */
public class ScrollableLayout {
    private final int x, y, width, height;

    public ScrollableLayout(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
