package com.torronix.maven.testdistribution.extension;

/**
 * <p>Exposes internal properties for Gradle Test Acceleration.</p>
 */
public class TestAccelerationProperties {

    /**
     * <p>The URL of the server used by Predictive Test Selection.</p>
     */
    public static final String SERVER = "gradle.internal.testselection.server";

    /**
     * <p>Enables Predictive Test Selection when set to <code>true</code>.</p>
     */
    public static final String ENABLED = "gradle.testselection.enabled";

    /**
     * <p>Alternative property that enables Predictive Test Selection when set to <code>true</code>.</p>
     */
    public static final String PTS_ENABLED = "pts.enabled";

    /**
     * <p>Sets a timeout in seconds for requests to the test selection server. Default value is <code>30</code> seconds.</p>
     */
    public static final String REQUEST_TIMEOUT_IN_SECONDS = "gradle.internal.testselection.requestTimeoutInSeconds";

    /**
     * <p>Outputs debugging info when set to <code>true</code>.</p>
     */
    public static final String DEBUG = "gradle.internal.testselection.debug";

    /**
     * <p>If set to <code>true</code>, PTS will <em>always</em> select flaky tests. Default value is <code>true</code>.</p>
     */
    public static final String ALWAYS_SELECT_FLAKY_TESTS = "gradle.internal.testselection.alwaysSelectFlakyTests";

    /**
     * Caps how many discovery results the cache keeps. Without this property,
     * DEFAULT_DISCOVERY_RESULTS_CACHE_MAX_ENTRIES_COUNT applies.
     */
    public static final String DISCOVERY_RESULTS_CACHE_MAX_ENTRIES_COUNT = "gradle.internal.testselection.discoveryResultsCacheMaxEntriesCount";

    /**
     * TestExtensionConfiguration passes this as the last fallback for the discovery results cache
     * size.
     */
    public static final Integer DEFAULT_DISCOVERY_RESULTS_CACHE_MAX_ENTRIES_COUNT = 5;

    /**
     * Short property name for the selection mode. TestExtensionConfiguration falls back to
     * RELEVANT_TESTS.
     */
    public static final String PTS_MODE = "pts.mode";

    /**
     * Holds constants only and is never instantiated.
     */
    private TestAccelerationProperties() {}
}
