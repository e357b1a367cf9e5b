/*
 * Holds everything configuration expressions may refer to: the Maven session, an optional project,
 * environment variables, a merged property set and a resolved base directory, all computed once at
 * construction. It also provides a loose truthiness test for evaluated values.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Profile;
import org.apache.maven.project.MavenProject;

class TemplateEvaluationContext {

    private final MavenSession session;
    private final MavenProject project;
    private final Map<String, String> env;
    private final Properties properties;
    private final String basedir;

    TemplateEvaluationContext(MavenSession session, MavenProject project) {
        this(session, project, System.getenv());
    }

    TemplateEvaluationContext(MavenSession session, MavenProject project, Map<String, String> env) {
        this.session = session;
        this.project = project;
        this.env = env;
        this.properties = buildProperties(session, project);
        this.basedir = resolveBaseDirectory(session.getRequest(), project);
    }

    /**
     * Later putAll calls overwrite earlier keys, so precedence rises from active-profile
     * properties to project, user and then system properties. For example, a key present in both
     * the project and the user properties takes the user value.
     */
    private static Properties buildProperties(MavenSession session, MavenProject project) {
        MavenExecutionRequest request = session.getRequest();
        Properties properties = new Properties();

        // (1) Active profile properties
        Set<String> activeProfiles = ImmutableSet.copyOf(request.getActiveProfiles());
        // Only profiles whose id appears among the request's active profile ids contribute, and
        // they are applied in the order the request lists its profiles.
        for (Profile profile : request.getProfiles()) {
            if (activeProfiles.contains(profile.getId())) {
                properties.putAll(profile.getProperties());
            }
        }

        // (2) Project properties
        if (project != null) {
            properties.putAll(project.getProperties());
        }

        // (3) User properties
        properties.putAll(request.getUserProperties());

        // (4) System properties
        properties.putAll(request.getSystemProperties());
        return properties;
    }

    public MavenSession getSession() {
        return session;
    }

    public MavenProject getProject() {
        return project;
    }

    public MavenProject getPom() {
        return project;
    }

    public Map<String, String> getEnv() {
        return env;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getBasedir() {
        return basedir;
    }

    /**
     * The fallback chain is the project basedir as an absolute path, then the request's base
     * directory, then user.dir. For the session-wide context, which has no project, resolution
     * starts at the request base directory.
     */
    private static String resolveBaseDirectory(MavenExecutionRequest request, MavenProject project) {
        String result = null;
        if (project != null) {
            File basedir = project.getBasedir();
            if (basedir != null) {
                result = basedir.getAbsolutePath();
            }
        }
        if (result == null) {
            result = request.getBaseDirectory();
        }
        if (result == null) {
            result = System.getProperty("user.dir");
        }
        return result;
    }

    /**
     * Compares the string form case-insensitively with false, 0, 0.0 and null. So FALSE, 0.0 and a
     * null reference are false, while no, 00 or an empty string count as true.
     */
    public static boolean isFalse(Object value) {
        String stringValue = String.valueOf(value);
        return Stream.of("false", "0", "0.0", "null").anyMatch(it -> it.equalsIgnoreCase(stringValue));
    }

    public static boolean isTrue(Object value) {
        return !isFalse(value);
    }
}
