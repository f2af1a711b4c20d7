// Stand-in for Fabric's net.fabricmc.fabric.api.event.Event: holds its listeners; the invoker calls them in order.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** invokerOf builds the one callback that calls the live list of listeners. */
    public Event(Function<List<T>, T> invokerOf) { this.invoker = invokerOf.apply(listeners); }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }
}
