/*
 * Holds one value per mojo execution, built from an operation key by the factory given at
 * construction. store creates and records a value and throws IllegalStateException if the
 * execution already has one. take removes and returns the value and throws if none is stored, so
 * each store must be matched by exactly one take for the same execution id.
 */
package com.torronix.maven.scan.extension.internal.capture.buildcache;

import com.torronix.maven.scan.extension.internal.capture.execution.MojoExecutionId;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

abstract class OperationStore<T> {
    private final Function<OperationKey, T> valueFactory;
    private final Map<MojoExecutionId, T> valueByExecutionId;

    T store(MojoExecutionId mojoExecutionId, OperationKey key) {
        T value = this.valueFactory.apply(key);
        // The put happens before the duplicate check, so when the exception is thrown the map
        // already holds the new value in place of the old one.
        T old = this.valueByExecutionId.put(mojoExecutionId, value);

        if (old != null) {
            throw new IllegalStateException(String.format("There is already a value stored for '%s'.", mojoExecutionId));
        }
        return value;
    }

    T take(MojoExecutionId mojoExecutionId) {
        T value = this.valueByExecutionId.remove(mojoExecutionId);
        if (value == null) {
            throw new IllegalStateException(String.format("There was no value stored for '%s'.", mojoExecutionId));
        }
        return value;
    }

    OperationStore(Function<OperationKey, T> valueFactory) {
        this.valueByExecutionId = new HashMap<>();
        this.valueFactory = valueFactory;
    }
}
