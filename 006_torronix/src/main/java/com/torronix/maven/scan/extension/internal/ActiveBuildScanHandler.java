/*
 * Captures Maven events into a spooled event stream during the build, and at close publishes,
 * stores or discards that data. The constructor wires the shared pieces: a clock, a typed listener
 * context, a lazily built logger, a spooler and file data store under the scan directory, a serial
 * executor for queued work, and the public build scan API. init records the start time, registers
 * every capture listener through MavenEventCapture and keeps the sink that onEvent feeds. close
 * flushes output, emits the finish events and spools. It then publishes when configuration and
 * connectivity were captured, and otherwise deletes or stores the spool. init must run before
 * onEvent or close, because eventSink is assigned only in init.
 */
package com.torronix.maven.scan.extension.internal;

import com.torronix.maven.common.configuration.ConfigurationReader;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.maven.common.connectivity.ConnectivityService;
import com.torronix.maven.common.identity.invocation.BuildInvocationId;
import com.torronix.maven.extension.api.scan.BuildResult;
import com.torronix.maven.extension.api.scan.BuildScanApi;
import com.torronix.maven.extension.api.scan.PublishedBuildScan;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.Prompter;
import com.torronix.maven.scan.extension.internal.api.DefaultBuildScanApi;
import com.torronix.maven.scan.extension.internal.api.LifecycleAwareBuildScanApi;
import com.torronix.maven.scan.extension.internal.api.MavenTermsOfServiceAgreement;
import com.torronix.maven.scan.extension.internal.api.PublishProperties;
import com.torronix.maven.scan.extension.internal.capture.artifacts.ArtifactCacheListener;
import com.torronix.maven.scan.extension.internal.capture.artifacts.ArtifactListener;
import com.torronix.maven.scan.extension.internal.capture.build.BuildOfflineMode;
import com.torronix.maven.scan.extension.internal.capture.build.BuildStartListener;
import com.torronix.maven.scan.extension.internal.capture.build.BuildStartTime;
import com.torronix.maven.scan.extension.internal.capture.configuration.ConfigurationListener;
import com.torronix.maven.scan.extension.internal.capture.connectivity.ConnectivityListener;
import com.torronix.maven.scan.extension.internal.capture.connectivity.ConnectivityListener.GradleEnterpriseConnectivity;
import com.torronix.maven.scan.extension.internal.capture.environment.EnvironmentListener;
import com.torronix.maven.scan.extension.internal.capture.events.DefaultEventListenerContext;
import com.torronix.maven.scan.extension.internal.capture.events.EventListenerContext;
import com.torronix.maven.scan.extension.internal.capture.events.EventSink;
import com.torronix.maven.scan.extension.internal.capture.events.MavenEventCapture;
import com.torronix.maven.scan.extension.internal.capture.exceptions.MvnExceptionDataStore;
import com.torronix.maven.scan.extension.internal.capture.memory.MemoryUsage;
import com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionIdStore;
import com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionListener;
import com.torronix.maven.scan.extension.internal.capture.mojo.buildcache.BuildCacheConfigurationListener;
import com.torronix.maven.scan.extension.internal.capture.mojo.buildcache.BuildCacheOperationListener;
import com.torronix.maven.scan.extension.internal.capture.outcome.ExecutionEventsOutcome;
import com.torronix.maven.scan.extension.internal.capture.outcome.ExecutionOutcomeListener;
import com.torronix.maven.scan.extension.internal.capture.output.OutputListener;
import com.torronix.maven.scan.extension.internal.capture.plugin.PluginId;
import com.torronix.maven.scan.extension.internal.capture.plugin.PluginListener;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectId;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectListener;
import com.torronix.maven.scan.extension.internal.capture.request.SettingsBuildingRequestListener;
import com.torronix.maven.scan.extension.internal.capture.request.SettingsBuildingRequestListener.SettingsBuildingRequestData;
import com.torronix.maven.scan.extension.internal.capture.structure.ProjectStructureListener;
import com.torronix.maven.scan.extension.internal.capture.system.SystemInfoListener;
import com.torronix.maven.scan.extension.internal.capture.tests.TestCapturer;
import com.torronix.maven.scan.extension.internal.capture.userdata.MavenUserDataCollector;
import com.torronix.maven.scan.extension.internal.capture.userdata.UserDataListener;
import com.torronix.maven.scan.extension.internal.capture.workspace.BuildIdentityListener;
import com.torronix.maven.scan.extension.internal.capture.workspace.WorkspaceIdFactory;
import com.torronix.maven.scan.extension.config.BuildScanSettings;
import com.torronix.maven.scan.extension.logging.PlexusBuildScanLogger;
import com.torronix.scan.agent.producer.DataProducer;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.MvnBuildFinished_1_0;
import com.torronix.scan.eventmodel.MvnBuildModes_1_0;
import com.torronix.scan.eventmodel.MvnUserLink_1_0;
import com.torronix.scan.eventmodel.MvnUserNamedValue_1_0;
import com.torronix.scan.eventmodel.MvnUserTag_1_0;
import com.torronix.scan.eventmodel.memory.MvnMemoryPoolSnapshot_1_0;
import com.torronix.scan.plugin.BuildScanPublishFailure;
import com.torronix.scan.plugin.internal.CallbackFailureHandler;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.capture.memory.MemoryPoolSnapshotter;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturers;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCollector;
import com.torronix.scan.plugin.internal.config.BuildFinishedActions;
import com.torronix.scan.plugin.internal.config.BuildScanErrorActions;
import com.torronix.scan.plugin.internal.config.BuildScanPublishedActions;
import com.torronix.scan.plugin.internal.config.BuildScanState;
import com.torronix.scan.plugin.internal.config.LifecycleState;
import com.torronix.scan.plugin.internal.config.MutableBuildScanServer;
import com.torronix.scan.plugin.internal.config.PublishDecision;
import com.torronix.scan.plugin.internal.config.ServerConnection;
import com.torronix.scan.plugin.internal.data.EventEmitter;
import com.torronix.scan.plugin.internal.data.SpoolingEventEmitter;
import com.torronix.scan.plugin.internal.data.spool.SpoolOperations;
import com.torronix.scan.plugin.internal.data.spool.SpoolResult;
import com.torronix.scan.plugin.internal.data.spool.Spooler;
import com.torronix.scan.plugin.internal.data.store.FileScanDataStore;
import com.torronix.scan.plugin.internal.data.store.ScanDataStore;
import com.torronix.scan.plugin.internal.data.time.Clock;
import com.torronix.scan.plugin.internal.data.time.SystemClock;
import com.torronix.scan.plugin.internal.data.time.Timestamp;
import com.torronix.scan.plugin.internal.dump.DumpController;
import com.torronix.scan.plugin.internal.dump.FileDumpController;
import com.torronix.scan.plugin.internal.execution.DefaultSerialExecutor;
import com.torronix.scan.plugin.internal.execution.SerialExecutor;
import com.torronix.scan.plugin.internal.ids.IdStore;
import com.torronix.scan.plugin.internal.ids.IdStores;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.logging.NullBuildScanLogger;
import com.torronix.scan.plugin.internal.publish.PublishController;
import com.torronix.scan.plugin.internal.publish.RawPublishController;
import com.torronix.scan.plugin.internal.publish.RawPublishControllers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Provider;

