/*
 * Parses a user-given server URL into a bare base address and builds request URLs under it. parse
 * sorts each input into one of four outcomes held by ParseResult: malformed, a non-HTTP scheme, a
 * URL with a path or query, or an address reduced to scheme, host and port. A ServerAddress is
 * created only through parse, and its build methods add encoded path segments to that base.
 */
package com.torronix.scan.client;

import com.torronix.enterprise.agent.common.InvalidStateAccessException;
import com.torronix.scan.eventmodel.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.StringJoiner;

/**
 * URL to a server.
 */
public final class ServerAddress {

    /**
     * Exactly one of malformed, badProtocol, path or address is set; isFailure is true in the
     * first three cases and getAddress throws there, so callers check isFailure first.
     */
    public static final class ParseResult {

        /**
         * One shared instance, since a malformed result carries no further details.
         */
        private static final ParseResult MALFORMED = new ParseResult(true, null, null, null);

        public final boolean malformed;
        @Nullable
        public final String badProtocol;
        @Nullable
        public final String path;

        @Nullable
        private final ServerAddress address;

        private ParseResult(boolean malformed, @Nullable String badProtocol, @Nullable String path, @Nullable ServerAddress address) {
            this.malformed = malformed;
            this.badProtocol = badProtocol;
            this.path = path;
            this.address = address;
        }

        public boolean isFailure() {
            return address == null;
        }

        public ServerAddress getAddress() {
            if (isFailure()) {
                throw new InvalidStateAccessException();
            }

            return address;
        }

        @Override
        public String toString() {
            return "ParseResult{" +
                "malformed=" + malformed +
                ", badProtocol='" + badProtocol + '\'' +
                ", path='" + path + '\'' +
                ", parsed=" + address +
                '}';
        }

        private static ParseResult ofBadProtocol(URL parsedUrl) {
            return new ParseResult(false, parsedUrl.getProtocol(), null, null);
        }

        private static ParseResult ofPath(String file) {
            return new ParseResult(false, null, file, null);
        }

        private static ParseResult ofAddress(ServerAddress serverAddress) {
            return new ParseResult(false, null, null, serverAddress);
        }
    }

    private final URL url;

    public final String host;

    private ServerAddress(URL url) {
        this.url = url;
        this.host = url.getHost();
    }

    public static ParseResult parse(String url) {
        URL parsedUrl;
        try {
            parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            return ParseResult.MALFORMED;
        }

        String host = parsedUrl.getHost();
        // A string can parse as a URL yet have an empty host; that counts as malformed too.
        if (host == null || host.isEmpty()) {
            return ParseResult.MALFORMED;
        }

        boolean https = "https".equals(parsedUrl.getProtocol());
        if (!(https || "http".equals(parsedUrl.getProtocol()))) {
            return ParseResult.ofBadProtocol(parsedUrl);
        }

        // file is the path & query of the URL, i.e.
        // https://example.com/path/1?a=b -> /path/1?a=b
        // https://example.com#id -> ''
        // https://example.com -> ''
        // https://example.com/ -> /
        String file = parsedUrl.getFile();
        if (!(file.isEmpty() || file.equals("/"))) {
            return ParseResult.ofPath(file);
        }

        // clean up to throw away any end slash, query parameters, fragment, etc.
        try {
            parsedUrl = new URL(parsedUrl.getProtocol(), parsedUrl.getHost(), parsedUrl.getPort(), "");
        } catch (MalformedURLException e) {
            // The parts come from a URL that already parsed, so a failure here is treated as a
            // broken state rather than bad input.
            throw new IllegalStateException(e);
        }

        return ParseResult.ofAddress(new ServerAddress(parsedUrl));
    }

    /**
     * Appends the encoded segments to unsafeBase, which is used unencoded; with no segments only
     * the base is used. For base "api" and segments "v1" and "x", if encoding leaves them as they
     * are, the path becomes "/api/v1/x" on this server.
     */
    public URL buildUrlFrom(String unsafeBase, String... pathSegments) {
        try {
            if (pathSegments.length == 0) {
                return toUrl(unsafeBase);
            } else {
                return toUrl(unsafeBase + "/" + joinSegments(pathSegments));
            }
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Failed to create URL from " + this + ": " + unsafeBase + " & " + Arrays.toString(pathSegments), e);
        }
    }

    /**
     * With no segments the joined path is empty and toUrl turns it into "/", giving the server
     * root.
     */
    public URL buildUrl(String... pathSegments) {
        try {
            return toUrl(joinSegments(pathSegments));
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Failed to create URL from " + this + ": " + Arrays.toString(pathSegments), e);
        }
    }

    /**
     * The leading slash makes the path absolute, so new URL(url, path) keeps this address's
     * scheme, host and port and uses exactly this path.
     */
    private URL toUrl(String path) throws MalformedURLException {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        return new URL(url, path);
    }

    /**
     * Each segment is encoded separately and then joined with "/"; an empty array gives an empty
     * string.
     */
    private static String joinSegments(String[] pathSegments) {
        if (pathSegments.length == 1) {
            return PathSegmentEncoder.encode(pathSegments[0]);
        } else {
            StringJoiner joiner = new StringJoiner("/");
            for (String pathSegment : pathSegments) {
                joiner.add(PathSegmentEncoder.encode(pathSegment));
            }

            return joiner.toString();
        }
    }

    public String asString() {
        return url.toString();
    }

    @Override
    public String toString() {
        return "GradleEnterpriseServerAddress{" + asString() + '}';
    }
}
