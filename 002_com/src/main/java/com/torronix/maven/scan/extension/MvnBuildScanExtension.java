/*
 * Drives an injected ExtensionLifecycle from Maven lifecycle callbacks, but only after init has
 * run: events and the execution result are forwarded only while initialized is set. Before init,
 * reported events are checked for resolution of this extension's own artifact, which triggers a
 * warning that the extension is applied twice. close calls onEnd when initialized and onStart
 * otherwise.
 */
package com.torronix.maven.scan.extension;

import com.torronix.maven.common.lifecycle.MavenLifecycleListener;
import com.torronix.maven.common.logging.LoggingInitializer;
import com.torronix.maven.scan.extension.internal.ExtensionLifecycle;

import javax.inject.Inject;

import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenExecutionResult;
import org.codehaus.plexus.logging.Logger;
import org.eclipse.aether.RepositoryEvent;
import org.eclipse.aether.artifact.Artifact;

public final class MvnBuildScanExtension implements MavenLifecycleListener {

    static final String GROUP_ID = "com.torronix";
    static final String ARTIFACT_ID = "gradle-enterprise-maven-extension";

    private final ExtensionLifecycle delegate;
    private final Logger mavenLogger;
    /**
     * Volatile so the write in init is visible to callbacks made on other threads.
     */
    private volatile boolean initialized;

    static {
        // Runs once when the class is loaded, before any instance is constructed.
        LoggingInitializer.initialize();
    }

    @Inject
    public MvnBuildScanExtension(ExtensionLifecycle delegate, Logger mavenLogger) {
        this.delegate = delegate;
        this.mavenLogger = mavenLogger;
    }

    @Override
    public void init(EventSpy.Context context) throws Exception {
        // Set before onInit so events reported while the delegate initialises are already
        // forwarded.
        initialized = true;
        delegate.onInit(context);
    }

    @Override
    public void eventReported(Object event) {
        if (initialized) {
            delegate.onEvent(event);
        } else {
            if ((event instanceof RepositoryEvent)) {
                RepositoryEvent repositoryEvent = (RepositoryEvent) event;
                Artifact artifact = repositoryEvent.getArtifact();
                // Matches on both coordinates and only on the ARTIFACT_RESOLVED type; other event
                // kinds for the same artifact are ignored.
                if (artifact != null && artifact.getGroupId().equals(GROUP_ID) && artifact.getArtifactId().equals(ARTIFACT_ID) &&
                    repositoryEvent.getType() == RepositoryEvent.EventType.ARTIFACT_RESOLVED) {
                    mavenLogger.warn("The Gradle Enterprise Maven extension ('com.torronix:gradle-enterprise-maven-extension') was applied both via '<maven-home>/lib/ext' and '<project-dir>/.mvn/extensions.xml'. " +
                                     "The extension declared in the project directory will be used. Please add the extension only to one of these locations.");
                }
            }
        }
    }

    @Override
    public void executionCompleted(MavenExecutionResult mavenExecutionResult) throws InterruptedException {
        if (initialized) {
            delegate.setExecutionResult(mavenExecutionResult);
        }
    }

    @Override
    public void close() throws InterruptedException {
        if (initialized) {
            delegate.onEnd();
        } else {
            delegate.onStart();
        }
    }

}
