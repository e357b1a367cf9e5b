/*
 * Configures the Guice injector for the Maven build scan extension. configure() declares plain,
 * set and scoped bindings, and the @Provides methods build the objects that need choices or
 * arguments when they are created. Most providers feed into provideMavenScanExtension, which
 * returns either a disabled lifecycle or a MavenBuildScanExtension that receives the whole graph.
 * Events flow from capturers into the EventSink, which spools them and, when an IDE connection
 * succeeds, also forwards them to the IDE event consumer; publishing then reports its results to
 * user callbacks and to that same consumer. Several providers defer work behind Provider, memoized
 * suppliers or method references, so the logging mode, the endpoint and the data directory root
 * are resolved on first use rather than when the module is built.
 */
package com.torronix.maven.scan.extension;

import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.torronix.develocity.agent.maven.api.scan.PublishedBuildScan;
import com.torronix.develocity.agent.maven.scan.extension.internal.api.DefaultBuildScanApi;
import com.torronix.develocity.agent.maven.scan.extension.internal.callbacks.UserCallbacks;
import com.torronix.enterprise.agent.accesskey.AccessKeyRegistry;
import com.torronix.enterprise.java.time.Clock;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.enterprise.version.buildagent.BuildTool;
import com.torronix.enterprise.version.known.KnownVersions;
import com.torronix.idea.comm.handshake.BuildInfo;
import com.torronix.idea.events.BuildScanPublishedEvent_1_0;
import com.torronix.idea.events.DevelocityIdeaPluginEventConsumer;
import com.torronix.maven.common.accesskey.AccessKeyRegistryProvider;
import com.torronix.maven.common.build.invocation.BuildInvocationId;
import com.torronix.maven.common.configuration.ConfigurationAware;
import com.torronix.maven.common.configuration.ConfigurationChangeNotifier;
import com.torronix.maven.common.configuration.ConfigurationInitializer;
import com.torronix.maven.common.configuration.ExtensionConfiguration;
import com.torronix.maven.common.configuration.ProjectXmlConfigurationReader;
import com.torronix.maven.common.configuration.SystemProperty;
import com.torronix.maven.common.inject.AbstractExtensionModule;
import com.torronix.maven.common.inject.ExtensionScoped;
import com.torronix.maven.common.listener.MavenExecutionListener;
import com.torronix.maven.common.session.SessionListener;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Suppliers;
import com.torronix.maven.internal.OutputInitializationListener;
import com.torronix.maven.internal.WorkspaceDirectoryPomLocator;
import com.torronix.maven.mojo.MvnAccessKeyProvisioner;
import com.torronix.maven.scan.extension.internal.DefaultMvnAccessKeyProvisioner;
import com.torronix.maven.scan.extension.internal.DisabledMavenBuildScanLifecycle;
import com.torronix.maven.scan.extension.internal.LoggingFeedbackReporter;
import com.torronix.maven.scan.extension.internal.MavenBuildScanExtension;
import com.torronix.maven.scan.extension.internal.MavenBuildScanLifecycle;
import com.torronix.maven.scan.extension.internal.MavenRuntime;
import com.torronix.maven.scan.extension.internal.WrappedMojoExecutionListener;
import com.torronix.maven.scan.extension.internal.adapter.LegacyPluginAdapter;
import com.torronix.maven.scan.extension.internal.adapter.MavenHttpClientFactory;
import com.torronix.maven.scan.extension.internal.adapter.ModernPluginAdapter;
import com.torronix.maven.scan.extension.internal.adapter.PluginAdapter;
import com.torronix.maven.scan.extension.internal.barrier.DefaultExtensionCloseBarrier;
import com.torronix.maven.scan.extension.internal.barrier.ExtensionCloseBarrier;
import com.torronix.maven.scan.extension.internal.capture.build.BuildEnvironmentCapturer;
import com.torronix.maven.scan.extension.internal.capture.context.DefaultEventListenerContext;
import com.torronix.maven.scan.extension.internal.capture.context.EventListenerContext;
import com.torronix.maven.scan.extension.internal.capture.dependencies.graph.VerboseDependencyResolutionResultDecorator;
import com.torronix.maven.scan.extension.internal.capture.dependencies.journal.DependencyResolutionFileJournalCapturer;
import com.torronix.maven.scan.extension.internal.capture.dump.DumpDirectory;
import com.torronix.maven.scan.extension.internal.capture.invocation.options.InvocationOptions;
import com.torronix.maven.scan.extension.internal.capture.operation.BuildOperationNotificationBridge;
import com.torronix.maven.scan.extension.internal.capture.operation.BuildOperationNotificationListenerRegistrar;
import com.torronix.maven.scan.extension.internal.capture.operation.DefaultBuildOperationNotificationListenerRegistrar;
import com.torronix.maven.scan.extension.internal.capture.products.LocalBuildCacheProductCapturer;
import com.torronix.maven.scan.extension.internal.capture.products.PtsProductCapturer;
import com.torronix.maven.scan.extension.internal.capture.products.RemoteBuildCacheProductCapturer;
import com.torronix.maven.scan.extension.internal.capture.products.TdProductCapturer;
import com.torronix.maven.scan.extension.internal.capture.project.DevelocityProjectExecutionListener;
import com.torronix.maven.scan.extension.internal.capture.test.TestCapturer;
import com.torronix.maven.scan.extension.internal.capture.upload.BuildScanUploadSettingsCapturer;
import com.torronix.maven.scan.extension.internal.capture.workspace.WorkspaceIdFactory;
import com.torronix.maven.scan.extension.internal.config.ConfigurationFactory;
import com.torronix.maven.scan.extension.internal.config.DefaultConfigurationFactory;
import com.torronix.maven.scan.extension.internal.connectivity.ConnectivityChecker;
import com.torronix.maven.scan.extension.internal.ide.IdeConnectionResult;
import com.torronix.maven.scan.extension.internal.ide.IdeConnectionSettings;
import com.torronix.maven.scan.extension.internal.ide.IdeConnector;
import com.torronix.maven.scan.extension.internal.ide.IdeEventConsumers;
import com.torronix.maven.scan.extension.internal.lifecycle.BuildLifecycleListener;
import com.torronix.maven.scan.extension.internal.logging.MavenLoggingController;
import com.torronix.maven.scan.extension.internal.storage.DataDirectory;
import com.torronix.maven.scan.extension.internal.storage.DefaultDataDirectory;
import com.torronix.scan.agent.serialization.scan.events.EventTypeResolver;
import com.torronix.scan.agent.serialization.scan.events.MvnEventType;
import com.torronix.scan.eventmodel.maven.MvnResourceUsage_2_0;
import com.torronix.scan.eventmodel.maven.MvnUserLink_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserNamedValue_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserTag_1_0;
import com.torronix.scan.plugin.internal.capture.env.EnvironmentVariables;
import com.torronix.scan.plugin.internal.capture.userdata.DefaultUserDataExclusionTracker;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturers;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataExclusionTracker;
import com.torronix.scan.plugin.internal.dump.DefaultDumpController;
import com.torronix.scan.plugin.internal.dump.DumpController;
import com.torronix.scan.plugin.internal.event.BuildScanSpoolingEventSink;
import com.torronix.scan.plugin.internal.event.CompositeEventSink;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.IdeaPluginEventSink;
import com.torronix.scan.plugin.internal.event.clock.DefaultEventClock;
import com.torronix.scan.plugin.internal.event.clock.EventClock;
import com.torronix.scan.plugin.internal.event.clock.Timestamp;
import com.torronix.scan.plugin.internal.event.spool.DeferringEventStreamSpooler;
import com.torronix.scan.plugin.internal.event.spool.EventStreamSpooler;
import com.torronix.scan.plugin.internal.event.store.EventStore;
import com.torronix.scan.plugin.internal.event.store.FileEventStore;
import com.torronix.scan.plugin.internal.logging.DeferredLoggingController;
import com.torronix.scan.plugin.internal.logging.FeedbackReporter;
import com.torronix.scan.plugin.internal.logging.LoggingController;
import com.torronix.scan.plugin.internal.logging.SilentLoggingController;
import com.torronix.scan.plugin.internal.publish.DefaultPublishFailureReporter;
import com.torronix.scan.plugin.internal.publish.PublishController;
import com.torronix.scan.plugin.internal.publish.PublishControllers;
import com.torronix.scan.plugin.internal.publish.PublishFailureReporter;
import com.torronix.scan.plugin.internal.publish.PublishedBuildScanResult;
import com.torronix.scan.plugin.internal.resourceusage.ResourceUsageAggregator;
import com.torronix.scan.plugin.internal.resourceusage.ResourceUsageAggregators;
import com.torronix.scan.plugin.internal.server.capability.model.ServerCapability;
import com.torronix.scan.plugin.internal.server.execution.BackgroundExecController;
import com.torronix.scan.plugin.internal.server.execution.DefaultBackgroundExecController;
import com.torronix.scan.plugin.internal.server.http.DefaultHttpClientFactory;
import com.torronix.scan.plugin.internal.server.http.HttpClientFactory;
import com.torronix.scan.plugin.internal.stacktrace.StacktraceSanitizer;
import com.torronix.scan.plugin.internal.userdata.UserDataClient;
import com.torronix.scan.plugin.internal.userdata.UserDataUploadTask;
import com.torronix.scan.plugin.internal.userdata.UserDataUploader;
import com.torronix.scan.plugin.internal.userdata.products.CapturedProducts;
import com.torronix.scan.plugin.internal.userdata.products.CiFeatureDetector;
import com.torronix.scan.plugin.internal.userdata.products.CiProductCapturer;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.maven.execution.MojoExecutionListener;
import org.apache.maven.execution.ProjectExecutionListener;
import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.project.ProjectBuilder;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.logging.Logger;
import org.eclipse.aether.spi.connector.layout.RepositoryLayoutProvider;

