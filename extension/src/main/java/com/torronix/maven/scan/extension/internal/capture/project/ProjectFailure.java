/*
 * Carries a failed project's identity, descriptive data and cause from the execution listener to
 * the capture handlers as a plain value.
 */
package com.torronix.maven.scan.extension.internal.capture.project;

import com.torronix.maven.scan.extension.internal.capture.identity.ProjectId;

import java.io.File;

final class ProjectFailure {

    public final ProjectId projectId;
    public final String projectName;
    /**
     * May be null, because the listener also forwards failures that report no cause.
     */
    public final Throwable throwable;
    public final File baseDir;
    public final String packaging;
    public final String modelVersion;

    ProjectFailure(ProjectId projectId, String projectName, Throwable throwable, File baseDir, String packaging, String modelVersion) {
        this.projectId = projectId;
        this.projectName = projectName;
        this.throwable = throwable;
        this.baseDir = baseDir;
        this.packaging = packaging;
        this.modelVersion = modelVersion;
    }

}
