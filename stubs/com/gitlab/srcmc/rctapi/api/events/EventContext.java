// Stand-in for the RCT API's EventContext: listeners by event type; posting calls them in order.
package com.gitlab.srcmc.rctapi.api.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class EventContext {
    private final Map<Events<?>, List<Consumer<?>>> listeners = new HashMap<>();

    public <T> void register(Events<T> type, Consumer<Event<T>> listener) {
        listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    @SuppressWarnings("unchecked")
    public <T> void post(Events<T> type, T value) {
        Event<T> event = new Event<>(value);
        for (Consumer<?> l : List.copyOf(listeners.getOrDefault(type, List.of()))) ((Consumer<Event<T>>) l).accept(event);
    }
}
