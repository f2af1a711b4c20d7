// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult: a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) { this.value = value; this.error = error; }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    /**
     * An error here never carries a partial result, unlike DataFixerUpper's DataResult, whose
     * error can hold one for resultOrPartial.
     */
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }

    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }
    /** The error text, empty on success (the stand-in's problem reports read it). */
    public Optional<String> errorMessage() { return error == null ? Optional.empty() : Optional.of(error.get()); }
    public boolean isSuccess() { return error == null; }

    @SuppressWarnings("unchecked")
    public <U> DataResult<U> map(Function<? super R, ? extends U> f) { return error == null ? success(f.apply(value)) : (DataResult<U>) this; }
    @SuppressWarnings("unchecked")
    public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<? extends U>> f) {
        return error == null ? (DataResult<U>) f.apply(value) : (DataResult<U>) this;
    }
    @Override public String toString() { return error == null ? "DataResult.success(" + value + ")" : "DataResult.error(" + error.get() + ")"; }
}
