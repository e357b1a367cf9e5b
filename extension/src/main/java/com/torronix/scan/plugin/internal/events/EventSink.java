/*
 * Receives timestamped events; the nullable variant lets callers pass an absent payload, which
 * EventRecorder skips instead of recording.
 */
package com.torronix.scan.plugin.internal.events;

import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

public interface EventSink {

    void record(EventTimestamp timestamp, EventData eventData);

    void recordNullable(EventTimestamp timestamp, @Nullable EventData eventData);

}
