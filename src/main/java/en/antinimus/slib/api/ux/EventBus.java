package en.antinimus.slib.api.ux;

import en.antinimus.slib.Entry;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Strongly-typed, non-static event dispatcher. Subscribers register by event class; emissions fan out
 * to handlers registered for the exact type, every super class, and every interface.
 *
 * <p>Each {@code EventBus} is independent; modules create their own buses or share one.
 */
public final class EventBus {

    /** Subscription handle. Returned by {@link #on}; call {@link #cancel} to unregister. */
    public static final class Subscription {

        /**
         * Has no bus, so cancel always returns false on it.
         */
        public static final Subscription NONE = new Subscription(null, null, null);

        private final EventBus bus;
        private final Class<?> type;
        private final Consumer<?> handler;
        private boolean cancelled;

        Subscription(EventBus bus, Class<?> type, Consumer<?> handler) {
            this.bus = bus;
            this.type = type;
            this.handler = handler;
        }

        /**
         * Removes this handler from the bus. Returns {@code true} when the handler was removed, {@code false}
         * when already cancelled or this is {@link #NONE}.
         */
        public boolean cancel() {
            // A second cancel is a no-op that returns false.
            if (bus == null || cancelled) return false;
            bus.offRaw(type, handler);
            cancelled = true;
            return true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Copy-on-write lists let a handler subscribe or cancel during dispatch without disturbing the
     * iteration in progress.
     */
    private final Map<Class<?>, CopyOnWriteArrayList<Consumer<?>>> handlers = new HashMap<>();

    /** Register a handler for events of {@code eventType} (or any subclass / implementation). */
    public <T> Subscription on(Class<T> eventType, Consumer<T> handler) {
        if (eventType == null || handler == null) return Subscription.NONE;
        CopyOnWriteArrayList<Consumer<?>> list = handlers.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>());
        // No duplicate check: the same handler added twice is called twice, and one off removes
        // one copy.
        list.add(handler);
        return new Subscription(this, eventType, handler);
    }

    public <T> void emit(T event) {
        if (event == null) return;
        HashSet<Class<?>> visited = new HashSet<>();
        ArrayDeque<Class<?>> queue = new ArrayDeque<>();
        // The exact class and its superclasses run first, up to Object; interfaces run afterwards,
        // breadth-first.
        for (Class<?> type = event.getClass(); type != null; type = type.getSuperclass()) {
            if (visited.add(type)) {
                dispatch(type, event);
                for (Class<?> iface : type.getInterfaces()) queue.add(iface);
            }
        }
        while (!queue.isEmpty()) {
            Class<?> iface = queue.poll();
            // visited ensures an interface reached through several paths is dispatched only once.
            if (!visited.add(iface)) continue;
            dispatch(iface, event);
            for (Class<?> parent : iface.getInterfaces()) queue.add(parent);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> void dispatch(Class<?> type, T event) {
        CopyOnWriteArrayList<Consumer<?>> list = handlers.get(type);
        if (list == null) return;
        for (Consumer c : list) {
            try {
                c.accept(event);
            } catch (Throwable t) {
                // A failing handler is logged and the remaining handlers still run.
                Entry.logger().warn("Slib EventBus handler failed for {}", type.getName(), t);
            }
        }
    }

    public <T> void off(Class<T> eventType, Consumer<T> handler) {
        if (eventType == null || handler == null) return;
        offRaw(eventType, handler);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void offRaw(Class eventType, Consumer handler) {
        CopyOnWriteArrayList<Consumer<?>> list = handlers.get(eventType);
        if (list == null) return;
        list.remove(handler);
        // Two-argument remove drops the entry only if it still maps to this list.
        if (list.isEmpty()) handlers.remove(eventType, list);
    }

    public void clear() {
        handlers.clear();
    }

    public <T> void clear(Class<T> eventType) {
        if (eventType == null) return;
        handlers.remove(eventType);
    }
}
