/*
 * Creates event timestamps from a monotonic clock and a counter that numbers timestamps in the
 * order they are issued, starting at 0. The same counter is handed to every timestamp as its
 * sequence, so ordinals drawn through a timestamp later continue one shared numbering. next and
 * nextForTime refuse to run on threads whose name marks them as the plugin's worker threads.
 */
package com.torronix.scan.plugin.internal.timestamp;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

public class DefaultTimestamps implements Timestamps {

    private final Clock source;

    private final AtomicInteger counter = new AtomicInteger();
    /**
     * Bound to nextSequence so that timestamps can draw further ordinals from this instance's
     * counter.
     */
    private final IntSupplier sequence = this::nextSequence;

    public DefaultTimestamps() {
        this.source = new MonotonicClock();
    }

    @Override
    public EventTimestamp next() {
        checkNotWorkerThread();
        return create(source.now());
    }

    @Override
    public EventTimestamp nextOnAnyThread() {
        return create(source.now());
    }

    @Override
    public EventTimestamp nextForTime(long timestamp) {
        checkNotWorkerThread();
        // The clock's time becomes the normalized value, and the caller's time is kept as the
        // actual one.
        return new EventTimestamp(source.now(), timestamp, nextSequence(), sequence);
    }

    private EventTimestamp create(long currentTime) {
        return new EventTimestamp(currentTime, nextSequence(), sequence);
    }

    private int nextSequence() {
        return counter.getAndIncrement();
    }

    private void checkNotWorkerThread() {
        // Only the thread-name prefix is checked; nextOnAnyThread skips this check.
        if (Thread.currentThread().getName().startsWith("gradle-enterprise-worker-")) {
            throw new IllegalStateException("Timestamps must not be generated on the Build Scan worker thread");
        }
    }
}
