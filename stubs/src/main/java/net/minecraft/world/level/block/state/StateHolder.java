// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateHolder: one combination of property values, linked to its neighbours.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    /** For each property, the state that differs from this one only in that property's value. */
    private final Map<Property<?>, Map<Comparable<?>, S>> neighbours = new HashMap<>();

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) value;
    }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        Map<Comparable<?>, S> byValue = neighbours.get(property);
        if (byValue == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        S state = byValue.get(value);
        if (state == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        return state;
    }

    /** Links this state to every state one property value away; called once the definition holds all states. */
    void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, S> all) {
        // A second call rebuilds the links here, whereas Minecraft throws if the neighbours are
        // already populated.
        for (Property<?> property : values.keySet()) {
            Map<Comparable<?>, S> byValue = new HashMap<>();
            for (Comparable<?> possible : property.getPossibleValues()) {
                Map<Property<?>, Comparable<?>> key = new HashMap<>(values);
                key.put(property, possible);
                byValue.put(possible, all.get(key));
            }
            neighbours.put(property, byValue);
        }
    }

    @Override public String toString() {
        if (values.isEmpty()) return String.valueOf(owner);
        return owner + values.entrySet().stream().map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) { return property.getName((T) value); }
}
