package org.gradle.internal.hash;

/**
 * Something that contributes to a hash.
 */
public interface Hashable {
    void appendToHasher(Hasher hasher);
}
