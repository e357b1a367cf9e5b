package com.torronix.maven.scan.extension.internal.listener.system;

import com.torronix.maven.common.buildcache.spi.OperationRequest;
import com.torronix.maven.common.buildcache.spi.OperationResult;
import com.torronix.scan.plugin.internal.timestamp.Timestamps;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.util.function.Consumer;

/**
 * Construction of the EventListenerSystem.
 */
public final class EventListenerSystemFactory {

    /**
     * @param timestamps                             The event timestamp generator.
     * @param attachmentRegistry                     Maven Extension Context
     * @param eventListenerRegistryConsumer          Consumer for custom Event Listeners
     * @param cacheOperationListenerRegistryConsumer Consumer for custom Cache Operation Listeners
     * @return the instance
     */
    public static EventListenerSystem create(
        Worker worker,
        Timestamps timestamps,
        AttachmentRegistry attachmentRegistry,
        Consumer<? super EventListenerRegistry> eventListenerRegistryConsumer,
        Consumer<? super CacheOperationListenerRegistry> cacheOperationListenerRegistryConsumer) {

        // Custom listeners are registered before the cache bridges below, so for the same event
        // they come first.
        EventListenerRegistryImpl registry = new EventListenerRegistryImpl(attachmentRegistry, worker);
        // Consume the registration of listeners
        eventListenerRegistryConsumer.accept(registry);

        // Build and register operation listeners
        final CacheOperationListenerRegistryImpl cacheOperationListenerRegistry = new CacheOperationListenerRegistryImpl(attachmentRegistry);
        // All cache listeners must be registered here, before buildDispatcher reads the builders.
        cacheOperationListenerRegistryConsumer.accept(cacheOperationListenerRegistry);

        // Listener sets for descriptor types are built lazily, on each type's first event.
        final CacheOperationSink cacheOperationDispatcher = cacheOperationListenerRegistry.buildDispatcher();
        // Now transform OperationRequest and OperationResult to CacheOperationSink as default listeners
        registry.register(
            OperationRequest.class,
            (event, timestamp, context) -> cacheOperationDispatcher.started(
                event.getDescriptor(),
                timestamp
            )
        );
        // Both bridges use plain register, so cache listeners are called from work submitted to
        // the worker.
        registry.register(
            OperationResult.class,
            (event, timestamp, context) -> cacheOperationDispatcher.finished(
                event.getDescriptor(),
                event.getResult(),
                event.getFailure(),
                timestamp
            )
        );

        // Final listener dispatcher built up iteratively with the event listeners
        EventDispatcher dispatcher = registry.build();
        // Every published event gets its timestamp here, before any listener is chosen.
        EventForwarder adapter = new EventForwarder(timestamps, dispatcher);
        return new EventListenerSystem(worker, adapter);
    }
}
