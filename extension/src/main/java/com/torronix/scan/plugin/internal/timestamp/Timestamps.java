package com.torronix.scan.plugin.internal.timestamp;

public interface Timestamps {

    /**
     * Get the next timestamp.  May not be called on a thread from the plugin's thread pool.
     */
    EventTimestamp next();

    /**
     * Get the next timestamp without verification of the current thread.  May be called from any thread.
     */
    EventTimestamp nextOnAnyThread();

    /**
     * Pairs a fresh normalized time with the given actual time.
     */
    EventTimestamp nextForTime(long timestamp);

}
