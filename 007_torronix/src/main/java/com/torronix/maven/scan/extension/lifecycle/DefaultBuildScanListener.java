/*
 * Records a Maven build into a local scan data store and, once the build ends, decides whether and
 * how to publish it. The constructor wires shared parts: a logger created on first use, a data
 * store and spool store in one directory, an event queue, and an API controller offered to the
 * build. init must run before onEvent: it registers the API in the Plexus container and builds the
 * dispatcher that routes each Maven event to capture components writing into the shared sink.
 * complete restores the console, records the finish, spools the queue, then either discards or
 * stores the data, or configures server and publish mode and hands off to ScanFinisher. The event
 * listener context carries what captures find (configuration, connectivity, settings, outcome) to
 * complete.
 */
package com.torronix.maven.scan.extension.lifecycle;

import com.torronix.maven.common.bootstrap.DefaultContextProvider;
import com.torronix.maven.common.configuration.ClientConfiguration;
import com.torronix.maven.common.configuration.ConfigurationReader;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.maven.common.token.TokenFetcher;
import com.torronix.maven.extension.api.scan.BuildResult;
import com.torronix.maven.extension.api.scan.BuildScanApi;
import com.torronix.maven.extension.api.scan.PublishedBuildScan;
import com.torronix.maven.extension.internal.dep.com.google.common.base.MoreObjects;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.Prompter;
import com.torronix.maven.scan.extension.lifecycle.api.ApiLifecycleController;
import com.torronix.maven.scan.extension.lifecycle.api.DefaultBuildScanApi;
import com.torronix.maven.scan.extension.lifecycle.api.PublishModeProperties;
import com.torronix.maven.scan.extension.lifecycle.api.ServerConfigurator;
import com.torronix.maven.scan.extension.lifecycle.capture.basics.BasicDataCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.buildcache.BuildCacheConfigurationCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.buildcache.BuildCacheOperationCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.configuration.ConfigurationCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.connectivity.ConnectivityCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.connectivity.ConnectivityCapture.GradleEnterpriseConnectivity;
import com.torronix.maven.scan.extension.console.ConsoleCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.environment.EnvironmentCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.events.DefaultEventListenerContext;
import com.torronix.maven.scan.extension.lifecycle.capture.events.EventDispatcher;
import com.torronix.maven.scan.extension.lifecycle.capture.events.EventListenerContext;
import com.torronix.maven.scan.extension.lifecycle.capture.events.EventListeners;
import com.torronix.maven.scan.extension.lifecycle.capture.exceptions.ExceptionTranslator;
import com.torronix.maven.scan.extension.lifecycle.capture.execution.ExecutionEventsCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.execution.ExecutionEventsOutcome;
import com.torronix.maven.scan.extension.session.memory.MemoryStatsCollector;
import com.torronix.maven.scan.extension.lifecycle.capture.mojo.MojoExecutionCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.mojo.MojoExecutionIdStore;
import com.torronix.maven.scan.extension.goalinputs.CaptureGoalInputFilesRegistrar;
import com.torronix.maven.scan.extension.goalinputs.GoalInputsFingerprinting;
import com.torronix.maven.scan.extension.plugins.PluginCapture;
import com.torronix.maven.scan.extension.plugins.PluginId;
import com.torronix.maven.scan.extension.lifecycle.capture.project.ProjectCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.project.ProjectKey;
import com.torronix.maven.scan.extension.lifecycle2.ProjectLifecycleCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.settings.SettingsCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.settings.SettingsCapture.SettingsBuildingRequestData;
import com.torronix.maven.scan.extension.session.start.BuildStartRecorder;
import com.torronix.maven.scan.extension.session.start.OfflineMode;
import com.torronix.maven.scan.extension.session.start.StartTimestamp;
import com.torronix.maven.scan.extension.lifecycle.capture.tests.TestCapturer;
import com.torronix.maven.scan.extension.lifecycle.capture.userdata.MavenUserDataCapturer;
import com.torronix.maven.scan.extension.lifecycle.capture.userdata.UserDataConfigurationCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.workspace.BuildIdentityCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.workspace.WorkspaceIdFactory;
import com.torronix.maven.scan.extension.lifecycle.logging.MavenBuildScanLogger;
import com.torronix.scan.data.producer.BuildDataProducer;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.MvnBuildFinished_1_0;
import com.torronix.scan.eventmodel.MvnBuildModes_1_0;
import com.torronix.scan.eventmodel.MvnUserLink_1_0;
import com.torronix.scan.eventmodel.MvnUserNamedValue_1_0;
import com.torronix.scan.eventmodel.MvnUserTag_1_0;
import com.torronix.scan.eventmodel.memory.MvnMemoryPoolSnapshot_1_0;
import com.torronix.scan.plugin.BuildFailingException;
import com.torronix.scan.plugin.internal.InternalLogger;
import com.torronix.scan.plugin.internal.MemoizingSupplier;
import com.torronix.scan.plugin.internal.api.BuildFinishedActions;
import com.torronix.scan.plugin.internal.api.BuildScanErrorActions;
import com.torronix.scan.plugin.internal.api.BuildScanPublishedActions;
import com.torronix.scan.plugin.internal.api.BuildScanServer;
import com.torronix.scan.plugin.internal.api.CaptureSettings;
import com.torronix.scan.plugin.internal.api.ProxySettings;
import com.torronix.scan.plugin.internal.api.PublishModeSettings;
import com.torronix.scan.plugin.internal.capture.memory.MemoryPoolSnapshotter;
import com.torronix.scan.plugin.internal.capture.userdata.OnThreadUserDataCapturer;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturers;
import com.torronix.scan.plugin.internal.dump.DefaultDumpController;
import com.torronix.scan.plugin.internal.dump.DumpController;
import com.torronix.scan.plugin.internal.ids.IdStore;
import com.torronix.scan.plugin.internal.ids.IdStores;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.logging.NoOpBuildScanLogger;
import com.torronix.scan.plugin.internal.publishing.PromptingPublishHandler;
import com.torronix.scan.plugin.internal.publishing.PublishHandler;
import com.torronix.scan.plugin.internal.publishing.PublishingHandler;
import com.torronix.scan.plugin.internal.queue.DefaultEventQueue;
import com.torronix.scan.plugin.internal.queue.EventQueue;
import com.torronix.scan.plugin.internal.recording.DataStoreEventSink;
import com.torronix.scan.plugin.internal.recording.EventSink;
import com.torronix.scan.plugin.internal.recording.spool.FileSpoolStore;
import com.torronix.scan.plugin.internal.recording.spool.SpoolStore;
import com.torronix.scan.plugin.internal.recording.store.ScanDataStore;
import com.torronix.scan.plugin.internal.recording.store.ScanFinisher;
import com.torronix.scan.plugin.internal.recording.store.SpoolingResult;
import com.torronix.scan.plugin.internal.recording.time.Clock;
import com.torronix.scan.plugin.internal.recording.time.SystemClock;
import com.torronix.scan.plugin.internal.recording.time.Timestamp;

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
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.logging.Logger;

