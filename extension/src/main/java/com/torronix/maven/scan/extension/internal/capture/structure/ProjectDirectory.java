/*
 * Holds the workspace root directory that the session-start handler adds to the event context.
 */
package com.torronix.maven.scan.extension.internal.capture.structure;

import java.io.File;

public final class ProjectDirectory {

    public final File directory;

    public ProjectDirectory(File directory) {
        this.directory = directory;
    }

}
