package com.torronix.clock;

/**
 * Source of wall-clock milliseconds for the test listeners.
 */
public interface Clock {

    long currentTimeMillis();

}
