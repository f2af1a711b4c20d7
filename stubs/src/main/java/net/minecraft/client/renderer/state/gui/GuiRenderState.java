// Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.GuiRenderState: what a GUI frame asks to draw, here its picture-in-picture views.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
    private final List<PictureInPictureRenderState> picturesInPicture = new ArrayList<>();

    public void addPicturesInPictureState(PictureInPictureRenderState state) { picturesInPicture.add(state); }

    public List<PictureInPictureRenderState> picturesInPicture() { return picturesInPicture; }

    public void reset() { picturesInPicture.clear(); }
}
