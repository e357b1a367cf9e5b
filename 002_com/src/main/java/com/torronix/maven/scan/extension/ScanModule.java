/*
 * Wires the build scan extension for Guice. configure binds the capture, access-key, close-barrier
 * and spooling types, while the @Provides methods build singletons that chain into each other. The
 * logging controller feeds the feedback reporter, which feeds the user-data exclusion tracker;
 * that tracker and the event sink over the shared spooler feed the user-data capturer. These, with
 * the worker, meet in the build scan API and the lifecycle delegate. The agent version check runs
 * twice, choosing both the data directory and the delegate, so an unsupported version gets a
 * placeholder directory and an unsupported-version spy together.
 */
package com.torronix.maven.scan.extension;

import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.torronix.enterprise.agent.accesskey.AccessKeyRegistry;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.enterprise.version.tool.ToolVersions;
import com.torronix.maven.common.build.invocation.BuildInvocationId;
import com.torronix.maven.common.configuration.ConfigurationListener;
import com.torronix.maven.common.configuration.ListenerRegistry;
import com.torronix.maven.common.configuration.MutableConfiguration;
import com.torronix.maven.common.execution.ExecutionListener;
import com.torronix.maven.common.inject.BaseModule;
import com.torronix.maven.extension.api.scan.BuildScanApi;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Suppliers;
import com.torronix.maven.mojo.MvnAccessKeyProvisioner;
import com.torronix.maven.scan.extension.internal.AccessKeyProvisioner;
import com.torronix.maven.scan.extension.internal.AccessKeyRegistryProvider;
import com.torronix.maven.scan.extension.internal.AgentVersionInfo;
import com.torronix.maven.scan.extension.internal.FullScanDelegate;
import com.torronix.maven.scan.extension.internal.ExtensionLifecycle;
import com.torronix.maven.scan.extension.internal.LoggingFeedbackReporter;
import com.torronix.maven.scan.extension.internal.MojoExecutionTracker;
import com.torronix.maven.scan.extension.internal.NoOpScanDelegate;
import com.torronix.maven.scan.extension.internal.UnsupportedVersionEventSpy;
import com.torronix.maven.scan.extension.internal.api.BuildScanApiImpl;
import com.torronix.maven.scan.extension.internal.callbacks.UserCallbacks;
import com.torronix.maven.scan.extension.internal.capture.context.ListenerContext;
import com.torronix.maven.scan.extension.internal.capture.dependencies.graph.VerboseDependencyResolutionResultDecorator;
import com.torronix.maven.scan.extension.internal.capture.operations.BuildOperationListenerRegistrar;
import com.torronix.maven.scan.extension.internal.capture.operations.BuildOperationNotifier;
import com.torronix.maven.scan.extension.internal.capture.operations.DefaultBuildOperationListenerRegistrar;
import com.torronix.maven.scan.extension.internal.capture.settings.building.SettingsBuildingRequestData;
import com.torronix.maven.scan.extension.internal.capture.tests.TestCapturer;
import com.torronix.maven.scan.extension.internal.capture.upload.BuildScanUploadSettingsCapturer;
import com.torronix.maven.scan.extension.internal.capture.userdata.ReportingUserDataExclusionTracker;
import com.torronix.maven.scan.extension.internal.capture.workspace.WorkspaceIdFactory;
import com.torronix.maven.scan.extension.internal.connectivity.GradleEnterpriseConnectivityChecker;
import com.torronix.maven.scan.extension.internal.logging.MavenLoggingController;
import com.torronix.maven.scan.extension.internal.config.BuildScanSettings;
import com.torronix.maven.scan.extension.internal.shutdown.DefaultExtensionCloseBarrier;
import com.torronix.maven.scan.extension.internal.shutdown.ExtensionCloseBarrier;
import com.torronix.maven.scan.extension.internal.storage.DataDirectory;
import com.torronix.maven.scan.extension.internal.storage.DefaultDataDirectory;
import com.torronix.scan.agent.serialization.scan.eventtype.MavenEventType;
import com.torronix.scan.eventmodel.maven.MvnUserLink_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserNamedValue_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserTag_1_0;
import com.torronix.scan.plugin.internal.api.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.api.userdata.UserDataCapturers;
import com.torronix.scan.plugin.internal.api.userdata.UserDataExclusionTracker;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.SpoolingEventSink;
import com.torronix.scan.plugin.internal.event.clock.Clock;
import com.torronix.scan.plugin.internal.event.clock.DefaultEventClock;
import com.torronix.scan.plugin.internal.event.clock.EventClock;
import com.torronix.scan.plugin.internal.event.spool.DeferringEventStreamSpooler;
import com.torronix.scan.plugin.internal.event.spool.EventStreamSpooler;
import com.torronix.scan.plugin.internal.logging.DeferredLoggingController;
import com.torronix.scan.plugin.internal.logging.FeedbackReporter;
import com.torronix.scan.plugin.internal.logging.LoggingController;
import com.torronix.scan.plugin.internal.logging.QuietLoggingController;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;
import com.torronix.scan.plugin.internal.state.buildscan.BuildScanState;
import com.torronix.scan.plugin.internal.worker.DefaultWorker;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Supplier;