/**
 * Extends AbstractExtensionModule and uses its registerSingleton and addSetBinding helpers
 * alongside Guice's bind() in configure(). The nested types have private constructors, so only
 * code in this class can create them.
 */
public class BuildScanExtensionModule extends AbstractExtensionModule {

  /**
   * Guice collects every binding before it builds any instance, so the order of these calls does
   * not matter. The two version checks read different sources: the HTTP client choice reads
   * MavenRuntime while the module is configured, while providePluginAdapter reads the injected
   * BuildAgentToolVersion.
   */
  @Override
  protected void configure() {
    // Providers look up per-invocation values through this context, such as InvocationOptions in
    // provideLoggingController and DumpDirectory in provideDumpController.
    bind(EventListenerContext.class).to(DefaultEventListenerContext.class);
    // TestCapturer joins the MavenExecutionListener set and is also injected directly into
    // provideMavenScanExtension.
    addSetBinding(MavenExecutionListener.class, TestCapturer.class);
    // The registrar bound on the next line is one of the dependencies passed to
    // MavenBuildScanExtension.
    registerSingleton(BuildOperationNotificationBridge.class);
    bind(BuildOperationNotificationListenerRegistrar.class).to(DefaultBuildOperationNotificationListenerRegistrar.class);
    registerSingleton(SessionListener.class);

    // MvnBuildScanExtension has no import, so it lives in this package.
    registerSingleton(MvnBuildScanExtension.class);
    bind(VerboseDependencyResolutionResultDecorator.class);
    // WrappedMojoExecutionListener joins the MojoExecutionListener set.
    addSetBinding(MojoExecutionListener.class, WrappedMojoExecutionListener.class);
    // The provider registered here backs provideAgentSettings, and it is also injected directly
    // into the publish, user data and lifecycle providers.
    registerSingleton(AccessKeyRegistryProvider.class);

    // Lookups of the MvnAccessKeyProvisioner interface get DefaultMvnAccessKeyProvisioner, while
    // provideMavenScanExtension asks for the concrete class directly.
    bind(MvnAccessKeyProvisioner.class).to(DefaultMvnAccessKeyProvisioner.class);

    // The close barrier is scoped by ExtensionScoped. provideWorker attaches the worker's close
    // hooks to it, and the barrier itself is also handed to MavenBuildScanExtension.
    bind(ExtensionCloseBarrier.class).to(DefaultExtensionCloseBarrier.class).in(ExtensionScoped.class);

    // EventStreamSpooler is linked to this key, so both keys resolve through this one scoped
    // binding. provideDataDirectory injects the concrete DeferringEventStreamSpooler, while
    // provideEventStreamSpooler and the lifecycle use the interface.
    bind(DeferringEventStreamSpooler.class).in(ExtensionScoped.class);
    bind(EventStreamSpooler.class).to(DeferringEventStreamSpooler.class);

    // DataDirectory is registered as ConfigurationAware, and provideDataDirectory below supplies
    // the DataDirectory key.
    addSetBinding(ConfigurationAware.class, DataDirectory.class);
    // ConfigurationFactory is linked to DefaultConfigurationFactory, whose registration on the
    // next line sets the scope. The interface and the concrete class therefore resolve through the
    // same binding.
    bind(ConfigurationFactory.class).to(DefaultConfigurationFactory.class);
    registerSingleton(DefaultConfigurationFactory.class);

    registerSingleton(ConfigurationChangeNotifier.class);

    registerSingleton(BuildLifecycleListener.class);

    registerSingleton(BuildEnvironmentCapturer.class);
    registerSingleton(OutputInitializationListener.class);
    registerSingleton(ConfigurationInitializer.class);
    // Dependency Resolution Journals
    registerSingleton(DependencyResolutionFileJournalCapturer.class);
    // The journal capturer is registered both as a singleton and in the ConfigurationAware set,
    // and both registrations use the same class key.
    addSetBinding(ConfigurationAware.class, DependencyResolutionFileJournalCapturer.class);

    addSetBinding(ProjectExecutionListener.class, DevelocityProjectExecutionListener.class);
      // MavenRuntime.version() is evaluated while the module is configured, so the HTTP client
      // implementation is fixed before any instance exists. Maven at or above
      // KnownVersions.EXTENDED_API gets MavenHttpClientFactory, and older versions get
      // DefaultHttpClientFactory.
      if (MavenRuntime.version().isAtLeast(KnownVersions.EXTENDED_API)) {
        bind(HttpClientFactory.class).to(MavenHttpClientFactory.class);
      } else {
        bind(HttpClientFactory.class).to(DefaultHttpClientFactory.class);
      }

    // The detector is created eagerly from the process environment while the module is configured,
    // and that single instance is bound. Environment changes made after this point are not seen by
    // it.
    bind(CiFeatureDetector.class).toInstance(CiFeatureDetector.create(EnvironmentVariables.system()));
  }

