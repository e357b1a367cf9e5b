/*
 * Emits started and finished events for test executors, keyed by descriptor, and tracks which
 * executors are still open. start assigns an id from the id store. finish releases that id,
 * notifies the file-transfer recorder and emits the finished event. pendingStarts maps each open
 * descriptor to an optional timestamp set by updateStart, which becomes its finish time. finishAll
 * closes whatever is still open.
 */
package com.torronix.scan.plugin.internal.testexecutor;

import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.event.Event;
import com.torronix.scan.plugin.internal.event.filetransfer.FileTransferRecorder;
import com.torronix.scan.plugin.internal.event.time.Timestamp;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public class ExecutorTracker<DESC> {

    private final TestExecutorEventFactory<DESC> eventFactory;
    private final Consumer<Event> eventSink;
    private final TestExecutorIdStore<DESC> testExecutorIdStore;
    private final FileTransferRecorder fileTransferRecorder;

    /**
     * Values stay null until updateStart sets them, so membership is checked with containsKey
     * rather than by looking for a null value.
     */
    private final Map<DESC, Timestamp> pendingStarts = new HashMap<>();

    public ExecutorTracker(
        TestExecutorEventFactory<DESC> eventFactory,
        Consumer<Event> eventSink,
        TestExecutorIdStore<DESC> testExecutorIdStore,
        FileTransferRecorder fileTransferRecorder
    ) {
        this.eventFactory = eventFactory;
        this.eventSink = eventSink;
        this.testExecutorIdStore = testExecutorIdStore;
        this.fileTransferRecorder = fileTransferRecorder;
    }

    public void start(Timestamp startTime, DESC executorDescriptor) {
        if (pendingStarts.containsKey(executorDescriptor)) {
            // Starting a descriptor that is still open first finishes the earlier run, at its
            // updated timestamp or else at the new start time.
            finish(firstNonNull(pendingStarts.remove(executorDescriptor), startTime), executorDescriptor);
        }
        pendingStarts.put(executorDescriptor, null);
        long executorId = testExecutorIdStore.assign(executorDescriptor);
        eventSink.accept(eventFactory.started(startTime, executorId, executorDescriptor));
    }

    public void updateStart(Timestamp startTime, DESC executorDescriptor) {
        // Map.replace only changes existing keys, so an update for a descriptor that was never
        // started is ignored.
        pendingStarts.replace(executorDescriptor, startTime);
    }

    public void finishAll(Timestamp buildStartTimestamp) {
        // Entries that were never updated finish at the build start timestamp.
        pendingStarts.forEach(
            (descriptor, startTime) -> finish(firstNonNull(startTime, buildStartTimestamp), descriptor)
        );
        pendingStarts.clear();
    }

    private void finish(Timestamp finishTime, DESC executorDescriptor) {
        long executorId = testExecutorIdStore.release(executorDescriptor);
        fileTransferRecorder.executorFinished(finishTime, executorId);
        eventSink.accept(eventFactory.finished(finishTime, executorId));
    }

    private static Timestamp firstNonNull(@Nullable Timestamp first, @Nullable Timestamp second) {
        // Throws NullPointerException only when both arguments are null.
        return first == null ? Objects.requireNonNull(second) : Objects.requireNonNull(first);
    }

}
