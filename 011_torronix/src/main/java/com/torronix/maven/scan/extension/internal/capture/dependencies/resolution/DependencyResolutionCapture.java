/*
 * Turns Maven resolver repository events into build scan events about remote downloads, resolved
 * files and resolution times. A single listener handles each event by type. DOWNLOADING emits a
 * download-started event with an owner reference and URL. DOWNLOADED emits a matching finished
 * event with a size and an optional exception id. RESOLVED emits a resolved-artifact event and a
 * timing, and RESOLVING stores the start time. All of this shares one ResolutionState. Its maps
 * pair the events, keyed by the request trace for downloads and by the trace's data for timings.
 * Starts must therefore arrive before their ends with an equal trace or trace data.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.resolution;

import com.torronix.maven.extension.internal.dep.com.google.common.hash.Hashing;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.longs.LongSet;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.objects.Object2LongFunction;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.objects.Object2LongMap;
import com.torronix.maven.extension.internal.dep.it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import com.torronix.maven.scan.extension.internal.capture.context.ExtensionRegistry;
import com.torronix.maven.scan.extension.internal.capture.context.ScanContext;
import com.torronix.maven.scan.extension.internal.capture.dependencies.artifactcache.ArtifactCacheLocation;
import com.torronix.maven.scan.extension.internal.capture.dependencies.artifactcache.RestoreRecordReader;
import com.torronix.maven.scan.extension.internal.capture.dependencies.graph.RemoteRepositoryRecorder;
import com.torronix.maven.scan.extension.internal.capture.exception.ExceptionRecorder;
import com.torronix.maven.scan.extension.internal.capture.fileref.FileRefFactory;
import com.torronix.maven.scan.extension.internal.capture.pluginid.PluginIdentity;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectEventFactory;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectEventSender;
import com.torronix.maven.scan.extension.internal.capture.projectid.ProjectId;
import com.torronix.maven.scan.extension.internal.capture.projectid.ProjectIdResolver;
import com.torronix.maven.scan.extension.internal.plugin.PluginAdapter;
import com.torronix.maven.scan.extension.internal.plugin.PluginInfo;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.MvnArtifactCacheLocation_1_0;
import com.torronix.scan.eventmodel.maven.MvnArtifactResolutionSource_1;
import com.torronix.scan.eventmodel.maven.MvnDependencyResolutionDownloadFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnDependencyResolutionDownloadStarted_1_0;
import com.torronix.scan.eventmodel.maven.MvnResolvedArtifact_1_1;
import com.torronix.scan.eventmodel.maven.dependencies.MvnDependencyResolutionDownloadOwnerRefType_1;
import com.torronix.scan.eventmodel.maven.dependencies.MvnDependencyResolutionDownloadOwnerRef_1_0;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRef_1_0;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.time.Timestamp;
import com.torronix.scan.plugin.internal.logging.BuildLogger;
import com.torronix.scan.plugin.internal.store.EventMapper;
import com.torronix.scan.plugin.internal.store.StoreFactory;
import com.torronix.scan.plugin.internal.store.ValueStore;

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
 * Holds only static members; the mutable state lives in the ResolutionState that each register
 * call creates.
 */
public final class DependencyResolutionCapture {

    /**
     * Logged at most once per registration, on the first RESOLVING event whose request trace has
     * null data.
     */
    public static final String UNCAPTURED_DATA_WARNING = "Some dependency resolution information could not be captured by the Develocity Maven Extension. Please report this problem to: https://torronix.com/help";

