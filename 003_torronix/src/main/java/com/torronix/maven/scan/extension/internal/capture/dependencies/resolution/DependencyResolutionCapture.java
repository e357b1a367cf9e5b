/*
 * Turns resolver repository events into build-scan download events and resolution timings. One
 * listener, registered by register, dispatches on the event type. A download start works out the
 * remote URL, finds the owner (a project or plugin) from the data at the root of the request
 * trace, and emits a started event with an id from a store. A download finish looks up that entry
 * by the same trace and emits a finished event with the file size and any captured exception.
 * Resolving and resolved events are paired by the trace's data object, and the elapsed time is
 * recorded per owner type. All bookkeeping lives in one ResolutionState per registration.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.resolution;

import com.torronix.annotations.Nullable2;
import com.torronix.maven.scan.extension.internal.capture.context.ServiceLocator;
import com.torronix.maven.scan.extension.internal.capture.context.EventListenerRegistry;
import com.torronix.maven.scan.extension.internal.capture.exception.ExceptionCapture;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectDescriptor;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectId;
import com.torronix.maven.scan.extension.internal.capture.plugin.PluginId;
import com.torronix.scan.eventmodel.maven.MvnDependencyResolutionDownloadFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnDependencyResolutionDownloadStarted_1_0;
import com.torronix.scan.eventmodel.maven.dependencies.MvnDependencyResolutionDownloadOwnerRefType_1;
import com.torronix.scan.eventmodel.maven.dependencies.MvnDependencyResolutionDownloadOwnerRef_1_0;
import com.torronix.scan.plugin.internal.events.time.StartTimestamp;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.store.StoreFactory;
import com.torronix.scan.plugin.internal.store.Store;
import com.torronix.scan.plugin.internal.logging.BuildLogger;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import org.apache.maven.model.Plugin;
import org.apache.maven.project.DependencyResolutionRequest;
import org.eclipse.aether.RepositoryEvent;
import org.eclipse.aether.RequestTrace;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.metadata.Metadata;
import org.eclipse.aether.repository.ArtifactRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.spi.connector.layout.RepositoryLayout;
import org.eclipse.aether.spi.connector.layout.RepositoryLayoutProvider;
import org.eclipse.aether.transfer.NoRepositoryLayoutException;

/**
 * Registers listeners for build dependencies resolution.
 */
public final class DependencyResolutionCapture {

    /**
     * Logged at most once per registration, the first time a resolving event arrives whose trace
     * carries no data.
     */
    public static final String captureWarning =
        "Some dependency resolution information could not be captured by the Gradle Enterprise Maven Extension. Please report this problem to: https://support.example/help/plugin";

    /**
     * The state is created once here and captured by the lambda, so every event seen by this
     * listener shares the same maps and stores. Project ids come from the caller's store rather
     * than a fresh one.
     */
    public static void register(EventSink eventSink, EventListenerRegistry registry, Store<ProjectId> projectIdStore, RepositoryLayoutProvider repositoryLayoutProvider, BuildLogger logger) {
        ResolutionState state = new ResolutionState(projectIdStore);
        registry.on(RepositoryEvent.class, (event, timestamp, context) -> {
            RequestTrace requestTrace = event.getTrace();
            if (event.getType() == RepositoryEvent.EventType.ARTIFACT_DOWNLOADING || event.getType() == RepositoryEvent.EventType.METADATA_DOWNLOADING) {
                // A null URL means the repository is not remote or has no usable layout. Nothing
                // is emitted and no key is stored, so the matching downloaded event finds no key
                // and is skipped as well.
                String url = downloadUrl(event, repositoryLayoutProvider, logger);
                if (url == null) {
                    return;
                }
                MvnDependencyResolutionDownloadOwnerRef_1_0 owner = ownerRefOf(requestTrace, state);
                DownloadKey key = new DownloadKey(url, owner, requestTrace);
                // The finished event must carry the same request trace for this entry to be found
                // again.
                state.downloadKeys.put(requestTrace, key);
                // The id returned here is the one later taken back with remove(key). The key
                // includes the trace identity, so two downloads of one URL for one owner under
                // different traces get different ids.
                long eventId = state.downloadIds.add(key);
                eventSink.emit(timestamp, new MvnDependencyResolutionDownloadStarted_1_0(eventId, owner, url));
            } else if (event.getType() == RepositoryEvent.EventType.ARTIFACT_DOWNLOADED || event.getType() == RepositoryEvent.EventType.METADATA_DOWNLOADED) {
                // Removing the entry means a second downloaded event for the same trace finds
                // nothing and emits nothing, so each start is finished at most once.
                DownloadKey key = state.downloadKeys.remove(requestTrace);
                if (key == null) {
                    return;
                }
                long eventId = state.downloadIds.remove(key);
                eventSink.emit(timestamp, new MvnDependencyResolutionDownloadFinished_1_0(
                    eventId,
                    ArtifactOrMetadata.fromEvent(event, logger).size(),
                    captureExceptionId(event, context)
                ));
            } else if (event.getType() == RepositoryEvent.EventType.ARTIFACT_RESOLVING || event.getType() == RepositoryEvent.EventType.METADATA_RESOLVING) {
                // The trace's data object, not the trace itself, is the key, so a resolved event
                // carrying the same data object matches this start.
                Object data = requestTrace.getData();
                if (data == null) {
                    if (!state.warned) {
                        logger.warn(captureWarning);
                        state.warned = true;
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("[Gradle Enterprise Maven Extension] Repository event '" + event +  "' contained null data for request trace: \n" + describeTrace(requestTrace));
                    }
                } else {
                    // Example: resolving at time 1000 and resolved at time 1250 for the same data
                    // records 250, in the timestamp's units.
                    state.startedEvents.put(data, timestamp);
                }
            } else if (event.getType() == RepositoryEvent.EventType.ARTIFACT_RESOLVED || event.getType() == RepositoryEvent.EventType.METADATA_RESOLVED) {
                // Null data is never stored, so it is skipped instead of looked up. A resolved
                // event without a matching resolving event records nothing.
                StartTimestamp started = requestTrace.getData() == null ? null : state.startedEvents.remove(requestTrace.getData());
                if (started != null) {
                    // The owner type is null when the root data is neither a project request nor a
                    // plugin.
                    ResolutionTimeRecorder.of(context).record(timestamp.time - started.time, ownerRefType(requestTrace));
                }
            }
        });
    }

