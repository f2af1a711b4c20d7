/*
 * Draws a Component or String at a GUI position in opaque white (0xFFFFFFFF) with a drop shadow.
 */
package fr.ixravio.casino.compat.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Legacy-shaped immediate text drawing helper. */
public final class GuiText {
    public static void draw(GuiGraphics graphics, Font font, int x, int y, Component text) {
        graphics.drawString(font, text, x, y, 0xFFFFFFFF, true);
    }

    public static void draw(GuiGraphics graphics, Font font, int x, int y, String text) {
        graphics.drawString(font, text, x, y, 0xFFFFFFFF, true);
    }
}
