package com.torronix.scan.client.exchange;

import com.torronix.scan.eventmodel.Nullable;

import java.net.HttpURLConnection;

/**
 * A response the reader could not take: its status, Content-Type and Server header.
 */
public final class UnexpectedResponse {

    private final int statusCode;
    @Nullable
    private final String contentType;
    @Nullable
    private final String serverType;

    public UnexpectedResponse(int statusCode, @Nullable String contentType, @Nullable String serverType) {
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.serverType = serverType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Nullable
    public String getContentType() {
        return contentType;
    }

    @Nullable
    public String getServerType() {
        return serverType;
    }

    /**
     * 503 Service Unavailable.
     */
    public boolean isUnavailable() {
        return statusCode == HttpURLConnection.HTTP_UNAVAILABLE;
    }

    /**
     * 403 Forbidden.
     */
    public boolean isBlocked() {
        return statusCode == HttpURLConnection.HTTP_FORBIDDEN;
    }

    @Override
    public String toString() {
        return "UnexpectedResponse{statusCode=" + statusCode + ", contentType='" + contentType + "', serverType='" + serverType + "'}";
    }
}
