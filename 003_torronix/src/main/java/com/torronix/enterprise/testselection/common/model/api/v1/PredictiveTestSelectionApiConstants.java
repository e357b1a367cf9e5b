/*
 * Holds shared constants for the test selection API. These are the endpoint path for each build
 * tool, the content types, the request-id and bearer-token header pieces, the problem type
 * identifiers, and the selection reason used for must-run tests. The class is a static holder and
 * cannot be instantiated.
 */
package com.torronix.enterprise.testselection.common.model.api.v1;

import com.torronix.enterprise.version.buildagent.BuildAgent;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;

import java.util.Map;

public final class PredictiveTestSelectionApiConstants {

    private PredictiveTestSelectionApiConstants() {
    }

    private static final String PTS_ENDPOINT_PREFIX = "/predictive-test-selection/";
    /**
     * Only GRADLE and MAVEN have entries, so looking up any other BuildAgent returns null. The map
     * is immutable, so callers cannot add tools at runtime.
     */
    public static final Map<BuildAgent, String> PTS_ENDPOINTS_BY_TOOL_TYPE = ImmutableMap.of(
        BuildAgent.GRADLE, PTS_ENDPOINT_PREFIX + "gradle-select-tests",
        BuildAgent.MAVEN, PTS_ENDPOINT_PREFIX + "maven-select-tests"
    );

    /**
     * The first type marks error bodies that can be read as ApiProblem, and the second marks the
     * binary Smile encoding handled by JsonMappers.getSmileMapper().
     */
    public static final String PROBLEM_JSON_TYPE = "application/problem+json";
    public static final String SMILE_CONTENT_TYPE = "application/x-jackson-smile";

    public static final String REQUEST_ID_HEADER = "X-Request-Id";

    public static final String BEARER_PREFIX = "Bearer ";

    private static final String GRADLE_ENTERPRISE_PTS_URN_PREFIX = "urn:gradle:enterprise:pts:";
    /**
     * All three identifiers share one urn prefix and can be compared with ApiProblem.getType() to
     * tell an unsupported version, a timeout and a disabled feature apart.
     */
    public static final String URN_PTS_UNSUPPORTED_VERSION = GRADLE_ENTERPRISE_PTS_URN_PREFIX + "unsupportedVersion";
    public static final String URN_PTS_TIMEOUT = GRADLE_ENTERPRISE_PTS_URN_PREFIX + "timeout";
    public static final String URN_PTS_DISABLED = GRADLE_ENTERPRISE_PTS_URN_PREFIX + "disabled";

    /**
     * The reason id 9 and its description are kept side by side so that the pair stays consistent
     * wherever must-run selections are reported.
     */
    public static final SelectionReasonId MUST_RUN_CRITERIA_SELECTION_REASON_ID = SelectionReasonId.of(9);
    public static final String MUST_RUN_CRITERIA_SELECTION_REASON_DESCRIPTION = "Met must-run criteria";
}
