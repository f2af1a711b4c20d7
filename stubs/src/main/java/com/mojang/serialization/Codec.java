// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: encodes a value to a data format and decodes it back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /**
     * Only these five primitive codecs exist here; DataFixerUpper's Codec also has FLOAT, SHORT
     * and BYTE, among others.
     */
    Codec<String> STRING = new Primitive<>(0);
    Codec<Integer> INT = new Primitive<>(1);
    Codec<Long> LONG = new Primitive<>(2);
    Codec<Double> DOUBLE = new Primitive<>(3);
    Codec<Boolean> BOOL = new Primitive<>(4);

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this, false, null); }
    /** A missing field decodes as fallback; a value equal to fallback is not written. */
    default MapCodec<A> optionalFieldOf(String name, A fallback) { return MapCodec.field(name, this, true, fallback); }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        // Encoding and decoding both stop at the first failing element and give no partial list,
        // whereas DataFixerUpper's list codec carries on and keeps the elements that worked as a
        // partial result.
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> out = new ArrayList<>();
                for (A a : value) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (!r.isSuccess()) return DataResult.error(() -> r.errorMessage().orElse(""));
                    out.add(r.result().orElse(null));
                }
                return DataResult.success(ops.createList(out));
            }
            @Override public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(items -> {
                    List<A> out = new ArrayList<>();
                    for (T t : items) {
                        DataResult<A> r = element.parse(ops, t);
                        if (!r.isSuccess()) return DataResult.error(() -> r.errorMessage().orElse(""));
                        out.add(r.result().orElse(null));
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) { return base.encodeStart(ops, from.apply(value)); }
            @Override public <T> DataResult<S> parse(DynamicOps<T> ops, T input) { return base.parse(ops, input).flatMap(to); }
        };
    }

    /** Keys are written as strings; entry order is kept. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> value) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : value.entrySet()) {
                    DataResult<String> k = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (!k.isSuccess() || !v.isSuccess()) return DataResult.error(() -> "Bad map entry " + e.getKey() + ": "
                            + k.errorMessage().or(v::errorMessage).orElse(""));
                    out.put(k.result().get(), v.result().orElse(null));
                }
                return DataResult.success(ops.createMap(out));
            }
            @Override public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                // Here one bad entry fails the whole map and gives no partial result, whereas
                // DataFixerUpper's map codec keeps the entries that decoded.
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : entries.entrySet()) {
                        DataResult<K> k = keyCodec.parse(ops, ops.createString(e.getKey()));
                        DataResult<V> v = valueCodec.parse(ops, e.getValue());
                        if (!k.isSuccess() || !v.isSuccess()) return DataResult.error(() -> "Bad map entry " + e.getKey() + ": "
                                + k.errorMessage().or(v::errorMessage).orElse(""));
                        out.put(k.result().orElse(null), v.result().orElse(null));
                    }
                    return DataResult.success(Collections.unmodifiableMap(out));
                });
            }
        };
    }

    /** The five primitive codecs, told apart by kind: 0 string, 1 int, 2 long, 3 double, 4 boolean. */
    final class Primitive<A> implements Codec<A> {
        private final int kind;
        private Primitive(int kind) { this.kind = kind; }

        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A v) {
            if (v == null) return DataResult.error(() -> "Null value");
            return DataResult.success(switch (kind) {
                case 0 -> ops.createString((String) v);
                case 1 -> ops.createInt((Integer) v);
                case 2 -> ops.createLong((Long) v);
                case 3 -> ops.createDouble((Double) v);
                default -> ops.createBoolean((Boolean) v);
            });
        }

        @SuppressWarnings("unchecked")
        @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T in) {
            if (in == null) return DataResult.error(() -> "Missing value");
            return (DataResult<A>) switch (kind) {
                case 0 -> ops.getStringValue(in);
                case 1 -> ops.getNumberValue(in).map(Number::intValue);
                case 2 -> ops.getNumberValue(in).map(Number::longValue);
                case 3 -> ops.getNumberValue(in).map(Number::doubleValue);
                default -> ops.getBooleanValue(in);
            };
        }
    }
}