import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.logging.Logger;

public final class ActiveBuildScanHandler implements BuildScanHandler {

    private final PlexusContainer container;
    private final DataProducer dataProducer;
    private final Provider<BuildInvocationId> buildInvocationIdProvider;
    private final Provider<WorkspaceIdFactory> workspaceIdFactoryProvider;
    private final MavenPluginManager mavenPluginManager;
    private final ConfigurationReader configurationReader;
    private final ConnectivityService connectivityService;
    private final SettingsDecrypter settingsDecrypter;
    /**
     * Single time source for start, end, listener and publishing timestamps.
     */
    private final Clock timestampSource;
    /**
     * Shared store of values keyed by class: listeners put configuration, connectivity, settings
     * request data and outcomes into it, and close and the logger factory read them back.
     */
    private final EventListenerContext eventListenerContext;
    /**
     * Lazy, so the logger is built on first use, after listeners have put the settings request
     * data that createBuildScanLogger reads into the context.
     */
    private final LazyValue<BuildScanLogger> loggerProvider;
    private final Spooler dataSpooler;
    private final EventEmitter eventPublisher;
    private final ScanDataStore dataStore;
    /**
     * Serial executor that orders listener work and event emission; close reads results through
     * call and schedules the final flush with executeLast.
     */
    private final SerialExecutor pendingEvents;
    /**
     * Failure handler for user callbacks, shared by the user data collector, the build-finished
     * and published action channels, the error actions and the lifecycle-aware API.
     */
    private final CallbackFailureHandler eventDispatcher;
    private final MemoryPoolSnapshotter<MvnMemoryPoolSnapshot_1_0> memoryPoolSnapshotter;
    private final StorageDirectoryProvider storageDirectoryProvider;
    private final TestCapturer testCapturer;


