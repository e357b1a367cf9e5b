/*
 * Collects one builder per register call and, once registration is done, turns them into listener
 * entries for a dispatcher that shares the attachment context. Builders default both callbacks to
 * no-ops, so a caller can set only the one it needs.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import com.torronix.maven.common.buildcache.spi.OperationDescriptor;
import com.torronix.scan.plugin.internal.ListBuilder;

import java.util.ArrayList;
import java.util.List;

final class CacheOperationListenerRegistryImpl implements CacheOperationListenerRegistry {
    /**
     * Registering the same type twice keeps two separate builders, and each becomes its own entry.
     */
    private final List<ListenerBuilder<?, ?>> builders = new ArrayList<>();
    private final AttachmentRegistry context;

    CacheOperationListenerRegistryImpl(AttachmentRegistry eventListenerContext) {
        this.context = eventListenerContext;
    }


    @Override
    public <D extends OperationDescriptor<R>, R> CacheOperationListenerBuilder<D, R> register(Class<D> descriptorType) {
        ListenerBuilder<D, R> builder = new ListenerBuilder<>(descriptorType);
        builders.add(builder);
        // The builder stays in this list, so callbacks set on it after return still count,
        // provided buildDispatcher has not run yet.
        return builder;
    }

    CacheOperationSink buildDispatcher() {
        ListBuilder<OperationListenerEntry<?, ?>> list = new ListBuilder<>();
        for (ListenerBuilder<?, ?> listener : builders) {
            // Each entry captures its builder's callbacks at this moment; later changes to a
            // builder do not reach the dispatcher.
            list.add(listener.build());
        }
        return new CacheOperationDispatcher(context, list.build());
    }

    /**
     * Builder object for creating an OperationListenerEntry
     */
    private static final class ListenerBuilder<D, R> implements CacheOperationListenerBuilder<D, R> {
        private final Class<D> descriptorType;
        private OperationStartedListener<D> startedListener = (details, timestamp, ctx) -> {
        };
        private OperationFinishedListener<D, R> finishedListener = (details, result, failure, timestamp, ctx) -> {
        };

        private ListenerBuilder(Class<D> descriptorType) {
            this.descriptorType = descriptorType;
        }

        @Override
        public CacheOperationListenerBuilder<D, R> withStartedListener(OperationStartedListener<D> listener) {
            // Setting a callback again replaces the previous one instead of adding to it.
            this.startedListener = listener;
            return this;
        }

        @Override
        public CacheOperationListenerBuilder<D, R> withFinishedListener(OperationFinishedListener<D, R> listener) {
            this.finishedListener = listener;
            return this;
        }

        private OperationListenerEntry<D, R> build() {
            return new OperationListenerEntry<>(descriptorType, startedListener, finishedListener);
        }
    }
}
