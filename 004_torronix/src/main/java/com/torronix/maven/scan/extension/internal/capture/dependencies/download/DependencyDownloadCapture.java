/*
 * Turns Maven resolver repository events into build scan events: download started, download
 * finished, resolved artifact, and resolution timings. register installs one listener, and every
 * event it handles shares a single ResolutionState. A downloading event builds the remote URL,
 * finds the owning project or plugin from the root of the request trace, and stores a Download
 * keyed by that trace. The matching downloaded event looks the Download up by trace to emit the
 * size and any failure id. Resolving events store a timestamp under the trace's data, and resolved
 * events report each file path once and record the time elapsed since resolving.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.download;

import com.torronix.maven.extension.internal.dep.com.google.common.hash.Hashing;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.longs.LongSet;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.objects.Object2LongFunction;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.objects.Object2LongMap;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import com.torronix.maven.scan.extension.internal.capture.dependencies.graph.RepositoryRegistry;
import com.torronix.maven.scan.extension.internal.capture.failure.FailureRegistry;
import com.torronix.maven.scan.extension.internal.capture.fileref.FileRefFactory;
import com.torronix.maven.scan.extension.internal.capture.identity.ProjectCoordinates;
import com.torronix.maven.scan.extension.internal.capture.identity.ProjectId;
import com.torronix.maven.scan.extension.internal.capture.listener.CaptureRegistry;
import com.torronix.maven.scan.extension.internal.capture.listener.EventListenerContext;
import com.torronix.maven.scan.extension.internal.capture.plugin.PluginId;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectEventListener;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectInfo;
import com.torronix.maven.scan.extension.internal.plugins.PluginAdapter;
import com.torronix.maven.scan.extension.internal.plugins.PluginCoordinates;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.MvnArtifactResolutionSource_1;
import com.torronix.scan.eventmodel.maven.MvnDependencyResolutionDownloadFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnDependencyResolutionDownloadStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnResolvedArtifact_1_0;
import com.torronix.scan.eventmodel.maven.dependencies.MvnDependencyResolutionDownloadOwnerRefType_1;
import com.torronix.scan.eventmodel.maven.dependencies.MvnDependencyResolutionDownloadOwnerRef_1_0;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRef_1_0;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.time.Timestamp;
import com.torronix.scan.plugin.internal.ids.IdRegistries;
import com.torronix.scan.plugin.internal.ids.IdRegistry;
import com.torronix.scan.plugin.internal.logging.ScanLogger;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.project.DependencyResolutionRequest;
import org.apache.maven.project.MavenProject;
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
 * This class will report downloading dependencies to the build scan.
 */
public final class DependencyDownloadCapture {

    /**
     * Logged at most once per registered listener, the first time a resolving event arrives whose
     * trace carries no data, because that resolution's timing cannot be matched later.
     */
    public static final String UNCAPTURED_WARNING = "Some dependency resolution information could not be captured by the Develocity Maven Extension. " +
        "Please report this problem to: https://support.example/help";

    /**
     * Mutable state owned by one registered listener and shared by every repository event it
     * handles.
     */
    private static final class ResolutionState {
        /**
         * Supplied by the caller, so project ids match ids assigned outside this class; plugin and
         * download ids are numbered only here.
         */
        private final IdRegistry<ProjectId> projectIds;
        private final IdRegistry<PluginId> pluginIds = IdRegistries.create();
        private final IdRegistry<Download> downloadIds = IdRegistries.create();
        /**
         * Keyed by the trace data object seen on the resolving event, so the resolved event
         * carrying the same object can find its start; weak keys let an entry disappear once
         * nothing else references that object, even if no resolved event arrives.
         */
        private final Map<Object, Timestamp> requestTimestamps = new WeakHashMap<>();
        /**
         * Downloading events put, downloaded events only read, and resolved events remove. The
         * result of that removal tells recordResolvedFile whether the file came from a remote
         * repository.
         */
        private final Map<RequestTrace, Download> traceDownloads = new WeakHashMap<>();
        /**
         * Holds 64-bit fingerprints of the absolute paths already reported; a second path with the
         * same fingerprint would be treated as already reported.
         */
        private final LongSet fileHashes = new LongOpenHashSet();
        /**
         * Maps a repository id string to its registry id, so each id is registered only once.
         */
        private final Object2LongMap<String> repositoryIds = new Object2LongOpenHashMap<>();
        private boolean reportedNullData;

