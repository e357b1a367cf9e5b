package com.torronix.scan.plugin.internal.timestamp;

import java.util.function.IntSupplier;

public final class EventTimestamp {

    /**
     * The time of the event, normalized so that event times monotonically increase.
     * <p>
     * This is an approximation of the system time.
     */
    public final long normalized;

    /**
     * The original "actual" time of the event.
     * <p>
     * This is <code>null</code> except for timestamps created via {@link Timestamps#nextForTime(long)}.
     */
    public final Long actual;

    /**
     * Sequence number from the issuing Timestamps; distinguishes events that share a normalized
     * time.
     */
    public final int ordinal;

    private final IntSupplier sequence;

    public EventTimestamp(long normalized, int ordinal, IntSupplier sequence) {
        this.normalized = normalized;
        this.actual = null;
        this.ordinal = ordinal;
        this.sequence = sequence;
    }

    public EventTimestamp(long normalized, long actual, int ordinal, IntSupplier sequence) {
        this.normalized = normalized;
        this.actual = actual;
        this.ordinal = ordinal;
        this.sequence = sequence;
    }

    /**
     * Copy with the same times and a fresh ordinal from the shared sequence; a null actual stays
     * null.
     */
    public EventTimestamp withNextOrdinal() {
        return actual == null
                ? new EventTimestamp(normalized, sequence.getAsInt(), sequence)
                : new EventTimestamp(normalized, actual, sequence.getAsInt(), sequence);
    }

}
