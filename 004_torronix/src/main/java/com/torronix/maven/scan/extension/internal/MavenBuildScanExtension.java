/*
 * Implements the Maven build-scan lifecycle. initCapture wires the capture components into an
 * event dispatcher and a build-operation listener set; onEvent then feeds every Maven event-spy
 * event through a dependency-resolution decorator and that dispatcher. onExecutionComplete gathers
 * build failures and emits the closing build events through the event sink. publishBuildScan stops
 * spooling and decides whether the spooled stream is published, dumped and stored, or discarded.
 * State flows between these calls through the throwables list and mavenExecutionResult, so the
 * code relies on initCapture running before onEvent, and on onExecutionComplete running before
 * publishBuildScan.
 */
package com.torronix.maven.scan.extension.internal;

import com.google.inject.Provider;
import com.torronix.develocity.DevelocityException;
import com.torronix.develocity.agent.maven.api.scan.BuildResult;
import com.torronix.develocity.agent.maven.api.scan.BuildScanPublishing;
import com.torronix.develocity.agent.maven.scan.extension.internal.callbacks.UserCallbacks;
import com.torronix.develocity.agent.scan.publish.failure.PostBuildFailureException;
import com.torronix.enterprise.agent.accesskeys.AccessKeyRegistry;
import com.torronix.enterprise.java.encoding.samples.EncodedSamples;
import com.torronix.enterprise.version.buildagent.BuildAgentTool;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.enterprise.version.server.ServerVersions;
import com.torronix.idea.events.IdeaPluginEventConsumer;
import com.torronix.maven.common.accesskeys.AccessKeyRegistryProvider;
import com.torronix.maven.common.build.invocation.BuildInvocationId;
import com.torronix.maven.common.configuration.ProjectXmlConfigurationReader;
import com.torronix.maven.common.configuration.ServerConfiguration;
import com.torronix.maven.common.configuration.buildscan.BuildScanConfiguration;
import com.torronix.maven.common.configuration.model.PublishMode;
import com.torronix.maven.internal.OutputInitializationListener;
import com.torronix.maven.internal.WorkspaceDirectoryPomLocator;
import com.torronix.maven.scan.extension.internal.api.InvocationTimePublishRequestChecker;
import com.torronix.maven.scan.extension.internal.capture.BuildStartedCapture;
import com.torronix.maven.scan.extension.internal.capture.ConfigurationCapture;
import com.torronix.maven.scan.extension.internal.capture.build.BuildStartListener;
import com.torronix.maven.scan.extension.internal.capture.build.LegacyBuildStartedCapture;
import com.torronix.maven.scan.extension.internal.capture.build.OfflineModeCapture;
import com.torronix.maven.scan.extension.internal.capture.buildcache.BuildCacheCaptor;
import com.torronix.maven.scan.extension.internal.capture.buildcache.BuildCacheConfigurationCapture;
import com.torronix.maven.scan.extension.internal.capture.dependencies.download.DependencyDownloadCapture;
import com.torronix.maven.scan.extension.internal.capture.dependencies.download.DependencyDownloadCollector;
import com.torronix.maven.scan.extension.internal.capture.dependencies.graph.DependencyGraphCapture;
import com.torronix.maven.scan.extension.internal.capture.dependencies.graph.DependencyGraphCollector;
import com.torronix.maven.scan.extension.internal.capture.dependencies.graph.VerboseDependencyResolutionResultDecorator;
import com.torronix.maven.scan.extension.internal.capture.dependencies.journal.DependencyJournalListener;
import com.torronix.maven.scan.extension.internal.capture.dispatch.EventDispatcher;
import com.torronix.maven.scan.extension.internal.capture.dispatch.EventDispatchers;
import com.torronix.maven.scan.extension.internal.capture.dispatch.EventListenerContext;
import com.torronix.maven.scan.extension.internal.capture.environment.EnvironmentCapture;
import com.torronix.maven.scan.extension.internal.capture.exceptions.ExceptionCapture;
import com.torronix.maven.scan.extension.internal.capture.execution.ExecutionState;
import com.torronix.maven.scan.extension.internal.capture.execution.MojoExecutionCapture;
import com.torronix.maven.scan.extension.internal.capture.execution.operations.ExecutionOperationCapture;
import com.torronix.maven.scan.extension.internal.capture.failures.FailureCapture;
import com.torronix.maven.scan.extension.internal.capture.failures.FailureCollector;
import com.torronix.maven.scan.extension.internal.capture.memory.MemoryPoolEvents;
import com.torronix.maven.scan.extension.internal.capture.operations.BuildOperationContext;
import com.torronix.maven.scan.extension.internal.capture.operations.BuildOperationListenerRegistrar;
import com.torronix.maven.scan.extension.internal.capture.operations.BuildOperationListeners;
import com.torronix.maven.scan.extension.internal.capture.output.OutputCapture;
import com.torronix.maven.scan.extension.internal.capture.output.TestOutputCapture;
import com.torronix.maven.scan.extension.internal.capture.plugins.PluginCapture;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectCapture;
import com.torronix.maven.scan.extension.internal.capture.resolution.ResolutionCapture;
import com.torronix.maven.scan.extension.internal.capture.resolution.ResolutionListeners;
import com.torronix.maven.scan.extension.internal.capture.runtime.LegacyRuntimeCapture;
import com.torronix.maven.scan.extension.internal.capture.runtime.RuntimeCapture;
import com.torronix.maven.scan.extension.internal.capture.structure.ProjectDescriptor;
import com.torronix.maven.scan.extension.internal.capture.structure.ProjectStructureCapture;
import com.torronix.maven.scan.extension.internal.capture.system.LegacySystemCapture;
import com.torronix.maven.scan.extension.internal.capture.system.SystemCapture;
import com.torronix.maven.scan.extension.internal.capture.testing.TestCapturer;
import com.torronix.maven.scan.extension.internal.capture.upload.BuildScanUploadSettingsCapturer;
import com.torronix.maven.scan.extension.internal.capture.userdata.UserDataCapture;
import com.torronix.maven.scan.extension.internal.capture.workspace.BuildInvocationCapture;
import com.torronix.maven.scan.extension.internal.capture.workspace.WorkspaceIdFactory;
import com.torronix.maven.scan.extension.internal.configuration.ConfigurationFactory;
import com.torronix.maven.scan.extension.internal.connectivity.ConnectivityChecker;
import com.torronix.maven.scan.extension.internal.data.DataDirectory;
import com.torronix.maven.scan.extension.internal.lifecycle.ExtensionCloseBarrier;
import com.torronix.maven.scan.extension.internal.plugin.PluginAdapter;
import com.torronix.maven.scan.extension.BuildStartTimestamp;
import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.connection.target.ConnectionTarget;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.maven.MvnBuildAgent_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnBuildModes_1_3;
import com.torronix.scan.eventmodel.maven.MvnResourceUsage_2_0;
import com.torronix.scan.eventmodel.maven.memory.MvnMemoryPoolSnapshot_1_0;
import com.torronix.scan.eventmodel.maven.resourceusage.MvnProcessType_1;
import com.torronix.scan.eventmodel.maven.resourceusage.MvnProcess_1_0;
import com.torronix.scan.eventmodel.maven.resourceusage.MvnResourceUsageIndexedNormalizedSamples_1_0;
import com.torronix.scan.eventmodel.maven.resourceusage.MvnResourceUsageNormalizedSamples_1_0;
import com.torronix.scan.plugin.internal.agent.host.PublicHostNameResolver;
import com.torronix.scan.plugin.internal.agent.host.SystemInfo;
import com.torronix.scan.plugin.internal.agent.memory.MemoryPoolSnapshots;
import com.torronix.scan.plugin.internal.agent.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.agent.userdata.UserDataExclusionTracker;
import com.torronix.scan.plugin.internal.dump.DumpController;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.spool.EventStreamSpooler;
import com.torronix.scan.plugin.internal.events.spool.SpoolResult;
import com.torronix.scan.plugin.internal.events.spool.Spooling;
import com.torronix.scan.plugin.internal.events.store.EventStore;
import com.torronix.scan.plugin.internal.events.time.EventClock;
import com.torronix.scan.plugin.internal.events.time.Timestamp;
import com.torronix.scan.plugin.internal.feedback.FeedbackReporter;
import com.torronix.scan.plugin.internal.feedback.LoggingController;
import com.torronix.scan.plugin.internal.publish.PublishController;
import com.torronix.scan.plugin.internal.publish.PublishFailureReporter;
import com.torronix.scan.plugin.internal.registry.Registries;
import com.torronix.scan.plugin.internal.registry.Registry;
import com.torronix.scan.plugin.internal.resourceusage.ResourceUsageAggregator;
import com.torronix.scan.plugin.internal.resourceusage.encoding.EncodedIndexedSamples;
import com.torronix.scan.plugin.internal.resourceusage.encoding.EncodedProcess;
import com.torronix.scan.plugin.internal.resourceusage.encoding.EncodedResourceUsage;
import com.torronix.scan.plugin.internal.resourceusage.encoding.ProcessType;
import com.torronix.scan.plugin.internal.sanitize.StacktraceSanitizer;
import com.torronix.scan.plugin.internal.timing.PublishTiming;
import com.torronix.scan.plugin.internal.upload.connection.ConnectionSettings;
import com.torronix.scan.plugin.internal.upload.obfuscation.Obfuscator;
import com.torronix.scan.plugin.internal.upload.obfuscation.Obfuscators;
import com.torronix.scan.plugin.internal.upload.policy.AbstractPublishPolicy;
import com.torronix.scan.plugin.internal.upload.policy.DefaultPublishArbiter;
import com.torronix.scan.plugin.internal.upload.policy.PublishArbiter;
import com.torronix.scan.plugin.internal.upload.policy.PublishCallbacks;
import com.torronix.scan.plugin.internal.upload.policy.PublishPolicy;
import com.torronix.scan.plugin.internal.work.Worker;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.project.DependencyResolutionRequest;
import org.apache.maven.project.DependencyResolutionResult;
import org.apache.maven.project.ProjectBuilder;
import org.codehaus.plexus.PlexusContainer;
import org.eclipse.aether.spi.connector.layout.RepositoryLayoutProvider;