    /**
     * Each call builds its own ResolutionState captured by the listener lambda, so two calls
     * produce two listeners that know nothing of each other's ids or pending downloads. Project
     * ids come from the caller, while plugin, download and repository ids are local to this state.
     */
    public static void register(
        EventSink eventSink,
        ExtensionRegistry registry,
        ValueStore<ProjectId> projectIds,
        RepositoryLayoutProvider repositoryLayoutProvider,
        BuildLogger logger,
        PluginAdapter pluginAdapter,
        RestoreRecordReader artifactCacheRestoreRecord
    ) {
        ResolutionState state = new ResolutionState(projectIds, artifactCacheRestoreRecord, eventSink);
        registry.addListener(
            RepositoryEvent.class, (repositoryEvent, timestamp, ctx) -> {
                RequestTrace requestTrace = repositoryEvent.getTrace();
                if(repositoryEvent.getType() == RepositoryEvent.EventType.ARTIFACT_DOWNLOADING
                    || repositoryEvent.getType() == RepositoryEvent.EventType.METADATA_DOWNLOADING) {
                    // A null URL means the repository is not remote or has no layout; skipping
                    // here means no started event and no pending record for this trace.
                    @Nullable
                    String downloadUrl = downloadUrl(repositoryEvent, repositoryLayoutProvider, logger);
                    if(downloadUrl == null) {
                        // not a remote repository download
                        return;
                    }
                    // Resolving the owner can itself emit a ProjectStarted event, so that event
                    // precedes the download-started event. The owner is null when the root trace
                    // data is neither a project request nor plugin data.
                    MvnDependencyResolutionDownloadOwnerRef_1_0 ownerRef = ownerRef(requestTrace, state, ctx, pluginAdapter, timestamp);
                    DownloadRecord record = new DownloadRecord(downloadUrl, ownerRef, requestTrace);
                    // Keyed by trace so the DOWNLOADED and RESOLVED events carrying an equal trace
                    // can find this record; the weak map drops records whose trace is no longer
                    // reachable.
                    state.downloadsByTrace.put(requestTrace, record);
                    long downloadId = state.downloadIds.create(record);
                    eventSink.emit(timestamp, new MvnDependencyResolutionDownloadStarted_1_0(downloadId, ownerRef, downloadUrl));

                } else if(repositoryEvent.getType() == RepositoryEvent.EventType.ARTIFACT_DOWNLOADED
                    || repositoryEvent.getType() == RepositoryEvent.EventType.METADATA_DOWNLOADED) {
                    @Nullable
                    String downloadUrl = downloadUrl(repositoryEvent, repositoryLayoutProvider, logger);
                    if(downloadUrl == null) {
                        // not a remote repository download
                        return;
                    }
                    // Without a record no started event was emitted for this trace, so no finished
                    // event is sent that would have no started id to match.
                    DownloadRecord record = state.downloadsByTrace.get(requestTrace);
                    if (record == null) {
                        return;
                    }
                    // The record stays in the map here; it is removed at RESOLVED, where its
                    // presence marks the file as downloaded.
                    long downloadId = state.downloadIds.retrieve(record);
                    ArtifactOrMetadata artifactOrMetadata = ArtifactOrMetadata.fromEvent(repositoryEvent, logger);
                    eventSink.emit(
                        timestamp, new MvnDependencyResolutionDownloadFinished_1_0(
                            downloadId, artifactOrMetadata.getSize(), exceptionId(repositoryEvent, ctx)
                        )
                    );
                } else if(repositoryEvent.getType() == RepositoryEvent.EventType.ARTIFACT_RESOLVED
                    || repositoryEvent.getType() == RepositoryEvent.EventType.METADATA_RESOLVED) {
                    // Removal both clears the pending record and yields the flag that selects the
                    // remote-repository source, so it must run before reportArtifactResolved.
                    boolean downloaded = state.downloadsByTrace.remove(requestTrace) != null;
                    reportArtifactResolved(repositoryEvent, timestamp, ctx, downloaded, state, eventSink);

                    // Timings are keyed by the trace data, not the trace, so RESOLVING and
                    // RESOLVED must carry the same data object. RESOLVING never stores null data,
                    // so a RESOLVED event with null data finds no timing and records nothing.
                    Timestamp requestTime = state.requestTimestamps.remove(requestTrace.getData());
                    if(requestTime != null) {
                        // The elapsed value is the difference of the two times. For example,
                        // RESOLVING at 1000 and RESOLVED at 1250 records 250 in the unit of
                        // Timestamp.time. The owner type may be null.
                        ResolutionTimeRecorder.from(ctx).record(
                            timestamp.time - requestTime.time,
                            ownerRefType(requestTrace, pluginAdapter)
                        ); //record the time it took to resolve this element
                    }

                } else if(repositoryEvent.getType() == RepositoryEvent.EventType.ARTIFACT_RESOLVING
                    || repositoryEvent.getType() == RepositoryEvent.EventType.METADATA_RESOLVING) {
                    Object data = requestTrace.getData();
                    // With null data no start time is stored, so this element's timing is lost.
                    // The warning appears once and the full trace chain only at debug level.
                    if (data == null) {
                        if (!state.nullDataWarned) {
                            logger.warn(UNCAPTURED_DATA_WARNING);
                            state.nullDataWarned = true;
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("[Develocity Maven Extension] Repository event '" + repositoryEvent + "' contained null data for request trace: \n" + describeTrace(requestTrace));
                        }
                    } else {
                        // A second RESOLVING with equal data before its RESOLVED overwrites the
                        // earlier start time.
                        state.requestTimestamps.put(data, timestamp);
                    }
                }
            }
        );
    }

