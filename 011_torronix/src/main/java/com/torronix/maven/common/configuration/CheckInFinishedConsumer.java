/*
 * Turns a build agent check-in result into a check-in-finished event and sends it to the event
 * sink on the worker. The optional edge becomes the event's edge type, and the current time is
 * read on the calling thread. Building and emitting the event both run inside the task given to
 * the worker. accept only forwards to handleCheckInResult, so either entry point behaves the same.
 */
package com.torronix.maven.common.configuration;

import com.torronix.enterprise.agent.internal.build.checkin.model.BuildAgentCheckInResult;
import com.torronix.enterprise.agent.internal.build.checkin.model.Edge;
import com.torronix.maven.scan.extension.internal.capture.exception.ExceptionRecorder;
import com.torronix.scan.eventmodel.maven.servercallback.MvnBuildAgentCheckInFinished_1_0;
import com.torronix.scan.eventmodel.maven.servercallback.MvnEdge_1_0;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.time.EventClock;
import com.torronix.scan.plugin.internal.event.time.Timestamp;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.util.Optional;
import java.util.function.Consumer;

class CheckInFinishedConsumer implements Consumer<BuildAgentCheckInResult> {

    private final EventClock eventClock;
    private final EventSink eventSink;
    private final ExceptionRecorder exceptionDataStore;
    private final Worker worker;

    CheckInFinishedConsumer(EventClock eventClock, EventSink eventSink, ExceptionRecorder exceptionDataStore, Worker worker) {
        this.eventClock = eventClock;
        this.eventSink = eventSink;
        this.exceptionDataStore = exceptionDataStore;
        this.worker = worker;
    }

    public void handleCheckInResult(BuildAgentCheckInResult buildAgentCheckInResult) {
        Throwable exception = buildAgentCheckInResult.getFailure();
        // A missing edge stays null in the event, and toMvnEdge is not called for it.
        MvnEdge_1_0 edge = Optional.ofNullable(buildAgentCheckInResult.getEdge())
            .map(CheckInFinishedConsumer::toMvnEdge)
            .orElse(null);
        // The time is read here, before submit, so the event carries the moment the result
        // arrived, not the moment the worker runs the task.
        Timestamp timestamp = eventClock.currentTime();
        // The failure is recorded inside the submitted task, so the exception recorder is called
        // on the worker, not on the caller's thread.
        worker.submit(() -> eventSink.emit(timestamp, new MvnBuildAgentCheckInFinished_1_0(edge, exceptionDataStore.record(exception))));
    }

    private static MvnEdge_1_0 toMvnEdge(Edge edge) {
        // The edge address is stored in its toString form.
        return new MvnEdge_1_0(edge.getId(), edge.getAddress().toString(), edge.getLocation());
    }

    @Override
    public void accept(BuildAgentCheckInResult buildAgentCheckInResult) {
        handleCheckInResult(buildAgentCheckInResult);
    }
}