    private final UserDataCollector userDataSink;
    private final BuildFinishedActions<BuildResult> buildResultChannel;
    private final BuildScanPublishedActions<PublishedBuildScan> publishedScanChannel;
    /**
     * One terms-of-service agreement object, used by the API, the settings and the publish
     * controller.
     */
    private final MavenTermsOfServiceAgreement buildScanTrigger;
    private final LifecycleAwareBuildScanApi buildScanApiImpl;
    private final BuildScanSettings buildScanPublisher;

    /**
     * Assigned only in init; onEvent dereferences it, so init must come first.
     */
    private EventSink eventSink;
    /**
     * Latest MavenExecutionResult seen by onEvent, or null if none arrived; computeBuildOutcome
     * checks for null before adding failures to it.
     */
    private MavenExecutionResult executionResult;

    public ActiveBuildScanHandler(
        PlexusContainer container,
        DataProducer dataProducer,
        Provider<BuildInvocationId> buildInvocationIdProvider,
        Provider<WorkspaceIdFactory> workspaceIdFactoryProvider,
        Logger mavenLogger,
        MavenPluginManager mavenPluginManager,
        ConfigurationReader configurationReader,
        ConnectivityService cachingGeConnectivityService,
        SettingsDecrypter settingsDecrypter,
        Provider<Prompter> prompter,
        StorageDirectoryProvider storageDirectoryProvider,
        TestCapturer testCapturer
    ) {
        this.container = container;
        this.dataProducer = dataProducer;
        this.buildInvocationIdProvider = buildInvocationIdProvider;
        this.workspaceIdFactoryProvider = workspaceIdFactoryProvider;
        this.mavenPluginManager = mavenPluginManager;
        this.configurationReader = configurationReader;
        this.connectivityService = cachingGeConnectivityService;
        this.settingsDecrypter = settingsDecrypter;
        this.storageDirectoryProvider = storageDirectoryProvider;
        this.testCapturer = testCapturer;
        this.timestampSource = new SystemClock();
        this.eventListenerContext = new DefaultEventListenerContext();
        this.loggerProvider = new LazyValue<>(() -> createBuildScanLogger(mavenLogger, eventListenerContext));
        // The spooler and the file data store both live under the versioned directory from
        // getBuildScanDirectory.
        this.dataSpooler = Spooler.create(getBuildScanDirectory(), loggerProvider);
        this.eventPublisher = new SpoolingEventEmitter(dataSpooler);
        this.dataStore = new FileScanDataStore(getBuildScanDirectory(), loggerProvider);
        this.pendingEvents = new DefaultSerialExecutor();
        this.eventDispatcher = new LoggingCallbackFailureHandler(loggerProvider);
        // Builds memory pool snapshot events, which recordBuildFinished emits at the end of the
        // build.
        this.memoryPoolSnapshotter = MemoryPoolSnapshotter.create(MvnMemoryPoolSnapshot_1_0::new);
        this.userDataSink = new MavenUserDataCollector(eventDispatcher);
        this.buildResultChannel = new BuildFinishedActions<>(eventDispatcher, false);
        this.publishedScanChannel = new BuildScanPublishedActions<>(eventDispatcher, false);
        this.buildScanTrigger = MavenTermsOfServiceAgreement.create(loggerProvider, prompter, eventListenerContext);

        // A single server instance is shared by the API and BuildScanSettings, so both see the
        // same server settings that close reads through buildScanPublisher.server().
        MutableBuildScanServer server = new MutableBuildScanServer();
        // Tags, named values and links added through the API go through the queued capturer, so
        // they are emitted in order on pendingEvents.
        this.buildScanApiImpl = new LifecycleAwareBuildScanApi(
            new DefaultBuildScanApi(
                eventListenerContext,
                new BuildScanState(),
                UserDataCapturers.queued(
                    pendingEvents,
                    eventPublisher,
                    userDataSink,
                    MvnUserTag_1_0::new,
                    MvnUserNamedValue_1_0::new,
                    MvnUserLink_1_0::new
                ),
                loggerProvider,
                timestampSource,
                pendingEvents,
                buildResultChannel,
                publishedScanChannel,
                server,
                buildScanTrigger
            ),
            eventDispatcher);

        // Settings view over the API, server and terms agreement; listeners configure it, and
        // close reads the publish mode and server from it.
        this.buildScanPublisher = new BuildScanSettings(buildScanApiImpl, server, buildScanTrigger);
    }

