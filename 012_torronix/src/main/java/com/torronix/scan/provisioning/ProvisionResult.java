/*
 * Holds one of three key-provisioning outcomes, each built by its own factory: a request failure,
 * a provisioned key with a message, or a message alone. The accessors throw
 * InvalidStateAccessException when asked for a value this outcome does not have.
 */
package com.torronix.scan.provisioning;

import com.torronix.enterprise.agent.common.InvalidStateAccessException;
import com.torronix.scan.agent.api.http.response.RequestFailure;

public final class ProvisionResult {

    private final String provisionedKey;
    private final String message;
    private final RequestFailure requestFailure;

    private ProvisionResult(
        String provisionedKey,
        String message,
        RequestFailure requestFailure
    ) {
        this.provisionedKey = provisionedKey;
        this.message = message;
        this.requestFailure = requestFailure;
    }

    public RequestFailure getRequestFailure() {
        return requestFailure;
    }

    public boolean isEmpty() {
        // A message-only result counts as empty, since neither a key nor a failure is set.
        return requestFailure == null && provisionedKey == null;
    }

    public String getProvisionedKey() {
        if (provisionedKey == null) {
            throw new InvalidStateAccessException();
        }
        return provisionedKey;
    }

    public String getMessage() {
        // Both provisioned and message-only results return their message here, and that message
        // may be null.
        if (requestFailure != null) {
            throw new InvalidStateAccessException();
        }
        return message;
    }

    public static ProvisionResult failure(RequestFailure requestFailure) {
        return new ProvisionResult(null, null, requestFailure);
    }

    public static ProvisionResult provisioned(String provisionedKey, String message) {
        return new ProvisionResult(provisionedKey, message, null);
    }

    public static ProvisionResult ofMessage(String message) {
        return new ProvisionResult(null, message, null);
    }
}
