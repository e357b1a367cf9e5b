/*
 * Records how one goal execution ended, paired with an optional caching-disabled category and
 * non-cacheable reason. It also carries an origin build id and an origin execution time.
 */
package com.torronix.maven.common.buildcache.spi;

public class ExecutionDetails {

    private final ExecutionOutcome outcome;
    private final String originBuildId;
    /**
     * Boxed Long, so null can stand for no origin time; the unit is not fixed by this class.
     */
    private final Long originExecutionTime;
    private final CachingDisabledReasonCategory cachingDisabledReasonCategory;
    private final String nonCacheableReason;

    /**
     * The parameter order differs from the field order, with the category and non-cacheable reason
     * coming before the origin fields, so positional callers must follow this order.
     */
    public ExecutionDetails(
            ExecutionOutcome outcome,
            CachingDisabledReasonCategory cachingDisabledReasonCategory,
            String nonCacheableReason,
            String originBuildId,
            Long originExecutionTime
    ) {
        this.outcome = outcome;
        this.cachingDisabledReasonCategory = cachingDisabledReasonCategory;
        this.nonCacheableReason = nonCacheableReason;
        this.originBuildId = originBuildId;
        this.originExecutionTime = originExecutionTime;
    }

    public ExecutionOutcome getOutcome() {
        return outcome;
    }

    public CachingDisabledReasonCategory getCachingDisabledReasonCategory() {
        return cachingDisabledReasonCategory;
    }

    public String getNonCacheableReason() {
        return nonCacheableReason;
    }

    public String getOriginBuildId() {
        return originBuildId;
    }

    public Long getOriginExecutionTime() {
        return originExecutionTime;
    }

}
