/*
 * Records one Maven build as an event stream in an on-disk spool, then decides at the end whether
 * to delete, dump, upload or publish that spool. The constructor assembles the shared pipeline: a
 * lazily built logging controller, the spool and its event sink, an operation executor wrapped by
 * the chosen capture mode, and the user-facing build scan API. startCapture registers every
 * capturer against registries supplied by EventHandlers. handleEvent forwards each Maven event to
 * them. finishBuild stops capture, writes end-of-build events, closes the spool and publishes.
 * State passes between these phases through eventListenerContext and the eventHandler and
 * executionResult fields, so startCapture must run before handleEvent, and finishBuild comes last.
 */
package com.torronix.maven.scan.extension.internal;

import com.torronix.maven.common.connectivity.CachingGeConnectivityService;
import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.maven.extension.api.scan.BuildResult;
import com.torronix.maven.extension.api.scan.BuildScanApi;
import com.torronix.maven.extension.api.scan.BuildScanDataObfuscation;
import com.torronix.maven.extension.api.scan.PublishedBuildScan;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.Prompter;
import com.torronix.maven.scan.extension.internal.capture.event.EventHandler;
import com.torronix.maven.scan.extension.internal.capture.event.EventHandlers;
import com.torronix.maven.scan.extension.internal.capture.event.EventListenerContext;
import com.torronix.maven.scan.extension.internal.capture.dependencies.VerboseDependencyResolutionResultDecorator;
import com.torronix.maven.scan.extension.internal.capture.identity.WorkspaceIdFactory;
import com.torronix.maven.scan.extension.internal.capture.test.TestCapturer;
import com.torronix.scan.eventmodel.MvnBuildAgent_1_0;
import com.torronix.scan.eventmodel.MvnBuildFinished_1_0;
import com.torronix.scan.eventmodel.MvnBuildModes_1_0;
import com.torronix.scan.eventmodel.MvnUserLink_1_0;
import com.torronix.scan.eventmodel.MvnUserNamedValue_1_0;
import com.torronix.scan.eventmodel.MvnUserTag_1_0;
import com.torronix.scan.eventmodel.memory.MvnMemoryPoolSnapshot_1_0;
import com.torronix.scan.plugin.internal.api.DefaultPublishStatus;
import com.torronix.scan.plugin.internal.api.PublishStatus;
import com.torronix.scan.plugin.internal.data.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.recording.time.TimestampProvider;
import com.torronix.scan.plugin.internal.store.IdStore;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Provider;

import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.project.DependencyResolutionRequest;
import org.apache.maven.project.DependencyResolutionResult;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.logging.Logger;

/**
 * Acts as the BuildScanListener whose startCapture, handleEvent, finishBuild and flushSpool calls
 * drive the recording. Most collaborators are built once in the constructor and shared by every
 * phase.
 */
public final class BuildScanSession implements BuildScanListener {

    /**
     * When this system property is set, its value replaces the storage directory as the parent of
     * build-scan-data, for example -Dscan.m2-scan-directory=/tmp/x gives /tmp/x/build-scan-data.
     * It is read again on every path lookup rather than cached.
     */
    private static final String M2_SCAN_DIRECTORY_PROPERTY = "scan.m2-scan-directory";

    private final PlexusContainer container;
    private final com.torronix.scan.agent.producer.DataProducer dataProducer;
    private final Provider<com.torronix.maven.common.invocation.id.BuildInvocationId> buildInvocationIdProvider;
    private final Provider<WorkspaceIdFactory> workspaceIdFactoryProvider;
    private final MavenPluginManager mavenPluginManager;
    private final CachingGeConnectivityService cachingGeConnectivityService;
    private final SettingsDecrypter settingsDecrypter;
    private final TimestampProvider timestampProvider;

    private final EventListenerContext eventListenerContext;

    /**
     * The lambda decides between a silent and a Maven logging controller from the settings data
     * present in eventListenerContext at the moment it first runs. A first get before settings are
     * captured therefore yields the silent controller.
     */
    private final com.torronix.scan.plugin.internal.MemoizedSupplier<com.torronix.scan.plugin.internal.logging.LoggingController> loggerProvider;
    /**
     * The spool that receives every recorded event. Both flushSpool and finishBuild close it
     * through SpoolOperations.finish.
     */
    private final com.torronix.scan.plugin.internal.recording.spool.EventSpool buildFinishedNotifier;
    private final com.torronix.scan.plugin.internal.recording.EventSink eventSink;
    private final com.torronix.scan.plugin.internal.recording.upload.SpoolUploader spoolingUploader;
    /**
     * Chosen once from a feature flag. Its decorate method wraps operations run by eventBus, and
     * finish is the first step of finishBuild.
     */
    private final com.torronix.maven.scan.extension.internal.mode.CaptureMode buildScanDataMode;
    /**
     * Must be built after buildScanDataMode because its constructor takes that mode's decorate
     * method.
     */
    private final com.torronix.scan.plugin.internal.execution.OperationExecutor eventBus;

