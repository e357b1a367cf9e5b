package com.torronix.scan.plugin.internal.timestamp;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides monotonically increasing timestamps.
 * The clock tracks progress of System.nanoTime() since the last sync point and, once the sync interval
 * has elapsed, resynchronizes with the system clock. To ensure monotonicity even when the system clock
 * moves backwards, timestamps are also pegged to the last issued timestamp.
 */
public final class MonotonicClock implements Clock {

    /**
     * Drift of the nanoTime-based time is corrected against the wall clock at most this often.
     */
    private static final long DEFAULT_SYNC_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(3);

    private final TimeSource timeSource;
    private final long syncIntervalMillis;

    private final AtomicLong syncNanos;
    private final AtomicLong syncMillis;

    private final AtomicLong lastIssued = new AtomicLong(0L);

    public MonotonicClock() {
        this(TimeSource.SYSTEM, DEFAULT_SYNC_INTERVAL_MILLIS);
    }

    MonotonicClock(TimeSource timeSource, long syncIntervalMillis) {
        // Both readings are taken together so the sync point pairs nanos and millis from nearly
        // the same moment.
        long nanoTime = timeSource.nanoTime();
        long currentTimeMillis = timeSource.currentTimeMillis();

        this.timeSource = timeSource;
        this.syncIntervalMillis = syncIntervalMillis;
        this.syncNanos = new AtomicLong(nanoTime);
        this.syncMillis = new AtomicLong(currentTimeMillis);

        // The first floor is the wall clock at construction; monotonic never returns less.
        lastIssued.set(currentTimeMillis);
    }

    /**
     * Get the next timestamp.
     */
    @Override
    public long now() {
        long nowNanos = timeSource.nanoTime();

        long syncNanos = this.syncNanos.get();
        long syncMillis = this.syncMillis.get();
        // Conversion to millis truncates, e.g. 2,999,999 ns counts as 2 ms.
        long sinceSyncNanos = nowNanos - syncNanos;
        long sinceSyncMillis = TimeUnit.NANOSECONDS.toMillis(sinceSyncNanos);

        // Only the thread whose CAS succeeds resyncs; others past the interval still use the old
        // sync point through monotonic.
        if (shouldResync(nowNanos, syncNanos, sinceSyncMillis)) {
            return resync(syncMillis);
        } else {
            // E.g. sync at 1000 ms plus 1,500,000,000 ns elapsed gives 2500, unless a later time
            // was already issued.
            return monotonic(syncMillis + sinceSyncMillis);
        }
    }

    /**
     * Checks whether the sync interval has elapsed and, if so, claims the resync by a CAS on the sync nano time.
     */
    private boolean shouldResync(long nowNanos, long syncNanos, long sinceSyncMillis) {
        // The interval check must come first: the CAS moves syncNanos, so running it on every call
        // would reset the sync point each time.
        return sinceSyncMillis >= syncIntervalMillis && this.syncNanos.compareAndSet(syncNanos, nowNanos);
    }

    /**
     * Force sync with system clock. Avoids moving back in time by using the last issued time if the new time is "behind"
     * (maintains the last issued result if the system clock moved backwards since the last observation).
     */
    private long resync(long syncMillis) {
        long newSyncMillis = monotonic(timeSource.currentTimeMillis());
        // If this CAS fails, another thread already moved syncMillis and this value is not stored.
        this.syncMillis.compareAndSet(syncMillis, newSyncMillis);
        return newSyncMillis;
    }

    /**
     * Returns a monotonically increasing time - the newTime if newTime is greater than the last issued, otherwise last issued
     * (which may occur when resync resets the sync times as a result of the system clock rolling back).
     */
    private long monotonic(long newTime) {
        for (; ; ) {
            long current = lastIssued.get();
            if (newTime <= current) {
                // The clock went backwards or stood still, so the last issued time is repeated.
                return current;
            } else {
                // Retry after losing the CAS so concurrent callers never lower lastIssued.
                if (lastIssued.compareAndSet(current, newTime)) {
                    return newTime;
                }
            }
        }
    }

    interface TimeSource {

        long currentTimeMillis();

        long nanoTime();

        TimeSource SYSTEM = new TimeSource() {
            @Override
            public long currentTimeMillis() {
                return System.currentTimeMillis();
            }

            @Override
            public long nanoTime() {
                return System.nanoTime();
            }
        };

    }

}
