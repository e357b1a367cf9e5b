/*
 * Holds a server's id, URI and a boxed untrusted flag that can be null, unlike primitive flags.
 */
package com.torronix.maven.configuration.model;

import java.net.URI;

public class ServerConfiguration {

    public String id;
    public URI url;
    public Boolean allowUntrusted;

}
