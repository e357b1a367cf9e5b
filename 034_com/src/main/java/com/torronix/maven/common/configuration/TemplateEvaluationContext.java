/*
 * Collects the values a template can read for one Maven build: the session, the project,
 * environment variables, merged build properties, a base directory, a username and IP address
 * strings. The properties and base directory are worked out once in the constructor, so later
 * changes to the session or project are not seen through the getters. Static helpers give
 * templates a loose truth test and SHA-512 hashing that also maps over lists.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;
import com.torronix.maven.extension.internal.dep.org.apache.commons.codec.binary.Hex;

import java.io.File;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Profile;
import org.apache.maven.project.MavenProject;

public class TemplateEvaluationContext {

    private final MavenSession session;
    private final MavenProject project;
    private final Map<String, String> env;
    private final Properties properties;
    private final String basedir;
    private final String username;
    private final List<String> ipAddresses;

    public static TemplateEvaluationContext of(MavenSession session, MavenProject project) {
        com.torronix.scan.plugin.internal.b.c.b systemInfo = com.torronix.scan.plugin.internal.b.c.b.e();
        // Host addresses are turned into their text form here, so the context holds only strings
        // and no InetAddress objects.
        return new TemplateEvaluationContext(session, project, System.getenv(), systemInfo.b(), systemInfo.d().stream().map(InetAddress::getHostAddress).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * The session must be non-null because its request is read at once; the project may be null,
     * and both helpers allow for that.
     */
    TemplateEvaluationContext(MavenSession session, MavenProject project, Map<String, String> env, String username, List<String> ipAddresses) {
        this.session = session;
        this.project = project;
        this.env = env;
        this.properties = buildProperties(session, project);
        this.basedir = resolveBasedir(session.getRequest(), project);
        this.username = username;
        this.ipAddresses = ipAddresses;
    }

    /**
     * Later putAll calls overwrite earlier keys, so system properties beat user properties, which
     * beat project properties, which beat active profile properties. For example, a profile foo=a,
     * a project foo=b and a user -Dfoo=c give foo=c. Only profiles in the request whose id appears
     * in its active-profile list are merged.
     */
    private static Properties buildProperties(MavenSession session, MavenProject project) {
        MavenExecutionRequest request = session.getRequest();

        Properties properties = new Properties();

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

    public MavenSession getSession() {
        return session;
    }

    public MavenProject getProject() {
        return project;
    }

    /**
     * Returns the same project as getProject, under a second name.
     */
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

    public String getUsername() {
        return username;
    }

    public List<String> getIpAddresses() {
        return ipAddresses;
    }

    /**
     * Tries the project's basedir as an absolute path, then the request's base directory, then the
     * user.dir system property, and stops at the first non-null value.
     */
    private static String resolveBasedir(MavenExecutionRequest request, MavenProject project) {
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

    public static boolean isFalse(Object value) {
        String stringValue = String.valueOf(value);
        // The match is on text and ignores case, so null, "FALSE", the integer 0 and the double
        // 0.0 all count as false. Values such as "no" or "0.00" count as true.
        return Stream.of("false", "0", "0.0", "null").anyMatch(it -> it.equalsIgnoreCase(stringValue));
    }

    public static boolean isTrue(Object value) {
        return !isFalse(value);
    }

    public static Object sha512(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof List) {
            // Each list element is hashed on its own, nested lists included, and null elements
            // stay null.
            return ((List<?>) value).stream().map(TemplateEvaluationContext::sha512).collect(java.util.stream.Collectors.toList());
        }
        String stringValue = value.toString();
        try {
            // getBytes() uses the platform default charset, so a non-ASCII value can give a
            // different digest under another charset. The 64-byte digest becomes a 128-character
            // hex string.
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(stringValue.getBytes());
            return Hex.encodeHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked so that callers need not declare it.
            throw new RuntimeException(e);
        }
    }
}
