// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: a codec for one or more named fields of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /** Writes the field(s) of value into the map being built. */
    public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> into);
    /**
     * Reads from and writes into a plain string-keyed map, where DataFixerUpper's MapCodec reads a
     * MapLike and writes through a RecordBuilder.
     */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> from);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    static <A> MapCodec<A> field(String name, Codec<A> codec, boolean optional, A fallback) {
        return new MapCodec<>() {
            @Override public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> into) {
                if (optional && Objects.equals(value, fallback)) return DataResult.success(into);
                return codec.encodeStart(ops, value).map(t -> { into.put(name, t); return into; });
            }
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> from) {
                T t = from.get(name);
                if (t == null) return optional ? DataResult.success(fallback) : DataResult.error(() -> "No key " + name + " in " + from.keySet());
                DataResult<A> r = codec.parse(ops, t);
                return r.isSuccess() ? r : DataResult.error(() -> name + ": " + r.errorMessage().orElse(""));
            }
        };
    }
}