public final class DefaultBuildScanListener implements BuildScanListener {

    private final PlexusContainer container;
    private final BuildDataProducer dataProducer;
    private final Provider<DefaultContextProvider> buildInvocationIdProvider;
    private final Provider<WorkspaceIdFactory> workspaceIdFactoryProvider;
    private final MavenPluginManager mavenPluginManager;
    private final ConfigurationReader configurationReader;
    private final TokenFetcher connectivityService;
    private final Clock timestampClock;
    private final SettingsDecrypter settingsDecrypter;
    private final EventListenerContext eventListenerContext;
    /**
     * Memoized because createLogger needs SettingsBuildingRequestData from the context, which only
     * exists once captures have handled events; the logger is built on the first get and reused
     * afterwards.
     */
    private final MemoizingSupplier<BuildScanLogger> loggerSupplier;
    private final ScanDataStore dataStore;
    /**
     * Single sink shared by every capture component, backed by dataStore, so all recorded events
     * land in the same store that complete later spools.
     */
    private final EventSink eventWriter;
    private final SpoolStore spoolingStore;
    /**
     * Queue on which capture work and the final steps of complete run; complete uses call, execute
     * and runLast on it to order the finish event and the user data flush.
     */
    private final EventQueue eventRegistry;
    private final InternalLogger logger;
    private final MemoryPoolSnapshotter<MvnMemoryPoolSnapshot_1_0> memoryPoolSnapshotStore;
    private final StorageDirectoryProvider storageDirectoryProvider;
    private final TestCapturer testCapturer;

