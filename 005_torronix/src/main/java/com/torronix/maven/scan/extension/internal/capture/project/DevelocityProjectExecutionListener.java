/*
 * Receives Maven's per-project execution callbacks and acts only on failures. It copies the failed
 * project's id, name, base directory, packaging and model version, together with the cause, into a
 * ProjectFailure and sends it through Maven's event spy dispatcher. The start, lifecycle-start and
 * success callbacks are empty. The dispatcher is injected once into this singleton component and
 * shared by every call.
 */
package com.torronix.maven.scan.extension.internal.capture.project;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.maven.scan.extension.internal.capture.structure.ProjectId;
import com.torronix.obfuscation.KeepName;

import jakarta.inject.Named;

import org.apache.maven.eventspy.internal.EventSpyDispatcher;
import org.apache.maven.execution.ProjectExecutionEvent;
import org.apache.maven.execution.ProjectExecutionListener;
import org.apache.maven.project.MavenProject;

@Singleton
@KeepName
@Named("develocity-project-execution-listener")
@javax.inject.Named("develocity-project-execution-listener")
public final class DevelocityProjectExecutionListener implements ProjectExecutionListener {

    private final EventSpyDispatcher eventSpyDispatcher;

    @Inject
    public DevelocityProjectExecutionListener(EventSpyDispatcher eventSpyDispatcher) {
        this.eventSpyDispatcher = eventSpyDispatcher;
    }

    /**
     * Left empty because project starts and successes are captured from ExecutionEvent in
     * ProjectExecutionEvents.
     */
    @Override
    public void beforeProjectExecution(ProjectExecutionEvent event) {
    }

    @Override
    public void beforeProjectLifecycleExecution(ProjectExecutionEvent event) {
    }

    @Override
    public void afterProjectExecutionSuccess(ProjectExecutionEvent event) {
    }

    /**
     * Forwards project execution failures to the event spy dispatcher as {@link ProjectFailure} events.
     */
    @Override
    public void afterProjectExecutionFailure(ProjectExecutionEvent event) {
        // Example: a NullPointerException or an Error is forwarded, while a checked IOException is
        // dropped. A null cause also passes, because null is never an instance of Exception.
        Throwable cause = event.getCause();
        // Only runtime exceptions and throwables that are not exceptions (or no cause at all) are forwarded;
        // other checked exceptions are skipped
        if (cause instanceof RuntimeException || !(cause instanceof Exception)) {
            MavenProject project = event.getProject();
            ProjectFailure projectFail = new ProjectFailure(
                ProjectId.of(project),
                project.getName(),
                cause,
                project.getBasedir(),
                project.getPackaging(),
                project.getModel().getModelVersion()
            );
            eventSpyDispatcher.onEvent(projectFail);
        }
    }

}
