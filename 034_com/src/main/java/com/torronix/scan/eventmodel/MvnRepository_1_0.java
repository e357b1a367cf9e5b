/*
 * Final event record holding a @HashId id, a model id, a URL, two @HashId long policy values and
 * an optional list of @HashId longs for mirrored repositories. All of them are set once through
 * the Jackson-annotated constructor.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

@MavenExtensionVersion
public final class MvnRepository_1_0 implements EventData {
    public final long id;
    public final String modelId;
    public final String url;
    public final long releasePolicy;
    public final long snapshotPolicy;
    @Nullable
    public final List<Long> mirroredRepositories;

    @JsonCreator
    public MvnRepository_1_0(
        @HashId long id, String modelId, String url, @HashId long releasePolicy, @HashId long snapshotPolicy,
        @Nullable @HashId List<Long> mirroredRepositories
    ) {
        this.id = id;
        this.modelId = Preconditions.checkNotNull(modelId);
        this.url = Preconditions.checkNotNull(url);
        this.releasePolicy = releasePolicy;
        this.snapshotPolicy = snapshotPolicy;
        // mirroredRepositories may be null and is passed to checkNonNullValues directly, without
        // the checkNotNull step used for modelId and url.
        this.mirroredRepositories = Preconditions.checkNonNullValues(mirroredRepositories);
    }

    @Override
    public String toString() {
        return "MvnRepository_1_0{" +
            "id=" + id +
            ", modelId='" + modelId + '\'' +
            ", url='" + url + '\'' +
            ", releasePolicy=" + releasePolicy +
            ", snapshotPolicy=" + snapshotPolicy +
            ", mirroredRepositories=" + mirroredRepositories +
            '}';
    }
}