  /**
   * This provider has no scope, so Guice calls it for every injection of CapturedProducts. Each
   * call wraps a new CI capturer around the shared detector and bundles it with the four injected
   * product capturers.
   */
  @Provides
  static CapturedProducts provideCapturedProducts(CiFeatureDetector ciFeatureDetector, PtsProductCapturer ptsProductCapturer, TdProductCapturer tdProductCapturer,
                                                  LocalBuildCacheProductCapturer localBuildCacheProductCapturer, RemoteBuildCacheProductCapturer remoteBuildCacheProductCapturer) {
    return CapturedProducts.create(CiProductCapturer.create(ciFeatureDetector), ptsProductCapturer, tdProductCapturer, localBuildCacheProductCapturer, remoteBuildCacheProductCapturer);
  }

  /**
   * Returns the registry currently held by AccessKeyRegistryProvider. Because the provider has no
   * scope, each injection asks again and gets whatever registry is held at that moment.
   */
  @Provides
  static AccessKeyRegistry provideAgentSettings(AccessKeyRegistryProvider provider) {
    return provider.getAccessKeyRegistry();
  }

  @Provides
  @ExtensionScoped
  static DataDirectory provideDataDirectory(BuildAgentToolVersion buildAgentToolVersion, DeferringEventStreamSpooler deferringEventStreamSpooler, LoggingController loggingController, ConfigurationFactory configurationFactory) {
    // The data directory is constructed with the deferring spooler, the logging controller and the
    // configuration factory.
    return new DefaultDataDirectory(buildAgentToolVersion, deferringEventStreamSpooler, loggingController, configurationFactory);
  }

