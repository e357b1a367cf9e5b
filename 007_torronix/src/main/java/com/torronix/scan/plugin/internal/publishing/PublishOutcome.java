/*
 * Holds the result of a publish: either a build scan or a failure. Each factory sets at most one
 * of them, so hasBuildScan and hasFailure are never both true. Both are false for empty().
 */
package com.torronix.scan.plugin.internal.publishing;

import com.torronix.scan.plugin.internal.BuildScan;

public final class PublishOutcome {
    public final BuildScan buildScan;
    public final PublishFailure failure;

    private PublishOutcome(BuildScan buildScan, PublishFailure failure) {
        this.buildScan = buildScan;
        this.failure = failure;
    }

    public static PublishOutcome ofFailure(PublishFailure failure) {
        return new PublishOutcome(null, failure);
    }

    public static PublishOutcome ofBuildScan(BuildScan buildScan) {
        return new PublishOutcome(buildScan, null);
    }

    /**
     * Neither field is set, so both has-methods return false.
     */
    public static PublishOutcome empty() {
        return new PublishOutcome(null, null);
    }

    public boolean hasBuildScan() {
        return buildScan != null;
    }

    public boolean hasFailure() {
        return failure != null;
    }
}
