// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror: a mirror across the X (LEFT_RIGHT) or Z (FRONT_BACK) axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE(null), LEFT_RIGHT(Direction.Axis.Z), FRONT_BACK(Direction.Axis.X);

    /** The axis along which directions flip. */
    private final Direction.Axis flipped;

    Mirror(Direction.Axis flipped) { this.flipped = flipped; }

    public Direction mirror(Direction direction) {
        return flipped != null && direction.getAxis() == flipped ? direction.getOpposite() : direction;
    }

    /** The rotation that has the same effect on this facing as the mirror. */
    public Rotation getRotation(Direction direction) {
        return flipped != null && direction.getAxis() == flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
