package com.torronix.maven.scan.extension.lifecycle.capture.workspace;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;

/**
 * Wrapper around {@code MavenExecutionRequest.multiModuleProjectDirectory} property which
 * is available depending on the Maven version used. In case of missing property the root directory
 * is resolved from the Session 'executionRootDirectory' property.
 */
public final class ExecutionRootLocator {

    private final MavenSession session;

    private ExecutionRootLocator(MavenSession session) {
        this.session = session;
    }

    /**
     * A fresh locator is made per call. It keeps the session and reads the request lazily in
     * locateRootDirectory.
     */
    public static ExecutionRootLocator of(MavenSession session) {
        return new ExecutionRootLocator(session);
    }

    /**
     * NoSuchMethodError is raised when the call is linked at run time, so the try must wrap the
     * call itself. Only that error selects the fallback; any other failure propagates to the
     * caller.
     */
    @SuppressFBWarnings(value = "SECPTI", justification = "Reading the execution root directory is intentional")
    public File locateRootDirectory() {
        MavenExecutionRequest request = session.getRequest();
        final File multiModuleProjectDirectory;
        try {
            // the 'multiModuleProjectDirectory' property is not available in every Maven version
            multiModuleProjectDirectory = request.getMultiModuleProjectDirectory();
        } catch (NoSuchMethodError ignore) {
            // the 'executionRootDirectory' location is used instead
            return new File(session.getExecutionRootDirectory());
        }
        return multiModuleProjectDirectory;
    }

}
