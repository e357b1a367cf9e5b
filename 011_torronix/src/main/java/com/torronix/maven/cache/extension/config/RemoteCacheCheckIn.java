/*
 * Supplies the remote build cache variant of the check-in. The base class receives the check-in
 * result, fallback setting, feedback reporter and operation listener. This subclass keeps the
 * remote configuration and clock for its two overrides, which give the current time and build the
 * agent config.
 */
package com.torronix.maven.cache.extension.config;

import java.util.Collections;

import com.torronix.enterprise.agent.model.checkin.server.response.CheckInResult;
import com.torronix.enterprise.agent.remote.AbstractRemoteCheckIn;
import com.torronix.enterprise.agent.remote.FallbackConfig;
import com.torronix.enterprise.java.time.Clock;
import com.torronix.maven.common.configuration.BuildAgentCheckInProvider;
import com.torronix.scan.agent.buildcache.remote.CacheDefaults;
import com.torronix.scan.agent.buildcache.remote.config.BuildCacheAgentConfig;
import com.torronix.scan.plugin.internal.feedback.FeedbackReporter;

import org.gradle.internal.operations.BuildOperationListener;

public class RemoteCacheCheckIn extends AbstractRemoteCheckIn {

    private final RemoteConfiguration remoteConfiguration;
    private final Clock clock;

    RemoteCacheCheckIn(
        CheckInResult checkInResult,
        FallbackConfig checkInFallbackConfig,
        FeedbackReporter feedbackReporter,
        BuildOperationListener listener,
        RemoteConfiguration remoteConfiguration,
        Clock clock
    ) {
        super(checkInResult, checkInFallbackConfig, feedbackReporter, listener);
        this.remoteConfiguration = remoteConfiguration;
        this.clock = clock;
    }

    @Override
    protected long currentTime() {
        // Time comes from the injected Clock, so the value follows whichever Clock the
        // configurator passed in.
        return clock.now();
    }

    @Override
    protected BuildCacheAgentConfig createAgentConfig() {
        // Proxies come from the remote server settings, and the second argument is true unless the
        // remote configuration allows an untrusted server. Cache defaults and an empty list fill
        // the remaining arguments.
        return new BuildCacheAgentConfig(
            BuildAgentCheckInProvider.getServerProxies(remoteConfiguration.getServerSettings()),
            !remoteConfiguration.isAllowUntrustedServer(),
            CacheDefaults.defaults(),
            Collections.emptyList());
    }

}