    private final com.torronix.scan.plugin.internal.BuildScanServerProvider buildScanServerProvider;
    private final com.torronix.scan.plugin.internal.data.memory.MemoryPoolSampler<MvnMemoryPoolSnapshot_1_0> memoryPoolSnapshotStore;
    private final com.torronix.maven.common.configuration.StorageDirectoryProvider storageDirectoryProvider;
    private final AccessKeyRegistryProvider accessKeyRegistryProvider;
    private final TestCapturer testCapturer;
    private final AccessKeyProvisioner accessKeyProvisioner;
    private final UserDataCapturer userDataCapturer;
    private final com.torronix.scan.plugin.internal.api.BuildFinishedActions<BuildResult> buildResultStore;
    private final com.torronix.scan.plugin.internal.api.BuildScanPublishedActions<PublishedBuildScan> publishedBuildScanStore;
    private final com.torronix.scan.plugin.internal.obfuscation.Obfuscators<BuildScanDataObfuscation> dataObfuscators;
    /**
     * Despite the field name, this is the UserPrompter. It is passed to the API, to the aggregate
     * configuration and to SpoolOperations.publish.
     */
    private final com.torronix.maven.scan.extension.internal.api.UserPrompter mavenEventRegistry;
    private final com.torronix.maven.scan.extension.internal.api.DelegatingBuildScanApi buildScanServer;
    private final com.torronix.maven.scan.extension.internal.configuration.AggregateBuildScanConfiguration aggregateBuildScanConfiguration;
    private final com.torronix.scan.plugin.internal.data.host.PublicHostnameResolver publicHostnameProvider;
    private final VerboseDependencyResolutionResultDecorator dependencyResolutionDecorator;

    /**
     * Stays null until startCapture assigns it. handleEvent dereferences it unconditionally.
     */
    private EventHandler eventHandler;
    /**
     * Holds the last MavenExecutionResult seen by handleEvent, or null if none arrived.
     * finishBuild hands it to the publish arbiter, and resolveBuildOutcome appends build-failing
     * exceptions to it.
     */
    private MavenExecutionResult executionResult;

