/*
 * Captures, once at construction, the properties and base directory that templates are evaluated
 * against for a Maven session and an optional project. The properties are merged from several
 * Maven sources in a fixed order. The base directory falls back from the project to the request
 * and then to the JVM's working directory.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;
import com.torronix.nullability.Nullable;

import java.io.File;
import java.util.Properties;
import java.util.Set;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Profile;
import org.apache.maven.project.MavenProject;

@SuppressWarnings("UnstableApiUsage")
public class MavenEvaluationContext implements MavenTemplateEvaluationContext {
    private final MavenSession session;

    @Nullable
    private final MavenProject project;
    private final Properties properties;
    private final String basedir;

    public static MavenEvaluationContext create(MavenSession session, MavenProject project) {
        return new MavenEvaluationContext(session, project);
    }

    MavenEvaluationContext(
        MavenSession session,
        @Nullable MavenProject project
    ) {
        this.session = session;
        this.project = project;
        this.properties = buildProperties(session, project);
        this.basedir = resolveBasedir(session.getRequest(), project);
    }

    /**
     * Later putAll calls overwrite earlier keys, so precedence runs from active profiles, to
     * project, to user, to system properties. For example, a key set to 1 in an active profile and
     * 2 in user properties resolves to 2. Profiles are applied in request order, so a later active
     * profile overrides an earlier one.
     */
    private static Properties buildProperties(MavenSession session, @Nullable MavenProject project) {
        MavenExecutionRequest request = session.getRequest();
        Properties properties = new Properties();

        // The ids are copied into a set so that each profile's membership test is a lookup;
        // profiles whose id is not listed contribute nothing.
        Set<String> activeProfiles = ImmutableSet.copyOf(request.getActiveProfiles());
        for (Profile profile : request.getProfiles()) {
            if (activeProfiles.contains(profile.getId())) {
                properties.putAll(profile.getProperties());
            }
        }
        if (project != null) {
            properties.putAll(project.getProperties());
        }
        properties.putAll(request.getUserProperties());
        properties.putAll(request.getSystemProperties());
        return properties;
    }

    @Override
    public MavenSession getSession() {
        return session;
    }

    @Nullable
    @Override
    public MavenProject getProject() {
        return project;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public String getBasedir() {
        return basedir;
    }

    /**
     * When there is no project, or the project has no basedir, the request's base directory is
     * used, and if that is null too, the user.dir system property.
     */
    private static String resolveBasedir(MavenExecutionRequest request, @Nullable MavenProject project) {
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

}
