/*
 * Turns build cache operation callbacks into start and finish events recorded on an event sink.
 * register installs listeners for execution, archive, store, load and publish operations. Archive
 * operations produce pack events, store operations produce unpack events, and publish operations
 * produce local or remote store events. Each started listener resolves the goal execution's
 * reference id, opens an entry keyed by the mojo execution in a store attached to the listener
 * context, and records a started event with that entry's id. The matching finished listener
 * releases the entry and records a finished event, so it relies on the started listener having run
 * for the same execution.
 */
package com.torronix.maven.scan.extension.buildcache.listener;

import com.torronix.maven.common.buildcache.spi.ArchiveOperation;
import com.torronix.maven.common.buildcache.spi.ExecutionOperation;
import com.torronix.maven.common.buildcache.spi.LoadOperation;
import com.torronix.maven.common.buildcache.spi.PublishOperation;
import com.torronix.maven.common.buildcache.spi.StoreOperation;
import com.torronix.scan.eventmodel.MvnBuildCacheLocalLoadFinished_1_0;
import com.torronix.scan.eventmodel.MvnBuildCacheLocalLoadStarted_1_0;
import com.torronix.scan.eventmodel.MvnBuildCacheLocalStoreFinished_1_0;
import com.torronix.scan.eventmodel.MvnBuildCacheLocalStoreStarted_1_0;
import com.torronix.scan.eventmodel.MvnBuildCachePackFinished_1_0;
import com.torronix.scan.eventmodel.MvnBuildCachePackStarted_1_0;
import com.torronix.scan.eventmodel.MvnBuildCacheRemoteLoadFinished_1_0;
import com.torronix.scan.eventmodel.MvnBuildCacheRemoteLoadStarted_1_0;
import com.torronix.scan.eventmodel.MvnBuildCacheRemoteStoreFinished_1_0;
import com.torronix.scan.eventmodel.MvnBuildCacheRemoteStoreStarted_1_0;
import com.torronix.scan.eventmodel.MvnBuildCacheUnpackFinished_1_0;
import com.torronix.scan.eventmodel.MvnBuildCacheUnpackStarted_1_0;
import com.torronix.maven.scan.extension.internal.listener.system.CacheOperationListenerRegistry;
import com.torronix.maven.scan.extension.exception.ExceptionDataBuilder;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionId;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionIdHolder;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionIdRef;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionRefRegistry;
import com.torronix.scan.plugin.internal.events.EventSink;

public final class CacheEventRegistrar {

    /**
     * The same holder is handed to every started listener so each can resolve an execution's
     * reference id. Execution results are kept only as context state and produce no event.
     */
    public static void register(EventSink eventSink, CacheOperationListenerRegistry registry, MojoExecutionIdHolder mojoExecutionIdStore) {
        registerMojoResult(registry);
        registerPack(eventSink, registry, mojoExecutionIdStore);
        registerUnpack(eventSink, registry, mojoExecutionIdStore);
        registerLoad(eventSink, registry, mojoExecutionIdStore);
        registerStore(eventSink, registry, mojoExecutionIdStore);
    }

    /**
     * Keeps each execution's result under its mojo execution id for a later take. A second finish
     * for the same execution replaces the earlier result. No event is sent, and failure and
     * timestamp are ignored.
     */
    private static void registerMojoResult(CacheOperationListenerRegistry registry) {
        registry.register(ExecutionOperation.class).withFinishedListener((descriptor, result, failure, timestamp, ctx) ->
            MojoExecutionResultStore.getInstance(ctx).put(MojoExecutionId.fromGoalExecution(descriptor.getGoalExecution()), result)
        );
    }

