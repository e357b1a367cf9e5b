/*
 * Hooks user data capture into Maven execution events. On the first execution event of any kind,
 * it records the user data from the build scan settings and also the tags, values and links parsed
 * from the session's system and user properties. Separately, each event for a finished project,
 * whether it succeeded or failed, reads that project's XML configuration. It then records that
 * project's user data, or turns a read error into a configuration failure. Every entry goes to the
 * same UserDataCapturer, stamped with the time of the event that triggered it.
 */
package com.torronix.maven.scan.extension.internal.capture.userdata;

import com.torronix.develocity.agent.shared.configuration.validation.ConfigurationException;
import com.torronix.maven.common.configuration.ProjectXmlConfigurationReader;
import com.torronix.maven.common.configuration.model.BuildScanUserData;
import com.torronix.maven.common.configuration.model.CustomLink;
import com.torronix.maven.common.configuration.model.CustomValue;
import com.torronix.maven.common.configuration.model.DevelocityProjectXmlConfiguration;
import com.torronix.maven.scan.extension.internal.capture.events.ExecutionEventRegistry;
import com.torronix.maven.scan.extension.internal.settings.BuildScanSettings;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataEntry;
import com.torronix.scan.plugin.internal.capture.userdata.UserDataProperties;
import com.torronix.scan.plugin.internal.events.time.Timestamp;

import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.maven.execution.ExecutionEvent;

public final class UserDataCaptureRegistrar {

    public static void register(
        UserDataCapturer userDataCapturer,
        ExecutionEventRegistry executionEventRegistry,
        BuildScanSettings buildScanSettings,
        ProjectXmlConfigurationReader projectXmlConfigurationReader
    ) {
        // capture the configured user data and the user data given as system or user properties, once on the first execution event
        AtomicBoolean captured = new AtomicBoolean();
        executionEventRegistry
            .onEvent(ExecutionEvent.class, (e, t, r) -> {
                // compareAndSet lets only one invocation enter this block, even if events arrive
                // on several threads, so the global user data is captured once and every later
                // event skips it.
                if (captured.compareAndSet(false, true)) {
                    captureUserData(buildScanSettings.getBuildScanSettings().getUserData(), userDataCapturer, t);

                    // System properties are copied first and user properties second, so a user
                    // property with the same key overwrites the system one before parsing.
                    Properties systemProperties = new Properties();
                    systemProperties.putAll(e.getSession().getSystemProperties());
                    systemProperties.putAll(e.getSession().getUserProperties());

                    // The parser calls back once for each tag, value or link it finds, and each
                    // callback records one entry with the first event's timestamp.
                    UserDataProperties.parse(systemProperties, new UserDataProperties.Listener() {
                        @Override
                        public void onTag(String tag) {
                            userDataCapturer.capture(t, UserDataEntry.tag(tag));
                        }

                        @Override
                        public void onValue(String name, String value) {
                            userDataCapturer.capture(t, UserDataEntry.value(name, value));
                        }

                        @Override
                        public void onLink(String name, String url) {
                            userDataCapturer.capture(t, UserDataEntry.link(name, url));
                        }
                    });
                }
            })
            .onMappedEvent(
                ExecutionEvent.class,
                e -> ProjectUserDataResult.fromExecutionEvent(e, projectXmlConfigurationReader),
                (result, timestamp, r) -> {
                    // A read error travels as a message instead of being thrown inside the mapper,
                    // and is rethrown here as a ConfigurationException. userData is null in that
                    // case, so this check must come before captureUserData.
                    if (result.failureMessage != null) {
                        throw new ConfigurationException(result.failureMessage);
                    }
                    captureUserData(result.userData, userDataCapturer, timestamp);
                }
            );
    }

    /**
     * Records all tags, then all links, then all values, each in list order. A link whose URL is
     * null is recorded with a null URL rather than skipped, and userData itself must not be null.
     */
    private static void captureUserData(
        BuildScanUserData userData,
        UserDataCapturer userDataCapturer,
        Timestamp timestamp
    ) {
        for (String tag : userData.tags) {
            userDataCapturer.capture(timestamp, UserDataEntry.tag(tag));
        }

        for (CustomLink customLink : userData.links) {
            // toASCIIString gives the URI with any non-ASCII characters percent-escaped.
            userDataCapturer.capture(timestamp, UserDataEntry.link(customLink.name, customLink.url != null ? customLink.url.toASCIIString() : null));
        }

        for (CustomValue customValue : userData.values) {
            userDataCapturer.capture(timestamp, UserDataEntry.value(customValue.name, customValue.value));
        }
    }

    private UserDataCaptureRegistrar() {}

    /**
     * fromExecutionEvent sets exactly one of userData or failureMessage, never both.
     */
    private static final class ProjectUserDataResult {

        private final BuildScanUserData userData;
        @Nullable
        private final String failureMessage;

        private ProjectUserDataResult(BuildScanUserData userData, String failureMessage) {
            this.userData = userData;
            this.failureMessage = failureMessage;
        }

        /**
         * Only ProjectSucceeded and ProjectFailed events yield a result; a ProjectStarted event,
         * for example, gives Optional.empty. An IllegalArgumentException from the reader becomes a
         * result that carries its message, while any other exception propagates.
         */
        private static Optional<ProjectUserDataResult> fromExecutionEvent(
            ExecutionEvent executionEvent,
            ProjectXmlConfigurationReader projectXmlConfigurationReader
        ) {
            switch (executionEvent.getType()) {
                case ProjectSucceeded:
                case ProjectFailed:
                    try {
                        DevelocityProjectXmlConfiguration projectConfiguration =
                            projectXmlConfigurationReader.read(executionEvent.getProject(), executionEvent.getSession());
                        return Optional.of(new ProjectUserDataResult(projectConfiguration.buildScan, null));
                    } catch (IllegalArgumentException e) {
                        return Optional.of(new ProjectUserDataResult(null, e.getMessage()));
                    }
                default:
                    return Optional.empty();
            }
        }
    }
}