    private final UserDataCapturer userDataCapturer;
    private final BuildFinishedActions<BuildResult> buildResultHolder;
    private final BuildScanPublishedActions<PublishedBuildScan> publishedScanHolder;

    private final ServerConfigurator serverConfigurator;
    private final BuildScanServer buildScanServer;
    private final PublishModeSettings publishModeHandler;

    private final ApiLifecycleController buildScanFeatures;

    /**
     * Null until init runs; onEvent dispatches through it, so init must come first.
     */
    private EventDispatcher eventProcessor;
    /**
     * Last MavenExecutionResult seen in onEvent, or null if none arrived; read by
     * determineBuildOutcome and applyPublishMode during complete.
     */
    private MavenExecutionResult executionResult;

    public DefaultBuildScanListener(PlexusContainer container,
                                    BuildDataProducer dataProducer,
                                    Provider<DefaultContextProvider> buildInvocationIdProvider,
                                    Provider<WorkspaceIdFactory> workspaceIdFactoryProvider,
                                    Logger mavenLogger,
                                    MavenPluginManager mavenPluginManager,
                                    ConfigurationReader configurationReader,
                                    TokenFetcher cachingGeConnectivityService,
                                    SettingsDecrypter settingsDecrypter,
                                    Provider<Prompter> prompter,
                                    StorageDirectoryProvider storageDirectoryProvider,
                                    TestCapturer testCapturer) {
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
        this.timestampClock = new SystemClock();
        this.eventListenerContext = new DefaultEventListenerContext();

        this.loggerSupplier = new MemoizingSupplier<>(() -> createLogger(mavenLogger, eventListenerContext));
        // buildScanDataDirectory is evaluated separately for the store and the spool, so both use
        // the same directory only while the system property it reads stays unchanged.
        this.dataStore = ScanDataStore.create(buildScanDataDirectory(), loggerSupplier);
        this.eventWriter = new DataStoreEventSink(dataStore);
        this.spoolingStore = new FileSpoolStore(buildScanDataDirectory(), loggerSupplier);
        this.eventRegistry = new DefaultEventQueue();
        this.logger = new SupplierLoggerAdapter(loggerSupplier);
        this.memoryPoolSnapshotStore = MemoryPoolSnapshotter.create(MvnMemoryPoolSnapshot_1_0::new);

        this.userDataCapturer = new MavenUserDataCapturer(logger);

        // Holders for build-finished and scan-published callbacks registered through the API;
        // complete fires the first, and ScanFinisher receives the second.
        this.buildResultHolder = new BuildFinishedActions<>(logger, false);
        this.publishedScanHolder = new BuildScanPublishedActions<>(logger, false);

        this.serverConfigurator = ServerConfigurator.create(loggerSupplier, prompter, eventListenerContext);
        this.buildScanServer = new BuildScanServer();
        this.publishModeHandler = new PublishModeSettings();

        // User data set through the API goes through a background capturer that writes via
        // eventRegistry, whereas user data from configuration uses the on-thread capturer built in
        // init.
        this.buildScanFeatures = new ApiLifecycleController(
            new DefaultBuildScanApi(
                eventListenerContext,
                new CaptureSettings(),
                buildScanServer,
                publishModeHandler,
                UserDataCapturers.background(eventRegistry, eventWriter, userDataCapturer, MvnUserTag_1_0::new, MvnUserNamedValue_1_0::new, MvnUserLink_1_0::new),
                loggerSupplier,
                timestampClock,
                eventRegistry,
                buildResultHolder,
                publishedScanHolder,
                serverConfigurator
            ),
            logger
        );
    }

