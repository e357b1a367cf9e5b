/*
 * Wires the build scan part of the extension into the injector. configure binds the Maven hooks (a
 * mojo execution hook and listener, a lifecycle participant, event spies) and some eager
 * singletons, while the provider methods build a chain of singletons: the logging controller feeds
 * the spooler, the spooler feeds the event sink, and the sink feeds the user-data capturer and
 * then the build scan API. provideDelegate decides at injection time whether the extension does
 * real work; a duplicate instance, the gradle.scan.disabled system property or an unsupported
 * agent version each closes the spooled event stream and yields an inert delegate.
 */
package com.torronix.maven.scan.extension;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.torronix.enterprise.agent.accesskey.AccessKeyRegistry;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.enterprise.version.requirements.VersionRequirements;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.inject.AbstractExtensionModule;
import com.torronix.maven.common.invocation.id.BuildInvocationId;
import com.torronix.maven.common.mojo.MojoExecutionHook;
import com.torronix.maven.common.token.EntitlementProvider;
import com.torronix.maven.extension.api.scan.BuildScanDataObfuscation;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Suppliers;
import com.torronix.maven.mojo.MvnAccessKeyProvisioner;
import com.torronix.maven.scan.extension.internal.BuildScanMojoExecutionListener;
import com.torronix.maven.scan.extension.internal.DefaultExtensionDelegate;
import com.torronix.maven.scan.extension.internal.ExtensionDelegate;
import com.torronix.maven.scan.extension.internal.GradleEnterpriseAccessKeyProvider;
import com.torronix.maven.scan.extension.internal.IncompatibleVersionExtensionDelegate;
import com.torronix.maven.scan.extension.internal.LoggingFeedbackReporter;
import com.torronix.maven.scan.extension.internal.MavenAccessKeyProvisioner;
import com.torronix.maven.scan.extension.internal.MavenBuildAgent;
import com.torronix.maven.scan.extension.internal.NoOpExtensionDelegate;
import com.torronix.maven.scan.extension.internal.api.DefaultBuildScanApi;
import com.torronix.maven.scan.extension.internal.api.LifecycleAwareBuildScanApi;
import com.torronix.maven.scan.extension.internal.api.MavenTermsOfServiceAgreement;
import com.torronix.maven.scan.extension.internal.callbacks.UserCallbacks;
import com.torronix.maven.scan.extension.internal.capture.buildoperation.BuildOperationEventSpy;
import com.torronix.maven.scan.extension.internal.capture.buildoperation.BuildOperationNotificationListenerRegistrar;
import com.torronix.maven.scan.extension.internal.capture.buildoperation.DefaultBuildOperationNotificationListenerRegistrar;
import com.torronix.maven.scan.extension.internal.capture.context.EventListenerContext;
import com.torronix.maven.scan.extension.internal.capture.dependencies.graph.VerboseDependencyResolutionResultDecorator;
import com.torronix.maven.scan.extension.internal.capture.exclusion.MavenUserDataExclusionTracker;
import com.torronix.maven.scan.extension.internal.capture.settings.request.SettingsBuildingRequestData;
import com.torronix.maven.scan.extension.internal.capture.test.TestCapturer;
import com.torronix.maven.scan.extension.internal.capture.upload.BuildScanUploadSettingsCapturer;
import com.torronix.maven.scan.extension.internal.capture.workspace.WorkspaceIdFactory;
import com.torronix.maven.scan.extension.internal.close.DefaultExtensionCloseBarrier;
import com.torronix.maven.scan.extension.internal.close.ExtensionCloseBarrier;
import com.torronix.maven.scan.extension.internal.logging.MavenLoggingController;
import com.torronix.maven.scan.extension.internal.storage.DataDirectory;
import com.torronix.scan.agent.serialization.scan.serializer.EventSerializers;
import com.torronix.scan.eventmodel.maven.MvnUserLink_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserNamedValue_1_0;
import com.torronix.scan.eventmodel.maven.MvnUserTag_1_0;
import com.torronix.scan.plugin.internal.Exceptions;
import com.torronix.scan.plugin.internal.buildscan.obfuscation.Obfuscators;
import com.torronix.scan.plugin.internal.buildscan.server.BuildScanServer;
import com.torronix.scan.plugin.internal.buildscan.state.BuildScanState;
import com.torronix.scan.plugin.internal.data.user.UserData;
import com.torronix.scan.plugin.internal.data.user.UserDataCapturer;
import com.torronix.scan.plugin.internal.data.user.UserDataExclusionTracker;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.SerializedEventStream;
import com.torronix.scan.plugin.internal.events.SpoolingEventSink;
import com.torronix.scan.plugin.internal.events.clock.Clock;
import com.torronix.scan.plugin.internal.events.clock.DefaultEventClock;
import com.torronix.scan.plugin.internal.events.clock.EventClock;
import com.torronix.scan.plugin.internal.events.spool.EventStreamSpooler;
import com.torronix.scan.plugin.internal.logging.DeferredLoggingController;
import com.torronix.scan.plugin.internal.logging.FeedbackReporter;
import com.torronix.scan.plugin.internal.logging.LoggingController;
import com.torronix.scan.plugin.internal.logging.NoOpLoggingController;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;
import com.torronix.scan.plugin.internal.worker.DefaultWorker;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.function.Function;

