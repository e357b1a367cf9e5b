package org.gradle.caching.internal.controller;

import java.io.IOException;
import java.io.InputStream;

import org.gradle.caching.BuildCacheKey;

/**
 * Restores an entry found under the key from its content.
 */
public interface BuildCacheLoadCommand<T> {
    BuildCacheKey getKey();

    Result<T> load(InputStream input) throws IOException;

    interface Result<T> {
        long getArtifactEntryCount();

        T getMetadata();
    }
}
