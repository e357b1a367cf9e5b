package com.torronix.hashing;

/**
 * Writes a value's identifying content into a sink.
 */
public interface Hasher<T> {

    void hash(T input, HashSink spec);

}
