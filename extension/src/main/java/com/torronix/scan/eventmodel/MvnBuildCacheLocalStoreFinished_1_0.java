/*
 * Immutable event payload closing a local cache store under an id, with a nullable stored flag and
 * a nullable failure id. Jackson builds it through the constructor.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnBuildCacheLocalStoreFinished_1_0 implements EventData {
    public final long id;
    @Nullable
    public final Boolean stored;
    @Nullable
    public final Long failureId;

    @JsonCreator
    public MvnBuildCacheLocalStoreFinished_1_0(long id, @Nullable Boolean stored, @Nullable Long failureId) {
        this.id = id;
        this.stored = stored;
        this.failureId = failureId;
    }
}
