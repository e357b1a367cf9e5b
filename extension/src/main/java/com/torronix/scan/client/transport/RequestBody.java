/*
 * Pairs the Content-Type header value with the writer that supplies the body's length and bytes.
 */
package com.torronix.scan.client.transport;

public final class RequestBody {

    public final String contentType;

    public final BodyWriter payload;

    public RequestBody(String contentType, BodyWriter payload) {
        this.contentType = contentType;
        this.payload = payload;
    }
}
