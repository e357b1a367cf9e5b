/*
 * Adds a short-lived access key to a ServerConnection when its mTLS settings enable signature
 * authentication. intercept asks skipReason whether to leave the connection untouched. Otherwise
 * it fetches a token from the TokenSource and builds a copy of the connection that carries the
 * token as its access key. It throws if no token comes back.
 */
package com.torronix.scan.plugin.internal.signedauth;

import com.torronix.nullability.Nullable;
import com.torronix.scan.agent.network.config.ServerConnection;
import com.torronix.scan.agent.network.config.request.ConnectionHeader;
import com.torronix.scan.agent.network.config.tls.MtlsConfiguration;
import com.torronix.scan.plugin.internal.Strings;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SignatureAuthInterceptor implements ConnectionInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignatureAuthInterceptor.class);

    private final TokenSource tokenSource;

    SignatureAuthInterceptor(TokenSource tokenSource) {
        this.tokenSource = tokenSource;
    }

    @Override
    public ServerConnection intercept(ServerConnection connectionSpec) {
        String skipReason = skipReason(connectionSpec);
        if (skipReason != null) {
            LOGGER.debug("Signature authentication not required for current configuration: {}; skipping signature authentication", skipReason);
            return connectionSpec;
        }
        LOGGER.debug("Attempting to obtain short-lived access token via signature authentication");
        // A missing token is fatal here rather than falling back to the unchanged connection.
        return tokenSource.getAccessToken(connectionSpec)
            .map(accessToken -> withAccessKey(connectionSpec, accessToken))
            .orElseThrow(() -> new IllegalStateException("Failed to obtain access token via signature authentication"));
    }

    @Nullable
    static String skipReason(ServerConnection connectionSpec) {
        String skipReason;
        if (connectionSpec.accessKey != null) {
            skipReason = "access key already specified";
        } else if (connectionSpec.settings.mtlsConfiguration.isPresent()) {
            if (!connectionSpec.settings.mtlsConfiguration.get().isSignatureAuthenticationEnabled()) {
                skipReason = "signature authentication not enabled";
            } else {
                skipReason = null;
            }
        } else {
            skipReason = "mTLS not configured";
        }
        return skipReason;
    }

    private static ServerConnection withAccessKey(ServerConnection connectionSpec, String accessKey) {
        // The primary and secondary mTLS configurations are flattened into one list in that order,
        // and headers plus additionalHeaders into another, because the constructor takes lists.
        // The copy has a non-null access key, so passing it through intercept again would be
        // skipped.
        List<MtlsConfiguration> mtlsConfigurations = Strings.newArrayList();
        connectionSpec.settings.mtlsConfiguration.ifPresent(mtlsConfigurations::add);
        connectionSpec.settings.secondaryMtlsConfiguration.ifPresent(mtlsConfigurations::add);
        List<ConnectionHeader> headers = Strings.newArrayList();
        headers.addAll(connectionSpec.settings.headers);
        headers.addAll(connectionSpec.settings.additionalHeaders);
        return new ServerConnection(
            connectionSpec.server,
            headers,
            connectionSpec.settings.connectTimeout,
            connectionSpec.readTimeout,
            connectionSpec.settings.proxy,
            accessKey,
            connectionSpec.userAgent,
            connectionSpec.clientVersion,
            mtlsConfigurations);
    }

}
