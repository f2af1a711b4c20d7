// Stand-in for Minecraft's net.minecraft.nbt.ByteTag (booleans are stored as 1 or 0).
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public Number box() { return value; }
    public ByteTag copy() { return this; }
    @Override public String toString() { return value + "b"; }
}
