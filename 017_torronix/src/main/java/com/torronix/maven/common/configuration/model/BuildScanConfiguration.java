/*
 * Public mutable build scan settings, read and written directly; background upload starts enabled,
 * while goal input file capture and authenticated-only publishing start disabled.
 */
package com.torronix.maven.common.configuration.model;

public class BuildScanConfiguration extends BaseBuildScanConfiguration {
    public final TermsOfService termsOfService = new TermsOfService();
    public boolean backgroundBuildScanUpload = true;
    public boolean captureGoalInputFiles = false;
    public PublishMode publish;
    public boolean publishIfAuthenticated = false;
}
