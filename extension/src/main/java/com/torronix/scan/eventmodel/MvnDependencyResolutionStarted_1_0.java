/*
 * Marks the start of a dependency resolution and pairs its id with a project id.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion @MavenExtensionVersion
public class MvnDependencyResolutionStarted_1_0 implements EventData {

    public final long id;
    public final long projectId;

    /**
     * Both values are primitives, so they cannot be null. Any long value, including zero or a
     * negative one, is accepted.
     */
    @JsonCreator
    public MvnDependencyResolutionStarted_1_0(long id, long projectId) {
        this.id = id;
        this.projectId = projectId;
    }

    @Override
    public String toString() {
        return "MvnDependencyResolutionStarted_1_0{" +
                "id=" + id +
                ", projectId=" + projectId +
                '}';
    }
}
