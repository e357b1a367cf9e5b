/*
 * Immutable holder of the project, mojo execution and session for one mojo invocation, built
 * through of. getLogger looks up a logger named after the mojo's implementation class, and
 * toString builds a label of the form pluginId:goal (executionId) @ projectId.
 */
package com.torronix.maven.common.mojo;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A structure carrying information of context in which a MOJO is invoked.
 *
 */
public class MojoContext {

    private final MavenProject project;
    private final MojoExecution mojoExecution;
    private final MavenSession session;

    private MojoContext(MavenProject project, MojoExecution mojoExecution, MavenSession session) {
        this.project = project;
        this.mojoExecution = mojoExecution;
        this.session = session;
    }

    public static MojoContext of(MavenProject project, MojoExecution mojoExecution, MavenSession session) {
        return new MojoContext(project, mojoExecution, session);
    }

    public MavenProject getProject() {
        return project;
    }

    public MojoExecution getMojoExecution() {
        return mojoExecution;
    }

    public MavenSession getSession() {
        return session;
    }

    /**
     * The logger name comes from the mojo descriptor's implementation, so each mojo class logs
     * under its own name; the lookup is repeated on every call.
     */
    public Logger getLogger() {
        return LoggerFactory.getLogger(mojoExecution.getMojoDescriptor().getImplementation());
    }

    @Override
    public String toString() {
        return mojoExecution.getPlugin().getId() + ":" + mojoExecution.getGoal() +
            " (" + mojoExecution.getExecutionId() + ")" +
            " @ " + project.getId();
    }

}
