/*
 * Mutable holder of build scan settings on top of the base class; the terms-of-service object
 * always exists, while publish stays null until set.
 */
package com.torronix.maven.common.configuration.model;

public class BuildScanConfiguration extends BaseBuildScanConfiguration {

    public PublishMode publish;

    public final TermsOfService termsOfService = new TermsOfService();

    public boolean captureGoalInputFiles;

    public boolean publishIfAuthenticated;
}
