package com.torronix.maven.scan.extension.lifecycle;

import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.entitlement.ConnectivityService;
import com.torronix.maven.common.h.config.DefaultSettings;
import com.torronix.maven.extension.api.scan.BuildResult;
import com.torronix.maven.extension.api.scan.BuildScanApi;
import com.torronix.maven.extension.api.scan.BuildScanDataObfuscation;
import com.torronix.maven.extension.api.scan.PublishedBuildScan;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.Prompter;
import com.torronix.maven.scan.extension.build.BuildStartInfo;
import com.torronix.maven.scan.extension.build.BuildStartRecorder;
import com.torronix.maven.scan.extension.build.OfflineMode;
import com.torronix.maven.scan.extension.buildcache.listener.CacheConfigurationMapper;
import com.torronix.maven.scan.extension.buildcache.listener.CacheEventRegistrar;
import com.torronix.maven.scan.extension.connectivity.ConnectivityCheck;
import com.torronix.maven.scan.extension.exception.ExceptionDataBuilder;
import com.torronix.maven.scan.extension.fileref.FileRefFactory;
import com.torronix.maven.scan.extension.fileref.FileRefRootsReporter;
import com.torronix.maven.scan.extension.goalinputs.fingerprint.GoalInputsFingerprinting;
import com.torronix.maven.scan.extension.internal.capture.identity.ProjectKey;
import com.torronix.maven.scan.extension.internal.capture.toolchains.ToolchainsEventCapture;
import com.torronix.maven.scan.extension.internal.capture.userdata.CaptureLimitReporter;
import com.torronix.maven.scan.extension.internal.capture.userdata.UserDataCapture;
import com.torronix.maven.scan.extension.internal.configuration.AggregateBuildScanConfiguration;
import com.torronix.maven.scan.extension.internal.configuration.BuildScanConfigurationInitializer;
import com.torronix.maven.scan.extension.internal.lifecycle.PhaseGate;
import com.torronix.maven.scan.extension.internal.lifecycle.PhaserGate;
import com.torronix.maven.scan.extension.internal.listener.execution.FailureCollector;
import com.torronix.maven.scan.extension.internal.listener.execution.MavenEventHandlers;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistryImpl;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerSystem;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerSystemFactory;
import com.torronix.maven.scan.extension.logging.LoggerAdapter;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionEventHandler;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionIdHolder;
import com.torronix.maven.scan.extension.plugins.PluginCaptureListener;
import com.torronix.maven.scan.extension.plugins.PluginId;
import com.torronix.maven.scan.extension.projects.ProjectLifecycleRecorder;
import com.torronix.maven.scan.extension.scanapi.DefaultBuildScanApi;
import com.torronix.maven.scan.extension.scanapi.LifecycleAwareBuildScanApi;
import com.torronix.maven.scan.extension.scanapi.ScanPropertyHandler;
import com.torronix.maven.scan.extension.scanapi.SessionStartHandler;
import com.torronix.maven.scan.extension.scanapi.TermsOfServiceGate;
import com.torronix.maven.scan.extension.settings.SettingsEventRegistrar;
import com.torronix.maven.scan.extension.settings.SettingsEventRegistrar.SettingsFlags;
import com.torronix.maven.scan.extension.testevents.TestCapturer;
import com.torronix.maven.scan.extension.lifecycle.capture.workspace.ScopeIdsCapture;
import com.torronix.maven.scan.extension.lifecycle.capture.workspace.WorkspaceIdFactory;
import com.torronix.maven.scan.extension.memory.MemoryStatsCollector;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.MvnBuildFinished_1_0;
import com.torronix.scan.eventmodel.MvnBuildModes_1_0;
import com.torronix.scan.eventmodel.memory.MvnMemoryPoolSnapshot_1_0;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.dump.FileDumper;
import com.torronix.scan.plugin.internal.env.system.PublicHostnameHolder;
import com.torronix.scan.plugin.internal.env.system.SystemInfo;
import com.torronix.scan.plugin.internal.events.EventRecorder;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.store.FileStore;
import com.torronix.scan.plugin.internal.events.store.Store;
import com.torronix.scan.plugin.internal.hashing.IdAllocator;
import com.torronix.scan.plugin.internal.hashing.IdStore;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.logging.NullLogger;
import com.torronix.scan.plugin.internal.obfuscation.ScanDataObfuscator;
import com.torronix.scan.plugin.internal.publish.BuildScanPublisher;
import com.torronix.scan.plugin.internal.publish.DefaultBuildScanPublisher;
import com.torronix.scan.plugin.internal.publish.TermsCheckingPublisher;
import com.torronix.scan.plugin.internal.service.BackgroundExecutor;
import com.torronix.scan.plugin.internal.service.BuildFinishedActions;
import com.torronix.scan.plugin.internal.service.BuildScanErrorActions;
import com.torronix.scan.plugin.internal.service.BuildScanPublishedActions;
import com.torronix.scan.plugin.internal.service.DefaultPublishState;
import com.torronix.scan.plugin.internal.service.MutableServer;
import com.torronix.scan.plugin.internal.service.ServerConfig;
import com.torronix.scan.plugin.internal.spool.Publishing;
import com.torronix.scan.plugin.internal.spool.SpoolOutcome;
import com.torronix.scan.plugin.internal.spool.Spooler;
import com.torronix.scan.plugin.internal.system.memory.MemoryMonitor;
import com.torronix.scan.plugin.internal.timestamp.DefaultTimestamps;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;
import com.torronix.scan.plugin.internal.worker.Worker;
import com.torronix.scan.version.BuildAgentToolVersion;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Provider;

