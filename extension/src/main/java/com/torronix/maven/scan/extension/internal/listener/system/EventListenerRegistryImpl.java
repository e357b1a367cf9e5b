/*
 * Accumulates listener registrations in call order and builds a dispatcher from them, together
 * with the attachment context and worker. Plain registrations wrap the event with Optional.of, so
 * every matching event reaches the listener, and they are marked asynchronous. registerSync does
 * the same but marks the listener synchronous.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import com.torronix.scan.plugin.internal.ListBuilder;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

final class EventListenerRegistryImpl implements EventListenerRegistry {
    private final List<EventListenerRegistration<?, ?>> listeners = new ArrayList<>();
    private final AttachmentRegistry context;
    private final Worker worker;

    EventListenerRegistryImpl(AttachmentRegistry eventListenerContext, Worker worker) {
        this.context = eventListenerContext;
        this.worker = worker;
    }

    @Override
    public <T> EventListenerRegistry register(Class<T> eventClass, EventListener<T> eventListener) {
        listeners.add(
            new EventListenerRegistration<>(
                eventClass,
                Optional::of,
                eventListener,
                false
            ));
        return this;
    }

    @Override
    public <T, U> EventListenerRegistry register(Class<T> eventClass, Function<T, Optional<U>> eventClassTransformer, EventListener<U> eventListener) {
        // The transformer may return empty, which skips the event for this listener only.
        listeners.add(new EventListenerRegistration<>(eventClass, eventClassTransformer, eventListener, false));
        return this;
    }

    @Override
    public <T> EventListenerRegistry registerSync(Class<T> eventClass, EventListener<T> eventListener) {
        listeners.add(
            new EventListenerRegistration<>(
                eventClass,
                Optional::of,
                eventListener,
                true
            ));
        return this;
    }

    /**
     * Call once every listener is registered; EventListenerSystemFactory adds its own two
     * registrations just before calling this.
     */
    ListenerDispatcher build() {
        return new ListenerDispatcher(context, ListBuilder.copyOf(listeners), worker);
    }
}
