/*
 * Adds a publish mode and terms-of-service settings to the inherited tags, links and custom
 * values; publish stays null until assigned.
 */
package com.torronix.maven.configuration.model;

public class BuildScanConfiguration extends BaseBuildScanConfiguration {

    public PublishMode publish;
    public final TermsOfService termsOfService = new TermsOfService();

}
