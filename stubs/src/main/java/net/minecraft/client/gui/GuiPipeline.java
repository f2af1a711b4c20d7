// Stand-in for Minecraft's net.minecraft.client.gui.GuiPipeline: names how a GUI blit is drawn (only recorded here).
package net.minecraft.client.gui;

public record GuiPipeline(String name) {
    public static final GuiPipeline TEXTURED = new GuiPipeline("gui_textured");
}
