/*
 * Contract for consuming key/value entries per agent name, where the value may be null; handle
 * reports whether the entry was accepted.
 */
package com.torronix.develocity.agent.handler;

import com.torronix.scan.eventmodel.Nullable;

public interface Handler {

    boolean handle(String agentName, String key, @Nullable String value);

    void flush();

}
