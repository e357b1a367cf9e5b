/*
 * Immutable copy of the project details the capture needs, taken either from a Maven
 * ExecutionEvent or from a ProjectFailure, so handlers never hold the MavenProject itself.
 * fromFailure always returns a snapshot, while fromEvent returns one only for the four
 * project-level event types and empty for every other type. Equality rests on the project id
 * alone.
 */
package com.torronix.maven.scan.extension.internal.capture.project;

import com.torronix.maven.scan.extension.internal.capture.structure.ProjectId;
import com.torronix.nullability.Nullable;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.project.MavenProject;

public final class ProjectSnapshot {

    public final ExecutionEvent.Type eventType;
    public final String name;
    public final ProjectId projectId;
    public final String packaging;
    public final File baseDir;
    public final String modelVersion;
    /**
     * Both fromFailure and fromEvent set this to an empty list; only callers of of can supply
     * indices.
     */
    public final List<Integer> childIndices;
    /**
     * Likewise, both conversion factories set this to false.
     */
    public final boolean excluded;

    /**
     * Null when the source event or failure carries no exception.
     */
    @Nullable
    public final Throwable throwable;

    private ProjectSnapshot(ExecutionEvent.Type eventType, String name, ProjectId projectId, String packaging, File baseDir, String modelVersion, List<Integer> childIndices, boolean excluded, @Nullable Throwable throwable) {
        this.eventType = eventType;
        this.name = name;
        this.projectId = projectId;
        this.packaging = packaging;
        this.baseDir = baseDir;
        this.modelVersion = modelVersion;
        this.childIndices = childIndices;
        this.excluded = excluded;
        this.throwable = throwable;
    }

    /**
     * Reads every field from the MavenProject at call time; getModel() must not return null, since
     * its model version is read directly.
     */
    public static ProjectSnapshot of(ExecutionEvent.Type type, MavenProject mavenProject, List<Integer> childIndices, boolean excluded, @Nullable Throwable throwable) {
        return new ProjectSnapshot(
            type,
            mavenProject.getName(),
            ProjectId.of(mavenProject),
            mavenProject.getPackaging(),
            mavenProject.getBasedir(),
            mavenProject.getModel().getModelVersion(),
            childIndices,
            excluded,
            throwable
        );
    }

    /**
     * The event type is fixed to ProjectFailed, because a ProjectFailure only describes a failure.
     */
    public static Optional<ProjectSnapshot> fromFailure(ProjectFailure failure) {
        return Optional.of(new ProjectSnapshot(
            ExecutionEvent.Type.ProjectFailed,
            failure.projectName,
            failure.projectId,
            failure.packaging,
            failure.baseDir,
            failure.modelVersion,
            Collections.emptyList(),
            false,
            failure.throwable
        ));
    }

    public static Optional<ProjectSnapshot> fromEvent(ExecutionEvent ev) {
        switch (ev.getType()) {
            case ProjectSkipped:
            case ProjectStarted:
            case ProjectSucceeded:
            case ProjectFailed:
                MavenProject project = ev.getProject();
                // The cause comes from ev.getException() and is passed on as is, so it may be
                // null.
                return Optional.of(ProjectSnapshot.of(ev.getType(), project, Collections.emptyList(), false, ev.getException()));

            default:
                return Optional.empty();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ProjectSnapshot that = (ProjectSnapshot) o;
        // Only projectId is compared, so a ProjectStarted and a ProjectFailed snapshot of the same
        // project are equal; hashCode hashes the same field to keep the equals/hashCode contract.
        return projectId.equals(that.projectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectId);
    }

    @Override
    public String toString() {
        return "CustomMavenProject{" +
            "eventType=" + eventType +
            ", name='" + name + '\'' +
            ", projectId=" + projectId +
            ", packaging='" + packaging + '\'' +
            ", baseDir=" + baseDir +
            ", modelVersion='" + modelVersion + '\'' +
            ", childIndices=" + childIndices +
            ", excluded=" + excluded +
            ", throwable=" + throwable +
            '}';
    }

}
