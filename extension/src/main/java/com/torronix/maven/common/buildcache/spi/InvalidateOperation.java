/*
 * Descriptor that asks to invalidate the cached state of one goal execution; its declared result
 * is InvalidateResult.
 */
package com.torronix.maven.common.buildcache.spi;

import com.torronix.maven.common.mojo.ExecutionContext;

public class InvalidateOperation implements OperationDescriptor<InvalidateResult> {

    private final ExecutionContext goalExecution;

    public InvalidateOperation(ExecutionContext goalExecution) {
        this.goalExecution = goalExecution;
    }

    public ExecutionContext getGoalExecution() {
        return goalExecution;
    }

}
