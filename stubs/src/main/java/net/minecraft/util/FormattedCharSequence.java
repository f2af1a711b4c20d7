// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: text laid out for drawing (here just its plain text).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** The plain text, which the stand-in's font measures and records. */
    String text();
}
