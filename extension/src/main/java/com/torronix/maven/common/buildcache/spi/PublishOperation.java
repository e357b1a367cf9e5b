/*
 * Descriptor for publishing one goal execution's output to the local or the remote cache under a
 * cache key. It also carries the archive size, and its declared result is PublishResult.
 */
package com.torronix.maven.common.buildcache.spi;

import com.torronix.maven.common.mojo.ExecutionContext;

public class PublishOperation implements OperationDescriptor<PublishResult> {

    private final CacheType cacheType;
    private final ExecutionContext goalExecution;
    private final byte[] cacheKey;
    /**
     * A size supplied by the caller; this class does not check it against any archive.
     */
    private final long archiveSize;

    public PublishOperation(
            CacheType cacheType,
            ExecutionContext goalExecution,
            byte[] cacheKey,
            long archiveSize
    ) {
        this.cacheType = cacheType;
        this.goalExecution = goalExecution;
        this.cacheKey = cacheKey;
        this.archiveSize = archiveSize;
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

    public long getArchiveSize() {
        return archiveSize;
    }
}
