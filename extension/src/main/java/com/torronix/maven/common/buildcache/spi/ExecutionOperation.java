/*
 * Descriptor that asks for the execution details of one goal execution; its declared result is
 * ExecutionDetails.
 */
package com.torronix.maven.common.buildcache.spi;

import com.torronix.maven.common.mojo.ExecutionContext;

public class ExecutionOperation implements OperationDescriptor<ExecutionDetails> {

    private final ExecutionContext goalExecution;

    public ExecutionOperation(ExecutionContext goalExecution) {
        this.goalExecution = goalExecution;
    }

    public ExecutionContext getGoalExecution() {
        return goalExecution;
    }

}
