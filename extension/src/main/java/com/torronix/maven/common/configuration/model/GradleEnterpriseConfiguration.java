/*
 * Top-level settings tree joining server, cache and scan sections; each section is created with
 * the root, so callers can walk it without null checks on these three references.
 */
package com.torronix.maven.common.configuration.model;

public class GradleEnterpriseConfiguration {

    public final ServerConfiguration server = new ServerConfiguration();
    public final BuildCacheConfiguration buildCache = new BuildCacheConfiguration();
    public final BuildScanConfiguration buildScan = new BuildScanConfiguration();

}
