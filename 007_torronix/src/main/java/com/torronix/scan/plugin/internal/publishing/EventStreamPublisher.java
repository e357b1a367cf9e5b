/*
 * Sends a spooled event stream and returns the ingest result; implementations may throw any
 * exception.
 */
package com.torronix.scan.plugin.internal.publishing;

import com.torronix.scan.client.ingest.ScanResult;
import com.torronix.scan.plugin.internal.spool.EventStream;

public interface EventStreamPublisher {
    ScanResult publishEvents(EventStream eventStream) throws Exception;
}
