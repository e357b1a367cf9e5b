/*
 * Outcome of access-key provisioning in one of three shapes built by its factories: a request
 * failure, a provisioned key with a message, or a message alone. Accessors throw
 * InvalidStateAccessException when asked for a part the current shape does not have.
 */
package com.torronix.scan.keyprovision;

import com.torronix.enterprise.agent.common.InvalidStateAccessException;
import com.torronix.scan.client.exchange.RequestFailure;

public final class AccessKeyResult {

    private final String provisionedKey;
    private final String message;
    private final RequestFailure requestFailure;

    private AccessKeyResult(String provisionedKey, String message, RequestFailure requestFailure) {
        this.provisionedKey = provisionedKey;
        this.message = message;
        this.requestFailure = requestFailure;
    }

    public RequestFailure getRequestFailure() {
        return requestFailure;
    }

    /**
     * True for a message-only result; a failure is never empty, and a provisioned result is empty
     * only if its key is null.
     */
    public boolean isEmpty() {
        return requestFailure == null && provisionedKey == null;
    }

    /**
     * Throws for both failure and message-only results, so callers should check isEmpty and
     * getRequestFailure first.
     */
    public String getKey() {
        if (provisionedKey == null) {
            throw new InvalidStateAccessException();
        }
        return provisionedKey;
    }

    /**
     * Allowed for provisioned and message-only results, and may return null; throws only for a
     * failure.
     */
    public String getMessage() {
        if (requestFailure != null) {
            throw new InvalidStateAccessException();
        }
        return message;
    }

    public static AccessKeyResult failure(RequestFailure requestFailure) {
        return new AccessKeyResult(null, null, requestFailure);
    }

    public static AccessKeyResult provisioned(String provisionedKey, String message) {
        return new AccessKeyResult(provisionedKey, message, null);
    }

    public static AccessKeyResult withMessage(String message) {
        return new AccessKeyResult(null, message, null);
    }
}
