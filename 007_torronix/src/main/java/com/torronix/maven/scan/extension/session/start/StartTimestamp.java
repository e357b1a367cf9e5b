package com.torronix.maven.scan.extension.session.start;

import com.torronix.scan.plugin.internal.event.clock.Timestamp;

/**
 * Immutable holder for one build start Timestamp; null is not rejected.
 */
public final class StartTimestamp {

    public final Timestamp timestamp;

    public StartTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

}
