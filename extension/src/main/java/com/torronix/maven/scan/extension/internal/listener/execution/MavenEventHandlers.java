/*
 * Registers two listeners that fill a per-context FailureCollector. Each Maven execution event
 * contributes its exception when it has one. The final execution result records an
 * execution-finished event through the sink and then adds every exception it carries. Both paths
 * find or create the same collector in the attachment context.
 */
package com.torronix.maven.scan.extension.internal.listener.execution;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerRegistry;
import com.torronix.scan.eventmodel.MvnExecutionFinished_1_0;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenExecutionResult;

/**
 * Handlers for Maven events.
 */
public final class MavenEventHandlers {

    public static void registerHandlers(EventSink eventSink, EventListenerRegistry registry) {
        registry.register(ExecutionEvent.class, (event, timestamp, context) -> recordException(event, context));
        registry.register(MavenExecutionResult.class, (event, timestamp, context) -> recordExecutionFinished(eventSink, event, timestamp, context));
    }

    private static void recordException(ExecutionEvent event, AttachmentRegistry context) {
        Exception exception = event.getException();
        if (exception != null) {
            failureCollector(context).addFailure(exception);
        }
    }

    private static void recordExecutionFinished(EventSink eventSink, MavenExecutionResult mavenExecutionResult, EventTimestamp timestamp, AttachmentRegistry context) {
        eventSink.record(timestamp, new MvnExecutionFinished_1_0());
        // An exception instance already collected from an execution event is kept only once,
        // because the collector stores failures in a set.
        mavenExecutionResult.getExceptions().forEach(exception -> failureCollector(context).addFailure(exception));
    }

    /**
     * Creates the collector the first time either handler needs it; after that it returns the
     * stored one.
     */
    private static FailureCollector failureCollector(AttachmentRegistry context) {
        return context.findOrAttach(FailureCollector.class, FailureCollector::new);
    }

}
