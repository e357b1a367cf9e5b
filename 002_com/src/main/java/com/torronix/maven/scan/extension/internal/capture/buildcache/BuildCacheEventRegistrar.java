/*
 * Turns build cache pack, unpack, load and store operations into pairs of started and finished
 * events, each tied to the mojo execution that runs it. On start, a listener derives the execution
 * id from the parent mojo execution and looks up that execution's reference. If no reference is
 * found, the operation is not captured. Otherwise the listener records an operation key in a
 * per-context store under the execution id and emits a started event carrying the parent id and
 * the new operation id. On finish it takes the entry back by the same execution id and emits the
 * finished event with that id. Load and store keep remote and local operations in separate stores.
 */
package com.torronix.maven.scan.extension.internal.capture.buildcache;

import com.torronix.maven.common.operations.MojoExecutionOperation;
import com.torronix.maven.scan.extension.internal.capture.execution.MojoExecutionId;
import com.torronix.maven.scan.extension.internal.capture.execution.MojoExecutionIdLookup;
import com.torronix.maven.scan.extension.internal.capture.execution.MojoExecutionIdRef;
import com.torronix.maven.scan.extension.internal.capture.execution.MojoExecutionIdStore;
import com.torronix.maven.scan.extension.internal.capture.failure.FailureConverter;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalLoadFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalLoadStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalStoreFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalStoreStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCachePackFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCachePackStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteLoadFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteLoadStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteStoreFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteStoreStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheUnpackFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheUnpackStarted_1_0;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.operations.listeners.OperationListenerRegistry;

import org.buildcache.core.internal.operations.LoadOperation;
import org.buildcache.core.internal.operations.PackOperation;
import org.buildcache.core.internal.operations.StoreOperation;
import org.buildcache.core.internal.operations.UnpackOperation;

public final class BuildCacheEventRegistrar {
    /**
     * The mojo execution listener is registered before the cache operation listeners. All
     * listeners share the event sink, and the id store is passed through to the lookups that
     * resolve each operation's parent reference.
     */
    public static void registerAll(EventSink eventSink, OperationListenerRegistry registry, MojoExecutionIdStore mojoExecutionIdIdStore) {
        registerMojoExecutionListener(registry);

        registerPackListeners(eventSink, registry, mojoExecutionIdIdStore);

        registerUnpackListeners(eventSink, registry, mojoExecutionIdIdStore);

        registerLoadListeners(eventSink, registry, mojoExecutionIdIdStore);

        registerStoreListeners(eventSink, registry, mojoExecutionIdIdStore);
    }

    /**
     * At start this only obtains the context's result store and discards the return value. On
     * result it records the finished mojo result under the execution's id.
     */
    private static void registerMojoExecutionListener(OperationListenerRegistry registry) {
        registry.forOperation(MojoExecutionOperation.class)
            .onStarted((context, mojoExecutionStarted) -> MojoResultStore.forContext(context))
            .onResult((context, mojoExecutionStarted, mojoExecutionFinished) ->
                MojoResultStore.forContext(context).put(MojoExecutionId.of(mojoExecutionStarted.getMojoExecution()), mojoExecutionFinished)
            );

    }

