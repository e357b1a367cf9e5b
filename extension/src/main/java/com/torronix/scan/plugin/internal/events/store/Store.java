/*
 * Contract for persisting an event stream under a given timestamp.
 */
package com.torronix.scan.plugin.internal.events.store;

import com.torronix.scan.plugin.internal.events.EventStream;

import java.io.IOException;

public interface Store {
    void store(long timestamp, EventStream stream) throws IOException;
}
