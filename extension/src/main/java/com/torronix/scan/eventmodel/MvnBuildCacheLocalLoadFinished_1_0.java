/*
 * Immutable event payload closing a local cache load identified by id. The hit flag, archive size
 * and failure id are boxed and nullable, so a reader must handle each being absent.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnBuildCacheLocalLoadFinished_1_0 implements EventData {
    public final long id;
    @Nullable
    public final Boolean hit;
    @Nullable
    public final Long archiveSize;
    @Nullable
    public final Long failureId;

    @JsonCreator
    public MvnBuildCacheLocalLoadFinished_1_0(long id, @Nullable Boolean hit, @Nullable Long archiveSize, @Nullable Long failureId) {
        this.id = id;
        this.hit = hit;
        this.archiveSize = archiveSize;
        this.failureId = failureId;
    }
}
