/*
 * Handler used when scanning is disabled by system property: it ignores init, every event and
 * close, so nothing is captured or published.
 */
package com.torronix.maven.scan.extension.internal;

import org.apache.maven.eventspy.EventSpy;

public final class NoOpBuildScanHandler implements BuildScanHandler {
    @Override
    public void init(EventSpy.Context context) {
        // NOP
    }

    @Override
    public void onEvent(Object event) {
        // NOP
    }

    @Override
    public void close() {
        // NOP
    }
}