  @Provides
  @ExtensionScoped
  static Worker provideWorker(ExtensionCloseBarrier extensionCloseBarrier) {
    // The method reference binds this particular barrier immediately, so every close listener the
    // worker registers is attached to the extension close barrier.
    return new DefaultWorker(extensionCloseBarrier::addCloseListener);
  }

  /**
   * Returns a DeferredLoggingController whose real implementation comes from a memoized supplier.
   * The choice is therefore made at most once and reused afterwards, and that includes the
   * fallback case.
   */
  @Provides
  @ExtensionScoped
  static LoggingController provideLoggingController(Logger logger, EventListenerContext eventListenerContext) {
    return new DeferredLoggingController(Suppliers.memoize(() -> {
      try {
        // Any IllegalStateException thrown while reading these options or building the controller
        // is handled by the fallback below.
        InvocationOptions capturePolicy = eventListenerContext.get(InvocationOptions.class);
        // Quiet mode selects SilentLoggingController, and in that case the colour setting is never
        // consulted.
        if (capturePolicy.quiet) {
          return new SilentLoggingController();
        }
        // A colorOutput of false gives disableColors true, and a colorOutput of true gives false.
        final boolean disableColors = !capturePolicy.colorOutput;
        return new MavenLoggingController(logger, disableColors);
      } catch (IllegalStateException e) {
        // The fallback controller has colours disabled and reports the failure through itself, so
        // the error message is still printed even though choosing a controller failed.
        final LoggingController fallbackController = new MavenLoggingController(logger, true);
        fallbackController.error("Error building the logging controller: " + e.getMessage());
        return fallbackController;
      }
    }));
  }

  @Provides
  @ExtensionScoped
  static BuildInfo provideBuildInfo(BuildAgentToolVersion buildAgentToolVersion) {
    // BuildInfo is passed to IdeEventConsumers.create when an IDE is connected. requireNonNull
    // makes provisioning fail with a NullPointerException if either the agent version or the tool
    // version is null.
    return new BuildInfo(
        BuildTool.MAVEN,
        "develocity-maven-extension",
        Objects.requireNonNull(buildAgentToolVersion.agentVersion),
        Objects.requireNonNull(buildAgentToolVersion.toolVersion)
    );
  }

  @Provides
  @ExtensionScoped
  static BuildScanSpoolingEventSink provideEventStreamSpooler(EventStreamSpooler eventStreamSpooler) {
    // The sink resolves each event's type from its data class through
    // MvnEventType.fromEventDataClass before it hands the event to the spooler.
    EventTypeResolver resolver = MvnEventType::fromEventDataClass;
    return new BuildScanSpoolingEventSink(eventStreamSpooler, resolver);
  }

  @Provides
  @ExtensionScoped
  static IdeConnectionResult provideCaptureResult(LoggingController loggingController) {
    // Connection settings are read from the process environment. The connected flag of the result
    // then decides, in provideEventSinkAndConsumer, whether events also go to the IDE.
    return IdeConnector.connect(IdeConnectionSettings.fromEnvironment(EnvironmentVariables.system()), loggingController);
  }

