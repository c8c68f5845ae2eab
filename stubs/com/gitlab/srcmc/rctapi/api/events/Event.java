// Stand-in for the RCT API's Event: the value an event carries to its listeners.
package com.gitlab.srcmc.rctapi.api.events;

public record Event<T>(T value) {
    public T getValue() { return value; }
}
