package org.gradle.caching.internal.command;

import java.io.File;
import java.util.Map;

import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.controller.BuildCacheLoadCommand;
import org.gradle.caching.internal.controller.BuildCacheStoreCommand;
import org.gradle.caching.internal.origin.OriginMetadata;
import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;

/**
 * Makes the commands that unpack an entity's outputs from an entry and pack them into one.
 */
public interface BuildCacheCommandFactory {
    BuildCacheLoadCommand<LoadMetadata> createLoad(BuildCacheKey cacheKey, CacheableEntity entity, Iterable<File> localState, BuildCacheLoadListener loadListener);

    BuildCacheStoreCommand createStore(BuildCacheKey cacheKey, CacheableEntity entity, Map<String, CurrentFileCollectionFingerprint> fingerprints, long executionTime);

    /**
     * What a load restored: the entry's origin and the fingerprints of the restored trees by name.
     */
    interface LoadMetadata {
        OriginMetadata getOriginMetadata();

        Map<String, CurrentFileCollectionFingerprint> getResultingSnapshots();
    }
}