    @Override
    public void init(EventSpy.Context context) {
        // Writes user data straight to eventWriter on the calling thread; handed only to
        // UserDataConfigurationCapture below.
        OnThreadUserDataCapturer onThreadUserDataCapturer = UserDataCapturers.onThread(eventWriter, userDataCapturer, MvnUserTag_1_0::new, MvnUserNamedValue_1_0::new, MvnUserLink_1_0::new);
        // Adds the API object to the container under the BuildScanApi type with no role hint, so
        // it can be looked up as a component during the build.
        container.addComponent(buildScanFeatures.api, BuildScanApi.class, null);

        // One start timestamp is shared by the context, the build start recorder and the identity
        // capture, so they all report the same start.
        Timestamp startTimestamp = timestampClock.now();
        // These ID stores are shared by the project, lifecycle, mojo, plugin, test, console and
        // cache captures, so the same project, plugin or mojo execution gets the same id across
        // events.
        IdStore<ProjectKey> projectIdStore = IdStores.create();
        IdStore<PluginId> pluginIdStore = IdStores.create();
        MojoExecutionIdStore mojoExecutionIdIdStore = new MojoExecutionIdStore();

        eventListenerContext.put(new StartTimestamp(startTimestamp));

        // The first callback registers listeners for Maven events, the second for build cache
        // operations; the resulting dispatcher is what onEvent feeds.
        this.eventProcessor = EventListeners.create(
            eventRegistry,
            timestampClock,
            eventListenerContext,
            mavenEventRegistry -> {
                ConfigurationCapture.register(
                    mavenEventRegistry,
                    configurationReader,
                    settingsDecrypter
                );

                CaptureGoalInputFilesRegistrar.register(mavenEventRegistry, buildScanFeatures);

                ConnectivityCapture.register(
                    mavenEventRegistry,
                    connectivityService
                );

                BuildStartRecorder.register(
                    eventWriter,
                    startTimestamp,
                    eventRegistry,
                    mavenEventRegistry
                );

                BuildIdentityCapture.register(
                    eventWriter,
                    startTimestamp,
                    mavenEventRegistry,
                    buildInvocationIdProvider,
                    workspaceIdFactoryProvider,
                    loggerSupplier
                );

                EnvironmentCapture.register(
                    eventWriter,
                    mavenEventRegistry
                );

                BuildCacheConfigurationCapture.register(
                    eventWriter,
                    mavenEventRegistry
                );

                SettingsCapture.register(
                    eventWriter,
                    mavenEventRegistry
                );

                BasicDataCapture.register(
                    eventWriter,
                    mavenEventRegistry
                );
                ProjectCapture.register(
                    eventWriter,
                    mavenEventRegistry,
                    projectIdStore
                );
                ProjectLifecycleCapture.registerLifecycle(
                    eventWriter,
                    mavenEventRegistry,
                    projectIdStore
                );
                UserDataConfigurationCapture.register(
                    onThreadUserDataCapturer,
                    configurationReader,
                    mavenEventRegistry
                );
                MojoExecutionCapture.register(
                    eventWriter,
                    mavenEventRegistry,
                    projectIdStore,
                    pluginIdStore,
                    mojoExecutionIdIdStore
                );
                PluginCapture.registerCapture(
                    eventWriter,
                    mavenEventRegistry,
                    projectIdStore,
                    pluginIdStore,
                    mavenPluginManager
                );
                ExecutionEventsCapture.register(
                    eventWriter,
                    mavenEventRegistry
                );

                // The test capturer gets the queue, clock and context instead of the Maven event
                // registry; complete waits for it before spooling and releases it after.
                testCapturer.register(
                    eventRegistry,
                    timestampClock,
                    eventWriter,
                    eventListenerContext,
                    mojoExecutionIdIdStore,
                    loggerSupplier
                );

                // Replaces the console streams to record output; complete undoes this with
                // restoreStreams as its first step.
                ConsoleCapture.install(
                    eventWriter,
                    mavenEventRegistry,
                    timestampClock,
                    eventRegistry,
                    eventListenerContext,
                    mojoExecutionIdIdStore
                );
            },
            cacheOperationRegistry -> {
                // Cache operations are linked to goals through the shared mojo execution id store.
                BuildCacheOperationCapture.register(
                    eventWriter,
                    cacheOperationRegistry,
                    mojoExecutionIdIdStore
                );

                GoalInputsFingerprinting.register(
                    eventWriter,
                    eventListenerContext,
                    cacheOperationRegistry,
                    mojoExecutionIdIdStore
                );
            }
        );
    }

    @Override
    public void onEvent(Object event) {
        // The result is kept for complete and still dispatched like any other event.
        if (event instanceof MavenExecutionResult) {
            this.executionResult = (MavenExecutionResult) event;
        }

        eventProcessor.dispatch(event);
    }

