/*
 * Turns Maven project lifecycle notifications into started and finished build-scan events.
 * Handlers for ProjectFailure and for ExecutionEvent are registered on one registry and share the
 * in-progress key set, the id store, the close barrier and the sink. A snapshot goes to the
 * ProjectEventRecorder only when its key is not yet in the id store. A started event is emitted
 * only when the key enters the in-progress set and a finished event only when it leaves it, so
 * each finish releases the barrier slot its start acquired.
 */
package com.torronix.maven.scan.extension.internal.capture.project;

import com.torronix.maven.scan.extension.internal.ExtensionHelper;
import com.torronix.maven.scan.extension.internal.capture.dispatch.CaptureContext;
import com.torronix.maven.scan.extension.internal.capture.dispatch.EventRegistry;
import com.torronix.maven.scan.extension.internal.capture.failure.ThrowableMapper;
import com.torronix.maven.scan.extension.internal.capture.structure.ProjectKey;
import com.torronix.maven.scan.extension.internal.lifecycle.ExtensionCloseBarrier;
import com.torronix.scan.eventmodel.maven.MvnProjectFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnProjectStarted_1_0;
import com.torronix.scan.eventmodel.maven.project.MvnProjectOutcome_1;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.time.Timestamp;
import com.torronix.scan.plugin.internal.ids.IdStore;
import com.torronix.scan.plugin.internal.logging.BuildLogger;

import java.util.HashSet;
import java.util.Set;

import org.apache.maven.execution.ExecutionEvent;

public class ProjectExecutionEvents {

    public static void register(EventSink eventSink, EventRegistry registry,
                                IdStore<ProjectKey> projectIdStore, ExtensionCloseBarrier extensionCloseBarrier, BuildLogger logger) {
        // Created once per register call and captured by both handlers; it holds projects that
        // have a started event but no finished event yet.
        Set<ProjectKey> inProgressProjects = new HashSet<>();

        // If an ExecutionEvent ProjectStarted already put the key in the set, the start step below
        // does nothing and only the FAILED finish is emitted.
        registry.register(ProjectFailure.class, ProjectSnapshot::fromFailure, (ev, capTs, reg) -> {
            // generate ProjectStarted events for projects with failures
            projectStarted(eventSink, ev, capTs, reg, projectIdStore, extensionCloseBarrier, inProgressProjects, logger);
            // generate ProjectFinished event with FAILED outcome
            projectFinished(eventSink, ev, capTs, reg, projectIdStore, extensionCloseBarrier, inProgressProjects, logger, MvnProjectOutcome_1.FAILED);
        }).register(ExecutionEvent.class, ProjectSnapshot::fromEvent, (ev, capTs, reg) -> {

            // fromEvent builds snapshots only for these four types, so no other type reaches this
            // switch through it.
            switch (ev.eventType) {

                case ProjectSkipped:
                    projectSkipped(eventSink, ev, capTs, reg, projectIdStore, extensionCloseBarrier, inProgressProjects, logger);
                    break;
                case ProjectStarted:
                    projectStarted(eventSink, ev, capTs, reg, projectIdStore, extensionCloseBarrier, inProgressProjects, logger);
                    break;
                case ProjectSucceeded:
                    projectFinished(eventSink, ev, capTs, reg, projectIdStore, extensionCloseBarrier, inProgressProjects, logger, MvnProjectOutcome_1.SUCCESS);
                    break;
                case ProjectFailed:
                    projectFinished(eventSink, ev, capTs, reg, projectIdStore, extensionCloseBarrier, inProgressProjects, logger, MvnProjectOutcome_1.FAILED);
                    break;
            }
        });
    }

    private static void projectSkipped(EventSink eventSink,
        ProjectSnapshot event,
        Timestamp timestamp,
        CaptureContext context,
        IdStore<ProjectKey> projectIds,
        ExtensionCloseBarrier extensionCloseBarrier,
        Set<ProjectKey> inProgressProjects,
        BuildLogger logger) {

        // A skip is recorded as a start plus an immediate SKIPPED finish with the same timestamp,
        // so the start/finish pairing and barrier count stay balanced.
        projectStarted(eventSink, event, timestamp, context, projectIds, extensionCloseBarrier, inProgressProjects, logger);
        projectFinished(eventSink, event, timestamp, context, projectIds, extensionCloseBarrier, inProgressProjects, logger, MvnProjectOutcome_1.SKIPPED);
    }

    private static void projectStarted(EventSink eventSink,
        ProjectSnapshot projectSnapshot,
        Timestamp timestamp,
        CaptureContext context,
        IdStore<ProjectKey> projectIdStore,
        ExtensionCloseBarrier extensionCloseBarrier,
        Set<ProjectKey> inProgressProjects,
        BuildLogger logger) {
        ProjectKey projectKey = ProjectKey.of(projectSnapshot.projectId);
        // Checked before obtain so that a key not yet stored gets its snapshot published to the
        // recorder; a key already stored skips publishing.
        boolean projectAlreadyStored = projectIdStore.contains(projectKey);
        long projectId = projectIdStore.obtain(projectKey);
        if (!projectAlreadyStored) {
            publishProject(projectSnapshot, context, projectIdStore, projectKey, timestamp);
        }

        // Set.add returns false for a key already in progress, which makes a repeated start a
        // no-op with no event and no barrier acquire.
        boolean added = inProgressProjects.add(projectKey);
        if (added) {
            logger.debug("Starting project '" + projectSnapshot.name + "'");
            eventSink.emit(timestamp, new MvnProjectStarted_1_0(projectId));
            // Each acquire here is matched by the release in projectFinished.
            extensionCloseBarrier.acquire();
            ExtensionHelper.onProjectStarted();

        }
    }

    private static void publishProject(ProjectSnapshot event, CaptureContext context, IdStore<ProjectKey> projectIds, ProjectKey projectKey, Timestamp timestamp) {
        context.get(ProjectEventRecorder.class)
            .publish(timestamp, event);
    }

    private static void projectFinished(EventSink eventSink,
        ProjectSnapshot event,
        Timestamp timestamp,
        CaptureContext context,
        IdStore<ProjectKey> projectIdStore,
        ExtensionCloseBarrier extensionCloseBarrier,
        Set<ProjectKey> inProgressProjects,
        BuildLogger logger,
        MvnProjectOutcome_1 outcome) {
        // make sure ProjectStarted was called before ProjectFinished
        ProjectKey projectKey = ProjectKey.of(event.projectId);
        // Removing the key both checks that a start was emitted and clears it, so a second finish
        // for the same project reaches the else branch.
        if (inProgressProjects.remove(projectKey)) {
            long projectId = projectIdStore.lookup(projectKey);
            eventSink.emit(timestamp,
                new MvnProjectFinished_1_0(projectId, outcome, ThrowableMapper.from(context).map(event.throwable)));
            extensionCloseBarrier.release();
            logger.debug("Finishing project '" + event.name + "'");
        } else {
            // Finishing a project with no recorded start is treated as a broken event order and
            // aborts the handler.
            throw new IllegalStateException("Project '" + event.name + "' is not in progress");
        }
    }

}