import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.logging.Logger;

/**
 * The build scan of one build. Maven's events go to the listeners, which record the build's events on the worker
 * into the spool file; at the end the spooled scan is published, dumped to a file (-Dscan.dump) or kept locally.
 */
public final class ActiveExtensionDelegate implements ScanEventSpy {

    private final PlexusContainer container;
    private final BuildAgentToolVersion buildAgentToolVersion;
    private final Provider<DefaultSettings> buildInvocationIdProvider;
    private final Provider<WorkspaceIdFactory> workspaceIdFactoryProvider;
    private final MavenPluginManager mavenPluginManager;
    private final ConnectivityService connectivityService;
    private final SettingsDecrypter settingsDecrypter;
    private final ScanLifecycleParticipant accessKeyRegistryProvider;
    private final StorageDirectoryProvider storageDirectoryProvider;
    private final TestCapturer testCapturer;
    private final MutableServer mutableBuildScanServer;
    private final AccessKeyProvisioner accessKeyProvisioner;

    private final Worker worker = new Worker();
    private final DefaultTimestamps timestamps = new DefaultTimestamps();
    private final AttachmentRegistry attachments = new AttachmentRegistryImpl();
    private final PhaseGate projectGate = new PhaserGate();
    private final MemoryMonitor<MvnMemoryPoolSnapshot_1_0> memoryMonitor = MemoryMonitor.create(MvnMemoryPoolSnapshot_1_0::new);
    private final LazyValue<BuildScanLogger> loggerProvider;
    private final FeedbackReporter feedbackReporter;
    private final Spooler spooler;
    private final EventSink eventSink;
    private final UserDataCapturer userDataCapturer;
    private final BuildFinishedActions<BuildResult> buildFinishedActions;
    private final BuildScanPublishedActions<PublishedBuildScan> buildScanPublishedActions;
    private final TermsOfServiceGate termsOfServiceGate;
    private final ScanDataObfuscator<BuildScanDataObfuscation> obfuscator;
    private final LifecycleAwareBuildScanApi buildScanApi;
    private final AggregateBuildScanConfiguration configuration;

    private EventListenerSystem eventListenerSystem;
    private MavenExecutionResult executionResult;

