/*
 * Fluent registration of event listeners by event class: directly, after a transformation that may
 * skip an event, or to run synchronously.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import java.util.Optional;
import java.util.function.Function;

public interface EventListenerRegistry {
    <T> EventListenerRegistry register(Class<T> eventClass, EventListener<T> eventListener);

    <T, U> EventListenerRegistry register(Class<T> eventClass, Function<T, Optional<U>> eventClassTransformer, EventListener<U> eventListener);

    <T> EventListenerRegistry registerSync(Class<T> eventClass, EventListener<T> eventListener);
}
