/*
 * Delivers an event object and its timestamp to whichever listeners handle it.
 */
package com.torronix.maven.scan.extension.internal.listener.system;

import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

/**
 * Dispatch of events
 */
interface EventDispatcher {
    void dispatch(Object event, EventTimestamp timestamp);
}
