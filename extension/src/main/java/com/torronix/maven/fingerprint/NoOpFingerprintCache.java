/*
 * Computes the hash through the given function on every call and stores nothing; absolutePath is
 * ignored.
 */
package com.torronix.maven.fingerprint;

import java.util.function.Function;

import org.gradle.api.internal.changedetection.state.FingerprintCache;
import org.gradle.internal.hash.HashCode;

class NoOpFingerprintCache implements FingerprintCache {
    @Override
    public HashCode computeIfAbsent(String absolutePath, HashCode key, Function<HashCode, HashCode> hasher) {
        return hasher.apply(key);
    }
}
