/*
 * Contract for sinks that serialize events one at a time; closing releases the underlying output.
 */
package com.torronix.scan.event.io;

import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.event.envelope.Event;

import java.io.Closeable;
import java.io.IOException;

public interface EventWriter extends Closeable {

    void write(Event<? extends EventData> event) throws IOException;

}
