package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

/**
 * Base class for policies whose config is a {@link PolicyState}.
 *
 * @param <C> The config type.
 * @param <R> The result type.
 */
public abstract class ConfigurableRetryPolicy<S, C extends PolicyState<R>, R> extends BasePolicy<S, C, R> {
    /**
     * Narrows the config to PolicyState types and passes it to BasePolicy unchanged.
     */
    protected ConfigurableRetryPolicy(C config) {
        super(config);
    }
}
