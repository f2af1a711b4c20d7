// Stand-in for Minecraft's net.minecraft.client.gui.render.pip.PictureInPictureRenderer: draws one kind of picture-in-picture state into its texture.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> {
    protected PictureInPictureRenderer() {}

    public abstract Class<T> getRenderStateClass();

    protected abstract String getTextureLabel();

    protected abstract void renderToTexture(T state, PoseStack pose, SubmitNodeCollector collector);

    protected float getTranslateY(int height, int guiScale) { return height; }

    // One frame of the view: origin at the texture's centre column and getTranslateY row, scaled to pixels.
    public void prepare(T state, SubmitNodeCollector collector, int guiScale) {
        int width = (state.x1() - state.x0()) * guiScale, height = (state.y1() - state.y0()) * guiScale;
        PoseStack pose = new PoseStack();
        pose.translate(width / 2.0F, getTranslateY(height, guiScale), 0.0F);
        float scale = guiScale * state.scale();
        pose.scale(scale, scale, -scale);
        renderToTexture(state, pose, collector);
    }
}
