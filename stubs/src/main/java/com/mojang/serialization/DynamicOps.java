// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: how codecs build and read one data format.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);
    T createInt(int value);
    T createLong(long value);
    T createDouble(double value);
    T createBoolean(boolean value);
    T createList(List<T> values);
    /** Maps are keyed by strings (every codec key the project uses is a string). */
    T createMap(Map<String, T> values);

    DataResult<String> getStringValue(T input);
    DataResult<Number> getNumberValue(T input);
    DataResult<Boolean> getBooleanValue(T input);
    DataResult<List<T>> getList(T input);
    DataResult<Map<String, T>> getMap(T input);

    /** Rebuilds a value of this format in another one. */
    <U> U convertTo(DynamicOps<U> out, T input);
}
