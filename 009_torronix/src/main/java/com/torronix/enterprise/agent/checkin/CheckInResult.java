/*
 * Immutable outcome of one check-in against a server, built only by the three package-private
 * factories. It holds the server's preferred edge, a request failure or a thrown exception.
 * Callers read the preferred edge address from it when the reply named one.
 */
package com.torronix.enterprise.agent.checkin;

import com.torronix.annotations.Nullable;
import com.torronix.enterprise.agent.checkin.api.model.edge.Edge;
import com.torronix.enterprise.agent.checkin.api.model.response.CheckInResponse;
import com.torronix.enterprise.agent.common.InvalidStateAccessException;
import com.torronix.scan.agent.remote.http.DevelocityServerAddress;
import com.torronix.scan.agent.remote.http.response.RequestFailure;

public final class CheckInResult {

    private final DevelocityServerAddress serverAddress;

    /**
     * Null unless the server replied with a preferred edge; even a successful reply may leave it
     * null.
     */
    @Nullable
    private final Edge preferredEdge;
    @Nullable
    private final RequestFailure requestFailure;
    @Nullable
    private final Throwable exception;

    private CheckInResult(DevelocityServerAddress serverAddress, @Nullable Edge preferredEdge, @Nullable RequestFailure requestFailure, @Nullable Throwable exception) {
        this.serverAddress = serverAddress;
        this.preferredEdge = preferredEdge;
        this.requestFailure = requestFailure;
        this.exception = exception;
    }

    public boolean hasPreferredEdge() {
        return preferredEdge != null;
    }

    /**
     * Callers must check hasPreferredEdge first. The edge's public URI is rendered as a string and
     * parsed again into a server address.
     */
    public DevelocityServerAddress getPreferredEdgeAddress() {
        if (preferredEdge == null) {
            throw new InvalidStateAccessException();
        }
        return DevelocityServerAddress.of(preferredEdge.getPublicAddress().toString());
    }

    public DevelocityServerAddress getServerAddress() {
        return serverAddress;
    }

    /**
     * CheckInException uses this to turn a failed wait into a result.
     */
    static CheckInResult ofThrowable(DevelocityServerAddress serverAddress, Throwable exception) {
        return new CheckInResult(serverAddress, null, null, exception);
    }

    static CheckInResult ofResponse(DevelocityServerAddress serverAddress, CheckInResponse response) {
        return new CheckInResult(serverAddress, response.getPreferredEdge(), null, null);
    }

    static CheckInResult ofRequestFailure(DevelocityServerAddress serverAddress, RequestFailure requestFailure) {
        return new CheckInResult(serverAddress, null, requestFailure, null);
    }

}
