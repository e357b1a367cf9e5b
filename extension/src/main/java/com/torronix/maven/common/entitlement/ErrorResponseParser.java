/*
 * Extracts a readable message from an HTTP error response. fromResponse takes the status code and
 * Content-Type header, extractMessage decides whether the body carries a message, and
 * readMessageBody decodes it; the possibly null result is exposed as an Optional. Only two cases
 * yield a message: status 400 with text/plain, or the client-not-accepted-reason type with any
 * status.
 */
package com.torronix.maven.common.entitlement;

import com.torronix.maven.extension.internal.dep.com.google.common.io.CharStreams;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.ObjectUtils;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpEntity;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpResponse;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpStatus;
import com.torronix.maven.extension.internal.dep.org.apache.http.entity.ContentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class ErrorResponseParser {

    public static ErrorResponseParser fromResponse(HttpResponse response) {
        HttpEntity entity = response.getEntity();
        // With no Content-Type header the body is never read and the message is empty.
        String contentType = entity.getContentType() == null ? null : entity.getContentType().getValue();
        return new ErrorResponseParser(
            extractMessage(response.getStatusLine().getStatusCode(), contentType, entity::getContent)
        );
    }

    private static String extractMessage(int statusCode, String contentType, ContentSupplier contentSupplier) {
        if (contentType == null) {
            return null;
        }
        ContentType parsedContentType = ContentType.parse(contentType);
        String mimeType = parsedContentType.getMimeType();
        // Mime types are compared without parameters: a 400 with "text/plain; charset=ISO-8859-1"
        // is read in that charset, while a 500 with text/plain yields null.
        if (statusCode == HttpStatus.SC_BAD_REQUEST && "text/plain".equals(mimeType)) {
            return readMessageBody(contentSupplier, parsedContentType);
        } else if ("text/vnd.gradle.client-not-accepted-reason".equals(mimeType)) {
            return readMessageBody(contentSupplier, parsedContentType);
        }
        return null;
    }

    private static String readMessageBody(ContentSupplier contentSupplier, ContentType contentType) {
        // UTF-8 is used when the header names no charset.
        Charset charset = ObjectUtils.defaultIfNull(contentType.getCharset(), StandardCharsets.UTF_8);
        try (Reader reader = new InputStreamReader(contentSupplier.open(), charset)) {
            return CharStreams.toString(reader);
        } catch (IOException e) {
            // A read failure yields no message, so callers fall back to their own text.
            return null;
        }
    }

    /**
     * A separate interface is needed because opening the entity content throws IOException, which
     * java.util.function.Supplier cannot declare.
     */
    @FunctionalInterface
    private interface ContentSupplier {
        InputStream open() throws IOException;
    }

    private final String message;

    private ErrorResponseParser(String message) {
        this.message = message;
    }

    public Optional<String> getMessage() {
        return Optional.ofNullable(message);
    }

}
