/*
 * Records one listener registration: the event class to match, a transformer that turns a matching
 * event into an optional listener input, the listener, and whether it runs synchronously.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import java.util.Optional;
import java.util.function.Function;

final class EventListenerRegistration<T, U> {
    final Class<T> eventClass;
    final Function<T, Optional<U>> transformer;
    final EventListener<U> listener;
    final boolean synchronous;

    EventListenerRegistration(Class<T> eventClass, Function<T, Optional<U>> eventClassTransformer, EventListener<U> eventListener, boolean isSync) {

        this.eventClass = eventClass;
        this.transformer = eventClassTransformer;
        this.listener = eventListener;
        this.synchronous = isSync;
    }
}