    @Override
    public void init(EventSpy.Context context) {
        // Unlike the queued capturer, this one emits user data on the calling thread; it is handed
        // only to UserDataListener.
        UserDataCapturer onThreadUserDataCapturer = UserDataCapturers.onThread(eventPublisher, userDataSink, MvnUserTag_1_0::new, MvnUserNamedValue_1_0::new, MvnUserLink_1_0::new);

        // Registers the API in the Plexus container for the BuildScanApi role with a null hint, so
        // other components can look it up once init has run.
        container.addComponent(buildScanApiImpl, BuildScanApi.class, null);

        // Taken once and shared by the context entry and the build start and identity listeners,
        // so they all record the same start time.
        Timestamp startTimestamp = timestampSource.now();
        // The id stores are shared so that ids assigned by one listener match those referenced by
        // others. The mojo execution store also reaches test capture, output and cache operation
        // listeners.
        IdStore<ProjectId> projectIdStore = IdStores.create();
        IdStore<PluginId> pluginIdStore = IdStores.create();
        MojoExecutionIdStore mojoExecutionIdIdStore = new MojoExecutionIdStore();

        // Put into the context before capture starts, so listeners can read the start time as soon
        // as they are registered.
        eventListenerContext.put(new BuildStartTime(startTimestamp));

        // The first callback registers listeners for build events and the second registers
        // listeners for cache operations; both feed eventPublisher.
        eventSink = MavenEventCapture.start(
            pendingEvents,
            timestampSource,
            eventListenerContext,
            registry -> {
                ConfigurationListener.register(registry, configurationReader, settingsDecrypter, buildScanPublisher);
                BuildCacheConfigurationListener.register(registry, buildScanPublisher, buildScanApiImpl);
                ConnectivityListener.register(registry, connectivityService, buildScanPublisher);
                BuildStartListener.register(eventPublisher, startTimestamp, pendingEvents, registry);
                BuildIdentityListener.register(eventPublisher, startTimestamp, registry, buildInvocationIdProvider, workspaceIdFactoryProvider, loggerProvider);
                EnvironmentListener.register(eventPublisher, registry);
                ArtifactListener.register(eventPublisher, registry);
                SettingsBuildingRequestListener.register(eventPublisher, registry);
                SystemInfoListener.register(eventPublisher, registry);
                ProjectListener.register(eventPublisher, registry, projectIdStore);
                ProjectStructureListener.register(eventPublisher, registry, projectIdStore);
                UserDataListener.register(onThreadUserDataCapturer, configurationReader, registry);
                MojoExecutionListener.register(eventPublisher, registry, projectIdStore, pluginIdStore, mojoExecutionIdIdStore);
                PluginListener.register(eventPublisher, registry, projectIdStore, pluginIdStore, mavenPluginManager);
                ExecutionOutcomeListener.register(eventPublisher, registry);
                // The test capturer registers with the executor, publisher and context directly
                // rather than through the registry.
                testCapturer.register(pendingEvents, timestampSource, eventPublisher, eventListenerContext, mojoExecutionIdIdStore, loggerProvider);
                OutputListener.register(eventPublisher, registry, timestampSource, pendingEvents, eventListenerContext, mojoExecutionIdIdStore);
            },
            cacheOperationRegistry -> {
                ArtifactCacheListener.register(eventPublisher, cacheOperationRegistry, mojoExecutionIdIdStore);
                BuildCacheOperationListener.register(eventPublisher, eventListenerContext, cacheOperationRegistry, mojoExecutionIdIdStore);
            });
    }

