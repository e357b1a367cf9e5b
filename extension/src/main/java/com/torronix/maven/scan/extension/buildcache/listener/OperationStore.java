package com.torronix.maven.scan.extension.buildcache.listener;

import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionId;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Holds at most one value per mojo execution, created from an operation key.
 */
abstract class OperationStore<T> {

    private final Map<MojoExecutionId, T> values;
    private final Function<OperationKey, T> factory;

    /**
     * The factory runs before the duplicate check. If the execution already has an open value this
     * throws, and the map keeps the earlier one.
     */
    T create(MojoExecutionId mojoExecutionId, OperationKey operationKey) {
        T value = factory.apply(operationKey);
        T previous = values.putIfAbsent(mojoExecutionId, value);
        if (previous != null) {
            throw new IllegalStateException(String.format("There is already a value stored for '%s'.", mojoExecutionId));
        }
        return value;
    }

    /**
     * Removes and returns the open value. It throws when there is none, so it never returns null.
     */
    T release(MojoExecutionId mojoExecutionId) {
        T previous = values.remove(mojoExecutionId);
        if (previous == null) {
            throw new IllegalStateException(String.format("There was no value stored for '%s'.", mojoExecutionId));
        }
        return previous;
    }

    OperationStore(Function<OperationKey, T> ctor) {
        this.values = new HashMap<>();
        this.factory = ctor;
    }

}
