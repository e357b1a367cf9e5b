/*
 * Base for the per-build stores: it maps each MojoExecutionId to a value built from an
 * OperationKey by the subclass's factory. A value is stored once, found any number of times and
 * released once, and the map shares that lifecycle.
 */
package com.torronix.maven.scan.extension.internal.capture.cache;

import com.torronix.maven.scan.extension.internal.capture.execution.MojoExecutionId;
import com.torronix.nullability.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

abstract class MojoKeyedStore<T> {

    private final Map<MojoExecutionId, T> values = new HashMap<>();

    private final Function<OperationKey, T> valueFactory;

    /**
     * The factory runs before the duplicate check. Storing a second time for an ID that is already
     * present throws IllegalStateException.
     */
    T store(MojoExecutionId mojoExecutionId, OperationKey operationKey) {
        T value = valueFactory.apply(operationKey);
        if (values.put(mojoExecutionId, value) != null) {
            throw new IllegalStateException(String.format("There is already a value stored for '%s'.", mojoExecutionId));
        }
        return value;
    }

    @Nullable
    T find(MojoExecutionId mojoExecutionId) {
        return values.get(mojoExecutionId);
    }

    /**
     * A second release of the same ID, or a release without an earlier store, throws instead of
     * returning null.
     */
    T release(MojoExecutionId mojoExecutionId) {
        T value = values.remove(mojoExecutionId);
        if (value == null) {
            throw new IllegalStateException(String.format("There was no value stored for '%s'.", mojoExecutionId));
        } else {
            return value;
        }
    }

    MojoKeyedStore(Function<OperationKey, T> factory) {
        this.valueFactory = factory;
    }

}
