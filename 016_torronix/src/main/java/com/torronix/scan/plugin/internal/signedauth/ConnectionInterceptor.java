/*
 * Declares the step that rewrites a ServerConnection before use; create returns the
 * signature-based version backed by the shared default token source.
 */
package com.torronix.scan.plugin.internal.signedauth;

import com.torronix.scan.agent.network.config.ServerConnection;

public interface ConnectionInterceptor {

    ServerConnection intercept(ServerConnection connectionSpec);

    static ConnectionInterceptor create() {
        return new SignatureAuthInterceptor(TokenSource.getDefault());
    }
}
