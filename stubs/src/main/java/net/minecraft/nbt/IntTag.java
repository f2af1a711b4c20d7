// Stand-in for Minecraft's net.minecraft.nbt.IntTag.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    public Number box() { return value; }
    public IntTag copy() { return this; }
    @Override public String toString() { return Integer.toString(value); }
}
