// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput: writes values to be saved.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);
    void putInt(String key, int value);
    void putLong(String key, long value);
    void putBoolean(String key, boolean value);
    void putString(String key, String value);
    /** Writes an (at first empty) list under key; each add appends one encoded element. */
    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    interface TypedOutputList<T> {
        void add(T value);
    }
}
