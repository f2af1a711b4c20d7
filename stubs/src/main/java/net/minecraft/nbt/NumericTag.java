// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: a numeric NBT value.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
