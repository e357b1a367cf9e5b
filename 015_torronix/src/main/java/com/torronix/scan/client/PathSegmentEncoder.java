package com.torronix.scan.client;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encodes text for a URL path: every UTF-8 byte of a char other than the unreserved and sub-delimiter chars,
 * ':', '@' and '/' becomes %XX, so "My host/a b" gives "My%20host/a%20b".
 */
public final class PathSegmentEncoder {

    private static final String ALLOWED = "-._~!$&'()*+,;=:@/";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private PathSegmentEncoder() {
    }

    public static String encode(String segment) {
        StringBuilder encoded = new StringBuilder(segment.length());
        for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || ALLOWED.indexOf(c) >= 0) {
                encoded.append(c);
            } else {
                encoded.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
        }
        return encoded.toString();
    }
}
