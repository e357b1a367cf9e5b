/*
 * Registers two listeners on Maven execution events that feed custom tags, links and values into
 * the user data capturer. The first listener acts once per registration, on whichever execution
 * event comes first. It captures user data from the resolved configuration, then any tag, link or
 * value patterns found in the session's system and user properties. The second maps each
 * project-succeeded or project-failed event to the user data from that project's XML configuration
 * and raises InvalidConfigurationException when reading it failed. Other event types map to an
 * empty Optional.
 */
package com.torronix.maven.scan.extension.internal.capture.userdata;

import com.torronix.annotations.Nullable2;
import com.torronix.develocity.agent.core.config.errors.InvalidConfigurationException;
import com.torronix.maven.common.configuration.ProjectXmlConfigurationReader;
import com.torronix.maven.common.configuration.model.BuildScanUserData;
import com.torronix.maven.common.configuration.model.CustomLink;
import com.torronix.maven.common.configuration.model.CustomValue;
import com.torronix.maven.common.configuration.model.DevelocityProjectXmlConfiguration;
import com.torronix.maven.scan.extension.internal.capture.listeners.ListenerRegistry;
import com.torronix.maven.scan.extension.internal.configuration.ConfigurationFactory;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataEntries;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataProperties;
import com.torronix.scan.plugin.internal.events.time.EventTimestamp;

import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.maven.execution.ExecutionEvent;

public final class UserDataCaptureSetup {

    public static void register(
        UserDataCapturer userDataCapturer,
        ListenerRegistry registry,
        ConfigurationFactory configurationFactory,
        ProjectXmlConfigurationReader configurationReader
    ) {
        // This flag is shared by every call of the first listener; compareAndSet lets exactly one
        // event do the capture, even when events arrive concurrently.
        AtomicBoolean systemPropertiesCaptured = new AtomicBoolean();
        registry
            .register(ExecutionEvent.class, (executionEvent, timestamp, cleanup) -> {
                if (systemPropertiesCaptured.compareAndSet(false, true)) {
                    captureUserData(configurationFactory.getConfiguration().getUserData(), userDataCapturer, timestamp);
                    // User properties are added after system properties, so a key defined in both
                    // wins with the user value: if both set key K, to A and to B, the scan sees B.
                    Properties props = new Properties();
                    props.putAll(executionEvent.getSession().getSystemProperties());
                    props.putAll(executionEvent.getSession().getUserProperties());
                    // Each pattern found in the merged properties becomes one captured entry
                    // carrying this event's timestamp.
                    UserDataProperties.scan(props, new UserDataProperties.Listener() {
                        @Override
                        public void onTagPattern(String tagValue) {
                            userDataCapturer.capture(timestamp, UserDataEntries.tag(tagValue));
                        }
                        @Override
                        public void onLinkPattern(String linkName, String linkUrl) {
                            userDataCapturer.capture(timestamp, UserDataEntries.link(linkName, linkUrl));
                        }
                        @Override
                        public void onValuePattern(String valueId, String value) {
                            userDataCapturer.capture(timestamp, UserDataEntries.value(valueId, value));
                        }
                    });
                }
            })
            .registerMapped(
                ExecutionEvent.class,
                executionEvent -> ProjectConfigOutcome.fromExecutionEvent(executionEvent, configurationReader),
                (result, timestamp, cleanup) -> {
                    // A failure message is set only when reading the project configuration failed,
                    // and userData is null then, so throwing here also keeps captureUserData away
                    // from a null.
                    if (result.failureMessage != null) {
                        throw new InvalidConfigurationException(result.failureMessage);
                    }
                    captureUserData(result.userData, userDataCapturer, timestamp);
                }
            );
    }

    private UserDataCaptureSetup() {
        // prevent instantiation
    }

    /**
     * Holds either the user data read from a project or the message of why reading failed.
     */
    private static final class ProjectConfigOutcome {

        private final BuildScanUserData userData;
        @Nullable2
        private final String failureMessage;

        private ProjectConfigOutcome(BuildScanUserData userData, String failureMessage) {
            this.userData = userData;
            this.failureMessage = failureMessage;
        }

        private static Optional<ProjectConfigOutcome> fromExecutionEvent(
            ExecutionEvent executionEvent,
            ProjectXmlConfigurationReader configurationReader
        ) {
            switch (executionEvent.getType()) {
                case ProjectSucceeded:
                case ProjectFailed:
                    try {
                        DevelocityProjectXmlConfiguration projectXmlConfiguration = configurationReader.read(
                            executionEvent.getProject(),
                            executionEvent.getSession()
                        );
                        // The build scan section of the project configuration supplies the user
                        // data for this project.
                        return Optional.of(new ProjectConfigOutcome(projectXmlConfiguration.buildScan, null));
                    } catch (IllegalArgumentException e) {
                        // Turning the exception into a value lets the listener raise a
                        // configuration error carrying the reader's message.
                        return Optional.of(new ProjectConfigOutcome(null, e.getMessage()));
                    }
                default:
                    return Optional.empty();
            }
        }
    }

    /**
     * Captures tags, then links, then values, each in list order and all with one shared
     * timestamp. A link without a URL is passed with a null URL; otherwise the URL's ASCII form is
     * used.
     */
    private static void captureUserData(BuildScanUserData userData, UserDataCapturer userDataCapturer, EventTimestamp timestamp) {
        for (String tag : userData.tags) {
            userDataCapturer.capture(timestamp, UserDataEntries.tag(tag));
        }
        for (CustomLink link : userData.links) {
            userDataCapturer.capture(
                timestamp,
                UserDataEntries.link(link.name, link.url != null ? link.url.toASCIIString() : null)
            );
        }
        for (CustomValue value : userData.values) {
            userDataCapturer.capture(timestamp, UserDataEntries.value(value.name, value.value));
        }
    }

}
