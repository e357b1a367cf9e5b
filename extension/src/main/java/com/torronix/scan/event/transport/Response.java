/*
 * Holds either a published scan or a rejection, made through the two factories.
 */
package com.torronix.scan.event.transport;

public final class Response {

    private final PublishedScan published;
    private final Rejection rejection;

    public Response(PublishedScan published, Rejection rejection) {
        this.published = published;
        this.rejection = rejection;
    }

    /**
     * Decided only by the missing published scan, so a Response built with both values null also
     * counts as rejected.
     */
    public boolean isRejected() {
        return published == null;
    }

    public PublishedScan getPublished() {
        return published;
    }

    public Rejection getRejection() {
        return rejection;
    }

    public static Response ofPublished(PublishedScan published) {
        return new Response(published, null);
    }

    public static Response ofRejection(Rejection rejection) {
        return new Response(null, rejection);
    }

}
