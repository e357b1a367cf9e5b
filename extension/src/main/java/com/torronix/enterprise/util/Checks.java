package com.torronix.enterprise.util;

import java.util.function.Supplier;

public final class Checks {

    private Checks() {
    }

    /**
     * The message is only built when the check fails.
     */
    public static void checkState(boolean expression, Supplier<String> message) {
        if (!expression) {
            throw new IllegalStateException(message.get());
        }
    }
}
