/*
 * Turns Maven project execution events into project started and finished events while counting
 * in-flight projects on a PhaseGate. A start assigns the project's id through ensureId, records a
 * start event and registers with the gate. A finish looks the id up, records the outcome with
 * exception data built for the listener context, and deregisters. Skipped projects pass through
 * both handlers in turn, so they also leave the gate balanced. ProjectDiscoveryStarted events are
 * converted but fall into the ignored default branch.
 */
package com.torronix.maven.scan.extension.projects;

import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerRegistry;
import com.torronix.maven.scan.extension.internal.capture.identity.ProjectId;
import com.torronix.maven.scan.extension.internal.capture.identity.ProjectKey;
import com.torronix.maven.scan.extension.exception.ExceptionDataBuilder;
import com.torronix.maven.scan.extension.internal.lifecycle.PhaseGate;
import com.torronix.maven.scan.extension.lifecycle.WorkerFailureInjector;
import com.torronix.scan.eventmodel.MvnProjectFinished_1_0;
import com.torronix.scan.eventmodel.MvnProjectStarted_1_0;
import com.torronix.scan.eventmodel.project.MvnProjectOutcome_1;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.hashing.IdStore;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

import java.util.Optional;

import org.apache.maven.execution.ExecutionEvent;

/**
 * Event listener that listens to {@code ProjectSkipped}, {@code ProjectStarted},
 * {@code ProjectSucceeded}, and {@code ProjectFailed} executor events
 * and emits the corresponding events into the event stream.
 */
public class ProjectLifecycleRecorder {

    public static void register(
            EventSink eventSink,
            EventListenerRegistry registry,
            IdStore<ProjectKey> projectIdStore,
            PhaseGate extensionCloseBarrier) {

        // The converter's Optional filters event types; only the four project types below reach a
        // handler, and a converted ProjectDiscoveryStarted lands in default.
        registry.register(ExecutionEvent.class, ProjectLifecycleEvent::fromExecutionEvent, (event, timestamp, context) -> {
            switch (event.type) {
                case ProjectSkipped:
                    handleSkipped(eventSink, event, timestamp, context, projectIdStore, extensionCloseBarrier);
                    break;
                case ProjectStarted:
                    handleStarted(eventSink, event, timestamp, projectIdStore, extensionCloseBarrier);
                    break;
                case ProjectSucceeded:
                    handleFinished(eventSink, event, timestamp, context, projectIdStore, extensionCloseBarrier, MvnProjectOutcome_1.SUCCESS);
                    break;
                case ProjectFailed:
                    handleFinished(eventSink, event, timestamp, context, projectIdStore, extensionCloseBarrier, MvnProjectOutcome_1.FAILED);
                    break;
                default:
                    // ignore all other project events
            }
        });
    }

    private static void handleSkipped(
            EventSink eventSink,
            ProjectLifecycleEvent event,
            EventTimestamp timestamp,
            AttachmentRegistry context,
            IdStore<ProjectKey> projectIdStore,
            PhaseGate extensionCloseBarrier) {

        // skipped projects get no start event of their own, so one is emitted here before the finish event
        handleStarted(eventSink, event, timestamp, projectIdStore, extensionCloseBarrier);
        // Runs after handleStarted, so the id ensureId assigned is there for getId, and the gate
        // registration made there is immediately balanced by deregister.
        handleFinished(eventSink, event, timestamp, context, projectIdStore, extensionCloseBarrier, MvnProjectOutcome_1.SKIPPED);
    }

    private static void handleStarted(
            EventSink eventSink,
            ProjectLifecycleEvent event,
            EventTimestamp timestamp,
            IdStore<ProjectKey> projectIdStore,
            PhaseGate extensionCloseBarrier) {

        // ensureId assigns an id on first sight of the project, so finish handling, which uses
        // getId, can reference the same id.
        long id = projectIdStore.ensureId(ProjectKey.of(event.projectId));
        eventSink.record(timestamp, new MvnProjectStarted_1_0(id));

        // register each project start; it is deregistered when the project's finished event is emitted
        extensionCloseBarrier.register();
        // Called only after the start event is recorded and the gate registered, so if it throws,
        // both have already taken effect.
        WorkerFailureInjector.throwIfRequested();
    }

    private static void handleFinished(
            EventSink eventSink,
            ProjectLifecycleEvent event,
            EventTimestamp timestamp,
            AttachmentRegistry context,
            IdStore<ProjectKey> projectIdStore,
            PhaseGate extensionCloseBarrier,
            MvnProjectOutcome_1 outcome) {

        // Uses getId rather than ensureId, since the id is expected to exist from handleStarted
        // for this project.
        long id = projectIdStore.getId(ProjectKey.of(event.projectId));
        // ExceptionDataBuilder is obtained for this listener context and turns the event's
        // exception into the finished event's exception data.
        eventSink.record(timestamp, new MvnProjectFinished_1_0(id, outcome, ExceptionDataBuilder.forContext(context).build(event.exception)));
        // Balances the register made in handleStarted, so the gate's count drops for each finished
        // or skipped project.
        extensionCloseBarrier.deregister();
    }

    private static final class ProjectLifecycleEvent {
        private final ExecutionEvent.Type type;
        private final ProjectId projectId;
        private final Exception exception;

        private ProjectLifecycleEvent(ExecutionEvent.Type type, ProjectId projectId, Exception exception) {
            this.type = type;
            this.projectId = projectId;
            this.exception = exception;
        }

        /**
         * Used only for ProjectDiscoveryStarted, which carries no project, hence the null
         * projectId; register's switch ignores this type, so the null never reaches ProjectKey.of.
         */
        private static ProjectLifecycleEvent create(Exception exception) {
            return new ProjectLifecycleEvent(ExecutionEvent.Type.ProjectDiscoveryStarted, null, exception);
        }

        private static ProjectLifecycleEvent create(ExecutionEvent.Type type, ProjectId projectId, Exception exception) {
            return new ProjectLifecycleEvent(type, projectId, exception);
        }

        /**
         * Maps ProjectSkipped, ProjectStarted, ProjectSucceeded and ProjectFailed to events with a
         * project id, ProjectDiscoveryStarted to an event with only its exception, and every other
         * type to empty.
         */
        private static Optional<ProjectLifecycleEvent> fromExecutionEvent(ExecutionEvent event) {
            switch (event.getType()) {
                case ProjectDiscoveryStarted:
                    return Optional.of(create(event.getException()));
                case ProjectSkipped:
                case ProjectStarted:
                case ProjectSucceeded:
                case ProjectFailed:
                    return Optional.of(create(event.getType(), ProjectId.of(event.getProject()), event.getException()));
                default:
                    return Optional.empty();
            }
        }
    }

}
