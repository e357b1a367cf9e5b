/*
 * Extends the Maven resolved-artifact record with an optional artifact cache location id, and
 * marks both that id and the repository id with @HashId. The constructor forwards file, size,
 * source and repository id to the superclass, whose non-null checks apply, then stores the new id.
 * equals checks identity, the exact class, the inherited fields and finally the new id.
 */
package com.torronix.scan.eventmodel.maven;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.HashId;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRef_1_0;

import java.util.Objects;

@MavenVersion(since = "3.3.1")
@MavenExtensionVersion(since = "2.6")
public class MvnResolvedArtifact_1_1 extends MvnResolvedArtifact_1_0 {

    /**
     * May be null; string concatenation in toString then prints it as null.
     */
    @Nullable
    public final Long artifactCacheLocationId;

    @JsonCreator
    public MvnResolvedArtifact_1_1(
        MvnFileRef_1_0 file,
        long size,
        MvnArtifactResolutionSource_1 source,
        @Nullable @HashId Long repositoryId,
        @Nullable @HashId Long artifactCacheLocationId
    ) {
        super(file, size, source, repositoryId);
        this.artifactCacheLocationId = artifactCacheLocationId;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals covers file, size, source and repository id, so only the new field is
        // compared below.
        if (!super.equals(o)) return false;
        MvnResolvedArtifact_1_1 that = (MvnResolvedArtifact_1_1) o;
        return Objects.equals(artifactCacheLocationId, that.artifactCacheLocationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), artifactCacheLocationId);
    }

    @Override
    public String toString() {
        return "MvnResolvedArtifact_1_1{" +
            "file=" + file +
            ", size=" + size +
            ", source=" + source +
            ", repositoryId=" + repositoryId +
            ", artifactCacheLocationId=" + artifactCacheLocationId +
            '}';
    }
}
