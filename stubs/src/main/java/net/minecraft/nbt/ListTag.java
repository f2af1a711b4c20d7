// Stand-in for Minecraft's net.minecraft.nbt.ListTag: an ordered list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;

public final class ListTag extends ArrayList<Tag> implements Tag {
    @Override public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : this) out.add(t.copy());
        return out;
    }
    @Override public String toString() { return "[" + String.join(",", stream().map(String::valueOf).toList()) + "]"; }
}