    /**
     * Reports a resolved file only when it exists as a regular file and its absolute path hash is
     * new to this state. A file resolved several times, for example by several projects, is
     * therefore emitted once, with the source chosen on its first report. Metadata events use the
     * metadata's file and artifact events the artifact's file.
     */
    private static void reportArtifactResolved(RepositoryEvent repositoryEvent, Timestamp timestamp, ScanContext ctx, boolean downloaded, ResolutionState state, EventSink eventSink) {
        File file = repositoryEvent.getType() == RepositoryEvent.EventType.ARTIFACT_RESOLVED ? repositoryEvent.getArtifact().getFile() : repositoryEvent.getMetadata().getFile();
        if (file != null && file.isFile() && state.resolvedFiles.add(hashPath(file))) {
            FileRefFactory fileRefFactory = ctx.get(FileRefFactory.class);
            ArtifactRepository repository = repositoryEvent.getRepository();
            // The repository is recorded only the first time its id string is seen in this state,
            // and later files reuse the stored id. The cast selects fastutil's primitive
            // computeIfAbsent, and the result is boxed into a Long. Non-remote repositories give
            // null.
            Long repositoryIdEvent = repository instanceof RemoteRepository
                    ? state.repositoryIds.computeIfAbsent(repository.getId(), (Object2LongFunction<String>) k -> ctx.get(RemoteRepositoryRecorder.class).record((RemoteRepository) repository, timestamp))
                    : null;

            MvnFileRef_1_0 fileRef = fileRefFactory.forFile(file).toFileRef();

            MvnArtifactResolutionSource_1 resolutionSource;
            Long restoredTimestamp;
            // Downloaded files are remote with no cache value. Otherwise a hit in the restore
            // record marks an artifact-cache restore, and a miss falls back to the local cache.
            if (downloaded) {
                resolutionSource = MvnArtifactResolutionSource_1.REMOTE_REPOSITORY;
                restoredTimestamp = null;
            } else {
                restoredTimestamp = state.restoredTimestamp(file, timestamp);
                resolutionSource = restoredTimestamp != null
                        ? MvnArtifactResolutionSource_1.ARTIFACT_CACHE
                        : MvnArtifactResolutionSource_1.LOCAL_CACHE;
            }

            // The length is read from disk now, so it reflects the file as it is at RESOLVED time.
            MvnResolvedArtifact_1_1 resolvedArtifact = new MvnResolvedArtifact_1_1(fileRef, file.length(), resolutionSource, repositoryIdEvent, restoredTimestamp);
            eventSink.emit(timestamp, resolvedArtifact);
        }
    }

    /**
     * Stores a 64-bit fingerprint of the UTF-8 absolute path instead of the path string. Different
     * relative paths that resolve to the same absolute path share one entry.
     */
    private static long hashPath(File f) {
        return Hashing.farmHashFingerprint64()
                .hashString(f.getAbsolutePath(), StandardCharsets.UTF_8)
                .asLong();
    }

    /**
     * Classifies the owner from the data of the outermost trace. A project request maps to that
     * project's id, and plugin data maps to a plugin id that is created on first use. Anything
     * else gives null.
     */
    @Nullable
    private static MvnDependencyResolutionDownloadOwnerRef_1_0
    ownerRef(RequestTrace requestTrace, ResolutionState state, ScanContext ctx, PluginAdapter pluginAdapter, Timestamp timestamp) {
        Object data = traceData(requestTrace);
        if(data instanceof DependencyResolutionRequest) {
            MavenProject project = ((DependencyResolutionRequest) data).getMavenProject();
            ProjectId projectIdentity = ProjectId.of(ProjectIdResolver.resolve(project));
            long projectId;
            // An unknown project is registered and announced with a ProjectStarted event so the
            // returned id refers to a project the scan has seen.
            if(state.projectIds.contains(projectIdentity)) {
                projectId = state.projectIds.get(projectIdentity);
            } else {
                // unknown project: register it and emit a ProjectStarted event for it
                projectId = state.projectIds.create(projectIdentity);
                ProjectEventSender eventSender = ctx.get(ProjectEventSender.class);
                eventSender.send(timestamp, ProjectEventFactory.create(ExecutionEvent.Type.ProjectStarted, project, Collections.emptyList(), false, null));
            }
            return new MvnDependencyResolutionDownloadOwnerRef_1_0(MvnDependencyResolutionDownloadOwnerRefType_1.PROJECT, projectId);
        } else if(pluginAdapter.isPluginData(data)) {
            PluginInfo pluginInfo = pluginAdapter.pluginInfo(data);
            long pluginId = state.pluginIds.getOrCreate(PluginIdentity.of(pluginInfo));
            return new MvnDependencyResolutionDownloadOwnerRef_1_0(MvnDependencyResolutionDownloadOwnerRefType_1.PLUGIN, pluginId);
        } else {
            return null;
        }
    }