  /**
   * Builds the sink and the IDE consumer together from one connection result, so provideEventSink
   * and provideIdeaPluginEventConsumer cannot disagree about whether the IDE is connected.
   */
  @Provides
  @ExtensionScoped
  static EventSinkAndConsumer provideEventSinkAndConsumer(LoggingController loggingController, BuildInfo buildInfo, BuildScanSpoolingEventSink buildScanSpoolingEventSink, IdeConnectionResult result) {
    EventTypeResolver resolver = MvnEventType::fromEventDataClass;
    // When connected, events go to both the spooling sink and the IDE sink. When not connected,
    // events are only spooled, and a NO_OP consumer gives later accept calls, such as the publish
    // notification, an object to call.
    return result.connected
      ? createEventSinkAndConsumer(result, buildInfo, loggingController, buildScanSpoolingEventSink, resolver)
      : createSpoolingOnlyEventSink(buildScanSpoolingEventSink);
  }

  private static EventSinkAndConsumer createEventSinkAndConsumer(IdeConnectionResult result, BuildInfo buildInfo, LoggingController loggingController, BuildScanSpoolingEventSink buildScanSpoolingEventSink, EventTypeResolver vetResolver) {
    // The consumer is created first because the IDE sink and the returned pair must hold this same
    // instance.
    DevelocityIdeaPluginEventConsumer ideaEventConsumer = IdeEventConsumers.create(result, buildInfo, loggingController);
    // The composite receives the spooling sink first and the IDE sink second.
    CompositeEventSink spoolingSink = new CompositeEventSink(
      buildScanSpoolingEventSink,
      new IdeaPluginEventSink(vetResolver, ideaEventConsumer, loggingController)
    );
    return new EventSinkAndConsumer(spoolingSink, ideaEventConsumer);
  }

  private static EventSinkAndConsumer createSpoolingOnlyEventSink(BuildScanSpoolingEventSink buildScanSpoolingEventSink) {
    // DevelocityIdeaPluginEventConsumer.NO_OP fills the consumer slot, so injections of the
    // consumer still receive a non-null object.
    return new EventSinkAndConsumer(buildScanSpoolingEventSink, DevelocityIdeaPluginEventConsumer.NO_OP);
  }

  @Provides
  @ExtensionScoped
  static EventSink provideEventSink(EventSinkAndConsumer eventSinkAndConsumer) {
    // Returns the sink half of the shared pair built by provideEventSinkAndConsumer.
    return eventSinkAndConsumer.eventSink;
  }

  @Provides
  @ExtensionScoped
  static DevelocityIdeaPluginEventConsumer provideIdeaPluginEventConsumer(EventSinkAndConsumer eventSinkAndConsumer) {
    // Returns the consumer half of the same pair, which matches the sink returned by
    // provideEventSink.
    return eventSinkAndConsumer.ideaPluginEventConsumer;
  }

  @Provides
  @ExtensionScoped
  static FeedbackReporter provideFeedbackReporter(LoggingController loggingController) {
    // Feedback is written through the logging controller, so it follows the quiet or colour choice
    // made there.
    return new LoggingFeedbackReporter(loggingController);
  }

  @Provides
  @ExtensionScoped
  static UserDataExclusionTracker provideUserDataExclusionTracker(FeedbackReporter feedbackReporter) {
    // The tracker reports exclusions through the feedback reporter in PREFIX_EACH mode.
    return new DefaultUserDataExclusionTracker(feedbackReporter, UserDataExclusionTracker.ReportingMode.PREFIX_EACH);
  }

  @Provides
  @ExtensionScoped
  static UserDataCapturer provideUserDataCapturer(EventSink eventSink, UserDataExclusionTracker userDataExclusionTracker) {
    // Maps each kind of user data to its Maven event before it is emitted through the EventSink. A
    // tag's value becomes MvnUserTag_1_0, a named value's name and value become
    // MvnUserNamedValue_1_0, and a link's label and URL become MvnUserLink_1_0.
    return UserDataCapturers.create(eventSink, userDataExclusionTracker,
      tag -> new MvnUserTag_1_0(tag.value),
      namedValue -> new MvnUserNamedValue_1_0(namedValue.name, namedValue.value),
      link -> new MvnUserLink_1_0(link.label, link.url));
  }

  @Provides
  @ExtensionScoped
  static EventClock provideEventClock(Clock clock) {
    // Event times come from the injected Clock, which the build start timestamp and resource usage
    // sampling both read through this EventClock.
    return new DefaultEventClock(clock);
  }

  @Provides
  @ExtensionScoped
  static UserCallbacks provideUserCallbacks(FeedbackReporter feedbackReporter) {
    return new UserCallbacks(feedbackReporter);
  }

  @Provides
  @ExtensionScoped
  static BackgroundExecController provideBackgroundExecController() {
    return new DefaultBackgroundExecController();
  }

