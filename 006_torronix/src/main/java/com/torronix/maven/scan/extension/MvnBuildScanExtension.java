/*
 * A Maven event spy that picks one build scan handler when it is constructed and forwards the spy
 * lifecycle to it. The constructor picks the no-op handler when the disabling system property is
 * true. It picks the unsupported-version handler when the data producer, built from the current
 * tool and agent versions, lacks support for the server version constant. Otherwise it picks the
 * active handler and passes it every injected collaborator. Events and close reach the delegate
 * only after init has marked the instance initialized. An instance that never got init instead
 * watches repository events for this extension's own artifact.
 */
package com.torronix.maven.scan.extension;

import com.torronix.maven.common.configuration.ConfigurationReader;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.connectivity.ConnectivityService;
import com.torronix.maven.common.identity.invocation.BuildInvocationId;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.Prompter;
import com.torronix.maven.scan.extension.internal.ActiveBuildScanHandler;
import com.torronix.maven.scan.extension.internal.BuildScanHandler;
import com.torronix.maven.scan.extension.internal.BuildToolVersion;
import com.torronix.maven.scan.extension.internal.NoOpBuildScanHandler;
import com.torronix.maven.scan.extension.internal.UnsupportedVersionHandler;
import com.torronix.maven.scan.extension.internal.capture.tests.TestCapturer;
import com.torronix.maven.scan.extension.internal.capture.workspace.WorkspaceIdFactory;
import com.torronix.maven.scan.extension.version.ServerVersions;
import com.torronix.scan.agent.producer.DataProducer;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.logging.Logger;
import org.eclipse.aether.RepositoryEvent;
import org.eclipse.aether.artifact.Artifact;

/**
 * Registered as a Plexus component for the EventSpy role under this hint, which is how Maven
 * discovers it as an event spy.
 */
@Component(role = EventSpy.class, hint = "build-scan-extension")
public final class MvnBuildScanExtension extends AbstractEventSpy {

    /**
     * Fixed at construction; every forwarded call goes to this one handler.
     */
    private final BuildScanHandler delegate;
    private final Logger logger;
    /**
     * Written once, from false to true, in init, and read by onEvent and close; volatile makes
     * that write visible to those readers.
     */
    private volatile boolean initialized;

    /**
     * Only selects a handler; the providers are passed on unresolved, so nothing is looked up
     * here.
     */
    @Inject
    public MvnBuildScanExtension(
        PlexusContainer container,
        Logger mavenLogger,
        Provider<BuildInvocationId> buildInvocationIdProvider,
        Provider<WorkspaceIdFactory> workspaceIdFactoryProvider,
        MavenPluginManager mavenPluginManager,
        ConfigurationReader configurationReader,
        ConnectivityService connectivityService,
        SettingsDecrypter settingsDecrypter,
        Provider<Prompter> prompter,
        StorageDirectoryProvider storageDirectoryProvider,
        TestCapturer testCapturer
    ) {
        this.logger = mavenLogger;
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case; any other value, or no value, leaves scanning enabled.
        if (Boolean.getBoolean("gradle.scan.disabled")) {
            delegate = new NoOpBuildScanHandler();
        } else {
            DataProducer dataProducer = DataProducer.of(BuildToolVersion.current(), CurrentBuildAgentVersion.get());
            if (isSupported(dataProducer)) {
                delegate = new ActiveBuildScanHandler(
                    container, dataProducer, buildInvocationIdProvider, workspaceIdFactoryProvider, mavenLogger, mavenPluginManager, configurationReader, connectivityService,
                    settingsDecrypter, prompter, storageDirectoryProvider, testCapturer);
            } else {
                delegate = new UnsupportedVersionHandler(dataProducer);
            }
        }
    }

    @Override
    public void init(Context context) throws Exception {
        // Set before delegating, so that if delegate.init throws (the unsupported-version handler
        // always does), later events and close still reach the delegate and it can record the
        // failure.
        initialized = true;
        delegate.init(context);
    }

    @Override
    public void onEvent(Object event) {
        if (initialized) {
            delegate.onEvent(event);
        } else if (event instanceof RepositoryEvent) {
            // this instance was never initialized, so another copy of the extension is active
            RepositoryEvent repositoryEvent = (RepositoryEvent) event;
            // Some repository events carry no artifact, hence the null check before matching group
            // and artifact ids exactly.
            Artifact artifact = repositoryEvent.getArtifact();
            if (artifact != null && artifact.getGroupId().equals("com.torronix") && artifact.getArtifactId().equals("gradle-enterprise-maven-extension")) {
                logger.warn("com.torronix:gradle-enterprise-maven-extension was applied both via '<maven-home>/lib/ext' and '<project-dir>/.mvn/extensions.xml'. "
                    + "The extension declared in the project directory will be used. "
                    + "Please add the extension only to one of these locations.");
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        // An instance that never saw init never asks its handler to close, so it cannot spool or
        // publish anything.
        if (initialized) {
            delegate.close();
        }
    }

    /**
     * Support means the producer supports the V3_3_1 server version; failing this routes the build
     * to the unsupported-version handler.
     */
    private boolean isSupported(DataProducer buildDataProducer) {
        return buildDataProducer.supports(ServerVersions.V3_3_1);
    }

}
