package com.torronix.maven.common.configuration.model;

/**
 * A named output file or directory; without a path the mojo property of that name gives it.
 */
public class OutputFile {

    public String name;

    public Object path;

}
