/*
 * Declares the source of access tokens for a connection; getDefault returns the shared caching
 * instance.
 */
package com.torronix.scan.plugin.internal.signedauth;

import com.torronix.scan.agent.network.config.ServerConnection;

import java.util.Optional;

interface TokenSource {

    Optional<String> getAccessToken(ServerConnection connectionSpec);

    static TokenSource getDefault() {
        return CachedTokenSource.getInstance();
    }

}