        ResolutionState(IdRegistry<ProjectId> projectIdStore) {
            this.projectIds = projectIdStore;
        }

    }

    public static void register(
        EventSink eventSink,
        CaptureRegistry captureRegistry,
        IdRegistry<ProjectId> projectIds,
        RepositoryLayoutProvider repositoryLayoutProvider,
        ScanLogger logger,
        PluginAdapter pluginAdapter
    ) {
        // Created once per register call and captured by the lambda, so all events seen by this
        // listener share the same ids and caches.
        ResolutionState state = new ResolutionState(projectIds);
        captureRegistry.register(RepositoryEvent.class, (RepositoryEvent repositoryEvent, Timestamp timestamp, EventListenerContext context) -> {
                RequestTrace trace = repositoryEvent.getTrace();

                if (repositoryEvent.getType() == RepositoryEvent.EventType.ARTIFACT_DOWNLOADING || repositoryEvent.getType() == RepositoryEvent.EventType.METADATA_DOWNLOADING) {
                    // Null for a non-remote repository or when no layout exists. In that case no
                    // started event is emitted and no trace entry is stored, so the matching
                    // downloaded event returns early and the resolved file is reported as coming
                    // from the local cache.
                    String name = downloadUrl(repositoryEvent, repositoryLayoutProvider, logger);
                    if (name == null) {
                        return;
                    }
                    // May be null when the root trace data is neither a dependency resolution
                    // request nor a plugin request; the started event is still emitted with that
                    // null owner.
                    MvnDependencyResolutionDownloadOwnerRef_1_0 ownerRefs = ownerRef(trace, state, context, pluginAdapter, timestamp);
                    Download downloadState = new Download(name, ownerRefs, trace);
                    // Later downloaded and resolved events find this download only if they carry
                    // an equal trace object.
                    state.traceDownloads.put(trace, downloadState);
                    long downloadId = state.downloadIds.assign(downloadState);
                    eventSink.emit(timestamp, new MvnDependencyResolutionDownloadStarted_1_0(downloadId, ownerRefs, name));
                } else if (repositoryEvent.getType() == RepositoryEvent.EventType.ARTIFACT_DOWNLOADED || repositoryEvent.getType() == RepositoryEvent.EventType.METADATA_DOWNLOADED) {
                    // Recomputed only to skip the same cases the downloading branch skipped.
                    if (downloadUrl(repositoryEvent, repositoryLayoutProvider, logger) == null) {
                        return;
                    }
                    // Read without removing, so the resolved event that follows can still take the
                    // entry and mark the file as downloaded.
                    Download downloadState = state.traceDownloads.get(trace);
                    if (downloadState == null) {
                        return;
                    }
                    long id = state.downloadIds.lookup(downloadState);
                    // The size is null when no file can be found, and the failure id is null when
                    // the event carries no exception.
                    eventSink.emit(timestamp, new MvnDependencyResolutionDownloadFinished_1_0(id, ResourceInfo.fromEvent(repositoryEvent, logger).getSize(), exceptionId(repositoryEvent, context)));
                } else if (repositoryEvent.getType() == RepositoryEvent.EventType.ARTIFACT_RESOLVING || repositoryEvent.getType() == RepositoryEvent.EventType.METADATA_RESOLVING) {
                    Object data = trace.getData();
                    // Keyed by this trace's own data rather than the root's, so the resolved event
                    // must carry the same data object for its timing to be recorded.
                    if (data != null) state.requestTimestamps.put(data, timestamp);
                    else {
                        if (!state.reportedNullData) {
                            logger.warn(UNCAPTURED_WARNING);
                            state.reportedNullData = true;
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("[Develocity Maven Extension] Repository event '" + repositoryEvent + "' contained null data for request trace: \n" + describeTrace(trace));
                        }
                    }
                } else if (repositoryEvent.getType() == RepositoryEvent.EventType.ARTIFACT_RESOLVED || repositoryEvent.getType() == RepositoryEvent.EventType.METADATA_RESOLVED) {
                    // The removal both clears the in-flight entry and supplies the downloaded
                    // flag: a present entry means REMOTE_REPOSITORY, and an absent one means
                    // LOCAL_CACHE.
                    recordResolvedFile(repositoryEvent, timestamp, context, state.traceDownloads.remove(trace) != null, state, eventSink);
                    // Removing rather than reading ensures each resolving timestamp is used for at
                    // most one timing.
                    Timestamp resolvingTimestamp = trace.getData() == null ? null : state.requestTimestamps.remove(trace.getData());
                    if (resolvingTimestamp != null) {
                        // Example: resolving at time 1000 and resolved at time 1750 records 750
                        // under PROJECT, PLUGIN or a null owner type, classified from the root
                        // trace.
                        ResolutionTimings.from(context).record(timestamp.time - resolvingTimestamp.time, ownerRefType(trace, pluginAdapter));
                    }
                } else {
                    // We ignore other types of events.
                }
            }
            );
    }

