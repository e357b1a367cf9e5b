/*
 * Serializable base for test start and finish events, holding when the event happened and which
 * test it concerns; both fields are set once in the constructor.
 */
package com.torronix.maven.scan.extension.test.event;

import com.torronix.maven.scan.extension.test.event.internal.TestDescriptor;

import java.io.Serializable;

public abstract class TestListenerEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    public final long eventTime;
    public final TestDescriptor testDescriptor;

    protected TestListenerEvent(long eventTime, TestDescriptor testDescriptor) {
        this.eventTime = eventTime;
        this.testDescriptor = testDescriptor;
    }
}
