package com.torronix.maven.scan.extension.internal.capture.identity;

import com.torronix.scan.plugin.internal.hashing.HashSink;
import com.torronix.scan.plugin.internal.hashing.Hashable;

// Key under which the id of a project is provisioned in the id store
public final class ProjectKey implements Hashable {

    /**
     * Equality and hash code depend only on this id, so keys made from equal ids resolve to the
     * same provisioned id.
     */
    private final ProjectId projectId;

    private ProjectKey(ProjectId projectId) {
        this.projectId = projectId;
    }

    public static ProjectKey of(ProjectId projectId) {
        return new ProjectKey(projectId);
    }

    @Override
    public void hashInto(HashSink sink) {
        // The key hashes itself exactly as its project id does.
        projectId.hashInto(sink);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProjectKey that = (ProjectKey) o;

        return projectId.equals(that.projectId);
    }

    @Override
    public int hashCode() {
        return projectId.hashCode();
    }

    @Override
    public String toString() {
        return "ProjectKey{" +
                "projectId='" + projectId + '\'' +
                '}';
    }

}
