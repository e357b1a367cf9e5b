package org.gradle.caching.internal.command;

/**
 * Told before a found entry replaces the outputs, and of a failure while it does.
 */
public interface BuildCacheLoadListener {
    void beforeLoad();

    void handleError(Throwable error);
}