import javax.inject.Provider;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MojoExecutionListener;
import org.apache.maven.model.building.ModelProcessor;
import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.project.ProjectBuilder;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.codehaus.plexus.logging.Logger;
import org.eclipse.aether.spi.connector.layout.RepositoryLayoutProvider;

public class BuildScanModule extends AbstractExtensionModule {

    protected void configure() {
        bindComponent(MojoExecutionHook.class, TestCapturer.class);
        bindEventSpy(BuildOperationEventSpy.class);
        bind(BuildOperationNotificationListenerRegistrar.class).to(DefaultBuildOperationNotificationListenerRegistrar.class);
        // MvnBuildScanExtension is bound as an event spy here, and provideDelegate later searches
        // the container's event spies for this class name to detect a second copy.
        bindEventSpy(MvnBuildScanExtension.class);
        bind(VerboseDependencyResolutionResultDecorator.class);
        bindComponent(MojoExecutionListener.class, BuildScanMojoExecutionListener.class);
        bindComponent(AbstractMavenLifecycleParticipant.class, GradleEnterpriseAccessKeyProvider.class);
        // The same GradleEnterpriseAccessKeyProvider class serves both as a lifecycle participant
        // and as the provider of AccessKeyRegistry.
        bind(AccessKeyRegistry.class).toProvider(GradleEnterpriseAccessKeyProvider.class);
        // BuildScanServer here and the close barrier two lines below are eager singletons, so both
        // are created as soon as the injector is built rather than on first use.
        bind(BuildScanServer.class).asEagerSingleton();
        bind(MvnAccessKeyProvisioner.class).to(MavenAccessKeyProvisioner.class);
        bind(ExtensionCloseBarrier.class).to(DefaultExtensionCloseBarrier.class).asEagerSingleton();
        bindEventSpy(StorageDirectoryProvider.class);
    }

    @Provides
    @Singleton
    Worker provideWorker(final ExtensionCloseBarrier extensionCloseBarrier) {
        // The worker receives the barrier's release method as its callback; both are singletons,
        // so this is the same barrier instance the delegate is given.
        return new DefaultWorker(extensionCloseBarrier::release);
    }

