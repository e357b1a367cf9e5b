/*
 * Pulls a readable message out of an HTTP error response. fromResponse reads the status code and
 * Content-Type header. The body is read only for a 400 with text/plain, or for the
 * client-not-accepted reason type at any status. Otherwise the message is empty, as it also is
 * with no content type or an unreadable body.
 */
package com.torronix.maven.common.token;

import com.torronix.maven.extension.internal.dep.com.google.common.io.CharStreams;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.ObjectUtils;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpEntity;
import com.torronix.maven.extension.internal.dep.org.apache.http.HttpResponse;
import com.torronix.maven.extension.internal.dep.org.apache.http.entity.ContentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class ErrorResponse {

    private final String message;

    public static ErrorResponse fromResponse(HttpResponse response) {
        HttpEntity entity = response.getEntity();
        String contentType = entity.getContentType() == null ? null : entity.getContentType().getValue();
        // Passing entity::getContent as a ContentSupplier means the body stream is opened only
        // when extractMessage decides to read it.
        return new ErrorResponse(extractMessage(response.getStatusLine().getStatusCode(), contentType, entity::getContent));
    }

    private static String extractMessage(int statusCode, String contentType, ContentSupplier contentSupplier) {
        if (contentType == null) {
            return null;
        } else {
            ContentType parsedContentType = ContentType.parse(contentType);
            String mimeType = parsedContentType.getMimeType();
            // && binds tighter than ||, so the 400 check applies only to text/plain. A 500 with
            // the reason type still yields its body.
            if (statusCode == 400 && "text/plain".equals(mimeType)
                    || "text/vnd.gradle.client-not-accepted-reason".equals(mimeType)) {
                return readBody(contentSupplier, parsedContentType);
            } else {
                return null;
            }
        }
    }

    private static String readBody(ContentSupplier contentSupplier, ContentType type) {
        // Example: "text/plain; charset=ISO-8859-1" decodes as ISO-8859-1, while a bare
        // "text/plain" falls back to UTF-8.
        Charset charset = ObjectUtils.defaultIfNull(type.getCharset(), StandardCharsets.UTF_8);
        try (Reader reader = new InputStreamReader(contentSupplier.open(), charset)) {
            return CharStreams.toString(reader);
        } catch (IOException e) {
            // An I/O failure while reading gives an empty message rather than an exception.
            return null;
        }
    }

    private ErrorResponse(String message) {
        this.message = message;
    }

    public Optional<String> getMessage() {
        return Optional.ofNullable(message);
    }

    @FunctionalInterface
    private interface ContentSupplier {
        InputStream open() throws IOException;
    }

}