    /**
     * Besides storing collaborators, this calls workspaceDirectory() and
     * buildInvocationIdProvider.get(). The storage location property and the invocation id must
     * therefore be resolvable when the session is created, not only at build end.
     */
    public BuildScanSession(
        PlexusContainer container,
        com.torronix.scan.agent.producer.DataProducer dataProducer,
        Provider<com.torronix.maven.common.invocation.id.BuildInvocationId> buildInvocationIdProvider,
        Provider<WorkspaceIdFactory> workspaceIdFactoryProvider,
        Logger mavenLogger,
        MavenPluginManager mavenPluginManager,
        CachingGeConnectivityService cachingGeConnectivityService,
        SettingsDecrypter settingsDecrypter,
        AccessKeyRegistryProvider accessKeyRegistryProvider,
        Provider<Prompter> prompter,
        com.torronix.maven.common.configuration.StorageDirectoryProvider storageDirectoryProvider,
        TestCapturer testCapturer,
        com.torronix.scan.plugin.internal.api.ServerBuilder mutableBuildScanServer,
        AccessKeyProvisioner accessKeyProvisioner,
        EventListenerContext eventListenerContext,
        VerboseDependencyResolutionResultDecorator verboseDependencyResolutionResultDecorator
    ) {
        this.container = container;
        this.dataProducer = dataProducer;
        this.buildInvocationIdProvider = buildInvocationIdProvider;
        this.workspaceIdFactoryProvider = workspaceIdFactoryProvider;
        this.mavenPluginManager = mavenPluginManager;
        this.cachingGeConnectivityService = cachingGeConnectivityService;
        this.settingsDecrypter = settingsDecrypter;
        this.accessKeyRegistryProvider = accessKeyRegistryProvider;
        this.storageDirectoryProvider = storageDirectoryProvider;
        this.testCapturer = testCapturer;
        this.accessKeyProvisioner = accessKeyProvisioner;

        // One clock instance serves capturers, end-of-build events, dumps and uploads, so all
        // recorded timestamps come from the same source.
        this.timestampProvider = new com.torronix.scan.plugin.internal.recording.time.SystemTimestampProvider();
        this.eventListenerContext = eventListenerContext;
        this.dependencyResolutionDecorator = verboseDependencyResolutionResultDecorator;

        // Memoizing through a supplier lets the spool, uploader and other components take the
        // logger now while the controller itself is created later, once settings may have been
        // captured.
        this.loggerProvider = new com.torronix.scan.plugin.internal.MemoizedSupplier<>(() -> createLoggingController(mavenLogger, eventListenerContext));
        // The spool lives in workspaceDirectory(), i.e. <parent>/build-scan-data/<current agent
        // version string>.
        this.buildFinishedNotifier = com.torronix.scan.plugin.internal.recording.spool.EventSpool.create(workspaceDirectory(), loggerProvider);
        this.eventSink = new com.torronix.scan.plugin.internal.recording.DefaultEventSink(buildFinishedNotifier);
        // Uses the same workspace directory as the spool and is bound to this build's invocation
        // id at construction time.
        this.spoolingUploader = new com.torronix.scan.plugin.internal.recording.upload.DefaultSpoolUploader(
            workspaceDirectory(),
            dataProducer.agentInfo,
            buildInvocationIdProvider.get().getValue(),
            loggerProvider
        );
        this.buildScanDataMode = selectCaptureMode(dataProducer);
        this.eventBus = new com.torronix.scan.plugin.internal.execution.DefaultOperationExecutor(buildScanDataMode::decorate);
        this.buildScanServerProvider = new MavenBuildScanServerProvider(loggerProvider);
        // Memory pool snapshots are collected here and emitted as a single event by
        // publishBuildData.
        this.memoryPoolSnapshotStore = com.torronix.scan.plugin.internal.data.memory.MemoryPoolSampler.create(MvnMemoryPoolSnapshot_1_0::new);
        this.userDataCapturer = new com.torronix.maven.scan.extension.internal.capture.userdata.MavenUserDataCapturer(buildScanServerProvider);
        this.buildResultStore = new com.torronix.scan.plugin.internal.api.BuildFinishedActionCollector<>(buildScanServerProvider, false);
        this.publishedBuildScanStore = new com.torronix.scan.plugin.internal.api.BuildScanPublishedCollector<>(buildScanServerProvider, false);
        this.mavenEventRegistry = com.torronix.maven.scan.extension.internal.api.UserPrompter.create(loggerProvider, prompter, eventListenerContext);
        this.dataObfuscators = new com.torronix.scan.plugin.internal.obfuscation.Obfuscators<>(
            buildScanServerProvider,
            false,
            (u, h, i) -> new BuildScanDataObfuscation() {
                @Override
                public void username(Function<? super String, ? extends String> obfuscator) {
                    u.set(obfuscator);
                }

                @Override
                public void hostname(Function<? super String, ? extends String> obfuscator) {
                    h.set(obfuscator);
                }

                @Override
                public void ipAddresses(Function<? super List<InetAddress>, ? extends List<String>> obfuscator) {
                    i.set(obfuscator);
                }
            }
        );
        // The BuildScanApi given to build code. User tags, values and links recorded through it go
        // asynchronously through eventBus into eventSink. startCapture also registers it in the
        // Plexus container.
        this.buildScanServer = new com.torronix.maven.scan.extension.internal.api.DelegatingBuildScanApi(
            new com.torronix.maven.scan.extension.internal.api.DefaultBuildScanApi(
                new com.torronix.scan.plugin.internal.api.BackgroundExecutor(),
                com.torronix.scan.plugin.internal.data.userdata.UserDataCapturers.createAsync(
                    eventBus,
                    eventSink,
                    userDataCapturer,
                    tag -> new MvnUserTag_1_0(tag),
                    (key, value) -> new MvnUserNamedValue_1_0(key, value),
                    (label, url) -> new MvnUserLink_1_0(label, url)
                ),
                dataObfuscators.configuration(),
                loggerProvider,
                timestampProvider,
                eventBus,
                buildResultStore,
                publishedBuildScanStore,
                mutableBuildScanServer,
                mavenEventRegistry
            ),
            buildScanServerProvider
        );
        // Combines the API, the mutable server builder and the prompter. finishBuild queries it
        // for the server, publish mode, disabled flag and background upload.
        this.aggregateBuildScanConfiguration = new com.torronix.maven.scan.extension.internal.configuration.AggregateBuildScanConfiguration(buildScanServer, mutableBuildScanServer, mavenEventRegistry);
        this.publicHostnameProvider = com.torronix.scan.plugin.internal.data.host.PublicHostnameResolver.create(dataProducer);
    }

    /**
     * Closes the spool and deletes its file without dumping, uploading or publishing, so
     * everything recorded so far is discarded.
     */
    @Override
    public void flushSpool() {
        com.torronix.scan.plugin.internal.recording.spool.SpoolResult spooling = com.torronix.scan.plugin.internal.recording.spool.SpoolOperations.finish(eventBus, buildFinishedNotifier);
        com.torronix.scan.plugin.internal.recording.spool.SpoolOperations.delete(spooling.getSpoolFile());
    }