    @Override
    public void onEvent(Object event) {
        // Kept for close, which hands it to the publish arbiter and may add publish failures to
        // it; the event is still forwarded to the sink.
        if (event instanceof MavenExecutionResult) {
            executionResult = (MavenExecutionResult) event;
        }
        eventSink.onEvent(event);
    }

    @Override
    public void close() throws InterruptedException {
        // Output is flushed into the queue first, so it comes before the build-finished events.
        OutputListener.flush(pendingEvents);

        // call runs on the serial executor, so the failures are read only after all earlier queued
        // listener work has updated the context.
        List<Throwable> executionFailures = pendingEvents.call(this::getExecutionEventFailures);
        // User build-finished actions receive a BuildResult whose failures are the list just read.
        buildResultChannel.execute((BuildResult) () -> executionFailures);

        buildScanApiImpl.buildFinished();

        // The end timestamp is taken now, and the emission is queued behind everything already
        // captured.
        recordBuildFinished(executionFailures);
        // executeLast makes the user data flush the final queued task, after the build-finished
        // emission.
        pendingEvents.executeLast(userDataSink::flush);

        testCapturer.beforeSpooling();
        // Drains pendingEvents into a spool file; the result carries the file and any failures,
        // and the test capturer hooks bracket this step.
        SpoolResult spooling = SpoolOperations.spool(pendingEvents, dataSpooler);
        testCapturer.afterSpooling();

        BuildScanLogger logger = loggerProvider.get();
        DumpController dumpController = new FileDumpController(getBuildScanDirectory(), logger, dataProducer);

        ServerConnection buildScanServer = buildScanPublisher.server();
        RawPublishController rawController = RawPublishControllers.create("in/maven", logger, buildScanServer, dataProducer, t -> t);

        // find returns null when an entry is absent, which the check below relies on; these
        // entries exist only if their listeners ran.
        GradleEnterpriseConfiguration gradleEnterpriseConfiguration = eventListenerContext.find(GradleEnterpriseConfiguration.class);
        GradleEnterpriseConnectivity gradleEnterpriseConnectivity = eventListenerContext.find(GradleEnterpriseConnectivity.class);

        // Both entries present means the configuration was read and connectivity was determined;
        // only this path can publish.
        if ((gradleEnterpriseConfiguration != null && gradleEnterpriseConnectivity != null)) {
            BuildOutcome buildOutcome = computeBuildOutcome(spooling, executionFailures);
            // get, not find: this branch expects the settings request data to be present.
            SettingsBuildingRequestData settingsBuildingRequestData = eventListenerContext.get(SettingsBuildingRequestData.class);

            // Puts the configured terms of service into the context, where the terms agreement
            // created with the same context can read it during publishing.
            eventListenerContext.put(gradleEnterpriseConfiguration.buildScan.termsOfService);

            PublishController publishController = new PublishController(rawController, buildScanTrigger, buildScanServer, logger);

            BuildScanErrorActions buildScanErrorActions = new BuildScanErrorActions(eventDispatcher, false);

            PublishDecision publishArbiter = createPublishArbiter(buildScanPublisher, executionResult, buildScanServer, gradleEnterpriseConnectivity, logger);

            // Passes whether the build was offline (an unknown offline mode counts as offline) and
            // the computed failed flag alongside the spool result.
            SpoolOperations.publish(
                settingsBuildingRequestData.requestSettings,
                eventDispatcher,
                timestampSource,
                spooling,
                dataStore,
                publishedScanChannel,
                buildScanErrorActions,
                dumpController,
                publishController,
                publishArbiter,
                logger,
                isBuildOffline(eventListenerContext, logger), buildOutcome.failed,
                publishedScan -> new PublishedBuildScan() {
                    @Override
                    public String getBuildScanId() {
                        return publishedScan.id();
                    }

                    @Override
                    public URI getBuildScanUri() {
                        return publishedScan.uri();
                    }
                });

        } else {
            logger.warn("No build scan will be published, as the build failed before the configuration file could be read.");
            // The spool is discarded when spooling failed or connectivity is unknown. Example:
            // spool fine and connectivity captured and connected gives dump then store. Spool fine
            // and captured but not connected runs neither branch.
            boolean discard = spooling.hasFailed() || gradleEnterpriseConnectivity == null;
            if (discard) {
                SpoolOperations.delete(spooling.file());
                if (spooling.hasFailed()) {
                    // A failed spool result is still passed to the raw controller, then a blank
                    // info line is logged.
                    rawController.handle(spooling);
                    logger.info("");
                }
            } else if (gradleEnterpriseConnectivity.connected) {
                // One finish timestamp is shared by the dump and the store.
                long buildFinishedTimestamp = timestampSource.now().millis;
                dumpController.dump(buildFinishedTimestamp, spooling.file());
                SpoolOperations.store(buildFinishedTimestamp, spooling.file(), dataStore, logger);
            }
        }
    }