    /**
     * Returns null for any other root data. DownloadKey accepts a null owner.
     */
    private static MvnDependencyResolutionDownloadOwnerRef_1_0 ownerRefOf(RequestTrace requestTrace, ResolutionState state) {
        Object rootData = rootData(requestTrace);
        if (rootData instanceof DependencyResolutionRequest) {
            long id = state.projectIds.idOf(ProjectId.of(ProjectDescriptor.of(((DependencyResolutionRequest) rootData).getMavenProject())));
            return new MvnDependencyResolutionDownloadOwnerRef_1_0(MvnDependencyResolutionDownloadOwnerRefType_1.PROJECT, id);
        } else if (rootData instanceof Plugin) {
            long id = state.pluginIds.idOf(PluginId.of((Plugin) rootData));
            return new MvnDependencyResolutionDownloadOwnerRef_1_0(MvnDependencyResolutionDownloadOwnerRefType_1.PLUGIN, id);
        }
        return null;
    }

    private static MvnDependencyResolutionDownloadOwnerRefType_1 ownerRefType(RequestTrace requestTrace) {
        Object rootData = rootData(requestTrace);
        if (rootData instanceof DependencyResolutionRequest) {
            return MvnDependencyResolutionDownloadOwnerRefType_1.PROJECT;
        } else if (rootData instanceof Plugin) {
            return MvnDependencyResolutionDownloadOwnerRefType_1.PLUGIN;
        } else {
            return null;
        }
    }

    /**
     * Null in gives null out. Otherwise this is the data of the outermost trace reached by
     * following parents.
     */
    private static Object rootData(RequestTrace requestTrace) {
        requestTrace = rootTrace(requestTrace);
        if (requestTrace == null) {
            return null;
        }
        return requestTrace.getData();
    }

    private static RequestTrace rootTrace(RequestTrace requestTrace) {
        if (requestTrace == null) {
            return null;
        }
        RequestTrace parent = requestTrace.getParent();
        while (parent != null) {
            requestTrace = parent;
            parent = requestTrace.getParent();
        }
        return requestTrace;
    }

