/*
 * Wraps event data in an Event, taking the EventType of the data's concrete class from the
 * supplied map, which computeIfAbsent fills on first use.
 */
package com.torronix.scan.event.wrap;

import com.torronix.scan.eventmodel.EventData;

import java.util.Map;

public final class EventFactory {

    private final Map<Class<? extends EventData>, EventType> cache;

    public EventFactory(Map<Class<? extends EventData>, EventType> cache) {
        this.cache = cache;
    }

    public <T extends EventData> Event<T> create(long timestamp, Long actualTimestamp, int ordinal, T eventData) {
        return Event.create(timestamp, actualTimestamp, ordinal, eventData, cache.computeIfAbsent(eventData.getClass(), EventType::new));
    }

}