  @Provides
  @ExtensionScoped
  static DefaultBuildScanApi provideBuildScanApi(Worker worker,
                                                 UserDataCapturer userDataCapturer,
                                                 LoggingController loggingController,
                                                 EventClock eventClock,
                                                 UserCallbacks userCallbacks,
                                                 FeedbackReporter feedbackReporter,
                                                 ExtensionConfiguration configuration,
                                                 BackgroundExecController backgroundExecController) {
    // User data calls made through the API are wrapped with onWorker, so they go through the
    // worker instead of reaching the capturer directly. configuration.getBuildScan() is read once,
    // when this API is created.
    return new DefaultBuildScanApi(backgroundExecController,
      UserDataCapturers.onWorker(worker, userDataCapturer),
      loggingController, eventClock,
      worker, userCallbacks, configuration.getBuildScan(), feedbackReporter);
  }

  @Provides
  @ExtensionScoped
  static BuildStartTimestamp provideBuildStartTimestamp(EventClock eventClock) {
    // Records the clock's current time at the moment this is first provisioned, not when Maven
    // started. Code that injects Provider<BuildStartTimestamp> fixes the value when it first calls
    // get().
    return new BuildStartTimestamp(eventClock.now());
  }

  @Provides
  @ExtensionScoped
  static ResourceUsageAggregator<MvnResourceUsage_2_0> provideResourceUsageAggregator(EventClock eventClock,
                                                                                      EventSink eventSink,
                                                                                      FeedbackReporter feedbackReporter,
                                                                                      LoggingController loggingController,
                                                                                      Provider<BuildStartTimestamp> startTimestamp,
                                                                                      UserDataCapturer userDataCapturer,
                                                                                      ConfigurationFactory configurationFactory,
                                                                                      DevelocityIdeaPluginEventConsumer develocityIdeaPluginEventConsumer) {
    // startTimestamp.get() runs here, so if nothing has asked for the build start timestamp yet,
    // it is taken when the aggregator is created. The last argument is true only when the resource
    // usage system property is set to exactly "false"; values such as "FALSE" or "no", or an empty
    // value, give false. The containsKey check keeps equals from being called on the null that
    // getProperty returns for an absent property.
    ResourceUsageAggregator<MvnResourceUsage_2_0> aggregator = ResourceUsageAggregators.create(
      eventClock,
      eventSink,
      feedbackReporter,
      loggingController,
      startTimestamp.get().timestamp,
      userDataCapturer,
      develocityIdeaPluginEventConsumer,
      System.getProperties().containsKey(SystemProperty.RESOURCE_USAGE.propertyName()) && System.getProperty(SystemProperty.RESOURCE_USAGE.propertyName()).equals("false")
    );
    // On each configuration change, the listener sets the aggregator's enabled state from the
    // factory's current capture settings. It reads getConfiguration() rather than the
    // configuration argument it is passed.
    configurationFactory.addListener((ConfigurationChangeNotifier.Listener) configuration -> aggregator.setEnabled(configurationFactory.getConfiguration().getCapture().isResourceUsage()));
    return aggregator;
  }

  /**
   * Guice resolves every parameter that is not wrapped in Provider before this body runs, so those
   * dependencies are constructed even when the extension is disabled. Parameters wrapped in
   * Provider are only created if MavenBuildScanExtension later calls get().
   */
  @Provides
  @ExtensionScoped
  static MavenBuildScanLifecycle provideMavenScanExtension(Provider<BuildInvocationId> buildInvocationIdProvider,
                                                           Provider<WorkspaceIdFactory> workspaceIdFactoryProvider,
                                                           Provider<MavenPluginManager> mavenPluginManager,
                                                           ConnectivityChecker gradleEnterpriseConnectivityChecker,
                                                           TestCapturer testCapturer,
                                                           BuildScanUploadSettingsCapturer buildScanUploadSettingsCapturer,
                                                           AccessKeyRegistryProvider accessKeyRegistryProvider,
                                                           EventClock eventClock,
                                                           DefaultMvnAccessKeyProvisioner accessKeyProvisioner,
                                                           EventListenerContext eventListenerContext,
                                                           VerboseDependencyResolutionResultDecorator verboseDependencyResolutionResultDecorator,
                                                           Provider<ProjectBuilder> projectBuilder,
                                                           WorkspaceDirectoryPomLocator workspaceDirectoryPomLocator,
                                                           BuildOperationNotificationListenerRegistrar buildOperationNotificationListenerRegistrar,
                                                           RepositoryLayoutProvider repositoryLayoutProvider,
                                                           ExtensionCloseBarrier extensionCloseBarrier,
                                                           Worker worker,
                                                           LoggingController loggingController,
                                                           EventStreamSpooler eventStreamSpooler,
                                                           BuildAgentToolVersion buildAgentToolVersion,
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
                                                           Provider<ResourceUsageAggregator<MvnResourceUsage_2_0>> resourcesAggregatorProvider,
                                                           OutputInitializationListener outputInitializationListener,
                                                           PluginAdapter pluginAdapter,
                                                           DevelocityIdeaPluginEventConsumer develocityIdeaPluginEventConsumer,
                                                           DependencyResolutionFileJournalCapturer dependencyResolutionFileJournalCapturer) {
    // SystemProperty.EXTENSION_DISABLED is read at provision time. When it is true, the disabled
    // lifecycle is returned and none of the injected dependencies are passed on.
    return SystemProperty.EXTENSION_DISABLED.isTrue()
      ? new DisabledMavenBuildScanLifecycle()
      : new MavenBuildScanExtension(buildAgentToolVersion, buildInvocationIdProvider, workspaceIdFactoryProvider, loggingController, mavenPluginManager, gradleEnterpriseConnectivityChecker, accessKeyRegistryProvider, eventClock, testCapturer, buildScanUploadSettingsCapturer,
      accessKeyProvisioner, eventListenerContext, verboseDependencyResolutionResultDecorator, projectBuilder, workspaceDirectoryPomLocator, buildOperationNotificationListenerRegistrar, repositoryLayoutProvider,
      extensionCloseBarrier, worker, eventStreamSpooler, dataDirectory, eventSink, feedbackReporter, userDataExclusionTracker, userDataCapturer, userCallbacks, configurationFactory, plexusContainer,
      store, dumpControllerProvider, publishControllerProvider, stacktraceSanitizer, publishFailureReporterProvider, projectXmlConfigurationReader, startTimestampProvider, resourcesAggregatorProvider, outputInitializationListener, pluginAdapter, develocityIdeaPluginEventConsumer, dependencyResolutionFileJournalCapturer);
  }

