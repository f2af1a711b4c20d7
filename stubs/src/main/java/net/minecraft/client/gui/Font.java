// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures text with a plain width of 6 pixels per
// character (9-pixel lines) and wraps it by words; drawing goes through GuiGraphicsExtractor.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public enum DisplayMode { NORMAL }

    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }
    public int width(Component text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(string(text)); }

    /** The longest start of the text no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / CHAR_WIDTH));
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    /** Wraps the text into lines no wider than maxWidth, breaking at spaces and newlines, and inside words too long for a line. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int room = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > room) { // a word longer than a line is cut
                    if (!line.isEmpty()) { lines.add(seq(line.toString())); line.setLength(0); }
                    lines.add(seq(word.substring(0, room)));
                    word = word.substring(room);
                }
                if (line.isEmpty()) line.append(word);
                else if (line.length() + 1 + word.length() <= room) line.append(' ').append(word);
                else { lines.add(seq(line.toString())); line.setLength(0); line.append(word); }
            }
            lines.add(seq(line.toString()));
        }
        return lines;
    }

    private static FormattedCharSequence seq(String text) { return Component.literal(text).getVisualOrderText(); }

    /** The characters of a sequence, for measuring and recording. */
    static String string(FormattedCharSequence text) {
        return text == null ? "" : text.text();
    }
}