/**
 * Holds every collaborator for one build invocation. Most are injected directly, while several
 * stay behind Guice providers so that they are resolved only when a phase needs them. One instance
 * carries mutable state from capture through to publishing.
 */
public final class MavenBuildScanExtension implements MavenBuildScanLifecycle {

    /**
     * System property whose mere presence requests a dump of the scan. publishBuildScan only
     * checks that the property is non-null, so an empty value also counts as a request.
     */
    static final String DUMP_SCAN_PROPERTY = "scan.dump";

    /**
     * Resolves the public host name reported in the build-agent event. Failures are passed to the
     * feedback reporter inside captureBuildData.
     */
    private final PublicHostNameResolver hostNameObfuscator = PublicHostNameResolver.forTool(BuildAgentTool.MAVEN);

    /**
     * Agent version passed to plugin capture, publishing and spool-failure reporting.
     */
    private final BuildAgentToolVersion agentVersion;
    private final Provider<BuildInvocationId> buildInvocationIdProvider;
    private final Provider<WorkspaceIdFactory> workspaceIdFactoryProvider;
    private final LoggingController logger;
    private final ConnectivityChecker connectivityChecker;
    private final AccessKeyRegistryProvider accessKeyRegistry;
    private final EventClock clock;
    private final TestCapturer testCapturer;
    private final BuildScanUploadSettingsCapturer buildScanUploadSettingsCapturer;
    private final AccessKeyProvisioner accessKeyProvisioner;
    private final EventListenerContext eventListenerContext;
    private final VerboseDependencyResolutionResultDecorator dependencyResolutionDecorator;
    private final Provider<ProjectBuilder> projectBuilderProvider;
    private final WorkspaceDirectoryPomLocator workspaceDirectoryPomLocator;
    private final BuildOperationListenerRegistrar buildOperationListenerRegistrar;
    private final RepositoryLayoutProvider repositoryLayoutProvider;
    private final ExtensionCloseBarrier extensionCloseBarrier;
    private final Worker worker;
    private final EventStreamSpooler eventStreamSpooler;
    private final DataDirectory dataDirectory;
    private final EventSink eventSink;
    private final FeedbackReporter feedbackReporter;
    private final UserDataExclusionTracker userDataExclusionTracker;
    private final UserDataCapturer userDataCapturer;
    private final UserCallbacks userCallbacks;
    private final ConfigurationFactory configurationFactory;
    private final PlexusContainer plexusContainer;
    /**
     * Resolved eagerly in the constructor from its provider, unlike most other provider-backed
     * dependencies. It is the target of Spooling.store and Spooling.publish.
     */
    private final EventStore store;
    /**
     * Built once per extension with a factory for the Maven snapshot event type. It is turned into
     * a memory-pool event when the build finishes.
     */
    private final MemoryPoolSnapshots<MvnMemoryPoolSnapshot_1_0> memoryPoolSnapshots;
    /**
     * Project descriptor registry shared by project structure, project, mojo, plugin, dependency
     * graph and download captures. ProjectStructureCapture.complete reads it again in
     * captureBuildData, so all captures see the same instance.
     */
    private final Registry<ProjectDescriptor> captureRegistry = Registries.create();
    /**
     * Accumulates failures for the whole build. onExecutionComplete fills it, captureBuildData and
     * the user buildFinished callback read it, and publishBuildScan falls back to it when the
     * spool reports no post-build failures.
     */
    private final List<Throwable> throwables = new ArrayList<>();
    private final Provider<MavenPluginManager> mavenPluginManagerProvider;
    private final Provider<PublishController> publishControllerProvider;
    private final ProjectXmlConfigurationReader projectXmlConfigurationReader;
    private final StacktraceSanitizer stacktraceSanitizer;
    private final Provider<PublishFailureReporter> publishFailureReporterProvider;
    private final Provider<BuildStartTimestamp> startTimestampProvider;
    private final Provider<ResourceUsageAggregator<MvnResourceUsage_2_0>> resourcesAggregatorProvider;
    private final OutputInitializationListener outputInitializationListener;
    private final IdeaPluginEventConsumer develocityIdeaPluginEventConsumer;
    private final Provider<DumpController> dumpControllerProvider;
    private final PluginAdapter pluginAdapter;
    private final DependencyJournalListener dependencyJournalListener;

