package com.torronix.maven.common.outcome;

import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.nullability.Nullable;

import org.common.internal.operations.OperationType;

/**
 * Represents the outcome of the execution of a build step.
 */
public final class BuildOutcome implements OperationType<BuildOutcome.ExecutionHolder, BuildOutcome.Result> {

    /**
     * Represents a holder of an {@link ExecutionContext}.
     */
    public interface ExecutionHolder {
        /**
         * Gives access to the project, mojo execution and session of the build step.
         */
        ExecutionContext getExecution();
    }

    /**
     * Represents a build step result.
     * <p>
     * An outcome is one of the following:
     *  <ul>
     *      <li>Executed: the step has been executed and was not loaded from cache.</li>
     *      <li>From Cache: the step has been loaded from the build cache.</li>
     *      <li>Skipped: the step has been skipped.</li>
     *  </ul>
     */
    public interface Result {

        /**
         * Always one of the three states listed above, never more than one.
         */
        Outcome getOutcome();

        enum Outcome {
            EXECUTED,
            FROM_CACHE,
            SKIPPED
        }

        /**
         * @return The cache key for this outcome, or {@code null}.
         */
        @Nullable
        default com.torronix.maven.common.annotations.CacheKey getCacheKey() {
            // The default methods return null, so an implementation overrides only the details it
            // knows. Executed or skipped steps need not supply origin data.
            return null;
        }

        /**
         * @return The build id of the origin build, or {@code null}.
         */
        @Nullable
        default String getOriginBuildId() {
            return null;
        }

        /**
         * @return The path in the origin build, or {@code null}.
         */
        @Nullable
        default String getOriginPath() {
            return null;
        }

        /**
         * @return The elapsed time spent to attain the outcome, or {@code null}.
         */
        @Nullable
        default Long getElapsedMillis() {
            // Boxed so that "unknown" is null rather than zero.
            return null;
        }
    }

    /**
     * Cannot be instantiated; the class only serves as an operation type, with its nested
     * interfaces.
     */
    private BuildOutcome() {
    }
}
