/*
 * Classifies the build as running on CI or locally from environment variables and a CI system
 * property, and caches the answer per detector. detect goes through resolve, which fills
 * cachedResult on the first call. detectFeature checks an opt-out system property first, then each
 * provider's marker variable in enum order, then a generic CI flag. A matched provider also yields
 * a display name, which is stored with the classification in a small result object.
 */
package com.torronix.scan.plugin.internal.ci;

import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.buildinfo.system.SystemInfo;
import com.torronix.scan.plugin.internal.environment.BuildEnvironment;

import java.util.Map;

public class CiDetector {

    private final SystemInfo systemInfo;

    /**
     * Null until the first detect call. After that every call returns the same result, so later
     * changes to the environment are not seen.
     */
    @Nullable
    private CiDetectionResult cachedResult;

    private CiDetector(SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }

    public static CiDetector create(SystemInfo systemInfo) {
        return new CiDetector(systemInfo);
    }

    public BuildEnvironment detect() {
        return resolve().feature;
    }

    private CiDetectionResult resolve() {
        if (cachedResult == null) {
            cachedResult = detectFeature(systemInfo);
        }

        return cachedResult;
    }

    private static CiDetectionResult detectFeature(SystemInfo systemInfo) {
        // Boolean.getBoolean reads a JVM system property, not an environment variable. Only the
        // value "true", in any case, skips all further checks and reports LOCAL.
        if (Boolean.getBoolean("CiFeatureDetector.disable")) {
            // skip env and system properties
            return new CiDetectionResult(BuildEnvironment.LOCAL, null);
        }

        Map<String, String> map = systemInfo.getEnvironmentVariables();
        // Providers are tried in declaration order and the first one with a non-empty variable
        // wins. A build that exports markers for two providers is credited to the earlier
        // constant.
        for (CiProvider ci : CiProvider.values()) {
            String envValue = map.get(ci.envVariable);
            if (isSet(envValue)) {
                return new CiDetectionResult(BuildEnvironment.CI, resolveDisplayName(ci, map));
            }
        }

        // Fallback when no provider marker is present: a CI value of "true", ignoring case, in
        // either the environment or system properties marks the build as CI. Values such as "1" or
        // "yes" do not.
        boolean isCI = isTrue(map.get("CI")) || isTrue(systemInfo.getSystemProperty("CI"));
        return new CiDetectionResult(isCI ? BuildEnvironment.CI : BuildEnvironment.LOCAL, null);
    }

    private static String resolveDisplayName(CiProvider matched, Map<String, String> map) {
        // HUDSON is declared before JENKINS, so when both HUDSON_URL and JENKINS_URL are set the
        // loop stops at HUDSON. This check reports Jenkins in that case instead.
        if (matched == CiProvider.HUDSON && isSet(map.get(CiProvider.JENKINS.envVariable))) {
            return CiProvider.JENKINS.displayName;
        } else {
            return matched.displayName;
        }
    }

    private static boolean isSet(@Nullable String value) {
        // An empty variable counts as unset, so a marker exported with no value does not trigger
        // detection.
        return value != null && !value.isEmpty();
    }

    private static boolean isTrue(@Nullable String value) {
        return isSet(value) && Boolean.parseBoolean(value);
    }

    /**
     * Declaration order is the lookup order used by detectFeature.
     */
    private enum CiProvider {
        AZURE_PIPELINES("Azure Pipelines", "TF_BUILD"),
        BAMBOO("Bamboo", "bamboo_resultsUrl"),
        BITRISE("Bitrise", "BITRISE_BUILD_URL"),
        BUILDKITE("Buildkite", "BUILDKITE"),
        CIRCLECI("CircleCI", "CIRCLE_BUILD_URL"),
        GITHUB_ACTIONS("GitHub Actions", "GITHUB_ACTIONS"),
        GITLAB("GitLab", "GITLAB_CI"),
        GOCD("GoCD", "GO_SERVER_URL"),
        HUDSON("Hudson", "HUDSON_URL"),
        JENKINS("Jenkins", "JENKINS_URL"),
        TEAMCITY("TeamCity", "TEAMCITY_VERSION"),
        TRAVIS("Travis", "TRAVIS_JOB_ID");

        private final String displayName;
        private final String envVariable;

        CiProvider(String displayName, String envVariable) {
            this.displayName = displayName;
            this.envVariable = envVariable;
        }
    }

    private static final class CiDetectionResult {
        private final BuildEnvironment feature;

        @Nullable
        private final String provider;

        private CiDetectionResult(BuildEnvironment feature, @Nullable String provider) {
            this.feature = feature;
            this.provider = provider;
        }
    }

}
