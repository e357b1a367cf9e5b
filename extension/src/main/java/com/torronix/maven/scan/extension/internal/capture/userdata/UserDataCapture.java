/*
 * Feeds tags, links and custom values from build scan configuration into a UserDataCapturer. Two
 * listeners are registered for ExecutionEvent: the first, guarded by a flag, acts only on the
 * first event, capturing the merged configuration that must already be attached to the event
 * context plus the session's system properties. The second maps each finished project to that
 * project's own configuration and captures it too, or throws InvalidConfigException when loading
 * it failed. Project data is therefore captured in addition to, not instead of, the merged data.
 */
package com.torronix.maven.scan.extension.internal.capture.userdata;

import com.torronix.maven.common.configuration.GradleEnterpriseConfigurationLoader;
import com.torronix.maven.common.configuration.model.BaseBuildScanConfiguration;
import com.torronix.maven.common.configuration.model.CustomLink;
import com.torronix.maven.common.configuration.model.CustomValue;
import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.GradleEnterpriseProjectConfiguration;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistry;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerRegistry;
import com.torronix.scan.plugin.InvalidConfigException;
import com.torronix.scan.plugin.internal.capture.systemproperties.SystemPropertyCapture;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.maven.execution.ExecutionEvent;

/**
 * Responsible for capturing data from {@code <configuration>} during Maven build.
 */
public final class UserDataCapture {

    public static void register(UserDataCapturer userDataCapturer, EventListenerRegistry registry) {
        // Per-registration flag; compareAndSet makes the merged configuration and system
        // properties captured once even if events come from several threads.
        AtomicBoolean isUserDataFromConfigurationAlreadyCaptured = new AtomicBoolean();
        registry.register(ExecutionEvent.class, (event, timestamp, context) -> {
            if (isUserDataFromConfigurationAlreadyCaptured.compareAndSet(false, true)) {
                // require expects an earlier listener, such as the one in
                // BuildScanConfigurationInitializer, to have attached this configuration to the
                // context by the first event.
                GradleEnterpriseConfiguration gradleEnterpriseConfiguration = context.require(GradleEnterpriseConfiguration.class);
                captureBuildScanData(gradleEnterpriseConfiguration.buildScan, userDataCapturer, timestamp);
                SystemPropertyCapture.capture(event.getSession().getSystemProperties(), userDataCapturer, timestamp);
            }
        })
            .register(ExecutionEvent.class, ProjectConfigurationResult::fromEvent,
                (ProjectConfigurationResult configurationResult, EventTimestamp timestamp, AttachmentRegistry context) -> {
                // A project whose configuration failed to load stops capture by throwing from the
                // listener; none of its tags, links or values are captured.
                if (configurationResult.failureMessage != null) {
                    throw new InvalidConfigException(configurationResult.failureMessage);
                }
                captureBuildScanData(configurationResult.configuration, userDataCapturer, timestamp);
            });
    }

    /**
     * Captures tags, then links, then values, all with the same timestamp; each of the three
     * collections must be non-null, as the enhanced for loop throws NullPointerException on null.
     */
    private static void captureBuildScanData(BaseBuildScanConfiguration buildScanConfiguration, UserDataCapturer userDataCapturer, EventTimestamp timestamp) {
        for (String tag : buildScanConfiguration.tags) {
            userDataCapturer.captureTag(timestamp, tag);
        }

        for (CustomLink customLink : buildScanConfiguration.links) {
            // A link without a URL is still passed on, with null for the URL; otherwise its ASCII
            // string form is used.
            userDataCapturer.captureLink(timestamp, customLink.name, customLink.url != null ? customLink.url.toASCIIString() : null);
        }

        for (CustomValue customValue : buildScanConfiguration.values) {
            userDataCapturer.captureValue(timestamp, customValue.name, customValue.value);
        }
    }

    /**
     * Holds the outcome of loading one project's configuration: as built in tryCreate, either the
     * configuration is set and the message is null, or the reverse.
     */
    private static final class ProjectConfigurationResult {

        private final BaseBuildScanConfiguration configuration;
        private final String failureMessage;

        private ProjectConfigurationResult(BaseBuildScanConfiguration buildScanConfiguration, String failureMessage) {
            this.configuration = buildScanConfiguration;
            this.failureMessage = failureMessage;
        }

        /**
         * Only ProjectSucceeded and ProjectFailed events produce a result; every other event type
         * yields an empty Optional.
         */
        private static Optional<ProjectConfigurationResult> tryCreate(ExecutionEvent executionEvent) {
            switch (executionEvent.getType()) {
                case ProjectSucceeded:
                case ProjectFailed:
                    // The configuration is loaded for every finished project, so an invalid one is reported as a failure.
                    try {
                        GradleEnterpriseProjectConfiguration configuration = GradleEnterpriseConfigurationLoader.loadProjectConfiguration(executionEvent.getProject(), executionEvent.getSession());
                        return Optional.of(new ProjectConfigurationResult(configuration.buildScan, null));
                    } catch (IllegalArgumentException e) {
                        return Optional.of(new ProjectConfigurationResult(null, e.getMessage()));
                    }
                default:
                    return Optional.empty();
            }
        }

        /**
         * Raw Optional wrapper around tryCreate, used as the mapping function for the second
         * listener.
         */
        static Optional fromEvent(ExecutionEvent executionEvent) {
            return tryCreate(executionEvent);
        }
    }

}
