// Stand-in for Minecraft's net.minecraft.core.Direction: the six block faces; only the members the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN("down", 0, -1, 0, -1), UP("up", 0, 1, 0, -1),
    NORTH("north", 0, 0, -1, 2), SOUTH("south", 0, 0, 1, 0),
    WEST("west", -1, 0, 0, 1), EAST("east", 1, 0, 0, 3);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final String name;
    private final int stepX, stepY, stepZ, data2d;

    Direction(String name, int stepX, int stepY, int stepZ, int data2d) {
        this.name = name; this.stepX = stepX; this.stepY = stepY; this.stepZ = stepZ; this.data2d = data2d;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    @Override public String toString() { return name; }

    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    /** A quarter turn clockwise seen from above: north, east, south, west. */
    public Direction getClockWise() {
        if (data2d < 0) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return BY_2D[(data2d + 1) & 3];
    }

    public Direction getCounterClockWise() {
        if (data2d < 0) throw new IllegalStateException("Unable to get CCW facing of " + this);
        return BY_2D[(data2d + 3) & 3];
    }

    /** Horizontal index: south 0, west 1, north 2, east 3; -1 for up and down. */
    public int get2DDataValue() { return data2d; }

    public static Direction from2DDataValue(int value) { return BY_2D[Math.abs(value % 4)]; }

    /** The horizontal facing of a yaw in degrees (0 south, 90 west). */
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }

    public float toYRot() { return (data2d & 3) * 90; }

    public static Direction byName(String name) {
        if (name != null) for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    public enum Axis implements StringRepresentable {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        public boolean isHorizontal() { return this != Y; }
        public boolean isVertical() { return this == Y; }
        @Override public String getSerializedName() { return name; }
        @Override public String toString() { return name; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

        private final List<Direction> faces;

        Plane(List<Direction> faces) { this.faces = faces; }

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
