/*
 * Routes cache operation start and finish calls to each registered entry whose descriptor type is
 * the descriptor's class or a supertype of it. The matching entries are computed once per concrete
 * descriptor class and cached; a no-op listener is cached when nothing matches. Listeners run in
 * registration order on the thread that calls started or finished, and each receives the shared
 * attachment context.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.plugin.internal.ListBuilder;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes the operation events to the relevant listeners, cached per descriptor type.
 */
final class CacheOperationDispatcher implements CacheOperationSink {
    private final AttachmentRegistry context;
    private final List<OperationListenerEntry<?, ?>> listeners;
    /**
     * Keyed by the descriptor's exact runtime class, so each subclass gets its own cached entry.
     */
    private final Map<Class<?>, OperationListener> listenersByType = new IdentityHashMap<>();

    CacheOperationDispatcher(AttachmentRegistry eventListenerContext, List<OperationListenerEntry<?, ?>> listeners) {
        this.context = eventListenerContext;
        this.listeners = listeners;
    }

    private OperationListener dispatcherFor(Object descriptor) {
        // Example: with entries registered for interface A and then class B, a descriptor of class
        // B implementing A gets both, A first.
        return listenersByType.computeIfAbsent(descriptor.getClass(), this::buildDispatcher);
    }

    @SuppressWarnings("unchecked")
    private <D, R> OperationListener buildDispatcher(Class<D> descriptorType) {
        ListBuilder<OperationListenerEntry<D, R>> listBuilder = new ListBuilder<>();
        for (OperationListenerEntry<?, ?> operationListener : listeners) {
            // Matches when the entry's type equals the descriptor class or is one of its
            // superclasses or interfaces.
            if (operationListener.descriptorType.isAssignableFrom(descriptorType)) {
                // The unchecked cast holds because the descriptor class is a subtype of the
                // entry's type.
                listBuilder.add((OperationListenerEntry<D, R>) operationListener);
            }
        }
        List<OperationListenerEntry<D, R>> list = listBuilder.build();
        if (list.isEmpty()) {
            // Caching NO_OP avoids rescanning the listener list for descriptor classes that no
            // entry matches.
            return OperationListener.NO_OP;
        } else {
            return new DelegatingListener<>(list);
        }
    }

    @Override
    public void started(Object descriptor, EventTimestamp timestamp) {
        dispatcherFor(descriptor).started(descriptor, timestamp, context);
    }

    @Override
    public void finished(Object descriptor, Object result, Throwable failure, EventTimestamp timestamp) {
        dispatcherFor(descriptor).finished(descriptor, result, failure, timestamp, context);
    }

    /**
     * Combines both callbacks so one cached object serves both started and finished.
     */
    private interface OperationListener extends OperationFinishedListener<Object, Object>, OperationStartedListener<Object> {
        OperationListener NO_OP = new OperationListener() {
            @Override
            public void finished(Object descriptor, @Nullable Object result, @Nullable Throwable failure, EventTimestamp timestamp, AttachmentRegistry ctx) {
            }

            @Override
            public void started(Object descriptor, EventTimestamp timestamp, AttachmentRegistry ctx) {
            }
        };
    }

    private static class DelegatingListener<D, R> implements OperationListener {
        private final List<OperationListenerEntry<D, R>> listeners;

        private DelegatingListener(List<OperationListenerEntry<D, R>> listeners) {
            this.listeners = listeners;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void started(Object descriptor, EventTimestamp timestamp, AttachmentRegistry ctx) {
            D cast = (D) descriptor;
            for (OperationListenerEntry<D, R> listener : listeners) {
                // A listener that throws ends the loop, so the later listeners are skipped for
                // this call and the exception reaches the caller.
                listener.startedListener.started(cast, timestamp, ctx);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void finished(Object descriptor, @Nullable Object result, @Nullable Throwable failure, EventTimestamp timestamp, AttachmentRegistry ctx) {
            D castDescriptor = (D) descriptor;
            R castResult = (R) result;
            for (OperationListenerEntry<D, R> listener : listeners) {
                listener.finishedListener.finished(castDescriptor, castResult, failure, timestamp, ctx);
            }
        }
    }
}
