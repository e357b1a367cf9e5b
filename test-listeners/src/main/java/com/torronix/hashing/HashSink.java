package com.torronix.hashing;

import java.util.List;

/**
 * Takes the values a Hasher feeds into a running hash.
 */
public interface HashSink {

    void put(String value);

    void put(boolean value);

    void put(int value);

    void put(List<String> values);

}
