/*
 * Copies the build's server settings into the extension once per build. A handler for Maven
 * execution events reads the configuration from the session on the first event and stores it in
 * the event sink. It then passes the server URL and untrusted-server flag to the API controller
 * unless API calls already set them. Last, it stores a server configuration resolved against the
 * execution request and the settings decrypter.
 */
package com.torronix.maven.scan.extension.configuration;

import com.torronix.maven.common.configuration.ConfigurationReader;
import com.torronix.maven.common.configuration.ResolvedServerConfiguration;
import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.ServerConfiguration;
import com.torronix.maven.scan.extension.internal.capture.handler.EventHandlerRegistry;
import com.torronix.maven.scan.extension.lifecycle.ApiLifecycleController;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.settings.crypto.SettingsDecrypter;

public final class BuildConfigurationCapture {

    public static void registerConfigurationCapture(EventHandlerRegistry eventTransformer, ConfigurationReader configurationReader, SettingsDecrypter settingsDecrypter, ApiLifecycleController apiLifecycleState) {
        // Shared by every call of the handler; getAndSet flips it atomically, so even events that
        // arrive on different threads let at most one call through.
        AtomicBoolean configurationCaptured = new AtomicBoolean();

        eventTransformer.register(ExecutionEvent.class, (event, eventTimestamp, eventSink) -> {
            // Only the first execution event captures the configuration
            if (!configurationCaptured.getAndSet(true)) {
                MavenSession session = event.getSession();

                // The configuration read from the session is stored under its class for later
                // handlers, and the server settings below come from the value that put returns.
                GradleEnterpriseConfiguration gradleEnterpriseConfiguration = eventSink.put(GradleEnterpriseConfiguration.class, configurationReader.read(session));

                ServerConfiguration serverConfiguration = gradleEnterpriseConfiguration.server;
                URI serverUrl = serverConfiguration.url;
                Boolean allowUntrusted = serverConfiguration.allowUntrusted;

                // Values already set through the API take precedence over the configuration
                if (!apiLifecycleState.hasServer() && serverUrl != null) {
                    apiLifecycleState.configureServer(serverUrl.toString());
                }
                if (!apiLifecycleState.hasAllowUntrustedServer() && allowUntrusted != null) {
                    apiLifecycleState.configureAllowUntrustedServer(allowUntrusted);
                }
                // The controller is not passed here, so a server set only through the API does not
                // change this resolved value.
                eventSink.put(ResolvedServerConfiguration.class, ResolvedServerConfiguration.resolve(serverConfiguration, session.getRequest(), settingsDecrypter));
            }
        });
    }

}