    @Override
    public void complete() throws InterruptedException {
        // Gives the original console streams back before the rest of completion runs.
        ConsoleCapture.restoreStreams(eventRegistry);
        // Read through eventRegistry.call, the same queue the captures use; yields an empty list
        // when no ExecutionEventsOutcome was put in the context.
        List<Throwable> executionFailures = eventRegistry.call(this::getExecutionEventFailures);
        // Build-finished callbacks receive the failure list, then the API controller is told the
        // build finished.
        buildResultHolder.fire(() -> executionFailures);
        buildScanFeatures.onBuildFinished();

        // The finish event is queued, and the user data flush is queued with runLast.
        recordBuildFinished(executionFailures);
        eventRegistry.runLast(userDataCapturer::flush);

        // Tests are awaited before spooling so their events are in the spool, and released only
        // after spooling is done.
        testCapturer.awaitCompletion();
        SpoolingResult spooling = ScanFinisher.spool(eventRegistry, dataStore);
        testCapturer.release();

        BuildScanLogger scanLogger = loggerSupplier.get();
        DumpController dumpController = new DefaultDumpController(buildScanDataDirectory(), scanLogger, dataProducer);

        // Raw publishing handler with an identity transform; also wrapped by the prompting handler
        // further down.
        PublishHandler rawController = PublishingHandler.create(
            "in/maven",
            scanLogger,
            buildScanServer,
            dataProducer,
            t -> t
        );

        GradleEnterpriseConfiguration gradleEnterpriseConfiguration = eventListenerContext.get(GradleEnterpriseConfiguration.class);
        GradleEnterpriseConnectivity gradleEnterpriseConnectivity = eventListenerContext.get(GradleEnterpriseConnectivity.class);

        // Either can be missing when the build failed before the configuration file could be read
        if (gradleEnterpriseConfiguration == null || gradleEnterpriseConnectivity == null) {
            scanLogger.logDebug("No build scan will be published, as the build failed before the configuration file could be read.");

            // Cases: raw publishing discards the spool file, locks the server and publishes the
            // spooled data; missing connectivity only discards; connectivity present and available
            // dumps and stores the data under the finish time; connectivity present but
            // unavailable leaves the spool untouched. Each case returns without publishing through
            // the configured server.
            boolean discard = spooling.isRawPublishing() || gradleEnterpriseConnectivity == null;

            if (discard) {
                ScanFinisher.discard(spooling.spoolFile());
                if (spooling.isRawPublishing()) {
                    buildScanServer.lock();
                    rawController.publish(spooling);
                    scanLogger.logInfo("");
                }
            } else if (gradleEnterpriseConnectivity.available) {
                long buildFinishedTimestamp = timestampClock.now().millis;
                dumpController.dump(buildFinishedTimestamp, spooling.spoolFile());
                ScanFinisher.store(buildFinishedTimestamp, spooling.spoolFile(), spoolingStore, scanLogger);
            }

            return;
        }

        // Decided before server setup because the failure flag is passed to ScanFinisher below.
        BuildOutcome buildOutcome = determineBuildOutcome(spooling, executionFailures);

        // Unlike configuration and connectivity above, settings data is required here rather than
        // null-checked.
        SettingsBuildingRequestData settingsBuildingRequestData = this.eventListenerContext.require(SettingsBuildingRequestData.class);
        // Fills the server from client configuration unless the API already set it, then stores
        // the terms of service in the context for later use.
        configureBuildScanServer(buildScanServer, eventListenerContext.require(ClientConfiguration.class));
        eventListenerContext.put(gradleEnterpriseConfiguration.buildScan.termsOfService);

        PromptingPublishHandler publishController = new PromptingPublishHandler(
            rawController,
            serverConfigurator,
            buildScanServer,
            scanLogger
        );

        BuildScanErrorActions buildScanErrorActions = new BuildScanErrorActions(logger, false);
        // Publish mode is resolved from the configured value after the server is locked, since
        // applyPublishMode checks whether a custom server was set.
        applyPublishMode(
            gradleEnterpriseConfiguration.buildScan.publish,
            executionResult,
            buildScanServer,
            gradleEnterpriseConnectivity,
            scanLogger
        );
        // Receives the offline flag, treated as true when unknown, and the failure flag from
        // buildOutcome; the last argument adapts the finished scan to the public
        // PublishedBuildScan type.
        ScanFinisher.finish(
            settingsBuildingRequestData.requestProperties,
            logger,
            timestampClock,
            spooling,
            spoolingStore,
            publishedScanHolder,
            buildScanErrorActions,
            dumpController,
            publishController,
            publishModeHandler,
            scanLogger,
            isOfflineBuild(eventListenerContext, scanLogger),
            buildOutcome.failed,
            scan -> new PublishedBuildScan() {
                @Override
                public String getBuildScanId() {
                    return scan.getId();
                }

                @Override
                public URI getBuildScanUri() {
                    return scan.getUri();
                }
            }
        );
    }

