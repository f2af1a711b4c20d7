// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueInput: a ValueInput reading a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public final class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final CompoundTag tag;

    private TagValueInput(ProblemReporter reporter, CompoundTag tag) { this.reporter = reporter; this.tag = tag; }

    /** The stand-in's codecs need no registries, so the provider is only accepted. */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(reporter, tag);
    }

    private <T> Optional<T> decode(String key, Codec<T> codec, Tag t) {
        DataResult<T> r = codec.parse(NbtOps.INSTANCE, t);
        r.errorMessage().ifPresent(m -> reporter.report("Failed to decode " + key + ": " + m));
        return r.result();
    }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tag.get(key);
        return t == null ? Optional.empty() : decode(key, codec, t);
    }
    /**
     * Returns a plain List, while Minecraft's ValueInput returns its own TypedInputList for this
     * call.
     */
    @Override public <T> List<T> listOrEmpty(String key, Codec<T> codec) {
        List<T> out = new ArrayList<>();
        if (tag.get(key) instanceof ListTag list) for (Tag t : list) decode(key, codec, t).ifPresent(out::add);
        return out;
    }
    @Override public int getIntOr(String key, int fallback) { return tag.get(key) instanceof NumericTag n ? n.box().intValue() : fallback; }
    @Override public long getLongOr(String key, long fallback) { return tag.get(key) instanceof NumericTag n ? n.box().longValue() : fallback; }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.get(key) instanceof NumericTag n ? n.box().intValue() != 0 : fallback; }
    @Override public String getStringOr(String key, String fallback) { return tag.get(key) instanceof StringTag s ? s.value() : fallback; }
}
