/*
 * Policy state whose getDelay returns the inherited delay field unchanged.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

import java.time.Duration;

public class DelayRetryResult<R> extends PolicyState<R> {
    @Override
    public Duration getDelay() {
        return delay;
    }
}
