/*
 * Extends the resolved-artifact record of its superclass with an optional id for the artifact
 * cache location. The constructor passes the file, size, source and repository id up unchanged and
 * stores only the new id. equals first requires the same runtime class, then defers to the
 * superclass for the inherited fields, and finally compares the new id.
 */
package com.torronix.scan.eventmodel.gradle;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.HashId;
import com.torronix.scan.eventmodel.gradle.fileref.FileRef_1_0;

import java.util.Objects;

@GradleVersion
@PluginVersion
public class ResolvedArtifact_1_1 extends ResolvedArtifact_1_0 {

    /**
     * Boxed Long, so null is allowed, and the constructor stores it without a check;
     * Objects.equals treats two nulls as equal.
     */
    @Nullable
    public final Long artifactCacheLocationId;

    @JsonCreator
    public ResolvedArtifact_1_1(
        FileRef_1_0 file,
        long size,
        ArtifactResolutionSource_1 source,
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
        if (!super.equals(o)) return false;
        ResolvedArtifact_1_1 that = (ResolvedArtifact_1_1) o;
        return Objects.equals(artifactCacheLocationId, that.artifactCacheLocationId);
    }

    @Override
    public int hashCode() {
        // Folds the superclass hash in with the new id, so records that differ only in inherited
        // fields still tend to hash apart.
        return Objects.hash(super.hashCode(), artifactCacheLocationId);
    }

    @Override
    public String toString() {
        return "ResolvedArtifact_1_1{" +
            "file=" + file +
            ", size=" + size +
            ", source=" + source +
            ", repositoryId=" + repositoryId +
            ", artifactCacheLocationId=" + artifactCacheLocationId +
            '}';
    }
}
