// Stand-in for Minecraft's net.minecraft.core.NonNullList: a fixed-size list refusing nulls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class NonNullList<E> extends AbstractList<E> {
    private final List<E> items;

    private NonNullList(List<E> items) { this.items = items; }

    /** A list of size entries, each the given non-null default (for inventories). */
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, defaultValue)));
    }

    @Override public E get(int i) { return items.get(i); }
    @Override public E set(int i, E value) { return items.set(i, Objects.requireNonNull(value)); }
    @Override public int size() { return items.size(); }
}
