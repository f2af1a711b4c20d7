// Stand-in for Minecraft's net.minecraft.world.level.redstone.Orientation: the direction of a neighbour update (may be null).
package net.minecraft.world.level.redstone;

public final class Orientation {
    private Orientation() {}
}