    /**
     * Uses the same classification as ownerRef but creates no ids and emits nothing, since the
     * timing only needs the type.
     */
    @Nullable
    private static MvnDependencyResolutionDownloadOwnerRefType_1
    ownerRefType(RequestTrace requestTrace, PluginAdapter pluginAdapter) {
        Object data = traceData(requestTrace);
        if(data instanceof DependencyResolutionRequest) {
            return MvnDependencyResolutionDownloadOwnerRefType_1.PROJECT;
        } else if(pluginAdapter.isPluginData(data)) {
            return MvnDependencyResolutionDownloadOwnerRefType_1.PLUGIN;
        } else {
            return null;
        }
    }

    /**
     * Returns null only when the trace itself is null; otherwise it returns the root's data, which
     * may also be null.
     */
    @Nullable
    private static Object traceData(RequestTrace requestTrace) {
        RequestTrace rootTrace = rootTrace(requestTrace);
        if(rootTrace == null) {
            return null;
        }
        return rootTrace.getData();
    }

    /**
     * Follows parent links to the topmost trace. For example, C with parent B with parent A
     * returns A, and a trace without a parent returns itself.
     */
    @SuppressWarnings("ConstantConditions")
    @Nullable
    private static RequestTrace rootTrace(RequestTrace trace) {
        if (trace == null) {
            return null;
        }
        RequestTrace current = trace.getParent();
        while(current != null) {
            trace = current;
            current = trace.getParent();
        }
        return trace;
    }

