/*
 * Supplies the current time as a long for creating event timestamps.
 */
package com.torronix.scan.plugin.internal.timestamp;

public interface Clock {

    long now();

}