import javax.inject.Provider;

import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MojoExecutionListener;
import org.apache.maven.model.building.ModelProcessor;
import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.project.ProjectBuilder;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.codehaus.plexus.logging.Logger;
import org.eclipse.aether.spi.connector.layout.RepositoryLayoutProvider;

/**
 * Guice wiring of the build scan extension.
 */
public class ScanModule extends BaseModule {

    @Override
    protected void configure() {
        register(ExecutionListener.class, TestCapturer.class);
        register(BuildOperationNotifier.class);
        // Registrar requests resolve to DefaultBuildOperationListenerRegistrar; no scope is set
        // here, so Guice creates one per injection unless the class declares a scope.
        bind(BuildOperationListenerRegistrar.class).to(DefaultBuildOperationListenerRegistrar.class);
        register(MvnBuildScanExtension.class);
        bind(VerboseDependencyResolutionResultDecorator.class);
        register(MojoExecutionListener.class, MojoExecutionTracker.class);
        register(AccessKeyRegistryProvider.class);
        // Registry requests go through AccessKeyRegistryProvider, so Guice calls that provider's
        // get for each injection unless the provider scopes its result.
        bind(AccessKeyRegistry.class).toProvider(AccessKeyRegistryProvider.class);
        // Requests for MvnAccessKeyProvisioner get the AccessKeyProvisioner implementation, the
        // same type provideScanDelegate takes directly.
        bind(MvnAccessKeyProvisioner.class).to(AccessKeyProvisioner.class);
        // Eager singleton: Guice builds the barrier when the injector is created rather than on
        // first use, so it exists before the worker registers with it.
        bind(ExtensionCloseBarrier.class)
            .to(DefaultExtensionCloseBarrier.class)
            .asEagerSingleton();
        // The concrete spooler is a singleton and the interface is linked to it.
        // provideDataDirectory asks for DeferringEventStreamSpooler, while provideEventSink and
        // provideScanDelegate ask for EventStreamSpooler, and all three share one instance.
        bind(DeferringEventStreamSpooler.class).in(Scopes.SINGLETON);
        bind(EventStreamSpooler.class).to(DeferringEventStreamSpooler.class);
        register(ConfigurationListener.class, DataDirectory.class);
        register(BuildScanSettings.class);
        register(ListenerRegistry.class);
    }

    @Provides
    @Singleton
    static DataDirectory provideDataDirectory(BuildAgentToolVersion gradleEnterpriseMavenExtensionVersion, DeferringEventStreamSpooler eventStreamSpooler, LoggingController loggingController, BuildScanSettings configurationFactory) {
        // A supported version gets a real DefaultDataDirectory. Otherwise the placeholder's
        // directory getters throw UnsupportedOperationException and setStorageDirectory ignores
        // its supplier. The same version check makes provideScanDelegate choose
        // UnsupportedVersionEventSpy, so the full delegate never receives the placeholder.
        return isAgentVersionSupported(gradleEnterpriseMavenExtensionVersion)
            ? new DefaultDataDirectory(gradleEnterpriseMavenExtensionVersion, eventStreamSpooler, loggingController, configurationFactory)
            : new DataDirectory() {
                @Override
                public File getRootDir() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public File getSpoolDir() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public File getTmpDir() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setStorageDirectory(Supplier<Path> storageDirectorySupplier) {
                }
            };
    }

    @Provides
    @Singleton
    static Worker provideWorker(ExtensionCloseBarrier extensionCloseBarrier) {
        // The worker is given the close barrier's register method as its callback, so whatever it
        // registers is held by the same singleton barrier the lifecycle delegate receives.
        return new DefaultWorker(extensionCloseBarrier::register);
    }

