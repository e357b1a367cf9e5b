/*
 * Plain mutable pair of a link name and its URI.
 */
package com.torronix.maven.common.configuration.model;

import java.net.URI;

public class CustomLink {

    public String name;

    public URI url;

}
