// Stand-in for Forge's event bus (not Forge's code): builds a bus that dispatches by event type.
package net.minecraftforge.eventbus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

public final class BusBuilder {

    private BusBuilder() {}

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public IEventBus build() {
        return new Bus();
    }

    private static final class Bus implements IEventBus {
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public <T extends Event> void addListener(Consumer<T> consumer) {
            Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
            if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("Cannot tell the event type of listener " + consumer);
            }
            listeners.add(new Listener(type, consumer));
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public boolean post(Event event) {
            for (Listener listener : listeners) {
                if (listener.type.isInstance(event)) {
                    ((Consumer) listener.consumer).accept(event);
                }
            }
            // This is always false here, as nothing in this stub can cancel an event; Forge's bus
            // returns true when a cancelable event was cancelled.
            return false;
        }
    }

    private record Listener(Class<?> type, Consumer<?> consumer) {}
}
