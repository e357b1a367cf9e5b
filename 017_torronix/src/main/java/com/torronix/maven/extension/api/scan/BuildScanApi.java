package com.torronix.maven.extension.api.scan;

import java.util.function.Consumer;

/**
 * Interface used by the extension to let users customize their build scans.
 *
 */
public interface BuildScanApi {

    /**
     * Adds the specified tag to the build scan.
     *
     * @param tag the tag to add
     */
    void tag(String tag);

    /**
     * Records a name-value pair to be attached to this build scan.
     *
     * @param name a short label for the value
     * @param value the value to store
     */
    void value(String name, String value);

    /**
     * Records a new named link to be included in the build scan.
     *
     * @param name a short and hopefully memorable label
     * @param url the URL to navigate to
     */
    void link(String name, String url);

    /**
     * Configures the given action to run in the background.
     *
     * @param action the action to execute in the background
     */
    void background(Consumer<? super BuildScanApi> action);

    /**
     * Configures the given action to run after the build finishes.
     *
     * @param action the action to execute once the build has completed
     */
    void buildFinished(Consumer<? super BuildResult> action);

    /**
     * Configures the given action to execute when the publication of a build scan finishes.
     *
     * @param action the action to execute
     */
    void buildScanPublished(Consumer<? super PublishedBuildScan> action);

    /**
     * Configures the URL of the terms of service agreement.
     *
     * @param url the terms of service agreement URL.
     */
    void setTermsOfServiceUrl(String url);

    /**
     * The configured terms of service agreement URL.
     *
     * @return the configured terms of service agreement URL.
     */
    String getTermsOfServiceUrl();

    /**
     * Agree to the specified terms of service.
     *
     * @param agree the terms of service agreement.
     */
    void setTermsOfServiceAgree(String agree);

    /**
     * The configured terms of service agreement.
     *
     * @return the configured terms of service agreement.
     */
    String getTermsOfServiceAgree();

    /**
     * Configures the server URL to which build scan data is published.
     *
     * @param url the build scan server url
     */
    void setServer(String url);

    /**
     * The configured build scan server url.
     *
     * @return the configured build scan server url.
     */
    String getServer();

    /**
     * Configures whether to allow build scans to be published to untrusted server.
     *
     * @param allowUntrustedServer `true` to allow build scans to be published to untrusted server, `false` otherwise
     */
    void setAllowUntrustedServer(boolean allowUntrustedServer);

    /**
     * Whether build scans are allowed to be published to untrusted server
     *
     * @return `true` if build scans are allowed to be published to untrusted server, `false` otherwise
     */
    boolean getAllowUntrustedServer();

    /**
     * Requests that the build scan always be published.
     */
    void publishAlways();

    /**
     * Requests that the build scan be published according to the provided flag.
     *
     * @param publish true if the build scan should always be published
     */
    void publishAlwaysIf(boolean publish);

    /**
     * Requests that the build scan be published only if the build fails.
     */
    void publishOnFailure();

    /**
     * Requests that the build scan be published only if the build fails and the provided flag is true.
     *
     * @param publish true if the build scan should be published on failure
     */
    void publishOnFailureIf(boolean publish);

    /**
     * Request to not publish by default.
     */
    void publishOnDemand();

    /**
     * Whether to attempt to upload build results in the background if build is still running.
     *
     * @param uploadInBackground whether to upload in the background
     */
    void setUploadInBackground(boolean uploadInBackground);

    /**
     * Whether build results will be uploaded to the server while the build is still running.
     *
     * @return whether the build is configured to upload in the background
     */
    boolean isUploadInBackground();

    /**
     * Whether to capture goal input files.
     *
     * @param captureGoalInputFiles captureGoalInputFiles
     */
    void setCaptureGoalInputFiles(boolean captureGoalInputFiles);

    /**
     * Reports whether goal input files are captured, as set through setCaptureGoalInputFiles.
     */
    boolean isCaptureGoalInputFiles();

    /**
     * Execute the given action only once during the build.
     *
     * @param id     the unique ID of the action
     * @param action the action to execute
     */
    void executeOnce(String id, Consumer<? super BuildScanApi> action);

    /**
     * Configures data obfuscation for the build scan
     */
    BuildScanDataObfuscation getObfuscation();

    /**
     * Configures data obfuscation for the build scan
     */
    void obfuscation(Consumer<? super BuildScanDataObfuscation> action);


}
