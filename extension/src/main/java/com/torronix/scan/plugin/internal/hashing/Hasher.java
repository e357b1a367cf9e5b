/*
 * Writes a value of type T into a HashSink, for types that don't hash themselves.
 */
package com.torronix.scan.plugin.internal.hashing;

public interface Hasher<T> {
    void hash(T value, HashSink sink);
}
