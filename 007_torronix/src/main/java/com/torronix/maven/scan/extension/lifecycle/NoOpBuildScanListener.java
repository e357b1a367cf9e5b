/*
 * Implements the listener with empty methods, so every lifecycle callback is ignored and nothing
 * is captured or published.
 */
package com.torronix.maven.scan.extension.lifecycle;

import org.apache.maven.eventspy.EventSpy;

public final class NoOpBuildScanListener implements BuildScanListener {
    public NoOpBuildScanListener() {
    }

    @Override
    public void init(EventSpy.Context context) {
    }

    @Override
    public void onEvent(Object event) {
    }

    @Override
    public void complete() {
    }
}
