/*
 * Broadcasts progression events to every registered listener in the same process: callers
 * subscribe through register and close the returned handle to unsubscribe, and package code calls
 * fire to deliver an event.
 */
package net.alrinix.crcore.progression;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/** Small in-process event bus for CRCore/RCTMod progression changes. */
public final class CRCoreProgressionEvents {
    public enum Type {
        GYM_DEFEATED,
        REGION_STARTED,
        REGION_COMPLETED,
        SERIES_COMPLETED
    }

    public record Event(
            Type type,
            ServerPlayer player,
            String trainerId,
            String region,
            int defeated,
            int total) {
    }

    /**
     * Copy-on-write list, so a listener can register, or close its handle, while fire is iterating
     * without disturbing that loop.
     */
    private static final List<Consumer<Event>> LISTENERS = new CopyOnWriteArrayList<>();

    private CRCoreProgressionEvents() {
    }

    public static AutoCloseable register(Consumer<Event> listener) {
        LISTENERS.add(listener);
        return () -> LISTENERS.remove(listener);
    }

    static void fire(Event event) {
        for (Consumer<Event> listener : LISTENERS) {
            listener.accept(event);
        }
    }
}
