/*
 * Immutable event payload opening a remote cache store. It links a store id to a goal execution
 * id, a cache key passed through checkNotNull, and a primitive archive size.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnBuildCacheRemoteStoreStarted_1_0 implements EventData {
    public final long goalExecutionId;
    public final long id;
    public final byte[] cacheKey;
    public final long archiveSize;

    @JsonCreator
    public MvnBuildCacheRemoteStoreStarted_1_0(long goalExecutionId, long id, byte[] cacheKey, long archiveSize) {
        this.goalExecutionId = goalExecutionId;
        this.id = id;
        this.cacheKey = Preconditions.checkNotNull(cacheKey);
        this.archiveSize = archiveSize;
    }
}
