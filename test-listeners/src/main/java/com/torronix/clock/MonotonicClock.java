/*
 * Gives wall-clock milliseconds that never go backwards. A sync point pairs a wall-clock reading
 * with a nanoTime reading, and each call adds the nanoTime elapsed since then to it. Once the sync
 * interval has passed, a fresh wall-clock reading becomes the new sync point. All state is held in
 * atomics, and every returned value passes through enforceMonotonic, which keeps the largest value
 * returned so far.
 */
package com.torronix.clock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class MonotonicClock implements Clock {
    private static final long DEFAULT_SYNC_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(3);

    private final TimeSource timeSource;
    private final long syncIntervalMillis;
    private final AtomicLong syncedWallMillis;
    private final AtomicLong syncedNanos;
    private final AtomicLong lastReturnedMillis = new AtomicLong(0);

    public MonotonicClock() {
        this(TimeSource.SYSTEM, DEFAULT_SYNC_INTERVAL_MILLIS);
    }

    /**
     * Takes the first sync point from the given source. This package-private form accepts a custom
     * time source and sync interval.
     */
    MonotonicClock(TimeSource timeSource, long syncIntervalMillis) {
        long nanoTime = timeSource.nanoTime();
        long currentTimeMillis = timeSource.currentTimeMillis();
        this.timeSource = timeSource;
        this.syncIntervalMillis = syncIntervalMillis;
        this.syncedNanos = new AtomicLong(nanoTime);
        this.syncedWallMillis = new AtomicLong(currentTimeMillis);
        this.lastReturnedMillis.set(currentTimeMillis);
    }

    @Override
    public long currentTimeMillis() {
        long nowNanos = timeSource.nanoTime();
        long syncNanos = syncedNanos.get();
        long syncMillis = syncedWallMillis.get();
        long sinceSyncNanos = nowNanos - syncNanos;
        // Example: syncMillis 1000 and 2.5 s of elapsed nanos give 2500 ms since sync, which is
        // under the default 3000 ms interval, so 3500 is returned unless a larger value was
        // already returned.
        long sinceSyncMillis = TimeUnit.NANOSECONDS.toMillis(sinceSyncNanos);
        if (shouldResync(nowNanos, syncNanos, sinceSyncMillis)) {
            return resync(syncMillis);
        }
        return enforceMonotonic(syncMillis + sinceSyncMillis);
    }

    private boolean shouldResync(long nowNanos, long syncNanos, long sinceSyncMillis) {
        // Only the thread whose compare-and-set moves the sync nanos does the resync. Concurrent
        // threads that lose keep extrapolating from the old sync point.
        return sinceSyncMillis >= syncIntervalMillis && syncedNanos.compareAndSet(syncNanos, nowNanos);
    }

    private long resync(long syncMillis) {
        long newSyncMillis = enforceMonotonic(timeSource.currentTimeMillis());
        // The wall-clock sync value is replaced only if no other thread changed it since it was
        // read, but the new reading is returned either way.
        syncedWallMillis.compareAndSet(syncMillis, newSyncMillis);
        return newSyncMillis;
    }

    // Never returns a value smaller than one already returned.
    private long enforceMonotonic(long newTime) {
        long current;
        do {
            current = lastReturnedMillis.get();
            // A time that is not larger returns the highest value already handed out, so a wall
            // clock that steps back yields flat time rather than a drop.
            if (newTime <= current) {
                return current;
            }
        }
        while (!lastReturnedMillis.compareAndSet(current, newTime));

        return newTime;
    }

    interface TimeSource {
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

        long currentTimeMillis();

        long nanoTime();
    }
}
