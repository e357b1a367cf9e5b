package com.torronix.scan.plugin.internal.sanitize;

/**
 * Single-method interface, so a lambda or method reference can implement it.
 */
public interface ThrowableSanitizer {

    /**
     * Returns a deeply sanitized throwable.
     */
    Throwable deepSanitize(Throwable throwable);

}
