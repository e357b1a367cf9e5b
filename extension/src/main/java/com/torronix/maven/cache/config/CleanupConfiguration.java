/*
 * Immutable holder for local cache cleanup settings, whether cleanup runs, how often, and how long
 * entries are kept, copied unchanged from the loaded cleanup configuration by the factory.
 */
package com.torronix.maven.cache.config;

import java.time.Duration;

public class CleanupConfiguration {
    private final boolean enabled;
    private final Duration interval;
    private final Duration retention;

    public CleanupConfiguration(boolean enabled, Duration cleanupInterval, Duration retentionPeriod) {
        this.enabled = enabled;
        this.interval = cleanupInterval;
        this.retention = retentionPeriod;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Duration getInterval() {
        return interval;
    }

    public Duration getRetention() {
        return retention;
    }
}
