// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput: a ValueOutput writing into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final CompoundTag tag = new CompoundTag();

    private TagValueOutput(ProblemReporter reporter) { this.reporter = reporter; }

    /** The stand-in's codecs need no registries, so the provider is only accepted. */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) { return new TagValueOutput(reporter); }

    public CompoundTag buildResult() { return tag; }

    private <T> Tag encode(String key, Codec<T> codec, T value) {
        DataResult<Tag> r = codec.encodeStart(NbtOps.INSTANCE, value);
        r.errorMessage().ifPresent(m -> reporter.report("Failed to encode " + key + ": " + m));
        return r.result().orElse(null);
    }

    @Override public <T> void store(String key, Codec<T> codec, T value) {
        Tag t = encode(key, codec, value);
        if (t != null) tag.put(key, t);
    }
    @Override public void putInt(String key, int value) { tag.putInt(key, value); }
    @Override public void putLong(String key, long value) { tag.put(key, new LongTag(value)); }
    @Override public void putBoolean(String key, boolean value) { tag.put(key, new ByteTag((byte) (value ? 1 : 0))); }
    @Override public void putString(String key, String value) { tag.putString(key, value); }

    @Override public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        tag.put(key, list);
        return value -> {
            Tag t = encode(key, codec, value);
            if (t != null) list.add(t);
        };
    }
}