    private static void recordResolvedFile(
        RepositoryEvent repositoryEvent,
        Timestamp timestampNanos,
        EventListenerContext context,
        final boolean downloaded,
        ResolutionState state,
        EventSink eventSink
    ) {
        // Artifact events use the artifact's file and metadata events use the metadata's file;
        // this relies on the event carrying the matching object.
        File file = repositoryEvent.getType() == RepositoryEvent.EventType.ARTIFACT_RESOLVED ? repositoryEvent.getArtifact().getFile() : repositoryEvent.getMetadata().getFile();
        // Only existing regular files are reported. Because add returns false for a fingerprint
        // already held, each path is emitted at most once per listener, even if it is resolved
        // again later.
        if (file != null && file.isFile() && state.fileHashes.add(fileHash(file))) {
            FileRefFactory fileRefFactory = context.get(FileRefFactory.class);
            ArtifactRepository repository = repositoryEvent.getRepository();
            // Null for non-remote repositories. The registry is called only the first time a
            // repository id is seen, using that event's timestamp, so later repositories with the
            // same id reuse the first registry id.
            final Long mavenRepositoryId = repository instanceof RemoteRepository
                ? state.repositoryIds.computeIfAbsent(repository.getId(), (Object2LongFunction<String>) idx -> context.get(RepositoryRegistry.class).register((RemoteRepository) repository, timestampNanos))
                : null;
            MvnFileRef_1_0 fileRef = fileRefFactory.create(file).get();
            MvnArtifactResolutionSource_1 source = downloaded ? MvnArtifactResolutionSource_1.REMOTE_REPOSITORY : MvnArtifactResolutionSource_1.LOCAL_CACHE;
            eventSink.emit(timestampNanos, new MvnResolvedArtifact_1_0(fileRef, file.length(), source, mavenRepositoryId));
        }
    }

    /**
     * Fingerprints the absolute path, not the file contents, so a file rewritten at the same path
     * still counts as already reported.
     */
    private static long fileHash(File file) {
        return Hashing.farmHashFingerprint64().hashString(file.getAbsolutePath(), StandardCharsets.UTF_8).asLong();
    }

