/*
 * Interface for configuring a build scan. It covers tags, named values and links, and callbacks
 * for background work, build completion and scan publication. It also sets terms-of-service,
 * server and untrusted-server options, chooses when to publish, and toggles capture of goal input
 * files.
 */
package com.torronix.maven.extension.api.scan;

import java.util.function.Consumer;

public interface BuildScanApi {

    void tag(String tag);

    void value(String name, String value);

    void link(String name, String url);

    void background(Consumer<? super BuildScanApi> config);

    void buildFinished(Consumer<? super BuildResult> config);

    void buildScanPublished(Consumer<? super PublishedBuildScan> config);

    void setTermsOfServiceUrl(String termsOfServiceUrl);

    String getTermsOfServiceUrl();

    void setTermsOfServiceAgree(String agree);

    String getTermsOfServiceAgree();

    void setServer(String server);

    String getServer();

    void setAllowUntrustedServer(boolean allowUntrustedServer);

    boolean getAllowUntrustedServer();

    void publishAlways();

    void publishAlwaysIf(boolean publish);

    void publishOnFailure();

    void publishOnFailureIf(boolean publish);

    void publishOnDemand();

    void setCaptureGoalInputFiles(boolean captureGoalInputFiles);

    boolean isCaptureGoalInputFiles();

}
