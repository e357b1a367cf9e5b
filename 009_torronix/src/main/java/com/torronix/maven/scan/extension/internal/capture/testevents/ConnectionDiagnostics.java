/*
 * Collects timestamped milestones for each test JVM connection and for the build-side shutdown,
 * then warns when any connection recorded a milestone later than handler termination or socket
 * close. Each openConnection returns a ConnectionMonitor, and the reader for that connection adds
 * milestones to it. markHandlersTerminated and markSocketClosed each store one milestone, and a
 * later call replaces the earlier one. Until both marks are set, no connection counts as out of
 * order and reportUnexpectedPattern logs nothing. Concurrent queues and atomic references let
 * readers and the shutdown path record from different threads.
 */
package com.torronix.maven.scan.extension.internal.capture.testevents;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torronix.annotations.Nullable2;
import com.torronix.scan.plugin.internal.events.time.EventTimestamp;

class ConnectionDiagnostics {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionDiagnostics.class);

    /**
     * One timestamped step in a connection's life; ordering compares only the raw time values.
     */
    private static class Milestone {

        private final EventTimestamp timestamp;
        private final String description;

        private Milestone(EventTimestamp timestamp, String description) {
            this.timestamp = timestamp;
            this.description = description;
        }

        @Override
        public String toString() {
            return description + " at " + timestamp.time;
        }

        /**
         * The comparison is strict, so equal times count as in order: times 100 and 100 give
         * false.
         */
        private boolean isAfter(Milestone other) {
            return timestamp.time > other.timestamp.time;
        }
    }

    static class ConnectionMonitor {

        /**
         * The queue keeps insertion order, so logMilestones prints milestones in the order they
         * were recorded, which need not be time order.
         */
        private final Queue<Milestone> milestones = new ConcurrentLinkedQueue<>();

        private ConnectionMonitor(EventTimestamp timestamp) {
            milestones.add(new Milestone(timestamp, "Test JVM connected"));
        }

        void recordHandlerRegistered(EventTimestamp timestamp) {
            milestones.add(new Milestone(timestamp, "Test JVM event handler registered"));
        }

        /**
         * A null fork ID appears as the text null in the description.
         */
        void recordForkIdReceived(EventTimestamp timestamp, @Nullable2 Long forkId) {
            milestones.add(new Milestone(timestamp, "Test fork ID " + forkId + " received"));
        }

        void recordAllEventsReceived(EventTimestamp timestamp) {
            milestones.add(new Milestone(timestamp, "All test events from test JVM received"));
        }

        private void logMilestones() {
            milestones.forEach(milestone -> LOG.warn(milestone.toString()));
        }

    }

    private final AtomicReference<Milestone> handlersTerminated = new AtomicReference<>();
    private final AtomicReference<Milestone> socketClosed = new AtomicReference<>();

    private final Queue<ConnectionMonitor> connections = new ConcurrentLinkedQueue<>();

    ConnectionMonitor openConnection(EventTimestamp timestamp) {
        ConnectionMonitor monitor = new ConnectionMonitor(timestamp);
        connections.add(monitor);
        return monitor;
    }

    void markHandlersTerminated(EventTimestamp timestamp) {
        handlersTerminated.set(new Milestone(timestamp, "All test JVM event handlers terminated"));
    }

    void markSocketClosed(EventTimestamp timestamp) {
        socketClosed.set(new Milestone(timestamp, "Build JVM socket closed"));
    }

    /**
     * Nothing is logged unless at least one connection is out of order. In that case the general
     * warning comes first, then each such connection's milestones, then the two shutdown
     * milestones.
     */
    void reportUnexpectedPattern() {
        List<ConnectionMonitor> problematic = connections.stream()
            .filter(this::isOutOfOrder)
            .collect(Collectors.toList());
        if (problematic.isEmpty()) {
            return;
        }
        LOG.warn("Detected unexpected communication pattern between build and test JVMs. This can result in incomplete test results. Please contact Develocity support at https://support.torronix.com/hc/requests/new and share the Build Scan dump.");
        problematic.forEach(ConnectionMonitor::logMilestones);
        LOG.warn(handlersTerminated.get().toString());
        LOG.warn(socketClosed.get().toString());
    }

    /**
     * Example: with handlers terminated at 500 and the socket closed at 600, a connection whose
     * all-events milestone is at 550 is out of order, because 550 is after 500.
     */
    private boolean isOutOfOrder(ConnectionMonitor connectionMonitor) {
        Milestone terminated = handlersTerminated.get();
        Milestone closed = socketClosed.get();
        if (terminated == null || closed == null) {
            // Handlers weren't terminated or the socket wasn't closed yet
            return false;
        }
        return connectionMonitor.milestones
            .stream().anyMatch(milestone -> milestone.isAfter(handlersTerminated.get()) || milestone.isAfter(socketClosed.get()));
    }

}
