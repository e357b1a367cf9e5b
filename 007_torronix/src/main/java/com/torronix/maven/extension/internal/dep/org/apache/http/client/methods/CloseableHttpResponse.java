package com.torronix.maven.extension.internal.dep.org.apache.http.client.methods;

import com.torronix.maven.extension.internal.dep.org.apache.http.HttpResponse;

import java.io.Closeable;

/**
 * Closeable {@link HttpResponse}.
 */
public interface CloseableHttpResponse extends HttpResponse, Closeable {
}
