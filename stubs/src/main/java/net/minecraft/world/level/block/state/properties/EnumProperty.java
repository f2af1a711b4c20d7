// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty: a property over (some) constants of an enum.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;

import net.minecraft.util.StringRepresentable;

public final class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;

    /**
     * Duplicate serialized names pass here, unlike vanilla, which throws; Property.getValue then
     * finds the first.
     */
    private EnumProperty(String name, List<T> values) {
        super(name);
        if (values.isEmpty()) throw new IllegalArgumentException("No values for " + name);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, Arrays.asList(type.getEnumConstants()));
    }

    @SafeVarargs
    static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, T... values) {
        return new EnumProperty<>(name, Arrays.asList(values));
    }

    @Override public List<T> getPossibleValues() { return values; }
    @Override public String getName(T value) { return value.getSerializedName(); }
}
