/*
 * Configuration callback given the extension API and the current Maven session; it may throw any
 * exception.
 */
package com.torronix.maven.extension.api;

import org.apache.maven.execution.MavenSession;

public interface GradleEnterpriseListener {
    void configure(GradleEnterpriseApi gradleEnterpriseApi, MavenSession session) throws Exception;
}
