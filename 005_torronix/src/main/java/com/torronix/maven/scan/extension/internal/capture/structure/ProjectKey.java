package com.torronix.maven.scan.extension.internal.capture.structure;

import com.torronix.scan.plugin.internal.ids.IdKey;
import com.torronix.scan.plugin.internal.ids.KeySpec;

// Key under which the id of a project is provisioned in the id store
public final class ProjectKey implements IdKey {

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
    public void describeTo(KeySpec spec) {
        // The key describes itself exactly as its project id does.
        projectId.describeTo(spec);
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
