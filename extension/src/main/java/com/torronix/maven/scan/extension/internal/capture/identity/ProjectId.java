package com.torronix.maven.scan.extension.internal.capture.identity;

import com.torronix.scan.plugin.internal.hashing.HashSink;
import com.torronix.scan.plugin.internal.hashing.Hashable;

import org.apache.maven.project.MavenProject;

// Identifies a project of the build by its coordinates
public final class ProjectId implements Hashable {

    private final String groupId;
    private final String artifactId;
    private final String version;

    private ProjectId(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public static ProjectId of(MavenProject project) {
        return new ProjectId(project.getGroupId(), project.getArtifactId(), project.getVersion());
    }

    @Override
    public void hashInto(HashSink sink) {
        sink.putString(groupId);
        sink.putString(artifactId);
        sink.putString(version);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProjectId that = (ProjectId) o;

        if (groupId != null ? !groupId.equals(that.groupId) : that.groupId != null) return false;
        if (artifactId != null ? !artifactId.equals(that.artifactId) : that.artifactId != null) return false;
        return version != null ? version.equals(that.version) : that.version == null;
    }

    @Override
    public int hashCode() {
        int result = groupId != null ? groupId.hashCode() : 0;
        result = 31 * result + (artifactId != null ? artifactId.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return groupId + ":" + artifactId + ":" + version;
    }

}
