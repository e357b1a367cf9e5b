/*
 * Mutable cache server settings: id, URL, untrusted-connection flag and credentials. The String
 * URL setter parses through URI.create and passes null through as null.
 */
package com.torronix.maven.extension.api.cache;

import java.net.URI;

public interface Server {

    String getServerId();

    void setServerId(String serverId);

    URI getUrl();

    default void setUrl(String url) {
        setUrl(url == null ? null : URI.create(url));
    };

    void setUrl(URI url);

    boolean isAllowUntrusted();

    void setAllowUntrusted(boolean allowUntrusted);

    Credentials getCredentials();

}
