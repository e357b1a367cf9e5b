/*
 * Outcome of a publish attempt, in one of three shapes: a build scan, a failure report, or
 * neither, as returned when publishing is skipped. The factories never set both fields, so
 * hasBuildScan and hasFailure are never both true.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.plugin.internal.BuildScanInfo;

public final class PublishResult {
    public final BuildScanInfo buildScan;
    public final PublishFailureReport failure;

    private PublishResult(BuildScanInfo buildScan, PublishFailureReport failure) {
        this.buildScan = buildScan;
        this.failure = failure;
    }

    public static PublishResult ofFailure(PublishFailureReport failure) {
        return new PublishResult(null, failure);
    }

    public static PublishResult ofBuildScan(BuildScanInfo buildScan) {
        return new PublishResult(buildScan, null);
    }

    public static PublishResult empty() {
        return new PublishResult(null, null);
    }

    public boolean hasBuildScan() {
        return buildScan != null;
    }

    public boolean hasFailure() {
        return failure != null;
    }
}
