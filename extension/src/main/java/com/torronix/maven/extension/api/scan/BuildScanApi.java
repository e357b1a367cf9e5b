package com.torronix.maven.extension.api.scan;

import java.util.function.Consumer;

/**
 * The API to interact with the Gradle Enterprise build scan.
 *
 */
public interface BuildScanApi {

    /**
     * Adds a custom tag to the build scan.
     *
     * @param tag the tag value
     */
    void tag(String tag);

    /**
     * Adds a custom value to the build scan.
     *
     * @param name the value name
     * @param value the value
     */
    void value(String name, String value);

    /**
     * Adds a custom link to the build scan.
     *
     * @param name the link title
     * @param url the link URL
     */
    void link(String name, String url);

    /**
     * Registers an action to be run in the background.
     *
     * @param action the action to run
     */
    void background(Consumer<? super BuildScanApi> action);

    /**
     * Registers an action that will be executed when the build has finished.
     *
     * @param action the action to run
     */
    void buildFinished(Consumer<? super BuildResult> action);

    /**
     * Register an action that will be executed when a build scan has been published.
     *
     * @param action the action to execute
     */
    void buildScanPublished(Consumer<? super PublishedBuildScan> action);

    /**
     * @return the Terms of Service URL
     */
    String getTermsOfServiceUrl();

    /**
     * Sets the Terms of Service URL.
     *
     * @param value the URL
     */
    void setTermsOfServiceUrl(String value);

    /**
     * @return the Terms of Service agreement
     * @see #setTermsOfServiceAgree(String)
     */
    String getTermsOfServiceAgree();

    /**
     * Sets the agreement for the Terms of Service.
     *
     * @param value the agreement
     */
    void setTermsOfServiceAgree(String value);

    /**
     * @return the configured Gradle Enterprise server that build scans will be published to
     */
    String getServer();

    /**
     * Sets the Gradle Enterprise server that build scans will be published to.
     *
     * @param value the URL
     */
    void setServer(String value);

    /**
     * @return whether the Gradle Enterprise server uses an untrusted SSL certificate
     */
    boolean getAllowUntrustedServer();

    /**
     * Modifies how the client behaves when the server uses an untrusted SSL certificate.
     *
     */
    void setAllowUntrustedServer(boolean allow);

    /**
     * Configures the plugin to publish a build scan.
     */
    void publishAlways();

    /**
     * Conditionally configures the plugin to publish a build scan.
     */
    void publishAlwaysIf(boolean condition);

    /**
     * Configures the plugin to publish a build scan if the build fails.
     */
    void publishOnFailure();

    /**
     * Conditionally configures the plugin to publish a build scan if the build fails.
     */
    void publishOnFailureIf(boolean condition);

    /**
     * Configures the plugin to only publish a build scan when requested.
     */
    void publishOnDemand();

    /**
     * Specifies whether the names and hashes of goal input files should be captured in the build scan.
     *
     * @param captureGoalInputFiles {@code true} if goal input files should be captured
     */
    void setCaptureGoalInputFiles(boolean captureGoalInputFiles);

    /**
     * Returns whether the names and hashes of goal input files will be captured in the build scan.
     *
     * @return true if goal input files will be captured
     */
    boolean isCaptureGoalInputFiles();

    /**
     * Executes the given action once for the given key.
     *
     * @param key the execution key
     * @param executionAction the action to execute
     */
    void executeOnce(String key, Consumer<? super BuildScanApi> executionAction);

    /**
     * Gets the configuration for obfuscating data in the build scan.
     *
     * @return the obfuscation configuration
     */
    BuildScanDataObfuscation getObfuscation();

    /**
     * Provides configuration for obfuscating data in the build scan.
     *
     * @param action the action to execute
     */
    void obfuscation(Consumer<? super BuildScanDataObfuscation> action);

}
