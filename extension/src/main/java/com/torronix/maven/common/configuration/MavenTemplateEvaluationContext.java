package com.torronix.maven.common.configuration;

import java.util.Properties;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;

/**
 * What a template is evaluated against: the session, the project (null for the session-wide
 * configuration), the merged properties and the base directory.
 */
interface MavenTemplateEvaluationContext {

    MavenSession getSession();

    MavenProject getProject();

    Properties getProperties();

    String getBasedir();
}
