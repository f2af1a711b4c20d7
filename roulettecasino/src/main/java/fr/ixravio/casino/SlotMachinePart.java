/*
 * Lists the three stacked parts of a slot machine with their serialized names, and lets callers
 * step to the part directly above or below.
 */
package fr.ixravio.casino;

import net.minecraft.util.StringRepresentable;

/** Vertical parts of a slot machine, from bottom to top. */
public enum SlotMachinePart implements StringRepresentable {
    LOWER("lower"),
    UPPER("upper"),
    TOP("top");

    private final String serializedName;

    SlotMachinePart(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return this.serializedName;
    }

    public SlotMachinePart above() {
        return this == LOWER ? UPPER : this == UPPER ? TOP : null;
    }

    public SlotMachinePart below() {
        // UPPER falls through to the final branch and gets LOWER; only LOWER has nothing below and
        // yields null.
        return this == TOP ? UPPER : this == LOWER ? null : LOWER;
    }
}