    /**
     * Only wires the objects together: the listeners are registered and the API is offered to the container in
     * onInit.
     */
    public ActiveExtensionDelegate(
        PlexusContainer container,
        BuildAgentToolVersion buildAgentToolVersion,
        Provider<DefaultSettings> buildInvocationIdProvider,
        Provider<WorkspaceIdFactory> workspaceIdFactoryProvider,
        Logger mavenLogger,
        MavenPluginManager mavenPluginManager,
        ConnectivityService connectivityService,
        SettingsDecrypter settingsDecrypter,
        ScanLifecycleParticipant accessKeyRegistryProvider,
        Provider<Prompter> prompter,
        StorageDirectoryProvider storageDirectoryProvider,
        TestCapturer testCapturer,
        MutableServer mutableBuildScanServer,
        AccessKeyProvisioner accessKeyProvisioner
    ) {
        this.container = container;
        this.buildAgentToolVersion = buildAgentToolVersion;
        this.buildInvocationIdProvider = buildInvocationIdProvider;
        this.workspaceIdFactoryProvider = workspaceIdFactoryProvider;
        this.mavenPluginManager = mavenPluginManager;
        this.connectivityService = connectivityService;
        this.settingsDecrypter = settingsDecrypter;
        this.accessKeyRegistryProvider = accessKeyRegistryProvider;
        this.storageDirectoryProvider = storageDirectoryProvider;
        this.testCapturer = testCapturer;
        this.mutableBuildScanServer = mutableBuildScanServer;
        this.accessKeyProvisioner = accessKeyProvisioner;

        // Made on first use: -Dscan.quiet and -Dscan.quiet.error are known once the settings request was seen.
        this.loggerProvider = new LazyValue<>(() -> createLogger(mavenLogger, attachments));
        this.feedbackReporter = new FeedbackReporter(loggerProvider);
        this.spooler = Spooler.create(getBuildScanDirectory(), loggerProvider);
        this.eventSink = new EventRecorder(spooler);
        this.userDataCapturer = new UserDataCapturer(eventSink, worker, new CaptureLimitReporter(feedbackReporter));
        this.buildFinishedActions = new BuildFinishedActions<>(feedbackReporter, false);
        this.buildScanPublishedActions = new BuildScanPublishedActions<>(feedbackReporter, false);
        this.termsOfServiceGate = TermsOfServiceGate.create(loggerProvider, prompter, attachments);
        this.obfuscator = new ScanDataObfuscator<>(feedbackReporter, false, (username, hostname, ipAddresses) -> new BuildScanDataObfuscation() {
            @Override
            public void username(Function<? super String, ? extends String> obfuscator) {
                username.setObfuscator(obfuscator);
            }

            @Override
            public void hostname(Function<? super String, ? extends String> obfuscator) {
                hostname.setObfuscator(obfuscator);
            }

            @Override
            public void ipAddresses(Function<? super List<InetAddress>, ? extends List<String>> obfuscator) {
                ipAddresses.setObfuscator(obfuscator);
            }
        });
        this.buildScanApi = new LifecycleAwareBuildScanApi(
            new DefaultBuildScanApi(
                new BackgroundExecutor(),
                userDataCapturer,
                obfuscator.build(),
                loggerProvider,
                timestamps,
                worker,
                buildFinishedActions,
                buildScanPublishedActions,
                mutableBuildScanServer,
                termsOfServiceGate
            ),
            feedbackReporter
        );
        this.configuration = new AggregateBuildScanConfiguration(buildScanApi, mutableBuildScanServer, termsOfServiceGate);
    }

