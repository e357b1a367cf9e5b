package org.gradle.api;

/**
 * Base of the unchecked failures raised by the build cache internals.
 */
public class GradleException extends RuntimeException {
    public GradleException(String message) {
        super(message);
    }

    public GradleException(String message, Throwable cause) {
        super(message, cause);
    }
}
