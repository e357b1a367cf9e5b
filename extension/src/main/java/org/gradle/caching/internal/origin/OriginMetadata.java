package org.gradle.caching.internal.origin;

/**
 * Where and when a cache entry was produced.
 */
public class OriginMetadata {
    private final String buildInvocationId;
    private final long executionTime;

    public OriginMetadata(String buildInvocationId, long executionTime) {
        this.buildInvocationId = buildInvocationId;
        this.executionTime = executionTime;
    }

    public String getBuildInvocationId() {
        return buildInvocationId;
    }

    /**
     * How long, in milliseconds, the work that produced the entry took.
     */
    public long getExecutionTime() {
        return executionTime;
    }
}
