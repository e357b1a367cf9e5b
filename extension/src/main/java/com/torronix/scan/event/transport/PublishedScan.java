/*
 * Immutable result of an accepted upload: the scan id, the URL for viewing it and an optional
 * server message.
 */
package com.torronix.scan.event.transport;

public final class PublishedScan {

    public final String scanId;
    public final String viewUrl;
    public final String message;

    public PublishedScan(String scanId, String viewUrl, String message) {
        this.scanId = scanId;
        this.viewUrl = viewUrl;
        this.message = message;
    }

}
