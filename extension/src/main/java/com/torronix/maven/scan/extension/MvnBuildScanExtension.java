/*
 * Maven event spy that picks one delegate in its constructor and sends its callbacks to it. The
 * delegate is a no-op when another copy of the extension is already registered or the
 * gradle.scan.disabled system property is true. It is an unsupported-version spy when the tool
 * version is below the supported minimum, and the active delegate otherwise. Events reach the
 * delegate only after init. Before that, repository events are checked only to warn that the
 * extension was applied twice. close reaches the delegate only if init ran, and isEnabled reports
 * whether the active delegate was chosen.
 */
package com.torronix.maven.scan.extension;

import com.torronix.maven.common.configuration.Enablement;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.entitlement.ConnectivityService;
import com.torronix.maven.common.h.config.DefaultSettings;
import com.torronix.maven.extension.internal.dep.org.codehaus.plexus.components.interactivity.Prompter;
import com.torronix.maven.scan.extension.lifecycle.AccessKeyProvisioner;
import com.torronix.maven.scan.extension.lifecycle.ActiveExtensionDelegate;
import com.torronix.maven.scan.extension.lifecycle.AgentToolInfo;
import com.torronix.maven.scan.extension.lifecycle.NoOpScanEventSpy;
import com.torronix.maven.scan.extension.lifecycle.ScanEventSpy;
import com.torronix.maven.scan.extension.lifecycle.ScanLifecycleParticipant;
import com.torronix.maven.scan.extension.lifecycle.UnsupportedVersionEventSpy;
import com.torronix.maven.scan.extension.testevents.TestCapturer;
import com.torronix.maven.scan.extension.lifecycle.capture.workspace.WorkspaceIdFactory;
import com.torronix.maven.scan.extension.lifecycle.compat.SupportedVersions;
import com.torronix.scan.version.BuildAgentToolVersion;
import com.torronix.scan.version.BuildAgentVersion;
import com.torronix.scan.version.ToolVersionParser;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;
import com.torronix.scan.plugin.internal.service.MutableServer;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.plugin.MavenPluginManager;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.codehaus.plexus.logging.Logger;
import org.eclipse.aether.RepositoryEvent;
import org.eclipse.aether.artifact.Artifact;

/**
 * Registered with Plexus as an EventSpy under this hint, so it appears in lookups of the EventSpy
 * role such as the one in the constructor.
 */
@Component(role = EventSpy.class, hint = "build-scan-extension")
public final class MvnBuildScanExtension extends AbstractEventSpy implements Enablement {
    /**
     * Assigned exactly once, in whichever constructor branch applies, and every later callback
     * goes through it.
     */
    private final ScanEventSpy delegate;
    private final Logger logger;

    @Inject
    public MvnBuildScanExtension(PlexusContainer container,
                                 Logger mavenLogger,
                                 Provider<DefaultSettings> buildInvocationIdProvider,
                                 Provider<WorkspaceIdFactory> workspaceIdFactoryProvider,
                                 final MavenPluginManager mavenPluginManager,
                                 ConnectivityService connectivityService,
                                 SettingsDecrypter settingsDecrypter,
                                 Provider<Prompter> prompter,
                                 StorageDirectoryProvider storageDirectoryProvider,
                                 TestCapturer testCapturer,
                                 ScanLifecycleParticipant accessKeyRegistryProvider,
                                 MutableServer mutableBuildScanServer,
                                 AccessKeyProvisioner accessKeyProvisioner) {
        this.logger = mavenLogger;
        // Another instance of this extension may already be registered with the container
        boolean alreadyCreated = false;
        // If the lookup fails, alreadyCreated stays false and this instance proceeds as the first
        // one.
        try {
            List<EventSpy> plexusComponents = container.lookupList(EventSpy.class);
            // Compares class names instead of Class objects, so a copy of this class loaded by a
            // different class loader still counts as already created.
            alreadyCreated = plexusComponents.stream().anyMatch(eventSpy -> eventSpy.getClass().getName().equals(this.getClass().getName()));
        } catch (ComponentLookupException ignored) {
            // ignore
        }
        if (alreadyCreated) {
            delegate = new NoOpScanEventSpy();
            mavenLogger.warn("The Gradle Enterprise Maven extension ('com.torronix:gradle-enterprise-maven-extension') was already applied. This additional instance will be ignored. Please check if extensions are declaring it as a dependency.");
        } else if (Boolean.getBoolean("gradle.scan.disabled")) {
            // Boolean.getBoolean is true only for a system property equal to "true", ignoring
            // case. With -Dgradle.scan.disabled=true the code lands here, while an unset property
            // or "yes" falls through to the version check.
            delegate = new NoOpScanEventSpy();
        } else {
            // Combines the parsed tool version from AgentToolInfo with the parsed current build
            // agent version.
            BuildAgentToolVersion buildAgentToolVersion = BuildAgentToolVersion.forMaven(ToolVersionParser.parse(AgentToolInfo.getVersion()), BuildAgentVersion.parse(CurrentBuildAgentVersion.get()));
            if (isSupported(buildAgentToolVersion)) {
                delegate = new ActiveExtensionDelegate(container, buildAgentToolVersion, buildInvocationIdProvider, workspaceIdFactoryProvider, mavenLogger, mavenPluginManager, connectivityService, settingsDecrypter, accessKeyRegistryProvider, prompter, storageDirectoryProvider, testCapturer, mutableBuildScanServer, accessKeyProvisioner);
            } else {
                delegate = new UnsupportedVersionEventSpy(buildAgentToolVersion);
            }
        }
    }

    /**
     * Volatile, so the write in init is seen by threads that later call onEvent or close.
     */
    private volatile boolean initialized;

    @Override
    public void init(EventSpy.Context context) throws Exception {
        // Set before onInit runs, so events that arrive during onInit are forwarded, and close
        // still calls onCompletion if onInit throws.
        initialized = true;
        delegate.onInit(context);
    }

    @Override
    public void onEvent(Object event) {
        if (initialized) {
            delegate.onEvent(event);
        } else {
            // Before init, events that are not repository events, and events for any other
            // artifact, are dropped.
            if (event instanceof RepositoryEvent) {
                RepositoryEvent repositoryEvent = (RepositoryEvent) event;
                Artifact artifact = repositoryEvent.getArtifact();
                // The null check covers repository events that carry no artifact.
                if (artifact != null && artifact.getGroupId().equals("com.torronix") && artifact.getArtifactId().equals("gradle-enterprise-maven-extension")) {
                    // Only the resolution event warns, so other event types for the same artifact
                    // do not repeat the message.
                    if (repositoryEvent.getType() == RepositoryEvent.EventType.ARTIFACT_RESOLVED) {
                        logger.warn("The Gradle Enterprise Maven extension ('com.torronix:gradle-enterprise-maven-extension') was applied both via '<maven-home>/lib/ext' and '<project-dir>/.mvn/extensions.xml'. The extension declared in the project directory will be used. Please add the extension only to one of these locations.");
                    }
                }
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        // Without init the delegate never received onInit, so it is not told to complete.
        if (initialized) {
            delegate.onCompletion();
        }
    }

    /**
     * The decision the constructor took: enabled only when this instance got the active delegate.
     */
    @Override
    public boolean isEnabled() {
        return delegate instanceof ActiveExtensionDelegate;
    }

    private static boolean isSupported(BuildAgentToolVersion buildAgentToolVersion) {
        // Checks the tool part of the combined version against SupportedVersions.MINIMUM, and a
        // failed check selects UnsupportedVersionEventSpy.
        return buildAgentToolVersion.isToolAtLeast(SupportedVersions.MINIMUM);
    }
}