    private static void registerPack(EventSink eventSink, CacheOperationListenerRegistry registry, MojoExecutionIdHolder mojoExecutionIdStore) {
        registry.register(ArchiveOperation.class)
            .withStartedListener((descriptor, timestamp, ctx) -> {
                // Both listeners derive the mojo execution id from the descriptor's goal
                // execution, so started and finished callbacks for the same goal execution meet on
                // the same map key.
                MojoExecutionId mojoExecutionId = MojoExecutionId.fromGoalExecution(descriptor.getGoalExecution());
                MojoExecutionIdRef mojoExecutionIdRef = MojoExecutionRefRegistry.of(ctx, mojoExecutionIdStore).find(mojoExecutionId);
                // An execution without a registered reference gets no pack events and no store
                // entry.
                if (mojoExecutionIdRef == null) {
                    return;
                }
                long goalExecutionId = mojoExecutionIdRef.getId();
                // The key combines the cache key with the execution, but the store is indexed by
                // execution alone. A second archive started for the same execution before the
                // first finishes therefore throws.
                long id = PackOperationStore.getInstance(ctx).create(mojoExecutionId, new OperationKey(descriptor.getCacheKey(), mojoExecutionId)).getId();
                eventSink.record(timestamp, new MvnBuildCachePackStarted_1_0(
                    goalExecutionId,
                    id,
                    descriptor.getCacheKey()
                ));
            })
            .withFinishedListener((descriptor, result, failure, timestamp, ctx) -> {
                MojoExecutionId mojoExecutionId = MojoExecutionId.fromGoalExecution(descriptor.getGoalExecution());
                // release throws when no entry exists, so this relies on the started listener having created
                // one for the same execution.
                PackOperationStore.PackOperation cachePackOperationIdRef = PackOperationStore.getInstance(ctx).release(mojoExecutionId);
                if (cachePackOperationIdRef == null) {
                    return;
                }
                // The entry's release() supplies the operation id written into the finished event.
                long id = cachePackOperationIdRef.release();
                // Without a result, the archive size and entry count are sent as null. The
                // failure, if any, is turned into exception data by the context's builder.
                eventSink.record(timestamp, new MvnBuildCachePackFinished_1_0(
                    id,
                    result != null ? result.getArchiveSize() : null,
                    result != null ? result.getArchiveEntryCount() : null,
                    ExceptionDataBuilder.forContext(ctx).build(failure)));
            });
    }

    /**
     * Listens to StoreOperation and reports its callbacks as unpack events. Unlike the pack
     * started event, the unpack started event also carries the descriptor's archive size.
     */
    private static void registerUnpack(EventSink eventSink, CacheOperationListenerRegistry registry, MojoExecutionIdHolder mojoExecutionIdStore) {
        registry.register(StoreOperation.class)
            .withStartedListener((descriptor, timestamp, ctx) -> {
                MojoExecutionId mojoExecutionId = MojoExecutionId.fromGoalExecution(descriptor.getGoalExecution());
                MojoExecutionIdRef mojoExecutionIdRef = MojoExecutionRefRegistry.of(ctx, mojoExecutionIdStore).find(mojoExecutionId);
                if (mojoExecutionIdRef == null) {
                    return;
                }
                long goalExecutionId = mojoExecutionIdRef.getId();
                // Entries come from the context's OperationRegistry rather than from an
                // OperationStore subclass, but they are opened and released by mojo execution in
                // the same way.
                long id = OperationRegistry.forContext(ctx).create(mojoExecutionId, new OperationKey(descriptor.getCacheKey(), mojoExecutionId)).getId();
                eventSink.record(timestamp, new MvnBuildCacheUnpackStarted_1_0(
                    goalExecutionId,
                    id,
                    descriptor.getCacheKey(),
                    descriptor.getArchiveSize()
                ));
            })
            .withFinishedListener((descriptor, result, failure, timestamp, ctx) -> {
                MojoExecutionId mojoExecutionId = MojoExecutionId.fromGoalExecution(descriptor.getGoalExecution());
                OperationRegistry.OperationEntry cacheUnpackOperationIdRef = OperationRegistry.forContext(ctx).release(mojoExecutionId);
                if (cacheUnpackOperationIdRef == null) {
                    return;
                }
                long id = cacheUnpackOperationIdRef.release();
                // Only an unpack that finished without a failure is tracked, so
                // UnpackTracker.untrack finds an execution only after a successful unpack. The
                // entry is released either way.
                if (failure == null) {
                    UnpackTracker.getInstance(ctx).track(mojoExecutionId);
                }
                eventSink.record(timestamp, new MvnBuildCacheUnpackFinished_1_0(
                    id,
                    result != null ? result.getArchiveEntryCount() : null,
                    ExceptionDataBuilder.forContext(ctx).build(failure)));
            });
    }