    /**
     * Values set through the API win: the URL is taken from configuration only when not set by the
     * API and non-null, and the untrusted flag falls back to false when configuration leaves it
     * null. A proxy is applied only when a URL ended up set and the configuration has a proxy.
     */
    private void configureBuildScanServer(BuildScanServer buildScanServer, ClientConfiguration geServerConfiguration) {
        if (!this.buildScanFeatures.isServerSet()) {
            URI url = geServerConfiguration.getServerUrl();
            if (url != null) {
                buildScanServer.setUrl(url.toString());
            }
        }
        if (!this.buildScanFeatures.isAllowUntrustedServerSet()) {
            buildScanServer.setAllowUntrustedServer(
                MoreObjects.firstNonNull(geServerConfiguration.isAllowUntrustedServer(), false)
            );
        }

        buildScanServer.lock();
        if (buildScanServer.getUrl() != null) {
            Proxy proxy = geServerConfiguration.getProxy();
            if (proxy != null) {
                buildScanServer.setProxy(new ProxySettings(
                    proxy.getHost(),
                    proxy.getPort(),
                    proxy.getUsername(),
                    proxy.getPassword()
                ));
            }
        }
    }

    /**
     * Precedence: when PublishModeProperties.apply reports it set a mode from system properties,
     * that wins; otherwise a mode set through the API; otherwise the configured mode. With no
     * custom server and no connectivity, publishing is first disabled and the reason logged at
     * debug level.
     */
    private void applyPublishMode(
        PublishMode publishMode,
        MavenExecutionResult mavenExecutionResult,
        BuildScanServer buildScanServer,
        GradleEnterpriseConnectivity gradleEnterpriseConnectivity,
        BuildScanLogger logger
    ) {
        if (!buildScanServer.hasCustomServer() && !gradleEnterpriseConnectivity.available) {
            logger.logDebug(
                "No build scan will be published: " + gradleEnterpriseConnectivity.reason
            );

            publishModeHandler.disable();
        }

        boolean set = PublishModeProperties.apply(System.getProperties(), publishModeHandler, mavenExecutionResult);
        if (!set && !buildScanFeatures.isPublishModeSet()) {
            switch (publishMode) {
                case ALWAYS:
                    publishModeHandler.publishAlways();
                    break;
                case ON_FAILURE:
                    publishModeHandler.publishOnFailure();
                    break;
                case ON_DEMAND:
                    publishModeHandler.publishOnDemand();
                    break;
                // Reached for any enum value not handled in the cases above.
                default:
                    throw new IllegalStateException(
                        String.format(
                            "Unhandled buildScanConfiguration <publish/> value '%s'.",
                            publishMode
                        )
                    );
            }
        }
    }

    /**
     * A quiet build gets a logger that drops everything; otherwise errors are shown unless
     * suppressErrors is set, so suppressErrors=true gives a MavenBuildScanLogger built with false.
     */
    private static BuildScanLogger createLogger(Logger logger, EventListenerContext eventListenerContext) {
        SettingsBuildingRequestData settingsBuildingRequestData = eventListenerContext.require(SettingsBuildingRequestData.class);

        if (settingsBuildingRequestData.quiet) {
            return new NoOpBuildScanLogger();
        } else {
            boolean suppressError = settingsBuildingRequestData.suppressErrors;
            return new MavenBuildScanLogger(logger, !suppressError);
        }
    }