    private static void registerPackListeners(EventSink eventSink, OperationListenerRegistry registry, MojoExecutionIdStore mojoExecutionIdIdStore) {
        registry.forOperation(PackOperation.class)
            .onStarted((context, buildCachePackStarted) -> {
                // The execution id is derived the same way in the start and finish callbacks,
                // which is what lets the finish callback find the entry stored here.
                MojoExecutionId mojoExecutionId = MojoExecutionId.of(context.getParent(MojoExecutionOperation.Details.class).getMojoExecution());
                MojoExecutionIdRef mavenBuildRequestId = MojoExecutionIdLookup.forContext(context, mojoExecutionIdIdStore).find(mojoExecutionId);
                // Without a parent reference, no entry is stored and no started event is emitted,
                // so the finish callback should find nothing to take.
                if (mavenBuildRequestId == null) {
                    return;
                }
                long parentOperationId = mavenBuildRequestId.getId();
                OperationKey operationKey = new OperationKey(buildCachePackStarted.getCacheKey(), mojoExecutionId);
                // The key combines the cache key with the execution id. The returned reference
                // supplies the operation id used in both events.
                PackOperationStore.IdRef operationId = PackOperationStore.forContext(context).store(mojoExecutionId, operationKey);
                long operationIdentifier = operationId.getId();
                // The failure converter for this context is obtained at start and its result is
                // not used here. The finish callback uses it to turn the throwable into the
                // failure field.
                FailureConverter.forContext(context);
                eventSink.emit(context.getStartTime(), new MvnBuildCachePackStarted_1_0(
                    parentOperationId,
                    operationIdentifier,
                    buildCachePackStarted.getCacheKey()
                ));
            })
            .onFinished((context, buildCachePackStarted, buildCachePackFinished, throwable) -> {
                MojoExecutionId mojoExecutionId = MojoExecutionId.of(context.getParent(MojoExecutionOperation.Details.class).getMojoExecution());
                PackOperationStore store = PackOperationStore.forContext(context);
                // take removes the entry, so each stored operation is finished at most once. A
                // null result means start skipped this operation, and nothing is emitted.
                PackOperationStore.IdRef cachePackOperationId = store.take(mojoExecutionId);
                if (cachePackOperationId == null) {
                    return;
                }
                long operationIdentifier = cachePackOperationId.getOperationId();
                // The finished event carries only the operation id. The link to the parent mojo
                // execution was already sent in the started event.
                eventSink.emit(context.getFinishTime(), new MvnBuildCachePackFinished_1_0(
                    operationIdentifier,
                    (buildCachePackFinished != null ? buildCachePackFinished.getArchiveSize() : null),
                    (buildCachePackFinished != null ? buildCachePackFinished.getArchiveEntryCount() : null),
                    FailureConverter.forContext(context).convert(throwable))
                );
            });
    }

    private static void registerUnpackListeners(EventSink eventSink, OperationListenerRegistry registry, MojoExecutionIdStore mojoExecutionIdIdStore) {
        registry.forOperation(UnpackOperation.class)
            .onStarted((context, buildCacheUnpackStarted) -> {
                MojoExecutionId mojoExecutionId = MojoExecutionId.of(context.getParent(MojoExecutionOperation.Details.class).getMojoExecution());
                MojoExecutionIdRef mavenBuildRequestId = MojoExecutionIdLookup.forContext(context, mojoExecutionIdIdStore).find(mojoExecutionId);
                if (mavenBuildRequestId == null) {
                    return;
                }
                long parentOperationId = mavenBuildRequestId.getId();
                OperationKey operationKey = new OperationKey(buildCacheUnpackStarted.getCacheKey(), mojoExecutionId);
                UnpackOperationStore.IdRef operationId = UnpackOperationStore.forContext(context).store(mojoExecutionId, operationKey);
                long operationIdentifier = operationId.getId();
                // The file metric context for this context is obtained at start. At finish it is
                // finished for this execution only when no throwable was reported.
                FileMetricContext.forContext(context);
                eventSink.emit(context.getStartTime(), new MvnBuildCacheUnpackStarted_1_0(
                    parentOperationId,
                    operationIdentifier,
                    buildCacheUnpackStarted.getCacheKey(),
                    buildCacheUnpackStarted.getArchiveSize())
                );
            })
            .onFinished((context, buildCacheUnpackStarted, buildCacheUnpackFinished, throwable) -> {
                MojoExecutionId mojoExecutionId = MojoExecutionId.of(context.getParent(MojoExecutionOperation.Details.class).getMojoExecution());
                UnpackOperationStore.IdRef cacheUnpackOperationId = UnpackOperationStore.forContext(context).take(mojoExecutionId);
                if (cacheUnpackOperationId == null) {
                    return;
                }
                long operationIdentifier = cacheUnpackOperationId.getOperationId();
                if (throwable == null) {
                    // only when the unpack succeeded
                    FileMetricContext fileMetricContext = FileMetricContext.forContext(context);
                    fileMetricContext.finish(mojoExecutionId);
                }
                // The entry count is null without finished details. The archive size was already
                // reported in the started event from the start details.
                eventSink.emit(context.getFinishTime(), new MvnBuildCacheUnpackFinished_1_0(
                    operationIdentifier,
                    (buildCacheUnpackFinished != null ? buildCacheUnpackFinished.getArchiveEntryCount() : null),
                    FailureConverter.forContext(context).convert(throwable))
                );
            });
    }

