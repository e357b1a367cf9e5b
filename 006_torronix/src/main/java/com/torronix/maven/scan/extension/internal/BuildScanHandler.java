/*
 * Lifecycle contract through which the event spy forwards init, onEvent and close.
 */
package com.torronix.maven.scan.extension.internal;

import org.apache.maven.eventspy.EventSpy;

public interface BuildScanHandler {
    void init(EventSpy.Context context) throws Exception;

    void onEvent(Object event);

    void close() throws InterruptedException;
}
