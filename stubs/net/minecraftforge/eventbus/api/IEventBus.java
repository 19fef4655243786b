// Stand-in for Forge's event bus (not Forge's code).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {

    /** The event type is read off the listener itself, as callers pass plain method references. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Calls every listener whose event type the event is an instance of; true if it was cancelled. */
    boolean post(Event event);
}
