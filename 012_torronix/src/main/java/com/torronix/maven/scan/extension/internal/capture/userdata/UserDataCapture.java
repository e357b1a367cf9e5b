/*
 * Feeds build scan tags, custom values and links into the user data capturer from two sources. On
 * the first Maven execution event, it captures the session-level configuration taken from the
 * adapter context, then the user data found in the session system properties. Project succeeded
 * and failed events are mapped either to that project's resolved configuration, whose data is
 * captured, or to a resolution error, which is raised as a PluginException. Every capture uses the
 * timestamp of the triggering event.
 */
package com.torronix.maven.scan.extension.internal.capture.userdata;

import com.torronix.maven.common.configuration.ProjectConfigurationResolver;
import com.torronix.maven.common.configuration.model.BaseBuildScanConfiguration;
import com.torronix.maven.common.configuration.model.CustomLink;
import com.torronix.maven.common.configuration.model.CustomValue;
import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.GradleEnterpriseProjectConfiguration;
import com.torronix.maven.scan.extension.internal.capture.adapter.EventAdapterRegistry;
import com.torronix.scan.plugin.PluginException;
import com.torronix.scan.plugin.internal.buildscan.userdata.UserData;
import com.torronix.scan.plugin.internal.buildscan.userdata.UserDataCapturer;
import com.torronix.scan.plugin.internal.buildscan.userdata.UserDataSystemProperties;
import com.torronix.scan.plugin.internal.event.time.Timestamp;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.maven.execution.ExecutionEvent;

public final class UserDataCapture {

    public static void register(UserDataCapturer userDataCapturer, EventAdapterRegistry eventAdapterRegistry) {
        // The flag is created per register call and shared by the handler below, so the
        // session-level capture happens once however many execution events arrive.
        AtomicBoolean isUserDataFromConfigurationAlreadyCaptured = new AtomicBoolean();
        eventAdapterRegistry.register(ExecutionEvent.class,
            (event, timestamp, context) -> {
                // compareAndSet lets only one caller win, even if events are handled on several
                // threads; later events skip this block.
                if (isUserDataFromConfigurationAlreadyCaptured.compareAndSet(false, true)) {
                    captureConfiguredData(context.get(GradleEnterpriseConfiguration.class).buildScan, userDataCapturer, timestamp);

                    // System property user data is captured after the configured data, under the
                    // same timestamp.
                    UserDataSystemProperties.read(event.getSession().getSystemProperties(), new UserDataSystemProperties.Listener() {

                        @Override
                        public void tag(String tag) {
                            userDataCapturer.capture(timestamp, UserData.tag(tag));
                        }

                        @Override
                        public void value(String name, String value) {
                            userDataCapturer.capture(timestamp, UserData.value(name, value));
                        }

                        @Override
                        public void link(String name, String url) {
                            userDataCapturer.capture(timestamp, UserData.link(name, url));
                        }
                    });
                }
            }
        ).registerMapped(ExecutionEvent.class,
            ConfigurationEvent::fromExecutionEvent,
            (event, timestamp, context) -> {
                // A resolution error recorded by fromExecutionEvent is rethrown here as a
                // PluginException carrying the same message.
                if (event.failureMessage != null) {
                    throw new PluginException(event.failureMessage);
                }
                // When there is no failure message, configuration holds the resolved project's
                // buildScan section.
                captureConfiguredData(event.configuration, userDataCapturer, timestamp);
            }
        );
    }

    private static void captureConfiguredData(BaseBuildScanConfiguration buildScanConfiguration, UserDataCapturer userDataCapturer, Timestamp timestamp) {
        for (String tag : buildScanConfiguration.tags) {
            userDataCapturer.capture(timestamp, UserData.tag(tag));
        }
        for (CustomLink customLink : buildScanConfiguration.links) {
            // A link without a URL is passed on with a null url; otherwise toASCIIString escapes
            // any non-ASCII characters in the URI.
            userDataCapturer.capture(timestamp, UserData.link(customLink.name, customLink.url != null ? customLink.url.toASCIIString() : null));
        }
        for (CustomValue customValue : buildScanConfiguration.values) {
            userDataCapturer.capture(timestamp, UserData.value(customValue.name, customValue.value));
        }
    }

    /**
     * The result of mapping one execution event: either the resolved buildScan configuration or
     * the IllegalArgumentException message from resolution.
     */
    private static final class ConfigurationEvent {
        private final BaseBuildScanConfiguration configuration;
        private final String failureMessage;

        private ConfigurationEvent(
            BaseBuildScanConfiguration buildScanConfiguration,
            String failureMessage
        ) {
            this.configuration = buildScanConfiguration;
            this.failureMessage = failureMessage;
        }

        // only finished projects yield a configuration event; an invalid configuration is kept as failure message
        private static Optional<ConfigurationEvent> fromExecutionEvent(ExecutionEvent executionEvent) {
            ExecutionEvent.Type executionEventType = executionEvent.getType();
            switch (executionEventType) {
                // Both succeeded and failed projects are resolved, so a project whose build failed
                // still contributes its configured user data.
                case ProjectSucceeded:
                case ProjectFailed:
                    try {
                        GradleEnterpriseProjectConfiguration configuration = ProjectConfigurationResolver.resolve(
                            executionEvent.getProject(),
                            executionEvent.getSession()
                        );
                        return Optional.of(new ConfigurationEvent(configuration.buildScan, null));
                    } catch (IllegalArgumentException e) {
                        // An IllegalArgumentException from resolution becomes a failure message
                        // instead of propagating, so the handler above reports it as a
                        // PluginException.
                        return Optional.of(new ConfigurationEvent(null, e.getMessage()));
                    }
                default:
                    break;
            }
            // Every other event type maps to an empty Optional and yields no configuration event.
            return Optional.empty();
        }

    }

    private UserDataCapture() {}
}