    private static void registerLoadListeners(EventSink eventSink, OperationListenerRegistry registry, MojoExecutionIdStore mojoExecutionIdIdStore) {
        registry.forOperation(LoadOperation.class)
            .onStarted((context, buildCacheLoadStarted) -> {
                MojoExecutionId mojoExecutionId = MojoExecutionId.of(context.getParent(MojoExecutionOperation.Details.class).getMojoExecution());
                MojoExecutionIdRef mavenBuildRequestId = MojoExecutionIdLookup.forContext(context, mojoExecutionIdIdStore).find(mojoExecutionId);
                if (mavenBuildRequestId == null) {
                    return;
                }
                long parentOperationId = mavenBuildRequestId.getId();

                // The location picks both the store and the event type. A location other than
                // REMOTE or LOCAL throws after the parent lookup and before anything is stored or
                // emitted.
                switch (buildCacheLoadStarted.getLocation()) {
                    case REMOTE: {
                        OperationKey operationKey = new OperationKey(buildCacheLoadStarted.getCacheKey(), mojoExecutionId);
                        long operationIdentifier = RemoteLoadOperationStore.forContext(context).store(mojoExecutionId, operationKey).getId();

                        eventSink.emit(context.getStartTime(), new MvnBuildCacheRemoteLoadStarted_1_0(
                            parentOperationId,
                            operationIdentifier,
                            buildCacheLoadStarted.getCacheKey()
                        ));
                        break;
                    }

                    case LOCAL: {
                        OperationKey operationKey = new OperationKey(buildCacheLoadStarted.getCacheKey(), mojoExecutionId);
                        long operationIdentifier = LocalLoadOperationStore.forContext(context).store(mojoExecutionId, operationKey).getId();
                        eventSink.emit(context.getStartTime(), new MvnBuildCacheLocalLoadStarted_1_0(
                            parentOperationId,
                            operationIdentifier,
                            buildCacheLoadStarted.getCacheKey()
                        ));
                        break;
                    }

                    default:
                        throw new IllegalStateException(String.format("Unsupported value '%s'.", buildCacheLoadStarted.getLocation()));
                }
            })
            .onFinished((context, buildCacheLoadStarted, buildCacheLoadFinished, throwable) -> {
                MojoExecutionId mojoExecutionId = MojoExecutionId.of(context.getParent(MojoExecutionOperation.Details.class).getMojoExecution());
                // The switch uses the started details' location, so a load is taken from the same
                // remote or local store it was put in at start.
                switch (buildCacheLoadStarted.getLocation()) {
                    case REMOTE: {
                        RemoteLoadOperationStore.IdRef cacheRemoteLoadOperation = RemoteLoadOperationStore.forContext(context).take(mojoExecutionId);
                        if (cacheRemoteLoadOperation == null) {
                            return;
                        }
                        long operationIdentifier = cacheRemoteLoadOperation.getOperationId();

                        eventSink.emit(context.getFinishTime(), new MvnBuildCacheRemoteLoadFinished_1_0(
                            operationIdentifier,
                            (buildCacheLoadFinished != null ? buildCacheLoadFinished.isHit() : null),
                            (buildCacheLoadFinished != null && buildCacheLoadFinished.isHit() ? buildCacheLoadFinished.getArchiveSize() : null),
                            FailureConverter.forContext(context).convert(throwable)));
                        break;
                    }

                    case LOCAL: {
                        LocalLoadOperationStore.IdRef cacheLocalLoadOperation = LocalLoadOperationStore.forContext(context).take(mojoExecutionId);
                        if (cacheLocalLoadOperation == null) {
                            return;
                        }
                        long operationIdentifier = cacheLocalLoadOperation.getOperationId();

                        eventSink.emit(context.getFinishTime(), new MvnBuildCacheLocalLoadFinished_1_0(
                            operationIdentifier,
                            (buildCacheLoadFinished != null ? buildCacheLoadFinished.isHit() : null),
                            (buildCacheLoadFinished != null && buildCacheLoadFinished.isHit() ? buildCacheLoadFinished.getArchiveSize() : null),
                            FailureConverter.forContext(context).convert(throwable)));
                        break;
                    }

                    default:
                        throw new IllegalStateException(String.format("Unsupported value '%s'.", buildCacheLoadStarted.getLocation()));
                }
            });
    }

