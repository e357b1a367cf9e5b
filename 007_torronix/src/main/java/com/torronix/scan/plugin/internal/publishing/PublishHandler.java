/*
 * Turns a spooling result into a PublishOutcome.
 */
package com.torronix.scan.plugin.internal.publishing;

import com.torronix.scan.plugin.internal.spool.spooling.Result;

public interface PublishHandler {
    PublishOutcome publish(Result spooling);
}
