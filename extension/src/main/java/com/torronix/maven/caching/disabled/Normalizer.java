/*
 * Names a normalization by id; forId wraps any string without checking it.
 */
package com.torronix.maven.caching.disabled;

public interface Normalizer {
    static Normalizer forId(String id) {
        return () -> id;
    }

    String getId();
}
