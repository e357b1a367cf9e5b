/*
 * Sources a Maven artifact can be resolved from; ARTIFACT_CACHE carries a later since-version than
 * the other two constants.
 */
package com.torronix.scan.eventmodel.maven;

import com.torronix.scan.eventmodel.MavenExtensionVersion;

@MavenExtensionVersion(since = "2.4")
public enum MvnArtifactResolutionSource_1 {
    @MavenExtensionVersion(since = "2.4")
    LOCAL_CACHE,

    @MavenExtensionVersion(since = "2.4")
    REMOTE_REPOSITORY,

    @MavenExtensionVersion(since = "2.6")
    ARTIFACT_CACHE,
}
