package com.torronix.maven.scan.extension.test.listener.obfuscated.retry;

import java.time.Duration;

/**
 * Represents the state of the execution. This includes the following:
 * <ul>
 *     <li>The time elapsed since the first execution attempt.</li>
 *     <li>The current attempt count.</li>
 *     <li>The result of the last attempt.</li>
 *     <li>The exception of the last attempt.</li>
 * </ul>
 *
 * @param <R> The result type.
 */
public interface Invocation<R> {
    /**
     * Returns the total elapsed time since the first attempt started.
     *
     * @return The total elapsed time since the execution's start.
     */
    Duration getElapsedTime();

    /**
     * Gets the total count of execution attempts.
     *
     * @return The number of attempts.
     */
    int getAttemptCount();

    /**
     * Gets the last failure, if present, else null.
     *
     * @param <T> The throwables type.
     * @return An exception if there was a last failure.
     */
    <T extends Throwable> T getLastFailure();

    /**
     * Gets the last result, if present, else null.
     *
     * @return A result if there was a last result.
     */
    R getLastResult();

    /**
     * Whether an attempt was made before the current one.
     *
     * @return {@code true} if this is a retry, else {@code false}.
     */
    boolean isRetry();
}