    /**
     * Null until initCapture assigns it, so onEvent must not run before initCapture, or dispatch
     * throws a NullPointerException.
     */
    @Nullable
    private EventDispatcher eventDispatcher;
    /**
     * Set by onExecutionComplete and may stay null. resolveFailures and createPublishPolicy both
     * accept null here.
     */
    @Nullable
    private MavenExecutionResult mavenExecutionResult;

    public MavenBuildScanExtension(
        BuildAgentToolVersion agentVersion,
        Provider<BuildInvocationId> buildInvocationIdProvider,
        Provider<WorkspaceIdFactory> workspaceIdFactoryProvider,
        LoggingController logger,
        Provider<MavenPluginManager> mavenPluginManagerProvider,
        ConnectivityChecker connectivityChecker,
        AccessKeyRegistryProvider accessKeyRegistry,
        EventClock clock,
        TestCapturer testCapturer,
        BuildScanUploadSettingsCapturer buildScanUploadSettingsCapturer,
        AccessKeyProvisioner accessKeyProvisioner,
        EventListenerContext eventListenerContext,
        VerboseDependencyResolutionResultDecorator dependencyResolutionDecorator,
        Provider<ProjectBuilder> projectBuilderProvider,
        WorkspaceDirectoryPomLocator workspaceDirectoryPomLocator,
        BuildOperationListenerRegistrar buildOperationListenerRegistrar,
        RepositoryLayoutProvider repositoryLayoutProvider,
        ExtensionCloseBarrier extensionCloseBarrier,
        Worker worker,
        EventStreamSpooler eventStreamSpooler,
        DataDirectory dataDirectory,
        EventSink eventSink,
        FeedbackReporter feedbackReporter,
        UserDataExclusionTracker userDataExclusionTracker,
        UserDataCapturer userDataCapturer,
        UserCallbacks userCallbacks,
        ConfigurationFactory configurationFactory,
        PlexusContainer plexusContainer,
        Provider<EventStore> store,
        Provider<DumpController> dumpControllerProvider,
        Provider<PublishController> publishControllerProvider,
        StacktraceSanitizer stacktraceSanitizer,
        Provider<PublishFailureReporter> publishFailureReporterProvider,
        ProjectXmlConfigurationReader projectXmlConfigurationReader,
        Provider<BuildStartTimestamp> startTimestampProvider,
        Provider<ResourceUsageAggregator<MvnResourceUsage_2_0>> resourcesAggregator,
        OutputInitializationListener outputInitializationListener,
        PluginAdapter pluginAdapter,
        IdeaPluginEventConsumer develocityIdeaPluginEventConsumer,
        DependencyJournalListener dependencyResolutionFileJournalCapturer
    ) {
        this.agentVersion = agentVersion;
        this.buildInvocationIdProvider = buildInvocationIdProvider;
        this.workspaceIdFactoryProvider = workspaceIdFactoryProvider;
        this.logger = logger;
        this.mavenPluginManagerProvider = mavenPluginManagerProvider;
        this.connectivityChecker = connectivityChecker;
        this.accessKeyRegistry = accessKeyRegistry;
        this.clock = clock;
        this.testCapturer = testCapturer;
        this.buildScanUploadSettingsCapturer = buildScanUploadSettingsCapturer;
        this.accessKeyProvisioner = accessKeyProvisioner;
        this.eventListenerContext = eventListenerContext;
        this.dependencyResolutionDecorator = dependencyResolutionDecorator;
        this.projectBuilderProvider = projectBuilderProvider;
        this.workspaceDirectoryPomLocator = workspaceDirectoryPomLocator;
        this.buildOperationListenerRegistrar = buildOperationListenerRegistrar;
        this.repositoryLayoutProvider = repositoryLayoutProvider;
        this.extensionCloseBarrier = extensionCloseBarrier;
        this.worker = worker;
        this.eventStreamSpooler = eventStreamSpooler;
        this.dataDirectory = dataDirectory;
        this.eventSink = eventSink;
        this.feedbackReporter = feedbackReporter;
        this.userDataExclusionTracker = userDataExclusionTracker;
        this.userDataCapturer = userDataCapturer;
        this.userCallbacks = userCallbacks;
        this.configurationFactory = configurationFactory;
        this.plexusContainer = plexusContainer;
        // The event store is fetched here, at construction, rather than at publish time, so any
        // failure to create it surfaces when the extension is built.
        this.store = store.get();
        this.publishControllerProvider = publishControllerProvider;
        this.stacktraceSanitizer = stacktraceSanitizer;
        this.publishFailureReporterProvider = publishFailureReporterProvider;
        this.startTimestampProvider = startTimestampProvider;
        this.outputInitializationListener = outputInitializationListener;
        this.develocityIdeaPluginEventConsumer = develocityIdeaPluginEventConsumer;
        // The snapshot collection is owned by this instance and created with the event constructor
        // as its element factory. No caller supplies it.
        this.memoryPoolSnapshots = MemoryPoolSnapshots.create(MvnMemoryPoolSnapshot_1_0::new);
        this.dumpControllerProvider = dumpControllerProvider;
        this.projectXmlConfigurationReader = projectXmlConfigurationReader;
        this.resourcesAggregatorProvider = resourcesAggregator;
        this.pluginAdapter = pluginAdapter;
        this.dependencyJournalListener = dependencyResolutionFileJournalCapturer;
    }