  @Provides
  @ExtensionScoped
  private static EventStore provideStore(DataDirectory dataDirectory,
                                         Provider<BuildInvocationId> buildInvocationIdProvider,
                                         BuildAgentToolVersion buildAgentToolVersion,
                                         LoggingController loggingController) {
    // The data directory root is passed as a method reference, so it is read when the store asks
    // for it. The build invocation id, by contrast, is resolved immediately through get().
    return new FileEventStore(
      dataDirectory::getRoot,
      BuildTool.MAVEN,
      buildAgentToolVersion.toolVersion,
      buildInvocationIdProvider.get().asString(),
      loggingController);
  }

  @Provides
  @ExtensionScoped
  private static DumpController provideDumpController(DataDirectory dataDirectory,
                                                      LoggingController loggingController,
                                                      BuildAgentToolVersion buildAgentToolVersion,
                                                      EventListenerContext eventListenerContext) {
    // getOrCreate keeps one DumpDirectory in the listener context, and the supplier reads the data
    // directory root only when the context does not hold one yet.
    DumpDirectory dumpDirectory = eventListenerContext.getOrCreate(
      DumpDirectory.class,
      () -> new DumpDirectory(dataDirectory.getRoot())
    );
    // The dump controller writes to the directory held in that context entry.
    return new DefaultDumpController(dumpDirectory.directory, loggingController, buildAgentToolVersion);
  }

  @Provides
  @Singleton
  private static StacktraceSanitizer provideStacktraceSanitizer() {
    // The default sanitizer is shared as a Guice singleton and is injected into both the publish
    // controller and the lifecycle.
    return StacktraceSanitizer.DEFAULT;
  }

  @Provides
  @ExtensionScoped
  private static PublishFailureReporter provideFailureReporter(UserCallbacks userCallbacks) {
    // The method reference evaluates userCallbacks.publishFailed now, so the reporter is bound to
    // the publishFailed object that exists at creation. If that field were null, this line would
    // throw a NullPointerException.
    return new DefaultPublishFailureReporter(userCallbacks.publishFailed::execute);
  }

  @Provides
  @ExtensionScoped
  private static PublishController providePublishController(DataDirectory dataDirectory,
                                                            LoggingController loggingController,
                                                            AccessKeyRegistryProvider accessKeyRegistryProvider,
                                                            BuildAgentToolVersion buildAgentToolVersion,
                                                            StacktraceSanitizer stacktraceSanitizer,
                                                            PublishFailureReporter publishFailureReporter,
                                                            UserCallbacks userCallbacks,
                                                            ConfigurationFactory configurationFactory,
                                                            DevelocityIdeaPluginEventConsumer develocityIdeaPluginEventConsumer,
                                                            Clock clock) {
    // Turns a published result into an IDE event that carries the scan id and URI and is stamped
    // with the clock's current time. When no IDE is connected, the consumer is the NO_OP one.
    Consumer<PublishedBuildScanResult> ideBuildScanConsumer = publishedResult -> {
      BuildScanPublishedEvent_1_0 event =
        new BuildScanPublishedEvent_1_0(publishedResult.getBuildScanId(), publishedResult.getBuildScanUri());
      develocityIdeaPluginEventConsumer.accept(DevelocityIdeaPluginEventConsumer.TimestampedEvent.of(clock.currentTime(), event));
    };
    // The access key registry is fetched once here, at creation. The background upload flag, by
    // contrast, is a supplier that rereads the configuration every time it is called. Published
    // results go to notifyBuildScanPublished.
    return PublishControllers.create(dataDirectory.getRoot(), dataDirectory.getPublishDirectory(), accessKeyRegistryProvider.getAccessKeyRegistry(), loggingController, buildAgentToolVersion, stacktraceSanitizer,
      () -> configurationFactory.getConfiguration().isBackgroundBuildScanUpload(),
      publishFailureReporter, publishedResult -> notifyBuildScanPublished(userCallbacks, publishedResult, ideBuildScanConsumer));
  }

