/*
 * Lets an object write its own identifying fields into a HashSink.
 */
package com.torronix.scan.plugin.internal.hashing;

public interface Hashable {
    void hashInto(HashSink sink);
}
