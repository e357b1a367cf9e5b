/*
 * Immutable pair of a build scan id and its URI, built only through the static create method,
 * which parses the URI string with URI.create and so throws IllegalArgumentException on a
 * malformed string.
 */
package com.torronix.scan.plugin.internal.publish;

import java.net.URI;

public final class BuildScanReference {

    private final String id;
    private final URI uri;

    private BuildScanReference(String id, URI uri) {
        this.id = id;
        this.uri = uri;
    }

    public String getId() {
        return id;
    }

    public URI getUri() {
        return uri;
    }

    public static BuildScanReference create(String id, String uri) {
        return new BuildScanReference(id, URI.create(uri));
    }

}
