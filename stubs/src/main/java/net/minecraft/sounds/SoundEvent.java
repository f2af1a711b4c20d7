// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: a sound id; only the members the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
    /** A sound heard at a range that follows its volume. */
    public static SoundEvent createVariableRangeEvent(Identifier location) { return new SoundEvent(location); }
}
