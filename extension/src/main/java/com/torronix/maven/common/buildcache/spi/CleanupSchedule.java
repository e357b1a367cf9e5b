package com.torronix.maven.common.buildcache.spi;

import java.time.Instant;

/**
 * The cleanup schedule.
 */
public class CleanupSchedule {

    private final Instant lastCleanupTime;
    private final Instant dueTime;

    /**
     * Both instants are stored unchecked: dueTime need not follow lastCleanupTime, and either may
     * be null.
     */
    public CleanupSchedule(Instant lastCleanupTime, Instant dueTime) {
        this.lastCleanupTime = lastCleanupTime;
        this.dueTime = dueTime;
    }

    /**
     * The last cleanup time.
     */
    public Instant getLastCleanupTime() {
        return lastCleanupTime;
    }

    /**
     * The scheduled due time for the next cleanup.
     */
    public Instant getDueTime() {
        return dueTime;
    }

}
