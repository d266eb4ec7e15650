// Stand-in for Fabric API's net.fabricmc.fabric.api.event.EventFactory: only what the stand-in events and the start call.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class EventFactory {
    private static final List<Event<?>> EVENTS = new CopyOnWriteArrayList<>();

    private EventFactory() {
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        var event = new Event<T>(type, invokerFactory);
        EVENTS.add(event);
        return event;
    }

    /** Stand-in only: forgets every listener, so that a new start in the same JVM begins afresh. */
    public static void clearAll() {
        EVENTS.forEach(Event::clear);
    }
}