    private PublishDecision createPublishArbiter(
        BuildScanSettings buildScanConfiguration,
        MavenExecutionResult mavenExecutionResult,
        ServerConnection buildScanServer,
        GradleEnterpriseConnectivity gradleEnterpriseConnectivity,
        BuildScanLogger logger) {
        // A fresh arbiter per close. It is forbidden first when a non-public server is
        // unreachable, and then given a publish mode.
        PublishDecision publishArbiter = new LifecycleState();

        // Connectivity is checked only for a non-public server; a public server is never forbidden
        // here.
        if (!buildScanServer.isPublicServer() && !gradleEnterpriseConnectivity.connected) {
            logger.warn("No build scan will be published: " + gradleEnterpriseConnectivity.reason);
            publishArbiter.forbid();
        }

        // system properties take precedence over the configured publish mode
        boolean set = PublishProperties.apply(System.getProperties(), publishArbiter, mavenExecutionResult);
        // apply reports whether system properties set a mode; only when none did is the configured
        // mode used.
        if (!set) {
            PublishMode publishMode = buildScanConfiguration.publishMode();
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
                default:
                    // Any PublishMode constant not handled above makes close fail with
                    // IllegalStateException.
                    throw new IllegalStateException(String.format("Unhandled buildScanConfiguration <publish/> value '%s'.", publishMode));
            }
        }
        return publishArbiter;
    }

    /**
     * A quiet build gets a logger that discards output. Otherwise the Plexus-backed logger gets
     * the negated suppressErrors flag, so suppressing errors turns that flag off.
     */
    private static BuildScanLogger createBuildScanLogger(Logger logger, EventListenerContext eventListenerContext) {
        SettingsBuildingRequestData settingsBuildingRequestData = eventListenerContext.get(SettingsBuildingRequestData.class);
        if (settingsBuildingRequestData.quiet) {
            return new NullBuildScanLogger();
        } else {
            boolean suppressError = settingsBuildingRequestData.suppressErrors;
            return new PlexusBuildScanLogger(logger, !suppressError);
        }
    }

    @SuppressFBWarnings
    private File getBuildScanDirectory() {
        // The system property, when set, replaces the storage directory as the parent.
        final String m2ScanDirectory = System.getProperty("scan.m2-scan-directory");

        File parentDir;
        if (m2ScanDirectory != null) {
            parentDir = new File(m2ScanDirectory);
        } else {
            parentDir = storageDirectoryProvider.get();
        }
        // Example: parent "/p" and agent base version "1.2" give "/p/build-scan-data/1.2", one
        // directory per agent base version.
        return new File(parentDir, "build-scan-data" + File.separator + dataProducer.agentVersion.base().asString());
    }

    /**
     * The end timestamp is taken on the calling thread before queuing, so it reflects when close
     * ran, not when the queue reaches the task.
     */
    private void recordBuildFinished(List<Throwable> executionFailures) {
        Timestamp endOfBuildTimestamp = timestampSource.now();
        pendingEvents.execute(() -> {
            MvnExceptionDataStore mvnExceptionDataStore = MvnExceptionDataStore.from(eventListenerContext);

            // Each failure is mapped to its id in the exception data store built from the context.
            List<Long> failureIds = executionFailures.stream().map(mvnExceptionDataStore::idOf).collect(Collectors.toList());
            // failNever is true only if a build modes entry was captured with failNever set; a
            // missing entry counts as false.
            boolean isFailNever = Optional.ofNullable(eventListenerContext.find(MvnBuildModes_1_0.class)).map(mvnBuildModes -> mvnBuildModes.failNever).orElse(false);

            eventPublisher.emitData(endOfBuildTimestamp.value(), (EventData) mvnExceptionDataStore.toEventData());
            // Failed means not fail-never and at least one failure; for example, two failures
            // under fail-never give false.
            eventPublisher.emit(endOfBuildTimestamp.value(), new MvnBuildFinished_1_0(!isFailNever && !executionFailures.isEmpty(), failureIds));
            eventPublisher.emit(endOfBuildTimestamp.value(), MemoryUsage.snapshot(memoryPoolSnapshotter));
        });
    }

    /**
     * Immutable failed or succeeded flag returned by computeBuildOutcome and passed on to
     * publishing.
     */
    private static final class BuildOutcome {
        private final boolean failed;

        private BuildOutcome(boolean isFailed) {
            failed = isFailed;
        }

        private static BuildOutcome failed() {
            return new BuildOutcome(true);
        }

        private static BuildOutcome succeeded() {
            return new BuildOutcome(false);
        }
    }

    private BuildOutcome computeBuildOutcome(SpoolResult spooling, List<Throwable> executionFailures) {
        // Only BuildScanPublishFailure instances among the spool failures count; a null failure
        // list is treated as empty.
        List<? extends Throwable> buildFailureCausingExceptions = Optional.ofNullable(spooling.failures())
            .map(f -> f.stream().filter(t -> t instanceof BuildScanPublishFailure).collect(Collectors.toList()))
            .orElse(Collections.emptyList());

        if (!buildFailureCausingExceptions.isEmpty()) {
            if (executionResult != null) {
                // Publish failures are added to the Maven execution result when one was seen, then
                // the outcome is failed.
                buildFailureCausingExceptions.forEach(t -> executionResult.addException(t));
            }
            return BuildOutcome.failed();
        }

        // Otherwise any execution failure also makes the outcome failed; an empty list means
        // succeeded.
        if (!executionFailures.isEmpty()) {
            return BuildOutcome.failed();
        }

        return BuildOutcome.succeeded();
    }

    private List<Throwable> getExecutionEventFailures() {
        // Without a captured outcome the list is empty, so the build counts as having no execution
        // failures.
        ExecutionEventsOutcome executionEventsOutcome = eventListenerContext.find(ExecutionEventsOutcome.class);
        return executionEventsOutcome != null ? executionEventsOutcome.failures() : Collections.emptyList();
    }

    /**
     * An unknown offline mode is logged as a warning and treated as offline.
     */
    private static boolean isBuildOffline(EventListenerContext eventListenerContext, BuildScanLogger logger) {
        BuildOfflineMode buildOffline = eventListenerContext.find(BuildOfflineMode.class);
        if (buildOffline == null) {
            logger.warn("Could not determine if build has been run in offline mode.");
        }
        return buildOffline == null || buildOffline.offline;
    }
}
