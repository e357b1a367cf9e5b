package org.gradle.caching.internal.controller;

import java.io.IOException;
import java.io.OutputStream;

import org.gradle.caching.BuildCacheKey;

/**
 * Writes the content of the entry for the key.
 */
public interface BuildCacheStoreCommand {
    BuildCacheKey getKey();

    Result store(OutputStream output) throws IOException;

    interface Result {
        long getArtifactEntryCount();
    }
}
