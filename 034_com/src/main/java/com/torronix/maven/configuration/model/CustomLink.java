/*
 * Holds one named link as a name paired with a URI; both fields are mutable and start null.
 */
package com.torronix.maven.configuration.model;

import java.net.URI;

public class CustomLink {

    public String name;
    public URI url;

}
