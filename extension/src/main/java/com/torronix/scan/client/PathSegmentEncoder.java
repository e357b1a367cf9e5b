package com.torronix.scan.client;

import com.torronix.maven.extension.internal.dep.com.google.common.escape.Escaper;
import com.torronix.maven.extension.internal.dep.com.google.common.net.UrlEscapers;

/**
 * Percent-encodes one URL path segment, so that e.g. a '/' or a space in it stays inside the segment.
 */
final class PathSegmentEncoder {

    private static final Escaper ESCAPER = UrlEscapers.urlPathSegmentEscaper();

    private PathSegmentEncoder() {
    }

    static String encode(String pathSegment) {
        return ESCAPER.escape(pathSegment);
    }
}
