// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    public Number box() { return value; }
    public DoubleTag copy() { return this; }
    @Override public String toString() { return value + "d"; }
}