    @Override
    public void onInit(EventSpy.Context context) {
        // Offered to other extensions and plugins under the default hint.
        container.addComponent(buildScanApi, BuildScanApi.class, null);

        EventTimestamp startTimestamp = timestamps.next();
        attachments.attach(new BuildStartInfo(startTimestamp));
        // Shared by the listeners so a project, plugin or goal has one id in every event that names it.
        IdStore<ProjectKey> projectIdStore = IdAllocator.withDefaultHasher();
        IdStore<PluginId> pluginIdStore = IdAllocator.withDefaultHasher();
        MojoExecutionIdHolder mojoExecutionIdHolder = new MojoExecutionIdHolder();

        eventListenerSystem = EventListenerSystemFactory.create(
            worker,
            timestamps,
            attachments,
            registry -> {
                SettingsEventRegistrar.registerListeners(eventSink, registry);
                BuildScanConfigurationInitializer.register(registry, settingsDecrypter, configuration);
                ConnectivityCheck.attachConnectivityCheck(registry, connectivityService, configuration);
                SessionStartHandler.registerSessionStartListener(registry, buildScanApi);
                BuildStartRecorder.register(eventSink, startTimestamp, worker, registry);
                ScopeIdsCapture.register(eventSink, startTimestamp, registry, buildInvocationIdProvider, workspaceIdFactoryProvider, loggerProvider);
                FileRefRootsReporter.register(eventSink, registry);
                ToolchainsEventCapture.register(eventSink, registry);
                MavenEventHandlers.registerHandlers(eventSink, registry);
                CacheConfigurationMapper.register(eventSink, registry);
                UserDataCapture.register(userDataCapturer, registry);
                ProjectLifecycleRecorder.register(eventSink, registry, projectIdStore, projectGate);
                MojoExecutionEventHandler.registerMojoEvents(eventSink, registry, projectIdStore, pluginIdStore, mojoExecutionIdHolder);
                PluginCaptureListener.register(eventSink, registry, projectIdStore, pluginIdStore, mavenPluginManager);
            },
            cacheRegistry -> {
                CacheEventRegistrar.register(eventSink, cacheRegistry, mojoExecutionIdHolder);
                GoalInputsFingerprinting.register(eventSink, attachments, cacheRegistry, mojoExecutionIdHolder, configuration);
            });

        testCapturer.configure(worker, timestamps, eventSink, attachments, mojoExecutionIdHolder, loggerProvider);
        testCapturer.reportCaptureSettings();
    }

    @Override
    public void onEvent(Object event) {
        // Kept to add a bad -Dscan value to the build's result at the end.
        if (event instanceof MavenExecutionResult) {
            executionResult = (MavenExecutionResult) event;
        }
        eventListenerSystem.publish(event);
    }

    @Override
    public void onCompletion() throws InterruptedException {
        // Runs after every listener submitted so far, so the failures of the whole build are in.
        List<Throwable> failures = worker.run(() -> {
            FailureCollector failureCollector = attachments.find(FailureCollector.class);
            return failureCollector == null ? Collections.<Throwable>emptyList() : failureCollector.getFailures();
        });
        // Every project's finish has been recorded by now: nothing is left to wait for.
        projectGate.terminate();

        buildFinishedActions.invoke(() -> failures);
        buildScanApi.markBuildFinished();
        recordBuildFinished(failures);
        userDataCapturer.reportExcluded();
        testCapturer.shutdown();

        SpoolOutcome spooling = Publishing.collectOutcome(worker, spooler);
        BuildScanLogger logger = loggerProvider.get();
        Store store = new FileStore(getBuildScanDirectory(), loggerProvider);

        if (attachments.find(GradleEnterpriseConfiguration.class) == null) {
            logger.warn("No build scan will be published, as the build failed before the configuration file could be read.");
            Publishing.closeQuietly(spooling.getEvents());
            return;
        }
        // A malformed access key has already failed the build (afterProjectsRead) and said why.
        if (accessKeyRegistryProvider.isAccessKeyRegistryMissing()) {
            Publishing.closeQuietly(spooling.getEvents());
            return;
        }

        MutableServer server = configuration.prepareBuildScanServer();
        ServerConfig serverConfig = server.createConfig();
        DefaultPublishState publishState = new DefaultPublishState(accessKeyRegistryProvider.getAccessKeyRegistry(), server);
        ConnectivityCheck.ConnectivityResult connectivity = attachments.find(ConnectivityCheck.ConnectivityResult.class);
        // The check above ran for the configured server. A server set through the API, other than
        // the default one, gets the scan only when the licence check grants it for that server.
        if (buildScanApi.isServerSet() && !serverConfig.isDefaultServer() && serverConfig.getWarnings().isEmpty()) {
            URI serverUrl = URI.create(serverConfig.getServer().buildUrl().toString());
            connectivity = ConnectivityCheck.check(connectivityService, configuration.getServerConfiguration().withUrl(serverUrl));
        }
        if (connectivity != null && !connectivity.entitled) {
            logger.warn("No build scan will be published: " + connectivity.errorMessage);
            publishState.disable();
        }
        // A build that only provisioned an access key has nothing to publish.
        if (accessKeyProvisioner.isProvisioned()) {
            publishState.disable();
        }
        if (configuration.isPublishIfAuthenticated()) {
            publishState.requireAllowedServer();
        }
        // -Dscan takes precedence over the configured publish mode.
        if (!ScanPropertyHandler.applyScanProperty(System.getProperties(), publishState, executionResult)) {
            switch (configuration.getPublishMode()) {
                case ALWAYS:
                    publishState.forcePublish();
                    break;
                case ON_FAILURE:
                    publishState.publishOnFailure();
                    break;
                case ON_DEMAND:
                    break;
                default:
                    throw new IllegalStateException("Unhandled publish mode " + configuration.getPublishMode());
            }
        }

        BuildScanPublisher publisher = new TermsCheckingPublisher(
            DefaultBuildScanPublisher.create("in/maven", accessKeyRegistryProvider.getAccessKeyRegistry(), logger, serverConfig, buildAgentToolVersion, t -> t),
            termsOfServiceGate,
            serverConfig,
            logger
        );
        SettingsFlags settingsFlags = attachments.find(SettingsFlags.class);
        OfflineMode offlineMode = attachments.find(OfflineMode.class);
        Publishing.publish(
            settingsFlags != null && settingsFlags.dump,
            feedbackReporter,
            timestamps,
            spooling,
            store,
            buildScanPublishedActions,
            new BuildScanErrorActions(feedbackReporter, false),
            new FileDumper(getBuildScanDirectory(), logger, buildAgentToolVersion),
            publisher,
            publishState,
            logger,
            offlineMode != null && offlineMode.offline,
            !failures.isEmpty(),
            buildScan -> new PublishedBuildScan() {
                @Override
                public String getBuildScanId() {
                    return buildScan.getBuildScanId();
                }

                @Override
                public URI getBuildScanUri() {
                    return buildScan.getBuildScanUri();
                }
            }
        );
    }

