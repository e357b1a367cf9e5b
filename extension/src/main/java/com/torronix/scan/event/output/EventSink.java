/*
 * Closeable destination that accepts wrapped events one at a time, where any write may throw
 * IOException.
 */
package com.torronix.scan.event.output;

import com.torronix.scan.event.wrap.Event;
import com.torronix.scan.eventmodel.EventData;

import java.io.Closeable;
import java.io.IOException;

public interface EventSink extends Closeable {

    void write(Event<? extends EventData>  event) throws IOException;

}
