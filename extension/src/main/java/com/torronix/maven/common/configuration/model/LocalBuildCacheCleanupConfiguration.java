/*
 * Holds cleanup settings for the local cache: a flag defaulting to false and two durations that
 * stay null until set.
 */
package com.torronix.maven.common.configuration.model;

import java.time.Duration;

public class LocalBuildCacheCleanupConfiguration {

    public boolean enabled;
    public Duration interval;
    public Duration retention;

}