    /**
     * Stops the spooler on the worker and closes the resulting spool without storing or publishing
     * it, discarding the captured events.
     */
    @Override
    public void closeSpooling() {
        Spooling.close(Spooling.stop(worker, eventStreamSpooler).getSpool());
    }

    @Override
    public void initCapture(EventSpy.Context context) {
        // The single build start timestamp is shared by the start listener and both build-started
        // captures, so they agree on when the build began.
        Timestamp startTimestamp = startTimestampProvider.get().timestamp;

        // resolve the aggregator up front
        resourcesAggregatorProvider.get();

        // sharedRegistry and scanState are local but captured by the lambdas below. The mojo
        // execution, plugin, test output, output, build cache and execution operation captures
        // therefore share one instance of each across both listener sets.
        final Registry sharedRegistry = Registries.create();
        final ExecutionState scanState = new ExecutionState();

        // Listeners are registered on the shared context before the dispatcher is created from
        // that context. ResolutionListeners gets the dependency journal listener attached through
        // the value register returns.
        eventListenerContext.register(new BuildStartListener(startTimestamp));
        eventListenerContext
            .register(new ResolutionListeners())
            .add(dependencyJournalListener);

        // The recorder callback registers each capture against the dispatcher's recorder. Several
        // captures also take the worker and clock directly instead of the recorder.
        eventDispatcher = EventDispatchers.create(worker, clock, eventListenerContext, recorder -> {

            // The server version chooses between the modern and legacy build-started captures. The
            // same check at runtime/system capture picks the matching modern or legacy pair, so
            // one build never mixes the two.
            if (ServerVersion.get().isAtLeast(ServerVersions.MODERN_CAPTURE)) {
                BuildStartedCapture.register(
                    eventSink,
                    startTimestamp,
                    worker,
                    recorder
                );
            } else {
                LegacyBuildStartedCapture.register(
                    eventSink,
                    startTimestamp,
                    worker,
                    recorder
                );
            }

            // Build and workspace identifiers are passed as providers, so they are resolved only
            // when the capture needs them.
            BuildInvocationCapture.register(
                eventSink,
                startTimestamp,
                recorder,
                buildInvocationIdProvider,
                workspaceIdFactoryProvider,
                logger
            );

            EnvironmentCapture.register(eventSink, recorder);
            ResolutionCapture.register(eventSink, recorder, plexusContainer, logger);

            if (ServerVersion.get().isAtLeast(ServerVersions.MODERN_CAPTURE)) {
                RuntimeCapture.register(eventSink, recorder);
                SystemCapture.register(eventSink, recorder);
            } else {
                LegacyRuntimeCapture.register(eventSink, recorder);
                LegacySystemCapture.register(eventSink, recorder);
            }

            // Project structure capture both reads and feeds captureRegistry. It is registered
            // before the project, mojo, plugin, graph and download captures that look up
            // descriptors in the same registry.
            ProjectStructureCapture.register(eventSink, recorder, eventListenerContext, captureRegistry,
                projectBuilderProvider, workspaceDirectoryPomLocator, logger, develocityIdeaPluginEventConsumer);
            ProjectCapture.register(eventSink, recorder, captureRegistry, extensionCloseBarrier, logger);
            UserDataCapture.register(
                userDataCapturer,
                recorder,
                configurationFactory,
                projectXmlConfigurationReader
            );
            MojoExecutionCapture.register(eventSink, recorder, captureRegistry, sharedRegistry, scanState);
            PluginCapture.register(eventSink, recorder, captureRegistry, sharedRegistry, mavenPluginManagerProvider, agentVersion);
            FailureCapture.register(eventSink, recorder);
            // Test output capture takes the worker, clock and context directly rather than the
            // recorder. testCapturer is later finished in onExecutionComplete and awaited in
            // publishBuildScan.
            TestOutputCapture.register(testCapturer, worker, clock, eventSink, eventListenerContext, scanState, logger, configurationFactory);
            OutputCapture.register(eventSink, recorder, clock, worker, scanState, configurationFactory, outputInitializationListener);
            DependencyGraphCapture.register(eventSink, recorder, captureRegistry, eventListenerContext);
            // Upload settings capture is registered here and filled in later by the capture call
            // at the end of onExecutionComplete.
            buildScanUploadSettingsCapturer.register(worker, clock, eventSink);
            DependencyDownloadCapture.register(eventSink, recorder, captureRegistry, repositoryLayoutProvider, logger, pluginAdapter);
            // The journal listener was attached to ResolutionListeners above and now also
            // registers with the recorder.
            dependencyJournalListener.register(recorder);
        });

        // Build-operation captures form a second listener set with its own recorder, built on a
        // BuildOperationContext that wraps the same eventListenerContext. BuildCacheCaptor and
        // ExecutionOperationCapture receive the same scanState as the mojo and output captures.
        buildOperationListenerRegistrar.register(BuildOperationListeners.create(worker, clock, new BuildOperationContext(eventListenerContext), recorder -> {
            BuildCacheConfigurationCapture.register(eventSink, recorder);
            BuildCacheCaptor.register(eventSink, recorder, scanState);
            ConfigurationCapture.register(eventSink, configurationFactory);
            ExecutionOperationCapture.register(eventSink, eventListenerContext, recorder, scanState, configurationFactory);
        }));
    }