    @Provides
    @Singleton
    LoggingController provideLoggingController(final Logger logger, EventListenerContext eventListenerContext) {
        // Suppliers.memoize runs the lambda only on the first call to the supplier and reuses its
        // result, so the settings data in the event listener context is read once, whenever that
        // first call happens.
        return new DeferredLoggingController(Suppliers.memoize(() -> {
            try {
                SettingsBuildingRequestData settingsBuildingRequestData = eventListenerContext.get(SettingsBuildingRequestData.class);
                // Disabled logging yields a controller that does nothing; otherwise errors are
                // reported unless suppressError is set, because the flag passed is its negation.
                if (settingsBuildingRequestData.loggingDisabled) {
                    return new NoOpLoggingController();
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
    BuildAgentToolVersion provideBuildAgentToolVersion() {
        // Combines the Maven agent tool with the running agent version; the data directory, the
        // spooler and the version check in provideDelegate all use this value.
        return BuildAgentToolVersion.of(MavenBuildAgent.tool(), CurrentBuildAgentVersion.get());
    }

    @Provides
    @Singleton
    DataDirectory provideDataDirectory(BuildAgentToolVersion buildAgentToolVersion, StorageDirectoryProvider storageDirectoryProvider) {
        return new DataDirectory(buildAgentToolVersion, storageDirectoryProvider);
    }

    @Provides
    @Singleton
    EventStreamSpooler provideEventStreamSpooler(final BuildAgentToolVersion buildAgentToolVersion, final DataDirectory dataDirectory, final LoggingController loggingController) {
        // The spooler writes under the directory resolved by DataDirectory; as a singleton it is
        // the same instance closeEventStream closes when the delegate is inert.
        return EventStreamSpooler.create(buildAgentToolVersion, dataDirectory.get(), loggingController);
    }

    @Provides
    @Singleton
    EventSink provideEventSink(EventStreamSpooler eventStreamSpooler) {
        // Each event is serialized with the serializer EventSerializers picks for its type before
        // it is spooled.
        return new SpoolingEventSink(eventStreamSpooler, EventSerializers::forType);
    }

    @Provides
    @Singleton
    FeedbackReporter provideFeedbackReporter(LoggingController loggingController) {
        return new LoggingFeedbackReporter(loggingController);
    }

    @Provides
    @Singleton
    UserDataExclusionTracker provideUserDataExclusionTracker(FeedbackReporter feedbackReporter) {
        return new MavenUserDataExclusionTracker(feedbackReporter);
    }

    @Provides
    @Singleton
    UserDataCapturer provideUserDataCapturer(EventSink eventSink, UserDataExclusionTracker userDataExclusionTracker) {
        // The three lambdas turn user tags, named values and links into their Maven event types, a
        // named value carrying both name and value and a link both label and URL.
        return UserData.capturer(
            eventSink,
            userDataExclusionTracker,
            tag -> new MvnUserTag_1_0(tag.tag),
            value -> new MvnUserNamedValue_1_0(value.name, value.value),
            link -> new MvnUserLink_1_0(link.label, link.url)
        );
    }

    @Provides
    @Singleton
    Obfuscators provideObfuscators(FeedbackReporter feedbackReporter) {
        return new Obfuscators(feedbackReporter, false);
    }

    @Provides
    @Singleton
    EventClock provideEventClock(Clock clock) {
        return new DefaultEventClock(clock);
    }

    @Provides
    @Singleton
    UserCallbacks provideUserCallbacks(FeedbackReporter feedbackReporter) {
        return new UserCallbacks(feedbackReporter);
    }

    @Provides
    @Singleton
    MavenTermsOfServiceAgreement provideMavenTermsOfServiceAgreement(LoggingController loggingController, EventListenerContext eventListenerContext) {
        return MavenTermsOfServiceAgreement.create(loggingController, eventListenerContext);
    }

    @Provides
    @Singleton
    LifecycleAwareBuildScanApi provideLifecycleAwareBuildScanApi(
        Worker worker,
        UserDataCapturer userDataCapturer,
        Obfuscators obfuscators,
        LoggingController loggingController,
        EventClock eventClock,
        UserCallbacks userCallbacks,
        BuildScanServer buildScanServer,
        MavenTermsOfServiceAgreement mavenTermsOfServiceAgreement,
        FeedbackReporter feedbackReporter
    ) {
        // The API gets a fresh BuildScanState and an asynchronous capturer that runs user-data
        // capture on the shared worker, and is then wrapped in LifecycleAwareBuildScanApi together
        // with the feedback reporter.
        return new LifecycleAwareBuildScanApi(
            new DefaultBuildScanApi(
                new BuildScanState(),
                UserData.asyncCapturer(worker, userDataCapturer),
                new BuildScanDataObfuscation() {
                    @Override
                    public void username(Function<? super String, ? extends String> obfuscator) {
                        obfuscators.username().set(obfuscator);
                    }

                    @Override
                    public void hostname(Function<? super String, ? extends String> obfuscator) {
                        obfuscators.hostname().set(obfuscator);
                    }

                    @Override
                    public void ipAddresses(Function<? super List<InetAddress>, ? extends List<String>> obfuscator) {
                        obfuscators.ipAddresses().set(obfuscator);
                    }
                },
                loggingController,
                eventClock,
                worker,
                userCallbacks.buildStartCallbacks,
                userCallbacks.buildFinishCallbacks,
                buildScanServer,
                mavenTermsOfServiceAgreement
            ),
            feedbackReporter
        );
    }

    /**
     * Guice creates every one of these collaborators before the method body runs, even when it
     * ends up returning an inert delegate, so the spooler already exists in those branches and is
     * closed there.
     */
    @Provides
    @Singleton
    ExtensionDelegate provideDelegate(
        PlexusContainer container,
        Logger mavenLogger,
        Provider<BuildInvocationId> buildInvocationIdProvider,
        Provider<WorkspaceIdFactory> workspaceIdFactoryProvider,
        MavenPluginManager mavenPluginManager,
        EntitlementProvider connectivityService,
        SettingsDecrypter settingsDecrypter,
        TestCapturer testCapturer,
        BuildScanUploadSettingsCapturer buildScanUploadSettingsCapturer,
        GradleEnterpriseAccessKeyProvider accessKeyRegistryProvider,
        EventClock eventClock,
        BuildScanServer buildScanServer,
        MavenAccessKeyProvisioner accessKeyProvisioner,
        EventListenerContext eventListenerContext,
        VerboseDependencyResolutionResultDecorator verboseDependencyResolutionResultDecorator,
        ProjectBuilder projectBuilder,
        ModelProcessor modelProcessor,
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
        Obfuscators obfuscators,
        UserCallbacks userCallbacks,
        MavenTermsOfServiceAgreement mavenTermsOfServiceAgreement,
        LifecycleAwareBuildScanApi lifecycleAwareBuildScanApi) {

        final ExtensionDelegate delegate;

        // Starts as false, so a failed container lookup is treated as no other copy being present.
        boolean alreadyCreated = false;
        try {
            // Comparing class names rather than Class objects means a copy loaded through a
            // different class loader still matches.
            alreadyCreated = container.lookupList(EventSpy.class).stream().anyMatch(spy -> spy.getClass().getName().equals(MvnBuildScanExtension.class.getName()));
        } catch (ComponentLookupException componentLookupException) {
            // ignore
        }

        // Checks run in order: duplicate, then the system property, then the version; for example
        // a duplicate on a supported version still gets the no-op delegate and the warning.
        if (alreadyCreated) {
            closeEventStream(eventStreamSpooler);
            delegate = new NoOpExtensionDelegate();
            mavenLogger.warn("The Gradle Enterprise Maven extension ('com.torronix:gradle-enterprise-maven-extension') was already applied. This additional instance will be ignored. Please check if extensions are declaring it as a dependency.");
        } else if (Boolean.getBoolean("gradle.scan.disabled")) {
            closeEventStream(eventStreamSpooler);
            delegate = new NoOpExtensionDelegate();
        } else if (isScanEnabled(buildAgentToolVersion)) {
            delegate = new DefaultExtensionDelegate(
                container,
                buildAgentToolVersion,
                buildInvocationIdProvider,
                workspaceIdFactoryProvider,
                loggingController,
                mavenPluginManager,
                connectivityService,
                settingsDecrypter,
                accessKeyRegistryProvider,
                eventClock,
                testCapturer,
                buildScanUploadSettingsCapturer,
                buildScanServer,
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
                obfuscators,
                userCallbacks,
                mavenTermsOfServiceAgreement,
                lifecycleAwareBuildScanApi
            );
        } else {
            closeEventStream(eventStreamSpooler);
            // An unsupported agent version gets a delegate built from that version instead of a
            // plain no-op one.
            delegate = new IncompatibleVersionExtensionDelegate(buildAgentToolVersion);
        }

        return delegate;
    }

    private static boolean isScanEnabled(BuildAgentToolVersion buildAgentToolVersion) {
        return buildAgentToolVersion.satisfies(VersionRequirements.MINIMUM_SUPPORTED);
    }

    private static void closeEventStream(EventStreamSpooler eventStreamSpooler) {
        try {
            SerializedEventStream serializedEventStream = eventStreamSpooler.eventStream();
            // A null stream is skipped; an IOException on close is rethrown unchecked, which fails
            // this provider call and with it the creation of the delegate.
            if (serializedEventStream != null) {
              serializedEventStream.close();
            }
        } catch (IOException e) {
            throw Exceptions.unchecked(e);
        }
    }

}
