/*
 * Build scan settings that add a publish mode, terms of service and goal input file capture to the
 * base configuration.
 */
package com.torronix.maven.common.configuration.model;

@SuppressWarnings("WeakerAccess")
public class BuildScanConfiguration extends BaseBuildScanConfiguration {

    public PublishMode publish;
    public final TermsOfService termsOfService = new TermsOfService();
    public boolean captureGoalInputFiles;
}
