package com.torronix.scan.client.exchange;

import java.io.IOException;

/**
 * Thrown by a response reader for a response it does not understand.
 */
public final class InvalidResponseException extends IOException {

    private final UnexpectedResponse response;

    public InvalidResponseException(UnexpectedResponse response) {
        super(response.toString());
        this.response = response;
    }

    public UnexpectedResponse cause() {
        return response;
    }
}
