/*
 * Categories for a disabled build cache, each constant tagged with @MavenExtensionVersion; the
 * goal-level category enum starts with these same six names.
 */
package com.torronix.scan.eventmodel.buildcache;

import com.torronix.scan.eventmodel.MavenExtensionVersion;

@MavenExtensionVersion
public enum MvnBuildCachingDisabledReasonCategory_1 {
    @MavenExtensionVersion NON_CLEAN_BUILD,
    @MavenExtensionVersion NO_GE_SERVER_CONFIGURED,
    @MavenExtensionVersion OFFLINE_BUILD,
    @MavenExtensionVersion UNKNOWN_ENTITLEMENTS,
    @MavenExtensionVersion NOT_ENTITLED,
    @MavenExtensionVersion BUILD_CACHE_DISABLED_BY_USER
}