    @Override
    public void onEvent(Object event) {
        // Dependency resolution requests and results go to the verbose decorator first. Every
        // event, these two included, is then passed to the dispatcher.
        if (event instanceof DependencyResolutionRequest) {
            dependencyResolutionDecorator.onRequest((DependencyResolutionRequest) event);
        } else if (event instanceof DependencyResolutionResult) {
            dependencyResolutionDecorator.onResult((DependencyResolutionResult) event);
        }

        // Throws a NullPointerException if initCapture has not yet assigned the dispatcher.
        eventDispatcher.dispatch(event);
    }

    @Override
    public void onExecutionComplete(@Nullable MavenExecutionResult mavenExecutionResult) {
        try {
            this.mavenExecutionResult = mavenExecutionResult;
            // The close barrier is released before failures are collected and build data is
            // captured. Project capture was given this barrier at registration.
            extensionCloseBarrier.release();
            // collectFailures runs on the worker, and its result is appended to the list. It may
            // be empty when no FailureCollector was registered in the context.
            throwables.addAll(worker.call(this::collectFailures));

            // A missing execution result is recorded as a failure. For example, with no collected
            // failures and a null result, the list holds one NullPointerException, so
            // captureBuildData reports the build as failed unless fail-never mode is on.
            if (mavenExecutionResult == null) {
                throwables.add(new NullPointerException("Maven execution result is null"));
            }

            // Runs after the null check so that the synthetic failure is included in the emitted
            // build-finished event.
            captureBuildData(throwables);

            // The callback receives a lambda over the live throwables list rather than a copy.
            userCallbacks.buildFinished.execute((BuildResult) () -> throwables);
            // Flushing the user-data exclusion tracker is handed to the worker and not awaited
            // here.
            worker.execute(userDataExclusionTracker::flush);

            testCapturer.finish();
            // Captures upload settings from the build-scan configuration as it stands at build
            // end.
            buildScanUploadSettingsCapturer.capture(configurationFactory.getBuildScanConfiguration());
        } catch (InterruptedException e) {
            // The worker call's InterruptedException is rethrown unchecked, with its message and
            // cause preserved.
            throw new DevelocityException(e.getMessage(), e);
        }
    }

