package com.torronix.scan.event.envelope;

import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.eventmodel.Preconditions;
import com.torronix.scan.eventmodel.VersionedEventType;

/**
 * A data structure for representing an event
 *
 * @param <T> event data type
 */
public final class Event<T extends EventData> {

    /**
     * Normalized timestamp
     */
    public final long timestamp;

    /**
     * Original timestamp, only set if it differs from the normalized one
     */
    @Nullable
    public final Long actualTimestamp;

    /**
     * Ordinal
     */
    public final int ordinal;

    /**
     * The event specific data
     */
    public final T data;

    /**
     * the VET that models the event data
     */
    public final VersionedEventType versionedType;

    /**
     * Private, so every instance goes through create and its timestamp rule.
     */
    private Event(long timestamp, @Nullable Long actualTimestamp, int ordinal, T data, VersionedEventType vet) {
        this.timestamp = timestamp;
        this.actualTimestamp = actualTimestamp;
        this.ordinal = ordinal;
        this.data = Preconditions.checkNotNull(data);
        this.versionedType = Preconditions.checkNotNull(vet);
    }

    public static <T extends EventData> Event<T> create(long normalized, @Nullable Long actual, int ordinal, T eventData, VersionedEventType vet) {
        // Keeps actual only when it differs, e.g. (1000, 1000L) stores null while (1000, 1003L)
        // stores 1003. actual is unboxed here, so values are compared, not references.
        Long actualTimestamp = actual != null && actual != normalized ? actual : null;
        return new Event<>(normalized, actualTimestamp, ordinal, eventData, vet);
    }

    @Override
    public String toString() {
        return "Event{" +
            "timestamp=" + timestamp +
            ", actualTimestamp=" + actualTimestamp +
            ", ordinal=" + ordinal +
            ", data=" + data +
            ", vet='" + versionedType +
            '}';
    }
}
