/*
 * Callback that receives each event with its timestamp and the shared attachment context.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

public interface EventListener<T> {
    void onEvent(T event, EventTimestamp timestamp, AttachmentRegistry context);
}
