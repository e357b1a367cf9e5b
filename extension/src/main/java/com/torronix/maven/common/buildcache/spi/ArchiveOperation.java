/*
 * Describes one archive operation for a single goal execution under a given cache key, and through
 * OperationDescriptor declares ArchiveInfo as its result.
 */
package com.torronix.maven.common.buildcache.spi;

import com.torronix.maven.common.mojo.ExecutionContext;

public class ArchiveOperation implements OperationDescriptor<ArchiveInfo> {

    private final ExecutionContext goalExecution;
    /**
     * The array is stored as passed, so later changes made by the caller show through getCacheKey.
     */
    private final byte[] cacheKey;

    public ArchiveOperation(
            ExecutionContext goalExecution,
            byte[] cacheKey
    ) {
        this.goalExecution = goalExecution;
        this.cacheKey = cacheKey;
    }

    public ExecutionContext getGoalExecution() {
        return goalExecution;
    }

    public byte[] getCacheKey() {
        return cacheKey;
    }

}