    @Override
    public void startCapture(EventSpy.Context context) {
        // Unlike the asynchronous recorder built in the constructor, this recorder writes user
        // data straight to eventSink on the calling thread rather than through eventBus.
        com.torronix.scan.plugin.internal.data.userdata.UserDataRecorder onThreadUserDataCapturer = com.torronix.scan.plugin.internal.data.userdata.UserDataCapturers.createOnThread(
            eventSink,
            userDataCapturer,
            tag -> new MvnUserTag_1_0(tag),
            (key, value) -> new MvnUserNamedValue_1_0(key, value),
            (label, url) -> new MvnUserLink_1_0(label, url)
        );

        // Exposes the API to other container components under the BuildScanApi role, with a null
        // role hint.
        container.addComponent(buildScanServer, BuildScanApi.class, null);

        // This single start timestamp is shared by BuildStartTime, BuildCapturer and
        // BuildIdentityCapturer, so they all report the same start time.
        com.torronix.scan.plugin.internal.recording.time.Timestamp startTimestamp = timestampProvider.now();

        // These id stores are shared between several capturers, so project, plugin and mojo
        // execution events refer to the same ids for the same entities.
        IdStore<com.torronix.maven.scan.extension.internal.capture.project.ProjectId> projectIdStore = com.torronix.scan.plugin.internal.store.IdStores.create();
        IdStore<com.torronix.maven.scan.extension.internal.capture.plugin.PluginId> pluginIdStore = com.torronix.scan.plugin.internal.store.IdStores.create();
        com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionIdStore mojoExecutionIdIdStore = new com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionIdStore();


        // Initialize any contextual data stores early.
        eventListenerContext.put(new com.torronix.maven.scan.extension.internal.capture.build.BuildStartTime(startTimestamp));

        // Assigning eventHandler here is what enables handleEvent. The first callback registers
        // event capturers and the second registers cache operation capturers.
        eventHandler = EventHandlers.create(eventBus, timestampProvider, eventListenerContext,
            mavenEventRegistry -> {
                // finishBuild later reads the configuration and connectivity entries from
                // eventListenerContext. If either is absent, it skips normal publishing.
                com.torronix.maven.scan.extension.internal.configuration.ConfigurationCapturer.register(mavenEventRegistry, settingsDecrypter, aggregateBuildScanConfiguration);
                com.torronix.maven.scan.extension.internal.api.BuildScanApiRegistration.register(mavenEventRegistry, buildScanServer);
                com.torronix.maven.scan.extension.internal.connectivity.ConnectivityCheck.register(mavenEventRegistry, cachingGeConnectivityService, aggregateBuildScanConfiguration);

                com.torronix.maven.scan.extension.internal.capture.build.BuildCapturer.register(eventSink, startTimestamp, eventBus, mavenEventRegistry);
                com.torronix.maven.scan.extension.internal.capture.identity.BuildIdentityCapturer.register(eventSink, startTimestamp, mavenEventRegistry, buildInvocationIdProvider, workspaceIdFactoryProvider, loggerProvider);
                com.torronix.maven.scan.extension.internal.capture.environment.EnvironmentCapturer.register(eventSink, mavenEventRegistry);
                com.torronix.maven.scan.extension.internal.capture.artifact.ArtifactCapturer.register(eventSink, mavenEventRegistry);
                com.torronix.maven.scan.extension.internal.capture.settings.SettingsCapturer.register(eventSink, mavenEventRegistry);
                com.torronix.maven.scan.extension.internal.capture.extensions.ExtensionsCapturer.register(eventSink, mavenEventRegistry);
                com.torronix.maven.scan.extension.internal.capture.project.ProjectCapturer.register(eventSink, mavenEventRegistry, projectIdStore);
                com.torronix.maven.scan.extension.internal.capture.structure.ProjectStructureCapturer.register(eventSink, mavenEventRegistry, projectIdStore, buildScanDataMode);
                com.torronix.maven.scan.extension.internal.capture.userdata.UserDataEventCapturer.register(onThreadUserDataCapturer, mavenEventRegistry);
                com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionCapturer.register(eventSink, mavenEventRegistry, projectIdStore, pluginIdStore, mojoExecutionIdIdStore);
                com.torronix.maven.scan.extension.internal.capture.plugin.PluginCapturer.register(eventSink, mavenEventRegistry, projectIdStore, pluginIdStore, mavenPluginManager);
                com.torronix.maven.scan.extension.internal.capture.execution.ExecutionEventsCapturer.register(eventSink, mavenEventRegistry);
                // The test capturer registers against the executor rather than the event registry.
                // finishBuild must await its pending results and close it.
                testCapturer.register(eventBus, timestampProvider, eventSink, eventListenerContext, mojoExecutionIdIdStore, loggerProvider);

                com.torronix.maven.scan.extension.internal.capture.background.BackgroundCapturer.register(eventSink, mavenEventRegistry, timestampProvider, eventBus, mojoExecutionIdIdStore);
                com.torronix.maven.scan.extension.internal.capture.dependencies.DependencyResolutionCapturer.register(eventSink, mavenEventRegistry, projectIdStore, eventListenerContext);
            },
            cacheOperationRegistry -> {
                com.torronix.maven.scan.extension.internal.capture.artifact.ArtifactCacheCapturer.register(eventSink, cacheOperationRegistry, mojoExecutionIdIdStore);
                com.torronix.maven.scan.extension.internal.capture.mojo.cache.MojoCacheCapturer.register(eventSink, eventListenerContext, cacheOperationRegistry, mojoExecutionIdIdStore, aggregateBuildScanConfiguration);
            }
        );
    }

