package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

/**
 * A policy whose config is a {@link RetryResult}.
 *
 * @param <R> The result type.
 */
public interface RetryPolicy<R> extends Policy<R> {

    /**
     * getConfig returns this stats object.
     */
    RetryResult<R> getStats();

    @Override
    default Config getConfig() {
        return this.getStats();
    }
}
