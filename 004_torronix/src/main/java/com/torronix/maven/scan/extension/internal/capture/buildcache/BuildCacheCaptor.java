/*
 * Turns build-cache work that runs inside a mojo execution into scan events, registering start and
 * finish listeners on the given registry for pack, unpack, local load, remote load, local store
 * and remote store. Each start listener finds the enclosing mojo execution through the ancestor
 * details and uses its event id from MojoExecutionIdRefs as the parent. It then opens a per-kind
 * record keyed by that mojo execution id, whose id becomes the cache operation id, and emits a
 * Started event. The matching finish listener looks the record up by the same key, completes it
 * and emits a Finished event carrying that id, so a start must precede its finish for the same
 * mojo execution. Remote load and store also copy progress details onto the open record, which the
 * finish listener reads for the server address, the artifact size and the rejected reason. A
 * separate listener files each finished mojo execution's result details in MojoExecutionResults.
 */
package com.torronix.maven.scan.extension.internal.capture.buildcache;

import com.torronix.enterprise.agent.cache.remote.RemoteArtifact;
import com.torronix.enterprise.agent.cache.remote.RemoteLoadDetails;
import com.torronix.enterprise.agent.cache.remote.RemoteStoreDetails;
import com.torronix.enterprise.agent.progress.RemoteFallbackDetails;
import com.torronix.enterprise.buildcache.key.CacheKeys;
import com.torronix.maven.common.operations.MojoExecutionBuildOperationType;
import com.torronix.maven.scan.extension.internal.capture.failure.FailureCapture;
import com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionId;
import com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionIdRef;
import com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionIdRefs;
import com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionIdStore;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheArtifactRejectedReason_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalLoadFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalLoadStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalStoreFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheLocalStoreStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCachePackFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCachePackStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteFallback_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteLoadFinished_1_1;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteLoadStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteStoreFinished_1_3;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheRemoteStoreStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheUnpackFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildCacheUnpackStarted_1_0;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.operations.listener.BuildOperationContext;
import com.torronix.scan.plugin.internal.operations.listener.BuildOperationListenerRegistry;

import java.util.Optional;

import org.gradle.caching.internal.operations.BuildCacheArchivePackBuildOperationType;
import org.gradle.caching.internal.operations.BuildCacheArchiveUnpackBuildOperationType;
import org.gradle.caching.internal.operations.BuildCacheLocalLoadBuildOperationType;
import org.gradle.caching.internal.operations.BuildCacheLocalStoreBuildOperationType;
import org.gradle.caching.internal.operations.BuildCacheRemoteLoadBuildOperationType;
import org.gradle.caching.internal.operations.BuildCacheRemoteStoreBuildOperationType;

/**
 * Captures build cache operations.
 */
public final class BuildCacheCaptor {

    /**
     * Register build cache operation capture hooks.
     */
    public static void register(EventSink eventSink,
                                BuildOperationListenerRegistry registry,
                                MojoExecutionIdStore mojoExecutionIdIdStore) {

        // Every cache listener below dereferences the result of findAncestorDetails for the mojo
        // execution details directly, so each one relies on the cache operation being nested under
        // a mojo execution operation.
        registerMavenOperations(registry);
        registerPackOperations(eventSink, registry, mojoExecutionIdIdStore);
        registerUnpackOperations(eventSink, registry, mojoExecutionIdIdStore);
        registerLoadOperations(eventSink, registry, mojoExecutionIdIdStore);
        registerStoreOperations(eventSink, registry, mojoExecutionIdIdStore);
    }

    /**
     * The start listener discards the value of MojoExecutionResults.get, so it is called only for
     * whatever effect get has on the context before the finish listener calls get again and stores
     * into it.
     */
    private static void registerMavenOperations(BuildOperationListenerRegistry registry) {

        registry.forType(MojoExecutionBuildOperationType.class)
            .onStart((startingContext, operation) -> {
                MojoExecutionResults.get(startingContext);
            })
            .onFinish((finishContext, operation, details, failure) -> {
                // When the operation reports no details, the shared empty result is stored
                // instead, so a finished mojo execution always has a non-null entry; the failure
                // argument is not used here.
                MojoExecutionResults.get(finishContext)
                    .put(MojoExecutionId.of(operation.getMojoExecutionId()), details != null ? details : MojoExecutionResults.emptyResult());
            });
    }

