/*
 * Holds the result of spooling in one of three shapes built by the factories: an event stream, a
 * single failure, or a list of capture failures, with the other fields null. isFailed is true for
 * a failure or a non-empty failure list. An ofCaptureFailures outcome with an empty list therefore
 * counts as not failed, yet has no events.
 */
package com.torronix.scan.plugin.internal.spool;

import com.torronix.scan.plugin.internal.events.EventStream;

import java.util.List;

public final class SpoolOutcome {
    private final Throwable failure;
    private final List<? extends Throwable> captureFailures;
    private final EventStream events;

    private SpoolOutcome(Throwable failure, List<? extends Throwable> captureFailures, EventStream events) {
        this.failure = failure;
        this.captureFailures = captureFailures;
        this.events = events;
    }

    public static SpoolOutcome ofEvents(EventStream events) {
        return new SpoolOutcome(null, null, events);
    }

    public static SpoolOutcome ofFailure(Throwable error) {
        return new SpoolOutcome(error, null, null);
    }

    public static SpoolOutcome ofCaptureFailures(List<? extends Throwable> captureFailures) {
        return new SpoolOutcome(null, captureFailures, null);
    }

    public Throwable getFailure() {
        return failure;
    }
    public List<? extends Throwable> getCaptureFailures() {
        return captureFailures;
    }
    public EventStream getEvents() {
        return events;
    }

    public boolean isFailed() {
        return failure != null || (captureFailures != null && !captureFailures.isEmpty());
    }
}
