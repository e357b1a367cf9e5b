/*
 * Descriptor that asks for the input fingerprints of one goal execution; its declared result is
 * FingerprintResult.
 */
package com.torronix.maven.common.buildcache.spi;

import com.torronix.maven.common.mojo.ExecutionContext;

public class FingerprintOperation implements OperationDescriptor<FingerprintResult> {

    private final ExecutionContext goalExecution;

    public FingerprintOperation(ExecutionContext goalExecution) {
        this.goalExecution = goalExecution;
    }

    public ExecutionContext getGoalExecution() {
        return goalExecution;
    }

}