    /**
     * Classifies the download by the outermost trace's data. A project is identified by its
     * coordinates; the first time a project appears it gets an id and a ProjectStarted event is
     * sent to the project listener before the owner reference is returned.
     */
    @Nullable
    private static MvnDependencyResolutionDownloadOwnerRef_1_0 ownerRef(
        RequestTrace requestTrace,
        ResolutionState state, EventListenerContext context,
        PluginAdapter pluginAdapter,
        Timestamp timestampNanos) {
        Object requestData = requestData(requestTrace);
        if (requestData instanceof DependencyResolutionRequest) {
            MavenProject project = ((DependencyResolutionRequest) requestData).getMavenProject();
            ProjectId projectId = ProjectId.of(ProjectCoordinates.of(project));
            final long id;
            // contains followed by get or assign means the project started event fires only for
            // ids assigned here, not for ids already in the shared registry.
            if (state.projectIds.contains(projectId)) {
                id = state.projectIds.get(projectId);
            } else {
                id = state.projectIds.assign(projectId);
                context.get(ProjectEventListener.class).onProjectEvent(timestampNanos, ProjectInfo.create(ExecutionEvent.Type.ProjectStarted, project, Collections.emptyList(), false, null));
            }
            return new MvnDependencyResolutionDownloadOwnerRef_1_0(MvnDependencyResolutionDownloadOwnerRefType_1.PROJECT, id);
        } else if (pluginAdapter.isPluginRequest(requestData)) {
            PluginCoordinates plugin = pluginAdapter.toPlugin(requestData);
            long id = state.pluginIds.getOrAssign(PluginId.of(plugin));
            return new MvnDependencyResolutionDownloadOwnerRef_1_0(MvnDependencyResolutionDownloadOwnerRefType_1.PLUGIN, id);
        } else {
            return null;
        }
    }

    /**
     * Uses the same classification as ownerRef but assigns no ids and emits no events, so it can
     * label timings cheaply.
     */
    @Nullable
    private static MvnDependencyResolutionDownloadOwnerRefType_1 ownerRefType(RequestTrace requestTrace, PluginAdapter pluginAdapter) {
        Object requestData = requestData(requestTrace);
        if (requestData instanceof DependencyResolutionRequest) {
            return MvnDependencyResolutionDownloadOwnerRefType_1.PROJECT;
        }
        return pluginAdapter.isPluginRequest(requestData)
                   ? MvnDependencyResolutionDownloadOwnerRefType_1.PLUGIN
                   : null;
    }

    /**
     * Null when the trace is null or its root carries no data, which leads both classifiers to
     * treat the request as owned by neither a project nor a plugin.
     */
    @Nullable
    private static Object requestData(RequestTrace requestTrace) {
        RequestTrace root = rootTrace(requestTrace);
        return root == null ? null : root.getData();
    }

    // Follows the parent chain up to the outermost trace.
    @Nullable
    private static RequestTrace rootTrace(RequestTrace t) {
        if (t == null) return null;
        RequestTrace tt = t;
        t = t.getParent();
        while (t != null) {
            tt = t;
            t = t.getParent();
        }
        return tt;
    }

    /**
     * Builds debug text with the trace first and then each parent on its own line prefixed by a
     * tab and dash, ending with a newline.
     */
    @Nullable
    private static String describeTrace(RequestTrace t) {
        if (t == null) return null;
        StringBuilder sb = new StringBuilder(t.toString());
        t = t.getParent();
        while (t != null) {
            sb.append("\n\t- ").append(t);
            t = t.getParent();
        }

        return sb.append('\n').toString();
    }

    /**
     * Holds either an artifact or metadata, never both, as chosen by fromEvent, plus the event's
     * own file, which takes precedence when sizing.
     */
    private static final class ResourceInfo {

        private final Artifact artifact;
        private final Metadata metadata;

        private final ScanLogger logger;
        @Nullable
        private final File referencedFile;


        private ResourceInfo(Artifact artifact, Metadata metadata, ScanLogger logger, @Nullable File referencedFile) {
            this.artifact = artifact;
            this.metadata = metadata;
            this.logger = logger;
            this.referencedFile = referencedFile;
        }

