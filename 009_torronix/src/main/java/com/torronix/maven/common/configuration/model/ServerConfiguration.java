/*
 * Data holder for server settings; the boxed Boolean fields can be null, which is distinct from an
 * explicit false.
 */
package com.torronix.maven.common.configuration.model;

import com.torronix.annotation.Nullable;

import java.net.URI;

public class ServerConfiguration {

    @Nullable
    public String id;

    @Nullable
    public URI url;

    @Nullable
    public String accessKey;

    @Nullable
    public Boolean allowUntrusted;

    @Nullable
    public Boolean edgeDiscovery;

}
