/*
 * Routes each event to the registrations whose event class is the event's class or a supertype of
 * it, computing and caching that list per concrete event class. For each matching registration in
 * order, the transformer decides whether the listener gets an input. Synchronous listeners then
 * run on the calling thread, with their failures handed to the worker, and the others are
 * submitted to the worker. Classes with no matching registration get a cached no-op.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import com.torronix.scan.plugin.internal.ListBuilder;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Routes events to the relevant listeners, cached per event type.
 */
final class ListenerDispatcher implements EventDispatcher {
    private final List<EventListenerRegistration<?, ?>> listeners;
    /**
     * Keyed by exact runtime class identity, so each concrete event class is scanned against the
     * registrations only once.
     */
    private final Map<Class<?>, EventListener<Object>> listenersByType = new IdentityHashMap<>();
    private final AttachmentRegistry context;
    private final Worker worker;

    ListenerDispatcher(AttachmentRegistry eventListenerContext, List<EventListenerRegistration<?, ?>> listeners, Worker worker) {
        this.context = eventListenerContext;
        this.listeners = listeners;
        this.worker = worker;
    }

    @Override
    public void dispatch(Object event, EventTimestamp timestamp) {
        dispatcherFor(event).onEvent(event, timestamp, context);
    }

    private EventListener<Object> dispatcherFor(Object event) {
        return listenersByType.computeIfAbsent(event.getClass(), this::buildDispatcher);
    }

    @SuppressWarnings("unchecked")
    private <T, U> EventListener<Object> buildDispatcher(Class<T> eventType) {
        ListBuilder<EventListenerRegistration<T, U>> listBuilder = new ListBuilder<>();
        for (EventListenerRegistration<?, ?> operationListener : listeners) {
            // Example: a listener registered for Object.class matches every event, while one
            // registered for OperationResult.class matches that type and its subtypes.
            if (operationListener.eventClass.isAssignableFrom(eventType)) {
                listBuilder.add((EventListenerRegistration<T, U>) operationListener);
            }
        }
        List<EventListenerRegistration<T, U>> list = listBuilder.build();
        return list.isEmpty()
            ? ListenerChain.NO_OP
            : new ListenerChain<>(list, worker);
    }

    private static final class ListenerChain<T, U> implements EventListener<Object> {
        private static final EventListener<Object> NO_OP = (event, timestamp, context) -> {
        };
        private final List<EventListenerRegistration<T, U>> listeners;
        private final Worker worker;

        private ListenerChain(List<EventListenerRegistration<T, U>> listeners, Worker worker) {
            this.listeners = listeners;
            this.worker = worker;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onEvent(Object event, EventTimestamp timestamp, AttachmentRegistry context) {
            // The cast is unchecked; every registration in this chain matched the event class, so
            // T is a supertype of it.
            T castEvent = (T) event;
            for (EventListenerRegistration<T, U> operationListener : listeners) {
                // The consumer captures this call's timestamp and context, so a submitted task
                // uses the values from dispatch time.
                Consumer<U> eventConsumer = customEvent -> operationListener.listener.onEvent(customEvent, timestamp, context);
                // The transformer runs on the dispatching thread even for asynchronous listeners;
                // only the listener call is deferred.
                Optional<U> maybeCustomEvent = operationListener.transformer.apply(castEvent);
                maybeCustomEvent
                    .ifPresent(customEvent -> {
                        if (operationListener.synchronous) {
                            // synchronous listeners run on the calling thread; failures are handed to the worker
                            try {
                                eventConsumer.accept(customEvent);
                            } catch (Throwable throwable) {
                                // Catching Throwable keeps one failing synchronous listener from
                                // stopping the remaining registrations.
                                worker.recordFailure(throwable);
                            }
                        } else {
                            // The listener runs later on the worker, so this loop moves on without
                            // waiting for it.
                            worker.submit(() -> eventConsumer.accept(customEvent));
                        }
                    });
            }
        }
    }
}