    /**
     * Builds debug text with the trace first and then each ancestor on its own tab-indented line,
     * ending with a newline.
     */
    @Nullable
    private static String describeTrace(RequestTrace trace) {
        if (trace == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(trace.toString());
        RequestTrace current = trace.getParent();
        while (current != null) {
            sb.append("\n\t- ").append(current);
            current = current.getParent();
        }
        return sb.append('\n').toString();
    }

    /**
     * Records the event's exception and returns the recorder's id. A download without an exception
     * yields null in the finished event.
     */
    @Nullable
    private static Long exceptionId(RepositoryEvent repositoryEvent, ScanContext ctx) {
        return (repositoryEvent.getException() != null)
            ? ExceptionRecorder.from(ctx).record(repositoryEvent.getException())
            : null;
    }

    /**
     * State shared by every event one listener handles. It lives as long as that listener.
     */
    private static final class ResolutionState {
        private final ValueStore<ProjectId> projectIds;
        /**
         * Plugin and download ids are numbered within this state, unlike project ids, which come
         * from the caller.
         */
        private final ValueStore<PluginIdentity> pluginIds = StoreFactory.newStore();
        private final ValueStore<DownloadRecord> downloadIds = StoreFactory.newStore();
        /**
         * Keyed by trace data, weakly, so starts that never see a RESOLVED are dropped once their
         * data becomes unreachable.
         */
        private final Map<Object, Timestamp> requestTimestamps = new WeakHashMap<>();
        private final Map<RequestTrace, DownloadRecord> downloadsByTrace = new WeakHashMap<>();
        /**
         * Path fingerprints of files already reported, which limits each path to one
         * resolved-artifact event.
         */
        private final LongSet resolvedFiles = new LongOpenHashSet();
        /**
         * Maps a repository id string to the id returned when that repository was recorded.
         */
        private final Object2LongMap<String> repositoryIds = new Object2LongOpenHashMap<>();
        private final RestoreRecordReader restoreRecord;
        private final EventMapper<ArtifactCacheLocation> cacheLocationPublisher;
        private boolean nullDataWarned;

        ResolutionState(ValueStore<ProjectId> projectIds, RestoreRecordReader restoreRecord, EventSink eventSink) {
            this.projectIds = projectIds;
            this.restoreRecord = restoreRecord;
            // The mapper's callback emits a cache-location event from each entry's id, timestamp,
            // location name and URL.
            this.cacheLocationPublisher = EventMapper.create(entry -> eventSink.emit(entry.timestamp, new MvnArtifactCacheLocation_1_0(entry.id, entry.value.locationName, entry.value.url)));
        }

        /**
         * Despite the name, the value is the id the mapper gives to the file's restore location.
         * It is null when the restore record has no location for the file.
         */
        @Nullable
        Long restoredTimestamp(File file, Timestamp timestamp) {
            return restoreRecord.findLocation(file.toPath()).map(l -> cacheLocationPublisher.idFor(l, timestamp)).orElse(null);
        }
    }

    /**
     * Wraps exactly one of an artifact or a metadata entry, leaving the other null. The null field
     * decides which branch toUri, computeSize and toString take.
     */
    private static final class ArtifactOrMetadata {

        private final Artifact artifact;
        private final Metadata metadata;

        private final BuildLogger logger;
        @Nullable
        private final File referencedFile;

        private ArtifactOrMetadata(Artifact artifact, Metadata metadata, BuildLogger logger, @Nullable File referencedFile) {
            this.artifact = artifact;
            this.metadata = metadata;
            this.logger = logger;
            this.referencedFile = referencedFile;
        }

        /**
         * Prefers the event's artifact and falls back to its metadata. The event's own file
         * becomes the referenced file used for sizing.
         */
        private static ArtifactOrMetadata fromEvent(
            RepositoryEvent repositoryEvent,
            BuildLogger logger
        ) {
            File file = repositoryEvent.getFile();
            return Optional.ofNullable(repositoryEvent.getArtifact())
                .map(artifact -> forArtifact(artifact, logger, file))
                .orElseGet(() -> forMetadata(repositoryEvent.getMetadata(), logger, file));
        }

        static ArtifactOrMetadata forArtifact(Artifact artifact, BuildLogger logger, @Nullable File referencedFile) {
            return new ArtifactOrMetadata(artifact, null, logger, referencedFile);
        }

        static ArtifactOrMetadata forMetadata(Metadata metadata, BuildLogger logger, @Nullable File referencedFile) {
            return new ArtifactOrMetadata(null, metadata, logger, referencedFile);
        }

        /**
         * Asks the layout for the relative path of the wrapped item. False requests the download
         * location rather than the upload one.
         */
        URI toUri(RepositoryLayout repositoryLayout) {
            if(artifact == null) {
                return repositoryLayout.getLocation(metadata, false);
            } else {
                return repositoryLayout.getLocation(artifact, false);
            }
        }

        /**
         * A null size is passed on to the finished event; only the debug log notes it.
         */
        @Nullable
        Long getSize() {
            @Nullable
            Long size = computeSize();
            if(size == null) {
                logger.debug("The size of the '" + this + "' could not be retrieved. This will be shown as failure in the build scan.");
            }
            return size;
        }

        /**
         * The event's file wins. Failing that, the artifact's or metadata's file is used, and null
         * means no file is known. A file that does not exist reports length 0 instead of null.
         */
        @Nullable
        private Long computeSize() {
            if(referencedFile == null) {
                if (artifact == null) {
                    return metadata.getFile() == null ? null : metadata.getFile().length();
                } else {
                    return artifact.getFile() == null ? null : artifact.getFile().length();
                }
            } else {
                return referencedFile.length();
            }
        }

        @Override
        public String toString() {
            return (artifact == null) ? "metadata " + metadata : "artifact " + artifact;
        }

    }

    /**
     * Joins the remote repository URL and the layout's relative path into an absolute download
     * URL. Null means the repository is local or no layout exists, and callers treat that as "not
     * a remote download".
     */
    @Nullable
    private static String downloadUrl(
            RepositoryEvent repositoryEvent, RepositoryLayoutProvider repositoryLayoutProvider, BuildLogger logger) {
        ArtifactRepository artifactRepository = repositoryEvent.getRepository();
        if(artifactRepository instanceof RemoteRepository) {
            RemoteRepository remoteRepository = (RemoteRepository) artifactRepository;
            ArtifactOrMetadata artifactOrMetadata = ArtifactOrMetadata.fromEvent(repositoryEvent, logger);
            RepositoryLayout repositoryLayout;
            try {
                repositoryLayout = repositoryLayoutProvider.newRepositoryLayout(repositoryEvent.getSession(), remoteRepository);
                String basePath = remoteRepository.getUrl();
                String artifactPath = artifactOrMetadata.toUri(repositoryLayout).toASCIIString();
                // Adds a separator only when needed. For example, a base ending in "releases" and
                // path "org/x/x-1.jar" give ".../releases/org/x/x-1.jar", and a base ending in
                // "releases/" gives the same, without a doubled slash.
                if (basePath.endsWith("/")) {
                    return basePath + artifactPath;
                } else {
                    return basePath + "/" + artifactPath;
                }
            } catch (NoRepositoryLayoutException ignored){
                // if there is no layout simply ignore artifact/metadata downloads
                return null;
            }
        } else {
            // for local repositories
            return null;
        }
    }

}
