/*
 * Publish decision contract: setters switch flags on, and shouldPublish combines them with whether
 * the build had failures.
 */
package com.torronix.scan.plugin.internal.service;

public interface PublishState {

    void disable();

    void forcePublish();

    void publishOnFailure();

    void suppress();

    void requireAllowedServer();

    boolean isDisabled();

    boolean shouldPublish(boolean hasFailures);

    String getBuildScanUrl();

}