    /**
     * The end of the build: the exceptions the events refer to, the build finished event, the memory figures and the
     * build agent, all stamped with the time this is called.
     */
    private void recordBuildFinished(List<Throwable> failures) {
        EventTimestamp endTimestamp = timestamps.next();
        String publicHostname = PublicHostnameHolder.create().resolve(feedbackReporter::warn);
        worker.submit(() -> {
            List<Long> failureIds = Collections.emptyList();
            // The exceptions need the file roots, known once the execution request was seen.
            if (attachments.find(FileRefFactory.class) != null) {
                ExceptionDataBuilder exceptionDataBuilder = ExceptionDataBuilder.forContext(attachments);
                failureIds = failures.stream().map(exceptionDataBuilder::build).collect(Collectors.toList());
                eventSink.record(endTimestamp, (EventData) exceptionDataBuilder.toEventData());
            }
            boolean failNever = Optional.ofNullable(attachments.find(MvnBuildModes_1_0.class)).map(modes -> modes.failNever).orElse(false);
            eventSink.record(endTimestamp, new MvnBuildFinished_1_0(!failNever && !failures.isEmpty(), failureIds));
            eventSink.record(endTimestamp, MemoryStatsCollector.memoryStats(memoryMonitor));
            eventSink.record(endTimestamp, BuildStartRecorder.buildAgent(
                SystemInfo.current(),
                publicHostname,
                obfuscator.getUsernameObfuscator(),
                obfuscator.getHostnameObfuscator(),
                obfuscator.getIpAddressObfuscator()
            ));
        });
    }

    /**
     * -Dscan.quiet turns the build scan's logging off, -Dscan.quiet.error its errors.
     */
    private static BuildScanLogger createLogger(Logger mavenLogger, AttachmentRegistry attachments) {
        SettingsFlags settingsFlags = attachments.find(SettingsFlags.class);
        if (settingsFlags != null && settingsFlags.quiet) {
            return new NullLogger();
        }
        return new LoggerAdapter(mavenLogger, settingsFlags == null || !settingsFlags.quietError);
    }

    private File getBuildScanDirectory() {
        return new File(storageDirectoryProvider.get(), "build-scan-data" + File.separator + buildAgentToolVersion.agentVersion.getVersionString());
    }
}
