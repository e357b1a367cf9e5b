/*
 * Contract for writing a timestamped event stream out as a dump.
 */
package com.torronix.scan.plugin.internal.dump;

import com.torronix.scan.plugin.internal.events.EventStream;

public interface Dumper {
    void dump(long timestamp, EventStream stream);
}