    /**
     * Loads go to separate local and remote stores chosen by the descriptor's cache type. A local
     * and a remote load for the same execution can be open at the same time, but two loads of the
     * same type cannot.
     */
    private static void registerLoad(EventSink eventSink, CacheOperationListenerRegistry registry, MojoExecutionIdHolder mojoExecutionIdStore) {
        registry.register(LoadOperation.class).withStartedListener((descriptor, timestamp, ctx) -> {
            MojoExecutionId mojoExecutionId = MojoExecutionId.fromGoalExecution(descriptor.getGoalExecution());
            MojoExecutionIdRef mojoExecutionIdRef = MojoExecutionRefRegistry.of(ctx, mojoExecutionIdStore).find(mojoExecutionId);
            if (mojoExecutionIdRef == null) {
                return;
            }
            long goalExecutionId = mojoExecutionIdRef.getId();
            // The cache type must be the same in both callbacks so that the finished listener
            // releases from the same store the started listener wrote to.
            switch (descriptor.getCacheType()) {
                case LOCAL: {
                    long id = LocalLoadOperationStore.getInstance(ctx).create(mojoExecutionId, new OperationKey(descriptor.getCacheKey(), mojoExecutionId)).getId();
                    eventSink.record(timestamp, new MvnBuildCacheLocalLoadStarted_1_0(
                        goalExecutionId,
                        id,
                        descriptor.getCacheKey()
                    ));
                    break;
                }
                case REMOTE: {
                    long id = RemoteLoadOperationStore.getInstance(ctx).create(mojoExecutionId, new OperationKey(descriptor.getCacheKey(), mojoExecutionId)).getId();
                    eventSink.record(timestamp, new MvnBuildCacheRemoteLoadStarted_1_0(
                        goalExecutionId,
                        id,
                        descriptor.getCacheKey()
                    ));
                    break;
                }
                // Any cache type other than LOCAL and REMOTE throws, which fails the callback
                // instead of dropping the event.
                default:
                    throw new IllegalStateException(String.format("Unsupported value '%s'.", descriptor.getCacheType()));
            }
        }).withFinishedListener((descriptor, result, failure, timestamp, ctx) -> {
            MojoExecutionId mojoExecutionId = MojoExecutionId.fromGoalExecution(descriptor.getGoalExecution());
            switch (descriptor.getCacheType()) {
                case LOCAL: {
                    LocalLoadOperationStore.LocalLoadOperation cacheLocalLoadOperationIdRef = LocalLoadOperationStore.getInstance(ctx).release(mojoExecutionId);
                    if (cacheLocalLoadOperationIdRef == null) {
                        return;
                    }
                    // an archive size of -1 is reported as absent
                    eventSink.record(timestamp, new MvnBuildCacheLocalLoadFinished_1_0(
                        cacheLocalLoadOperationIdRef.release(),
                        result != null ? result.isHit() : null,
                        result != null ? result.getArchiveSize() != -1 ? result.getArchiveSize() : null : null,
                        ExceptionDataBuilder.forContext(ctx).build(failure)));
                    break;
                }
                case REMOTE: {
                    RemoteLoadOperationStore.RemoteLoadOperation cacheRemoteLoadOperationIdRef = RemoteLoadOperationStore.getInstance(ctx).release(mojoExecutionId);
                    if (cacheRemoteLoadOperationIdRef == null) {
                        return;
                    }
                    // The remote finish uses the same hit and size mapping as the local branch,
                    // but takes its id from the remote store's entry.
                    eventSink.record(timestamp, new MvnBuildCacheRemoteLoadFinished_1_0(
                        cacheRemoteLoadOperationIdRef.release(),
                        result != null ? result.isHit() : null,
                        result != null ? result.getArchiveSize() != -1 ? result.getArchiveSize() : null : null,
                        ExceptionDataBuilder.forContext(ctx).build(failure)));
                    break;
                }
                default:
                    throw new IllegalStateException(String.format("Unsupported value '%s'.", descriptor.getCacheType()));
            }
        });
    }

