package com.torronix.scan.eventmodel;

/**
 * Marks the data of an event that is recorded in a build scan.
 */
public interface EventData {
}