    /**
     * Every event reaches eventHandler. The type checks only add side effects first, and a later
     * MavenExecutionResult replaces an earlier one.
     */
    @Override
    public void handleEvent(Object event) {
        if (event instanceof MavenExecutionResult) {
            this.executionResult = (MavenExecutionResult) event;
        } else if (event instanceof DependencyResolutionRequest) {
            dependencyResolutionDecorator.onRequest((DependencyResolutionRequest) event);
        } else if (event instanceof DependencyResolutionResult) {
            dependencyResolutionDecorator.onResult((DependencyResolutionResult) event);
        }

        // Throws a NullPointerException if startCapture has not run yet.
        eventHandler.handle(event);
    }

    @Override
    public void finishBuild() throws InterruptedException {
        // The cleanup session starts with the current instant but only finishes on the path that
        // reaches the end of this method. The access-key and missing-configuration returns never
        // call finish.
        com.torronix.scan.plugin.internal.cleanup.DataCleanup.Session cleanupSession = com.torronix.scan.plugin.internal.cleanup.DataCleanup.start(scanDataDirectory(), Instant.now());
        buildScanDataMode.finish();

        // Stop background capturing before signalling the end of the build
        com.torronix.maven.scan.extension.internal.capture.background.BackgroundCapturer.stop(eventBus);

        // Goes through eventBus.call, so the failures are gathered by the same executor as capture
        // operations. The result is an empty list when no ExecutionEventsOutcome was recorded.
        final List<Throwable> executionFailures = eventBus.call(this::getExecutionFailures);

        // Completes the build-finished actions with a supplier of the same failure list used for
        // the recorded events.
        buildResultStore.complete(() -> executionFailures);

        buildScanServer.onBuildFinished();
        // End-of-build events are queued after the API is told the build finished.
        publishBuildData(executionFailures);

        // Flushing user data after the end events are queued lets values recorded by
        // build-finished callbacks still reach the spool.
        eventBus.execute(userDataCapturer::flush);

        // Test results must all arrive before the spool is finished, or late test events would
        // miss the file being published.
        testCapturer.awaitPendingResults();

        com.torronix.scan.plugin.internal.recording.spool.SpoolResult spooling = com.torronix.scan.plugin.internal.recording.spool.SpoolOperations.finish(eventBus, buildFinishedNotifier);
        // Closed only after the spool is finished, so no test event is written to a closed spool.
        testCapturer.close();

        // Access-key commands and provisioning runs never produce a build scan. Their spool is
        // deleted before any dump, upload or publish.
        if (accessKeyRegistryProvider.isAccessKeyCommand() || accessKeyProvisioner.isProvisioningRun()) {
            com.torronix.scan.plugin.internal.recording.spool.SpoolOperations.delete(spooling.getSpoolFile());
            return;
        }

        com.torronix.scan.plugin.internal.logging.LoggingController logger = loggerProvider.get();

        // Uses a WorkspaceDirectory a capturer put into the context, or else stores and uses the
        // default workspaceDirectory() path.
        com.torronix.maven.scan.extension.internal.capture.project.WorkspaceDirectory workspaceDirectory = eventListenerContext.computeIfAbsent(
            com.torronix.maven.scan.extension.internal.capture.project.WorkspaceDirectory.class,
            () -> new com.torronix.maven.scan.extension.internal.capture.project.WorkspaceDirectory(workspaceDirectory())
        );

        com.torronix.scan.plugin.internal.dump.DumpController dumpController = new com.torronix.scan.plugin.internal.dump.DefaultDumpController(workspaceDirectory.directory, logger, dataProducer);
        // The server is read after all configuration capture has run, so it reflects the final
        // build configuration.
        com.torronix.scan.plugin.internal.api.ServerBuilder mutableBuildScanServer = aggregateBuildScanConfiguration.getBuildScanServer();
        com.torronix.enterprise.agent.accesskey.AccessKeyRegistry accessKeyRegistry = accessKeyRegistryProvider.getRegistry();
        String buildInvocationId = buildInvocationIdProvider.get().getValue();
        // The upload failure log is build-scan-data/upload-failure.log under the same parent as
        // the workspace, but outside the versioned subdirectory.
        com.torronix.scan.plugin.internal.publish.PublishController rawController = com.torronix.scan.plugin.internal.publish.PublishControllers.create(
            workspaceDirectory(),
            uploadFailureLogFile(),
            accessKeyRegistry,
            logger,
            dataProducer,
            com.torronix.scan.plugin.internal.upload.Uploaders.DEFAULT,
            publishedBuildScanStore,
            new com.torronix.scan.plugin.internal.api.BuildScanErrorCollector(buildScanServerProvider, false),
            s -> new PublishedBuildScan() {
                @Override
                public String getBuildScanId() {
                    return s.getId();
                }

                @Override
                public URI getBuildScanUri() {
                    return s.getUri();
                }
            },
            aggregateBuildScanConfiguration::isUploadInBackground
        );

        GradleEnterpriseConfiguration gradleEnterpriseConfiguration = eventListenerContext.get(GradleEnterpriseConfiguration.class);
        com.torronix.maven.scan.extension.internal.connectivity.ConnectivityCheck.Connectivity gradleEnterpriseConnectivity = eventListenerContext.get(com.torronix.maven.scan.extension.internal.connectivity.ConnectivityCheck.Connectivity.class);

        // If either context entry is absent, the normal publish path below cannot run. The method
        // ends in this block.
        if(gradleEnterpriseConfiguration == null || gradleEnterpriseConnectivity == null) {
            logger.warn("No build scan will be published, as the build failed before the configuration file could be read.");

            // With failures or no connectivity, the spool is deleted. With connectivity present,
            // reachable and no failures, it is dumped and uploaded. With connectivity present but
            // unreachable and no failures, neither branch runs and the spool file stays on disk.
            boolean discard = spooling.hasFailures() || gradleEnterpriseConnectivity == null;
            if (discard) {
                com.torronix.scan.plugin.internal.recording.spool.SpoolOperations.delete(spooling.getSpoolFile());
                if (spooling.hasFailures()) {
                    com.torronix.scan.plugin.internal.recording.spool.SpoolOperations.reportFailures(logger, dataProducer, spooling);
                    logger.info("");
                }
            } else if (gradleEnterpriseConnectivity.reachable) {
                // Save a dump before uploading
                long buildFinishedTimestamp = timestampProvider.now().millis;
                dumpController.dump(buildFinishedTimestamp, spooling.getSpoolFile());
                com.torronix.scan.plugin.internal.recording.spool.SpoolOperations.upload(buildFinishedTimestamp, spooling.getSpoolFile(), spoolingUploader, logger);
            }
            return;
        }

        // Computed before publishing because it can add spool exceptions to executionResult.
        BuildOutcome buildOutcome = resolveBuildOutcome(spooling, executionFailures);

        // Uses require rather than get, so this path depends on settings data having been
        // captured.
        com.torronix.maven.scan.extension.internal.capture.settings.SettingsCapturer.SettingsBuildingRequestData settingsBuildingRequestData = eventListenerContext.require(com.torronix.maven.scan.extension.internal.capture.settings.SettingsCapturer.SettingsBuildingRequestData.class);

        // Placed into the context before SpoolOperations.publish runs.
        eventListenerContext.put(gradleEnterpriseConfiguration.buildScan.termsOfService);

        PublishStatus publishArbiter = createPublishArbiter(
            aggregateBuildScanConfiguration,
            executionResult,
            mutableBuildScanServer,
            gradleEnterpriseConnectivity,
            settingsBuildingRequestData.dump,
            accessKeyRegistry,
            logger
        );

        // Reads the offline flag at this point. A missing offline flag counts as offline, and
        // buildOutcome.failed carries spool and execution failures into publishing.
        com.torronix.scan.plugin.internal.recording.spool.SpoolOperations.publish(
            settingsBuildingRequestData.dump,
            buildScanServerProvider,
            timestampProvider,
            spooling,
            spoolingUploader,
            dumpController,
            rawController,
            buildInvocationId,
            publishArbiter,
            logger,
            dataProducer,
            mutableBuildScanServer,
            mavenEventRegistry,
            isOfflineBuild(eventListenerContext, logger),
            buildOutcome.failed
        );

        cleanupSession.finish(logger);
    }

