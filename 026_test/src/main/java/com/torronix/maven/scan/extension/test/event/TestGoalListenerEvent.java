/*
 * Abstract base for Event types that holds only the public, final time of the event, set once
 * through the subclass constructor.
 */
package com.torronix.maven.scan.extension.test.event;

import com.torronix.maven.scan.extension.test.listener.obfuscated.event.Event;

public abstract class TestGoalListenerEvent implements Event {
    private static final long serialVersionUID = 1L;
    public final long eventTime;

    protected TestGoalListenerEvent(long eventTime) {
        this.eventTime = eventTime;
    }
}
