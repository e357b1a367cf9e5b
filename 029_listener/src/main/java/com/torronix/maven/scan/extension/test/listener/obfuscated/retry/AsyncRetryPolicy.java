package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

/**
 * A policy whose config is an {@link AsyncRetryResult}.
 *
 * @param <R> The result type.
 */
public interface AsyncRetryPolicy<R> extends Policy<R> {
    /**
     * getConfig returns this async result.
     */
    AsyncRetryResult<R> getAsyncResult();

    @Override
    default Config getConfig() {
        return this.getAsyncResult();
    }
}
