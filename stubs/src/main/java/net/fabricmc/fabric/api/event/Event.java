// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: only what HazaM Core and the start call.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final List<T> listeners = new ArrayList<>();
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        update();
    }

    /** Calls every registered listener in registration order. */
    public T invoker() {
        return invoker;
    }

    /**
     * Null is accepted here and fails only when the invoker runs; Fabric API's register throws at
     * once.
     */
    public synchronized void register(T listener) {
        listeners.add(listener);
        update();
    }

    synchronized void clear() {
        listeners.clear();
        update();
    }

    @SuppressWarnings("unchecked")
    private void update() {
        invoker = invokerFactory.apply(listeners.toArray((T[]) Array.newInstance(type, 0)));
    }
}
