/*
 * Bundles client settings, a destination URL and a body writer for one upload. The builder
 * collects settings through configure callbacks, which are applied in call order to one shared
 * ClientConfig.Builder. build then fixes those settings together with the payload.
 */
package com.torronix.scan.event.transport;

import com.torronix.scan.client.transport.BodyWriter;
import com.torronix.scan.client.transport.ClientConfig;

import java.net.URL;
import java.util.function.Consumer;

public final class Request {

    public final ClientConfig base;
    public final URL destination;
    public final BodyWriter payload;

    private Request(ClientConfig base, URL destination, BodyWriter payload) {
        this.base = base;
        this.destination = destination;
        this.payload = payload;
    }

    public static RequestBuilder builder(URL destination) {
        return new RequestBuilder(destination);
    }

    public final static class RequestBuilder {

        private final ClientConfig.Builder httpBuilder = ClientConfig.builder();
        private final URL url;

        public RequestBuilder(URL destination) {
            this.url = destination;
        }

        public RequestBuilder configure(Consumer<? super ClientConfig.Builder> consumer) {
            consumer.accept(httpBuilder);
            return this;
        }

        /**
         * Each call builds a fresh ClientConfig from the shared builder's current state, so later
         * configure calls affect only later builds.
         */
        public Request build(BodyWriter payload) {
            return new Request(httpBuilder.build(), url, payload);
        }
    }

}
