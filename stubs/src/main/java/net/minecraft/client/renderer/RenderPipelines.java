// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines: the GUI pipeline the screens blit with.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.GuiPipeline;

public final class RenderPipelines {
    // The same pipeline as GuiPipeline.TEXTURED, so one blit form serves both spellings.
    public static final GuiPipeline GUI_TEXTURED = GuiPipeline.TEXTURED;

    private RenderPipelines() {}
}