    /**
     * Listens to PublishOperation and reports its callbacks as local or remote store events. As
     * with loads, each cache type keeps its own store, so each type's ids and open entries stay
     * apart from the other's.
     */
    private static void registerStore(EventSink eventSink, CacheOperationListenerRegistry registry, MojoExecutionIdHolder mojoExecutionIdStore) {
        registry.register(PublishOperation.class)
            .withStartedListener((descriptor, timestamp, ctx) -> {
                MojoExecutionId mojoExecutionId = MojoExecutionId.fromGoalExecution(descriptor.getGoalExecution());
                MojoExecutionIdRef mojoExecutionIdRef = MojoExecutionRefRegistry.of(ctx, mojoExecutionIdStore).find(mojoExecutionId);
                if (mojoExecutionIdRef == null) {
                    return;
                }
                long goalExecutionId = mojoExecutionIdRef.getId();
                // Both store started events carry the descriptor's archive size, which load
                // started events do not.
                switch (descriptor.getCacheType()) {
                    case LOCAL: {
                        long id = LocalStoreOperationStore.getInstance(ctx).create(mojoExecutionId, new OperationKey(descriptor.getCacheKey(), mojoExecutionId)).getId();
                        eventSink.record(timestamp, new MvnBuildCacheLocalStoreStarted_1_0(
                            goalExecutionId,
                            id,
                            descriptor.getCacheKey(),
                            descriptor.getArchiveSize()
                        ));
                        break;
                    }
                    case REMOTE: {
                        long id = RemoteStoreOperationStore.getInstance(ctx).create(mojoExecutionId, new OperationKey(descriptor.getCacheKey(), mojoExecutionId)).getId();
                        eventSink.record(timestamp, new MvnBuildCacheRemoteStoreStarted_1_0(
                            goalExecutionId,
                            id,
                            descriptor.getCacheKey(),
                            descriptor.getArchiveSize()
                        ));
                        break;
                    }
                    default:
                        throw new IllegalStateException(String.format("Unsupported value '%s'.", descriptor.getCacheType()));
                }
            }).withFinishedListener((descriptor, result, failure, timestamp, ctx) -> {
                // The stored flag comes from the result and is null when there is no result. The
                // id comes from the released entry of the store that matches the cache type.
                MojoExecutionId mojoExecutionId = MojoExecutionId.fromGoalExecution(descriptor.getGoalExecution());
                switch (descriptor.getCacheType()) {
                    case LOCAL: {
                        LocalStoreOperationStore.LocalStoreOperation cacheLocalStoreOperationIdRef = LocalStoreOperationStore.getInstance(ctx).release(mojoExecutionId);
                        if (cacheLocalStoreOperationIdRef == null) {
                            return;
                        }
                        eventSink.record(timestamp, new MvnBuildCacheLocalStoreFinished_1_0(
                            cacheLocalStoreOperationIdRef.release(),
                            result != null ? result.isStored() : null,
                            ExceptionDataBuilder.forContext(ctx).build(failure)));
                        break;
                    }
                    case REMOTE: {
                        RemoteStoreOperationStore.RemoteStoreOperation cacheRemoteStoreOperationIdRef = RemoteStoreOperationStore.getInstance(ctx).release(mojoExecutionId);
                        if (cacheRemoteStoreOperationIdRef == null) {
                            return;
                        }
                        eventSink.record(timestamp, new MvnBuildCacheRemoteStoreFinished_1_0(
                            cacheRemoteStoreOperationIdRef.release(),
                            result != null ? result.isStored() : null,
                            ExceptionDataBuilder.forContext(ctx).build(failure)));
                        break;
                    }
                    default:
                        throw new IllegalStateException(String.format("Unsupported value '%s'.", descriptor.getCacheType()));
                }
            });
    }

}
