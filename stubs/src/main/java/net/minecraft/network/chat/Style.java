// Stand-in for Minecraft's net.minecraft.network.chat.Style: colour, bold and italic of a piece of text (null = inherit).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, Boolean bold, Boolean italic) {
    public static final Style EMPTY = new Style(null, null, null);

    public Style withColor(int rgb) { return new Style(rgb, bold, italic); }
    public Style withColor(ChatFormatting format) { return format.getColor() == null ? this : withColor(format.getColor()); }
    public Style withItalic(boolean italic) { return new Style(color, bold, italic); }
    /** A colour sets the colour, BOLD sets bold. */
    public Style applyFormat(ChatFormatting format) { return format == ChatFormatting.BOLD ? new Style(color, true, italic) : withColor(format); }
}