    private static void registerStoreListeners(EventSink eventSink, OperationListenerRegistry registry, MojoExecutionIdStore mojoExecutionIdIdStore) {
        registry.forOperation(StoreOperation.class)
            .onStarted((context, buildCacheStoreStarted) -> {

                MojoExecutionId mojoExecutionId = MojoExecutionId.of(context.getParent(MojoExecutionOperation.Details.class).getMojoExecution());
                MojoExecutionIdRef mavenBuildRequestId = MojoExecutionIdLookup.forContext(context, mojoExecutionIdIdStore).find(mojoExecutionId);
                if (mavenBuildRequestId == null) {
                    return;
                }
                long parentOperationId = mavenBuildRequestId.getId();

                // As with loads, remote and local stores use separate stores. The archive size
                // comes from the start details because the finished event reports only whether the
                // entry was stored.
                switch (buildCacheStoreStarted.getLocation()) {
                    case REMOTE: {
                        OperationKey operationKey = new OperationKey(buildCacheStoreStarted.getCacheKey(), mojoExecutionId);
                        long operationIdentifier = RemoteStoreOperationStore.forContext(context).store(mojoExecutionId, operationKey).getId();

                        eventSink.emit(context.getStartTime(), new MvnBuildCacheRemoteStoreStarted_1_0(
                            parentOperationId,
                            operationIdentifier,
                            buildCacheStoreStarted.getCacheKey(),
                            buildCacheStoreStarted.getArchiveSize()));
                        break;
                    }

                    case LOCAL: {
                        OperationKey operationKey = new OperationKey(buildCacheStoreStarted.getCacheKey(), mojoExecutionId);
                        long operationIdentifier = LocalStoreOperationStore.forContext(context).store(mojoExecutionId, operationKey).getId();

                        eventSink.emit(context.getStartTime(), new MvnBuildCacheLocalStoreStarted_1_0(
                            parentOperationId,
                            operationIdentifier,
                            buildCacheStoreStarted.getCacheKey(),
                            buildCacheStoreStarted.getArchiveSize()));
                        break;
                    }

                    default:
                        throw new IllegalStateException(String.format("Unsupported value '%s'.", buildCacheStoreStarted.getLocation()));
                }
            })
            .onFinished((context, buildCacheStoreStarted, buildCacheStoreFinished, throwable) -> {
                // No parent lookup is done here. Whether a finished event is emitted depends only
                // on whether the start callback stored an entry.
                MojoExecutionId mojoExecutionId = MojoExecutionId.of(context.getParent(MojoExecutionOperation.Details.class).getMojoExecution());

                switch (buildCacheStoreStarted.getLocation()) {
                    case REMOTE: {
                        RemoteStoreOperationStore.IdRef cacheRemoteStoreOperation = RemoteStoreOperationStore.forContext(context).take(mojoExecutionId);
                        if (cacheRemoteStoreOperation == null) {
                            return;
                        }
                        long operationIdentifier = cacheRemoteStoreOperation.getOperationId();

                        eventSink.emit(context.getFinishTime(), new MvnBuildCacheRemoteStoreFinished_1_0(
                            operationIdentifier,
                            (buildCacheStoreFinished != null ? buildCacheStoreFinished.isStored() : null),
                            FailureConverter.forContext(context).convert(throwable))
                        );
                        break;
                    }

                    case LOCAL: {
                        LocalStoreOperationStore.IdRef cacheLocalStoreOperation = LocalStoreOperationStore.forContext(context).take(mojoExecutionId);
                        if (cacheLocalStoreOperation == null) {
                            return;
                        }
                        long operationIdentifier = cacheLocalStoreOperation.getOperationId();

                        eventSink.emit(context.getFinishTime(), new MvnBuildCacheLocalStoreFinished_1_0(
                            operationIdentifier,
                            (buildCacheStoreFinished != null ? buildCacheStoreFinished.isStored() : null),
                            FailureConverter.forContext(context).convert(throwable))
                        );
                        break;
                    }

                    default:
                        throw new IllegalStateException(String.format("Unsupported value '%s'.", buildCacheStoreStarted.getLocation()));
                }
            });
    }

    private BuildCacheEventRegistrar() {
    }
}
