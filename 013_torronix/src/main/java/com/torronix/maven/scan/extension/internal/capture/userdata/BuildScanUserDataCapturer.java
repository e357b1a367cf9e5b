/*
 * Captures build scan tags, links and custom values from three sources through two ExecutionEvent
 * listeners. The first execution event records the user data from the provided configuration, then
 * the merged session system and user properties. For each project succeeded or failed event, the
 * project's XML configuration is read. Its user data is captured, or its parse error is rethrown
 * as a configuration exception.
 */
package com.torronix.maven.scan.extension.internal.capture.userdata;

import com.torronix.develocity.agent.common.configuration.exception.BuildScanConfigurationException;
import com.torronix.maven.common.configuration.ProjectXmlReader;
import com.torronix.maven.common.configuration.model.BuildScanUserData;
import com.torronix.maven.common.configuration.model.CustomLink;
import com.torronix.maven.common.configuration.model.CustomValue;
import com.torronix.maven.common.configuration.model.DevelocityProjectXmlConfiguration;
import com.torronix.maven.scan.extension.internal.capture.listener.CaptureListenerRegistry;
import com.torronix.maven.scan.extension.internal.configuration.ConfigurationProvider;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.core.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.core.userdata.UserDataItem;
import com.torronix.scan.plugin.internal.core.userdata.UserDataProperties;
import com.torronix.scan.plugin.internal.event.time.EventTimestamp;

import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.maven.execution.ExecutionEvent;

public final class BuildScanUserDataCapturer {
    public static void register(UserDataCapturer userDataCapturer, CaptureListenerRegistry registry, ConfigurationProvider configurationFactory, ProjectXmlReader projectXmlConfigurationReader) {
        // Shared by the first listener's calls so that the global capture happens once per
        // registration.
        AtomicBoolean userDataCaptured = new AtomicBoolean();
        registry.register(ExecutionEvent.class, (event, timestamp, context) -> {
            // Only the first ExecutionEvent of any type takes this branch, and later events skip
            // it.
            if (userDataCaptured.compareAndSet(false, true)) {
                captureUserData(configurationFactory.getConfiguration().getUserData(), userDataCapturer, timestamp);
                Properties properties = new Properties();
                properties.putAll(event.getSession().getSystemProperties());
                // User properties are added after system properties, so for a key present in both
                // the user value wins.
                properties.putAll(event.getSession().getUserProperties());
                // Properties read here carry the same timestamp as the configuration user data
                // captured just above.
                UserDataProperties.read(properties, new PropertyCallback(userDataCapturer, timestamp));
            }
        })
            .register(ExecutionEvent.class, (event) -> ProjectConfigurationResult.parseConfiguration(event, projectXmlConfigurationReader),
                (result, timestamp, context) -> {
                    // A failed parse has a null buildScan, so throwing here keeps captureUserData
                    // from ever receiving null user data.
                    if (result.failureMessage != null) {
                        throw new BuildScanConfigurationException(result.failureMessage);
                    }
                    captureUserData(result.buildScan, userDataCapturer, timestamp);
                });

    }

    /**
     * Captures all tags, then all links, then all values, each in the order its collection
     * iterates, and all with the one timestamp.
     */
    private static void captureUserData(BuildScanUserData userData, UserDataCapturer userDataCapturer, EventTimestamp timestamp) {
        for (String tag : userData.tags) {
            userDataCapturer.capture(timestamp, UserDataItem.tag(tag));
        }

        for (CustomLink link : userData.links) {
            // A link without a URL is passed with a null URL. Otherwise the URI's ASCII string
            // form is used, so non-ASCII characters arrive percent-encoded.
            userDataCapturer.capture(timestamp, UserDataItem.link(link.name, link.url == null ? null : link.url.toASCIIString()));
        }

        for (CustomValue value : userData.values) {
            userDataCapturer.capture(timestamp, UserDataItem.value(value.name, value.value));
        }
    }

    private BuildScanUserDataCapturer() {
    }

    /**
     * Holds either parsed user data with a null message, or a null user data with the failure
     * message.
     */
    private static final class ProjectConfigurationResult {
        private final BuildScanUserData buildScan;
        @Nullable
        private final String failureMessage;


        private ProjectConfigurationResult(BuildScanUserData userData, String failureMessage) {
            this.buildScan = userData;
            this.failureMessage = failureMessage;
        }

        /**
         * Yields a result only for ProjectSucceeded and ProjectFailed events. Every other event
         * type falls out of the switch to the empty Optional.
         */
        private static Optional<ProjectConfigurationResult> parseConfiguration(ExecutionEvent executionEvent, ProjectXmlReader projectXmlConfigurationReader) {
            switch (executionEvent.getType()) {
                case ProjectSucceeded:
                case ProjectFailed:
                    try {
                        DevelocityProjectXmlConfiguration configuration = projectXmlConfigurationReader.read(executionEvent.getProject(), executionEvent.getSession());
                        return Optional.of(new ProjectConfigurationResult(configuration.buildScan, null));
                    } catch (IllegalArgumentException e) {
                        return Optional.of(new ProjectConfigurationResult(null, e.getMessage()));
                    }
            }

            return Optional.empty();
        }
    }
}
