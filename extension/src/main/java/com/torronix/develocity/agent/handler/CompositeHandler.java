/*
 * Passes key/value entries to a fixed, ordered list of handlers: handle stops at the first handler
 * that accepts an entry, while flush reaches them all.
 */
package com.torronix.develocity.agent.handler;

import com.torronix.scan.eventmodel.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CompositeHandler
    implements Handler {

    private final List<Handler> handlers;

    public CompositeHandler(Handler... handlers) {
        this.handlers = Collections.unmodifiableList(Arrays.asList(handlers));
    }

    @Override
    public boolean handle(String agentName, String key, @Nullable String value) {

        // Example: with handlers A and B, if A returns true, B never sees the entry; with no
        // handlers, the result is false.
        for (Handler handler : this.handlers) {
            if (handler.handle(agentName, key, value)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void flush() {
        for (Handler handler : this.handlers) {
            handler.flush();
        }
    }

}
