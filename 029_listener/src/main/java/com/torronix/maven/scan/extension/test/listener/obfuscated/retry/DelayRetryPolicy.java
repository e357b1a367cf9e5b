package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

/**
 * A policy whose config is a {@link DelayRetryResult}.
 *
 * @param <R> The return type.
 */
public interface DelayRetryPolicy<R> extends Policy<R> {

    /**
     * getConfig returns this fallback result.
     */
    DelayRetryResult<R> getFallbackResult();

    @Override
    default Config getConfig() {
        return this.getFallbackResult();
    }
}
