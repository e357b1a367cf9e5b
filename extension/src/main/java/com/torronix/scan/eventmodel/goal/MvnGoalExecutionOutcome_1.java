/*
 * Four goal execution results, from skipped or failed to success or taken from the cache.
 */
package com.torronix.scan.eventmodel.goal;

import com.torronix.scan.eventmodel.MavenExtensionVersion;

@MavenExtensionVersion
public enum MvnGoalExecutionOutcome_1 {
    @MavenExtensionVersion SKIPPED,
    @MavenExtensionVersion FAILED,
    @MavenExtensionVersion SUCCESS,
    @MavenExtensionVersion FROM_CACHE
}
