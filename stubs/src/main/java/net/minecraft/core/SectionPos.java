// Stand-in for Minecraft's net.minecraft.core.SectionPos: only the members the mod calls.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {}

    /** The 16-block section (chunk) coordinate holding a block coordinate. */
    public static int blockToSectionCoord(int coord) { return coord >> 4; }
}
