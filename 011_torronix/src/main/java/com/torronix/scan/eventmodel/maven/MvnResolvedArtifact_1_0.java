/*
 * Event record for one artifact resolved during a Maven build: a file reference, its size, how it
 * was resolved, and an optional repository id. The constructor passes file and source through
 * Assertions.notNull, stores size as given and accepts a null repository id. equals, hashCode and
 * toString read these same four fields.
 */
package com.torronix.scan.eventmodel.maven;

import com.torronix.enterprise.java.Assertions;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRef_1_0;

import java.util.Objects;

@MavenVersion(since = "3.3.1")
@MavenExtensionVersion(since = "2.4", until = "2.5")
public class MvnResolvedArtifact_1_0 implements EventData {

    public final MvnFileRef_1_0 file;
    public final long size;
    public final MvnArtifactResolutionSource_1 source;

    /**
     * Nullable and not checked in the constructor; Objects.equals treats two null ids as equal.
     */
    @Nullable
    public final Long repositoryId;

    @JsonCreator
    public MvnResolvedArtifact_1_0(
        MvnFileRef_1_0 file,
        long size,
        MvnArtifactResolutionSource_1 source,
        @Nullable Long repositoryId
    ) {
        this.file = Assertions.notNull(file);
        this.size = size;
        this.source = Assertions.notNull(source);
        this.repositoryId = repositoryId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MvnResolvedArtifact_1_0 that = (MvnResolvedArtifact_1_0) o;
        // The primitive size comparison runs first, so differing sizes short-circuit before any
        // object comparison; source is an enum and is compared with ==.
        return size == that.size &&
            Objects.equals(repositoryId, that.repositoryId) &&
            Objects.equals(file, that.file) &&
            source == that.source;
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, size, source, repositoryId);
    }

    @Override
    public String toString() {
        return "MvnResolvedArtifact_1_0{" +
            "file=" + file +
            ", size=" + size +
            ", source=" + source +
            ", repositoryId=" + repositoryId +
            '}';
    }
}
