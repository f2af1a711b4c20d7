// Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState: a 3D view placed in a GUI rectangle.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface PictureInPictureRenderState {
    int x0();

    int y0();

    int x1();

    int y1();

    float scale();

    ScreenRectangle scissorArea();

    ScreenRectangle bounds();
}
