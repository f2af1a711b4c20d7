/*
 * Lists the sides a sofa back can occupy, which are one side or two adjacent sides, each with a
 * four-bit mask (north 1, east 2, south 4, west 8) and the lowercase name used when serialized.
 */
package fr.ixravio.casinodeco;

import net.minecraft.util.StringRepresentable;

public enum SofaBack implements StringRepresentable {
    NONE("none", 0),
    NORTH("north", 0b0001),
    EAST("east", 0b0010),
    SOUTH("south", 0b0100),
    WEST("west", 0b1000),
    NORTH_EAST("north_east", 0b0011),
    SOUTH_EAST("south_east", 0b0110),
    SOUTH_WEST("south_west", 0b1100),
    NORTH_WEST("north_west", 0b1001);

    private final String name;
    private final int mask;

    SofaBack(String name, int mask) {
        this.name = name;
        this.mask = mask;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public int mask() {
        return mask;
    }

    /**
     * Throws for masks like 0b0101 or 0b1111, which no constant carries.
     */
    public static SofaBack fromMask(int mask) {
        for (SofaBack back : values()) {
            if (back.mask == mask) {
                return back;
            }
        }
        throw new IllegalArgumentException("Invalid sofa back: " + mask);
    }
}