    /**
     * Returns FullCaptureMode when the producer enables FULL_CAPTURE_MODE, and DefaultCaptureMode
     * otherwise.
     */
    private static com.torronix.maven.scan.extension.internal.mode.CaptureMode selectCaptureMode(com.torronix.scan.agent.producer.DataProducer dataProducer) {
        if (dataProducer.isEnabled(com.torronix.maven.scan.extension.internal.feature.Features.FULL_CAPTURE_MODE)) {
            return new com.torronix.maven.scan.extension.internal.mode.FullCaptureMode();
        }

        return new com.torronix.maven.scan.extension.internal.mode.DefaultCaptureMode();
    }

    /**
     * Applies its steps in a fixed order: disable if configured, mark the server unreachable if
     * needed, then set the publish mode. Disabling and unreachability are recorded even when
     * system properties later set the mode.
     */
    private static PublishStatus createPublishArbiter(
        com.torronix.maven.scan.extension.internal.configuration.AggregateBuildScanConfiguration aggregateBuildScanConfiguration,
        MavenExecutionResult mavenExecutionResult,
        com.torronix.scan.plugin.internal.api.ServerBuilder buildScanServer,
        com.torronix.maven.scan.extension.internal.connectivity.ConnectivityCheck.Connectivity gradleEnterpriseConnectivity,
        boolean isDump,
        com.torronix.enterprise.agent.accesskey.AccessKeyRegistry accessKeyRegistry,
        com.torronix.scan.plugin.internal.logging.LoggingController logger
    ) {
        PublishStatus publishArbiter = new DefaultPublishStatus(accessKeyRegistry, buildScanServer);

        if (aggregateBuildScanConfiguration.isPublishDisabled()) {
            publishArbiter.disable();
        }

        // A warning is logged only when all three hold: the server config does not skip the
        // connectivity check, the check found the server unreachable, and no dump was requested.
        // For example, an unreachable server with a dump requested is left unmarked.
        if (!buildScanServer.toServerConfig().skipsConnectivityCheck() && !gradleEnterpriseConnectivity.reachable && !isDump) {
            logger.warn("No build scan will be published: " + gradleEnterpriseConnectivity.reason);
            publishArbiter.markServerUnreachable();
        }

        // System properties take precedence over the configured publish mode
        boolean set = com.torronix.maven.scan.extension.internal.api.PublishSystemProperties.apply(System.getProperties(), publishArbiter, mavenExecutionResult);
        // A false result means no publish system property applied, so the configured publish mode
        // decides.
        if(!set) {
            PublishMode publishMode = aggregateBuildScanConfiguration.getPublishMode();

            switch (publishMode) {
                case ALWAYS:
                    publishArbiter.publishAlways();
                    break;
                case ON_FAILURE:
                    publishArbiter.publishOnFailure();
                    break;
                case ON_DEMAND:
                    publishArbiter.publishOnDemand();
                    break;
                // Any PublishMode value besides the three handled cases fails the build end with
                // an IllegalStateException naming that value.
                default:
                    throw new IllegalStateException(String.format("Unhandled buildScanConfiguration <publish/> value '%s'.", publishMode));
            }
        }

        return publishArbiter;
    }

