// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a typed key of an item stack's data map.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) { this.name = name; }

    @Override public String toString() { return "minecraft:" + name; }
}
