/*
 * Writes each fingerprinted goal's cache key, implementation fingerprint and input fingerprints at
 * trace level, rendering byte arrays as hash codes. When a fingerprint result completes,
 * logFingerprints logs the values already on the result and then registers an
 * InputFingerprintListener. That listener logs file property fingerprints and individual
 * normalized files as the result reports them. Absolute file paths are shortened by trying the
 * request base directory, the local repository and each project's base directory in turn and
 * replacing the first matching prefix with a placeholder.
 */
package com.torronix.maven.buildcache.logging;

import com.torronix.maven.buildcache.goal.listener.BuildEventListener;
import com.torronix.maven.common.operation.goal.events.FingerprintDescriptor;
import com.torronix.maven.common.operation.goal.events.FingerprintResult;
import com.torronix.maven.common.operation.goal.events.GoalDescriptor;
import com.torronix.maven.common.logging.ExtensionLogger;
import com.torronix.maven.common.logging.MavenLoggerProvider;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.gradle.internal.hash.HashCode;

class FingerprintLogger extends BuildEventListener {

    @Override
    protected void onDescriptorComplete(GoalDescriptor<?> descriptor, Object result, Throwable failure, Duration elapsedTime) {
        // Other result types are ignored; the cast assumes fingerprint results always arrive with
        // fingerprint descriptors.
        if (result instanceof FingerprintResult) {
            logFingerprints((FingerprintDescriptor) descriptor, (FingerprintResult) result);
        }
    }

    private void logFingerprints(FingerprintDescriptor descriptor, FingerprintResult result) {
        // The logger is looked up on each call; when trace is off the method returns before
        // registering the listener, so later per-file fingerprints are not logged either.
        ExtensionLogger logger = MavenLoggerProvider.getLogger("gradle.goal.fingerprint");
        if (!logger.isTraceEnabled()) {
            return;
        }

        byte[] cacheKey = result.getCacheKey();
        // A missing key is reported as text rather than skipped, and the implementation
        // fingerprint below is handled the same way.
        if (cacheKey != null) {
            logger.trace("Cache key: {}", HashCode.fromBytes(cacheKey));
        } else {
            logger.trace("Cache key could not be determined");
        }

        byte[] implementationFingerprint = result.getImplementationFingerprint();
        if (implementationFingerprint != null) {
            logger.trace("Fingerprint for goal implementation: {}", HashCode.fromBytes(implementationFingerprint));
        } else {
            logger.trace("Fingerprint for goal implementation could not be determined");
        }

        Map<String, byte[]> inputFingerprints = result.getInputFingerprints();
        // Entries are logged in the map's own iteration order, one line per input property.
        for (Map.Entry<String, byte[]> e : inputFingerprints.entrySet()) {
            logger.trace("Fingerprint for input property {}: {}", e.getKey(), HashCode.fromBytes(e.getValue()));
        }

        // The listener keeps the descriptor so path shortening can reach the Maven session
        // whenever the result reports file fingerprints.
        result.addListener(new InputFingerprintListener(descriptor, logger));
    }

    /**
     * A non-static inner class whose callbacks write to the logger captured when it was
     * registered.
     */
    private class InputFingerprintListener implements FingerprintResult.FingerprintListener {

        private final FingerprintDescriptor descriptor;
        private final ExtensionLogger logger;

        InputFingerprintListener(FingerprintDescriptor descriptor, ExtensionLogger logger) {
            this.descriptor = descriptor;
            this.logger = logger;
        }

        @Override
        public void onInputFileFingerprint(String name, byte[] fingerprint, String fingerprintingStrategyIdentifier) {
            logger.trace("Fingerprint for input file property {}, using {} strategy: {}", name, fingerprintingStrategyIdentifier, HashCode.fromBytes(fingerprint));
        }

        @Override
        public void onNormalizedFingerprint(String absolutePath, String normalizedPath, String name, byte[] fingerprint) {
            // Only the absolute path is shortened; the normalized path is printed exactly as
            // supplied.
            logger.trace("- {} (normalized to '{}'): {}", toPlaceholderPath(absolutePath), normalizedPath, HashCode.fromBytes(fingerprint));
        }

        // Replaces the first matching known base directory with its placeholder name.
        private String toPlaceholderPath(String absolutePath) {
            MavenSession session = descriptor.getContext().getSession();
            // Order decides the result: the enum constants come first in declaration order, then
            // projects in session order, and findFirst stops at the first match. A file under the
            // request base directory /work/app therefore shows as core/src/A.java even if it
            // belongs to a project, a file under the local repository shows as <localRepoDir>/...,
            // and no match keeps the absolute path.
            return Stream.concat(Arrays.stream(PlaceholderType.values()), projectPlaceholders(session))
                .map(p -> {
                    String baseDir = p.resolvePath(session);
                    // Path.startsWith compares whole name elements, so /work/application does not
                    // match a base of /work/app, while the substring below cuts by character
                    // length.
                    if (Paths.get(absolutePath).startsWith(baseDir)) {
                        // A placeholder without a name yields a relative path, with the leading
                        // separator stripped.
                        if (p.getName() == null) {
                            return StringUtils.stripStart(absolutePath.substring(baseDir.length()), File.separator);
                        }
                        return '<' + p.getName() + '>' + absolutePath.substring(baseDir.length());
                    }
                    return null;

                })
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(absolutePath);
        }

        /**
         * One placeholder per project in the session, resolved against that project's own base
         * directory.
         */
        private Stream<Placeholder> projectPlaceholders(MavenSession session) {
            return session.getAllProjects().stream()
                .map(ProjectPlaceholder::new);
        }
    }

    enum PlaceholderType implements Placeholder {
        /**
         * A null name makes matches print relative to the request base directory instead of with a
         * tag.
         */
        BASE_DIR(null) {
            @Override
            public String resolvePath(MavenSession session) {
                return session.getRequest().getBaseDirectory();
            }
        },
        LOCAL_REPO_DIR("localRepoDir") {
            @Override
            public String resolvePath(MavenSession session) {
                return session.getLocalRepository().getBasedir();
            }
        };

        private final String text;

        PlaceholderType(String text) {
            this.text = text;
        }

        @Override
        public String getName() {
            return text;
        }
    }

    interface Placeholder {
        String getName();
        String resolvePath(MavenSession session);
    }

    private class ProjectPlaceholder implements Placeholder {

        private final MavenProject project;

        ProjectPlaceholder(MavenProject project) {
            this.project = project;
        }

        @Override
        public String resolvePath(MavenSession session) {
            return project.getBasedir().getAbsolutePath();
        }

        @Override
        public String getName() {
            // The project name becomes the tag text, so a file in project core shows as
            // <core>/src/A.java when no earlier placeholder matched.
            return project.getName();
        }
    }

}
