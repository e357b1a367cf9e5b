package com.torronix.scan.client.exchange;

import java.io.IOException;

/**
 * An I/O error while receiving the response body, which counts as a network error.
 */
public final class ResponseException extends IOException {

    public ResponseException(IOException cause) {
        super(cause);
    }

    public IOException cause() {
        return (IOException) getCause();
    }
}
