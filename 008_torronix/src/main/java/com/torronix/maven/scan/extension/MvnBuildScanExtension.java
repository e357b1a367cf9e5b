/*
 * Maven event spy that forwards its lifecycle and events to an injected delegate, which may be a
 * working or an inert implementation. Events that arrive before init are not forwarded; instead
 * they are checked for a resolution of this extension's own artifact, which signals that another
 * copy is being loaded, and a warning is logged. close and stop likewise do nothing until init has
 * run. A static initializer runs once when the class is loaded.
 */
package com.torronix.maven.scan.extension;

import com.torronix.maven.common.startup.StaticInitializer;
import com.torronix.maven.scan.extension.internal.ExtensionDelegate;

import javax.inject.Inject;

import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.eventspy.EventSpy;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.logging.Logger;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Startable;
import org.eclipse.aether.RepositoryEvent;
import org.eclipse.aether.artifact.Artifact;

/**
 * Maven event spy that supports Gradle Build Scans in Maven builds.
 */
@Component(role = EventSpy.class, hint = "build-scan-extension")
public final class MvnBuildScanExtension extends AbstractEventSpy implements Startable {

    /**
     * Coordinates compared against resolved artifacts in onEvent to recognise this extension's own
     * artifact.
     */
    static final String GRADLE_GROUP_ID = "com.torronix";
    static final String EXTENSION_ARTIFACT_ID = "gradle-enterprise-maven-extension";

    static {
        StaticInitializer.initialize();
    }

    private final ExtensionDelegate delegate;
    private final Logger mavenLogger;
    /**
     * Volatile, so a true value written in init is visible to onEvent, close and stop even when
     * they run on other threads.
     */
    private volatile boolean initialized;

    @Inject
    public MvnBuildScanExtension(
        ExtensionDelegate delegate,
        Logger mavenLogger) {
        this.delegate = delegate;
        this.mavenLogger = mavenLogger;
    }

    @Override
    public void start() {
        // nothing to start
    }

    @Override
    public void init(Context context) throws Exception {
        // The flag is set before delegating, so even if the delegate's init throws, later events,
        // close and stop are still forwarded.
        this.initialized = true;
        this.delegate.init(context);
    }

    public void onEvent(Object event) {
        if (initialized) {
            this.delegate.onEvent(event);
        } else {
            if (event instanceof RepositoryEvent) {
                RepositoryEvent repositoryEvent = (RepositoryEvent) event;
                Artifact artifact = repositoryEvent.getArtifact();
                // All four conditions must hold: a non-null artifact, matching group and artifact
                // ids, and an ARTIFACT_RESOLVED event; other repository events for the same
                // artifact, such as a download, log nothing.
                if (artifact != null
                    && artifact.getGroupId().equals(GRADLE_GROUP_ID)
                    && artifact.getArtifactId().equals(EXTENSION_ARTIFACT_ID)
                    && repositoryEvent.getType() == RepositoryEvent.EventType.ARTIFACT_RESOLVED) {
                    mavenLogger.warn("The Gradle Enterprise Maven extension ('com.torronix:gradle-enterprise-maven-extension') was applied both via '<maven-home>/lib/ext' and '<project-dir>/.mvn/extensions.xml'. The extension declared in the project directory will be used. Please add the extension only to one of these locations.");
                }
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        if (initialized) {
            this.delegate.close();
        }
    }

    @Override
    public void stop() {
        if (initialized) {
            this.delegate.stop();
        }
    }

}