    @Override
    public void publishBuildScan() {
        try {
            // Timing starts before spooling stops, so the reported duration covers stopping, test
            // completion, the checks and the upload.
            PublishTiming.Measurement timer = PublishTiming.start(dataDirectory.getPath(), Instant.now());
            // Spooling must stop before any branch below, because each branch closes, stores or
            // publishes the returned spool.
            SpoolResult spool = Spooling.stop(worker, eventStreamSpooler);

            // Waits for test capture started in onExecutionComplete, even when capture is disabled
            // and the spool is about to be closed.
            testCapturer.awaitCompletion();

            // The finally block below still runs on this and every later early return, so the
            // event sink and resource aggregator are always closed.
            if (configurationFactory.isDisabled()) {
                Spooling.close(spool.getSpool());
                return;
            }

            ServerConfiguration config = configurationFactory.getServerConfiguration();
            // The result may be null. The configuration-loaded branch below treats null as grounds
            // for not publishing.
            ConnectivityChecker.Result connectivity = connectivityChecker.check(config);
            DumpController dumpController = dumpControllerProvider.get();
            ConnectionSettings connectionSettings = configurationFactory.getConnectionSettings();
            // The build-scan publishing target is read before any decision, since both the
            // access-key branch and createPublishArbiter ask whether its endpoint is configured.
            ConnectionTarget onDemandBuildScanWorklist = connectionSettings.forPurpose(ConnectionSettings.Purpose.BUILD_SCAN_PUBLISHING);

            // With no access key registry, publishing is skipped. The stream is dumped and stored
            // only when connectivity succeeded, or when a loaded configuration names no server and
            // no publishing endpoint.
            if (accessKeyRegistry.isUnavailable()) {
                // && binds tighter than ||, so this reads as (non-null connectivity && successful)
                // || (configuration loaded && no server && no endpoint). For example, null
                // connectivity with a loaded configuration, no server and no endpoint still takes
                // the store branch.
                if (connectivity != null && connectivity.successful || (configurationFactory.isConfigurationLoaded() && connectionSettings.getServer() == null && !onDemandBuildScanWorklist.endpoint.isConfigured())) {
                    // dump the event stream, then store it
                    long buildId = clock.now().millis;
                    // The current clock millisecond serves as the build id for both the dump and
                    // the store, so the two share one key.
                    dumpController.dump(buildId, spool.getSpool());
                    Spooling.store(buildId, spool.getSpool(), store, logger);
                } else {
                    Spooling.close(spool.getSpool());
                }
                return;
            }

            // While an access key is being provisioned, the spool is discarded instead of
            // published.
            if (accessKeyProvisioner.isProvisioning()) {
                Spooling.close(spool.getSpool());
                return;
            }

            // Resolved only after the unavailable and provisioning checks have returned early.
            AccessKeyRegistry accessKeys = accessKeyRegistry.get();
            String buildInvocationId = buildInvocationIdProvider.get().asString();

            // A configuration that never loaded, or a missing connectivity result, ends here. Past
            // this point connectivity is non-null, which createPublishArbiter relies on when it
            // reads connectivity.successful.
            if (!configurationFactory.isConfigurationLoaded() || connectivity == null) {
                logger.warn("No build scan will be published, as the build failed before the configuration file could be read.");

                if (connectivity != null && connectivity.successful) {
                    // dump the event stream, then store it
                    long buildId = clock.now().millis;
                    dumpController.dump(buildId, spool.getSpool());
                    Spooling.store(buildId, spool.getSpool(), store, logger);
                } else {
                    Spooling.close(spool.getSpool());
                    // Spool failures are reported only on the discard path. The empty lifecycle
                    // line after the report separates it from later output.
                    if (spool.hasFailed()) {
                        Spooling.reportFailure(
                            stacktraceSanitizer,
                            publishFailureReporterProvider.get(),
                            logger,
                            agentVersion,
                            spool
                        );
                        logger.lifecycle("");
                    }
                }
                return;
            }

            // Post-build failures from the spool take precedence over build throwables. See
            // resolveFailures.
            ExecutionFailures failures = resolveFailures(spool, throwables);
            BuildScanConfiguration publishConfiguration = configurationFactory.getBuildScanConfiguration();
            // Any value, including an empty one, requests a dump.
            boolean dumpRequested = System.getProperty(DUMP_SCAN_PROPERTY) != null;

            // Offline status comes from the captured offline mode and is treated as offline when
            // it cannot be determined.
            PublishArbiter publishArbiter =
                createPublishArbiter(connectionSettings, connectivity, dumpRequested, accessKeys, logger, isOfflineBuild(eventListenerContext, logger));

            // publishing is suppressed once this marker has been recorded
            if (eventListenerContext.get(MojoExecutionCapture.SuppressPublishing.class) != null) {
                publishArbiter.disablePublishing();
            }

            // The policy is built with the arbiter, so the invocation-time request check can see
            // whether publishing was already disabled.
            PublishPolicy publishPolicy =
                createPublishPolicy(publishConfiguration, mavenExecutionResult, publishArbiter);
            // Publishing gets both the dump flag and the resolved failure list. The failures are
            // passed here, not read from the policy.
            Spooling.publish(
                dumpRequested,
                feedbackReporter,
                clock,
                spool,
                store,
                dumpController,
                stacktraceSanitizer,
                publishFailureReporterProvider.get(),
                publishControllerProvider.get(),
                buildInvocationId,
                publishArbiter,
                logger,
                agentVersion,
                connectionSettings,
                publishPolicy,
                PublishCallbacks.defaults(),
                configurationFactory.getPublishOptions(),
                failures.getThrowables()
            );

            // Reached only on the full publish path. Early returns skip the timing report.
            timer.report(logger);
        } finally {
            // Cleanup failures are logged rather than thrown, so they do not replace an exception
            // already propagating from the try block. If closing the sink throws, the aggregator
            // is not closed.
            try {
                eventSink.close();
                resourcesAggregatorProvider.get().close();
            } catch (Exception e) {
                logger.error("Failed to close build state", e);
            }
        }
    }

    /**
     * Starts from a default arbiter and can only restrict it. Publishing is disabled when the
     * publishing endpoint is unset, connectivity failed and no dump was requested. Offline builds
     * are flagged separately.
     */
    private static PublishArbiter createPublishArbiter(
        ConnectionSettings connectionSettings,
        ConnectivityChecker.Result connectivity,
        boolean dumpRequested,
        AccessKeyRegistry accessKeyRegistry,
        LoggingController logger,
        boolean offline) {
        PublishArbiter publishArbiter =
            new DefaultPublishArbiter(accessKeyRegistry, logger, BuildAgentTool.MAVEN);
        // A configured publishing endpoint bypasses the connectivity check entirely. connectivity
        // must be non-null here, which the earlier guard in publishBuildScan ensures.
        if (!connectionSettings.forPurpose(ConnectionSettings.Purpose.BUILD_SCAN_PUBLISHING).endpoint.isConfigured()) {
            // A dump request keeps publishing enabled even when connectivity failed, so the dump
            // path can still run.
            if (!connectivity.successful && !dumpRequested) {
                logger.warn("No build scan will be published: " + connectivity.reason);
                publishArbiter.disablePublishing();
            }
        }
        if (offline) {
            publishArbiter.setOffline();
        }
        return publishArbiter;
    }

    /**
     * Maps the configured publish mode to a policy request, but only when the invocation-time
     * checker returns false. Each request marks the decider as set by build logic, which replaces
     * its onlyIf predicates.
     */
    private PublishPolicy createPublishPolicy(
        final BuildScanConfiguration config,
        @Nullable MavenExecutionResult result,
        final PublishArbiter publishArbiter
    ) {
        PublishPolicy policy = new OnlyIfPublishDecider(config.getPublishing());

        // If the checker returns true, no mode request is made here and the decider falls back to
        // its onlyIf predicates, unless something else calls request.
        if (!InvocationTimePublishRequestChecker.check(config, publishArbiter, result)) {
            PublishMode publishMode = config.getPublishMode();
            if (PublishMode.ON_DEMAND.equals(publishMode)) {
                policy.request(PublishPolicy.Request.UNSPECIFIED);
            } else if (PublishMode.ON_FAILURE.equals(publishMode)) {
                policy.request(PublishPolicy.Request.ON_FAILURE);
            } else if (PublishMode.ALWAYS.equals(publishMode)) {
                policy.request(PublishPolicy.Request.ALWAYS);
            } else {
                // A null mode makes no request, so the onlyIf predicates decide. Any other
                // unmatched mode value fails fast with an IllegalStateException.
                if (publishMode == null) {
                    // leave unspecified
                } else {
                    throw new IllegalStateException(
                        String.format("Unhandled buildScanConfiguration <publish/> value '%s'.", publishMode)
                    );
                }
            }
        }

        // These flags are applied after the mode request, regardless of which branch ran above.
        if (config.isPublishIfAuthenticated()) {
            policy.publishIfAuthenticated();
        }
        if (config.isWarnIfMissingAuthenticationRequired()) {
            policy.warnIfMissingAuthentication();
        }
        return policy;
    }

