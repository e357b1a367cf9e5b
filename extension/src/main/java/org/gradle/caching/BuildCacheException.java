package org.gradle.caching;

import org.gradle.api.GradleException;

/**
 * A cache service failed to load or store an entry.
 */
public class BuildCacheException extends GradleException {
    public BuildCacheException(String message) {
        super(message);
    }

    public BuildCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
