package org.gradle.caching.internal.packaging;

import org.gradle.api.GradleException;

/**
 * An exception type indicating that we were unable to recover from errors unpacking a cache entry.
 */
public class UnrecoverableUnpackingException extends GradleException {
    /**
     * Chains the original unpacking failure as the cause, keeping its stack trace.
     */
    public UnrecoverableUnpackingException(String message, Throwable cause) {
        super(message, cause);
    }
}
