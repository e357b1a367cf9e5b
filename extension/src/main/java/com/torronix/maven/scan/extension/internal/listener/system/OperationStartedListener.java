/*
 * Callback for a started cache operation, given its descriptor, timestamp and context.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

public interface OperationStartedListener<D> {
    void started(D descriptor, EventTimestamp timestamp, AttachmentRegistry context);
}
