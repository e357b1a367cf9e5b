/*
 * Maven event spy that forwards build events to a listener chosen once, at construction. A system
 * property selects a listener that does nothing. Otherwise a BuildDataProducer, built from the
 * embedded Maven version and the agent version, decides between two listeners: the full listener,
 * which receives every injected dependency, and one for unsupported versions. Maven then calls
 * init, onEvent for each event, and close. Events reach the delegate only after init, and close
 * asks it to complete only if init ran.
 */
package com.torronix.maven.scan.extension;

import com.torronix.maven.common.bootstrap.DefaultContextProvider;
import com.torronix.maven.common.configuration.ConfigurationReader;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.token.TokenFetcher;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.Prompter;
import com.torronix.maven.scan.extension.lifecycle.capture.workspace.WorkspaceIdFactory;
import com.torronix.maven.scan.extension.lifecycle.capture.tests.TestCapturer;
import com.torronix.maven.scan.extension.lifecycle.capability.ExtensionCapability;
import com.torronix.maven.scan.extension.lifecycle.BuildScanListener;
import com.torronix.maven.scan.extension.lifecycle.DefaultBuildScanListener;
import com.torronix.maven.scan.extension.lifecycle.MavenVersionReader;
import com.torronix.maven.scan.extension.lifecycle.NoOpBuildScanListener;
import com.torronix.maven.scan.extension.lifecycle.UnsupportedVersionListener;
import com.torronix.scan.data.producer.BuildDataProducer;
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
 * This is the entry point for the publication of build scans from Apache Maven.
 */
@SuppressWarnings({"unused"})
@Component(role = EventSpy.class, hint = "build-scan-extension")
public final class MvnBuildScanExtension extends AbstractEventSpy {

    private final BuildScanListener delegate;
    private final Logger logger;
    // Volatile, so the value written in init is seen by onEvent and close on whichever thread
    // calls them.
    private volatile boolean initialized;

    @Inject
    public MvnBuildScanExtension(
            PlexusContainer plexusContainer,
            Logger mavenLogger,
            Provider<DefaultContextProvider> buildInvocationIdProvider,
            Provider<WorkspaceIdFactory> workspaceIdFactoryProvider,
            MavenPluginManager mavenPluginManager,
            ConfigurationReader configurationReader,
            TokenFetcher connectivityService,
            SettingsDecrypter settingsDecrypter,
            Provider<Prompter> prompter,
            StorageDirectoryProvider storageDirectoryProvider,
            TestCapturer testCapturer
    ) {
        this.logger = mavenLogger;
        BuildDataProducer buildDataProducer;
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // An unset property or a value such as "yes" leads to the producer path.
        if (Boolean.getBoolean("gradle.scan.disabled")) {
            this.delegate = new NoOpBuildScanListener();
        } else {
            buildDataProducer = BuildDataProducer.create(MavenVersionReader.getEmbeddedMavenVersion(), CurrentBuildAgentVersion.get());
            // The full listener is used only when the producer supports the REQUIRED extension
            // capability, as checked by supportsCapability below.
            if (supportsCapability(buildDataProducer)) {
                this.delegate = new DefaultBuildScanListener(
                        plexusContainer,
                        buildDataProducer,
                        buildInvocationIdProvider,
                        workspaceIdFactoryProvider,
                        mavenLogger,
                        mavenPluginManager,
                        configurationReader,
                        connectivityService,
                        settingsDecrypter,
                        prompter,
                        storageDirectoryProvider,
                        testCapturer
                );
            } else {
                this.delegate = new UnsupportedVersionListener(buildDataProducer);
            }
        }
    }

    @Override
    public void init(Context context) throws Exception {
        // The flag is set before delegating. Even if the delegate's init throws, later events and
        // close still reach the delegate.
        this.initialized = true;
        this.delegate.init(context);
    }

    @Override
    public void onEvent(Object event) {
        if (initialized) {
            this.delegate.onEvent(event);
        } else {
            // Before init, the only work is watching repository events for the artifact named
            // below. Seeing it warns that the extension was added both through the Maven
            // installation and through the project's extensions file.
            if (event instanceof RepositoryEvent) {
                RepositoryEvent repositoryEvent = (RepositoryEvent) event;
                Artifact artifact = repositoryEvent.getArtifact();
                // Both group and artifact id must match exactly, with case sensitivity.
                if (artifact != null && artifact.getGroupId().equals("com.torronix") && artifact.getArtifactId().equals("gradle-enterprise-maven-extension")) {
                    logger.warn(
                            "com.torronix:gradle-enterprise-maven-extension was applied both via '<maven-home>/lib/ext' and '<project-dir>/.mvn/extensions.xml'. " +
                            "The extension declared in the project directory will be used. " +
                            "Please add the extension only to one of these locations.");
                }
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        // Without init the delegate is never completed, so an instance that only watched
        // repository events ends without further work.
        if (initialized) {
            this.delegate.complete();
        }
    }

    private boolean supportsCapability(BuildDataProducer buildDataProducer) {
        return buildDataProducer.supports(ExtensionCapability.REQUIRED);
    }

}
