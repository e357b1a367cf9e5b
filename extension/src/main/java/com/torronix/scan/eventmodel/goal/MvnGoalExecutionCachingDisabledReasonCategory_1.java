/*
 * Categories for why caching is disabled for a goal execution: the six build-level categories plus
 * goal-specific ones and a catch-all UNKNOWN, each tagged with @MavenExtensionVersion.
 */
package com.torronix.scan.eventmodel.goal;

import com.torronix.scan.eventmodel.MavenExtensionVersion;

@MavenExtensionVersion
public enum MvnGoalExecutionCachingDisabledReasonCategory_1 {
    @MavenExtensionVersion NON_CLEAN_BUILD,
    @MavenExtensionVersion NO_GE_SERVER_CONFIGURED,
    @MavenExtensionVersion OFFLINE_BUILD,
    @MavenExtensionVersion UNKNOWN_ENTITLEMENTS,
    @MavenExtensionVersion NOT_ENTITLED,
    @MavenExtensionVersion BUILD_CACHE_DISABLED_BY_USER,
    @MavenExtensionVersion GOAL_NOT_SUPPORTED,
    @MavenExtensionVersion GOAL_EXECUTION_MARKED_NON_CACHEABLE,
    @MavenExtensionVersion UNKNOWN
}
