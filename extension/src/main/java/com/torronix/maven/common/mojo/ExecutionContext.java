/*
 * Immutable bundle of the project, mojo execution and session for one goal run, handed to
 * MojoListener callbacks. It can only be built through create and is only read back through the
 * getters.
 */
package com.torronix.maven.common.mojo;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;

public final class ExecutionContext {

    private final MavenProject project;
    private final MojoExecution mojoExecution;
    private final MavenSession session;

    private ExecutionContext(MavenProject project,
                             MojoExecution mojoExecution,
                             MavenSession session) {
        this.project = project;
        this.mojoExecution = mojoExecution;
        this.session = session;
    }

    public static ExecutionContext create(MavenProject project,
                                          MojoExecution mojoExecution,
                                          MavenSession session) {
        return new ExecutionContext(project, mojoExecution, session);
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

    @Override
    public String toString() {
        // Gives the plugin id, the goal, the execution id in parentheses, then the project id;
        // goal compile with execution default-compile on project app yields "plugin-id:compile
        // (default-compile) @ app". It needs a non-null execution and project.
        return mojoExecution.getPlugin().getId() + ":" + mojoExecution.getGoal() + " (" + mojoExecution.getExecutionId() + ") @ " + project.getId();
    }
}