    /**
     * Publish policy whose decision depends on whether request was ever called. Once it has been,
     * the base class decides. Otherwise the configured onlyIf predicates decide.
     */
    private static class OnlyIfPublishDecider extends AbstractPublishPolicy {

        private final BuildScanConfiguration.Publishing publishing;
        /**
         * False until the first request call and never reset.
         */
        private boolean buildLogicSet;

        private OnlyIfPublishDecider(BuildScanConfiguration.Publishing publishing) {
            this.publishing = publishing;
        }

        @Override
        public boolean shouldPublish(PublishPolicy.Context context) {
            if (hasBuildLogicSetting()) {
                // If something else in the build logic has decided to publish a build scan then that takes precedence.
                return checkSuperPublish(context);
            }
            return checkOnlyIfPredicates(context);
        }

        @Override
        public void request(PublishPolicy.Request buildLogicSetting) {
            // The superclass records the request first, and this flag then switches shouldPublish
            // over to the superclass decision.
            super.request(buildLogicSetting);
            buildLogicSet = true;
        }

        private boolean hasBuildLogicSetting() {
            return buildLogicSet;
        }

        private boolean checkSuperPublish(PublishPolicy.Context context) {
            return super.shouldPublish(context);
        }

        /**
         * Returns true if any predicate returns true, and true for an empty list. The reduce does
         * not short-circuit, so every predicate is evaluated. For example, with predicates
         * returning false then true: false||false is false, then false||true is true.
         */
        private boolean checkOnlyIfPredicates(PublishPolicy.Context context) {
            if (publishing.getOnlyIf().isEmpty()) {
                return true; // no predicate specified, so publish
            }
            // Each predicate receives a fresh adapter built from the same policy context.
            return (Boolean) publishing.getOnlyIf()
                .stream()
                .map(predicate -> predicate.test(toPublishingContext(context)))
                .reduce(false, (result, value) -> result || value);
        }

        /**
         * Adapts the policy context to the public publishing context, delegating lazily: failures
         * and authentication are read from the policy context whenever the predicate calls them.
         */
        private static BuildScanPublishing.PublishingContext toPublishingContext(PublishPolicy.Context context) {
            return new BuildScanPublishing.PublishingContext() {
                @Override
                public BuildResult getBuildResult() {
                    // BuildResult is satisfied by a method reference, so failures are looked up on
                    // each call rather than copied.
                    return context::getFailures;
                }

                @Override
                public boolean isAuthenticated() {
                    return context.isAuthenticated();
                }
            };
        }
    }

    /**
     * Emits the closing events on the worker, in order: build agent, exceptions, dependency graph,
     * downloads, build finished, memory pools, then resource usage. They share one timestamp,
     * taken before the work is handed to the worker.
     */
    private void captureBuildData(List<Throwable> throwables) {
        Timestamp now = clock.now();
        worker.run(() -> {
            // Project structure is completed before the other events are emitted, using the same
            // registry the captures filled during the build.
            ProjectStructureCapture.complete(eventListenerContext, captureRegistry);
            String hostName = hostNameObfuscator.resolve(feedbackReporter::report);
            Obfuscators obfuscationFunction = configurationFactory.getObfuscators();
            eventSink.emit(now, toBuildAgentEvent(SystemInfo.current(), hostName, obfuscationFunction));

            ExceptionCapture failureEvents = ExceptionCapture.from(eventListenerContext);
            // Each build throwable is converted into a failure entry. These entries go into the
            // build-finished event alongside the failed flag.
            List throwableFailures = throwables.stream().map(failureEvents::toFailure).collect(Collectors.toList());

            // Check for "Fail never" or any exceptions during the build
            boolean failNever = Optional.ofNullable(eventListenerContext.get(MvnBuildModes_1_3.class)).map(m -> m.failNever).orElse(false);
            // For example, fail-never on with two throwables gives buildFailed false, but both
            // failures are still listed in the build-finished event.
            boolean buildFailed = !failNever && !throwables.isEmpty();

            eventSink.emitEventData(now, (EventData) failureEvents.toEvent());

            DependencyGraphCollector.Result dependencyGraph = DependencyGraphCollector.from(eventListenerContext).collect();
            // Graph events that carry their own timestamps keep them. Only the summary graph event
            // uses the shared timestamp.
            dependencyGraph.timedEvents.forEach(event -> eventSink.emit(event.timestamp, event.data));
            eventSink.emit(now, dependencyGraph.event);

            DependencyDownloadCollector downloads = DependencyDownloadCollector.from(eventListenerContext);
            eventSink.emit(now, downloads.toEvent());

            eventSink.emit(now, new MvnBuildFinished_1_0(
                buildFailed,
                throwableFailures
            ));

            eventSink.emit(now, MemoryPoolEvents.create(memoryPoolSnapshots));
            // Finishing the aggregator converts its encoded usage into the Maven event, using the
            // external process name transform from the configured set.
            resourcesAggregatorProvider.get().finish(now, usage -> toResourceUsageEvent(usage, obfuscationFunction.externalProcessName()));
        });
    }

