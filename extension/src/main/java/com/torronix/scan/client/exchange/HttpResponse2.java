package com.torronix.scan.client.exchange;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonFactory;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.core.JsonParser;
import com.torronix.scan.json.JsonMapReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * The response of one attempt. The body is the error stream for a status of 400 or more, and is
 * unzipped when the server sent it gzip-encoded (the request accepts gzip). Closing it closes the
 * body and the connection.
 */
public final class HttpResponse2 implements AutoCloseable {

    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    private final RequestContext context;
    private final int status;
    private final HttpURLConnection connection;
    private InputStream body;

    public HttpResponse2(RequestContext context, int status, HttpURLConnection connection) {
        this.context = context;
        this.status = status;
        this.connection = connection;
    }

    public String contentType() {
        return connection.getContentType();
    }

    public InputStream bodyStream() throws ResponseException {
        if (body == null) {
            try {
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (in == null) {
                    in = new ByteArrayInputStream(new byte[0]);
                } else if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                body = in;
            } catch (IOException e) {
                throw new ResponseException(e);
            }
        }
        return body;
    }

    /**
     * Throws this response's failure unless its Content-Type is exactly the one given.
     */
    public HttpResponse2 expectContentType(String contentType) throws InvalidResponseException {
        if (!contentType.equals(contentType())) {
            throw failure();
        }
        return this;
    }

    /**
     * The body as a flat JSON object of string or null values.
     */
    public Map<String, String> readStringMap() throws IOException {
        try (JsonParser parser = JSON_FACTORY.createParser(bodyStream())) {
            return JsonMapReader.readStringMap(parser);
        }
    }

    /**
     * The body as a flat JSON object of scalar values.
     */
    public Map<String, Object> readObjectMap() throws IOException {
        try (JsonParser parser = JSON_FACTORY.createParser(bodyStream())) {
            return JsonMapReader.readUntypedMap(parser);
        }
    }

    public InvalidResponseException failure() {
        return new InvalidResponseException(new UnexpectedResponse(status, contentType(), connection.getHeaderField("Server")));
    }

    @Override
    public void close() {
        try {
            if (body != null) {
                body.close();
            }
        } catch (IOException ignored) {
            // the response has been read, or is being given up
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public String toString() {
        return "HttpResponse2{requestUrl=" + context.requestUrl + ", status=" + status + ", contentType='" + contentType() + "'}";
    }
}