        private static ResourceInfo fromEvent(RepositoryEvent event, ScanLogger logger) {
            File file = event.getFile();
            // The artifact wins when present; otherwise the metadata is used, which may itself be
            // null if the event carries neither.
            return Optional.ofNullable(event.getArtifact()).map((artifact) -> ofArtifact(artifact, logger, file)).orElseGet(() -> ofMetadata(event.getMetadata(), logger, file));
        }

        static ResourceInfo ofArtifact(Artifact artifact, ScanLogger logger, @Nullable File referencedFile) {
            return new ResourceInfo(artifact, null, logger, referencedFile);
        }

        static ResourceInfo ofMetadata(Metadata metadata, ScanLogger logger, @Nullable File referencedFile) {
            return new ResourceInfo(null, metadata, logger, referencedFile);
        }

        /**
         * Asks the layout for the path relative to the repository root, with the upload flag false
         * so the download location is returned.
         */
        URI resolveUri(RepositoryLayout layout) {
            if (this.artifact == null) {
                return layout.getLocation(this.metadata, false);
            } else {
                return layout.getLocation(this.artifact, false);
            }
        }

        @Nullable
        Long getSize() {
            Long size = this.fileSize();
            if (size == null) {
                // Logged at debug level only; the caller passes the null size through into the
                // finished event.
                logger.debug("The size of the '" + this + "' could not be retrieved."
                        + " This will be shown as failure in the build scan.");
            }
            return size;
        }

        @Nullable
        private Long fileSize() {
            // With no file on the event, the size falls back to the file attached to the artifact
            // or metadata, and is null only if that is also missing.
            if (this.referencedFile == null) {
                if (this.artifact == null) {
                    return this.metadata.getFile() == null ? null : this.metadata.getFile().length();
                } else {
                    return this.artifact.getFile() == null ? null : this.artifact.getFile().length();
                }
            } else {
                // File.length returns 0 for a missing file, so a referenced file that does not
                // exist yields 0 rather than null.
                return this.referencedFile.length();
            }
        }

        @Override
        public String toString() {
            return this.artifact == null ? "metadata " + this.metadata : "artifact " + this.artifact;
        }
    }

    @Nullable
    private static String downloadUrl(RepositoryEvent repositoryEvent, RepositoryLayoutProvider repositoryLayoutProvider, ScanLogger logger) {
        // Only remote repositories produce a URL; local repositories fall through to null.
        ArtifactRepository repository = repositoryEvent.getRepository();
        if (repository instanceof RemoteRepository) {
            RemoteRepository remote = (RemoteRepository) repository;
            ResourceInfo resource = ResourceInfo.fromEvent(repositoryEvent, logger);
            final RepositoryLayout layout;
            try {
                layout = repositoryLayoutProvider.newRepositoryLayout(repositoryEvent.getSession(), remote);
                String baseUrl = remote.getUrl();
                String pathUrl = resource.resolveUri(layout).toASCIIString();
                // Example: base "r" with path "a/b.jar" gives "r/a/b.jar", and base "r/" gives the
                // same result without a doubled slash.
                if (baseUrl.endsWith("/")) {
                    return baseUrl + pathUrl;
                } else {
                    return baseUrl + "/" + pathUrl;
                }
            } catch (NoRepositoryLayoutException ignored) {
            }
        }
        // Reached for non-remote repositories and when no layout exists for the repository, since
        // the layout exception is swallowed.
        return null;
    }

    @Nullable
    private static Long exceptionId(RepositoryEvent repositoryEvent, EventListenerContext context) {
        Exception ex = repositoryEvent.getException();
        // A failed transfer is reported through the id that FailureRegistry assigns to its
        // exception; a successful one has no id.
        return ex != null ? FailureRegistry.from(context).idOf(ex) : null;
    }

}