    /**
     * Renders the trace, then each ancestor on its own indented line. It is only built when debug
     * logging is on.
     */
    private static String describeTrace(RequestTrace requestTrace) {
        if (requestTrace == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder(requestTrace.toString());
        RequestTrace parent = requestTrace.getParent();
        while (parent != null) {
            stringBuilder.append("\n\t- ").append(parent.toString());
            requestTrace = parent;
            parent = requestTrace.getParent();
        }
        return stringBuilder.append('\n').toString();
    }

    /**
     * Null when the event has no exception. Otherwise the exception service is taken from the
     * project scope, created there on first use, and returns the capture id.
     */
    @Nullable2
    private static Long captureExceptionId(RepositoryEvent event, ServiceLocator context) {
        return event.getException() != null
            ? ExceptionCapture.fromProjectServices(context).capture(event.getException())
            : null;
    }

    /**
     * Per-registration bookkeeping. Plugin ids and download ids use fresh stores. Both maps hold
     * their keys weakly, so entries for traces or data that are no longer referenced can disappear
     * without a matching end event.
     */
    private static final class ResolutionState {
        private final Store<ProjectId> projectIds;
        private final Store<PluginId> pluginIds = StoreFactory.create();
        private final Store<DownloadKey> downloadIds = StoreFactory.create();
        private final Map<Object, StartTimestamp> startedEvents = new WeakHashMap<>();
        private final Map<RequestTrace, DownloadKey> downloadKeys = new WeakHashMap<>();
        private boolean warned = false;

        ResolutionState(Store<ProjectId> projectIdStore) {
            this.projectIds = projectIdStore;
        }
    }

    /**
     * Holds the event's artifact if it has one, otherwise its metadata, together with the file
     * used for size reporting.
     */
    private static final class ArtifactOrMetadata {
        private final Artifact artifact;
        private final Metadata metadata;
        private final BuildLogger logger;
        private final File referencedFile;

        private ArtifactOrMetadata(Artifact artifact, Metadata metadata, BuildLogger logger, File referencedFile) {
            this.artifact = artifact;
            this.metadata = metadata;
            this.logger = logger;
            this.referencedFile = referencedFile;
        }

        private static ArtifactOrMetadata fromEvent(RepositoryEvent repositoryEvent, BuildLogger logger) {
            File referencedFile = repositoryEvent.getFile();
            return Optional.ofNullable(repositoryEvent.getArtifact())
                .map(artifact -> ofArtifact(artifact, logger, referencedFile))
                .orElseGet(() -> ofMetadata(repositoryEvent.getMetadata(), logger, referencedFile));
        }

        static ArtifactOrMetadata ofArtifact(Artifact artifact, BuildLogger logger, File referencedFile) {
            return new ArtifactOrMetadata(artifact, null, logger, referencedFile);
        }

        static ArtifactOrMetadata ofMetadata(Metadata metadata, BuildLogger logger,  File referencedFile) {
            return new ArtifactOrMetadata(null, metadata, logger, referencedFile);
        }

        /**
         * Passing false asks the layout for the download location rather than the upload location.
         * The result is a path relative to the repository base.
         */
        URI locationIn(RepositoryLayout repositoryLayout) {
            if (artifact == null) {
                return repositoryLayout.getLocation(metadata, false);
            } else {
                return repositoryLayout.getLocation(artifact, false);
            }
        }

        Long size() {
            Long fileSize = computeSize();
            if (fileSize == null) {
                // A null size is kept and passed on in the finished event. It is logged only at
                // debug level.
                logger.debug("The size of the '" + this + "' could not be retrieved. This will be shown as failure in the build scan.");
            }
            return fileSize;
        }

        /**
         * The event's own file wins. Without it, the artifact's or metadata's file is used, and
         * null is returned when that file is absent too.
         */
        private Long computeSize() {
            if (referencedFile == null) {
                if (artifact == null) {
                    return metadata.getFile() == null ? null : metadata.getFile().length();
                } else {
                    return artifact.getFile() == null ? null : artifact.getFile().length();
                }
            }
            return referencedFile.length();
        }

        @Override
        public String toString() {
            return artifact == null ? "metadata " + metadata : "artifact " + artifact;
        }
    }

    /**
     * Example: base "repo/maven2" with path "g/a/1/a-1.jar" gives "repo/maven2/g/a/1/a-1.jar". A
     * base that already ends in "/" is joined without adding a second slash.
     */
    private static String downloadUrl(RepositoryEvent repositoryEvent, RepositoryLayoutProvider repositoryLayoutProvider, BuildLogger logger) {
        ArtifactRepository artifactRepository = repositoryEvent.getRepository();
        if (artifactRepository instanceof RemoteRepository) {
            RemoteRepository remoteRepository = (RemoteRepository) artifactRepository;
            ArtifactOrMetadata artifactOrMetadata = ArtifactOrMetadata.fromEvent(repositoryEvent, logger);
            try {
                RepositoryLayout repositoryLayout = repositoryLayoutProvider.newRepositoryLayout(repositoryEvent.getSession(), remoteRepository);
                String repoBase = remoteRepository.getUrl();
                String downloadPath = artifactOrMetadata.locationIn(repositoryLayout).toASCIIString();
                if (repoBase.endsWith("/")) {
                    return repoBase + downloadPath;
                } else {
                    return repoBase + "/" + downloadPath;
                }
            } catch (NoRepositoryLayoutException e) {
                // ignore
            }
        }
        // Reached for non-remote repositories and when no layout can be created for the remote
        // one.
        return null;
    }
}