    @Provides
    @Singleton
    static LoggingController provideLoggingController(Logger logger, ListenerContext eventListenerContext) {
        // The choice of controller is deferred and memoized. The supplier runs at most once, when
        // the deferred controller first calls it, and reads the settings-building data from the
        // listener context at that point. Quiet mode picks the silent controller; otherwise errors
        // stay enabled unless suppressed, so suppressError true yields
        // MavenLoggingController(logger, false).
        return new DeferredLoggingController(Suppliers.memoize(() -> {
            try {
                SettingsBuildingRequestData settingsBuildingRequestData = eventListenerContext.require(SettingsBuildingRequestData.class);
                if (settingsBuildingRequestData.quiet) {
                    return new QuietLoggingController();
                } else {
                    boolean suppressError = settingsBuildingRequestData.suppressError;
                    return new MavenLoggingController(logger, !suppressError);
                }
            } catch (IllegalStateException e) {
                LoggingController loggingController = new MavenLoggingController(logger, true);
                loggingController.error("Error building the logging controller: " + e.getMessage());
                return loggingController;
            }
        }));
    }

    @Provides
    @Singleton
    static BuildAgentToolVersion provideBuildAgentToolVersion() {
        // Combines the version reported for this extension with the current build agent version;
        // this value drives both version checks in this module.
        return BuildAgentToolVersion.forMaven(AgentVersionInfo.getVersion(), CurrentBuildAgentVersion.get());
    }

    @Provides
    @Singleton
    static EventSink provideEventSink(EventStreamSpooler eventStreamSpooler) {
        // Events are written to the shared spooler, with each event data class mapped to its Maven
        // event type.
        return new SpoolingEventSink(eventStreamSpooler, MavenEventType::fromEventDataClass);
    }

    @Provides
    @Singleton
    static FeedbackReporter provideFeedbackReporter(LoggingController loggingController) {
        // Feedback is written through the logging controller, so it follows the quiet or
        // suppress-error choice made there.
        return new LoggingFeedbackReporter(loggingController);
    }

    @Provides
    @Singleton
    static UserDataExclusionTracker provideUserDataExclusionTracker(FeedbackReporter feedbackReporter) {
        // Exclusions of user data are reported as feedback through that reporter.
        return new ReportingUserDataExclusionTracker(feedbackReporter);
    }

    @Provides
    @Singleton
    static UserDataCapturer provideUserDataCapturer(EventSink eventSink,
                                                    UserDataExclusionTracker userDataExclusionTracker) {
        // The three converters turn user tags, named values and links into Maven event model
        // records sent to the event sink; exclusions go to the tracker.
        return UserDataCapturers.create(eventSink, userDataExclusionTracker,
            tag -> new MvnUserTag_1_0(tag.name),
            value -> new MvnUserNamedValue_1_0(value.name, value.value),
            link -> new MvnUserLink_1_0(link.label, link.url)
        );
    }

    @Provides
    @Singleton
    static EventClock provideEventClock(Clock clock) {
        // Event timestamps are derived from the injected Clock.
        return new DefaultEventClock(clock);
    }

    @Provides
    @Singleton
    static UserCallbacks provideUserCallbacks(FeedbackReporter feedbackReporter) {
        // User callbacks report through the same feedback reporter.
        return new UserCallbacks(feedbackReporter);
    }

    @Provides
    @Singleton
    static BuildScanApiImpl provideBuildScanApi(PlexusContainer container, Worker worker, UserDataCapturer userDataCapturer, LoggingController loggingController,
                                                EventClock eventClock, UserCallbacks userCallbacks, FeedbackReporter feedbackReporter,
                                                MutableConfiguration configuration) {
        // Each API gets a fresh BuildScanState and a user-data capturer wrapped with the worker.
        // Scan settings are read from the mutable configuration once, here at construction.
        BuildScanApiImpl buildScanApi = new BuildScanApiImpl(
            new BuildScanState(),
            UserDataCapturers.withWorker(worker, userDataCapturer),
            loggingController,
            eventClock,
            worker,
            userCallbacks,
            configuration.getScanSettings(),
            feedbackReporter
        );
        // Also registers the instance in the Plexus container under the BuildScanApi role with no
        // hint, so Plexus lookups of that role get this same object. The singleton scope keeps
        // this registration to a single call.
        container.addComponent(buildScanApi, BuildScanApi.class, null);
        return buildScanApi;
    }

