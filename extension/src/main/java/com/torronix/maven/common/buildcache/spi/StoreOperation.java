/*
 * Descriptor for storing one goal execution's output under a cache key together with its archive
 * size. It names no cache type, and its declared result is StoreResult.
 */
package com.torronix.maven.common.buildcache.spi;

import com.torronix.maven.common.mojo.ExecutionContext;

public class StoreOperation implements OperationDescriptor<StoreResult> {

    private final ExecutionContext goalExecution;
    private final byte[] cacheKey;
    private final long archiveSize;

    public StoreOperation(
            ExecutionContext goalExecution,
            byte[] cacheKey,
            long archiveSize
    ) {
        this.goalExecution = goalExecution;
        this.cacheKey = cacheKey;
        this.archiveSize = archiveSize;
    }

    public ExecutionContext getGoalExecution() {
        return goalExecution;
    }

    public byte[] getCacheKey() {
        return cacheKey;
    }

    public long getArchiveSize() {
        return archiveSize;
    }
}
