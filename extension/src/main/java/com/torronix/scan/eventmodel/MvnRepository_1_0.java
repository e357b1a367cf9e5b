/*
 * Event record describing one repository: its id, model id and URL, long values for its release
 * and snapshot policies, and an optional list of longs under mirroredRepositories.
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

    /**
     * This is the only optional field. It is stored without a check, and toString then prints it
     * as null.
     */
    @Nullable
    public final List<Long> mirroredRepositories;

    @JsonCreator
    public MvnRepository_1_0(long id, String modelId, String url, long releasePolicy, long snapshotPolicy, @Nullable List<Long> mirroredRepositories) {
        this.id = id;
        this.modelId = Preconditions.checkNotNull(modelId);
        this.url = Preconditions.checkNotNull(url);

        // Both policies are held as long values rather than MvnRepositoryPolicy_1_0 objects, and
        // no check is applied to them.
        this.releasePolicy = releasePolicy;
        this.snapshotPolicy = snapshotPolicy;

        this.mirroredRepositories = mirroredRepositories;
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
