/*
 * Pairs a build scan id with its URI. Instances come only from create, which parses the string
 * with URI.create, so a malformed string throws IllegalArgumentException before any object exists.
 */
package com.torronix.scan.plugin.internal;

import java.net.URI;

public final class BuildScanInfo {

    private final String buildScanId;

    private final URI buildScanUri;

    private BuildScanInfo(String buildScanId, URI buildScanUri) {
        this.buildScanId = buildScanId;
        this.buildScanUri = buildScanUri;
    }

    public String getBuildScanId() {
        return buildScanId;
    }

    public URI getBuildScanUri() {
        return buildScanUri;
    }

    public static BuildScanInfo create(String buildScanId, String buildScanUri) {
        return new BuildScanInfo(buildScanId, URI.create(buildScanUri));
    }
}
