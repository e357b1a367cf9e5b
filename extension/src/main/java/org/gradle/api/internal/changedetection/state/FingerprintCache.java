package org.gradle.api.internal.changedetection.state;

import java.util.function.Function;

import org.gradle.internal.hash.HashCode;

/**
 * Memoizes a hash derived from another hash, such as the normalized hash of a file's content.
 */
public interface FingerprintCache {
    HashCode computeIfAbsent(String absolutePath, HashCode key, Function<HashCode, HashCode> hasher);
}
