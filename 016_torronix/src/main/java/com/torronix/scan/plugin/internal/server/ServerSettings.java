/*
 * Declares the mutable server settings contract and the factories that build its default
 * implementation, wiring in a headers resolver and a signing interceptor. Settings are set through
 * setters until finalize freezes them into one ServerConnection.
 */
package com.torronix.scan.plugin.internal.server;

import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.network.config.ProjectIdentifier;
import com.torronix.scan.agent.network.config.ServerAddress;
import com.torronix.scan.agent.network.config.ServerConnection;
import com.torronix.scan.agent.network.config.UserSpecifiedHeadersResolver;
import com.torronix.scan.agent.network.config.proxy.ProxyConfig;
import com.torronix.scan.plugin.internal.signedauth.ConnectionInterceptor;

import java.util.List;

public interface ServerSettings {

    /**
     * Uses the default headers resolver and interceptor, and create always returns a
     * DefaultServerSettings.
     */
    static ServerSettings createDefault() {
        return create(UserSpecifiedHeadersResolver.create(), ConnectionInterceptor.create());
    }

    static ServerSettings create(UserSpecifiedHeadersResolver userSpecifiedHeadersResolver, ConnectionInterceptor signatureAuthenticationProcessor) {
        return new DefaultServerSettings(userSpecifiedHeadersResolver, signatureAuthenticationProcessor);
    }

    /**
     * Each point names the operation that first fixed the settings; its displayName appears in the
     * IllegalStateException thrown by later setters.
     */
    enum FinalizationPoint {
        CHECK_IN("develocity server check-in"),
        ACCESS_KEY_PROVISIONING("access key provisioning"),
        USER_COUNT("send user count"),
        BUILD_SCAN_PUBLISHING("build scan publishing"),
        BUILD_CACHE("build cache usage"),
        TEST_ACCELERATION("test acceleration usage"),
        ;

        final String displayName;

        FinalizationPoint(String displayName) {
            this.displayName = displayName;
        }
    }

    void setServer(ServerAddress server);

    @Nullable
    ServerAddress getServer();

    void setServer(String server);

    @Nullable
    String getInvalidServer();

    void setAllowUntrustedServer(boolean allowUntrustedServer);

    void setAccessKey(String accessKey);

    void setProxies(List<ProxyConfig> proxies);

    void setProjectIdentifier(ProjectIdentifier projectIdentifier);

    /**
     * The first call freezes the settings; later calls return the same connection and setters then
     * throw IllegalStateException.
     */
    ServerConnection finalize(ServerSettings.FinalizationPoint finalizationPoint);

    ServerSettings copy();

}
