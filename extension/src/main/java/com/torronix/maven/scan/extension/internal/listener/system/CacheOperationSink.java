/*
 * Receives the start and finish of a cache operation, identified by its descriptor object, each
 * with a timestamp.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

/**
 * Sink for cache operations.
 */
interface CacheOperationSink {
    void started(Object descriptor, EventTimestamp timestamp);

    void finished(Object descriptor, Object result, Throwable failure, EventTimestamp timestamp);
}