    /**
     * Null settings data or quiet mode gives a silent controller. Otherwise the Maven controller
     * shows errors unless suppressErrors is set. An IllegalStateException from the context falls
     * back to a controller with errors enabled, which logs the exception.
     */
    private static com.torronix.scan.plugin.internal.logging.LoggingController createLoggingController(Logger logger, EventListenerContext eventListenerContext) {
        try {
            com.torronix.maven.scan.extension.internal.capture.settings.SettingsCapturer.SettingsBuildingRequestData settingsBuildingRequestData = eventListenerContext.get(com.torronix.maven.scan.extension.internal.capture.settings.SettingsCapturer.SettingsBuildingRequestData.class);
            if (settingsBuildingRequestData == null || settingsBuildingRequestData.quiet) {
                return new com.torronix.scan.plugin.internal.logging.SilentLoggingController();
            }
            boolean suppressError = settingsBuildingRequestData.suppressErrors;
            return new com.torronix.maven.scan.extension.internal.logging.MavenLoggingController(logger, !suppressError);
        } catch (IllegalStateException e) {
            com.torronix.scan.plugin.internal.logging.LoggingController loggingController = new com.torronix.maven.scan.extension.internal.logging.MavenLoggingController(logger, true);
            loggingController.error("Error building the logging controller", e);
            return loggingController;
        }
    }

    @SuppressFBWarnings
    private File workspaceDirectory() {
        return new File(scanDataDirectory(), dataProducer.versions.current().asString());
    }

    /**
     * Returns <property value>/build-scan-data when the property is set, else <storage
     * directory>/build-scan-data. The same directory is handed to DataCleanup in finishBuild.
     */
    private File scanDataDirectory() {
        String m2ScanDirectory = System.getProperty(M2_SCAN_DIRECTORY_PROPERTY);
        File parentDir;
        if(m2ScanDirectory != null) {
            parentDir = new File(m2ScanDirectory);
        } else {
            parentDir = storageDirectoryProvider.getStorageDirectory();
        }

        return new File(parentDir, "build-scan-data");
    }

    @SuppressFBWarnings
    private File uploadFailureLogFile() {
        String m2ScanDirectory = System.getProperty(M2_SCAN_DIRECTORY_PROPERTY);
        File parentDir;
        if(m2ScanDirectory != null) {
            parentDir = new File(m2ScanDirectory);
        } else {
            parentDir = storageDirectoryProvider.getStorageDirectory();
        }

        return new File(parentDir, "build-scan-data" + File.separator + "upload-failure.log");
    }

