/*
 * Lists three ways an artifact can be resolved: local cache, remote repository or artifact cache.
 */
package com.torronix.scan.eventmodel.gradle;

@PluginVersion
public enum ArtifactResolutionSource_1 {
    @PluginVersion
    LOCAL_CACHE,

    @PluginVersion
    REMOTE_REPOSITORY,

    @PluginVersion
    ARTIFACT_CACHE,
}
