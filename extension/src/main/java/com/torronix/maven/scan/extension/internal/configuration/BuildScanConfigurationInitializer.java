/*
 * A flag lets only the first ExecutionEvent do any work; later events do nothing. The merged
 * configuration is attached to the event context, where UserDataCapture's listener requires it,
 * then applied to the aggregate before the server configuration is derived from it.
 */
package com.torronix.maven.scan.extension.internal.configuration;

import com.torronix.maven.common.configuration.GradleEnterpriseConfigurationLoader;
import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.GradleEnterpriseServerConfiguration;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.settings.crypto.SettingsDecrypter;

/**
 * Loads the Gradle Enterprise configuration once, on the first execution event, attaches it to the event context
 * and hands it and the resulting server configuration to the {@link AggregateBuildScanConfiguration}.
 */
public final class BuildScanConfigurationInitializer {

    public static void register(EventListenerRegistry registry, SettingsDecrypter settingsDecrypter, AggregateBuildScanConfiguration aggregateBuildScanConfiguration) {
        AtomicBoolean configurationAlreadyInitialized = new AtomicBoolean();
        registry.register(ExecutionEvent.class, (event, timestamp, context) -> {
            // getAndSet flips the flag before loading, so if loading throws, later events do not
            // retry it.
            if (!configurationAlreadyInitialized.getAndSet(true)) {
                MavenSession session = event.getSession();
                // The value returned by attach is the one applied below and stored for other
                // listeners.
                GradleEnterpriseConfiguration gradleEnterpriseConfiguration = context.attach(GradleEnterpriseConfiguration.class, GradleEnterpriseConfigurationLoader.loadMergedConfiguration(session));
                aggregateBuildScanConfiguration.applyConfiguration(gradleEnterpriseConfiguration);
                // Built from the configuration's server section, the session request and the
                // settings decrypter.
                aggregateBuildScanConfiguration.setServerConfiguration(GradleEnterpriseServerConfiguration.from(gradleEnterpriseConfiguration.server, session.getRequest(), settingsDecrypter));
            }
        });
    }

}
