package com.torronix.scan.client.exchange;

import java.net.URL;
import java.util.List;
import java.util.Optional;

/**
 * One attempt of a request: where it went, the X-Request-ID it carried, the access key sent (if
 * any) and the URLs visited so far when following redirects, this one last.
 */
public final class RequestContext {

    public final URL requestUrl;
    public final String requestId;
    public final Optional<String> accessKey;
    public final List<URL> route;

    public RequestContext(URL requestUrl, String requestId, Optional<String> accessKey, List<URL> route) {
        this.requestUrl = requestUrl;
        this.requestId = requestId;
        this.accessKey = accessKey;
        this.route = route;
    }

    /**
     * Leaves the access key out.
     */
    @Override
    public String toString() {
        return "RequestContext{requestUrl=" + requestUrl + ", requestId='" + requestId + "', route=" + route + '}';
    }
}
