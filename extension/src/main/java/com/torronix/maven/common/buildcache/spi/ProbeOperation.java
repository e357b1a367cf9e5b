/*
 * Descriptor that asks to probe the cache for one goal execution; its declared result is
 * ProbeResult.
 */
package com.torronix.maven.common.buildcache.spi;

import com.torronix.maven.common.mojo.ExecutionContext;

public class ProbeOperation implements OperationDescriptor<ProbeResult> {

    private final ExecutionContext goalExecution;

    public ProbeOperation(ExecutionContext goalExecution) {
        this.goalExecution = goalExecution;
    }

    public ExecutionContext getGoalExecution() {
        return goalExecution;
    }

}
