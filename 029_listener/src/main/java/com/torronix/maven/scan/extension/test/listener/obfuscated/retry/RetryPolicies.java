/*
 * Entry point that builds a RetryExecutor from one required outer policy plus any further
 * policies.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

import com.torronix.maven.scan.extension.test.listener.obfuscated.util.Lists;
import com.torronix.maven.scan.extension.test.listener.obfuscated.util.Preconditions;

/**
 * Creates an executor for the passed policies.
 */
public class RetryPolicies {
    @SafeVarargs
    public static <R, P extends Policy<R>> RetryExecutor<R> of(P outerPolicy, P... policies) {
        // A null outer policy fails here; RetryStatus rejects nulls among the other policies
        // later.
        Preconditions.checkNotNull(outerPolicy, "outerPolicy");
        return new RetryExecutor<>(Lists.of(outerPolicy, policies));
    }
}