    /**
     * The system property scan.m2-scan-directory overrides the storage directory; with that
     * property at /tmp/x and an extension version string 1.2 the result is
     * /tmp/x/build-scan-data/1.2, so each extension version keeps its own data.
     */
    @SuppressFBWarnings
    private File buildScanDataDirectory() {
        File parentDir;
        String m2ScanDirectory = System.getProperty("scan.m2-scan-directory");

        if (m2ScanDirectory != null) {
            parentDir = new File(m2ScanDirectory);
        } else {
            parentDir = storageDirectoryProvider.getStorageDirectory();
        }

        return new File(parentDir, "build-scan-data" + File.separator + dataProducer.extension
            .version()
            .asString()
        );
    }

    /**
     * The end timestamp is taken on the calling thread before queueing, so it marks when complete
     * ran rather than when the queued task executes.
     */
    private void recordBuildFinished(List<Throwable> executionFailures) {
        Timestamp endOfBuildTimestamp = timestampClock.now();
        this.eventRegistry.execute(() -> {
            ExceptionTranslator mvnExceptionDataStore = ExceptionTranslator.from(eventListenerContext);
            // Each failure is mapped to an exception id, and the translator's exception data is
            // written as supplementary data with the same timestamp before the finish event that
            // lists those ids.
            List<Long> failureIds = executionFailures.stream()
                .map(mvnExceptionDataStore::idOf)
                .collect(Collectors.toList());

            // Under fail-never the build is reported as not failed even with failures, yet their
            // ids are still listed: two failures give failed=false and two ids.
            boolean isFailNever = Optional.ofNullable(eventListenerContext.get(MvnBuildModes_1_0.class))
                .map(mvnBuildModes -> mvnBuildModes.failNever)
                .orElse(false);

            eventWriter.writeSupplementary(endOfBuildTimestamp, mvnExceptionDataStore.toEventData());
            eventWriter.write(endOfBuildTimestamp, new MvnBuildFinished_1_0(
                !isFailNever && !executionFailures.isEmpty(),
                failureIds
            ));
            eventWriter.write(endOfBuildTimestamp, MemoryStatsCollector.memoryStats(memoryPoolSnapshotStore));
        });
    }

    /**
     * Only BuildFailingException instances among the spooling failures count, and null failures
     * count as none; those are also added to the execution result when one was seen. Otherwise any
     * execution failure makes the outcome a failure.
     */
    private BuildOutcome determineBuildOutcome(SpoolingResult spooling, List<Throwable> executionFailures) {
        List<? extends Throwable> buildFailureCausingExceptions = Optional.ofNullable(spooling.failures())
            .map(failures -> failures.stream()
                .filter(throwable -> throwable instanceof BuildFailingException)
                .collect(Collectors.<Throwable>toList())
            )
            .orElse(Collections.emptyList());

        if (!buildFailureCausingExceptions.isEmpty()) {
            if (executionResult != null) {
                buildFailureCausingExceptions.forEach(exception -> executionResult.addException(exception));
            }

            return BuildOutcome.ofFailure();
        }

        if (!executionFailures.isEmpty()) {
            return BuildOutcome.ofFailure();
        }

        return BuildOutcome.ofSuccess();
    }

    /**
     * Empty when no ExecutionEventsOutcome was ever put in the context.
     */
    private List<Throwable> getExecutionEventFailures() {
        final ExecutionEventsOutcome executionEventsOutcome = eventListenerContext.get(ExecutionEventsOutcome.class);

        return executionEventsOutcome != null
            ? executionEventsOutcome.getFailures()
            : Collections.<Throwable>emptyList();
    }

    /**
     * An unknown offline state is logged and then treated as offline.
     */
    private static boolean isOfflineBuild(EventListenerContext eventListenerContext, BuildScanLogger logger) {
        OfflineMode buildOffline = eventListenerContext.get(OfflineMode.class);
        if (buildOffline == null) {
            logger.logDebug("Could not determine if build has been run in offline mode.");
        }

        return buildOffline == null || buildOffline.offline;
    }

    /**
     * Immutable failed flag handed to ScanFinisher; built only through ofFailure and ofSuccess.
     */
    private static final class BuildOutcome {
        private final boolean failed;

        private BuildOutcome(boolean isFailed) {
            this.failed = isFailed;
        }

        private static BuildOutcome ofFailure() {
            return new BuildOutcome(true);
        }

        private static BuildOutcome ofSuccess() {
            return new BuildOutcome(false);
        }
    }
}
