/*
 * Descriptor for loading cached output of one goal execution from the local or the remote cache
 * under a given cache key. Its declared result is LoadResult.
 */
package com.torronix.maven.common.buildcache.spi;

import com.torronix.maven.common.mojo.ExecutionContext;

public class LoadOperation implements OperationDescriptor<LoadResult> {

    /**
     * Selects which cache the load targets, LOCAL or REMOTE.
     */
    private final CacheType cacheType;
    private final ExecutionContext goalExecution;
    private final byte[] cacheKey;

    public LoadOperation(
            CacheType cacheType,
            ExecutionContext goalExecution,
            byte[] cacheKey
    ) {
        this.cacheType = cacheType;
        this.goalExecution = goalExecution;
        this.cacheKey = cacheKey;
    }

    public CacheType getCacheType() {
        return cacheType;
    }

    public ExecutionContext getGoalExecution() {
        return goalExecution;
    }

    public byte[] getCacheKey() {
        return cacheKey;
    }

}
