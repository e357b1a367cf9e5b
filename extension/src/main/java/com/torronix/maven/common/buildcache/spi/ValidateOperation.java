/*
 * Descriptor that asks to validate one goal execution; its declared result is ValidateResult.
 */
package com.torronix.maven.common.buildcache.spi;

import com.torronix.maven.common.mojo.ExecutionContext;

public class ValidateOperation implements OperationDescriptor<ValidateResult> {

    private final ExecutionContext goalExecution;

    public ValidateOperation(ExecutionContext goalExecution) {
        this.goalExecution = goalExecution;
    }

    public ExecutionContext getGoalExecution() {
        return goalExecution;
    }

}
