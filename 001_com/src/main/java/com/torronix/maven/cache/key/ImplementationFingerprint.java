/*
 * Fingerprints a goal implementation from three parts: a platform hash, the mojo type name and the
 * hash of its class loader's file collection. create combines them into one hash up front, and
 * appendToHashBuilder feeds only that combined hash into a cache key, while the parts stay
 * available through getters.
 */
package com.torronix.maven.cache.key;

import com.torronix.nullability.Nullable;

import org.shared.core.fingerprint.FileCollectionFingerprint;
import org.shared.core.hash.HashValue;
import org.shared.core.hash.Hashes;
import org.shared.core.hash.ValueHasher;

public class ImplementationFingerprint implements HashParticipant {

    public static ImplementationFingerprint create(HashValue platformHash, String mojoTypeName, FileCollectionFingerprint classLoaderFingerprint) {
        HashValue hashCode = computeHash(platformHash, mojoTypeName, classLoaderFingerprint);
        return new ImplementationFingerprint(hashCode, platformHash, mojoTypeName, classLoaderFingerprint);
    }

    /**
     * The puts go in a fixed order: platform hash, then type name, then class-loader hash.
     * Changing that order changes every derived hash.
     */
    private static HashValue computeHash(HashValue platformHash, String mojoTypeName, FileCollectionFingerprint classLoaderFingerprint) {
        ValueHasher hasher = Hashes.newHasher();
        hasher.putHash(platformHash);
        hasher.putString(mojoTypeName);
        hasher.putHash(classLoaderFingerprint.getHash());
        return hasher.hash();
    }

    private final HashValue hashCode;
    private final HashValue platformHash;
    private final String mojoTypeName;
    private final FileCollectionFingerprint classLoaderFingerprint;

    private ImplementationFingerprint(HashValue hashCode, HashValue platformHash, String mojoTypeName, FileCollectionFingerprint classLoaderFingerprint) {
        this.hashCode = hashCode;
        this.platformHash = platformHash;
        this.mojoTypeName = mojoTypeName;
        this.classLoaderFingerprint = classLoaderFingerprint;
    }

    @Nullable
    public HashValue getHashCode() {
        return hashCode;
    }

    @Override
    public void appendToHashBuilder(CacheKeyHasher hashBuilder) {
        hashBuilder.putHash(hashCode);
    }

    public HashValue getPlatformHash() {
        return platformHash;
    }

    public String getMojoTypeName() {
        return mojoTypeName;
    }

    public FileCollectionFingerprint getClassLoaderFingerprint() {
        return classLoaderFingerprint;
    }

}
