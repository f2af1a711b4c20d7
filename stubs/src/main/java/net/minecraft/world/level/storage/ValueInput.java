// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput: reads saved values, with defaults for missing ones.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Optional;

public interface ValueInput {
    /** Empty when the key is missing or its value does not decode. */
    <T> Optional<T> read(String key, Codec<T> codec);
    /** The list's elements that decode; empty when the key is missing. */
    <T> List<T> listOrEmpty(String key, Codec<T> codec);
    int getIntOr(String key, int fallback);
    long getLongOr(String key, long fallback);
    boolean getBooleanOr(String key, boolean fallback);
    String getStringOr(String key, String fallback);
}
