/*
 * Immutable event payload closing a cache unpack step: a primitive id plus a nullable archive
 * entry count and a nullable failure id, set once by the Jackson creator.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnBuildCacheUnpackFinished_1_0 implements EventData {
    public final long id;
    @Nullable
    public final Long archiveEntryCount;
    @Nullable
    public final Long failureId;

    @JsonCreator
    public MvnBuildCacheUnpackFinished_1_0(long id, @Nullable Long archiveEntryCount, @Nullable Long failureId) {
        this.id = id;
        this.archiveEntryCount = archiveEntryCount;
        this.failureId = failureId;
    }
}
