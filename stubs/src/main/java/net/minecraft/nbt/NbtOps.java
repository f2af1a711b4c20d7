// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: lets codecs read and write NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag createString(String value) { return new StringTag(value); }
    @Override public Tag createInt(int value) { return new IntTag(value); }
    @Override public Tag createLong(long value) { return new LongTag(value); }
    @Override public Tag createDouble(double value) { return new DoubleTag(value); }
    @Override public Tag createBoolean(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }
    @Override public Tag createList(List<Tag> values) { ListTag list = new ListTag(); list.addAll(values); return list; }
    @Override public Tag createMap(Map<String, Tag> values) { CompoundTag tag = new CompoundTag(); tag.tags.putAll(values); return tag; }

    @Override public DataResult<String> getStringValue(Tag t) {
        return t instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + t);
    }
    @Override public DataResult<Number> getNumberValue(Tag t) {
        return t instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + t);
    }
    @Override public DataResult<Boolean> getBooleanValue(Tag t) {
        return t instanceof NumericTag n ? DataResult.success(n.box().doubleValue() != 0) : DataResult.error(() -> "Not a boolean: " + t);
    }
    @Override public DataResult<List<Tag>> getList(Tag t) {
        return t instanceof ListTag l ? DataResult.success(List.copyOf(l)) : DataResult.error(() -> "Not a list: " + t);
    }
    @Override public DataResult<Map<String, Tag>> getMap(Tag t) {
        return t instanceof CompoundTag c ? DataResult.success(new LinkedHashMap<>(c.tags)) : DataResult.error(() -> "Not a compound: " + t);
    }

    @SuppressWarnings("unchecked")
    @Override public <U> U convertTo(DynamicOps<U> out, Tag t) {
        if (out == this) return (U) t.copy();
        return switch (t) {
            case StringTag s -> out.createString(s.value());
            // A byte becomes an int in the target format here, where the game's NbtOps calls
            // createByte. So a boolean stored as 1b or 0b comes out as the plain number 1 or 0.
            case ByteTag b -> out.createInt(b.value());
            case IntTag i -> out.createInt(i.value());
            case LongTag l -> out.createLong(l.value());
            case DoubleTag d -> out.createDouble(d.value());
            case ListTag l -> out.createList(l.stream().map(e -> convertTo(out, e)).toList());
            case CompoundTag c -> {
                Map<String, U> m = new LinkedHashMap<>();
                c.tags.forEach((k, v) -> m.put(k, convertTo(out, v)));
                yield out.createMap(m);
            }
            default -> throw new IllegalArgumentException("Unknown tag " + t);
        };
    }
}
