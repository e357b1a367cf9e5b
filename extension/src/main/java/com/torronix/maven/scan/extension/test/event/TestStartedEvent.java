/*
 * Event marking the start of a test; its start time is stored as the inherited eventTime.
 */
package com.torronix.maven.scan.extension.test.event;

import com.torronix.maven.scan.extension.test.event.internal.TestDescriptor;

public final class TestStartedEvent extends TestListenerEvent {

    private static final long serialVersionUID = 1L;

    public TestStartedEvent(long startTime, TestDescriptor testDescriptor) {
        super(startTime, testDescriptor);
    }
}
