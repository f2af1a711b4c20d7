// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: named tags, kept in insertion order.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class CompoundTag implements Tag {
    /** Reads and writes a compound in any format by converting through NbtOps. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag value) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, value));
        }
        @Override public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            return input != null && ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag tag
                    ? DataResult.success(tag) : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };

    /**
     * Kept in insertion order here. The game's CompoundTag holds its tags in a hash map, so there
     * the order of keys, and what toString prints, does not follow insertion.
     */
    final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public Tag get(String key) { return tags.get(key); }
    public void putString(String key, String value) { tags.put(key, new StringTag(value)); }
    public void putInt(String key, int value) { tags.put(key, new IntTag(value)); }
    public void putLong(String key, long value) { tags.put(key, new LongTag(value)); }
    public Optional<String> getString(String key) { return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty(); }
    public Optional<Integer> getInt(String key) { return tags.get(key) instanceof NumericTag n ? Optional.of(n.box().intValue()) : Optional.empty(); }
    public Optional<Long> getLong(String key) { return tags.get(key) instanceof NumericTag n ? Optional.of(n.box().longValue()) : Optional.empty(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public void remove(String key) { tags.remove(key); }
    public boolean isEmpty() { return tags.isEmpty(); }

    @Override public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        tags.forEach((k, v) -> out.tags.put(k, v.copy()));
        return out;
    }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        tags.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k.matches("[A-Za-z0-9._+-]+") ? k : new StringTag(k).toString()).append(':').append(v));
        return b.append('}').toString();
    }
}
