/*
 * Uploads scan data with an HTTP POST and turns the reply into a Response. The read timeout is set
 * first; the caller's function then adds its own settings and builds the Request. The executor
 * sends the request with a wrapped body and a parser that chooses a decoder by the response
 * content type. JSON or gzip-compressed Smile acknowledgements become published scans, JSON
 * rejections and plain error text become rejections, and anything else is raised as the response's
 * failure.
 */
package com.torronix.scan.event.transport;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonParser;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.torronix.scan.client.RequestExecutor;
import com.torronix.scan.client.exchange.ExchangeResult;
import com.torronix.scan.client.exchange.HttpResponse2;
import com.torronix.scan.client.transport.BodyWriter;
import com.torronix.scan.client.transport.RequestBody;
import com.torronix.scan.json.JsonMapReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

public final class ScanPublisher {

    /**
     * The configurer must finish the builder with build(payload); since it runs after the timeout
     * callback, its own configure calls can replace that timeout.
     */
    public ExchangeResult<Response> publish(URL destination, Function<? super Request.RequestBuilder, ? extends Request> configurer) {
        Request.RequestBuilder builder = Request.builder(destination)
                .configure(base -> {
                    base.setReadTimeout(readTimeout());
                });

        Request request = configurer.apply(builder);

        return new RequestExecutor().execute(new com.torronix.scan.client.transport.Request<>(
                request.base,
                request.destination,
                com.torronix.scan.client.transport.Request.Method.POST,
                ScanPublisher.createPayload(request),
                ScanPublisher::parseResponse
        ));
    }

    /**
     * The body writer forwards length and writeTo to the request's payload at send time and labels
     * it with the scan media type; Optional.of means a body is always present.
     */
    private static Optional<RequestBody> createPayload(Request request) {
        return Optional.of(new RequestBody("application/vnd.gradle.scan", new BodyWriter() {
            @Override
            public int length() {
                return request.payload.length();
            }

            @Override
            public void writeTo(OutputStream outputStream) throws IOException {
                request.payload.writeTo(outputStream);
            }
        }));
    }


    /**
     * Read per call from a system property in milliseconds, default 30000; a value such as "45000"
     * gives 45 seconds, and a non-numeric value makes parseLong throw NumberFormatException.
     */
    private static Duration readTimeout() {
        return Duration.ofMillis(Long.parseLong(System.getProperty("com.torronix.scans.timeout.read", "30000")));
    }


    private static Response parseResponse(HttpResponse2 response) throws IOException {
        String responseContentType = response.contentType();
        if ("application/vnd.gradle.scan-ack+json".equals(responseContentType)) {
            return ScanPublisher.parseAck(response);
        } else if ("application/vnd.gradle.scan-rejection+json".equals(responseContentType)) {
            return ScanPublisher.parseRejection(response);
        } else if ("application/vnd.gradle.scan-ack".equals(responseContentType)) {
            return ScanPublisher.parseCompressedAck(response);
        } else if ("text/vnd.gradle.scan-error".equals(responseContentType)) {
            return ScanPublisher.readErrorText(response);
        } else {
            // Any other content type, including a missing one, is not decoded; the failure built
            // by the response is thrown instead.
            throw response.failure();
        }
    }

    private static Response parseAck(HttpResponse2 response) throws IOException {
        return toPublished(response.readStringMap());
    }

    /**
     * Both id and scanUrl are required, and a missing one throws IllegalStateException; message
     * may be absent and then stays null.
     */
    private static Response toPublished(Map<String, String> map) {
        String scanId = map.get("id");
        if (scanId == null) {
            throw new IllegalStateException("Response did not include 'id' key");
        }
        String scanUrl = map.get("scanUrl");
        if (scanUrl == null) {
            throw new IllegalStateException("Response did not include 'scanUrl' key");
        }
        return Response.ofPublished(new PublishedScan(scanId, scanUrl, map.get("message")));
    }

    private static Response parseRejection(HttpResponse2 response) throws IOException {

        Map<String, String> map = response.readStringMap();
        String reasonText = map.get("reason");
        String message = map.get("message");
        // Without a reason, the result is either an empty rejection or one carrying only the
        // message.
        if (reasonText == null) {
            if (message == null) {
                return Response.ofRejection(Rejection.empty());
            }
            return Response.ofRejection(Rejection.ofMessage(message));
        }

        // valueOf is case-sensitive, so "KEY_REJECTED" maps to the enum while "key_rejected" or
        // any unlisted text is kept verbatim as an unknown reason.
        try {
            Rejection.RejectionReason reason = Rejection.RejectionReason.valueOf(reasonText);
            return Response.ofRejection(Rejection.ofReason(reason, message));
        } catch (IllegalArgumentException e1) {
            return Response.ofRejection(Rejection.ofUnknownReason(reasonText, message));
        }

    }

    private static Response parseCompressedAck(HttpResponse2 response) throws IOException {
        return toPublished(readSmileMap(response));
    }

    private static Map<String, String> readSmileMap(HttpResponse2 response) throws IOException {
        SmileFactory factory = new SmileFactory();
        // The body is gzip-decompressed before Smile parsing; enabling AUTO_CLOSE_SOURCE makes
        // closing the parser also close the gzip stream over the body.
        try (JsonParser parser = factory.createParser(new GZIPInputStream(response.bodyStream()))) {
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            return JsonMapReader.readStringMap(parser);
        }
    }

    private static Response readErrorText(HttpResponse2 response) throws IOException {
        try (InputStream inputStream = response.bodyStream()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the whole body in 4096-byte chunks until read reports end of stream, then
            // decodes it as UTF-8 and uses all of it as the rejection message.
            int read = inputStream.read(buffer);
            while (read > 0) {
                baos.write(buffer, 0, read);
                read = inputStream.read(buffer);
            }
            String message = baos.toString(StandardCharsets.UTF_8.name());
            return Response.ofRejection(Rejection.ofMessage(message));
        }
    }

}
