// Stand-in for Minecraft's net.minecraft.nbt.LongTag.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    public Number box() { return value; }
    public LongTag copy() { return this; }
    @Override public String toString() { return value + "L"; }
}