  /**
   * Notifies the user callback first and the IDE consumer second. If the user callback call
   * throws, the IDE consumer is not reached.
   */
  private static void notifyBuildScanPublished(UserCallbacks userCallbacks,
                                               PublishedBuildScanResult publishedResult,
                                               Consumer<PublishedBuildScanResult> ideBuildScanConsumer) {
    // This anonymous class exposes the result's id and URI through the public PublishedBuildScan
    // type by delegating to the internal result.
    PublishedBuildScan publishedBuildScan = new PublishedBuildScan() {
      @Override
      public String getBuildScanId() {
        return publishedResult.getBuildScanId();
      }

      @Override
      public URI getBuildScanUri() {
        return publishedResult.getBuildScanUri();
      }
    };
    userCallbacks.buildScanPublished.execute(publishedBuildScan);
    ideBuildScanConsumer.accept(publishedResult);
  }

  @Provides
  @Singleton
  private static PluginAdapter providePluginAdapter(BuildAgentToolVersion buildAgentToolVersion) {
    // Chooses the adapter from the injected tool version: at or above KnownVersions.EXTENDED_API
    // the modern adapter is used, and below it the legacy one. Because the provider is a
    // singleton, the choice is made once per injector.
    return buildAgentToolVersion.isToolVersionAtLeast(KnownVersions.EXTENDED_API)
      ? new ModernPluginAdapter()
      : new LegacyPluginAdapter();
  }

  @Provides
  @ExtensionScoped
  private static UserDataUploader provideUserDataUploader(Clock clock, UserDataClient userDataClient, LoggingController loggingController) {
    // The uploader sends data through the injected client and logs through the logging controller.
    return new UserDataUploader(userDataClient, loggingController);
  }

  @Provides
  @ExtensionScoped
  private static UserDataClient provideUserDataClient(LoggingController loggingController,
                                                      ConfigurationFactory configurationFactory,
                                                      AccessKeyRegistryProvider accessKeyRegistryProvider,
                                                      BuildAgentToolVersion buildAgentToolVersion) {
    // The endpoint supplier is memoized, so the server lookup for the user count capability
    // happens at most once, on first use. The access key registry is fetched through a method
    // reference whenever the client calls it, and the user agent ends with the agent version.
    return new UserDataClient(
      Suppliers.memoize(() -> {
        return configurationFactory.getServer().endpointFor(ServerCapability.USER_COUNT);
      }),
      "Develocity Maven Extension/" + buildAgentToolVersion.agentVersion,
      accessKeyRegistryProvider::getAccessKeyRegistry,
      loggingController
    );
  }

  @Provides
  @ExtensionScoped
  private static UserDataUploadTask provideUserDataUploadTask(LoggingController loggingController,
                                                              Clock clock,
                                                              UserDataClient userDataClient,
                                                              BackgroundExecController backgroundExecController) {
    // The timeout comes from a system property. An absent property gives null, "30" gives 30, and
    // a non-numeric value makes Integer.valueOf throw a NumberFormatException while this task is
    // being provided. The fixed 15 is passed as the last argument.
    return new UserDataUploadTask(
      loggingController,
      clock,
      userDataClient,
      backgroundExecController,
      Optional.ofNullable(SystemProperty.USER_DATA_UPLOAD_TIMEOUT.value()).map(Integer::valueOf).orElse(null),
      15
    );
  }

  /**
   * Wrapping the start Timestamp in its own type gives it a binding key separate from any other
   * Timestamp.
   */
  public static final class BuildStartTimestamp {
    /**
     * Set once, from the event clock, in provideBuildStartTimestamp.
     */
    public final Timestamp timestamp;

    private BuildStartTimestamp(Timestamp timestamp) {
      this.timestamp = timestamp;
    }
  }

  /**
   * Carries the event sink and the IDE consumer from a single connection decision, so the two
   * unpacking providers always return matching halves.
   */
  static final class EventSinkAndConsumer {
    /**
     * This is either the composite of the spooling and IDE sinks, or the spooling sink alone.
     */
    final EventSink eventSink;
    /**
     * This is the real IDE consumer when an IDE is connected, and NO_OP otherwise.
     */
    final DevelocityIdeaPluginEventConsumer ideaPluginEventConsumer;

    private EventSinkAndConsumer(EventSink eventSink, DevelocityIdeaPluginEventConsumer develocityIdeaPluginEventConsumer) {
      this.eventSink = eventSink;
      this.ideaPluginEventConsumer = develocityIdeaPluginEventConsumer;
    }
  }
}