    /**
     * Pack listeners pair a Started and a Finished event through the cache id that PackOperations
     * hands out on start and returns again on finish.
     */
    private static void registerPackOperations(EventSink eventSink,
                                               BuildOperationListenerRegistry registry,
                                               MojoExecutionIdStore mojoExecutionIdIdStore) {

        registry.forType(BuildCacheArchivePackBuildOperationType.class)
            .onStart((startingContext, details) -> {

                // The wrapped mojo execution id is the key shared by MojoExecutionIdRefs and the
                // per-kind operation records, and finish recomputes it the same way to find the
                // record opened here.
                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(startingContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                // The parent id is the mojo execution's id in the event model, which links this
                // cache event to its mojo in the scan.
                long parentId = MojoExecutionIdRefs.get(startingContext, mojoExecutionIdIdStore)
                    .getRef(mojoExecutionOperationId).getId();

                // The key is converted once and the same bytes go into both the CacheOperation
                // record and the Started event.
                byte[] cacheKey = CacheKeys.toBytes(details.getCacheKey());

                // The record is filed under the mojo execution id, so finish can recover this
                // cache id without it being passed through the build operation.
                long cacheId = PackOperations.get(startingContext)
                    .start(mojoExecutionOperationId, new CacheOperation(cacheKey, mojoExecutionOperationId))
                    .getId();

                // The result is discarded; the call is made on the starting context so that the
                // finish listener's later FailureCapture.get works on the same context's capture.
                FailureCapture.get(startingContext);

                eventSink.emit(startingContext.getStartTime(),
                    new MvnBuildCachePackStarted_1_0(parentId, cacheId, cacheKey));
            })
            .onFinish((finishContext, details, result, failure) -> {

                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(finishContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                // complete returns the cache id assigned on start, which ties the Finished event
                // back to the Started event.
                long cacheId = PackOperations.get(finishContext).finish(mojoExecutionOperationId).complete();

                FailureCapture errorMessage = FailureCapture.get(finishContext);
                // With no result, for example when packing failed, size and entry count are sent
                // as null, and the failure comes from the captured failure state combined with the
                // failure argument.
                eventSink.emit(finishContext.getFinishTime(),
                    new MvnBuildCachePackFinished_1_0(cacheId,
                        result != null ? result.getArchiveSize() : null,
                        result != null ? result.getArchiveEntryCount() : null,
                        errorMessage.toFailure(failure)));
            });
    }

    /**
     * Unpack listeners follow the pack pattern, and additionally note in UnpackedMojoExecutions
     * which mojo executions had their outputs unpacked.
     */
    private static void registerUnpackOperations(EventSink eventSink,
                                                 BuildOperationListenerRegistry registry,
                                                 MojoExecutionIdStore mojoExecutionIdIdStore) {

        registry.forType(BuildCacheArchiveUnpackBuildOperationType.class)
            .onStart((startingContext, details) -> {

                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(startingContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                long parentId = MojoExecutionIdRefs.get(startingContext, mojoExecutionIdIdStore)
                    .getRef(mojoExecutionOperationId).getId();

                // Called for its effect only, so the finish listener can read the failure capture
                // for this context.
                FailureCapture.get(startingContext);

                byte[] cacheKey = CacheKeys.toBytes(details.getCacheKey());
                // Uses UnpackOperations rather than PackOperations, so pack and unpack records for
                // the same mojo execution are kept apart.
                long cacheId = UnpackOperations.get(startingContext)
                    .start(mojoExecutionOperationId, new CacheOperation(cacheKey, mojoExecutionOperationId))
                    .getId();

                // The returned value is discarded; the finish listener calls get on its own
                // context and records into it.
                UnpackedMojoExecutions.get(startingContext);

                eventSink.emit(startingContext.getStartTime(),
                    new MvnBuildCacheUnpackStarted_1_0(parentId, cacheId, cacheKey, details.getArchiveSize()));
            })
            .onFinish((finishContext, details, result, failure) -> {

                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(finishContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                long cacheId = UnpackOperations.get(finishContext).finish(mojoExecutionOperationId).complete();

                // The record is keyed by the mojo execution id, not by the cache id, so readers
                // look unpacks up per mojo execution.
                if (failure == null) {
                    // only successful unpacks are recorded for the Mojo execution
                    UnpackedMojoExecutions.get(finishContext).record(mojoExecutionOperationId);
                }

                FailureCapture errorMessage = FailureCapture.get(finishContext);

                // A null result sends a null entry count while the failure is still reported.
                eventSink.emit(finishContext.getFinishTime(),
                    new MvnBuildCacheUnpackFinished_1_0(cacheId,
                        result != null ? result.getArchiveEntryCount() : null,
                        errorMessage.toFailure(failure)));
            });
    }

    /**
     * Local and remote loads are tracked in separate record stores, each keyed by the mojo
     * execution id.
     */
    private static void registerLoadOperations(EventSink eventSink,
                                               BuildOperationListenerRegistry registry,
                                               MojoExecutionIdStore mojoExecutionIdIdStore) {

        registry.forType(BuildCacheLocalLoadBuildOperationType.class)
            .onStart((startingContext, details) -> {

                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(startingContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                // The ref is only read for its id here; nothing on it is updated by this listener.
                MojoExecutionIdRef idRefToUpdate = MojoExecutionIdRefs.get(startingContext, mojoExecutionIdIdStore)
                    .getRef(mojoExecutionOperationId);

                FailureCapture.get(startingContext);
                long parentId = idRefToUpdate.getId();

                byte[] cacheKey = CacheKeys.toBytes(details.getCacheKey());
                long cacheId = LocalLoadOperations.get(startingContext)
                    .start(mojoExecutionOperationId, new CacheOperation(cacheKey, mojoExecutionOperationId))
                    .getId();

                // The Started event carries the parent mojo id, the new cache id and the key
                // bytes.
                eventSink
                    .emit(startingContext.getStartTime(), new MvnBuildCacheLocalLoadStarted_1_0(parentId, cacheId, cacheKey));
            })
            .onFinish((finishContext, details, result, failure) -> {

                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(finishContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                LocalLoadOperations.Ref idRef = LocalLoadOperations.get(finishContext).finish(mojoExecutionOperationId);

                FailureCapture errorMessage = FailureCapture.get(finishContext);

                // Hit is null when there is no result, and the archive size is sent only on a hit:
                // a miss with a result gives hit false and size null.
                eventSink.emit(finishContext.getFinishTime(),
                    new MvnBuildCacheLocalLoadFinished_1_0(idRef.complete(),
                        result != null ? result.isHit() : null,
                        result != null && result.isHit() ? result.getArchiveSize() : null,
                        errorMessage.toFailure(failure)));
            });

        // Remote load adds progress listeners that act only while a record for the same mojo
        // execution is open.
        registry.forType(BuildCacheRemoteLoadBuildOperationType.class)
            .onStart((startingContext, details) -> {

                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(startingContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                MojoExecutionIdRef refToUpdate = MojoExecutionIdRefs.get(startingContext, mojoExecutionIdIdStore)
                    .getRef(mojoExecutionOperationId);

                FailureCapture.get(startingContext);
                long parentId = refToUpdate.getId();

                byte[] cacheKey = CacheKeys.toBytes(details.getCacheKey());
                long cacheId = RemoteLoadOperations.get(startingContext)
                    .start(mojoExecutionOperationId, new CacheOperation(cacheKey, mojoExecutionOperationId))
                    .getId();

                eventSink.emit(startingContext.getStartTime(), new MvnBuildCacheRemoteLoadStarted_1_0(parentId, cacheId, cacheKey));
            })
            .onProgress(RemoteLoadDetails.class, (operationContext, details, targetBuildOperationId, progressDetails) -> {

                // The cast is needed because RemoteLoadOperations.get takes a
                // BuildOperationContext, which the progress context is expected to be.
                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(operationContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                RemoteLoadOperations.Ref refToUpdate = RemoteLoadOperations.get((BuildOperationContext) operationContext).find(mojoExecutionOperationId);
                // Progress that arrives with no open remote-load record for this mojo execution is
                // ignored.
                if (refToUpdate == null) {
                    return;
                }
                // Each RemoteLoadDetails progress overwrites the previous one, so finish sees only
                // the last details received.
                refToUpdate.details = progressDetails;
            })
            .onProgress(RemoteFallbackDetails.class, (operationContext, details, targetBuildOperationId, progressDetails) -> {

                // Fallback progress is checked against the same open record but is not stored on
                // it.
                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(operationContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                RemoteLoadOperations.Ref refToUpdate = RemoteLoadOperations.get((BuildOperationContext) operationContext).find(mojoExecutionOperationId);
                if (refToUpdate == null) {
                    return;
                }

                // This emit passes the target build operation id instead of a timestamp, and
                // forwards the fallback reason and detail unchanged.
                eventSink.emit(targetBuildOperationId,
                    new MvnBuildCacheRemoteFallback_1_0(progressDetails.reason, progressDetails.detail));
            })
            .onFinish((finishContext, details, result, failure) -> {

                // The finish listener reads the details that the progress listener stored on this
                // ref.
                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(finishContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                RemoteLoadOperations.Ref idRef = RemoteLoadOperations.get(finishContext)
                    .finish(mojoExecutionOperationId);

                FailureCapture errorMessage = FailureCapture.get(finishContext);

                // Hit and size follow the same null rules as the local load finish.
                eventSink.emit(finishContext.getFinishTime(),
                    new MvnBuildCacheRemoteLoadFinished_1_1(idRef.complete(),
                        result != null ? result.isHit() : null,
                        result != null && result.isHit() ? result.getArchiveSize() : null,
                        errorMessage.toFailure(failure),
                        Optional.ofNullable(idRef.details).map(loadDetails -> loadDetails.remoteCache.server.address).orElse(null)));
            });
    }

    /**
     * Local and remote stores are tracked in separate record stores, each keyed by the mojo
     * execution id.
     */
    private static void registerStoreOperations(EventSink eventSink,
                                                BuildOperationListenerRegistry registry,
                                                MojoExecutionIdStore mojoExecutionIdIdStore) {

        registry.forType(BuildCacheLocalStoreBuildOperationType.class)
            .onStart((startingContext, details) -> {

                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(startingContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                MojoExecutionIdRef idRefToUpdate = MojoExecutionIdRefs.get(startingContext, mojoExecutionIdIdStore)
                    .getRef(mojoExecutionOperationId);

                FailureCapture.get(startingContext);
                long parentId = idRefToUpdate.getId();

                byte[] cacheKey = CacheKeys.toBytes(details.getCacheKey());
                // The cache id from this start is returned again by finish on the same mojo
                // execution id.
                long cacheId = LocalStoreOperations.get(startingContext)
                    .start(mojoExecutionOperationId, new CacheOperation(cacheKey, mojoExecutionOperationId))
                    .getId();

                eventSink.emit(startingContext.getStartTime(),
                    new MvnBuildCacheLocalStoreStarted_1_0(parentId, cacheId, cacheKey, details.getArchiveSize()));
            })
            .onFinish((finishContext, details, result, failure) -> {

                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(finishContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                LocalStoreOperations.Ref idRef = LocalStoreOperations.get(finishContext).finish(mojoExecutionOperationId);

                FailureCapture errorMessage = FailureCapture.get(finishContext);

                // Stored is null when the operation produced no result.
                eventSink.emit(finishContext.getFinishTime(),
                    new MvnBuildCacheLocalStoreFinished_1_0(idRef.complete(),
                        result != null ? result.isStored() : null,
                        errorMessage.toFailure(failure)));
            });

        // Remote store, like remote load, adds progress listeners for the stored details and for
        // fallbacks.
        registry.forType(BuildCacheRemoteStoreBuildOperationType.class)
            .onStart((startingContext, details) -> {

                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(startingContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                MojoExecutionIdRef refToUpdate = MojoExecutionIdRefs.get(startingContext, mojoExecutionIdIdStore)
                    .getRef(mojoExecutionOperationId);

                FailureCapture.get(startingContext);
                long parentId = refToUpdate.getId();

                byte[] cacheKey = CacheKeys.toBytes(details.getCacheKey());
                long cacheId = RemoteStoreOperations.get(startingContext)
                    .start(mojoExecutionOperationId, new CacheOperation(cacheKey, mojoExecutionOperationId))
                    .getId();

                eventSink.emit(startingContext.getStartTime(),
                    new MvnBuildCacheRemoteStoreStarted_1_0(parentId, cacheId, cacheKey, details.getArchiveSize()));
            })
            .onProgress(RemoteStoreDetails.class, (operationContext, details, targetBuildOperationId, progressDetails) -> {

                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(operationContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                // The cast matches the parameter type that RemoteStoreOperations.get takes.
                RemoteStoreOperations.Ref refToUpdate = RemoteStoreOperations.get((BuildOperationContext) operationContext).find(mojoExecutionOperationId);
                if (refToUpdate == null) {
                    return;
                }
                // These details supply the artifact size, the server address and the rejected
                // reason when the store finishes; a later progress replaces an earlier one.
                refToUpdate.details = progressDetails;
            })
            .onProgress(RemoteFallbackDetails.class, (operationContext, details, targetBuildOperationId, progressDetails) -> {

                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(operationContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                // A fallback is emitted only while a remote-store record is open for this mojo
                // execution.
                RemoteStoreOperations.Ref refToUpdate = RemoteStoreOperations.get((BuildOperationContext) operationContext).find(mojoExecutionOperationId);
                if (refToUpdate == null) {
                    return;
                }

                // The fallback event is addressed to the target build operation id rather than to
                // a timestamp.
                eventSink.emit(targetBuildOperationId,
                    new MvnBuildCacheRemoteFallback_1_0(progressDetails.reason, progressDetails.detail));
            })
            .onFinish((finishContext, details, result, failure) -> {

                MojoExecutionId mojoExecutionOperationId = MojoExecutionId.of(finishContext.findAncestorDetails(MojoExecutionBuildOperationType.Details.class).getMojoExecutionId());
                RemoteStoreOperations.Ref idRef = RemoteStoreOperations.get(finishContext)
                    .finish(mojoExecutionOperationId);

                // Null when no store details arrived or when the details carry no artifact.
                RemoteArtifact artifactMetadata = Optional.ofNullable(idRef.details).map(storeDetails -> storeDetails.artifact).orElse(null);

                // FailureCapture is read inline here, the same way the other finish listeners read
                // it before emitting.
                eventSink.emit(finishContext.getFinishTime(),
                    new MvnBuildCacheRemoteStoreFinished_1_3(idRef.complete(),
                        result != null ? result.isStored() : null,
                        FailureCapture.get(finishContext).toFailure(failure),
                        toArtifactRejectedReason(result, idRef),
                        artifactMetadata == null ? null : artifactMetadata.size,
                        Optional.ofNullable(idRef.details).map(storeDetails -> storeDetails.remoteCache.server.address).orElse(null)));
            });
    }

    /**
     * Cases: a result with stored false and artifact details gives ARTIFACT_SIZE_TOO_LARGE; stored
     * true, a null result, or stored false with no details or no artifact each give null.
     */
    @Nullable
    private static MvnBuildCacheArtifactRejectedReason_1_0 toArtifactRejectedReason(@Nullable BuildCacheRemoteStoreBuildOperationType.Result result, RemoteStoreOperations.Ref idRef) {
        if (result != null && !result.isStored()) {
            // an artifact that was reported but not stored counts as rejected for its size
            RemoteArtifact artifactMetadata = idRef.details == null ? null : idRef.details.artifact;
            if (artifactMetadata != null) {
                return MvnBuildCacheArtifactRejectedReason_1_0.ARTIFACT_SIZE_TOO_LARGE;
            }
        }
        return null;
    }

    /**
     * The class has only static members and is never instantiated.
     */
    private BuildCacheCaptor() {
    }
}
