/*
 * Immutable event payload opening a local cache load, tying a load id to a goal execution id and a
 * cache key.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnBuildCacheLocalLoadStarted_1_0 implements EventData {
    public final long goalExecutionId;
    public final long id;
    public final byte[] cacheKey;

    @JsonCreator
    public MvnBuildCacheLocalLoadStarted_1_0(long goalExecutionId, long id, byte[] cacheKey) {
        this.goalExecutionId = goalExecutionId;
        this.id = id;
        // Only cacheKey goes through checkNotNull, since the ids are primitives.
        this.cacheKey = Preconditions.checkNotNull(cacheKey);
    }
}
