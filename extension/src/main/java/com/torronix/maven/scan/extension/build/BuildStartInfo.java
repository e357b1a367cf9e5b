package com.torronix.maven.scan.extension.build;

import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

/**
 * Immutable holder for one build start EventTimestamp; null is not rejected.
 */
public final class BuildStartInfo {

    public final EventTimestamp timestamp;

    public BuildStartInfo(EventTimestamp timestamp) {
        this.timestamp = timestamp;
    }

}
