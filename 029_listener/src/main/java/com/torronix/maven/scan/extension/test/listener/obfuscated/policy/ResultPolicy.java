/*
 * Decides whether a result or a failure needs handling by testing the predicates in its retry
 * config; that same config is returned as the policy's config.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.policy;

import com.torronix.maven.scan.extension.test.listener.obfuscated.core.Config;
import com.torronix.maven.scan.extension.test.listener.obfuscated.core.Policy;
import com.torronix.maven.scan.extension.test.listener.obfuscated.core.RetryConfig;
import com.torronix.maven.scan.extension.test.listener.obfuscated.function.ResultPredicate;

public interface ResultPolicy<R> extends Policy<R> {

    RetryConfig<R> getPolicyConfig();

    default boolean shouldRetry(R result, Throwable throwable) {
        RetryConfig<R> config = getPolicyConfig();
        // With no predicates, only a failure counts, whatever the result value.
        if (config.getPredicates().isEmpty()) {
            return throwable != null;
        }

        for (ResultPredicate resultPredicate : config.getPredicates()) {
            try {
                if (resultPredicate.test(result, throwable)) {
                    return true;
                }
            } catch (Throwable ignore) {
                // a predicate that throws does not count as a match
            }
        }
        // When no predicate matches, a plain result is not handled, and a failure still counts
        // unless the config ignores unmatched exceptions.
        return throwable != null && !config.ignoresUnmatchedExceptions();
    }

    @Override
    default Config getConfig() {
        return getPolicyConfig();
    }

}
