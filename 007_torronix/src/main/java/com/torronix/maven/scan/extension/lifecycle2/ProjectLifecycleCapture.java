/*
 * Turns Maven project lifecycle notifications into build-scan project started and finished events.
 * fromEvent first reduces each ExecutionEvent to a ProjectLifecycleEvent holding the type, project
 * id and exception, and the registered handler then picks what to emit by type. Both emitting
 * methods resolve the project's numeric id through the shared IdStore using a ProjectKey. Start
 * events use getId and finish events use finishId. A skipped project is reported as a start
 * followed at once by a finish.
 */
package com.torronix.maven.scan.extension.lifecycle2;

import com.torronix.maven.scan.extension.internal.capture.event.EventHandlerRegistry;
import com.torronix.maven.scan.extension.internal.capture.event.EventListenerContext;
import com.torronix.maven.scan.extension.internal.capture.failure.ExceptionTranslator;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectId;
import com.torronix.maven.scan.extension.internal.capture.project.ProjectKey;
import com.torronix.scan.eventmodel.MvnProjectFinished_1_0;
import com.torronix.scan.eventmodel.MvnProjectStarted_1_0;
import com.torronix.scan.eventmodel.project.MvnProjectOutcome_1;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.time.Timestamp;
import com.torronix.scan.plugin.internal.id.IdStore;

import java.util.Optional;

import org.apache.maven.execution.ExecutionEvent;

public class ProjectLifecycleCapture {

    /**
     * A single registration does all the work: fromEvent lets through only the types it maps, and
     * the lambda switches on the mapped type, using the same sink, context and id store each time.
     */
    public static void registerLifecycle(EventSink eventSink, EventHandlerRegistry registry, IdStore<ProjectKey> projectIdStore) {
        registry.register(ExecutionEvent.class, ProjectLifecycleEvent::fromEvent, (event, timestamp, context) -> {
            switch (event.eventType) {
                case ProjectSkipped:
                    captureSkipped(eventSink, event, timestamp, context, projectIdStore);
                    break;
                case ProjectStarted:
                    captureStarted(eventSink, event, timestamp, projectIdStore);
                    break;
                case ProjectSucceeded:
                    captureFinished(eventSink, event, timestamp, context, projectIdStore, MvnProjectOutcome_1.SUCCESS);
                    break;
                case ProjectFailed:
                    captureFinished(eventSink, event, timestamp, context, projectIdStore, MvnProjectOutcome_1.FAILED);
                    break;
                // Any type without a case here, including one that fromEvent mapped, produces no
                // event.
                default:
                    break;
            }
        });
    }

    /**
     * Both events carry the same timestamp, so a skipped project shows a zero-length span while
     * keeping the start/finish pairing that other outcomes have.
     */
    private static void captureSkipped(EventSink eventSink, ProjectLifecycleEvent event, Timestamp timestamp, EventListenerContext context, IdStore<ProjectKey> projectIdStore) {
        // Capture a "started" event then a "finished" event with outcome skipped
        captureStarted(eventSink, event, timestamp, projectIdStore);
        captureFinished(eventSink, event, timestamp, context, projectIdStore, MvnProjectOutcome_1.SKIPPED);
    }

    private static void captureStarted(EventSink eventSink, ProjectLifecycleEvent event, Timestamp timestamp, IdStore<ProjectKey> projectIdStore) {
        // getId is used here, while captureFinished uses finishId for the same ProjectKey, so a
        // skipped project looks up its id before finishing it.
        long id = projectIdStore.getId(ProjectKey.of(event.projectId));
        eventSink.emit(timestamp, new MvnProjectStarted_1_0(id));
    }

    private static void captureFinished(EventSink eventSink, ProjectLifecycleEvent event, Timestamp timestamp, EventListenerContext context, IdStore<ProjectKey> projectIdStore, MvnProjectOutcome_1 outcome) {
        long id = projectIdStore.finishId(ProjectKey.of(event.projectId));
        // The exception goes to the translator unchanged, so it can be null, for example on a
        // succeeded project where Maven reports none.
        eventSink.emit(timestamp, new MvnProjectFinished_1_0(id, outcome, ExceptionTranslator.obtain(context).translate(event.exception)));
    }

    /**
     * Keeps the three values the handler reads from an ExecutionEvent, so the handler does not
     * touch the Maven event itself.
     */
    private static final class ProjectLifecycleEvent {

        private final ExecutionEvent.Type eventType;
        private final ProjectId projectId;
        private final Exception exception;

        private ProjectLifecycleEvent(ExecutionEvent.Type eventType, ProjectId projectId, Exception exception) {
            this.eventType = eventType;
            this.projectId = projectId;
            this.exception = exception;
        }

        private static ProjectLifecycleEvent createDiscoveryStarted(Exception exception) {
            // Discovery has no project attached, so projectId is left null.
            return new ProjectLifecycleEvent(ExecutionEvent.Type.ProjectDiscoveryStarted, null, exception);
        }

        private static ProjectLifecycleEvent create(ExecutionEvent.Type eventType, ProjectId projectId, Exception exception) {
            return new ProjectLifecycleEvent(eventType, projectId, exception);
        }

        private static Optional<ProjectLifecycleEvent> fromEvent(ExecutionEvent event) {
            switch (event.getType()) {
                case ProjectDiscoveryStarted:
                    return Optional.of(createDiscoveryStarted(event.getException()));
                case ProjectSkipped:
                case ProjectStarted:
                case ProjectSucceeded:
                case ProjectFailed:
                    return Optional.of(create(event.getType(), ProjectId.of(event.getProject()), event.getException()));
                default:
                    // Returning empty means the handler is not given a mapped event for this type.
                    return Optional.empty();
            }
        }
    }

}
