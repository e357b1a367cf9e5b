/*
 * Immutable wrapper that pairs event data with its type, normalized timestamp, ordinal and an
 * optional actual timestamp. Instances come only from the package-level create method, which the
 * factory calls.
 */
package com.torronix.scan.event.wrap;

import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.eventmodel.Preconditions;

public final class Event<T extends EventData> {

    public final String type;
    public final long timestamp;

    @Nullable
    public final Long actualTimestamp;
    public final int ordinal;

    public final T data;
    public final EventType eventType;

    private Event(long timestamp, @Nullable Long actualTimestamp, int ordinal, T data, EventType eventType) {
        Preconditions.checkNotNull(data);

        this.eventType = eventType;
        // type repeats the simple class name held by eventType.
        this.type = eventType.name;

        this.timestamp = timestamp;
        this.actualTimestamp = actualTimestamp;
        this.ordinal = ordinal;
        this.data = data;
    }

    // The actual timestamp is only kept when it differs from the normalized one.
    static <T extends EventData> Event<T> create(long normalizedTimestamp, Long actualTimestamp, int ordinal, T eventData, EventType eventType) {
        // Example: normalized 1000 with actual 1000 stores null, so the sink writes only its
        // absent flag, while actual 1003 is stored. The Long is unboxed for the comparison, so
        // equal values compare by number.
        Long at = null;
        if (actualTimestamp != null) {
            if (actualTimestamp != normalizedTimestamp) {
                at = actualTimestamp;
            }
        }
        return new Event<>(normalizedTimestamp, at, ordinal, eventData, eventType);
    }

    @Override
    public String toString() {
        return "Event{" + "type='" + type + '\'' + ", timestamp=" + timestamp + ", actualTimestamp=" + actualTimestamp + ", ordinal=" + ordinal + ", data=" + data + '}';
    }
}
