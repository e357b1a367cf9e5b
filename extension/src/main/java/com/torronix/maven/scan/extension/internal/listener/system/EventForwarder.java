/*
 * Stamps each event with the clock's next timestamp, taken on whatever thread calls forward, then
 * hands both to the dispatcher.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import com.torronix.scan.plugin.internal.timestamp.Timestamps;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

/**
 * Forwards all events to the dispatcher with a fresh timestamp.
 */
final class EventForwarder {
    private final Timestamps clock;
    private final EventDispatcher dispatcher;

    EventForwarder(Timestamps clock, EventDispatcher dispatcher) {
        this.clock = clock;
        this.dispatcher = dispatcher;
    }

    void forward(Object event) {
        // The timestamp is taken before dispatch, so it reflects publish time rather than the time
        // a listener runs.
        EventTimestamp timestamp = clock.nextOnAnyThread();

        dispatcher.dispatch(event, timestamp);
    }
}
