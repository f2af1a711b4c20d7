// Stand-in for Minecraft's net.minecraft.nbt.StringTag.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public StringTag copy() { return this; }
    /**
     * Always double-quoted here; Minecraft's StringTag uses single quotes when the first quote
     * mark in the text is a double quote.
     */
    @Override public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
