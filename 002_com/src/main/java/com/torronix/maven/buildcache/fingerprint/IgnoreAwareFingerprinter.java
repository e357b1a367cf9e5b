/*
 * Decorates a file hasher so that its results are looked up in a fingerprint cache under a key
 * that also covers the configured manifest-attribute and properties ignores. The ignores are
 * hashed once at construction. Each hash request then combines the delegate's hash, the snapshot's
 * content hash and that ignores hash into one key. The cache either returns a stored fingerprint
 * for that key or runs the delegate.
 */
package com.torronix.maven.buildcache.fingerprint;

import com.torronix.maven.buildcache.state.HashBuilder;
import com.torronix.nullability.Nullable;

import java.util.SortedMap;
import java.util.SortedSet;

import org.shared.build.cache.fingerprint.hashing.FingerprintCache;
import org.shared.build.cache.fingerprint.hashing.HasherDecorator;
import org.shared.core.fingerprint.hashing.ContextHasher;
import org.shared.core.fingerprint.hashing.SnapshotContext;
import org.shared.core.fingerprint.hashing.SnapshotHasher;
import org.shared.core.function.CheckedSupplier;
import org.shared.core.function.UncheckedFunctions;
import org.shared.core.hash.HashCode;
import org.shared.core.hash.Hasher;
import org.shared.core.hash.Hashing;
import org.shared.core.snapshot.Job;

/**
 * Hashes path given a list of ignores.
 */
class IgnoreAwareFingerprinter implements HasherDecorator {

    private final FingerprintCache fingerprintCache;
    private final HashCode ignoresHash;

    IgnoreAwareFingerprinter(
            FingerprintCache fingerprintCache,
            SortedSet<String> normalizedManifestAttributeIgnores,
            SortedMap<String, SortedSet<String>> normalizedPropertiesIgnores
    ) {
        this.fingerprintCache = fingerprintCache;
        HashBuilder hb = HashBuilder.create();
        PropertyFingerprinter.of("normalizedManifestAttributeIgnores", normalizedManifestAttributeIgnores).appendToHashBuilder(hb);
        PropertyFingerprinter.of("normalizedPropertiesIgnores", normalizedPropertiesIgnores).appendToHashBuilder(hb);
        // Both sets go through PropertyFingerprinter in a fixed order, so equal ignore
        // configurations give equal hashes; an invalid build result is treated as a programming
        // error.
        ignoresHash = hb.build().orElseThrow(() -> new IllegalStateException("Fingerprint should never be invalid"));
    }

    @Override
    public HashCode hash(SnapshotContext fileSnapshotContext, ContextHasher delegate, HashCode delegateHash) {
        return fingerprintWithHash(fileSnapshotContext.getSnapshot(), delegateHash, () -> delegate.hash(fileSnapshotContext));
    }

    public HashCode fingerprintSnapshot(Job snapshot, SnapshotHasher delegate, HashCode delegateHash) {
        return fingerprintWithHash(snapshot, delegateHash, () -> delegate.hash(snapshot));
    }

    @Nullable
    private HashCode fingerprintWithHash(Job snapshot, HashCode delegateHash, CheckedSupplier<HashCode> delegateCall) {
        Hasher hasher = Hashing.newHasher();
        hasher.putHash(delegateHash);
        hasher.putHash(snapshot.getHash());
        // Including the ignores hash gives the same file under a different ignore configuration
        // its own cache key, instead of reusing a fingerprint computed with other ignores.
        hasher.putHash(ignoresHash);
        HashCode hash = hasher.hash();
        return fingerprintCache.getFingerprint(snapshot.getAbsolutePath(), hash, UncheckedFunctions.unchecked(__ -> delegateCall.get()));
    }
}
