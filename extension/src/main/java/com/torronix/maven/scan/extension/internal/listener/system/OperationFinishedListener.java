/*
 * Callback for a finished cache operation; result and failure are marked nullable and are passed
 * as given.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

public interface OperationFinishedListener<D, R> {
    void finished(D descriptor, @Nullable R result, @Nullable Throwable failure, EventTimestamp timestamp, AttachmentRegistry context);
}