    /**
     * Copies the encoded usage field by field into the event. Each sample series becomes a
     * values/max pair. Both top-process lists must be non-null, or requireNonNull throws.
     */
    private static MvnResourceUsage_2_0 toResourceUsageEvent(
        EncodedResourceUsage encodedResourceUsage,
        Obfuscator<String, String> externalProcessNameObfuscator) {
        return new MvnResourceUsage_2_0(
            encodedResourceUsage.timestamps,
            toNormalizedSamples(encodedResourceUsage.cpu),
            toNormalizedSamples(encodedResourceUsage.buildProcessCpu),
            toNormalizedSamples(encodedResourceUsage.buildChildProcessesCpu),
            encodedResourceUsage.totalSystemMemory,
            toNormalizedSamples(encodedResourceUsage.memory),
            toNormalizedSamples(encodedResourceUsage.buildProcessMemory),
            toNormalizedSamples(encodedResourceUsage.buildChildProcessesMemory),
            encodedResourceUsage.totalDiskSpace,
            toNormalizedSamples(encodedResourceUsage.diskReadThroughput),
            toNormalizedSamples(encodedResourceUsage.diskWriteThroughput),
            toNormalizedSamples(encodedResourceUsage.networkDownloadThroughput),
            toNormalizedSamples(encodedResourceUsage.networkUploadThroughput),
            encodedResourceUsage.processes.stream()
                .map(process -> toProcessEvent(process, externalProcessNameObfuscator))
                .collect(Collectors.toList()),
            toIndexedSamples(Objects.requireNonNull(encodedResourceUsage.topProcessesByCpu)),
            toIndexedSamples(Objects.requireNonNull(encodedResourceUsage.topProcessesByMemory))
        );
    }

    /**
     * Only processes of type OTHER have their name and display name passed through the external
     * process name transform. SELF and DESCENDANT keep their names unchanged.
     */
    private static MvnProcess_1_0 toProcessEvent(EncodedProcess process, Obfuscator<String, String> externalProcessNameObfuscator) {
        MvnProcessType_1 type = toProcessType(process.type);
        boolean isOther = MvnProcessType_1.OTHER == type;
        return new MvnProcess_1_0(
            process.id,
            isOther ? externalProcessNameObfuscator.obfuscate(process.name) : process.name,
            isOther ? process.displayName == null ? null : externalProcessNameObfuscator.obfuscate(process.displayName) : process.displayName,
            type
        );
    }

    /**
     * Maps the encoded process type one-to-one onto the event enum. The default branch throws for
     * any constant not listed, and a null type throws from the switch itself.
     */
    private static MvnProcessType_1 toProcessType(ProcessType type) {
        switch (type) {
            case SELF:
                return MvnProcessType_1.SELF;
            case DESCENDANT:
                return MvnProcessType_1.DESCENDANT;
            case OTHER:
                return MvnProcessType_1.OTHER;
            default:
                throw new IllegalArgumentException("Unknown process type: " + type);
        }
    }

    /**
     * The normalized samples must be non-null. Indices are copied alongside the normalized values
     * and their max.
     */
    private static MvnResourceUsageIndexedNormalizedSamples_1_0 toIndexedSamples(EncodedIndexedSamples samples) {
        return new MvnResourceUsageIndexedNormalizedSamples_1_0(
            samples.indices,
            Objects.requireNonNull(samples.normalized).values,
            samples.normalized.max
        );
    }

    private static MvnResourceUsageNormalizedSamples_1_0 toNormalizedSamples(EncodedSamples encodedSamples) {
        return new MvnResourceUsageNormalizedSamples_1_0(
            encodedSamples.values,
            encodedSamples.max
        );
    }

    /**
     * The user name, local host name and resolved public host name each pass through the
     * configured transform. Both host names use the hostName transform.
     */
    private static MvnBuildAgent_1_0 toBuildAgentEvent(
        SystemInfo systemInfo,
        String hostName,
        Obfuscators obfuscationFunction
    ) {
        return new MvnBuildAgent_1_0(
            (String) obfuscationFunction.userName().obfuscate(systemInfo.getUserName()),
            (String) obfuscationFunction.hostName().obfuscate(systemInfo.getLocalHostName()),
            (String) obfuscationFunction.hostName().obfuscate(hostName),
            (List) obfuscationFunction.ipAddresses().obfuscate(systemInfo.getIpAddresses())
        );
    }

    /**
     * Spool failures of type PostBuildFailureException win and are also added to the Maven
     * execution result when it exists. Otherwise build throwables are used, and if both are empty
     * the result is empty. For example, a spool holding one such exception and one other exception
     * keeps only the first.
     */
    private ExecutionFailures resolveFailures(SpoolResult result, List<Throwable> throwables) {
        // A null spool failure list is treated as empty.
        List<Throwable> buildScanPostBuildFailures = Optional.ofNullable(result.getFailures())
            .map(t -> t.stream()
                .filter(e -> e instanceof PostBuildFailureException)
                .collect(Collectors.toList())
            )
            .orElse(Collections.emptyList());

        if (!buildScanPostBuildFailures.isEmpty()) {
            if (mavenExecutionResult != null) {
                buildScanPostBuildFailures.forEach(mavenExecutionResult::addException);
            }
            return ExecutionFailures.withFailures(buildScanPostBuildFailures);
        }

        if (!throwables.isEmpty()) {
            return ExecutionFailures.withFailures(throwables);
        }

        return ExecutionFailures.empty();
    }

    /**
     * Runs on the worker from onExecutionComplete. It returns an empty list when no
     * FailureCollector is present in the context.
     */
    private List<Throwable> collectFailures() {
        FailureCollector failureCapture = eventListenerContext.get(FailureCollector.class);
        return failureCapture != null ? failureCapture.getFailures() : Collections.emptyList();
    }

    /**
     * Treats the build as offline when the offline capture is missing, after logging a warning.
     * Otherwise it uses the captured flag.
     */
    private static boolean isOfflineBuild(EventListenerContext eventListenerContext, LoggingController logger) {
        OfflineModeCapture offlineCapture = eventListenerContext.get(OfflineModeCapture.class);

        if (offlineCapture == null) {
            logger.warn("Could not determine if build has been run in offline mode.");
        }
        return offlineCapture == null || offlineCapture.offline;
    }

    /**
     * Immutable holder for the failures chosen by resolveFailures. It keeps the given list
     * reference as is.
     */
    private static final class ExecutionFailures {

        private final List<Throwable> throwables;

        private ExecutionFailures(List<Throwable> throwables) {
            this.throwables = throwables;
        }

        private static ExecutionFailures withFailures(List<Throwable> failures) {
            return new ExecutionFailures(failures);
        }

        private static ExecutionFailures empty() {
            return new ExecutionFailures(Collections.emptyList());
        }

        List<Throwable> getThrowables() {
            return throwables;
        }
    }
}
