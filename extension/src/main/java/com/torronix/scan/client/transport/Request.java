/*
 * Immutable description of one call: where to send it, GET or POST, an optional body, the config
 * to use, and the reader that turns the response into a T.
 */
package com.torronix.scan.client.transport;

import com.torronix.scan.client.exchange.ResponseReader;

import java.net.URL;
import java.util.Optional;

public final class Request<T> {

    public final ClientConfig config;

    public final URL destination;

    public final Method method;

    public final Optional<RequestBody> body;

    public final ResponseReader<T> responseReader;

    public Request(ClientConfig config,
                   URL destination,
                   Method method,
                   Optional<RequestBody> body,
                   ResponseReader<T> responseReader) {
        this.config = config;
        this.destination = destination;
        this.method = method;
        this.body = body;
        this.responseReader = responseReader;
    }

    /**
     * The constant's name is sent as the HTTP method.
     */
    public enum Method {
        GET, POST;
    }
}