    /**
     * All events here share the end timestamp taken before queuing, so they line up even though
     * they are written later on eventBus. Dependency resolution timed events are the exception and
     * keep their own timestamps.
     */
    private void publishBuildData(List<Throwable> executionFailures) {
        com.torronix.scan.plugin.internal.recording.time.Timestamp endOfBuildTimestamp = timestampProvider.now();

        eventBus.run(() -> {
            // Whether hostname lookup is enabled is checked lazily inside the resolver call, on
            // the executor.
            String publicHostname = publicHostnameProvider.resolve(buildScanServerProvider::isHostnameLookupEnabled);

            this.eventSink.write(
                endOfBuildTimestamp.value(),
                createBuildAgentInfo(com.torronix.scan.plugin.internal.data.host.SystemInfo.current(), publicHostname, dataObfuscators)
            );

            com.torronix.maven.scan.extension.internal.capture.exception.ExceptionDataStore mvnExceptionDataStore = com.torronix.maven.scan.extension.internal.capture.exception.ExceptionDataStore.from(eventListenerContext);
            // Each execution failure is mapped to its id in the exception store, in the same order
            // as executionFailures.
            List<Long> failureIds = executionFailures.stream()
                .map(mvnExceptionDataStore::idOf)
                .collect(Collectors.toList());
            // Fail-never counts as false when no MvnBuildModes entry was recorded.
            boolean isFailNever = Optional.ofNullable(eventListenerContext.get(MvnBuildModes_1_0.class))
                .map(mvnBuildModes -> mvnBuildModes.failNever)
                .orElse(false);
            // Exception data is written deferred, after the failure ids above have already been
            // taken from the same store.
            this.eventSink.writeDeferred(endOfBuildTimestamp.value(), mvnExceptionDataStore.toEventData());

            final com.torronix.maven.scan.extension.internal.capture.dependencies.DependencyResolutionDataStore dependencyResolutionDataStore = com.torronix.maven.scan.extension.internal.capture.dependencies.DependencyResolutionDataStore.from(eventListenerContext);
            // Takes a snapshot so the events below come from one consistent view of the resolution
            // data.
            final com.torronix.maven.scan.extension.internal.capture.dependencies.DependencyResolutionDataStore.ResolutionData resolutionData = dependencyResolutionDataStore.snapshot();
            resolutionData.timedEvents.forEach(e -> this.eventSink.write(e.timestamp, e.data));
            this.eventSink.write(endOfBuildTimestamp.value(), resolutionData.summary);

            // The failed flag is true only when fail-never is off and failures exist. For example,
            // fail-never with two failures records failed false but still lists both failure ids.
            this.eventSink.write(
                endOfBuildTimestamp.value(),
                new MvnBuildFinished_1_0(!isFailNever && !executionFailures.isEmpty(), failureIds)
            );
            this.eventSink.write(
                endOfBuildTimestamp.value(),
                com.torronix.maven.scan.extension.internal.capture.memory.MemoryCapturer.snapshot(memoryPoolSnapshotStore)
            );
        });
    }

    private static MvnBuildAgent_1_0 createBuildAgentInfo(com.torronix.scan.plugin.internal.data.host.SystemInfo systemInfo, String publicHostName, com.torronix.scan.plugin.internal.obfuscation.Obfuscators<BuildScanDataObfuscation> obfuscators) {
        return new MvnBuildAgent_1_0(
            obfuscators.usernameObfuscator().apply(systemInfo.getUsername()),
            obfuscators.hostnameObfuscator().apply(systemInfo.getHostname()),
            obfuscators.hostnameObfuscator().apply(publicHostName),
            obfuscators.ipAddressesObfuscator().apply(systemInfo.getIpAddresses())
        );
    }

    /**
     * A null failure list from the spool counts as empty. Only BuildException instances count
     * here, and other spool failures do not fail the outcome.
     */
    private BuildOutcome resolveBuildOutcome(com.torronix.scan.plugin.internal.recording.spool.SpoolResult spooling, List<Throwable> executionFailures) {
        List<? extends Throwable> buildFailureCausingExceptions = Optional.ofNullable(spooling.getFailures())
            .map(f -> f.stream().filter(t -> t instanceof com.torronix.scan.plugin.BuildException).collect(Collectors.toList()))
            .orElse(Collections.emptyList());
        if (!buildFailureCausingExceptions.isEmpty()) {
            // The executionResult may be null when no MavenExecutionResult event arrived, and then
            // the exceptions are not recorded anywhere.
            if (executionResult != null) {
                buildFailureCausingExceptions.forEach(t -> executionResult.addException(t));
            }

            return BuildOutcome.failure();
        } else if (!executionFailures.isEmpty()) {
            return BuildOutcome.failure();
        }

        return BuildOutcome.success();
    }

    /**
     * Returns an empty list when no ExecutionEventsOutcome was stored in the context.
     */
    private List<Throwable> getExecutionFailures() {
        com.torronix.maven.scan.extension.internal.capture.execution.ExecutionEventsOutcome executionEventsOutcome = eventListenerContext.get(com.torronix.maven.scan.extension.internal.capture.execution.ExecutionEventsOutcome.class);
        return executionEventsOutcome != null ? executionEventsOutcome.getFailures() : Collections.emptyList();
    }

    /**
     * A missing BuildOffline entry is treated as offline, after a warning.
     */
    private static boolean isOfflineBuild(EventListenerContext eventListenerContext, com.torronix.scan.plugin.internal.logging.LoggingController logger) {
        com.torronix.maven.scan.extension.internal.capture.build.BuildOffline buildOffline = eventListenerContext.get(com.torronix.maven.scan.extension.internal.capture.build.BuildOffline.class);

        if (buildOffline == null) {
            logger.warn("Could not determine if build has been run in offline mode.");
        }

        return buildOffline == null || buildOffline.offline;
    }

    /**
     * An immutable result whose failed flag is the only value finishBuild reads. It is created
     * only through failure() or success().
     */
    private static final class BuildOutcome {

        private final boolean failed;

        private BuildOutcome(boolean failed) {
            this.failed = failed;
        }

        private static BuildOutcome failure() {
            return new BuildOutcome(true);
        }

        private static BuildOutcome success() {
            return new BuildOutcome(false);
        }

    }

}
