/*
 * Records events by turning each timestamp and payload into a wrapped event and writing that event
 * to a spooler.
 */
package com.torronix.scan.plugin.internal.events;

import com.torronix.scan.event.wrap.EventFactory;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.plugin.internal.spool.Spooler;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

import java.util.WeakHashMap;

public final class EventRecorder implements EventSink {

    /**
     * One factory, backed by a weak-keyed map, is shared by every recorder instance.
     */
    private static final EventFactory cache = new EventFactory(new WeakHashMap<>());

    private final Spooler spooler;

    public EventRecorder(Spooler spooler) {
        this.spooler = spooler;
    }

    @Override
    public void record(EventTimestamp timestamp, EventData eventData) {
        // Passes the normalized time, the actual time (null unless the timestamp was made for an
        // explicit time) and the ordinal to the factory.
        spooler.write(cache.create(timestamp.normalized, timestamp.actual, timestamp.ordinal, eventData));
    }

    @Override
    public void recordNullable(EventTimestamp timestamp, @Nullable EventData eventData) {
        // A null payload is dropped, so nothing reaches the spooler.
        if (eventData != null) {
            record(timestamp, eventData);
        }
    }

}
