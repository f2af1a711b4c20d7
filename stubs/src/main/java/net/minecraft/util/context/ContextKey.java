// Stand-in for Minecraft's net.minecraft.util.context.ContextKey: a typed key of a context map.
package net.minecraft.util.context;

public final class ContextKey<T> {
    private final String name;

    public ContextKey(String name) { this.name = name; }
    @Override public String toString() { return "<" + name + ">"; }
}