    @Provides
    @Singleton
    static ExtensionLifecycle provideScanDelegate(PlexusContainer container,
                                                  Logger mavenLogger,
                                                  Provider<BuildInvocationId> buildInvocationIdProvider,
                                                  Provider<WorkspaceIdFactory> workspaceIdFactoryProvider,
                                                  Provider<MavenPluginManager> mavenPluginManager,
                                                  GradleEnterpriseConnectivityChecker gradleEnterpriseConnectivityChecker,
                                                  TestCapturer testCapturer,
                                                  BuildScanUploadSettingsCapturer buildScanUploadSettingsCapturer,
                                                  AccessKeyRegistryProvider accessKeyRegistryProvider,
                                                  EventClock eventClock,
                                                  AccessKeyProvisioner accessKeyProvisioner,
                                                  ListenerContext eventListenerContext,
                                                  VerboseDependencyResolutionResultDecorator verboseDependencyResolutionResultDecorator,
                                                  Provider<ProjectBuilder> projectBuilder,
                                                  ModelProcessor modelProcessor,
                                                  BuildOperationListenerRegistrar buildOperationNotificationListenerRegistrar,
                                                  RepositoryLayoutProvider repositoryLayoutProvider,
                                                  ExtensionCloseBarrier extensionCloseBarrier,
                                                  Worker worker,
                                                  LoggingController loggingController,
                                                  EventStreamSpooler eventStreamSpooler,
                                                  BuildAgentToolVersion gradleEnterpriseMavenExtensionVersion,
                                                  DataDirectory dataDirectory,
                                                  EventSink eventSink,
                                                  FeedbackReporter feedbackReporter,
                                                  UserDataExclusionTracker userDataExclusionTracker,
                                                  UserDataCapturer userDataCapturer,
                                                  UserCallbacks userCallbacks,
                                                  BuildScanSettings configurationFactory
    ) {
        // Stays false if the spy lookup fails, so a lookup error never blocks the full delegate.
        boolean alreadyCreated = false;
        try {
            // Detect another instance of this extension among the registered event spies
            alreadyCreated = container.lookupList(EventSpy.class).stream().anyMatch(spy -> spy.getClass().getName().equals(MvnBuildScanExtension.class.getName()));
        } catch (ComponentLookupException ignored) {
            // ignore
        }

        ExtensionLifecycle delegate;

        // A duplicate is checked before the disable property, so its warning appears even when
        // scanning is disabled.
        if (alreadyCreated) {
            delegate = new NoOpScanDelegate();
            mavenLogger.warn("The Gradle Enterprise Maven extension ('com.torronix:gradle-enterprise-maven-extension') was already applied. This additional instance will be ignored. Please check if extensions are declaring it as a dependency.");
        } else if (Boolean.getBoolean("gradle.scan.disabled")) {
            delegate = new NoOpScanDelegate();
        } else if (isAgentVersionSupported(gradleEnterpriseMavenExtensionVersion)) {
            delegate = new FullScanDelegate(gradleEnterpriseMavenExtensionVersion,
                buildInvocationIdProvider,
                workspaceIdFactoryProvider,
                loggingController,
                mavenPluginManager,
                gradleEnterpriseConnectivityChecker,
                accessKeyRegistryProvider,
                eventClock,
                testCapturer,
                buildScanUploadSettingsCapturer,
                accessKeyProvisioner,
                eventListenerContext,
                verboseDependencyResolutionResultDecorator,
                projectBuilder,
                modelProcessor,
                buildOperationNotificationListenerRegistrar,
                repositoryLayoutProvider,
                extensionCloseBarrier,
                worker,
                eventStreamSpooler,
                dataDirectory,
                eventSink,
                feedbackReporter,
                userDataExclusionTracker,
                userDataCapturer,
                userCallbacks,
                configurationFactory
            );
        } else {
            // Versions below the minimum get a lifecycle built from the version alone.
            delegate = new UnsupportedVersionEventSpy(gradleEnterpriseMavenExtensionVersion);
        }

        return delegate;
    }

    private static boolean isAgentVersionSupported(BuildAgentToolVersion gradleEnterpriseMavenExtensionVersion) {
        // provideDataDirectory and provideScanDelegate both call this, so the directory and
        // delegate choices agree for the same version object.
        return gradleEnterpriseMavenExtensionVersion.isToolAtLeast(ToolVersions.MINIMUM_SUPPORTED);
    }

}
