/*
 * Hooks for Maven lifecycle points: init with an event-spy context, the execution request, session
 * start, preparation, locking and end, reported events, the execution result, and close. Each is
 * an empty default, so implementers override only the hooks they need.
 */
package com.torronix.maven.common.lifecycle;

import org.apache.maven.MavenExecutionException;
import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.execution.MavenSession;

public interface MavenLifecycleListener {
    default void init(EventSpy.Context context) throws Exception {
    }

    default void executionRequested(MavenExecutionRequest request) {
    }

    default void sessionStarted(MavenSession session) throws MavenExecutionException {
    }

    default void sessionEnded(MavenSession session) throws MavenExecutionException {
    }

    default void sessionLocking(MavenSession session, boolean lateLocking) {
    }

    /**
     * Events arrive untyped; implementers test the type themselves.
     */
    default void eventReported(Object event) throws Exception {
    }

    default void sessionPrepared(MavenSession session) throws MavenExecutionException {
    }

    default void executionCompleted(MavenExecutionResult result) throws Exception {
    }

    default void close() throws Exception {
    }
}
