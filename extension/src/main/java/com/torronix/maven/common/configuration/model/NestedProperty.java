package com.torronix.maven.common.configuration.model;

/**
 * Declarations applied to the value of the named mojo property, or to each of its elements.
 */
public class NestedProperty extends WithProperties {

    public String name;

}
